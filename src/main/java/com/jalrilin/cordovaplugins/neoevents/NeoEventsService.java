/*
 * Runs a background service that watches the accelerometer for fall-level forces and registers
 * broadcast receivers for connectivity, power, screen, package and other system events.
 * onStartCommand attaches the accelerometer listener only when the events_interception_enabled
 * parameter is true, and otherwise stops the service. A broadcast on the MAN_FALLEN.CHANGED action
 * can attach or detach the same listener later. When a reading's magnitude passes the configured
 * FORCE_FALLENMAN threshold and falls are enabled, it opens PopUpActivity with the MAN_FALLEN
 * event code. onDestroy detaches the listener and all three receivers.
 */
package com.jalrilin.cordovaplugins.neoevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.IBinder;

import app.util.AppLogger;
import app.util.EventsConfig;
import app.util.NeoBaseService;

public class NeoEventsService extends NeoBaseService {
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Built in onCreate and read on every sensor event for the fall switch and the fall threshold.
	 */
	private EventsConfig config;

	private NeoEventsReceiver panicReceiver;
	private NeoEventsReceiver packageReceiver;
	/**
	 * Set true at the end of onCreate and false in onDestroy; onCreate checks it so it can
	 * unregister receivers before registering them again.
	 */
	public boolean isRegistered;

	/**
	 * One listener object is shared: onStartCommand, stateReceiver and onDestroy all register or
	 * unregister this same reference, so each unregister call removes whatever registration came
	 * before.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {

		// The threshold is parsed from config text on every call, so a non-numeric value throws
		// NumberFormatException out of the sensor callback. Example: readings (0, 0, 30) give a
		// magnitude of 30, which passes a threshold of 25 but not one of 30, because the test is
		// strict.
		private boolean isAboveFallThreshold(SensorEvent event, double accelerationSquareRoot) {
			final int fallThreshold = Integer.parseInt(config.getValue("FORCE_FALLENMAN"));

			return accelerationSquareRoot > fallThreshold;

		}

		// Takes the Euclidean norm of the three axes in m/s². Gravity is included, so a device at
		// rest reads about 9.8. For example, (3, 4, 12) gives 13.
		private void checkFall(SensorEvent event) {
			// Aceleración total componente XYZ
			double force = Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2)
					+ Math.pow(event.values[2], 2));

			// All three conditions must hold. Short-circuit order means the threshold is parsed
			// only when interception and the FALLENMAN switch are both true.
			if (Boolean.parseBoolean(configurationManager.getParameter("events_interception_enabled"))
					&& Boolean.parseBoolean(config.getValue("FALLENMAN")) && isAboveFallThreshold(event, force)) {

				AppLogger.logInfo("NeoEventsService", "Hombre ca\u00c3\u00addo", "events_bugsnag_api_key");

				Intent dialogIntent = new Intent(getApplicationContext(), PopUpActivity.class);
				// NEW_TASK is needed to start an activity from a service context, which has no
				// task of its own.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// PopUpActivity compares this code to choose the fall texts and the TIME_FALLENMAN
				// countdown; any other code gets the tilt texts and a 30 s wait.
				dialogIntent.putExtra("eventCode", "com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN");
				getApplicationContext().startActivity(dialogIntent);
			}

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			checkFall(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Toggles fall detection at runtime from broadcasts that carry an 'action' extra: 'open', in
	 * any case, attaches the listener again, and any other value detaches it.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The toggle runs on a new thread for each broadcast. A missing extras bundle or
			// 'action' key therefore throws on that thread, not in onReceive.
			Thread toggleListenerThread = new Thread() {
				public void run() {
					if (intent.getExtras().getString("action").equalsIgnoreCase("open")) {
						AppLogger.logInfo("NeoEventsService", "receiver - activate", "events_bugsnag_api_key");
						// Unregistering first means a repeated 'open' always starts from no
						// registration before attaching at the fastest rate.
						sensorManager.unregisterListener(accelerometerListener);
						sensorManager.registerListener(accelerometerListener, accelerometer,
								SensorManager.SENSOR_DELAY_FASTEST);
					} else {
						AppLogger.logInfo("NeoEventsService", "receiver - deactivate", "events_bugsnag_api_key");
						sensorManager.unregisterListener(accelerometerListener);
					}
				}
			};
			toggleListenerThread.start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		config = new EventsConfig(getApplicationContext());

		// Filtros de los Eventos
		if (isRegistered) {
			getApplicationContext().unregisterReceiver(stateReceiver);
		}
		// Registered on the application context, so onDestroy must unregister it from that same
		// context.
		getApplicationContext().registerReceiver(stateReceiver,
				new IntentFilter("com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN.CHANGED"));

		// Two separate receiver instances let each filter be unregistered on its own.
		panicReceiver = new NeoEventsReceiver();
		packageReceiver = new NeoEventsReceiver();

		// Conexion - Desconexion Alert

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		// Panic Button - Disp Unavailable Alert
		filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction(Intent.ACTION_REBOOT);
		filter.addAction(Intent.ACTION_CAMERA_BUTTON);
		filter.addAction(Intent.ACTION_TIME_CHANGED);

		// Screen On
		filter.addAction(Intent.ACTION_SCREEN_ON);

		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		if (isRegistered) {
			getApplicationContext().unregisterReceiver(panicReceiver);
		}
		getApplicationContext().registerReceiver(panicReceiver, filter);

		// ACTION_PACKAGE_CHANGED
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");

		if (isRegistered) {
			getApplicationContext().unregisterReceiver(packageReceiver);
		}
		getApplicationContext().registerReceiver(packageReceiver, packageFilter);

		// Tells a later onCreate to unregister before registering again.
		isRegistered = true;

	}

	@Override
	public void onDestroy() {

		try {
			AppLogger.logInfo("NeoEventsService", "onDestroy", "events_bugsnag_api_key");
			// All unregister calls sit inside this null check, so if onCreate never set
			// sensorManager, nothing is unregistered.
			if (sensorManager != null) {
				AppLogger.logInfo("NeoEventsService", "onDestroy: cerramos listener del aceler\u00c3\u00b3metro",
						"events_bugsnag_api_key");
				sensorManager.unregisterListener(accelerometerListener);

				if (stateReceiver != null) {
					getApplicationContext().unregisterReceiver(stateReceiver);
				}
				if (panicReceiver != null) {
					getApplicationContext().unregisterReceiver(panicReceiver);
				}
				if (packageReceiver != null) {
					getApplicationContext().unregisterReceiver(packageReceiver);
				}
				isRegistered = false;
			}
		} catch (Exception e) {
			// Any exception, such as an IllegalArgumentException from unregistering a receiver
			// that is not registered, is logged here and not passed on, so the remaining teardown
			// steps in the try are skipped.
			AppLogger.logErrorWithStack("NeoEventsService", "onDestroy - Exception: " + e.getMessage(), e,
					"events_bugsnag_api_key");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only; returning null refuses binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startStatus;
		try {
			AppLogger.logInfo("NeoEventsService", "onStartCommand", "events_bugsnag_api_key");
			// The parameter is read on every start. parseBoolean returns false for null or for any
			// text other than 'true' in any case, so a missing setting stops the service.
			if (Boolean.parseBoolean(configurationManager.getParameter("events_interception_enabled"))) {
				AppLogger.logInfo("NeoEventsService", "onStartCommand - Servicio iniciado", "events_bugsnag_api_key");
				// Uses the same detach-then-attach pair as the state receiver, applied on each
				// start command.
				sensorManager.unregisterListener(accelerometerListener);
				sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
				// START_STICKY asks the system to recreate the service after it is killed, which
				// runs this check again.
				startStatus = START_STICKY;
			} else {
				AppLogger.logInfo("NeoEventsService", "onStartCommand - Servicio no iniciado", "events_bugsnag_api_key");
				startStatus = START_NOT_STICKY;
				stopSelf();
			}
		} catch (Exception e) {
			// On any exception the start is reported as not sticky, so the system will not
			// recreate the service after it is killed.
			startStatus = START_NOT_STICKY;
			AppLogger.logInfo("NeoEventsService - onStartCommand - ", "Exception: " + e.getMessage(),
					"events_bugsnag_api_key");
		}
		return startStatus;
	}
}
