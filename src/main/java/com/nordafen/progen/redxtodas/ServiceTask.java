/*
 * Runs one HTTP request on AsyncTask's background thread. The first argument is the url; a second,
 * already form-encoded argument turns the request into a POST with that text as its body. The
 * response body is read whole as UTF-8 and returned, so an onPostExecute override receives it on
 * the main thread. Any IOException, including the one an error status raises, gives null instead.
 */
package com.nordafen.progen.redxtodas;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a url with an HTTP GET in the background, or a POST when a second argument gives the form
 * fields, and hands the response body to onPostExecute, or null when no answer came.
 */
public class ServiceTask extends AsyncTask<String, Void, String> {

    public ServiceTask(Context context) {
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (urls.length > 1) {
                // setDoOutput switches HttpURLConnection from GET to POST.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(urls[1].getBytes("UTF-8"));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read signals the end of the stream.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
