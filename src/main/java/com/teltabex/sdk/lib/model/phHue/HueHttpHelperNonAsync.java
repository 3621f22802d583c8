/*
 * Performs one HTTP GET, PUT or POST with OkHttp on whichever thread calls execute, and returns
 * the response body as a string. execute reads method, URL and body from a three-element array,
 * checks the URL, then hands off to the matching method. Each method builds a request, runs it
 * synchronously and reads the whole body. Failures are reported through the returned text and the
 * failed flag, never by throwing.
 */
package com.teltabex.sdk.lib.model.phHue;

import android.webkit.URLUtil;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.logging.Log2;

import java.util.concurrent.TimeUnit;

public class HueHttpHelperNonAsync {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    int statusCode = -1;
    OkHttpClient client = new OkHttpClient();
    /**
     * Becomes true on the first validation, network or read error and is never reset, so on a
     * reused instance it stays true for all later calls.
     */
    boolean failed = false;
    /**
     * All requests from this instance share this client and its timeouts.
     */
    public HueHttpHelperNonAsync(){
        // timeouts: 15s, 15s, 30s
        client = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Blocks the calling thread for up to the client timeouts; on the Android main thread the
     * network call throws NetworkOnMainThreadException, which the catch blocks turn into an error
     * string.
     */
    public String execute(String[] my_arr) {

        // Array order is method, URL, body, and at least three entries are required.
        String method = my_arr[0];
        String url = my_arr[1];
        String body = my_arr[2];
        // Null becomes empty so POST and PUT can always build a request body.
        if(body == null){
            body = "";
        }

        try{
            // Invalid URLs return "Improper url!" and set failed, without any network call.
            if(!URLUtil.isValidUrl(url)){
                failed = true;
                return "Improper url!";
            }
        }catch (Exception e){

        }

        try{
            // The second check matches what OkHttp itself accepts: parse returns null for
            // non-http(s) or malformed URLs.
            if(HttpUrl.parse(url) == null ){
                failed = true;
                return "Improper url!";
            }
        }catch (Exception e){
            failed = true;
            return"";
        }


        String result = "";
        // Methods are matched exactly; anything else returns "" without a request and without
        // setting failed.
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

    public String POST(String url, String body) {
        Log2.error("in POST");
        String result = "";

        RequestBody body_encoded = RequestBody.create(JSON, body);

        Request _request = new Request.Builder()
                .url(url)
                .post(body_encoded)
                .build();

        Response response = null;

        try {
            // A thrown exception leaves response null, so the body-read block below is skipped and
            // the error text is returned.
            response = client.newCall(_request).execute();
        }catch(Exception e){
            failed = true;
            result = getFailedMessage(e);
            Log2.error("in POST, in catch, end");
        }

        // Any status code counts as success here; only exceptions set failed.
        if(response != null && response.body() != null){
            try {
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

        // The body is sent as UTF-8 JSON; an empty string sends a zero-length body.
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

    public String GET(String url) {
        String result = "";
        // No method is set, so the builder sends a GET with no body.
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
     * Turns the exception into "Error: " plus its toString, or "Error!" when it is null, and logs
     * it at error level.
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
