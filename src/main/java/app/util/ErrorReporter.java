/*
 * Builds one JSON error report and POSTs it to the configured endpoint. report reads
 * error_report_endpoint through ConfigurationManager and wraps the key and project packages in a
 * Configuration. It turns the throwable, or else the tag, message and frames, into an
 * ErrorPayload, adds the device's ANDROID_ID and model as the user, and writes the body; post then
 * sends it. Each failure along the way surfaces as a PostException for the endpoint.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends AppLogger's reports to the error-report receiver at error_report_endpoint, keyed by the
 * plugin's api key.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * Nothing is sent without an api key. With a throwable the report lists it and each of its
     * causes; otherwise the tag, message and frames given. A failed post is a PostException.
     */
    public static void report(Context context, String apiKey, String tag, String msg, StackTraceElement[] stackTrace,
                              ReportLevel level, Throwable throwable) throws PostException {
        // A null context or a null or empty key ends the call quietly, with no request and no
        // exception.
        if (context == null || apiKey == null || apiKey.isEmpty()) {
            return;
        }
        String endpoint = new ConfigurationManager(context).getParameter("error_report_endpoint");
        // A class counts as the app's own when its name starts with one of these prefixes plus a
        // dot: app.util.Event matches, app.utility.Event does not.
        Configuration config = new Configuration(apiKey, endpoint,
                new String[]{context.getPackageName(), "app.util", "com.jalrilin.cordovaplugins"});
        ErrorPayload payload = throwable != null ? new ErrorPayload(config, throwable)
                : new ErrorPayload(config, tag, msg, stackTrace);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UserRecord user = new UserRecord(deviceId, null, Build.MODEL);
        try {
            StringWriter body = new StringWriter();
            JsonWriter writer = new JsonWriter(body);
            writer.beginObject();
            writer.name("apiKey").value(apiKey);
            writer.name("events").beginArray().beginObject();
            // Every level other than ERROR is reported as info.
            writer.name("severity").value(level == ReportLevel.ERROR ? "error" : "info");
            writer.name("context").value(tag);
            writer.name("message").value(msg);
            payload.serialize(writer.name("exceptions"));
            user.serialize(writer.name("user"));
            writer.name("app").beginObject().name("id").value(context.getPackageName()).endObject();
            writer.name("device").beginObject().name("osVersion").value(Build.VERSION.RELEASE).endObject();
            // Closes the single event object, then the events array; each end must match its begin
            // in reverse order.
            writer.endObject().endArray();
            writer.endObject();
            post(endpoint, apiKey, body.toString());
        } catch (PostException e) {
            throw e;
        } catch (Exception e) {
            throw new PostException(endpoint, e);
        }
    }

    private static void post(String endpoint, String apiKey, String body) throws PostException {
        HttpURLConnection connection = null;
        try {
            // A null or malformed endpoint fails here and leaves connection null, which the
            // finally block allows for.
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(RestClient.HEAD_TIMEOUT_MS);
            connection.setReadTimeout(RestClient.HEAD_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Bugsnag-Api-Key", apiKey);
            Writer out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            out.write(body);
            // The body is closed before the response code is read, so the whole report is written
            // before the answer is awaited.
            out.close();
            int code = connection.getResponseCode();
            // Only 2xx counts as success: 200 and 204 pass, while 301 or 500 become an IOException
            // and then a PostException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
        } catch (Exception e) {
            throw new PostException(endpoint, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
