// Stand-in for the Philips Hue Java SDK: an error entry of a bridge reply, passed in onStateUpdate lists.
package com.philips.lighting.model;

public class PHHueError {
}
