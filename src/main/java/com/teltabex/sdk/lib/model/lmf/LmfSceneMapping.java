package com.teltabex.sdk.lib.model.lmf;

/**
 * Abstract class which maps a bridge scene to its scene name, room and mood.
 * There needs to be an implementation for each supported bridge.
 */
public abstract class LmfSceneMapping {

    /**
     * Private, so subclasses cannot read them; the abstract accessors below must supply the values
     * themselves.
     */
    private String scene_id;
    private String scene_name;
    private String room_id;
    private String mood_name;

    /**
     * Parameter order is id, name, room, mood; since all are Strings, swapping them still
     * compiles.
     */
    public LmfSceneMapping(String scene_id, String scene_name, String room_id, String mood_name) {
        this.scene_name = scene_name;
        this.scene_id = scene_id;
        this.room_id = room_id;
        this.mood_name = mood_name;
    }

    /**
     * Return the id that is used by the bridge
     * @return
     */
    public abstract String getSceneId();

    /**
     * Set the id that is used by the bridge
     * @param sceneId
     */
    public abstract void setSceneId(String sceneId);

    /**
     * Encrypt a scene id with the given key.
     * @param id
     * @param key
     * @return
     */
    public abstract String encryptScene(String id, String key);



    public abstract String getSceneName();

    public abstract void setSceneName(String sceneName);


    public abstract String getMoodName();

    public abstract void setMoodName(String moodName);

    public abstract String getRoomId();

    public abstract void setRoomId(String roomId);
}
