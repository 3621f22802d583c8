// Stand-in for the Philips Hue Java SDK: a resource of the bridge (lights and groups are reported as these in listener lists).
package com.philips.lighting.model;

public class PHBridgeResource {
}
