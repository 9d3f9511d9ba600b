/*
 * Holds string constants used as lookup keys, grouped loosely by concern; the class is final and
 * exposes only static fields, so callers read each key directly without creating an instance.
 */
package app.util;

public final class LocatorKeys {
    public static final String LOCATION_MODE = "locator_location_mode";
    public static final String ACTIVATION_CONDITION = "locator_activation_condition";

    public static final String ACTIVATED = "locator_activated";

    public static final String LOCATION_PROVIDER = "locator_location_provider";
    public static final String ENABLED = "locator_enabled";

    public static final String MIN_DISTANCE = "locator_min_distance";
    public static final String MIN_TIME = "locator_min_time";

    public static final String LAST_POSITION_SENDING_TIMESTAMP = "locator_last_position_sending_timestamp";

    public static final String LOCATIONS_ENDPOINT = "locator_locations_endpoint";
    public static final String LOCATIONS_ENDPOINT_SECONDARY = "locator_locations_endpoint_secondary";
    public static final String SEND_LOCATIONS_TO_SERVER_ENABLED = "locator_send_locations_to_server_enabled";
    public static final String USER_CAN_SET_LOCATION_SETTINGS = "locator_user_can_set_location_settings";
    public static final String BUGSNAG_API_KEY = "locator_bugsnag_api_key";

    /**
     * These three key values, unlike the others, lack the "locator_" prefix, so any lookup that
     * filters keys by that prefix would miss them.
     */
    public final static String CURRENT_SERVICE_LOCATION = "current_service_location";
    public final static String CURRENT_RECEIVE_MODE_IDLE_LOCATION = "current_receive_mode_idle_location";
    public final static String CURRENT_LOCATION_MANAGER = "current_location_manager";
    /**
     * Placed beside the three unprefixed keys, but its value still carries the "locator_" prefix.
     */
    public final static String TIME_CACHE_GET_CURRENT_LOCATION = "locator_time_cache_get_current_location";
    public static final String ONLY_FOREGROUND = "locator_only_foreground";
    public static final String TEXT_NOTIFICATION_BG = "locator_text_notification_bg";
}
