/*
 * Fetches sunrise and sunset data for a project and hands the parsed JSON to a SunTimesCallback.
 * The constructor picks the stage or production endpoint from the active LmfSDK profile and
 * appends the encoded project name. doInBackground downloads and checks the reply, storing any
 * error text in the error field, which handleResult reads on the main thread when the result is
 * null.
 */
package jalvevan.teltabex.com.lumifihotel.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.teltabex.sdk.lib.LmfSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Log2;

public class SunTimesTask extends AsyncTask<Void, Void, JSONObject> {
    String error = null;
    SunTimesCallback callback;
    /**
     * Reassigned in the constructor for either profile, so this initial value never reaches a
     * request.
     */
    String baseUrl = "http://api.hotelservice.example/timesets?projectName=";
    String url;

    public SunTimesTask(SunTimesCallback callback, String projectName) {
        this.callback = callback;

        boolean stage = LmfSDK.getInstance().getActiveProfile().isStage();
        if(stage) {
            baseUrl = "http://api-stg.hotelservice.example/timesets?projectName=";
        }else{
            baseUrl = "http://api.hotelservice.example/timesets?projectName=";
        }

        // Uri.encode percent-encodes reserved characters, so a project name with spaces or '&'
        // stays one parameter value.
        url = baseUrl.concat(Uri.encode(projectName));
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        String urlStr = url;

        StringBuilder response  = new StringBuilder();

        try {
            URL url = new URL(urlStr);
            BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
            String strLine = null;
            if(input!=null) {
                try {
                    while ((strLine = input.readLine()) != null){
                        response.append(strLine + "\n");
                    }
                } finally {
                    input.close();
                }
            }

        }catch(Exception e){
            // The exception text becomes the failure message, unlike the fixed message used for a
            // non-success status.
            error = e.toString();
            return null;
        }

        if(response!=null) {
            String resultJSONString = response.toString().trim();
            JSONObject resultJSON = null;
            try {
                resultJSON = new JSONObject(resultJSONString);
                String statusMessage = resultJSON.getString("status");
                // On a "success" status in any letter case the whole object, including "status",
                // is returned to the caller.
                if(!statusMessage.equalsIgnoreCase("success")) {
                    error = "Could not get sunset/sunrise data!";
                    resultJSON = null;
                }
                return resultJSON;
            } catch (JSONException e) {
                Log2.error(e.toString());
                error = e.toString();
                return null;
            }
        }else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleResult(result);
    }

    protected void handleResult(JSONObject resultJSON) {
        if(resultJSON!=null) {
            callback.onSuccess2(resultJSON);
        }else{
            // error holds the reason recorded by doInBackground on the path that returned null.
            callback.onFailure(error);
        }
    }

    public interface SunTimesCallback {
        void onSuccess2(JSONObject jsonObject);
        void onFailure(String message);
    }
}
