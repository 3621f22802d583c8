/*
 * Loads a venue lighting profile, connects to its bridges and applies moods, all through one
 * shared instance. For a newly fetched profile, whether it comes by FTP, by HTTP GET or already
 * parsed, the four per-profile settings managers are cleared first. Explore-mode profiles are then
 * stored and reported connected at once, profiles with only known bridges start a bridge
 * connection, and profiles with unknown bridges wait on a user dialog. Bridge results come back to
 * onConnectionDone, which stores the profile and, on a first connection, seeds the initial color
 * settings and creates scenes and groups before notifying the listener. setup must run first
 * because it supplies the context used for asset reads and profile storage, and most connection
 * work runs on new threads that share the public flags and the listener.
 */
package com.teltabex.sdk.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.managers.LmfBridgeManager;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.managers.LmfConnectionManager;
import com.teltabex.sdk.lib.managers.LmfCustomSettingsManager;
import com.teltabex.sdk.lib.managers.LmfDefaultColorsManager;
import com.teltabex.sdk.lib.managers.LmfPermissionsManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager;
import com.teltabex.sdk.lib.managers.LmfProfileManager.ProfileInvalidReason;
import com.teltabex.sdk.lib.managers.LmfRoomManager;
import com.teltabex.sdk.lib.managers.LmfSceneMapManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.lmf.LmfBridge;
import com.teltabex.sdk.lib.model.lmf.LmfColor;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.phHue.HueHttpHelper;
import com.teltabex.sdk.lib.net.FTPConnection;
import com.teltabex.sdk.lib.net.VenueConnection;
import com.teltabex.sdk.lib.net.VenueConnection.METHOD;
import com.teltabex.sdk.lib.sdk.listeners.LmfConnectionManagerListener;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileLight;
import com.evtetia.lib.ProfileRoom;
import com.philips.lighting.hue.sdk.PHSDKListener;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, made lazily by getInstance, and it passes itself to the connection
 * manager as the callback for bridge connection results.
 */
public class LmfSDK implements LmfConnectionManagerListener {

	private LmfSDKListener listener;
	private static LmfSDK instance;
	/**
	 * -1 means no active mood; setLightsOff resets it to -1, and getMood maps -1 to the first
	 * configured mood.
	 */
	int activeMoodIndex = -1;
	/**
	 * Incremented once per onConnectionDone call, including calls made when no listener is set.
	 */
	private int connectionAttempts = 0;


	/**
	 * Set only by setup and null before it runs; it is used for reading the moods asset, storing
	 * profiles and loading custom moods.
	 */
	public Context context;
    /**
     * True from connectFirstTime until the onConnectionDone worker has seeded initial settings and
     * created scenes; it decides which branch that worker takes.
     */
    public boolean connect_first_time_to_profile = false;
	/**
	 * Set only after default or custom moods have been handed to the config manager without an
	 * exception.
	 */
	public boolean setupComplete = false;
	public boolean connectingComplete = false;
	public boolean showPreconfiguredSchedulesNotification = false;
	/**
	 * Receives progress messages during scene creation; when it is null, the message in
	 * createScenesOnBridgeNoCheck is skipped.
	 */
	public Handler mHandler;
	private static final String DONE = "DONE! Creating scenes now";
    /**
     * Together with the next two fields, this remembers the last mood applied by setMood so that
     * setPreviousMood can apply it again.
     */
    Profile currentProfile;
    ProfileRoom current_selected_room;
    ConfigMood currentMood;
	/**
	 * Changed only through setIsConnected; no connection path in this class writes it.
	 */
	private boolean isConnected = false;

	public LmfSDKListener getListener() {
		return listener;
	}

	public void setListener(LmfSDKListener listener) {
		this.listener = listener;
	}

	/**
	 * These four managers are taken from their own shared instances when this object is built, and
	 * callers reach the same objects through the getters below.
	 */
	private LmfConfigManager configManager = LmfConfigManager.getInstance();
	private LmfConnectionManager connectionManager = LmfConnectionManager.getInstance();
	private LmfBridgeManager bridgeManager = LmfBridgeManager.getInstance();
	private LmfProfileManager profileManager = LmfProfileManager.getInstance();

	PHSDKListener phSDKListener;

	public static LmfSDK getInstance() {
		if (instance == null) {
			instance = new LmfSDK();
		}

		return instance;
	}

	private LmfSDK() {

	}

	/**
	 * Reads the whole moods.json asset into a buffer sized by available(), decodes it as UTF-8 and
	 * passes it to the config manager. Any exception is swallowed, so setupComplete stays false
	 * when the asset is missing or unreadable.
	 */
	private void initDefaultMoods() {
		// default mood setup
		try {
			InputStream input = context.getAssets().open("moods.json");

			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String json = new String(buffer, "UTF-8");
			configManager.init(json);
			setupComplete = true;
		} catch (Exception ex) {
		}
	}

	/**
	 * Fetches the profile asynchronously over FTP and follows the same success path as the HTTP
	 * connect, except that explore mode skips the custom mood check. A null listener keeps the
	 * previously set one.
	 */
	public void connectFTP(final String profileURL, LmfSDKListener listener, final Context ctx) {
		if (listener != null) {
			this.listener = listener;
		}
		FTPConnection ftpConection = new FTPConnection(new FTPConnection.FTPConnectionInterface() {

			@Override
			public void onSuccess(String profileJson) {
				try {
					// Clears leftover settings from any previous profile before the new one is
					// parsed; each manager is cleared only when its collection is non-null and
					// non-empty.
					if(LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0)
					{
						LmfCustomSettingsManager.getInstance().removeAll();
					}
					if(LmfDefaultColorsManager.getInstance().getDefaultColorSettings() != null &&LmfDefaultColorsManager.getInstance().getDefaultColorSettings().size() > 0)
					{
						LmfDefaultColorsManager.getInstance().removeAll();
					}
					if(LmfPermissionsManager.getInstance().getPermissions() != null &&LmfPermissionsManager.getInstance().getPermissions().size() > 0)
					{
						LmfPermissionsManager.getInstance().removeAll();
					}
					if(LmfSceneMapManager.getInstance().getScenesMap() != null &&LmfSceneMapManager.getInstance().getScenesMap().size() > 0 )
					{
						LmfSceneMapManager.getInstance().removeAll();
					}
					// A parse failure here, or any exception in the steps below, is caught and
					// reported as ERROR_READING.
					Profile profile = profileManager.getFromJSON(profileJson);
					// A URL containing "api-stg" marks the profile as stage, and
					// checkIfCustomSetupNeeded later uses that flag to choose the staging moods
					// endpoint.
					if (profileURL.contains("api-stg")) {
						profile.setIsStage(true);
					}
					if (profile.isExplore_mode()) {
						profileManager.setActiveProfile(profile);
						profileManager.storeProfile(context, profileManager.getActiveProfile());
						connect_first_time_to_profile = false;
						connectingComplete = true;
						LmfSDK.this.listener.onProfileConnected();
					} else {
						// A profile whose bridges are all known connects on a worker thread;
						// otherwise the dialog lets the user fall back to explore mode.
						if (!profile.hasUnknownBridges()) {
							connectFirstTime(profile);
						} else {
							showUIKitDialog(ctx,profile);
						}
					}


				} catch (Exception ex) {
					Log2.error("error=" + ex.toString());
					LmfSDK.this.listener.onProfileInvalid(ProfileInvalidReason.ERROR_READING);
				}


			}

			@Override
			public void onError(FTPConnection.ERROR error, int errorCode) {
				// Every FTP error, whatever its kind or code, is reported as
				// AUTHENTICATION_FAILED.
				LmfSDK.this.listener.onProfileInvalid(ProfileInvalidReason.AUTHENTICATION_FAILED);
			}
		}, profileURL);

		ftpConection.execute();

	}

	/**
	 * Fetches the profile with an HTTP GET; the flow matches connectFTP, but explore mode first
	 * loads custom moods from the moods service before storing the profile.
	 */
	public void connect(final String profileURL, LmfSDKListener listener, final Context ctx) {
		if (listener != null) {
			this.listener = listener;
		}



		VenueConnection venueConnection = new VenueConnection(new VenueConnection.VenueConnectionInterface() {

			@Override
			public void onSuccess(String profileJson) {
				try {
					if(LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0)
					{
						LmfCustomSettingsManager.getInstance().removeAll();
					}
					if(LmfDefaultColorsManager.getInstance().getDefaultColorSettings() != null &&LmfDefaultColorsManager.getInstance().getDefaultColorSettings().size() > 0)
					{
						LmfDefaultColorsManager.getInstance().removeAll();
					}
					if(LmfPermissionsManager.getInstance().getPermissions() != null &&LmfPermissionsManager.getInstance().getPermissions().size() > 0)
					{
						LmfPermissionsManager.getInstance().removeAll();
					}
					if(LmfSceneMapManager.getInstance().getScenesMap() != null &&LmfSceneMapManager.getInstance().getScenesMap().size() > 0 )
					{
						LmfSceneMapManager.getInstance().removeAll();
					}
					Profile profile = profileManager.getFromJSON(profileJson);
					if (profileURL.contains("api-stg")) {
						profile.setIsStage(true);
					}
					if (profile.isExplore_mode()) {
						getInstance().checkIfCustomSetupNeeded(profile);
						profileManager.setActiveProfile(profile);
						profileManager.storeProfile(context, profileManager.getActiveProfile());
						connect_first_time_to_profile = false;
						connectingComplete = true;
						LmfSDK.this.listener.onProfileConnected();


					} else {
						if (!profile.hasUnknownBridges()) {
							connectFirstTime(profile);
						} else {
							showUIKitDialog(ctx,profile);

						}
					}

				} catch (Exception ex) {
					Log2.error("error=" + ex.toString());
					LmfSDK.this.listener.onProfileInvalid(ProfileInvalidReason.ERROR_READING);
				}

			}

			@Override
			public void onError(VenueConnection.ERROR error, int errorCode) {
				// HTTP errors are reported as ERROR_READING, unlike the FTP path.
				LmfSDK.this.listener.onProfileInvalid(ProfileInvalidReason.ERROR_READING);
			}
		}, profileURL, METHOD.GET);

		venueConnection.execute();



	}




	/**
	 * Reconnects to an already parsed profile without clearing settings managers or fetching
	 * custom moods over the network; a null listener keeps the current one.
	 */
	public void connect(Profile profile, LmfSDKListener listener) {

		if (listener != null) {
			this.listener = listener;
		}

		connect(profile);
	}



	public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }


    /**
     * On a new thread, this activates the profile and reloads its custom moods from storage.
     * Explore mode is then reported connected immediately; otherwise the paired bridges are
     * registered and connection results arrive in onConnectionDone. connect_first_time_to_profile
     * is left as it was.
     */
    private void connect(final Profile profile) {

		new Thread(new Runnable() {

            @Override
            public void run() {

                profileManager.setActiveProfile(profile);
				if(profile.hasCustomMoods())
				{
					LmfProfileManager profileManager = LmfProfileManager.getInstance();
					String jsonStoredMoods = profileManager.getStoredMoodsConfigForProfile(context,profile);
					initCustomMoods(jsonStoredMoods,profile);
				}
                if (profile.isExplore_mode()) {
                    connectingComplete = true;
                    connect_first_time_to_profile = false;
                    listener.onProfileConnected();
                } else {
	                connectionManager.registerBridges(profile.getProfileBridges().getPairedBridges());
	                connectionManager.connect(LmfSDK.getInstance());
                }

            }
        }).start();

	}

	/**
	 * Order matters: custom moods are fetched first, and the first-time flag is set before
	 * connectionManager.connect so that onConnectionDone takes the first-time branch when it
	 * fires.
	 */
	private void connectFirstTime(final Profile profile) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				checkIfCustomSetupNeeded(profile);
				connect_first_time_to_profile = true;
				profileManager.setActiveProfile(profile);

				if(listener != null) {
					listener.showMoodsScreenWithConnectionUI();
				}


				connectionManager.registerBridges(profile.getProfileBridges().getPairedBridges());
				connectionManager.connect(LmfSDK.getInstance());
			}
		}).start();


	}

	/**
	 * Must be called before any connect method, since storeProfile and the asset read depend on
	 * the context set here; default moods load synchronously.
	 */
	public void setup(LmfSDKListener listener, Context context) {
		this.context = context;
		this.listener = listener;

		initDefaultMoods();
	}

	public List<Profile> getProfiles() {
		return profileManager.getStoredProfiles(context);
	}

	public Profile getActiveProfile() {
		return profileManager.getActiveProfile();
	}



    /**
     * Linear search over the stored profiles by id; the first match wins, and null is returned
     * when none matches.
     */
    public Profile getProfile(String profileId) {
        Profile prof = null;
        List<Profile> profileList = getProfiles();

        for (Profile profile : profileList) {
            if (profile.getId().equals(profileId)) {
                prof = profile;
                break;
            }
        }
            return prof;


    }



	/**
	 * A null light is ignored rather than passed on.
	 */
	public void setLightState(LmfLight light, LmfColor color) {
		if (light != null) {
			bridgeManager.setLightState(light, color);
		}
	}

	/**
	 * -1 maps to the first mood; any other index outside the list makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public ConfigMood getMood(int moodIndex) {
        if(moodIndex == -1){
            return configManager.getMoods().get(0);
        }else{
            return configManager.getMoods().get(moodIndex);
        }

	}

	public Set<LmfBridge> getBridges() {
		return bridgeManager.getBridges();
	}

	/**
	 * Null or empty results are reported as NOACTIVE_BRIDGE. Any other count, full or partial,
	 * runs the same worker, which stores the profile; on a first connection it also seeds the
	 * initial settings and creates scenes and groups, and on later connections it recreates scenes
	 * only for TCP profiles. If no listener is set, the method returns before connectingComplete
	 * is set.
	 */
	@Override
	public void onConnectionDone(final List<LmfBridge> connectedBridges) {

		connectionAttempts++;

		if (listener == null) {
			return;
		}

		if(connectedBridges == null || connectedBridges.size() == 0)
		{
			listener.onProfileInvalid(ProfileInvalidReason.NOACTIVE_BRIDGE);
			return;
		}

		// Compares against the bridges known to the bridge manager; the else branch does the same
		// work, so for example two of three bridges connected is treated like a full connection.
		if (connectedBridges.size() == getBridges().size()) {

			new Thread(new Runnable() {
                @Override
                public void run() {
                    if (connect_first_time_to_profile) {

                        profileManager.setInitialCustomColorSettings(profileManager.getActiveProfile());
                        profileManager.setInitialDefaultSettings(profileManager.getActiveProfile());
                        profileManager.storeProfile(context, profileManager.getActiveProfile());
                        createScenesOnBridgeNoCheck();
                        connectingComplete = true;
                        listener.onProfileConnected();
                        // The flag is cleared only after the listener returns, so it still reads
                        // true inside onProfileConnected.
                        connect_first_time_to_profile = false;
                    }else{
						profileManager.storeProfile(context, profileManager.getActiveProfile());
						if(LmfConnectionManager.isTcpProfile) {
							createScenesOnBridgeTCP();
						}
						connectingComplete = true;
						listener.onProfileConnected();
					}


                }
            }).start();


		} else {

			// Always true at this point, since an empty list returned earlier.
			if (connectedBridges.size() > 0) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						if (connect_first_time_to_profile) {

							profileManager.setInitialCustomColorSettings(profileManager.getActiveProfile());
							profileManager.setInitialDefaultSettings(profileManager.getActiveProfile());
							profileManager.storeProfile(context, profileManager.getActiveProfile());
							createScenesOnBridgeNoCheck();
							connectingComplete = true;
							listener.onProfileConnected();
							connect_first_time_to_profile = false;
                        } else {
                            profileManager.storeProfile(context, profileManager.getActiveProfile());
                            if(LmfConnectionManager.isTcpProfile) {
                                createScenesOnBridgeTCP();
                            }
                            connectingComplete = true;
                            listener.onProfileConnected();
                        }
					}
				}).start();
			}


		}

		// Set on the calling thread right away, so it can read true before the worker has stored
		// the profile or created scenes.
		connectingComplete = true;


	}


    /**
     * Forwards the failure to the current listener.
     */
    @Override
    public void onConnectionFailed() {
		listener.onBridgeConnectionFailed();
    }

    /**
     * Applies the mood through the bridge manager, then remembers the profile, mood and room for
     * setPreviousMood and records the mood's project index as the active index.
     */
    public void setMood(Profile profile, ConfigMood configMood, ProfileRoom room) {
        bridgeManager.setMood(profile, configMood, room, context);
        current_selected_room = room;
        currentMood = configMood;
        currentProfile = profile;
        setActiveMoodIndex(LmfConfigManager.getInstance().getProjectMoodIndex(configMood));
    }

    /**
     * Reapplies the remembered mood. If no profile or mood has been remembered, it falls back to
     * the first configured mood, the active profile and the single profile room, and remembers
     * those. The active mood index is not updated here.
     */
    public void setPreviousMood() {


        if (currentProfile != null && currentMood != null) {

            bridgeManager.setMood(currentProfile, currentMood, current_selected_room, context);

        } else {
            currentMood = getInstance().getLmfConfigManager().getMoods().get(0);
            currentProfile = getActiveProfile();
            current_selected_room = LmfRoomManager.getInstance().getSingleProfileRoom();
            bridgeManager.setMood(currentProfile, currentMood, current_selected_room, context);
        }

    }

    public boolean checkIfBulbsAreOnline() {
        return bridgeManager.checkBulbsReachable();
    }

    /**
     * Runs on the onConnectionDone worker during a first connection. Scene and group setup are
     * each wrapped in their own catch, so a failure in one is logged and the other step and the
     * final store still run.
     */
    private void createScenesOnBridgeNoCheck() {

        Log2.error("-----------------------------");
        Log2.error("createScenesOnBridgeNoCheck");
        Message mMsg = new Message();
        // A what value of 1 with text in obj is the progress message sent to the handler.
        mMsg.what = 1;
        mMsg.obj = "Initializing moods settings...";
        if (this.mHandler != null)
            this.mHandler.sendMessage(mMsg);

        try {
            LmfBridgeManager.getInstance().initializeScenesOnBridge(context, mHandler);
        }
        catch (Exception ex)
        {
            Log2.error("initializeScenesOnBridge error=" + ex.toString());
        }
        Log2.error("after initializeScenesOnBridge");

        try {
        LmfBridgeManager.getInstance().initializeGroupsOnBridge(mHandler);
        }catch (Exception ex)
        {
            Log2.error("initializeGroupsOnBridge error=" + ex.toString());
        }

        Log2.error("after initializeGroupsOnBridge");
       // For usernames containing "demoresort", a cleaning mood is created per room. Each thread
       // is joined before the next starts, so rooms are handled one after another.
       if(profileManager.getActiveProfile().getProfileUsername().contains("demoresort")) {
            final List<ProfileRoom> rooms = LmfRoomManager.getInstance().getRooms();
            for (final ProfileRoom room : rooms) {

                    Thread thread = new Thread(new Runnable() {
                         @Override
                        public void run() {
                            LmfBridgeManager.getInstance().createCleaningMood(room);
                        }
                    });
                    thread.start();

                    try {
                        thread.join();
                    } catch (InterruptedException ex) {
                        Log2.error(ex.toString());
                    } }

        }


            // The active profile is stored again after scene and group setup.
            Profile profile =  LmfProfileManager.getInstance().getActiveProfile();


            LmfProfileManager.getInstance().storeProfile(context,profile);


        Log2.error("end createnocheck -----------------");
    }

    public void setLightsOff(ProfileRoom room, ConfigMood configMood) {
        bridgeManager.setLightsOff(room, configMood);
        // -1 marks no active mood, which getMood later maps to the first mood.
        setActiveMoodIndex(-1);


    }

    public void setLightTemp(LmfLight light, int tempPercent) {
        bridgeManager.setLightTemp(light, tempPercent);
    }

    //getters
    public LmfConfigManager getLmfConfigManager(){
        return configManager;
    }

    public LmfBridgeManager getLmfBridgeManager(){
        return bridgeManager;
    }

    public LmfProfileManager getLmfProfileManager(){
        return profileManager;
    }

    public LmfConnectionManager getLmfConnectionManager(){
        return connectionManager;
    }

	public void setIsConnected(boolean connected) {
		this.isConnected = connected;
	}


	public boolean getIsConnected() {
		return this.isConnected;
	}

	public ConfigMood getCurrentMood() {
		if(currentMood == null){
			currentMood = getInstance().getLmfConfigManager().getMoods().get(0);
		} return currentMood;
	}

	public int getActiveMoodIndex() {
		return activeMoodIndex;
	}

	public void setActiveMoodIndex(int activeMoodIndex) {
		this.activeMoodIndex = activeMoodIndex;
	}

	public void removeLightFromScenesForRoom(ProfileLight prolight, ProfileRoom room ){

		bridgeManager.removeLightFromScenesForRoom(prolight,room);

	}

	public void setBrightness(LmfLight light, LmfColor color) {
		bridgeManager.setLightBrightness(light, color);
	}

	/**
	 * Creates scenes only, without groups or progress messages; exceptions are not caught here and
	 * propagate to the calling worker thread.
	 */
	private void createScenesOnBridgeTCP()
	{
			LmfBridgeManager.getInstance().initializeScenesOnBridge(context, mHandler);
	}

	/**
	 * With no custom moods, this only clears the custom-moods flag. Otherwise, given a non-empty
	 * username, it runs a GET against the stage or production moods endpoint with the username
	 * URL-encoded, and loads the "moods" object only when "status" equals "success", ignoring
	 * case. Network and JSON failures are logged, and the profile's moods are left as they were.
	 */
	private void checkIfCustomSetupNeeded(Profile profile)
	{
		String jsonMoodsForProfile = "";
		if(profile.custom_moods == null || profile.custom_moods.size() == 0)
		{
			profile.setHasCustomMoods(false);
		}
		else
		{
			if(profile.getProfileUsername() != null && !profile.getProfileUsername().isEmpty()) {
				String url = profile.isStage() ? "https://api-stg.lightvendor.example/moods/get?username=" : "https://api.lightvendor.example/moods/get?username=";
				url = url + Uri.encode(profile.getProfileUsername());
				String[] params = {"GET", url, null};
				String result = null;
				try {
					// get() blocks the calling thread until the request finishes; the parameters
					// are the method, the URL and a null body.
					result = new HueHttpHelper().execute(params).get();
				}
				catch (Exception ex)
				{
					Log2.error(ex.toString());
				}

				if(result != null && !result.isEmpty() )
				{
					try {
						JSONObject json = new JSONObject(result);
						// This is read before the status check, so a response without a "moods"
						// object throws JSONException and is logged even when the status is
						// success.
						JSONObject moods_obj = json.getJSONObject("moods");
						if(json.getString("status").equalsIgnoreCase("success"))
						{
							jsonMoodsForProfile = moods_obj.toString();
							initCustomMoods(jsonMoodsForProfile,profile);
						}

					}
					catch (JSONException ex) {
						Log2.error(ex.toString());
					}
				}

			}
		}
	}

	/**
	 * Passes the moods JSON to the config manager with the custom flag set for this profile, then
	 * marks setup complete.
	 */
	private void initCustomMoods(String jsonStoredMoods, Profile profile)
	{
		configManager.init(jsonStoredMoods, true, profile, context);

		setupComplete = true;
	}

	/**
	 * Needs a context that can host a dialog, and returns silently on a null context or profile.
	 * The dialog cannot be cancelled, so the user must press OK or Cancel. OK switches the profile
	 * to explore mode and finishes on a worker thread like the explore path in connect, storing
	 * with the dialog context's application context.
	 */
	private void showUIKitDialog(final Context context,final Profile profile) {
		if(context == null || profile == null) {
				return;
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		TextView tv  = new TextView(context);
		tv.setPadding(20,20,20,20);
		SpannableString s = new SpannableString(context.getText(R.string.uikit_message));
		// Makes web URLs in the message text clickable; LinkMovementMethod is what lets the
		// TextView handle taps on them.
		Linkify.addLinks(s,Linkify.WEB_URLS);
		tv.setText(s);

		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		builder.setView(tv)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						profile.setExplore_mode(true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								getInstance().checkIfCustomSetupNeeded(profile);
								profileManager.setActiveProfile(profile);
								profileManager.storeProfile(context.getApplicationContext(), profileManager.getActiveProfile());
								connect_first_time_to_profile = false;
								connectingComplete = true;
								listener.onProfileConnected();
							}
						}).start();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel returns to the home fragment only when the context is a
					// HotelActivity; any exception, including a failed cast, is ignored.
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						try {
							((HotelActivity)context).showHomeFragment(false);
						}
						catch (Exception ex) {}
					}
				}).setCancelable(false);

		builder.create().show();
	}

	/**
	 * Same as the success path of connect for an already parsed profile, but it runs synchronously
	 * on the caller's thread, sets no stage flag and uses the field context for the dialog,
	 * skipping the dialog when that context is null. In explore mode, the custom mood fetch blocks
	 * the caller.
	 */
	public void localConnectFirstTime(Profile profile) {

				try {


					if(LmfCustomSettingsManager.getInstance().getCustomColorSettings() != null && LmfCustomSettingsManager.getInstance().getCustomColorSettings().size() > 0)
					{
						LmfCustomSettingsManager.getInstance().removeAll();
					}
					if(LmfDefaultColorsManager.getInstance().getDefaultColorSettings() != null &&LmfDefaultColorsManager.getInstance().getDefaultColorSettings().size() > 0)
					{
						LmfDefaultColorsManager.getInstance().removeAll();
					}
					if(LmfPermissionsManager.getInstance().getPermissions() != null &&LmfPermissionsManager.getInstance().getPermissions().size() > 0)
					{
						LmfPermissionsManager.getInstance().removeAll();
					}
					if(LmfSceneMapManager.getInstance().getScenesMap() != null &&LmfSceneMapManager.getInstance().getScenesMap().size() > 0 )
					{
						LmfSceneMapManager.getInstance().removeAll();
					}

					if (profile.isExplore_mode()) {
						getInstance().checkIfCustomSetupNeeded(profile);
						profileManager.setActiveProfile(profile);
						profileManager.storeProfile(context, profileManager.getActiveProfile());
						connect_first_time_to_profile = false;
						connectingComplete = true;
						listener.onProfileConnected();

					} else {
						if(!profile.hasUnknownBridges())
						{
							connectFirstTime(profile);
						}else {
							if(context != null) {
								showUIKitDialog(context,profile);
							}
						}


					}


				} catch (Exception ex) {
					Log2.error("error=" + ex.toString());
					listener.onProfileInvalid(ProfileInvalidReason.ERROR_READING);
				}
	}

}
