/*
 * Gathers the Android-side helpers that the plugin code shares: file copying and reading, wake
 * locks, battery-optimization checks, device and package queries, and starting or stopping the
 * long-running services. Settings are read from and written to the ConfigurationManager held in
 * store, and the all_services_closed parameter in it links forceStopAll and checkInmortalServices.
 * forceStopAll sets it to "true" and stops the services, and the next checkInmortalServices resets
 * it, reschedules the receiver check and starts again every service that is not running. Service
 * classes are found at runtime by scanning the app's dex file, and isServiceRunning decides which
 * of them need starting or stopping.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.jalrilin.cordovaplugins.neocore.services.NeoServicesCheckReceiver;

import dalvik.system.DexFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * This class will be our single point for support
 */
@SuppressLint("SimpleDateFormat")
public class UtilManager {

	/**
	 * Used for every system service, package manager and content resolver call, so it must stay
	 * valid for the life of this object.
	 */
	private Context context;
	// The lock acquireWakeLock holds, for releaseWakeLock, which may run on another instance.
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Public so callers can read and write the same parameters this class uses, such as
	 * all_services_closed and ignore_battery_optimizations.
	 */
	public ConfigurationManager store;

	//region constructor
	/**
	 * constructor
	 * @param context -  application context
	 */
	public UtilManager(Context context) {
		this.context = context;
		// Built once here, so every instance method except isLoginExpired reads parameters through
		// this one store.
		store = new ConfigurationManager(context);
	}
	//endregion

	//region static
		public static byte[] readFileBytes(String filePath) throws IOException {
			File file = new File(filePath);
			// The buffer is sized from file.length() cast to int, and the bytes are read into it
			// in a single read call.
			byte[] buffer = new byte[(int) file.length()];
			BufferedInputStream f = null;
			f = new BufferedInputStream(new FileInputStream(file));
			f.read(buffer, 0, buffer.length);
			f.close();

			return buffer;
		}

		public static List<String> readLines(File file) throws IOException {
			List<String> lines = new ArrayList<String>();

			// A missing file gives an empty list, not an exception.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				// The reader uses the platform default charset, and readLine strips the line
				// terminators.
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));

				String strLine;  //Read File Line By Line
				while ((strLine = br.readLine()) != null)   {
					lines.add(strLine);
				}
				br.close();
			}

			return lines;
		}

		/**
		 * Copies a file from src to dst, overwriting an existing file.
		 */
		public static void copyFile(File src, File dst) throws IOException {
			InputStream in = new FileInputStream(src);
			try {
				// The nested try blocks make sure that both streams are closed even when the copy
				// or the opening of dst throws.
				OutputStream out = new FileOutputStream(dst);
				try {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of stream, so the loop stops there; each pass writes
					// at most 1024 bytes.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}

		/**
		 * Returns the extension of the given file path.
		 */
		public static String getFileExtension(String filePath)
		{
			// Takes the part after the last dot, so "archive.tar.gz" gives "gz"; a path without a
			// dot comes back whole.
			String[] tokens = filePath.split("\\.");
			return tokens[tokens.length - 1];
		}


		public static String removeFileExtension(String fileName)
		{
			String sNameWithoutExtension = fileName;
			// With no dot, lastIndexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException; "report.v2.pdf" gives "report.v2".
			int iLastPoint = sNameWithoutExtension.lastIndexOf(".");
			sNameWithoutExtension = sNameWithoutExtension.substring(0, iLastPoint);

			return sNameWithoutExtension;
		}

		/**
		 * Checks if the named class exists and is accessible by the application.
		 */
		private boolean classExists(String name) {
			try {
				// Class.forName also initializes the class, so its static initializers run on the
				// first successful check.
				Class.forName(name);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}

		/**
		 * Moves a file from src to dst, overwriting an existing file.
		 */
		public static void moveFile(File src, File dst) throws IOException {
			// The copy finishes before src is deleted, so if copying throws, src is left in place.
			copyFile(src, dst);
			src.delete();
		}

	//endregion
	
	//region public
		public void releaseWakeLock() {
			PowerManager mgr = (PowerManager) context.getSystemService(context.POWER_SERVICE);
			boolean isWakeLockLevelSupported = mgr.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
			AppLogger.logInfo("UtilManager", "releaseWakeLock - isWakeLockLevelSupported: " + isWakeLockLevelSupported, "core_bugsnag_api_key");
			if (isWakeLockLevelSupported) {
				// Checking isHeld first matters because releasing a wake lock that is not held
				// throws a RuntimeException; only the lock last stored by acquireWakeLock is
				// released.
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				AppLogger.logInfo("UtilManager", "releaseWakeLock - Wake Lock release", "core_bugsnag_api_key");
			}
		}

		public void requestIgnoreBatteryOptimizations(String sClass, String sMethod) {
			// Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
			// other value skips the whole request.
			boolean ignore_battery_optimizations = Boolean.parseBoolean(this.store.getParameter("ignore_battery_optimizations"));
			if (ignore_battery_optimizations) {
				// Battery optimization exemptions exist only from API 23 (M), so older versions
				// just log and return.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					String packageName = context.getPackageName();
					PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
					if (!pm.isIgnoringBatteryOptimizations(packageName)) {
						AppLogger.logInfo("UtilManager",
								sClass + " - " + sMethod + " - requestIgnoringBatteryOptimizations - false - solicitamos permiso",
								"core_bugsnag_api_key");
						Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
								.setData(Uri.parse("package:" + packageName));
						// The flag is needed because context may not be an Activity, and starting
						// an activity from a non-Activity context requires a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} else {
						AppLogger.logInfo("UtilManager",
								sClass + " - " + sMethod + " - requestIgnoringBatteryOptimizations - true - no solicitamos permiso",
								"core_bugsnag_api_key");
					}
				} else {
					AppLogger.logInfo("UtilManager",
						sClass + " - " + sMethod + " - requestIgnoringBatteryOptimizations - version inferior - no solicitamos permiso",
								"core_bugsnag_api_key");
				}
			}
		}

        //region GPS
		public String getGpsStatus() {
            try {
                // When the locator plugin class cannot be loaded, no provider is queried at all.
                if (!classExists("com.jalrilin.cordovaplugins.neolocator.NeoLocatorPlugin")) {
                    return "LOCATOR_NOT_EXISTS";
                } else {
                    boolean enabledGPS = false;
                    boolean enabledNetwork = false;

                    LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);

                    enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    enabledNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // Both providers on gives "GPS_AND_NETWORK", one gives "GPS" or "NETWORK", and
                    // neither gives "DISABLED".
                    if (enabledGPS && enabledNetwork) {
                        return "GPS_AND_NETWORK";
                    } else if (enabledGPS) {
                        return "GPS";
                    } else if (enabledNetwork) {
                        return "NETWORK";
                    }

                    return "DISABLED";
                }
            } catch (Exception e) {
                AppLogger.logErrorWithStack("UtilManager - statusGPS", "Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
            }

            // Reached only after an exception, so a failure in the provider checks is reported the
            // same way as a missing locator plugin.
            return "LOCATOR_NOT_EXISTS";
		}
        //endregion

		/**
		 * creates wake lock
		 */
		public void acquireWakeLock() {
			PowerManager mgr = (PowerManager) context.getSystemService(context.POWER_SERVICE);
			boolean isWakeLockLevelSupported = mgr.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
			AppLogger.logInfo("UtilManager", "acquireWakeLock - isWakeLockLevelSupported: " + isWakeLockLevelSupported, "core_bugsnag_api_key");
			if (isWakeLockLevelSupported) {
				// Replaces the static reference each time, so a lock from an earlier call is no
				// longer reachable through releaseWakeLock.
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
				wakeLock.acquire();
				AppLogger.logInfo("UtilManager", "acquireWakeLock - Wake Lock acquire", "core_bugsnag_api_key");
			}
		}

		/**
		 * iEnablingStatus takes one of the PackageManager COMPONENT_ENABLED_STATE values;
		 * DONT_KILL_APP keeps the app process alive while the change is applied.
		 */
		public <TReceiver extends BroadcastReceiver> void setReceiverEnabled(Class<TReceiver> receiver, int iEnablingStatus) {
			ComponentName componentName = new ComponentName (this.context, receiver);
			PackageManager packageManager = this.context.getPackageManager();
			packageManager.setComponentEnabledSetting(componentName,
							iEnablingStatus, PackageManager.DONT_KILL_APP);
		}

		public void checkInmortalServices() {
			try {
					// The equals call below dereferences this value directly, so a missing
					// parameter would end up in the catch block and be logged.
					String parameterAllClosed = this.store.getParameter("all_services_closed");
					AppLogger.logInfo("UtilManager", "checkInmortalServices - parameterAllClosed: " + parameterAllClosed, "core_bugsnag_api_key");
					// This undoes the flag that forceStopAll sets, so after a forced stop the next
					// check turns scheduling back on before it restarts services.
					if (parameterAllClosed.equals("true")) {
						this.store.setParameter("all_services_closed", "false");
						NeoServicesCheckReceiver.scheduleCheck(this.context, true);
					}
					ArrayList<Class<NeoBaseService>> classes = getInmortalServicesClasses(this.context);
					for (Class classService : classes) {
						boolean running = isServiceRunning((Class<?>) classService);
						if (!running) {
							AppLogger.logInfo("UtilManager - checkInmortalServices", "startService" + classService + " " + classService.getCanonicalName() + " " + classService.getSimpleName(),
									"core_bugsnag_api_key");
							// Only NeoLocationService is started with startForegroundService from
							// API 26 (O); every other service uses startService on all versions.
							if (classService.getSimpleName().equals("NeoLocationService")) {
							    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									this.context.startForegroundService(new Intent(this.context, classService));
                                } else {
							        this.context.startService(new Intent(this.context, classService));
                                }
                            } else {
                                this.context.startService(new Intent(this.context, classService));
                            }
						}
					}
			} catch (Exception ex) {
				AppLogger.logErrorWithStack("UtilManager - checkInmortalServices", "Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
			}
		}

		public boolean checkIsIgnoringBatteryOptimizations(String sClass, String sMethod) {
			// Below API 23 this returns true, treating the app as already exempt because the
			// optimization does not exist there.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String packageName = this.context.getPackageName();
				PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
				if (pm.isIgnoringBatteryOptimizations(packageName)) {
					//already a whitelisted app
					AppLogger.logInfo("UtilManager", sClass + " - " + sMethod + " - checkIsIgnoringBatteryOptimizations: true", "core_bugsnag_api_key");
					return true;
				} else {
					AppLogger.logInfo("UtilManager", sClass + " - " + sMethod + " - checkIsIgnoringBatteryOptimizations: false", "core_bugsnag_api_key");
					return false;
				}
			} else {
				AppLogger.logInfo("UtilManager", sClass + " - " + sMethod + " - checkIsIgnoringBatteryOptimizations - version inferior", "core_bugsnag_api_key");
				return true;
			}
		}

		public String checkPlayServices() {
				PackageManager packageManager = this.context.getPackageManager();

                // A clock earlier than this fixed epoch-millisecond value is rejected before any
                // package lookups are done.
                if (System.currentTimeMillis() < 1227312000288L) {
                    AppLogger.logError("UtilManager",  "checkPlayServices - Date invalid. - Date: " + System.currentTimeMillis(), "core_bugsnag_api_key");
                    return "DATE_INVALID";
                }

                // The checks run in a fixed order, so the first failure decides the code: a
                // missing com.android.vending package gives "SERVICE_INVALID" and a missing
                // com.google.android.gms package gives "SERVICE_MISSING".
                try {
                    packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.logErrorWithStack("UtilManager", "checkPlayServices - Google Play Store is missing. - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
                    return "SERVICE_INVALID";
                }

                try {
                    packageManager.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.logErrorWithStack("UtilManager", "checkPlayServices - Google Play services is missing. - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
                    return "SERVICE_MISSING";
                }

                String resultcode = "SUCCESS";
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo("com.google.android.gms", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.logErrorWithStack("UtilManager", "checkPlayServices - Google Play services missing when getting application info. - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
                    return "SERVICE_MISSING";
                }

                return resultcode;
		}

		public boolean isWifiConnected() {
			ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(this.context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// Compares the active network's type name to "wifi" without regard to case; no active
			// network gives false.
			if ((info != null) && (info.getTypeName().toLowerCase().compareTo("wifi") == 0)) {
				return true;
			} else {
				return false;
			}
		}

		public void forceStopAll() throws Exception {
			try {
				AppLogger.logInfo("UtilManager", "forceStopAll", "core_bugsnag_api_key");
				// The flag is written before any service is stopped, so it stays "true" even if
				// stopping fails partway.
				this.store.setParameter("all_services_closed", "true");
				ArrayList<Class<NeoBaseService>> classes = getInmortalServicesClasses(this.context);
				for (Class classService : classes) {
					boolean running = isServiceRunning((Class<?>) classService);
					if (running) {
						AppLogger.logInfo("UtilManager - forceStopAll", "stopService" + classService + " " + classService.getCanonicalName() + " " + classService.getSimpleName(),
								"core_bugsnag_api_key");
						this.context.stopService(new Intent(this.context, classService));
					}
				}
			} catch (Exception ex) {
				AppLogger.logErrorWithStack("UtilManager - forceStopAll", "Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
				// Rethrown after logging, so callers learn about the failure.
				throw ex;
			}
		}

		public <TReceiver extends BroadcastReceiver> int getReceiverEnabledSetting(Class<TReceiver> receiver) {
			ComponentName componentName = new ComponentName (this.context, receiver);
			PackageManager packageManager = this.context.getPackageManager();
			// Returns COMPONENT_ENABLED_STATE_DEFAULT when no state was ever set, meaning the
			// manifest value applies.
			return packageManager.getComponentEnabledSetting(componentName);
		}

		public String getDeviceInfoJson() {
			String model = Build.MODEL;
			String version = Build.VERSION.RELEASE;
			String uuid;
			try {
				// getDeviceId reads the same secure setting, so if it throws, the fallback repeats
				// the same read and can throw again out of this method.
				uuid = getDeviceId();
			} catch (Exception ex) {
				uuid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			// Produces one flat object such as
			// {"Model":"X","Platform":"Android","Uuid":"Y","Version":"Z"}, with the values placed
			// between quotes as they are.
			return "{" +
					"\"Model\":" + "\"" + model + "\"," +
					"\"Platform\":" + "\"" + "Android" + "\"," +
					"\"Uuid\":" + "\"" + uuid + "\"," +
					"\"Version\":" + "\"" + version + "\"" +
					"}";
		}

		public String getDeviceId() throws Exception {
			try {
				return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception ex) {
				AppLogger.logErrorWithStack("UtilManager", "getDeviceId KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
				throw ex;
			}
		}

		public String getEnvironmentId() {
			return this.store.getParameter("environment_id");
		}

		public String getMainActivityPackage() {
			try
			{
				// GET_ACTIVITIES is requested so that info.activities holds the activities
				// declared in the manifest.
				PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
				ActivityInfo[] activities = info.activities;
				if ( activities.length > 0)
				{
					// The first declared activity's package is used; with none declared, or when
					// the lookup fails, the app's own package name is returned.
					return activities[0].packageName;
				}

			}
			catch ( PackageManager.NameNotFoundException ex)
			{
				AppLogger.logErrorWithStack("UtilManager", "getMainActivityPackage KO - NameNotFoundException: " + ex.getMessage(), ex, "core_bugsnag_api_key");
			}
			return this.context.getPackageName();
		}

		public String getInfoZebra(Uri uri) {
			try {
				String retrievedValue = "";
				ContentResolver cr = this.context.getContentResolver();
				Cursor cursor = null;

				// The query takes no projection, selection or sort order, so every column of the
				// provider's rows is returned.
				cursor = cr.query(uri, null, null, null, null);

				// A null or empty cursor is only logged, and the method returns the empty string.
				if (null == cursor || cursor.getCount() < 1) {
					String message = "Error: This app does not have access to call OEM service. Please assign access to " + uri + " through MX.  See ReadMe for more information";
					AppLogger.logError("UtilManager", "getInfoZebra KO - Exception: " + message, "core_bugsnag_api_key");
				} else {
					while (cursor.moveToNext()) {
						// A row with no columns is logged and ends the loop.
						if (0 == cursor.getColumnCount()) {
							String message = "Error: " + uri + " does not exist on this device";
							AppLogger.logError("UtilManager", "getInfoZebra KO - Exception: " + message, "core_bugsnag_api_key");
							break;
						}

						if (cursor.getColumnCount() > 0) {
							try {
								//
								// In case there is an exception when reading a column
								// log the column name to help isolate
								retrievedValue = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
								break;
							} catch (Exception e) {
								AppLogger.logErrorWithStack("UtilManager", "getInfoZebra KO - Exception reading data for column " + cursor.getColumnName(0), e, "core_bugsnag_api_key");
								break;
							}
						}
					}

					// Closed only in this branch, because a null cursor has nothing to close.
					cursor.close();
				}

				return retrievedValue;
			} catch (Exception ex) {
				AppLogger.logError("UtilManager", "getInfoZebra KO - Exception: " + ex, "core_bugsnag_api_key");
				// Any exception, including one from the query itself, gives the empty string.
				return "";
			}
		}

		/**
		 * Scans every class in the app's dex file whose name contains the plugin prefix.
		 * Class.forName loads and initialises each match, so their static initialisers run here.
		 * Only non-abstract NeoBaseService subclasses are kept, and any load failure aborts the whole
		 * scan and is rethrown.
		 */
		@SuppressWarnings("unchecked")
    public <T extends NeoBaseService> ArrayList<Class<T>> getInmortalServicesClasses(Context context) throws Exception {
			try {
				ArrayList<Class<T>> classes = new ArrayList<Class<T>>();
				String packageCodePath = context.getPackageCodePath();
				DexFile df = new DexFile(packageCodePath);
				for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
					String className = iter.nextElement();
					if (className.contains("com.jalrilin.cordovaplugins")) {
						Class nextClass = Class.forName(className);
						// Abstract bases are skipped so that every class returned can be started
						// through an Intent.
						if (!Modifier.isAbstract(nextClass.getModifiers()) && NeoBaseService.class.isAssignableFrom(nextClass)) {
							classes.add(nextClass);
						}
					}
				}
				return classes;
			} catch (Exception ex) {
				AppLogger.logErrorWithStack("UtilManager", "getInmortalServicesClasses KO - NameNotFoundException: " + ex.getMessage(), ex, "core_bugsnag_api_key");
				throw ex;
			}
		}

		public String getMainPackage() {
			// Returns the same value as getMainActivityPackage.
			return this.getMainActivityPackage();
		}

		@SuppressWarnings("unchecked")
		public <T extends NeoBasePluginBO> Class<T> getPluginBOClass(String pluginName) {
			try {
				String packageCodePath = this.context.getPackageCodePath();
				DexFile df = new DexFile(packageCodePath);
				for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
					String className = iter.nextElement();
					// Matching is a case-insensitive substring test on the full class name, so
					// "Locator" matches any class whose name contains "locator".
					if (className.toLowerCase().contains(pluginName.toLowerCase())) {
						Class nextClass = Class.forName(className);
						if (!Modifier.isAbstract(nextClass.getModifiers()) && NeoBasePluginBO.class.isAssignableFrom(nextClass)) {
							// Returns the first match in dex entry order, so when several BO
							// classes match, the entry order decides which one is used.
							return nextClass;
						}
					}
				}
			} catch (IOException ex) {
				AppLogger.logErrorWithStack("UtilManager", "getPluginBOClass KO - IOException: " + ex.getMessage(), ex, "core_bugsnag_api_key");
			} catch (ClassNotFoundException ex) {
				AppLogger.logErrorWithStack("UtilManager", "getPluginBOClass KO - ClassNotFoundException: " + ex.getMessage(), ex, "core_bugsnag_api_key");
			}

			// Null means that no matching BO class was found or that the scan failed.
			return null;
		}

		public int getGmsVersionCode()
		{
			int versionCode = 0;
			try
			{
				versionCode = this.context.getPackageManager().getPackageInfo("com.google.android.gms",0).versionCode;
				return versionCode;
			}
			catch (Exception ex)
			{
				AppLogger.logErrorWithStack("UtilManager", "getVersionGms KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
				// Returns 0 when the package is absent or the lookup throws, so 0 means "unknown"
				// to callers.
				return versionCode;
			}
		}

		public boolean isDeviceLocked() {
			KeyguardManager myKM = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
			// True when the keyguard is showing, even without a secure lock set.
			boolean isLocked = myKM.inKeyguardRestrictedInputMode();
			if(!isLocked) {
				//maybe it's locked but a pin, pattern or password is not set
				PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					// Otherwise the device counts as locked whenever it is not interactive, which
					// is isScreenOn's replacement from API 20.
					isLocked = !powerManager.isInteractive();
				} else {
					isLocked = !powerManager.isScreenOn();
				}
			}
			AppLogger.logInfo("UtilManager", "isDeviceLocked: " + isLocked, "core_bugsnag_api_key");
			return isLocked;
		}

		public boolean isLoginExpired() {
			// Reads through a new ConfigurationManager rather than the store field.
			ConfigurationManager store = new ConfigurationManager(this.context);
			Long lCurrentTime = new Date().getTime();
			boolean isExpired = true;
			// If either value is empty, the login counts as expired; a value that is not numeric
			// makes parseLong throw.
			if (!store.getParameter("device_login_expiration_login_time").isEmpty() &&
					!store.getParameter("device_login_last_login").isEmpty()) {
				Long lExpireTime = Long.parseLong(store.getParameter("device_login_expiration_login_time"));
				Long lLastLoginTime = Long.parseLong(store.getParameter("device_login_last_login"));

				// With last login 1000, expiration 500 and now 1400, the elapsed 400 is at most
				// 500, so the login is not expired; at exactly 1500 it is still valid.
				if (lCurrentTime - lLastLoginTime <= lExpireTime) {
					isExpired = false;
				}
			}
			return isExpired;
		}

		public boolean isServiceRunning(Class<?> serviceClass) {
			ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
			// On Android 8.0 and later, getRunningServices lists only the caller's own services,
			// which is enough to check this app's service classes.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				// Matches on the fully qualified class name of the service component.
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
			return false;
		}

		public boolean hasNewAppVersion() {
			try {
				PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
				int currentVersionCode = pInfo.versionCode;
				SharedPreferences preferences = this.context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore", Context.MODE_PRIVATE);
				// The stored version is kept as a string; when none is stored, "0" is used, so the
				// first run reports a new version unless versionCode is 0.
				int previousVersionCode = Integer.parseInt(preferences.getString("app_version", "0"));
				if (previousVersionCode != currentVersionCode) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("app_version", String.valueOf(currentVersionCode));
					// commit writes synchronously, so the stored version is updated before true is
					// returned and later calls report false until the version changes again.
					editor.commit();
					return true;
				}
			} catch (PackageManager.NameNotFoundException ex) {
				AppLogger.logErrorWithStack("UtilManager", "newAppVersion KO - NameNotFoundException: " + ex.getMessage(), ex, "core_bugsnag_api_key");
			}

			return false;
		}

	//endregion
	
}
