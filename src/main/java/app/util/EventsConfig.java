/*
 * Keeps event on/off flags and a few numeric settings as strings in a private SharedPreferences
 * file. The constructor writes defaults each time an instance is created, and always resets the
 * two call flags to "false". Callers then read one value or the whole map, and write changes
 * through updateConfig or setValue, each of which commits at once and never changes the call
 * flags.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class EventsConfig {
	
	public static final String PREFS_NAME = "com.jalrilin.cordovaplugins.neoevents.eventsconfiguration";

	private Context context;

	private SharedPreferences prefs;
 
	public EventsConfig(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		initDefaults();
	}

	/*
	 * Resets the call flags to "false" and writes default values
	 * for every other event flag that has not been stored yet.
	 */
	private void initDefaults() {
		SharedPreferences.Editor editor = prefs.edit();
		// CALL_IN and CALL_OUT are overwritten on every construction, and setValue ignores them,
		// so through this class they stay "false".
		editor.putString("CALL_IN", "false");
		editor.putString("CALL_OUT", "false");
		if (prefs.getString("GPS_CHANGE", null) == null)
			editor.putString("GPS_CHANGE", "true");
		if (prefs.getString("NETWORK_CHANGE", null) == null)
			editor.putString("NETWORK_CHANGE", "true");
		if (prefs.getString("AIRPLANE_CHANGE", null) == null)
			editor.putString("AIRPLANE_CHANGE", "true");
		if (prefs.getString("CHARGE_CHANGE", null) == null)
			editor.putString("CHARGE_CHANGE", "true");
		if (prefs.getString("APP_CHANGE", null) == null)
			editor.putString("APP_CHANGE", "true");
		// When SCREEN_ON is missing or "true", both screen flags become "true"; when it is
		// "false", the stored SCREEN_OFF is left as it is.
		if (prefs.getString("SCREEN_ON", null) == null
				|| "true".equals(prefs.getString("SCREEN_ON", null))) {
			editor.putString("SCREEN_ON", "true");
			editor.putString("SCREEN_OFF", "true");
		}
		if (prefs.getString("SHUTDOWN", null) == null)
			editor.putString("SHUTDOWN", "true");
		if (prefs.getString("BOOT_COMPLETED", null) == null)
			editor.putString("BOOT_COMPLETED", "true");
		if (prefs.getString("REBOOT", null) == null)
			editor.putString("REBOOT", "true");
		if (prefs.getString("TIME_CHANGED", null) == null)
			editor.putString("TIME_CHANGED", "true");
		if (prefs.getString("TIMEZONE_CHANGED", null) == null)
			editor.putString("TIMEZONE_CHANGED", "true");
		if (prefs.getString("BATTERY_LOW", null) == null)
			editor.putString("BATTERY_LOW", "true");
		if (prefs.getString("FALLENMAN", null) == null)
			editor.putString("FALLENMAN", "false");
		if (prefs.getString("FORCE_FALLENMAN", null) == null)
			editor.putString("FORCE_FALLENMAN", "18");
		if (prefs.getString("TIME_FALLENMAN", null) == null)
			editor.putString("TIME_FALLENMAN", "30");
		// commit writes synchronously, so reads made right after construction already see the
		// defaults.
		editor.commit();
	}

	public Map<String, String> getAllConfig() {
		return (Map<String, String>) prefs.getAll();
	}

	public String getValue(String key) {
		// A key that was never stored yields "" instead of null.
		return prefs.getString(key, "");
	}
	
	@SuppressWarnings("unchecked")
	public void updateConfig(Map<String, Object> configParams) {
		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : configParams.entrySet()){
			// SCREEN_OFF always follows SCREEN_ON
			if((entry.getKey() != null)&&(((String)entry.getKey()).equals("SCREEN_ON"))&&(entry.getValue()!=null)){
				// SCREEN_OFF mirrors SCREEN_ON, so {"SCREEN_ON": false} stores "false" under both
				// keys, using toString on the value.
				setValue("SCREEN_OFF", entry.getValue().toString());
			}
			// Entries with a null key or a null value are skipped.
			if((entry.getKey() != null)&&(entry.getValue()!=null)){
				setValue((String) entry.getKey(), entry.getValue().toString());
			}	
		}
	}

	public void setValue(String key, String value) {
		if ((key.equals("CALL_IN"))||(key.equals("CALL_OUT")))
			return;
		SharedPreferences.Editor editor = prefs.edit();
		// Each call commits on its own, so updateConfig with n entries makes n separate writes.
		editor.putString(key, value);
		editor.commit();
	}
}
