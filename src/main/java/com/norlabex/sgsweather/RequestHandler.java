/*
 * Sends a map of fields as a URL-encoded UTF-8 POST body and returns the response text.
 * postRequest builds the body with getPostDataString. Every failure, whether a thrown error or a
 * code other than 200, comes back as a string starting with "Upload failed" rather than as an
 * exception. Callers can therefore tell a result from an error only by its text.
 */
package com.norlabex.sgsweather;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form data to the server.
 */
public class RequestHandler {

    /**
     * Posts data as an application/x-www-form-urlencoded form and returns the response body, or an
     * error text when the request fails.
     */
    public String postRequest(String requestURL, HashMap<String, String> data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // Allows up to 15 s to connect and 60 s for each read before the call fails into the
            // catch.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(data).getBytes("UTF-8"));
            os.close();

            int responseCode = conn.getResponseCode();
            // Any code but 200 is returned as text without reading the body; for example, a 500
            // gives "Upload failed: HTTP 500".
            if (responseCode != HttpURLConnection.HTTP_OK) return "Upload failed: HTTP " + responseCode;

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with \n only between them, so no trailing newline is kept and
                // the response's own line endings are not preserved.
                if (sb.length() > 0) sb.append("\n");
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Upload failed: " + e.getMessage();
        } finally {
            // Runs on every path, including the early return for a bad response code.
            if (conn != null) conn.disconnect();
        }
    }

    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries follow the HashMap's iteration order, which is not defined. An empty map
            // gives an empty body, and a null value makes encode throw into the caller's catch.
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
