/*
 * Reports this device's model name, manufacturer, product id and screen size as JSON to a devices
 * endpoint derived from a configured base URL. The constructor resolves and stores the endpoint
 * once. sendDeviceInfo does nothing if that failed; otherwise it starts a background thread that
 * builds the payload with collectDeviceInfo, POSTs it with the caller's API key in a header, and
 * logs the response code and body. Failures at every stage are only logged and never reach the
 * caller.
 */
package com.welvatro.demo.lib.net;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welvatro.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class StudioNotifier {

    private static final String LOG_ID = StudioNotifier.class.getSimpleName();

    private Context context;
    /**
     * Stays null when the base URL is missing or malformed, and sendDeviceInfo checks it to decide
     * whether to send anything at all.
     */
    private URL studioUrl;

    public StudioNotifier(Context context, String baseUrlString) {
        this.context = context;
        if (baseUrlString == null) {
            Log.e(LOG_ID, "Could not find url in config - will not send device info");
            return;
        }
        try {
            URL baseUrl = new URL(baseUrlString);
            studioUrl = new URL(baseUrl, "/api/v3/devices");
        } catch (MalformedURLException e) {
            Log.e(LOG_ID, "Malformed url '" + baseUrlString + "': ", e);
            return;
        }
        Log.d(LOG_ID, "studioUrl set to " + studioUrl);
    }

    private JSONObject collectDeviceInfo(String deviceName) {

        JSONObject json = new JSONObject();
        // Width and height come from the default display's metrics, in pixels.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // If any put fails, the whole object is dropped and null is returned, which sendDeviceInfo
        // treats as nothing to send.
        try {
            json.put("modelName", deviceName);
            json.put("oem", Build.MANUFACTURER);
            json.put("productId", Build.PRODUCT);
            json.put("videoTier", "DEFAULT");
            json.put("screenWidth", displayMetrics.widthPixels);
            json.put("screenHeight", displayMetrics.heightPixels);

        } catch (JSONException e) {
            Log.e(LOG_ID, "collectDeviceInfo(): JSON Exception ", e);
            json = null;
        }

        return json;
    }

    public void sendDeviceInfo(final String deviceName, final String apiKey) {

        // The API key is written as *** so that it never appears in the log.
        Log.d(LOG_ID, "sendDeviceInfo(" + deviceName + ", ***)");

        if (studioUrl == null) {
            Log.e(LOG_ID, "url not set in config - will not send device info");
            return;
        }

        // Network I/O runs on a new thread because Android rejects it on the main thread; the
        // method returns at once and gives its caller no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject deviceInfo = collectDeviceInfo(deviceName);
                if (deviceInfo == null) {
                    Log.e(LOG_ID, "sendDeviceInfo(): Could not collect device info");
                    return;
                }

                String jsonString = deviceInfo.toString();
                Log.d(LOG_ID, "Sending POST request: " + jsonString);

                try {

                    Log.d(LOG_ID, "Posting to " + studioUrl.toString());
                    HttpURLConnection conn = (HttpURLConnection) studioUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Only the connect phase is bounded here, at 10 seconds.
                    conn.setConnectTimeout(10000); // millis
                    conn.setRequestProperty("X-Api-Access-Key", apiKey);
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    // The body is encoded as UTF-8 to match the JSON content type, and the writer
                    // is closed before the response is requested so the request body is complete.
                    writer.write(jsonString);

                    writer.flush();
                    writer.close();
                    os.close();

                    // Execute HTTP Post Request
                    int responseCode = conn.getResponseCode();
                    Log.d(LOG_ID, "Response code " + responseCode);

                    // HttpURLConnection throws IOException from getInputStream for status 400 and
                    // above, so such a response ends in the IOException log below instead of
                    // having its body printed.
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        Log.d(LOG_ID, "Response: " + inputLine);
                    }
                    in.close();
                } catch (MalformedURLException e) {
                    Log.e(LOG_ID, "Malformed URL " + studioUrl + ": ", e);

                } catch (IOException e) {
                    Log.e(LOG_ID, "IOException: ", e);
                }
            }
        }).start();
    }
}
