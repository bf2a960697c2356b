/*
 * Sends a GET to the stored address, reads the whole response body as UTF-8 text and parses it
 * into one JSONObject. The connection is disconnected whether parsing succeeds or throws.
 */
package br.com.welrenex.happypaw.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain GET whose response body is read as a JSON object.
 */
public class Http {

    private final String url;

    public Http(String url) {
        this.url = url;
    }

    public JSONObject getJson() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws an IOException on an error status, so a failed request reaches the
        // caller as an exception and never as an empty object.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder body = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                // readLine drops line endings, so a newline is added back; JSON reads it as
                // whitespace.
                body.append(line).append('\n');
            }
            return new JSONObject(body.toString());
        } finally {
            connection.disconnect();
        }
    }
}
