/*
 * Performs one HTTP call per task through an OkHttp client that accepts every TLS certificate and
 * host name, reporting to an optional ResponseCallback. executeRequest reads {method, url, body},
 * replaces a null body with "", and dispatches to get, post, put or delete; each records
 * responseCode and sets failed on an IOException. deliverResult runs on the main thread and picks
 * onError or onResponse from failed. No URL check precedes the call, so a malformed URL makes
 * Request.Builder throw on the worker thread.
 */
package jalvevan.teltabex.com.lumifihotel.network;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.logging.Log2;

public class TrustAllHttpTask extends AsyncTask<String, Void, String> {
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * True after an IOException during the call or the body read; HTTP error statuses such as 500
     * leave it false.
     */
    boolean failed;
    /**
     * -1 means no status was received.
     */
    int responseCode = -1;

    private ResponseCallback listener;

    /**
     * Built as each task is constructed; if the TLS setup throws, the RuntimeException propagates
     * out of the constructor.
     */
    OkHttpClient client = createTrustAllClient();

    /**
     * Without a listener the request still runs but deliverResult discards its outcome.
     */
    public TrustAllHttpTask() {
        failed = false;
    }

    public TrustAllHttpTask(ResponseCallback callback) {
        listener = callback;
        failed = false;
    }

    @Override
    protected String doInBackground(String... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String executeRequest(String[] params) {
        String result = "";
        String method = params[0];
        String url = params[1];
        String postData = params[2];
        // Null becomes "" so post and put can build a body; it also means delete from here always
        // takes its body branch with an empty JSON body.
        if(postData == null)
            postData = "";
        // An unrecognised method leaves result "" with failed false, so onResponse receives "" and
        // code -1.
        switch(method) {
            case "GET":
                result = get(url);
                Log2.error("before returning result");
                Log2.error("before returning result, result=" + result);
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
     * Each branch checks listener because the no-argument constructor leaves it null.
     */
    protected void deliverResult(String result) {
        Log2.error("onpostexecute");
        if(failed) {
            Log2.error("onpostexecute failed");
            if(listener!=null)
                listener.onError(result);
        }else{
            Log2.error("onpostexecute not failed");
            if(listener!=null)
                listener.onResponse(result, responseCode);
        }
    }

    /**
     * Returns the body text, or describeError's text if the call or read throws; a read failure
     * after a status arrived still sets failed, so that status is not delivered.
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
        // httpResponse is null only when execute threw, in which case the error text set above is
        // returned.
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
     * No body is sent; status and body handling match post.
     */
    public String get(String url) {
        Log2.error("in GET");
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
     * A null json gives a bodiless DELETE, reachable only by calling delete directly since
     * executeRequest turns null into "".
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
     * Text containing "refused", e.g. "java.net.ConnectException: Connection refused", becomes
     * "Failed to reach server!"; others use getMessage, so an exception without a message yields
     * "Error: null".
     */
    private static String describeError(Exception ex) {
        String result;
        if(ex.toString().contains("refused"))
            result = "Failed to reach server!";
        else
            result = "Error: " + ex.getMessage();
        Log2.error("server error: " + result);
        Log2.error("server error ex to string: " + ex.toString());
        return result;
    }

    /**
     * Builds a client whose X509TrustManager raises nothing for any chain and whose
     * HostnameVerifier returns true for every host, so handshakes complete regardless of
     * certificate or name. Other settings, timeouts included, stay at OkHttp builder defaults.
     */
    private static OkHttpClient createTrustAllClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no accepted issuers are advertised when a server
                    // requests a client certificate.
                    return new java.security.cert.X509Certificate[]{};
                }

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) {
                }
            }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // The single-element trust manager array replaces the platform default; a null
            // key-manager array means no client certificate is presented.
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager alongside the factory; index 0 is the anonymous
            // manager defined above.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            OkHttpClient okHttpClient = builder.build();
            return okHttpClient;
        } catch (Exception e) {
            // Wraps checked exceptions from SSLContext setup so the field initializer can call
            // this method.
            throw new RuntimeException(e);
        }
    }



    /**
     * Callbacks arrive on the main thread; onResponse includes non-2xx statuses, so httpResultCode
     * must be checked.
     */
    public interface ResponseCallback {
        void onResponse(String response, int httpResultCode);
        void onError(String failureMessage);
    }
}
