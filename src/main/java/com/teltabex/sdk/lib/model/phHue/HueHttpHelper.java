/*
 * Runs one blocking HTTP request with OkHttp on an AsyncTask background thread and returns the
 * response body as a string. doInBackground takes the method, URL and body as three string
 * arguments, checks the URL twice, then hands off to GET, PUT or POST. Each of these builds an
 * OkHttp request, executes it synchronously and reads the whole body. Errors are never thrown to
 * the caller: they become a returned text and set the failed flag, so callers must check failed to
 * tell an error message from a real reply.
 */
package com.teltabex.sdk.lib.model.phHue;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.logging.Log2;

import java.util.concurrent.TimeUnit;

public class HueHttpHelper extends AsyncTask<String, Void, String> {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    int statusCode = -1;
    OkHttpClient client = new OkHttpClient();
    /**
     * Set to true on any URL, network or body-read error and never cleared; an AsyncTask runs only
     * once, so it covers the single request.
     */
    boolean failed = false;
    /**
     * Replaces the default client from the field initializer, so every request in this instance
     * uses these limits.
     */
    public HueHttpHelper(){
        // timeouts: 15s, 15s, 30s
        client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    @Override
    protected String doInBackground(String... my_arr) {

        // my_arr must hold at least three entries in the order method, URL, body; fewer entries
        // throw ArrayIndexOutOfBoundsException, and a null method throws NullPointerException in
        // the switch.
        String method = my_arr[0];
        String url = my_arr[1];
        String body = my_arr[2];
        // A null body becomes empty so RequestBody.create gets a string; GET ignores the body
        // entirely.
        if(body == null){
            body = "";
        }

        try{
            // URLUtil rejects strings that do not look like a URL; the caller then gets the text
            // "Improper url!" instead of an exception.
            if(!URLUtil.isValidUrl(url)){
                failed = true;
                return "Improper url!";
            }
        }catch (Exception e){

        }

        try{
            // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
            // which Request.Builder.url would reject by throwing.
            if(HttpUrl.parse(url) == null ){
                failed = true;
                return "Improper url!";
            }
        }catch (Exception e){
            failed = true;
            return"";
        }


        String result = "";
        // Matching is case-sensitive: "get", "DELETE" or any other value sends nothing, returns ""
        // and leaves failed false.
        switch(method){
            case "GET":
                result = GET(url);
                break;
            case "PUT":
                result = PUT(url, body);
                break;
            case "POST":
                result = POST(url, body);
                break;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only logs; the result is not passed anywhere by this class.
        Log2.error("post execute!");
        super.onPostExecute(result);
    }

    public String POST(String url, String body) {
        Log2.error("in POST");
        String result = "";

        // The body is always labeled as UTF-8 JSON, whatever its content.
        RequestBody body_encoded = RequestBody.create(JSON, body);

        Request _request = new Request.Builder()
                .url(url)
                .post(body_encoded)
                .build();

        Response response = null;

        try {
            // execute() blocks until a reply arrives or a timeout set in the constructor expires;
            // connection and timeout errors land in the catch with response still null.
            response = client.newCall(_request).execute();
        }catch(Exception e){
            failed = true;
            result = getFailedMessage(e);
            Log2.error("in POST, in catch, end");
        }

        // The body is read for every status code, so a 404 or 500 reply returns its body text and
        // leaves failed false.
        if(response != null && response.body() != null){
            try {
                // string() reads the whole body into memory and closes it, so it can be consumed
                // only once.
                result = response.body().string();
            }catch (Exception e){
                failed = true;
                result = getFailedMessage(e);
                Log2.error("in POST, in catch, end");
            }
        }

        Log2.error("in POST end");
        return result;
    }

    public String PUT(String url, String body) {
        Log2.error("in PUT");
        String result = "";

        RequestBody body_encoded = RequestBody.create(JSON, body);

        Request _request = new Request.Builder()
                .url(url)
                .put(body_encoded)
                .build();

        Response response = null;

        try {
            response = client.newCall(_request).execute();
        }catch(Exception e){
            failed = true;
            result = getFailedMessage(e);
            Log2.error("in PUT, in catch, end");
        }

        if(response != null && response.body() != null){
            try {
                result = response.body().string();
            }catch (Exception e){
                failed = true;
                result = getFailedMessage(e);
                Log2.error("in PUT, in catch, end");
            }
        }

        Log2.error("in PUT end");
        return result;
    }

    /**
     * Request.Builder defaults to GET, so no method call or body is needed; otherwise the flow
     * matches POST and PUT.
     */
    public String GET(String url) {
        String result = "";
        Request _request = new Request.Builder()
                .url(url)
                .build();

        Response response = null;

        try {
            response = client.newCall(_request).execute();
        }catch(Exception e){
            failed = true;
            result = getFailedMessage(e);
            Log2.error("in GET, in catch, end");
        }

        if(response != null && response.body() != null){
            try {
                result = response.body().string();
            }catch (Exception e){
                failed = true;
                result = getFailedMessage(e);
            }
        }

        return result;
    }

    /**
     * Builds "Error: " plus the exception's toString, e.g. "Error:
     * java.net.SocketTimeoutException: timeout"; a null exception gives "Error!".
     */
    private static String getFailedMessage(Exception e) {
        String errorString = "Error!";

        if(e != null){
            errorString = "Error: "+e.toString();
        }

        Log2.error("server error: "+errorString);

        return errorString;
    }
}
