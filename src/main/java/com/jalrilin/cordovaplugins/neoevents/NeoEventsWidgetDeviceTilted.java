/*
 * A widget that arms or disarms tilt detection: three taps within five seconds flip a static
 * enabled flag, send an enable or disable event, redraw the button, and attach or detach an
 * accelerometer listener. While armed, the listener keeps a sliding window of up to 500 readings.
 * When their average shows the device lying flat, with gravity mostly on Z, it opens PopUpActivity
 * with the DEVICE_TILTED code and clears the window. Sampling pauses while PopUpActivity's
 * is_alert_dialog_open preference is true.
 */
package com.jalrilin.cordovaplugins.neoevents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalrilin.wtmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.AppLogger;
import app.util.ConfigurationManager;
import app.util.Event;
import app.util.EventParser;
import app.util.EventsConfig;
import app.util.TiltSample;

public class NeoEventsWidgetDeviceTilted extends AppWidgetProvider {
	private static final String ACTION_WIDGET = "ACTION_WIDGET";
	private static int tapCount = 0;
	private static long firstTapTime = 0;
	private static long lastTapTime = 0;
	/**
	 * Shared across provider instances. The listener reads it through isTiltEnabled() on every
	 * reading, so clearing it stops sampling even while the listener is still attached.
	 */
	private static boolean isTiltEnabled = false;
	// Android makes a new provider for each broadcast, so the listener to remove is kept here.
	private static SensorEventListener registeredTiltListener;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private EventsConfig config;
	private ConfigurationManager settings;
	/**
	 * Set in onReceive before any listener is registered; the listener reaches it through
	 * getContext to read preferences and start the popup.
	 */
	private Context context;

	/**
	 * Window size in readings; the time span it covers depends on the device's fastest sensor
	 * rate.
	 */
	private final int maxSamples = 500;
	/**
	 * Created lazily on the first accepted reading and held by the provider instance whose
	 * listener was registered.
	 */
	public List<TiltSample> samples = null;

	private SensorEventListener tiltListener = new SensorEventListener() {

		// Returns false until the window is full, so at least 500 readings must arrive after
		// arming or after a clear.
		private boolean isTilted() {
			if (samples.size() >= maxSamples) {
				float averageX = 0;
				float averageY = 0;
				float averageZ = 0;

				for (int i = 0; i < samples.size(); i++) {
					averageX = averageX + samples.get(i).x;
					averageY = averageY + samples.get(i).y;
					averageZ = averageZ + samples.get(i).z;
				}

				averageX = averageX / samples.size();
				averageY = averageY / samples.size();
				averageZ = averageZ / samples.size();

				// Flat-lying test in m/s²: mean X and Y within ±3 and mean Z magnitude above 6.
				// Example: averages (0.5, -1.2, 9.7) pass, while an upright phone at (0.2, 9.6,
				// 1.0) fails on Y.
				if (Math.abs(averageX) < 3 && Math.abs(averageY) < 3 && Math.abs(averageZ) > 6)
					return true;
				else
					return false;

			} else
				return false;
		}

		private void onSample(SensorEvent event) {
			// Read on every reading, so sampling resumes as soon as PopUpActivity clears the flag.
			SharedPreferences sharedPref = context.getSharedPreferences("com.jalrilin.cordovaplugins.neoevents",
					Context.MODE_PRIVATE);

			// Read the preference
			boolean isDialogOpen = sharedPref.getBoolean("is_alert_dialog_open", false);

			boolean tiltEnabled = isTiltEnabled();
			if (tiltEnabled && !isDialogOpen) {

				// A null list is only created in this branch; the add below still runs for this
				// same reading.
				if (samples == null)
					samples = new ArrayList<TiltSample>();

				else if (samples.size() >= maxSamples) {
					// Dropping the oldest reading before adding keeps the size at 500 once full;
					// remove(0) on an ArrayList shifts every remaining element.
					samples.remove(0);
				}

				samples.add(new TiltSample(event.values[0], event.values[1], event.values[2]));

				if (isTilted()) {

					AppLogger.logInfo("NeoEventsService", "P\u00ef\u00bf\u00bdrdida de verticalidad", "events_bugsnag_api_key");

					// getContext returns the context that onReceive stored on this same provider
					// instance.
					Intent dialogIntent = new Intent(getContext(NeoEventsWidgetDeviceTilted.this), PopUpActivity.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("eventCode", "com.jalrilin.cordovaplugins.neoevents.DEVICE_TILTED");
					getContext(NeoEventsWidgetDeviceTilted.this).startActivity(dialogIntent);

					// Removemos y limpiamos la muestras porque alcanzo el umbral
					samples.clear();
				}
			}

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			onSample(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Public accessor for whether tilt detection is armed; the listener uses it for its
	 * per-reading check.
	 */
	public static boolean isTiltEnabled() {
		return isTiltEnabled;
	}

	public static Context getContext(NeoEventsWidgetDeviceTilted receiver) {
		return receiver.context;
	}

	/**
	 * Redraws this provider's widget with the image and caption for the current flag. onReceive
	 * calls it before flipping the flag, so it reads the value from before the tap.
	 */
	private void updateWidgetViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetdevicetilted);
		ComponentName neoEventsWidgetDeviceTilt = new ComponentName(context, NeoEventsWidgetDeviceTilted.class);

		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(neoEventsWidgetDeviceTilt);

		// Only the first placed instance is updated; an empty array, with no widget placed, throws
		// ArrayIndexOutOfBoundsException.
		int widgetId = appWidgetIds[0];

		if (isTiltEnabled == false) {
			views.setImageViewResource(R.id.tvWidget2, R.drawable.devicetilted_enable_button);
			String state = context.getResources().getString(R.string.events_widget_lossverticality) + "\n"
					+ context.getResources().getString(R.string.events_widget_lossverticality_enable);
			views.setTextViewText(R.id.lossVerticalityText, state);
		} else {
			views.setImageViewResource(R.id.tvWidget2, R.drawable.devicetilted_button);
			String state = context.getResources().getString(R.string.events_widget_lossverticality) + "\n"
					+ context.getResources().getString(R.string.events_widget_lossverticality_disable);
			views.setTextViewText(R.id.lossVerticalityText, state);
		}
		// A whole update replaces the views the widget had, so the button's tap action is set again.
		views.setOnClickPendingIntent(R.id.tvWidget2, widgetPendingIntent(context));

		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);

	}

	private void sendDisableAlert(Context context, Intent intent) {
		EventParser eventParser = new EventParser(context, intent);
		Event tiltEvent = new Event(new Date(), "Alerta seguridad",
				"Se ha desactivado la condici&oacute;n de verticalidad", "DEVICE_TILTED_DISABLE");
		eventParser.sendEvent(tiltEvent, true);
	}

	private void sendEnableAlert(Context context, Intent intent) {
		EventParser eventParser = new EventParser(context, intent);
		Event tiltEvent = new Event(new Date(), "Alerta seguridad",
				"Se ha activado la condici&oacute;n de verticalidad", "DEVICE_TILTED_ENABLE");
		eventParser.sendEvent(tiltEvent, true);
	}

	private static PendingIntent widgetPendingIntent(Context context) {
		Intent intent = new Intent(context, NeoEventsWidgetDeviceTilted.class);
		intent.setAction(ACTION_WIDGET);

		PendingIntent pendingIntent;
		// Android 12 (API S) and later require an explicit mutability flag, so the tap intent is
		// built immutable there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	/**
	 * Binds only the tap action; the image and caption come from the layout until the first arm or
	 * disarm redraws them.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetdevicetilted);

		views.setOnClickPendingIntent(R.id.tvWidget2, widgetPendingIntent(context));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// A fresh provider is built for each broadcast, so this block runs every time and binds
		// this instance's sensor handles and context.
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			config = new EventsConfig(context);
			this.context = context;
		}
		String stMsg1 = "";
		String stMsg2 = "";
		String stMsg3 = "";
		if (ACTION_WIDGET.equals(intent.getAction())) {

			// Texts are picked from the state before this tap, so all three toasts describe the
			// action the third tap will take.
			if (!isTiltEnabled) {
				stMsg1 = context.getResources().getString(R.string.events_widget_message1_enable_devicetilted);
				stMsg2 = context.getResources().getString(R.string.events_widget_message2_enable_devicetilted);
				stMsg3 = context.getResources().getString(R.string.events_widget_message3_enable_devicetilted);
			} else {
				stMsg1 = context.getResources().getString(R.string.events_widget_message1_disable_devicetilted);
				stMsg2 = context.getResources().getString(R.string.events_widget_message2_disable_devicetilted);
				stMsg3 = context.getResources().getString(R.string.events_widget_message3_disable_devicetilted);
			}

			if (firstTapTime != 0 && System.currentTimeMillis() - firstTapTime > 5 * 1000) { // Reseteado
																								// la
																								// cuenta
																								// si
																								// pasaron
																								// mas
																								// de
																								// 5
																								// segundos
				tapCount = 0;
			}

			tapCount++;

			if (tapCount == 1) {
				firstTapTime = System.currentTimeMillis();

				Toast.makeText(context, stMsg1, Toast.LENGTH_LONG).show();
			} else if (tapCount == 2) {

				Toast.makeText(context, stMsg2, Toast.LENGTH_LONG).show();
			} else if (tapCount == 3) {
				lastTapTime = System.currentTimeMillis();
				if (lastTapTime - firstTapTime < 5 * 1000) { // n veces en 5 segundos
					// Enviamos la alerta

					Toast.makeText(context, stMsg3, Toast.LENGTH_LONG).show();

					if (!isTiltEnabled) {

						// Removes the listener stored by an earlier provider instance, because
						// this instance's tiltListener is a different object.
						sensorManager.unregisterListener(registeredTiltListener);
						sensorManager.registerListener(tiltListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
						// Stored statically so that the disarming tap, handled by another provider
						// instance, can unregister this exact listener.
						registeredTiltListener = tiltListener;
						sendEnableAlert(context, intent);
						updateWidgetViews(context);
						// Flipped after the alert and the redraw, so both of those still see the
						// previous state.
						isTiltEnabled = true;
					} else {
						sensorManager.unregisterListener(registeredTiltListener);
						sendDisableAlert(context, intent);
						updateWidgetViews(context);
						isTiltEnabled = false;
						if (samples != null) {
							samples.clear();
						}
					}

				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Same interception check as the panic widget: a false or missing setting leaves the tap
		// unbound.
		ConfigurationManager settingsLocal = new ConfigurationManager(context);
		boolean interceptionEnabled = Boolean.valueOf(settingsLocal.getParameter("events_interception_enabled"));

		// Only activate if the interception is enabled in the settings
		if (interceptionEnabled) {
			for (int appWidgetId : appWidgetIds) {
				updateWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}
}
