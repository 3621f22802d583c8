/*
 * Plain holder pairing a sid value with a ConfigMood, both as public fields.
 */
package com.teltabex.sdk.lib.model.profile;

import com.teltabex.sdk.lib.model.config.ConfigMood;

public class SceneForRoom {
	public long sid;
	public ConfigMood mood;
}
