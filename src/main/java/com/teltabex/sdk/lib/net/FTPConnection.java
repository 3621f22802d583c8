package com.teltabex.sdk.lib.net;

import android.os.AsyncTask;

import app.logging.Log2;

import jalvevan.teltabex.com.lumifihotel.TeltabexApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPConnection extends AsyncTask<Void, String, String> {

    FTPConnectionInterface callback;
    public interface FTPConnectionInterface {
        void onSuccess(String message);
        void onError(ERROR error, int status_code);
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

    /**
     * Null means success, and onPostExecute treats any other value as failure; only the catch
     * block in doInBackground assigns it.
     */
    private ERROR error = null;
    /**
     * Nothing in this class changes it, so onError always receives -1 here.
     */
    private int status_code = -1;

    /* urls */
    String url;

    public FTPConnection(FTPConnectionInterface callback, String url) {
        this.callback = callback;

        if( url.contains(" ")) {
            url = url.replace(" ", "%20");
        }

        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        String content = "";
        FTPClient ftp = new FTPClient();

        try {
            String server = String.valueOf(url);

            if (server.contains("ftp://")) {
                server = server.substring(6);
            }

            TeltabexApplication.getInstance();
            // A one-second connect timeout; a refused or timed-out connection throws and lands in
            // the catch block.
            ftp.setConnectTimeout(1000);
            ftp.connect(server, 21);

            // Passive mode makes the client open the data connections that listFiles and
            // retrieveFileStream need.
            ftp.enterLocalPassiveMode();

            // The login result is only logged; the listing and download below run whether or not
            // it succeeded.
            if (ftp.login("admin", "admin")) {
                Log2.debug("CONNECT!!!! SUCCESSFUL");
            } else {
                Log2.debug("CONNECT!!!! FAIL");
            }

            Log2.error("Working directory " + ftp.printWorkingDirectory());

            FTPFile[] files = ftp.listFiles();

            for (FTPFile file : files) {
                Log2.error("Files " + file.getName() + " " + file.getSize()+"");
            }

            ftp.changeWorkingDirectory("/teltabex"); // change working directory

            InputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader fileInput = null;


            fis = ftp.retrieveFileStream("profile.json");
            // The file is decoded as windows-1252. Each line gets a "\n" appended, so any
            // non-empty result ends with a newline.
            isr = new InputStreamReader(fis, Charset.forName("windows-1252"));
            fileInput = new BufferedReader(isr);

            String data = null;
            while ((data = fileInput.readLine()) != null) {
                if (data != null) {
                    content += (data + "\n");
                }
            }

            // Closing the reader also closes the FTP data stream. After that, logout and
            // disconnect end the session normally.
            fileInput.close();
            ftp.logout();
            ftp.disconnect();
        } catch (Exception e) {

            // Errors are sorted by the exception's text: any exception whose toString mentions
            // ConnectException becomes SERVER_ERROR, and every other failure is reported as
            // AUTHENTICATION_FAILED.
            if (e.toString().contains("ConnectException")) {
                this.error = ERROR.SERVER_ERROR;
            } else {
                this.error = ERROR.AUTHENTICATION_FAILED;
            }

            Log2.error(e.toString());

        } finally {
            // Ensures the socket is closed when an exception skipped the normal disconnect; an
            // IOException while closing is dropped.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }

        // On failure this may be empty or partial text, but onPostExecute decides by the error
        // field, not by this value.
        return content;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (this.callback != null) {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    // Only SERVER_ERROR or AUTHENTICATION_FAILED can be set in this class, so
                    // every failure reaches onError.
                    if( error != ERROR.AUTHENTICATION_FAILED_PERMANENTLY )
                        callback.onError(error, status_code);
                }
            }

        } catch (Exception ex) {
            Log2.error("onPostExecute: ERROR " + ex.toString());
            Log2.error(ex.toString());
        }
    }

}
