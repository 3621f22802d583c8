/*
 * Stand-in for the control-panel program whose service the app binds for control-panel profiles (usernames
 * containing "crestron" or "1hotelcp"): a Service whose binder implements com.evtetia.lib.IRemoteProfileCheck.Stub
 * and keeps what such a panel shows from the app's calls: the profile's name and rooms (refreshProfile), the mood
 * last set (setOnMoodChanged), the dim level (dimLights) and whether the lights are on (setLightsOff). The app binds
 * it with the explicit intent of ServiceUnbinder.bindService (README); a test registers this service's binder for
 * that intent, e.g. with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package standins.controlpanel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evtetia.lib.IRemoteProfileCheck;
import com.evtetia.lib.Profile;
import com.evtetia.lib.ProfileRoom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControlPanelStandIn extends Service {

    private final Panel panel = new Panel();

    @Override
    public IBinder onBind(Intent intent) {
        return panel;
    }

    /** The panel's state, changed only by the app's calls. */
    public static class Panel extends IRemoteProfileCheck.Stub {
        private volatile String profileName;
        private volatile List<String> rooms = Collections.emptyList();
        private volatile String mood;
        private volatile boolean lightsOn;
        private volatile int dimLevel = -1;

        @Override
        public void refreshProfile(Profile profile) {
            List<String> names = new ArrayList<>();
            for (ProfileRoom room : profile.getRooms().values()) {
                names.add(room.getRoomName());
            }
            Collections.sort(names);
            profileName = profile.getName();
            rooms = names;
        }

        @Override
        public void setOnMoodChanged(String mood) {
            this.mood = mood;
            lightsOn = true;
        }

        @Override
        public void dimLights(int mode) {
            dimLevel = mode;
        }

        @Override
        public void setLightsOff() {
            lightsOn = false;
        }

        public String getProfileName() {
            return profileName;
        }

        public List<String> getRooms() {
            return rooms;
        }

        public String getMood() {
            return mood;
        }

        public boolean isLightsOn() {
            return lightsOn;
        }

        public int getDimLevel() {
            return dimLevel;
        }
    }
}
