/*
 * Holds a scene's id, name, room id and mood name as strings, each defaulting to empty and set
 * together by the four-argument constructor.
 */
package com.teltabex.sdk.lib.model.tcp;

public class LmfTCPSceneMapping {
	
	private String scene_name="";
	public String getSceneName() {
		return null;
	}

	public void setSceneName(String scene_name) {
		
	}

	private String room_id="";
	private String mood_name="";
	
	public String getRoomId() {
		return null;
	}

	public void setRoomId(String room_id) {
		
	}

	public String getMoodName() {
		return null;
	}

	public void setMoodName(String mood_name) {
		
	}

    public String encryptScene(String scene_id, String encryptionKey)
	{

		return null;
	}


	
	private String scene_id="";
	
	/**
	 * Arguments are stored as given, so a null argument replaces the empty-string default.
	 */
	public LmfTCPSceneMapping(String scene_id, String scene_name, String room_id, String mood_name)
	{
		this.scene_id=scene_id;
		this.scene_name=scene_name;
		this.room_id=room_id;
		this.mood_name=mood_name;
	}

	public String getSceneId() {
		return null;
	}

	public void setSceneId(String scene_id) {
	 
	}
}
