/*
 * Runs one HTTP call per task off the main thread and reports it to an HttpCallback on the main
 * thread. The caller passes method, URL and body as three strings to execute. doInBackground
 * validates the URL and dispatches to get, post, put or delete, each of which records the status
 * code and sets the failed flag when a call throws. onPostExecute reads that flag to choose
 * onFailure or onSuccess, so failed and responseCode are the state shared between the worker and
 * main threads, and AsyncTask allows each instance to execute only once, so they are never reset.
 */
package jalvevan.teltabex.com.lumifihotel.network;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.logging.Log2;

public class HttpRequestTask extends AsyncTask<String, Void, String> {
    /**
     * Content type sent with every body from post, put and delete; the string is labelled JSON
     * whatever it holds.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set by a rejected URL or by an IOException during the call or the body read; HTTP error
     * statuses such as 404 leave it false.
     */
    boolean failed;
    /**
     * Stays -1 when no response arrived, e.g. on a refused connection or an unrecognised method.
     */
    int responseCode = -1;

    private HttpCallback listener;

    /**
     * Overwritten in the constructor, so requests never use this default-configured client.
     */
    OkHttpClient client = new OkHttpClient();

    public HttpRequestTask(HttpCallback callback) {
        listener = callback;
        failed = false;
        // Connecting and writing each give up after 15 seconds, reading after 30; a timeout
        // surfaces as an IOException and so as a failure.
        client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    }

    @Override
    protected String doInBackground(String... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    /**
     * Expects params as {method, url, body}; fewer than three elements throws
     * ArrayIndexOutOfBoundsException and a null method throws at the switch. A method other than
     * GET, POST, PUT or DELETE leaves result empty and failed false, so the callback gets
     * onSuccess with "" and code -1.
     */
    protected String executeRequest(String[] params) {
        String result = "";
        String method = params[0];
        String url = params[1];
        String postData = params[2];

        // Both URLUtil.isValidUrl and HttpUrl.parse are tried because OkHttp only accepts http and
        // https URLs; either rejection sets failed and returns a message that reaches onFailure.
        // An exception thrown by a check itself is swallowed so the request still goes ahead.
        try {
            boolean validUrl = URLUtil.isValidUrl(url);
            if(!validUrl) {
                failed = true;
                return "Improper url!";
            }
        }catch(Exception e) {
            // a failing check does not stop the request
        }
        try {
            if(HttpUrl.parse(url)==null) {
                failed = true;
                return "Improper url!";
            }
        }catch(Exception e) {
            // a failing check does not stop the request
        }

        switch(method) {
            case "GET":
                result = get(url);
                break;
            case "POST":
                result = post(url, postData);
                break;
            case "PUT":
                result = put(url, postData);
                break;
            case "DELETE":
                result = delete(url, postData);
                break;
        }

        return result;
    }

    /**
     * Runs on the main thread after doInBackground, so listener code may touch the UI; listener
     * must be non-null, as the constructor does not check it.
     */
    protected void deliverResult(String result) {
        if(failed) {
            listener.onFailure(result);
        }else{
            listener.onSuccess(result, responseCode);
        }
    }

    /**
     * Returns the response body text, or describeError's text when the call or the read throws. If
     * the read fails after a status arrived, failed is set and the status is lost, because
     * onFailure takes only the message.
     */
    public String post(String url, String json) {
        Log2.error("in POST");
        String response = "";

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response httpResponse = null;
        try {
            httpResponse = client.newCall(request).execute();
            responseCode = httpResponse.code();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        // httpResponse is null only when execute threw, so the error text set above is returned; a
        // response without a body returns "".
        if(httpResponse!=null && httpResponse.body()!=null) {
            try {
                response = httpResponse.body().string();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

    /**
     * Same flow as post, sending the JSON body with PUT.
     */
    public String put(String url, String json) {
        String response = "";

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        Response httpResponse = null;
        try {
            httpResponse = client.newCall(request).execute();
            responseCode = httpResponse.code();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        if(httpResponse!=null && httpResponse.body()!=null) {
            try {
                response = httpResponse.body().string();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

    /**
     * Sends no body; status and body text follow the same rules as post.
     */
    public String get(String url) {
        String response = "";

        Request request = new Request.Builder()
                .url(url)
                .build();
        Response httpResponse = null;
        try {
            httpResponse = client.newCall(request).execute();
            responseCode = httpResponse.code();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in GET, in catch, end");
        }
        if(httpResponse!=null && httpResponse.body()!=null) {
            try {
                response = httpResponse.body().string();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
            }
        }
        return response;
    }

    /**
     * A null json sends a DELETE without a body, otherwise the string is attached as a JSON body;
     * executeRequest passes its third param unchanged, so a null there picks the bodiless form.
     */
    public String delete(String url, String json) {
        String response = "";

        Request request;
        if(json != null) {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
            request = new Request.Builder()
                    .url(url)
                    .delete(body)
                    .build();
        }else{
            request = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();
        }
        Response httpResponse = null;
        try {
            httpResponse = client.newCall(request).execute();
            responseCode = httpResponse.code();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        if(httpResponse!=null && httpResponse.body()!=null) {
            try {
                response = httpResponse.body().string();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

    /**
     * Any exception whose text contains "refused", e.g. "java.net.ConnectException: Connection
     * refused", becomes "Failed to reach controller!"; anything else becomes "Error: " plus the
     * exception's toString.
     */
    private static String describeError(Exception ex) {
        String result;
        if(ex.toString().contains("refused"))
            result = "Failed to reach controller!";
        else
            result = "Error: " + ex.toString();
        Log2.error("server error: " + result);
        Log2.error("server error ex to string: " + ex.toString());
        return result;
    }

    /**
     * onSuccess also receives non-2xx statuses, so implementers must check httpResultCode
     * themselves.
     */
    public interface HttpCallback {
        void onSuccess(String response, int httpResultCode);
        void onFailure(String failureMessage);
    }
}
