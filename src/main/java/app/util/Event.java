package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An intercepted device event or an alert. Its name is its code: the EventsConfig key that
 * monitors it (NETWORK_CHANGE, ...), an alert code (PANIC_BUTTON_PRESSED, ...) or
 * NOT_MONITORIZED_EVENT.
 */
public class Event {

    private final Date date;
    private final String title;
    private final String message;
    private final String code;

    public Event(Date date, String title, String message, String code) {
        this.date = date;
        this.title = title;
        this.message = message;
        this.code = code;
    }

    public String getName() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The JSON object stored as NEO_EVENT.Value, sent to the server and returned by getEvents. The
     * date is written in UTC, as the ACKs are.
     */
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new JSONObject()
                    .put("code", code)
                    .put("title", title)
                    .put("message", message)
                    .put("date", format.format(date))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
