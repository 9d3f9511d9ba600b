/*
 * Runs a location service that can post a foreground notification, asks the platform for fixes
 * from the network and fused providers (and GPS when configured), throttles each provider's fixes
 * by time and stores the accepted ones through PositionStore. onStartCommand checks the
 * locator_enabled and locator_activated settings, records this instance's hash under
 * current_service_location, schedules an exact alarm to NeoAlarmLocation ten seconds ahead, and
 * registers the listener in distance or time mode. The location manager's hash and the idle
 * receiver's hash are also written to configuration, and a callback whose own hash no longer
 * matches the stored one detaches itself. Time mode starts with a 1 s interval and switches to
 * locator_min_time after the first callback. A doze and power-save broadcast receiver re-registers
 * the listener while the device is idle.
 */
package com.jalrilin.cordovaplugins.neolocator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.jalrilin.wtmobile.MainActivity;
import com.jalrilin.wtmobile.R;

import app.util.AppLogger;
import app.util.DeviceStatus;
import app.util.NeoBaseService;
import app.util.Position;
import app.util.PositionStore;
import app.util.UtilManager;

public class NeoLocationService extends NeoBaseService implements LocationListener {
    public static final int LOCATION_INTERVAL_MS = 15000;
    public static final int LONG_INTERVAL_MS = 1000 * 60;
    public static final int MIN_DISTANCE_M = 5;
    public static final boolean ENABLED_DEFAULT = true;
    public static final int NETWORK_INTERVAL_MS = 2000;
    /**
     * Cap on the partial wake locks taken in onCreate and in the idle receiver: 30 000 ms, so the
     * system drops them after 30 s even if no release runs.
     */
    public static final int WAKE_LOCK_TIMEOUT_MS = 1000 * 30;

    /**
     * Shared by every instance in the process and created once in launchLocationListener. Its hash
     * is written to current_location_manager, and isLocationAllowed compares against that value.
     */
    private static LocationManager locationManager = null;
    /**
     * Created lazily in onCreate only when still null, so later service instances reuse the first
     * store.
     */
    private static PositionStore positionStore = null;

    /**
     * Records whether startForeground is currently in effect, so the start and stop helpers know
     * which transition applies.
     */
    public enum ServiceMode {
        FOREGROUND,
        BACKGROUND
    }

    private AlarmManager alarmManager;
    private ServiceMode mode;

    /**
     * Fix times in epoch milliseconds of the last accepted fix per provider. Zero means no fix has
     * been accepted yet, so the first fix skips the spacing checks.
     */
    private long lastNetworkTime = 0;
    private long lastGpsTime = 0;
    private long lastFusedTime = 0;
    /**
     * Stays true until the first location callback. While it is true, startTimeListener asks for a
     * 1000 ms interval instead of the configured one.
     */
    private boolean isFirstLaunch = true;
    private BroadcastReceiver idleModeReceiver;
    /**
     * Set once registration succeeds. It is never reset, so after the first registration
     * registerIdleReceiver returns early.
     */
    private boolean idleReceiverRegistered;

    /**
     * Taken in onCreate for at most WAKE_LOCK_TIMEOUT_MS and released in onDestroy if it is still
     * held.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Serialises onLocationChanged, so the per-provider timestamps and the isFirstLaunch switch
     * are never updated by two callbacks at once.
     */
    public Object locationLock = new Object();
    private static Location lastLocation;

    /**
     * Decides whether a fix is stored. It rejects the fix if this manager's hash differs from the
     * recorded one, then applies per-provider spacing, then the foreground-only rule. Example in
     * time mode with locator_min_time 60000 and the last GPS fix at 100000: a fix at 131000 passes
     * the 30 000 ms gap (130000 < 131000) but fails 131000 < 160000, so it is rejected. A fix at
     * 160000 passes both checks and becomes lastGpsTime.
     */
    private boolean isLocationAllowed(Location location) {
        SharedPreferences prefs = this.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
        // parseBoolean yields false for null or for any text other than "true" in any case, so a
        // missing parameter turns the foreground-only rule off.
        boolean checkOnlyForeground = Boolean.parseBoolean(configurationManager.getParameter("locator_only_foreground"));
        // A missing key defaults to the empty string, so the app counts as not in the foreground
        // until the flag is written as "true".
        boolean isForeground = prefs.getString("isForeground", "").equals("true");
        boolean allow = true;

        // Throws NumberFormatException when the parameter is absent or not numeric.
        // onLocationChanged catches it, and the fix is then neither stored nor counted.
        long currentLocationManager = Long.parseLong(configurationManager.getParameter("current_location_manager"));
        long currentLocationManagerCompare = locationManager.hashCode();
        boolean isProcessed = (currentLocationManager == currentLocationManagerCompare);
        AppLogger.logToFile("NeoLocationService", "onLocationChanged, LM = " + String.valueOf(currentLocationManagerCompare) + ", current LM = " + String.valueOf(currentLocationManager) + " - " + isProcessed + " - " + "provider: " + location.getProvider(), "locator_bugsnag_api_key");

        // A mismatch means this listener is attached to a manager that is not the recorded one. It
        // removes its own updates so it stops receiving fixes.
        if (!isProcessed) {
            if (locationManager != null) {
                AppLogger.logToFile("NeoLocationService", "checkAllowSaveLocation: cerramos listener de localizacion", "locator_bugsnag_api_key");
                locationManager.removeUpdates(this);
            }
            return false;
        }

        long currentMinTime;
        // Distance mode uses a 2 s floor between fixes from one provider; every other mode value
        // gets 30 s.
        if ((configurationManager.getParameter("locator_location_mode").compareToIgnoreCase("DISTANCE")) == 0) {
            currentMinTime = 2000;
        } else {
            currentMinTime = 30000;
        }

        // The three provider branches run the same two checks on their own timestamp. A fix from
        // any other provider skips spacing entirely.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (lastNetworkTime != 0) {
                long earliestAllowedTime = lastNetworkTime + currentMinTime;
                long fixTime = location.getTime();
                AppLogger.logToFile("NeoLocationService", "onLocationChanged, network - diffTimePositions= " + currentMinTime + ", " + earliestAllowedTime + " < " + fixTime + " -> " + (earliestAllowedTime < fixTime), "locator_bugsnag_api_key");
                // The comparison is >=, so a fix exactly currentMinTime after the previous one is
                // still too early.
                if ((earliestAllowedTime >= fixTime)) return false;
            }

            // Only outside distance mode does the configured minimum time add a second, usually
            // wider, gap on top of the 30 s floor.
            if ((lastNetworkTime != 0) && (configurationManager.getParameter("locator_location_mode").compareToIgnoreCase("DISTANCE") != 0)) {
                long currentLocatorMinTime = Long.parseLong(configurationManager.getParameter("locator_min_time"));
                if (location.getTime() < lastNetworkTime + currentLocatorMinTime) return false;
            }

            // The timestamp moves forward only after both gaps pass, so rejected fixes do not push
            // the window.
            lastNetworkTime = location.getTime();
        } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            if (lastGpsTime != 0) {
                long earliestAllowedTime = lastGpsTime + currentMinTime;
                long fixTime = location.getTime();
                AppLogger.logToFile("NeoLocationService", "onLocationChanged, gps - diffTimePositions= " + currentMinTime + ", " + earliestAllowedTime + " < " + fixTime + " -> " + (earliestAllowedTime < fixTime), "locator_bugsnag_api_key");
                if ((earliestAllowedTime >= fixTime)) return false;
            }

            if ((lastGpsTime != 0) && (configurationManager.getParameter("locator_location_mode").compareToIgnoreCase("DISTANCE") != 0)) {
                long currentLocatorMinTime = Long.parseLong(configurationManager.getParameter("locator_min_time"));
                if (location.getTime() < lastGpsTime + currentLocatorMinTime) return false;
            }

            lastGpsTime = location.getTime();
        }
        else if (location.getProvider().equals(LocationManager.FUSED_PROVIDER)) {
            if (lastFusedTime != 0) {
                long earliestAllowedTime = lastFusedTime + currentMinTime;
                long fixTime = location.getTime();
                AppLogger.logToFile("NeoLocationService", "onLocationChanged, fused - diffTimePositions= " + currentMinTime + ", " + earliestAllowedTime + " < " + fixTime + " -> " + (earliestAllowedTime < fixTime), "locator_bugsnag_api_key");
                if ((earliestAllowedTime >= fixTime)) return false;
            }

            if ((lastFusedTime != 0) && (configurationManager.getParameter("locator_location_mode").compareToIgnoreCase("DISTANCE") != 0)) {
                long currentLocatorMinTime = Long.parseLong(configurationManager.getParameter("locator_min_time"));
                if (location.getTime() < lastFusedTime + currentLocatorMinTime) return false;
            }

            lastFusedTime = location.getTime();
        }

        // This runs after the timestamp has been recorded. A fix turned away only because the app
        // is in the background still resets that provider's spacing window.
        if (checkOnlyForeground && !isForeground)
            allow = false;

        return allow;
    }

    /**
     * Posts the foreground notification again only if the mode was dropped to BACKGROUND; in
     * FOREGROUND it does nothing.
     */
    private void restartForegroundIfBackground() {
        if (mode == ServiceMode.BACKGROUND) {
            startForegroundNotification();
        }
    }

    /**
     * Acts only in FOREGROUND mode, so repeated calls do nothing. stopForeground(true) also
     * removes the notification.
     */
    private void stopForegroundNotification() {
        if (mode == ServiceMode.FOREGROUND) {
            AppLogger.logToFile("NeoLocationService", "foregroundStop - set BACKGROUND", "locator_bugsnag_api_key");
            mode = ServiceMode.BACKGROUND;
            stopForeground(true);
        }
    }

    /**
     * Enters the foreground state with a silent notification. Its text comes from the stored
     * locator_text_notification_bg preference and falls back to the bundled string when that
     * preference is empty or missing. From API 26 it uses a notification channel and notification
     * id 1; older versions use NotificationCompat with id 10 and a tap action that opens
     * MainActivity.
     */
    private void startForegroundNotification() {
        AppLogger.logToFile("NeoLocationService", "foregroundStart - set FOREGROUND", "locator_bugsnag_api_key");
        mode = ServiceMode.FOREGROUND;
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
        String text_notification_fg = prefs.getString("locator_text_notification_bg", "");
        // The empty-string default also covers a missing key, so the resource text is used in both
        // cases.
        if (text_notification_fg.equals("")) text_notification_fg = getResources().getString(R.string.text_notification_foreground);

        final int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            // Sound, lights and vibration are switched off on the channel itself, because from API
            // 26 those settings belong to the channel, not to each notification.
            NotificationChannel chan = new NotificationChannel("com.jalrilin.cordovaplugins.neolocator.ANDROID", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setSound(null, null);
            chan.enableLights(false);
            chan.enableVibration(false);

            Notification notification = new Notification.Builder(this, "com.jalrilin.cordovaplugins.neolocator.ANDROID")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(0x9BDE)
                    .setTicker(getResources().getString(R.string.ticker_notification_foreground))
                    .setContentText(text_notification_fg)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setChannelId("com.jalrilin.cordovaplugins.neolocator.ANDROID")
                    .build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
            // From API 29 the three-argument form declares the location foreground-service type
            // for this notification.
            if (apiVersion >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        } else {
            Notification notification;
            // The launcher action and category make a tap on the notification open MainActivity
            // the way the home-screen icon does.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.title_notification_foreground))
                    .setTicker(getResources().getString(R.string.ticker_notification_foreground))
                    .setContentText(text_notification_fg)
                    .setContentIntent(intent)
                    .setOngoing(true).build();
            startForeground(10, notification);
        }
    }

    /**
     * Removes any current registration and registers again in distance or time mode. It is called
     * from onStartCommand, again after the first fix, and from the idle receiver, so it must be
     * safe to repeat.
     */
    private void launchLocationListener() {
        AppLogger.logToFile("NeoLocationService", "launchLocationListener - LOCATOR_LOCATION_MODE: " + configurationManager.getParameter("locator_location_mode") + " - isFirstLaunch: " + isFirstLaunch, "locator_bugsnag_api_key");
        if (locationManager == null) {
            AppLogger.logToFile("NeoLocationService", "launchLocationListener - LM == null", "locator_bugsnag_api_key");
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            // The hash is recorded only when the shared manager is first fetched, so later
            // instances in the same process keep matching it in isLocationAllowed.
            configurationManager.setParameter("current_location_manager", String.valueOf(locationManager.hashCode()));
        } else {
            AppLogger.logToFile("NeoLocationService", "launchLocationListener - LM != null", "locator_bugsnag_api_key");
        }

        // Clearing old requests first keeps this listener from holding several registrations with
        // different intervals after each relaunch.
        locationManager.removeUpdates(this);
        if (configurationManager.getParameter("locator_location_mode").compareToIgnoreCase("DISTANCE") == 0) {
            startDistanceListener();
        } else {
            startTimeListener();
        }
    }

    /**
     * Mode is set to BACKGROUND on every call, before the already-registered check. Below API 23
     * nothing else happens, because the idle-mode broadcast only exists from API 23.
     */
    private void registerIdleReceiver() {
        mode = ServiceMode.BACKGROUND;
        if (idleReceiverRegistered) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppLogger.logToFile("NeoLocationService", "activeRegisterReceiverModeIdle", "locator_bugsnag_api_key");
            try {
                // A receiver object left from an earlier attempt is unregistered before a new one
                // replaces the field.
                if (idleModeReceiver != null) {
                    AppLogger.logToFile("NeoLocationService", "registerReceiverModeIdle - unRegisterReceiverModeIdle", "locator_bugsnag_api_key");
                    getApplicationContext().unregisterReceiver(idleModeReceiver);
                }

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                // Each broadcast takes a 30 s partial wake lock so the work can finish. In doze or
                // power-save mode, with the locator enabled and activated, it wakes a locked
                // screen and registers the listener again.
                idleModeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        PowerManager.WakeLock wakeLock = null;
                        try {
                            long currentReceiveModeIdleLocation = Long.parseLong(configurationManager.getParameter("current_receive_mode_idle_location"));
                            AppLogger.logToFile("NeoIdleModeReceiver", "onReceive - hashCode: " + this.hashCode() + " - currentReceiveModeIdleLocation: " + currentReceiveModeIdleLocation + " - time: " + System.currentTimeMillis(), "locator_bugsnag_api_key");
                            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            String tag = "NeoLocationService:TimeTickWakeLog";
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
                            // A receiver whose hash no longer matches the stored one is stale and removes itself
                            boolean isProcessed = (currentReceiveModeIdleLocation == this.hashCode());
                            if (!isProcessed) {
                                AppLogger.logToFile("NeoIdleModeReceiver", "registerReceiverModeIdle zombie, lo quitamos", "locator_bugsnag_api_key");
                                context.unregisterReceiver(this);
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                return;
                            }

                            // Doze is checked before power save, so a device in both states takes
                            // the doze branch. The interactive and other states are only logged.
                            if (powerManager.isDeviceIdleMode()) {
                                AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: doze mode", "locator_bugsnag_api_key");
                                boolean isLocatorEnabled = Boolean.valueOf(configurationManager.getParameter("locator_enabled"));
                                // isLocatorActivated already includes isLocatorEnabled, so the
                                // test below is true only when both parameters read "true".
                                boolean isLocatorActivated = isLocatorEnabled && Boolean.valueOf(configurationManager.getParameter("locator_activated"));
                                if (isLocatorEnabled && isLocatorActivated) {
                                    AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: doze mode - LOCATOR ENABLED", "locator_bugsnag_api_key");
                                    wakeScreenIfLocked();
                                    launchLocationListener();
                                } else {
                                    AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: doze mode - LOCATOR DISABLED", "locator_bugsnag_api_key");
                                }
                            } else if (powerManager.isPowerSaveMode()) {
                                AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: power save mode", "locator_bugsnag_api_key");
                                boolean isLocatorEnabled = Boolean.valueOf(configurationManager.getParameter("locator_enabled"));
                                boolean isLocatorActivated = isLocatorEnabled && Boolean.valueOf(configurationManager.getParameter("locator_activated"));
                                if (isLocatorEnabled && isLocatorActivated) {
                                    AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: power save mode - LOCATOR ENABLED", "locator_bugsnag_api_key");
                                    wakeScreenIfLocked();
                                    launchLocationListener();
                                } else {
                                    AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: power save mode - LOCATOR DISABLED", "locator_bugsnag_api_key");
                                }
                            } else if (powerManager.isInteractive()) {
                                AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: interactive mode", "locator_bugsnag_api_key");
                            } else {
                                AppLogger.logToFile("NeoIdleModeReceiver", "Power manager: other mode", "locator_bugsnag_api_key");
                            }

                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        } catch (Exception ex) {
                            AppLogger.logToFile("NeoIdleModeReceiver", "Exception: " + ex.getMessage(), "locator_bugsnag_api_key");
                            ex.printStackTrace();
                            try {
                                wakeScreenIfLocked();
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                            } catch (Exception ex2) {
                                AppLogger.logToFile("NeoIdleModeReceiver - ReleaseWakeLock - ", "Exception: " + ex2.getMessage(), "locator_bugsnag_api_key");
                            }
                        }
                    }
                };

                // Registered on the application context, and unregisterIdleReceiver uses the same
                // context, so the pairing must stay the same.
                getApplicationContext().registerReceiver(idleModeReceiver, intentFilter);
                this.idleReceiverRegistered = true;
                // Stored after registration. From then on, only this receiver object passes the
                // hash check in onReceive.
                configurationManager.setParameter("current_receive_mode_idle_location", String.valueOf(idleModeReceiver.hashCode()));
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("NeoLocationService", "activeRegisterReceiverModeIdle - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            }
        }
    }

    /**
     * Schedules one exact broadcast to NeoAlarmLocation, ten seconds from now, carrying the
     * recorded service hash as a long extra. From API 31 the PendingIntent must state its
     * mutability, hence FLAG_IMMUTABLE there. FLAG_UPDATE_CURRENT updates the extras of a
     * PendingIntent that already exists.
     */
    private void startAlarm() {
        AppLogger.logToFile("NeoLocationService", "startAlarm", "locator_bugsnag_api_key");

        Intent alarmIntent = new Intent(getApplicationContext(), NeoAlarmLocation.class);
        alarmIntent.setAction("com.jalrilin.cordovaplugins.alarmlocation");
        alarmIntent.putExtra("currentServiceLocation", Long.parseLong(configurationManager.getParameter("current_service_location")));
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(getApplicationContext().ALARM_SERVICE);

        // PendingIntent matching ignores extras, so this cancels any earlier alarm with the same
        // action, target and request code 0 before the new one is set.
        alarmManager.cancel(alarmPendingIntent);
        // 10000 ms, which the log line below prints as 10 seconds.
        long alarmDelayMs = Long.parseLong("10000");
        // setExactAndAllowWhileIdle (API 23+) still fires during doze; older versions fall back to
        // setExact. RTC_WAKEUP wakes the device at that wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmDelayMs, alarmPendingIntent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmDelayMs, alarmPendingIntent);
        AppLogger.logToFile("NeoLocationService", "Starting alarm in " + alarmDelayMs / 1000 + " segundos", "locator_bugsnag_api_key");
    }

    /**
     * Distance mode asks for a minimum time of 0 and the configured locator_min_distance in
     * metres. GPS is added only when the provider setting equals "gps" in any case; network and
     * fused are always requested.
     */
    private void startDistanceListener() {
        AppLogger.logToFile("NeoLocationService", "startDistanceListener - LOCATOR_LOCATION_MODE: " + configurationManager.getParameter("locator_location_mode"), "locator_bugsnag_api_key");
        long currentLocatorMinDistance = Long.parseLong(configurationManager.getParameter("locator_min_distance"));

        AppLogger.logToFile("NeoLocationService", "startDistanceListener - Lanzamos timer de localizacion por distancia: " + String.valueOf(currentLocatorMinDistance) + " m.", "locator_bugsnag_api_key");
        if ((configurationManager.getParameter("locator_location_provider").compareToIgnoreCase("gps")) == 0) {
            AppLogger.logToFile("NeoLocationService", "startDistanceListener - Lanzamos locationManager GPS", "locator_bugsnag_api_key");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, currentLocatorMinDistance, this);
        }

        AppLogger.logToFile("NeoLocationService", "startDistanceListener - Lanzamos locationManager NETWORK", "locator_bugsnag_api_key");
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, currentLocatorMinDistance, this);

        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 0, currentLocatorMinDistance, this);
    }

    /**
     * Records this instance's hash as the current service before scheduling the alarm, so the
     * alarm's extra carries the new value.
     */
    private void startTask() {
        AppLogger.logToFile("NeoLocationService", "startTask: " + System.currentTimeMillis(), "locator_bugsnag_api_key");
        configurationManager.setParameter("current_service_location", String.valueOf(this.hashCode()));
        AppLogger.logToFile("NeoLocationService", "startTask - current service location: " + Long.parseLong(configurationManager.getParameter("current_service_location")), "locator_bugsnag_api_key");
        startAlarm();
    }

    /**
     * Time mode asks for minimum distance 0. The interval is 1000 ms until the first callback, to
     * get a quick first fix, and locator_min_time after that. Provider selection matches
     * startDistanceListener.
     */
    private void startTimeListener() {
        AppLogger.logToFile("NeoLocationService", "startTimeListener - LOCATOR_LOCATION_MODE: " + configurationManager.getParameter("locator_location_mode") + " - isFirstLaunch: " + isFirstLaunch, "locator_bugsnag_api_key");
        // Parsed before either branch, so a bad locator_min_time throws even on the first launch,
        // where it is not used.
        long currentLocatorMinTime = Long.parseLong(configurationManager.getParameter("locator_min_time"));
        AppLogger.logToFile("NeoLocationService", "startTimeListener - LOCATOR_MIN_TIME: " + String.valueOf(Long.parseLong(configurationManager.getParameter("locator_min_time"))) + " ms.", "locator_bugsnag_api_key");

        if (isFirstLaunch) {
            if ((configurationManager.getParameter("locator_location_provider").compareToIgnoreCase("gps")) == 0) {
                AppLogger.logToFile("NeoLocationService", "startTimeListener - Lanzamos locationManager GPS", "locator_bugsnag_api_key");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }

            AppLogger.logToFile("NeoLocationService", "startTimeListener - Lanzamos locationManager NETWORK", "locator_bugsnag_api_key");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);

            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 1000, 0, this);
        } else {
            if ((configurationManager.getParameter("locator_location_provider").compareToIgnoreCase("gps")) == 0) {
                AppLogger.logToFile("NeoLocationService", "startTimeListener - Lanzamos locationManager GPS", "locator_bugsnag_api_key");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, currentLocatorMinTime, 0, this);
            }

            AppLogger.logToFile("NeoLocationService", "startTimeListener - Lanzamos locationManager NETWORK", "locator_bugsnag_api_key");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, currentLocatorMinTime, 0, this);

            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, currentLocatorMinTime, 0, this);
        }
        // Logs whether each provider is enabled, the passive provider included even though no
        // updates are requested from it.
        AppLogger.logToFile("NeoLocationService", "startTimeListener - isProviderEnabled - gps: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) + ", network: " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) + ", fused: " + locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER) + ", passive: " + locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER), "locator_bugsnag_api_key");
    }

    /**
     * Resets the recorded service hash to "0", which matches no live instance's hash in the stored
     * value.
     */
    private void stopTask() {
        AppLogger.logToFile("NeoLocationService", "stopTask", "locator_bugsnag_api_key");
        configurationManager.setParameter("current_service_location", "0");
    }

    /**
     * Runs only if a registration succeeded. Neither the flag nor the stored receiver hash is
     * cleared here. An exception, for example from a receiver that is already gone, is only
     * logged.
     */
    private void unregisterIdleReceiver() {
        if (idleReceiverRegistered) {
            AppLogger.logToFile("NeoLocationService", "unRegisterReceiverModeIdle", "locator_bugsnag_api_key");
            try {
                getApplicationContext().unregisterReceiver(idleModeReceiver);
            } catch (Exception ex) {
                AppLogger.logErrorWithStack("NeoLocationService", "unRegisterReceiverModeIdle - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
            }
        }
    }

    /**
     * When UtilManager reports the device as locked, it briefly acquires a full wake lock with
     * ACQUIRE_CAUSES_WAKEUP to turn the screen on, then releases it at once in finally.
     * ON_AFTER_RELEASE keeps the screen lit a little longer after the release.
     */
    private void wakeScreenIfLocked() {
        UtilManager util = new UtilManager(getApplicationContext());
        if (util.isDeviceLocked()) {
            PowerManager.WakeLock wakeLock = null;
            try {
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "NeoLocationService:INFO");
                wakeLock.acquire();
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    public NeoLocationService() {
        super();
    }

    /**
     * Returning null means clients cannot bind; the service is used only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The foreground notification comes right after super.onCreate, before the store, receiver and
     * wake-lock setup. Any exception in this block is logged and the service keeps running.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();

            startForegroundNotification();
            AppLogger.logToFile("NeoLocationService", "onCreate", "locator_bugsnag_api_key");
            if (positionStore == null) {
                positionStore = new PositionStore(getApplicationContext());
            }

            registerIdleReceiver();

            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            String tag = "NeoLocationService:TimeTickWakeLog";
            // Timed acquire: it lapses after 30 s, and onDestroy releases it only if it is still
            // held.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        } catch (Exception e) {
            AppLogger.logToFile("NeoLocationService - OnCreate - ", "Exception: " + e.getMessage(), "locator_bugsnag_api_key");
        }
    }

    /**
     * Tears down in order: location updates, service hash, idle receiver, wake lock, then location
     * updates once more. The whole sequence shares one try, so an early exception skips the
     * remaining steps.
     */
    @Override
    public void onDestroy() {
        try {
            AppLogger.logToFile("NeoLocationService", "onDestroy", "locator_bugsnag_api_key");
            // Remove location service updates
            if (locationManager != null) {
                AppLogger.logToFile("NeoLocationService", "onDestroy: cerramos listener de localizacion", "locator_bugsnag_api_key");
                locationManager.removeUpdates(this);
            }

            stopTask();
            unregisterIdleReceiver();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (locationManager != null) {
                AppLogger.logToFile("NeoLocationService", "onDestroy: cerramos 2 listener de localizacion", "locator_bugsnag_api_key");
                locationManager.removeUpdates(this);
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocationService", "onDestroy - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
        }
    }

    /**
     * Each fix is filtered under locationLock, and an accepted fix is stored as a raw Location
     * through a fresh PositionStore. The first callback, accepted or not, turns off isFirstLaunch
     * and registers again, which in time mode changes the interval from 1000 ms to
     * locator_min_time.
     */
    @Override
    public void onLocationChanged(Location location) {
       try {
           AppLogger.logToFile("NeoLocationService", "onLocationChanged - isFirstLaunch: " + isFirstLaunch, "locator_bugsnag_api_key");
           synchronized (locationLock) {
               if (isLocationAllowed(location)) {
                   AppLogger.logToFile("NeoLocationService", "onLocationChanged - position allow", "locator_bugsnag_api_key");
                   DeviceStatus status = new DeviceStatus(getApplicationContext());
                   // The Position built here is used only for the log line; storeLocation receives
                   // the Location itself.
                   Position pos = new Position(location, status.getBatteryLevel(), status.getUnknownLabel(), 0.0, "");
                   AppLogger.logToFile("NeoLocationService", "onLocationChanged, pos: " + pos.toString(), "locator_bugsnag_api_key");
                   PositionStore positionStore = new PositionStore(getApplicationContext());
                   positionStore.storeLocation(location);
               } else {
                   AppLogger.logToFile("NeoLocationService", "onLocationChanged - position no allow", "locator_bugsnag_api_key");
               }

               // Runs inside the lock, so two early callbacks cannot both trigger the relaunch.
               if (isFirstLaunch) {
                   isFirstLaunch = false;
                   launchLocationListener();
               }
           }
       } catch (Exception ex) {
           AppLogger.logErrorWithStack("NeoLocationService", "onLocationChanged - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
       }
    }

    /**
     * Provider enable and disable events are only logged; the registrations stay as they are.
     */
    @Override
    public void onProviderDisabled(String provider) {
        try {
            AppLogger.logToFile("NeoLocationService", "onProviderDisabled - provider: " + provider, "locator_bugsnag_api_key");
        } catch (Exception ex) {
          AppLogger.logErrorWithStack("NeoLocationService", "onProviderDisabled - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        try {
            AppLogger.logToFile("NeoLocationService", "onProviderEnabled - provider: " + provider, "locator_bugsnag_api_key");
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocationService", "onProviderEnabled - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
        }
    }

    /**
     * With locator_enabled and locator_activated both "true", it resets the service hash,
     * schedules the alarm again and registers the listener, returning START_STICKY so the system
     * recreates the service after killing it. Otherwise it stops itself and returns
     * START_NOT_STICKY. An exception also returns START_NOT_STICKY, but without calling stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            AppLogger.logToFile("NeoLocationService", "onStartCommand", "locator_bugsnag_api_key");
            if ((Boolean.parseBoolean(configurationManager.getParameter("locator_enabled"))) && (Boolean.parseBoolean(configurationManager.getParameter("locator_activated")))) {
                AppLogger.logToFile("NeoLocationService", "onStartCommand - Servicio iniciado", "locator_bugsnag_api_key");
                // stopTask before startTask clears the old hash before this instance's hash is
                // written and the alarm is scheduled.
                stopTask();
                startTask();
                launchLocationListener();
                return (START_STICKY);
            }
            AppLogger.logToFile("NeoLocationService", "onStartCommand - Servicio no iniciado", "locator_bugsnag_api_key");
            stopSelf();
            return (START_NOT_STICKY);
        } catch (Exception ex) {
            AppLogger.logToFile("NeoLocationService - onStartCommand - ", "Exception: " + ex.getMessage(), "locator_bugsnag_api_key");
            return (START_NOT_STICKY);
        }
    }

    /**
     * Only logs the status change; extras may be null, so the null case is printed as <null>.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try {
            AppLogger.logToFile("NeoLocationService", "onStatusChanged - provider: " + provider + ", status: " + status + ", bundle: " + (extras != null ? extras.toString() : "<null>"), "locator_bugsnag_api_key");
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoLocationService", "onStatusChanged - Exception: " + ex.getMessage(), ex, "locator_bugsnag_api_key");
        }
    }
}
