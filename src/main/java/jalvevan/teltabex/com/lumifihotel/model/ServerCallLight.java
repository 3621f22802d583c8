/*
 * ServerCallLight is a light built from a JSON string; the constructor fills its type, state,
 * bridge MAC address, ids and reachability, and the getters return those values. Its Parcelable
 * methods write nothing.
 */
package jalvevan.teltabex.com.lumifihotel.model;

import android.os.Parcel;

import com.google.gson.Gson;
import com.teltabex.sdk.lib.model.lmf.LmfLight;
import com.teltabex.sdk.lib.model.lmf.LmfLightState;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallLight extends LmfLight {

    LightType lightType;
    LmfLightState lightState;
    String bridgeMacAddress;
    String identifier;
    String bulbIdentifier;

    /**
     * "type" and "state" are strings that Gson parses as nested JSON. If a key is missing, parsing
     * stops there and the later fields keep their defaults; reachable is an inherited field.
     */
    public ServerCallLight(String response) {

        try {

            Gson gson = new Gson();
            JSONObject object = new JSONObject(response);

            lightType = gson.<LightType>fromJson(object.getString("type"), LightType.class);
            lightState = gson.<LmfLightState>fromJson(object.getString("state"), LmfLightState.class);
            bridgeMacAddress = object.getString("mac_adress");
            identifier = object.getString("id");
            bulbIdentifier  = object.getString("bulb_id");
            reachable = object.getBoolean("reachable");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public LightType getLightType() {
        return lightType;
    }

    @Override
    public LmfLightState getLightState() {
        return lightState;
    }

    @Override
    public void setLightState(LmfLightState state) {
        // The new state replaces the parsed one, and getLightState returns it afterwards.
        lightState = state;
    }

    @Override
    public String getBridgeMacAddress() {
        return bridgeMacAddress;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getBulbIdentifier() {
        return bulbIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
