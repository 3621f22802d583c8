/*
 * Performs one HTTP request (GET, POST, PUT or DELETE) on a background thread and reports the
 * response body or an error category to a callback. A caller supplies a callback, URL and method,
 * adds form parameters and headers through chainable setters, then runs it with execute() or
 * executeThreadless(). doInBackground builds the request, records status_code and error in fields,
 * and returns the body only for status 200. onPostExecute reads those fields to pick onSuccess or
 * onError.
 */
package com.teltabex.sdk.lib.net;

import android.os.AsyncTask;

import app.logging.Log2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class VenueConnection extends AsyncTask<Void, String, String> {

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String UTF8 = "utf-8";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * This form-encoded content type is set on every request, including GET and DELETE, which
     * carry no body here.
     */
    private static final String APPLICATION_UTF8 = "application/x-www-form-urlencoded; charset=UTF-8";

    private static final String VENUE_CONNECTION = "VenueConnection";

    public interface HttpCallback<T> {
        void success(T t);
        void error(ERROR error);
    }

    public interface VenueConnectionInterface {
        void onSuccess(String message);
        void onError(ERROR error, int status_code);
    }

    public enum METHOD {
        GET,
        POST,
        PUT,
        DELETE
    }

    public enum ERROR {
        STATUS_CODE_NOT_200,
        APP_ERROR,
        IO_ERROR,
        NONE,
        UNKNOWN,
        AUTHENTICATION_FAILED,
        AUTHENTICATION_FAILED_PERMANENTLY,
        WRONG_PARAMETER_COUNT,
        UNKNOWN_COMMAND,
        SERVER_ERROR,
        DESERIALIZATION_EXCEPTION
    }

    private VenueConnectionInterface callback;
    private String url_ending;
    /**
     * Null means success. Every path through doInBackground that returns assigns this field, so
     * UNKNOWN remains only if onPostExecute runs without doInBackground.
     */
    private ERROR error = ERROR.UNKNOWN;

    private int status_code = -1;

    private boolean reauthenticating = false;

    /**
     * Both maps are HashMaps, so form fields and headers go out in hash order rather than
     * insertion order.
     */
    private HashMap<String, String> data = new HashMap<>();
    private HashMap<String, String> headers = new HashMap<>();

    private METHOD method;

    /**
     * Spaces become %20 only here; a URL passed later through setUrl is stored exactly as given.
     */
    public VenueConnection(VenueConnectionInterface callback, String url_ending, METHOD method) {
        setCallback(callback);

        if( url_ending.contains(" ")) {
            url_ending = url_ending.replace(" ", "%20");
        }

        setUrl(url_ending);

        this.method = method;
    }


    public VenueConnection setCallback(VenueConnectionInterface callback) {
        this.callback = callback;
        return this;
    }


    public VenueConnection setUrl(String url_ending) {
        this.url_ending = url_ending;
        return this;
    }


    /**
     * A second call with the same key replaces the earlier value rather than adding a duplicate
     * field.
     */
    public VenueConnection addParameter(String key, String value) {
        data.put(key, value);

        return this;
    }


    public VenueConnection addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Runs the request and the callback on the caller's thread. Android throws
     * NetworkOnMainThreadException for network calls on the main thread, so this needs a
     * background caller.
     */
    public void executeThreadless() {
        onPostExecute(doInBackground());
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpParams mainParams = new BasicHttpParams();

            // In Apache HttpClient, HttpParams hold client settings, so these entries do not put
            // the parameters into the URL; POST and PUT send them in the form body built below.
            Iterator<String> it = data.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = data.get(key);

                mainParams.setParameter(key, value);
            }

            HttpProtocolParams.setVersion(mainParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(mainParams, UTF8);


            HttpClient client = InsecureHttpsClient.createInstance();

            HttpResponse response = null;

            BasicHttpContext localContext = new BasicHttpContext();


            if (method == METHOD.POST) {

                // Default headers are set first and caller headers after. Because setHeader
                // replaces a header of the same name, a caller's Content-Type or Accept overrides
                // the default.
                final HttpPost post = new HttpPost(url_ending);
                post.setParams(mainParams);
                post.setHeader(CONTENT_TYPE, APPLICATION_UTF8);
                post.setHeader("Accept", APPLICATION_JSON);

                // Add data to our post
                List<NameValuePair> nvps = new ArrayList<>();
                Iterator<String> it2 = data.keySet().iterator();
                while (it2.hasNext()) {
                    String key = it2.next();
                    String value = data.get(key);
                    nvps.add(new BasicNameValuePair(key, value));
                }


                // The pairs are URL-encoded as UTF-8; for example the entry a -> "b c" is sent as
                // a=b+c.
                post.setEntity(new UrlEncodedFormEntity(nvps, UTF8));

                for (String key : headers.keySet())
                    post.setHeader(key, headers.get(key));

                /* Execute HTTP Post Request */
                response = client.execute(post, localContext);

            } else if (method == METHOD.GET) {

                // GET sends no parameters, since the data map is ignored here, so any query values
                // must already be part of url_ending.
                HttpGet get = new HttpGet(url_ending);
                get.setHeader(CONTENT_TYPE, APPLICATION_UTF8);
                get.setHeader("Accept", APPLICATION_JSON);

                for (String key : headers.keySet())
                    get.setHeader(key, headers.get(key));

                /* Execute HTTP Get Request */
                response = client.execute(get, localContext);

            } else if (method == METHOD.PUT) {

                HttpPut put = new HttpPut(url_ending);
                put.setParams(mainParams);
                put.setHeader(CONTENT_TYPE, APPLICATION_UTF8);
                put.setHeader("Accept", APPLICATION_JSON);

                List<NameValuePair> putNvps = new ArrayList<>();
                for (String key : data.keySet())
                    putNvps.add(new BasicNameValuePair(key, data.get(key)));
                put.setEntity(new UrlEncodedFormEntity(putNvps, UTF8));

                for (String key : headers.keySet())
                    put.setHeader(key, headers.get(key));

                /* Execute HTTP Put Request */
                response = client.execute(put, localContext);

            } else if (method == METHOD.DELETE) {

                // DELETE receives the params object but no entity, so the parameters are not sent.
                HttpDelete delete = new HttpDelete(url_ending);
                delete.setParams(mainParams);
                delete.setHeader(CONTENT_TYPE, APPLICATION_UTF8);
                delete.setHeader("Accept", APPLICATION_JSON);

                for (String key : headers.keySet())
                    delete.setHeader(key, headers.get(key));

                /* Execute HTTP Delete Request */
                response = client.execute(delete, localContext);

            }


            StatusLine statusLine = null;
            if (response != null) {
                statusLine = response.getStatusLine();
            }

            // -1 stands for "no status line", for example when method matched no branch and
            // response stayed null.
            status_code = -1;
            if (statusLine != null) {
                status_code = statusLine.getStatusCode();
            }

            // Only exactly 200 counts as success; a 201 or 204 takes the error branch below.
            if (status_code == 200) {
                error = null;
                status_code = 200;

                // Read the String
                String response_string = EntityUtils.toString(response.getEntity(), UTF8);

                return response_string;

            } else {
                // The error body is read only for the log and is not passed to the callback.
                String message;
                if(response == null){
                    message = "unkwown";
                } else if(response.getEntity() == null){
                    message = "Response Entity is null";
                } else {
                    message = EntityUtils.toString(response.getEntity(), UTF8);
                }

                Log2.error("Response not 200 (Code: "+status_code+"):"+message);
                // onError then receives the real HTTP status, or -1 when there was no response.
                error = ERROR.STATUS_CODE_NOT_200;
            }

        } catch (NullPointerException e2) {
            Log2.error("NPE " + e2.toString());
            error = ERROR.APP_ERROR;
        } catch (UnsupportedEncodingException e) {
            Log2.error("UEE " + e.toString());
            error = ERROR.APP_ERROR;
        } catch (ClientProtocolException e) {
            Log2.error("CPE " + e.toString());
            error = ERROR.APP_ERROR;
        } catch (IOException e) {
            Log2.error("IOE " + (e == null) + e.toString());

            error = ERROR.IO_ERROR;

        }

        // Every failure path returns null; callers get the body only through onSuccess.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        try {
            if (this.callback != null) {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    // Any callback is suppressed for this value; no code in this class assigns it.
                    if (error == ERROR.AUTHENTICATION_FAILED_PERMANENTLY)
                        return;
                    callback.onError(error, status_code);
                }
            }
        } catch (Exception ex) {
            Log2.error("onPostExecute: ERROR " + ex.toString());
            Log2.error(ex.toString());
            // If a callback throws, onError is called again with the current fields. For example,
            // a throwing onSuccess leads to onError(null, 200); a second throw escapes
            // onPostExecute.
            callback.onError(error, status_code);
        }

    }

}
