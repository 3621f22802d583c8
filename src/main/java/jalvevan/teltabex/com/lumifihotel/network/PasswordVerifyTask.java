/*
 * Checks a user name and password against a remote auth endpoint and reports the outcome to a
 * Callback. The constructor builds the full query URL, doInBackground fetches it and reduces the
 * JSON reply to "success" or an error message, and onPostExecute routes that string to onSuccess
 * or onFailure on the main thread.
 */
package jalvevan.teltabex.com.lumifihotel.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Log2;

public class PasswordVerifyTask extends AsyncTask<Void, Void, String> {

    Callback callback;

    String authBaseUrl = "http://api.hotelservice.example/auth?password=";
    String url;

    public PasswordVerifyTask(Callback _callback, String userName, String password) {
        url = authBaseUrl.concat(encodeQueryValue(password)).concat("&username=").concat(encodeQueryValue(userName));
        callback = _callback;
    }

    // Percent-encodes a query value so characters like '&', '+' or '#' stay part of it
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // URLEncoder always supports UTF-8 on Java, so this fallback of sending the raw value
            // is not reached in practice.
            return value;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String urlStr = url;

        StringBuilder response  = new StringBuilder();

        try {
            // Any failure while opening or reading, such as no network or an HTTP error status
            // making openStream throw, yields the same message.
            URL url = new URL(urlStr);
            //used BufferedReader for reading the response
            BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
            String strLine = null;
            //looping through all the lines
            if(input!=null) {
                try {
                    while ((strLine = input.readLine()) != null){
                        // Lines are rejoined with "\n" and trimmed afterwards, so line breaks in
                        // the reply don't affect JSON parsing.
                        response.append(strLine + "\n");
                    }
                } finally {
                    input.close();
                }
            }

        }catch(Exception e){
            return "Unable to verify password!";
        }

        if(response!=null) {
            String resultJSONString = response.toString().trim();
            JSONObject resultJSON;
            try {
                resultJSON = new JSONObject(resultJSONString);
                // The reply must be a JSON object with a "status" string; "success" in any letter
                // case passes, any other value means wrong credentials, and a missing key or
                // non-JSON text lands in the catch.
                String statusMessage = resultJSON.getString("status");
                if(!statusMessage.equalsIgnoreCase("success")) {
                    return "Incorrect credentials!";
                }else{
                    return "success";
                }
            } catch (JSONException e) {
                Log2.error(e.toString());
                return "Unable to verify password!";
            }
        }else{
            return "Unable to verify password!";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {
        // Only "success" reaches onSuccess; both error messages from doInBackground go to
        // onFailure unchanged.
        if(result!=null && result.equalsIgnoreCase("success")) {
            callback.onSuccess();
        }else{
            callback.onFailure(result);
        }
    }

    public interface Callback {
        void onSuccess();
        void onFailure(String message);
    }
}
