package com.teltabex.sdk.lib.sdk.tcp;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleCreationListener;
import com.teltabex.sdk.lib.model.tcp.LmfTcpBridge;
import com.teltabex.sdk.lib.model.tcp.LmfTcpLight;
import com.teltabex.sdk.lib.model.tcp.LmfTcpUnconnectedBridge;
import com.teltabex.sdk.lib.net.VenueConnection;
import com.teltabex.sdk.lib.sdk.listeners.LmfManufacturerSDKListener;
import com.teltabex.sdk.lib.sdk.tcp.serialization.Device;
import com.teltabex.sdk.lib.sdk.tcp.serialization.Master;
import com.teltabex.sdk.lib.sdk.tcp.serialization.Room;
import com.teltabex.sdk.lib.sdk.tcp.serialization.TcpScene;
import com.evtetia.lib.ProfileRoom;
import com.evtetia.lib.ProfileScheduler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The static methods take their target IP and credentials from an LmfTcpUnconnectedBridge and need
 * no stored token. Every instance method sends to tcpBridge's IP and embeds the token fragment
 * held by this object.
 */
@SuppressWarnings("UnusedParameters")
public class TcpBridgeConnector {

    private static final String TAG = "TcpBridgeConnector";

    /**
     * These are the rc values the bridge puts in the gip element of its reply. The response
     * handlers map 200 to success, and map 401, 404 and 500 to AUTHENTICATION_FAILED,
     * UNKNOWN_COMMAND and SERVER_ERROR.
     */
    private static final int _200 = 200;
    private static final int _401 = 401;
    private static final int _404 = 404;
    private static final int _500 = 500;

    /** A gateway reply that rejects the request: rc 401, 404 or 500. */
    private static boolean isRejected(String response) {
        // This is a plain substring test on the raw reply, with no XML parsing. A null reply is
        // not rejected, and neither is a reply that carries no rc tag at all, so callers treat
        // both as success. For example, a reply containing <rc>200</rc> passes, and one containing
        // <rc>404</rc> fails.
        return response != null && (response.contains("<rc>500</rc>") || response.contains("<rc>401</rc>") || response.contains("<rc>404</rc>"));
    }

    /**
     * This indent only changes the whitespace of the intermediate JSON string handed to Gson, so
     * it has no effect on the parsed Master. It is public and not final, so other code may change
     * it at run time.
     */
    public static int PRETTY_PRINT_INDENT_FACTOR = 4;

    /**
     * Each request URL is HTTPS, then the bridge IP, then CMD, then the URL-encoded command, then
     * DATA, then the URL-encoded body. The command and the XML body therefore travel as query
     * parameters of a GET request.
     */
    public static final String CMD = "/gwr/gop.php?cmd=";
    private static final String DATA = "&data=";

    /**
     * The same command serves two purposes: loadLights uses it to fetch rooms and devices, and
     * testAuthenticationInformation uses it to check credentials.
     */
    private static final String ROOM_GET_CAROUSEL = "RoomGetCarousel";

    private static final String UTF8 = "utf-8";
    private static final String SUCCESS = "Success: ";
    private static final String STATUS = "status: ";
    private static final String HTTPS = "https://";

    /**
     * Every single-command body starts with GIP_VERSION and ends with GIP. The token fragment and
     * the command-specific elements go in between. Batch bodies embed the same structure inside
     * each gwrcmd element.
     */
    private static final String GIP_VERSION = "<gip><version>1</version>";
    private static final String GIP = "</gip>";


    /*************** BRIDGE CALLS ***************/
    // get lights, set bulbs, group bulbs, etc

    public static final String TOKEN_OPEN = "<token>";
    public static final String TOKEN_CLOSE = "</token>";
    /**
     * This holds the whole token element, including its tags, rather than the raw value. Request
     * builders can therefore append it directly after GIP_VERSION.
     */
    private String token;
    private static final String VENUE_CONNECTION = "VenueConnection";
    /**
     * This is the bridge whose IP every instance request targets. loadLights replaces its light
     * list and connection flag. The scene methods also read its intersectingBulbsScenesId.
     */
    LmfTcpBridge tcpBridge;
    /**
     * The bridge's authentication information is read only once, here. If it changes later,
     * notifyTokenChanged must be called. A null value becomes the text "<token>null</token>"
     * through Java string concatenation.
     */
    public TcpBridgeConnector(LmfTcpBridge bridge) {
        tcpBridge = bridge;
        notifyTokenChanged(bridge.getAuthenticationInformation());
    }
    /**
     * Requests built after this call carry the new token. A worker thread that has already
     * appended the old fragment to its body still sends the old one.
     */
    public void notifyTokenChanged(String newToken) {
        token = TOKEN_OPEN + newToken + TOKEN_CLOSE;
    }

    /**
     * Sends RoomGetCarousel through gopGet, which calls success only for rc 200. Every device in
     * every non-fake room becomes an LmfTcpLight. On success the bridge's light list is replaced,
     * the bridge is marked connected and onBridgeConnected is called. On any error the bridge is
     * marked disconnected and onBridgeConnectionError is called instead.
     */
    public void loadLights(final LmfManufacturerSDKListener listener) {

        final VenueConnection.HttpCallback<Master> callback = new VenueConnection.HttpCallback<Master>() {

            @Override
            public void success(Master gop) {
                List<LmfLight> lights;

                if (null != gop && null != gop.getGip()) {
                    List<Room> rooms = gop.getGip().getRoom();
                    List<Device> devices = new ArrayList<>();
                    lights = new ArrayList<>();
                    if (null != rooms) {
                        for (Room room : rooms) {
                            // gopGet inserts two placeholder rooms that contain only
                            // <fake>true</fake>. This check drops them so that they produce no
                            // lights.
                            if (!room.isFake()) {
                                List<Device> roomDevices = room.getDevice();
                                if (null != roomDevices) {
                                    for (Device d : roomDevices) {
                                        devices.add(d);
                                        // A device counts as on only when its state is exactly 1.
                                        // For example, a device with state 1 and level 50 in room
                                        // rid 3 becomes a light that is on, with level 50, in room
                                        // 3. A device with state 0 or 2 becomes a light that is
                                        // off.
                                        LmfTcpLight tcpLight = new LmfTcpLight(tcpBridge, d.getDeviceId(), (d.getState() == 1), d.getLevel(), room.getRid());
                                        lights.add(tcpLight);
                                    }
                                }
                            }
                        }
                    }

                    tcpBridge.setLights(lights);
                    tcpBridge.setIsConnected(true);
                    listener.onBridgeConnected(tcpBridge);
                }
            }

            @Override
            public void error(VenueConnection.ERROR error) {
                Log.i(TAG, "error in light response: " + error);
                tcpBridge.setIsConnected(false);
                listener.onBridgeConnectionError(tcpBridge);
            }
        };

        // The inner XML is empty, so the body holds only the version and token elements.
        gopGet(callback, ROOM_GET_CAROUSEL, "");
    }


    /**
     * Only the first light is read, because updateAllLightsForRoom sets the level of that light's
     * whole room. An empty list makes get(0) throw IndexOutOfBoundsException before any request is
     * built.
     */
    public void putUpdate(final ArrayList<LmfTcpLight> lightsToUpdate) {
        LmfTcpLight bulb = lightsToUpdate.get(0);
        updateAllLightsForRoom(bulb);
    }

    // Sets the level of every light in the light's room:
    // <gip><version>1</version><token>...</token><rid>...</rid><type>level</type><value>...</value></gip>
    public void updateAllLightsForRoom(LmfTcpLight tcpLight) {
        final LmfTcpLight light = tcpLight;
        // The request runs on a new thread and the method returns at once. Both callbacks are
        // empty, so neither success nor failure is reported back.
        Thread updateRoom = new Thread(new Runnable() {
            @Override
            public void run() {
                // The rid comes from the light's room id. The value is whatever toWhite(100)
                // returns for the light's current color.
                String rid = String.valueOf(light.getRoomId()), value = String.valueOf(light.getLightState().getColor().toWhite(100));

                String data = GIP_VERSION;
                data += token;
                data += "<rid>" + rid + "</rid>";
                data += "<type>level</type>";
                data += "<value>" + value + "</value>";
                data += GIP;

                String cmd = "RoomSendCommand";

                // The charset is UTF-8, which every Java platform must support, so this catch is
                // not expected to run. If it did, the unencoded strings would be sent as they are.
                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {

                    }
                },
                    HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                    VenueConnection.METHOD.GET
                );

                bridgeConnection.execute();
            }
        });
        updateRoom.start();
    }

    // -------------
    // HELPER METHODS
    // -------------

    private void gopGet(VenueConnection.HttpCallback<Master> caboose, String cmd, String inner) {
        final VenueConnection.HttpCallback<Master> callback = caboose;
        String data = GIP_VERSION;
        data += token;
        data += inner;
        data += GIP;
        try {
            data = URLEncoder.encode(data, UTF8);
            cmd = URLEncoder.encode(cmd, UTF8);
        } catch (Exception e) {
            Log.w(TAG, "failed to encode data URL-safe. this may cause an error later on. trying anyway");
        }

        VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
            @Override
            public void onSuccess(String response) {
                try {
                    // After the first closing room tag, two extra room elements are inserted. With
                    // at least three room elements, XML.toJSONObject produces a JSON array for
                    // room, so Gson can map it to a list even when the bridge reports a single
                    // room. loadLights skips these elements through isFake. A reply with no
                    // </room> is left unchanged.
                    response = response.replaceFirst("</room>", "</room><room><fake>true</fake></room><room><fake>true</fake></room>");
                    // The conversion runs from XML to JSONObject, then to an indented JSON string,
                    // then through Gson to a Master. Any exception on this path is caught below.
                    JSONObject json = XML.toJSONObject(response);
                    String string = json.toString(PRETTY_PRINT_INDENT_FACTOR);
                    Master gop = new Gson().fromJson(string, Master.class);

                    switch (gop.getGip().getRc()) {
                        case _200:
                            callback.success(gop);
                            break;

                        case _401:
                            callback.error(VenueConnection.ERROR.AUTHENTICATION_FAILED);
                            break;

                        case _404:
                            callback.error(VenueConnection.ERROR.UNKNOWN_COMMAND);
                            break;

                        case _500:
                            callback.error(VenueConnection.ERROR.SERVER_ERROR);
                            break;

                        default:
                    }


                    // Any rc outside the four known values falls through the empty default case
                    // and is then reported here as AUTHENTICATION_FAILED. For example, an rc of
                    // 302 ends up as AUTHENTICATION_FAILED.
                    if (gop.getGip().getRc() != _200 && gop.getGip().getRc() != _401 && gop.getGip().getRc() != _404 && gop.getGip().getRc() != _500) {
                        callback.error(VenueConnection.ERROR.AUTHENTICATION_FAILED);
                    }

                } catch (Exception e) {
                    // Parse failures end up here. So do a missing gip element, through the
                    // NullPointerException from getGip().getRc(), and any exception thrown inside
                    // callback.success. In that last case the callback sees success followed by
                    // error.
                    callback.error(VenueConnection.ERROR.DESERIALIZATION_EXCEPTION);
                }
            }

            @Override
            public void onError(VenueConnection.ERROR error, int code) {
                Log.e(TAG, "Error: " + error + " " + code);
                callback.error(error);
            }
        },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
        );

        bridgeConnection.execute();
    }

    /**
     * Checks credentials before a bridge is connected, by sending RoomGetCarousel to the
     * candidate's IP with its own authentication information. It does not touch any stored token.
     * Only rc 200 calls success, with a null value. The rc mapping and the fake-room step match
     * gopGet.
     */
    public static void testAuthenticationInformation(LmfTcpUnconnectedBridge potentialBridge, final VenueConnection.HttpCallback<Void> callback) {
        String data = GIP_VERSION + TOKEN_OPEN + potentialBridge.getAuthenticationInformation() + TOKEN_CLOSE + GIP;
        String cmd = ROOM_GET_CAROUSEL;
        try {
            data = URLEncoder.encode(data, UTF8);
            cmd = URLEncoder.encode(cmd, UTF8);
        } catch (Exception e) {
            Log.w(TAG, "failed to encode data URL-safe. this may cause an error later on. trying anyway");
        }

        VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The same two placeholder rooms are inserted, so that a reply with one room
                    // still parses as a list.
                    response = response.replaceFirst("</room>", "</room><room><fake>true</fake></room><room><fake>true</fake></room>");
                    JSONObject json = XML.toJSONObject(response);
                    String string = json.toString(PRETTY_PRINT_INDENT_FACTOR);
                    Master gop = new Gson().fromJson(string, Master.class);

                    switch (gop.getGip().getRc()) {
                        case _200:
                            callback.success(null);
                            break;

                        case _401:
                            callback.error(VenueConnection.ERROR.AUTHENTICATION_FAILED);
                            break;

                        case _404:
                            callback.error(VenueConnection.ERROR.UNKNOWN_COMMAND);
                            break;

                        case _500:
                            callback.error(VenueConnection.ERROR.SERVER_ERROR);
                            break;

                        default:
                    }


                    if (gop.getGip().getRc() != _200 && gop.getGip().getRc() != _401 && gop.getGip().getRc() != _404 && gop.getGip().getRc() != _500) {
                        callback.error(VenueConnection.ERROR.AUTHENTICATION_FAILED);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "could not connect using authentication information: ", e);
                    callback.error(VenueConnection.ERROR.DESERIALIZATION_EXCEPTION);
                }
            }

            @Override
            public void onError(VenueConnection.ERROR error, int code) {
                Log.e(TAG, "Error: " + error + " " + code);
                callback.error(error);
            }
        },
        HTTPS + potentialBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
        );

        bridgeConnection.execute();
    }

    /**
     * Unlike gopGet, this method inserts no placeholder rooms and has no check after the switch,
     * so an rc outside the four known values produces no callback at all. The command and body are
     * encoded inside the try block.
     */
    private static void genericBridgeCall(LmfTcpUnconnectedBridge potentialBridge, final VenueConnection.HttpCallback<Master> callback, final String cmd, String data) {
        try {
            VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = XML.toJSONObject(response);
                        String string = json.toString(PRETTY_PRINT_INDENT_FACTOR);
                        Master gop = new Gson().fromJson(string, Master.class);

                        switch (gop.getGip().getRc()) {
                            case _200:
                                callback.success(gop);
                                break;

                            case _401:
                                callback.error(VenueConnection.ERROR.AUTHENTICATION_FAILED);
                                break;

                            case _404:
                                callback.error(VenueConnection.ERROR.UNKNOWN_COMMAND);
                                break;

                            case _500:
                                callback.error(VenueConnection.ERROR.SERVER_ERROR);
                                break;

                            // For unknown rc values no callback method is called.
                            default:
                        }

                    } catch (Exception e) {
                        callback.error(VenueConnection.ERROR.DESERIALIZATION_EXCEPTION);
                    }
                }

                @Override
                public void onError(VenueConnection.ERROR error, int code) {
                    Log.e(TAG, "Error: " + error + " " + code);
                    callback.error(error);
                }
            },
            HTTPS + potentialBridge.getIp() + CMD + URLEncoder.encode(cmd, UTF8) + DATA + URLEncoder.encode(data, UTF8),
            VenueConnection.METHOD.GET
            );

            bridgeConnection.execute();
        } catch (Exception e) {
            // An exception thrown while encoding, building the URL or starting the connection is
            // reported as UNKNOWN.
            callback.error(VenueConnection.ERROR.UNKNOWN);
        }
    }

    /**
     * Starts the scene with the given sid by sending SceneRun on a new thread. The method returns
     * immediately, and both callbacks are empty, so the outcome is not reported.
     */
    public void runSceneOnBridge(final long sid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data;
                data = GIP_VERSION;
                data += token;
                data += "<sid>"+sid+"</sid>";
                data += GIP;

                String cmd = "SceneRun";

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {

                    }
                },
                    HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                    VenueConnection.METHOD.GET
                );

                bridgeConnection.execute();
            }
        });
        thread.start();
    }

    /**
     * Deletes one scene from the bridge and returns once it has answered; the reply is ignored.
     */
    public void deleteSceneOnBridge(final long sid) {
        // The body holds only the token and the sid. The request runs on the calling thread
        // through executeThreadless, which lets verifySceneExistence call this method from inside
        // its own callback.
        String data = GIP_VERSION + token + "<sid>" + sid + "</sid>" + GIP;
        String cmd = "SceneDelete";
        try {
            data = URLEncoder.encode(data, UTF8);
            cmd = URLEncoder.encode(cmd, UTF8);
        } catch (Exception ignore) {}

        new VenueConnection(new VenueConnection.VenueConnectionInterface() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VenueConnection.ERROR error, int code) {
            }
        },
            HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
            VenueConnection.METHOD.GET
        ).executeThreadless();
    }

    boolean sceneFound = false;
    // Deletes every scene currently stored on the bridge.
    public void verifySceneExistence() {
        sceneFound = false;
        // The worker fetches SceneGetList and sends one SceneDelete for each sid it lists,
        // whatever the scene's profile. The caller waits on join until the worker's run method
        // returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data;
                data = GIP_VERSION;
                data += token;
                data += GIP;
                String cmd = "SceneGetList";
                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                        if (response != null ) {
                            String string;
                            try {
                                // If the conversion fails, the string becomes empty. Gson returns
                                // null for empty input, so gop is null and nothing is deleted.
                                string = XML.toJSONObject(response).toString(PRETTY_PRINT_INDENT_FACTOR);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                string = "";
                            }
                            Master gop = new Gson().fromJson(string, Master.class);
                            if (gop != null && gop.getGip() != null) {
                                ArrayList<TcpScene> scenes = gop.getGip().getScenes();
                                if (scenes != null && scenes.size() > 0) {
                                    for (TcpScene s : scenes) {
                                        // The deletes run one after another on the same thread,
                                        // one request per scene.
                                        deleteSceneOnBridge(s.getSid());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {
                        Log.i(TAG, "error in checking the scene existence: " + error);
                    }
                },
                        HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                        VenueConnection.METHOD.GET
                );

                bridgeConnection.executeThreadless();
            }
        });

        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a manualcustom scene from the given lights, turning each one on at its current level.
     * The scene's sid comes from bridgeMood's id, and its desc is the active profile id.
     * createSceneCache and findIntersectingBulbs later use that desc to tell profiles apart. When
     * the reply arrives, the sid it returns is recorded against the mood for the room. The caller
     * blocks until the worker finishes.
     */
    public void createSceneOnBridge(final ArrayList<LmfTcpLight> lightsToUpdate, final ConfigMood iheleClickedMood, final ProfileRoom theRoom, final LmfMood bridgeMood, final LmfTcpBridge lmfTcpBridge) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LmfTcpLight> lights =  lightsToUpdate;
                String data = "", devices = "", level = "", id = "";
                // For each light, one device element is added. For example, device id 7 at level
                // 40 produces
                // <device><id>7</id><type>D</type><cmd><type>power</type><value>1</value></cmd><cmd><type>level</type><value>40</value></cmd></device>.
                for (LmfTcpLight light : lights) {
                    level = String.valueOf(light.getLightState().getColor().toWhite(100));
                    id = String.valueOf(light.getDeviceId());
                    devices += "<device>";
                        devices += "<id>"+id+"</id>";
                        devices += "<type>D</type>";
                            devices += "<cmd><type>power</type><value>1</value></cmd>";
                            devices += "<cmd><type>level</type><value>"+level+"</value></cmd>";
                    devices += "</device>";
                }

                String sceneIdentifier = bridgeMood.getId();
                String moodName = bridgeMood.getMoodName();

                data += GIP_VERSION;
                data += token;
                    data += "<sid>"+sceneIdentifier+"</sid>";
                    data += "<active>1</active>";
                    data += "<name>"+moodName+"</name>";
                    data += "<type>manualcustom</type>";
                    data += "<icon>images/scene/home.png</icon>";
                    data += "<desc>" + LmfProfileManager.getInstance().getActiveProfile().getId() + "</desc>";
                    data += devices;
                data += GIP;


                String cmd = "SceneCreateEdit";

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                final ProfileRoom room = theRoom;
                final ConfigMood mood = iheleClickedMood;
                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                        // The sid is read from the gip element of the reply. If the reply cannot
                        // be parsed or has no sid, -1 is passed on to setSceneForMood.
                        long createdSceneID = -1;
                        JSONObject json = null;
                        try {
                            json = XML.toJSONObject(response);
                            createdSceneID = json.getJSONObject("gip").getLong("sid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The room is looked up again by its identifier when the reply arrives. If
                        // it no longer resolves, no scene mapping is saved.
                        ProfileRoom currentRoomFromIdentifier = LmfRoomManager.getInstance().getRoomByIdentifier(room.getRoomIdentifier());
                        if( currentRoomFromIdentifier != null) {
                            long finalCreatedSceneID = createdSceneID;
                            lmfTcpBridge.setSceneForMood(currentRoomFromIdentifier,finalCreatedSceneID, mood);
                        }
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {
                        Log.d("VenueConnection", "ERRORRRRRR!!!!!");
                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );

                bridgeConnection.executeThreadless();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sets one device's level with DeviceSendCommand, keyed by did instead of the room's rid. The
     * request runs on a new thread and the method does not wait for it.
     */
    public void updateIndividualLight(LmfTcpLight tcpLight) {
        final LmfTcpLight light = tcpLight;
        Thread updateIndividualLight = new Thread(new Runnable() {
            @Override
            public void run() {
                String value;
                value = String.valueOf(light.getLightState().getColor().toWhite(100));

                String data = GIP_VERSION;
                data += token;

                data += "<did>" + light.getDeviceId() + "</did>";
                data += "<type>level</type>";
                data += "<value>" + value + "</value>";
                data += GIP;


                String cmd = "DeviceSendCommand";

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @Override
                    public void onSuccess(String response) {
                        Log.i(VENUE_CONNECTION, "Success for a light!!");
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {

                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );
                bridgeConnection.execute();

            }
        });
        updateIndividualLight.start();

    }

    /**
     * Sends SceneRun for the sid with an extra val of 0, which the batch version below repeats for
     * many sids. The caller joins the worker, but the worker uses execute(), so the join waits
     * only until execute() returns.
     */
    public void setAllLightsOff(final long sid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String cmd = "SceneRun";
                String data = GIP_VERSION;
                data += token;
                data += "<sid>"+String.valueOf(sid)+"</sid>";
                data += "<val>0</val>";

                data += GIP;

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {
                        Log.d("lightsoff", "error");
                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );

                bridgeConnection.execute();

            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a schedule-type scene with sid 0 and empty every, starttime and stoptime elements.
     * Its name is the mood name followed by "sch" and the room's fake identifier. Unlike the other
     * scene bodies it has no desc element. The sid in the reply is parsed but not stored anywhere,
     * so the outcome only shows in the log.
     */
    public void createSchedule(final ProfileScheduler scheduler, final LmfMood mood, final ProfileRoom room) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data = "", devices = "", level = "", id = "";
                for (LmfLight light : mood.getLights()) {
                    level = String.valueOf(light.getLightState().getColor().toWhite(100));
                    // Every light in the mood must be an LmfTcpLight. Any other kind throws
                    // ClassCastException and ends the worker thread, and the join then returns to
                    // the caller.
                    id = String.valueOf(((LmfTcpLight)light).getDeviceId());

                    devices += "<device>";
                    devices += "<id>"+id+"</id>";
                    devices += "<type>D</type>";
                    devices += "<cmd><type>power</type><value>1</value></cmd>";
                    devices += "<cmd><type>level</type><value>"+level+"</value></cmd>";
                    devices += "</device>";
                }

                String sceneIdentifier = "0";
                String moodName = mood.getName() + "sch" + room.getFakeIdentifier();

                data = GIP_VERSION;
                data += token;
                data += "<sid>"+sceneIdentifier+"</sid>";
                data += "<active>1</active>";
                data += "<name>"+moodName+"</name>";
                data += "<type>schedule</type>";
                data += "<every></every>";
                data += "<starttime></starttime>";
                data += "<stoptime></stoptime>";
                data += "<icon>images/scene/home.png</icon>";
                data += devices;

                data += GIP;



                String cmd = "SceneCreateEdit";

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                        Log.i("VenueConnection CreateScene", "Success for creating a scene");

                        int createdSceneID = -1;
                        JSONObject json = null;
                        try {
                            json = XML.toJSONObject(response);
                            createdSceneID = json.getJSONObject("gip").getInt("sid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {
                        Log.d("VenueConnection", "ERRORRRRRR!!!!!");
                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );
                bridgeConnection.executeThreadless();

            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches SceneGetList. It stores every scene in allCachedScenes and, in
     * activeProfileCachedScenes, those whose desc matches the active profile id, ignoring case. If
     * sleep_before is true, the worker first sleeps 10 seconds. If joinThread is true, the caller
     * waits for the whole exchange. If the list is empty or the reply cannot be parsed, both
     * caches keep their previous values.
     */
    public void createSceneCache(final LmfTcpBridge thebridge, final boolean joinThread, final boolean sleep_before) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (sleep_before) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A one-element array lets the anonymous callback clear the flag. The worker spins
                // on it after sending, so the thread, and a joining caller, stay busy until one of
                // the callbacks has run.
                final boolean[] stillChecking = {true};
                String cmd = "SceneGetList";
                String data = GIP_VERSION;
                data += token;
                data += GIP;
                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                        if (response != null ) {
                            String string;
                            try {
                                string = XML.toJSONObject(response).toString(PRETTY_PRINT_INDENT_FACTOR);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                string = "";
                            }
                            Master gop = new Gson().fromJson(string, Master.class);
                            if (gop != null && gop.getGip() != null) {
                                ArrayList<TcpScene> scenes = gop.getGip().getScenes();
                                if (scenes != null && scenes.size() > 0) {
                                    ArrayList<TcpScene> activeProfileScenes = new ArrayList<>();
                                    String profile_id = LmfProfileManager.getInstance().getActiveProfile().getId();
                                    for (TcpScene scene : scenes) {
                                        if(scene.getDesc().equalsIgnoreCase(profile_id)) {
                                            activeProfileScenes.add(scene);
                                        }
                                    }
                                    // Both caches are replaced together, and only when the bridge
                                    // lists at least one scene.
                                    thebridge.activeProfileCachedScenes = activeProfileScenes;
                                    thebridge.allCachedScenes = scenes;
                                }
                            }
                        }
                        stillChecking[0] = false;
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {
                        Log.i(TAG, "error in checking the scene existence: " + error);
                        stillChecking[0] = false;
                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );

                bridgeConnection.executeThreadless();
                while (stillChecking[0]) {

                }
            }
        });
        thread.start();
        if(joinThread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks in the cache for a scene whose sid matches the mood id. For a recurring schedule it
     * edits that scene's comma-separated start and stop lists. For a timer it creates a one-time
     * scene instead. If nothing matches and the mood is named Off, it creates a one-time scene
     * that powers the lights down. Otherwise it reports "Scene not found!". The caller blocks
     * until the worker ends.
     */
    public void createScheduleOnBridge(final ProfileScheduler scheduler, final LmfMood mood, final ProfileRoom profileRoom, final ArrayList<TcpScene> cachedScenes, final ScheduleCreationListener scheduleListener, final boolean isCreateOrUpdate) {

        // A null or empty cache is reported at once with code 0, and no thread is started.
        if (cachedScenes == null || cachedScenes.size() < 1) {
            if(scheduleListener != null) {
                scheduleListener.onError( 0, "no cache");
            }
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sceneFound = false;
                for (TcpScene scene : cachedScenes) {
                    // The sid is compared as text with the mood id, ignoring case. Each cached
                    // scene that matches gets its own request.
                    if (String.valueOf(scene.getSid()).equalsIgnoreCase(mood.getId())) {
                        sceneFound = true;
                        String data = "", devices = "", level = "", id = "";
                        for (LmfLight light : mood.getLights()) {
                            level = String.valueOf(light.getLightState().getColor().toWhite(100));
                            id = String.valueOf(((LmfTcpLight) light).getDeviceId());

                            devices += "<device>";
                            devices += "<id>" + id + "</id>";
                            devices += "<type>D</type>";
                            devices += "<cmd><type>power</type><value>1</value></cmd>";
                            devices += "<cmd><type>level</type><value>" + level + "</value></cmd>";
                            devices += "</device>";
                        }

                        String scene_start_time = scheduler.getStart_time();
                        // Only the text between the first and second slash is kept. For example,
                        // "x/07:30" becomes "07:30". A time without a slash is used as it is.
                        if (scene_start_time.contains("/")) {
                            scene_start_time = scene_start_time.split("/")[1];
                        }

                        String scene_end_time = scheduler.getEnd_time();

                        String cmd = "SceneCreateEdit";
                        String scheduler_start_time = "";
                        String scheduler_end_time = "";
                        // A negative tcpIndex means this schedule has no slot yet, so its times
                        // are appended. For example, start "06:00,07:00" plus a new "08:00"
                        // becomes "06:00,07:00,08:00". With isCreateOrUpdate set, the index
                        // becomes 2, which is the position of the appended entry.
                        if (scheduler.tcpIndex < 0) {
                            // append this schedule's times to the scene's comma-separated lists
                            String delimiter = "";
                            // The delimiter is chosen from the start list alone and then used for
                            // both lists. The code relies on the start and stop lists having the
                            // same number of entries.
                            if (!scene.getStarttime().isEmpty()) {
                                delimiter = ",";
                            }
                            scheduler_start_time = scene.getStarttime() + delimiter + scene_start_time;
                            scheduler_end_time = scene.getStoptime() + delimiter + scene_end_time;

                            if (isCreateOrUpdate) {
                                if (scene.getStarttime().isEmpty()) {
                                    scheduler.tcpIndex = 0;
                                } else if (!scene.getStarttime().contains(",")) {
                                    scheduler.tcpIndex = 1;
                                } else {
                                    String[] scenesTimes = scene.getStarttime().split(",");
                                    scheduler.tcpIndex = scenesTimes.length;
                                }

                                // The name and identifier are the scene sid followed by the slot
                                // index. For example, sid 12 and slot 2 give "122".
                                scheduler.setNameAndIdentifier(String.valueOf(scene.getSid()).concat(String.valueOf(scheduler.tcpIndex)));
                            }

                        } else {
                            // With several stored entries, only the slot at tcpIndex is replaced.
                            // For example, start "06:00,07:00,08:00" with slot 1 and a new start
                            // of "07:15" becomes "06:00,07:15,08:00". A slot past the end reports
                            // "error updating schedule" and returns from run(). The remaining
                            // cached scenes and the not-found branch are then skipped.
                            if (scene.getStarttime().contains(",")) {
                                // replace the times at this schedule's index
                                String[] existingstTimes = scene.getStarttime().split(",");
                                String[] existingendTime = scene.getStoptime().split(",");
                                if (scheduler.tcpIndex < existingstTimes.length) {
                                    existingstTimes[scheduler.tcpIndex] = scene_start_time;
                                    existingendTime[scheduler.tcpIndex] = scene_end_time;
                                    scheduler_start_time = "";
                                    scheduler_end_time = "";
                                    for (int i = 0; i < existingstTimes.length; i++) {
                                        if (i > 0) {
                                            scheduler_start_time = scheduler_start_time.concat(",");
                                            scheduler_end_time = scheduler_end_time.concat(",");
                                        }
                                        scheduler_start_time = scheduler_start_time.concat(existingstTimes[i]);
                                        scheduler_end_time = scheduler_end_time.concat(existingendTime[i]);
                                    }
                                } else {
                                    if (scheduleListener != null) {
                                        scheduleListener.onError(0, "error updating schedule");
                                    }
                                    return;
                                }
                            } else {
                                // With at most one stored entry, both lists are replaced outright,
                                // whatever the slot index is.
                                scheduler_start_time = scene_start_time;
                                scheduler_end_time = scene_end_time;
                            }
                        }

                        String sceneIdentifier = String.valueOf(scene.getSid());
                        String moodName = mood.getMoodName();
                        String startTime = "";
                        // A recurring schedule keeps the matched scene's sid, runs on every
                        // weekday from 0 to 6, and sends the full lists of start and stop times.
                        if (!scheduler.isTimer()) {
                            data = GIP_VERSION;
                            data += token;
                            data += "<sid>" + sceneIdentifier + "</sid>";
                            data += "<active>1</active>";
                            data += "<name>" + moodName + "</name>";
                            data += "<desc>" + LmfProfileManager.getInstance().getActiveProfile().getId() + "</desc>";
                            data += "<type>schedule</type>";
                            data += "<every>0,1,2,3,4,5,6</every>";
                            data += "<starttime>" + scheduler_start_time + "</starttime>";
                            data += "<stoptime>" + scheduler_end_time + "</stoptime>";
                            data += devices;

                            data += GIP;
                        } else {
                            // A timer becomes a separate once-type scene with sid 0 and a single
                            // date and time start. The start and stop lists computed above are not
                            // sent. One is added to MONTH because Calendar numbers months from 0.
                            int curYear = Calendar.getInstance().get(Calendar.YEAR);
                            int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                            int curDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                            String[] times = null;
                            if (scene_start_time.contains(":")) {
                                times = scene_start_time.split(":");
                            }
                            if (times != null && times.length > 1) {
                                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
                                int startHour = Integer.valueOf(times[0]);
                                int startMinutes = Integer.valueOf(times[1]);

                                // time already passed today: run tomorrow
                                if (startHour < currentHour || (currentHour == startHour && startMinutes <= currentMinutes)) {
                                    Calendar nextDayCal = Calendar.getInstance();
                                    nextDayCal.add(Calendar.DATE, 1);
                                    curYear = nextDayCal.get(Calendar.YEAR);
                                    curMonth = nextDayCal.get(Calendar.MONTH) + 1;
                                    curDay = nextDayCal.get(Calendar.DAY_OF_MONTH);
                                }

                            }
                            // The month and day are not zero-padded. For example, the fifth day of
                            // the third month gives "-3-5", followed by a space and the time as
                            // entered.
                            startTime = String.valueOf(curYear) + "-" + String.valueOf(curMonth) + "-" + String.valueOf(curDay) + " " + scene_start_time;

                            data = GIP_VERSION;
                            data += token;
                            data += "<sid>" + "0" + "</sid>";
                            data += "<active>1</active>";
                            data += "<name>" + moodName + "</name>";
                            data += "<desc>" + LmfProfileManager.getInstance().getActiveProfile().getId() + "</desc>";
                            data += "<type>once</type>";
                            data += "<starttime>" + startTime + "</starttime>";
                            data += devices;

                            data += GIP;
                        }



                        try {
                            data = URLEncoder.encode(data, UTF8);
                            cmd = URLEncoder.encode(cmd, UTF8);
                        } catch (Exception ignore) {
                        }

                        // These final copies let the callback write the lists it sent back into
                        // the cached scene.
                        final String finalScheduler_start_time = scheduler_start_time;
                        final String finalScheduler_end_time = scheduler_end_time;
                        VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void onSuccess(String response) {

                                // An rc of 401, 404 or 500 in the raw reply counts as failure.
                                // Any other reply reaches onSuccess.
                                if (isRejected(response)) {
                                    if (scheduleListener != null) {
                                        scheduleListener.onError(13, "Unknown");
                                    }
                                } else {
                                    // Only recurring schedules update the cached scene's lists.
                                    // This keeps the cache in step with the bridge, so the next
                                    // slot index is computed from what was actually stored. Timers
                                    // leave the cache unchanged.
                                    if (!scheduler.isTimer()) {
                                        scene.setStarttime(finalScheduler_start_time);
                                        scene.setStoptime(finalScheduler_end_time);
                                    }
                                    if (scheduleListener != null) {
                                        scheduleListener.onSuccess();
                                    }
                                }

                            }

                            @Override
                            public void onError(VenueConnection.ERROR error, int code) {
                                if (scheduleListener != null) {
                                    scheduleListener.onError(code, error.toString());
                                }
                                Log.d("VenueConnection", "ERRORRRRRR!!!!!");
                            }
                        },
                        HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                        VenueConnection.METHOD.GET
                        );

                        // The request runs inside the worker with executeThreadless. The caller's
                        // join covers this request and every other request sent in the loop.
                        bridgeConnection.executeThreadless();
                    }
                }
                // This branch is reached only when no cached sid matched. The Off mood is compared
                // by name, ignoring case.
                if (!sceneFound) {
                    if (mood.getMoodName().equalsIgnoreCase("Off")) {
                        String data = "", devices = "", level = "", id = "";
                        for (LmfLight light : mood.getLights()) {
                            level = String.valueOf(light.getLightState().getColor().toWhite(100));
                            id = String.valueOf(((LmfTcpLight) light).getDeviceId());

                            devices += "<device>";
                            devices += "<id>" + id + "</id>";
                            devices += "<type>D</type>";
                            // Power is sent as 0 here, while every other device list in this class
                            // sends power 1.
                            devices += "<cmd><type>power</type><value>0</value></cmd>";
                            devices += "<cmd><type>level</type><value>" + level + "</value></cmd>";
                            devices += "</device>";
                        }

                        String scene_start_time = scheduler.getStart_time();
                        if (scene_start_time.contains("/")) {
                            scene_start_time = scene_start_time.split("/")[1];
                        }

                        int curYear = Calendar.getInstance().get(Calendar.YEAR);
                        int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        int curDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                        String[] times = null;
                        if (scene_start_time.contains(":")) {
                            times = scene_start_time.split(":");
                        }
                        if (times != null && times.length > 1) {
                            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
                            int startHour = Integer.valueOf(times[0]);
                            int startMinutes = Integer.valueOf(times[1]);

                            // time already passed today: run tomorrow
                            if (startHour < currentHour || (currentHour == startHour && startMinutes <= currentMinutes)) {
                                Calendar nextDayCal = Calendar.getInstance();
                                nextDayCal.add(Calendar.DATE, 1);
                                curYear = nextDayCal.get(Calendar.YEAR);
                                curMonth = nextDayCal.get(Calendar.MONTH) + 1;
                                curDay = nextDayCal.get(Calendar.DAY_OF_MONTH);
                            }

                        }
                        String startTime = String.valueOf(curYear) + "-" + String.valueOf(curMonth) + "-" + String.valueOf(curDay) + " " + scene_start_time;

                        // As in the timer branch, a one-time scene is sent with sid 0, together
                        // with a date and time start computed the same way.
                        String sceneIdentifier = "0";
                        String moodName = mood.getMoodName();

                        String data2;
                        data2 = GIP_VERSION;
                        data2 += token;
                        data2 += "<sid>" + sceneIdentifier + "</sid>";
                        data2 += "<active>1</active>";
                        data2 += "<name>" + moodName + "</name>";
                        data2 += "<desc>" + LmfProfileManager.getInstance().getActiveProfile().getId() + "</desc>";
                        data2 += "<type>once</type>";
                        data2 += "<starttime>" + startTime + "</starttime>";
                        data2 += devices;

                        data2 += GIP;

                        String cmd2 = "SceneCreateEdit";

                        try {
                            data2 = URLEncoder.encode(data2, UTF8);
                            cmd2 = URLEncoder.encode(cmd2, UTF8);
                        } catch (Exception ignore) {
                        }

                        VenueConnection newBridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void onSuccess(String response) {

                                if (isRejected(response)) {
                                    if(scheduleListener != null) {
                                        scheduleListener.onError(13, "Unknown");
                                    }
                                } else {
                                    if (scheduleListener != null) {
                                        scheduleListener.onSuccess();
                                    }
                                }

                            }

                            @Override
                            public void onError(VenueConnection.ERROR error, int code) {
                                if (scheduleListener != null) {
                                    scheduleListener.onError(code, error.toString());
                                }
                                Log.d("VenueConnection", "ERRORRRRRR!!!!!");
                            }
                        },
                        HTTPS + tcpBridge.getIp() + CMD + cmd2 + DATA + data2,
                        VenueConnection.METHOD.GET
                        );
                        newBridgeConnection.executeThreadless();
                    } else {
                        if(scheduleListener != null) {
                            scheduleListener.onError(0, "Scene not found!");
                        }
                    }
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends SceneCreateEdit for the cached scene's own sid and name, with the mood's devices. A
     * non-empty cached start time sends a schedule type with the cached start and stop lists.
     * Otherwise it sends a manualcustom type with no times. No desc element is included. The
     * caller blocks until the worker ends.
     */
    public void deleteScheduleOnBridge(final TcpScene cachedSchedule, final LmfMood mood, final ScheduleCreationListener scheduleListener) {
        // A null mood is reported to the listener as an error and nothing is sent. With no
        // listener, the worker still runs and sends the request with no devices.
        if (mood == null && scheduleListener != null) {
            scheduleListener.onError(0, "error deleting");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data = "", devices = "", level = "", id = "";
                if (mood != null && mood.getLights() != null) {
                    for (LmfLight light : mood.getLights()) {
                        level = String.valueOf(light.getLightState().getColor().toWhite(100));
                        id = String.valueOf(((LmfTcpLight) light).getDeviceId());

                        devices += "<device>";
                        devices += "<id>" + id + "</id>";
                        devices += "<type>D</type>";
                        devices += "<cmd><type>power</type><value>1</value></cmd>";
                        devices += "<cmd><type>level</type><value>" + level + "</value></cmd>";
                        devices += "</device>";
                    }
                }

                // A null or empty start time selects manualcustom. Any other value keeps the scene
                // as a schedule.
                boolean isDelaySchedule = cachedSchedule.getStarttime() != null && !cachedSchedule.getStarttime().isEmpty();
                String morphType = isDelaySchedule ? "schedule" : "manualcustom";

                String sceneIdentifier = String.valueOf(cachedSchedule.getSid());
                String moodName = cachedSchedule.getName();

                if (morphType.equalsIgnoreCase("schedule")) {
                    data = GIP_VERSION;
                    data += token;
                    data += "<sid>" + sceneIdentifier + "</sid>";
                    data += "<active>1</active>";
                    data += "<name>" + moodName + "</name>";
                    data += "<type>" + morphType + "</type>";
                    data += "<every>0,1,2,3,4,5,6</every>";
                    data += "<starttime>" + cachedSchedule.getStarttime() + "</starttime>";
                    data += "<stoptime>" + cachedSchedule.getStoptime() + "</stoptime>";
                    data += devices;

                    data += GIP;
                } else {
                    data = GIP_VERSION;
                    data += token;
                    data += "<sid>" + sceneIdentifier + "</sid>";
                    data += "<active>1</active>";
                    data += "<name>" + moodName + "</name>";
                    data += "<type>" + morphType + "</type>";
                    data += devices;

                    data += GIP;
                }

                String cmd = "SceneCreateEdit";

                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {
                }

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                        // An rc of 401, 404 or 500 in the raw reply counts as failure.
                        if (isRejected(response)) {
                            if (scheduleListener != null) {
                                scheduleListener.onError(13, "Unknown");
                            }
                        } else if (scheduleListener != null) {
                            scheduleListener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {

                        Log.d("VenueConnection", "ERRORRRRRR!!!!!");
                        if (scheduleListener != null) {
                            scheduleListener.onError(code, error.toString());
                        }
                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );

                bridgeConnection.executeThreadless();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the detailed scene list and splits the raw reply by text rather than parsing it as
     * XML. It collects device ids from the active profile's scenes and maps the device ids of
     * other scenes to their sids. The sids of other scenes that share a bulb with the active
     * profile go into intersectingBulbsScenesId, and the method returns true if any bulb is
     * shared. The method runs on the caller's thread and spins until a callback clears the flag.
     */
    public boolean findIntersectingBulbs(final LmfTcpBridge thebridge) {
        final boolean[] sceneFound = {false};
        final Boolean[] stillChecking = {true};
        String cmd = "SceneGetList";
        String data = GIP_VERSION;
        data += token;
        // The literal closing tag here is the same text as GIP. It is preceded by a request for
        // detail fields, which adds device ids to each scene in the reply.
        data += "<fields>detail</fields></gip>";

        try {
            data = URLEncoder.encode(data, UTF8);
            cmd = URLEncoder.encode(cmd, UTF8);
        } catch (Exception ignore) {
        }

        VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
            @SuppressLint("LongLogTag")
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    try {
                        ArrayList<String> scenes = new ArrayList<>();
                        String scene = "";
                        // Each pass cuts from the first <scene> to the first </scene>, where the 8
                        // added is the length of the closing tag. It then removes that chunk.
                        // Pattern.quote makes replaceFirst treat the chunk literally, even when it
                        // contains regex characters such as dots or parentheses.
                        while (response.contains("<scene>")) {
                            scene = response.substring(response.indexOf("<scene>"), response.indexOf("</scene>") + 8);
                            response = response.replaceFirst(Pattern.quote(scene), "");
                            scenes.add(scene);
                        }
                        String bulbId = "";

                        Set<String> activeProfileBulbsIdsSet = new HashSet<>();
                        Set<String> bridgeBulbsIdsSet = new HashSet<>();
                        Map<String, ArrayList<String>> bulbIdsToScenesIds = new HashMap<>();

                        //save the bulbIds for THIS profile scenes on the bridge.
                        String sceneId;
                        String activeProfId = LmfProfileManager.getInstance().getActiveProfile().getId();
                        for (String remoteBridgeSceneStr : scenes) {
                            // A scene belongs to the active profile if its text contains the
                            // profile id anywhere, not only in desc. For example, profile id "5"
                            // also matches a scene whose device id is 15.
                            if (remoteBridgeSceneStr.contains(activeProfId)) {
                                //retrieve the bulbs for this scene.
                                while (remoteBridgeSceneStr.contains("<id>")) {
                                    int idIndex = remoteBridgeSceneStr.indexOf("<id>");
                                    int idCloseIndex = remoteBridgeSceneStr.indexOf("</id>");
                                    if (idIndex != -1 && idCloseIndex != -1) {
                                        // The offset 4 skips "<id>" and the 5 covers "</id>". Each
                                        // pass removes the first id element, so the loop ends once
                                        // none are left.
                                        bulbId = remoteBridgeSceneStr.substring(idIndex + 4, idCloseIndex);
                                        String toReplace = remoteBridgeSceneStr.substring(idIndex, idCloseIndex + 5);
                                        remoteBridgeSceneStr = remoteBridgeSceneStr.replaceFirst(Pattern.quote(toReplace), "");
                                        activeProfileBulbsIdsSet.add(bulbId);
                                    }
                                }
                            }
                            else { //scene for another profile
                                // The offset 5 skips "<sid>", leaving the scene id as text.
                                sceneId = remoteBridgeSceneStr.substring(remoteBridgeSceneStr.indexOf("<sid>")+5, remoteBridgeSceneStr.indexOf("</sid>"));
                                //retrieve the bulbs for this scene.
                                while (remoteBridgeSceneStr.contains("<id>")) {
                                    int idIndex = remoteBridgeSceneStr.indexOf("<id>");
                                    int idCloseIndex = remoteBridgeSceneStr.indexOf("</id>");
                                    if (idIndex != -1 && idCloseIndex != -1) {
                                        bulbId = remoteBridgeSceneStr.substring(idIndex + 4, idCloseIndex);
                                        String toReplace = remoteBridgeSceneStr.substring(idIndex, idCloseIndex + 5);
                                        remoteBridgeSceneStr = remoteBridgeSceneStr.replaceFirst(Pattern.quote(toReplace), "");
                                        bridgeBulbsIdsSet.add(bulbId);
                                        // Each bulb maps to every other-profile sid that lists it.
                                        // A bulb that appears twice in one scene adds that sid
                                        // twice.
                                        if(bulbIdsToScenesIds.containsKey(bulbId)) {
                                            //add to list of scenes for this bulb.
                                            ArrayList<String> bulbScenes = bulbIdsToScenesIds.get(bulbId);
                                            bulbScenes.add(sceneId);
                                            bulbIdsToScenesIds.put(bulbId, bulbScenes);
                                        } else { //create a new path
                                            ArrayList<String> bulbScenes = new ArrayList<>();
                                            bulbScenes.add(sceneId);
                                            bulbIdsToScenesIds.put(bulbId, bulbScenes);
                                        }
                                    }
                                }

                            }
                        }

                        // The set is replaced on every parse that reaches this point, so ids from
                        // an earlier call do not carry over. When an exception happens earlier,
                        // the previous set stays and the method returns false.
                        thebridge.intersectingBulbsScenesId = new HashSet<>();
                        for (String profileBulbIdStr : activeProfileBulbsIdsSet) {
                            if (bridgeBulbsIdsSet.contains(profileBulbIdStr)) {
                                // For example, suppose the active profile's scenes list bulbs 3
                                // and 4, and another scene with sid 9 lists bulb 4. The map is
                                // then {4: [9]}, the set becomes {"9"} and the method returns
                                // true.
                                sceneFound[0] = true;
                                if(bulbIdsToScenesIds.containsKey(profileBulbIdStr)) {
                                    ArrayList<String> scenesOfOldProfile =  bulbIdsToScenesIds.get(profileBulbIdStr);
                                    thebridge.intersectingBulbsScenesId.addAll(scenesOfOldProfile);
                                }
                            }
                        }


                    } catch (Exception e) {
                    }
                }
                stillChecking[0] = false;
            }

            @Override
            public void onError(VenueConnection.ERROR error, int code) {
                Log.i(TAG, "error in checking the scene existence: " + error);
                stillChecking[0] = false;
            }
        },
        HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
        VenueConnection.METHOD.GET
        );

        bridgeConnection.executeThreadless();
        // The loop spins until either callback sets the flag to false. Only then is the result
        // read.
        while (stillChecking[0]) {

        }
        return sceneFound[0];
    }

    /**
     * Deletes each scene in the given bridge's allCachedScenes that belongs to another profile,
     * but only when its sid is in this connector's tcpBridge intersection set. createSceneCache
     * and findIntersectingBulbs must run first. Each delete runs on its own thread and is joined
     * before the next one starts, so the deletions are sequential and the caller blocks
     * throughout. A null allCachedScenes throws NullPointerException.
     */
    public void removeScenesFromPreviousProfiles(LmfTcpBridge bridge) {
        String activeProfId = LmfProfileManager.getInstance().getActiveProfile().getId();
        for (final TcpScene scene : bridge.allCachedScenes) {
            if (!scene.getDesc().equalsIgnoreCase(activeProfId)) {
                // The sid is compared as a string, because findIntersectingBulbs stores the sids
                // as the text it cut from the reply.
                if (tcpBridge.intersectingBulbsScenesId != null && tcpBridge.intersectingBulbsScenesId.contains(String.valueOf(scene.getSid()))) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String data = "";
                            String cmd = "SceneDelete";
                            data = GIP_VERSION;
                            data += token;
                            data += "<sid>"+scene.getSid()+"</sid>";
                            data += GIP;
                            try {

                                cmd = URLEncoder.encode(cmd, UTF8);
                                data = URLEncoder.encode(data, UTF8);
                            } catch (Exception ignore) {}

                            VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                                @SuppressLint("LongLogTag")
                                @Override
                                public void onSuccess(String response) {
                                }

                                @Override
                                public void onError(VenueConnection.ERROR error, int code) {
                                }
                            },
                            HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                            VenueConnection.METHOD.GET
                            );
                            bridgeConnection.executeThreadless();
                        }
                    });
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Runs several scenes in one GWRBatch request. Each sid gets its own gwrcmd holding a complete
     * SceneRun body with the token. For example, ["4", "9"] produces two gwrcmd elements. An empty
     * list still sends a batch with no commands. The request runs on a new thread and the method
     * returns at once.
     */
    public void runScenesBatchOnBridge(ArrayList<String> scenesIds) {
        if(scenesIds == null) {
            return;
        }

        Thread updateRoom = new Thread(new Runnable() {
            @Override
            public void run() {

                String cmd = "GWRBatch";

                String data = "<gwrcmds>";
                for(String sid:scenesIds) {
                    data = data + "<gwrcmd><gcmd>SceneRun</gcmd><gdata><gip><version>1</version>" + token + "<sid>"+sid+"</sid></gip></gdata></gwrcmd>";
                }
                data = data + "</gwrcmds>";


                try {
                    data = URLEncoder.encode(data, UTF8);
                    cmd = URLEncoder.encode(cmd, UTF8);
                } catch (Exception ignore) {}

                VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onError(VenueConnection.ERROR error, int code) {

                    }
                },
                HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
                VenueConnection.METHOD.GET
                );

                bridgeConnection.execute();
            }
        });
        updateRoom.start();
    }

    /**
     * This is the batch form of setAllLightsOff: each sid's SceneRun carries val 0. Unlike
     * runScenesBatchOnBridge, the body is built and execute() is called on the caller's thread.
     * Both callbacks are empty, so the outcome is not reported.
     */
    public void setAllLightsOffBatch(ArrayList<String> scenesToTurnOff) {
        if(scenesToTurnOff == null) {
            return;
        }
        String data = "<gwrcmds>";
        for(String sid:scenesToTurnOff) {
            data = data + "<gwrcmd><gcmd>SceneRun</gcmd><gdata><gip><version>1</version>" + token + "<sid>"+sid+"</sid><val>0</val></gip></gdata></gwrcmd>";
        }
        data = data + "</gwrcmds>";

        String cmd = "GWRBatch";

        try {
            data = URLEncoder.encode(data, UTF8);
            cmd = URLEncoder.encode(cmd, UTF8);
        } catch (Exception ignore) {}

        VenueConnection bridgeConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {
            @SuppressLint("LongLogTag")
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VenueConnection.ERROR error, int code) {
            }
        },
        HTTPS + tcpBridge.getIp() + CMD + cmd + DATA + data,
        VenueConnection.METHOD.GET
        );

        bridgeConnection.execute();
    }

}
