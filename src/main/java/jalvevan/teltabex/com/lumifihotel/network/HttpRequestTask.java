package jalvevan.teltabex.com.lumifihotel.network;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import b.r;
import b.t;
import b.u;
import b.x;
import b.y;
import b.z;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.logging.Log2;

public class HttpRequestTask extends AsyncTask<String, Void, String> {
    public static final t JSON_MEDIA_TYPE
            = t.a("application/json; charset=utf-8");

    boolean failed;
    int responseCode = -1;

    private HttpCallback listener;

    u client = new u();

    public HttpRequestTask(HttpCallback callback) {
        listener = callback;
        failed = false;
        client = new u.a_2().a(15, TimeUnit.SECONDS).c(15, TimeUnit.SECONDS).b(30, TimeUnit.SECONDS).a();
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
            if(r.e(url)==null) {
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

    protected void deliverResult(String result) {
        if(failed) {
            listener.onFailure(result);
        }else{
            listener.onSuccess(result, responseCode);
        }
    }

    public String post(String url, String json) {
        Log2.error("in POST");
        String response = "";

        y body = y.a(JSON_MEDIA_TYPE, json);
        x request = new x.a_2()
                .a(url)
                .a(body)
                .b();
        z httpResponse = null;
        try {
            httpResponse = client.a(request).a();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        if(httpResponse!=null && httpResponse.e()!=null) {
            try {
                response = httpResponse.e().d();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

    public String put(String url, String json) {
        String response = "";

        y body = y.a(JSON_MEDIA_TYPE, json);
        x request = new x.a_2()
                .a(url)
                .c(body)
                .b();
        z httpResponse = null;
        try {
            httpResponse = client.a(request).a();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        if(httpResponse!=null && httpResponse.e()!=null) {
            try {
                response = httpResponse.e().d();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

    public String get(String url) {
        String response = "";

        x request = new x.a_2()
                .a(url)
                .b();
        z httpResponse = null;
        try {
            httpResponse = client.a(request).a();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in GET, in catch, end");
        }
        if(httpResponse!=null && httpResponse.e()!=null) {
            try {
                response = httpResponse.e().d();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
            }
        }
        return response;
    }

    public String delete(String url, String json) {
        String response = "";

        x request;
        if(json != null) {
            y body = y.a(JSON_MEDIA_TYPE, json);
            request = new x.a_2()
                    .a(url)
                    .b(body)
                    .b();
        }else{
            request = new x.a_2()
                    .a(url)
                    .a()
                    .b();
        }
        z httpResponse = null;
        try {
            httpResponse = client.a(request).a();
        }catch(IOException e) {
            failed = true;
            response = describeError(e);
            Log2.error("in POST, in catch, end");
        }
        if(httpResponse!=null && httpResponse.e()!=null) {
            try {
                response = httpResponse.e().d();
            }catch(IOException e) {
                failed = true;
                response = describeError(e);
                Log2.error("in POST, in catch, end");
            }
        }
        return response;
    }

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

    public interface HttpCallback {
        void onSuccess(String response, int httpResultCode);
        void onFailure(String failureMessage);
    }
}
