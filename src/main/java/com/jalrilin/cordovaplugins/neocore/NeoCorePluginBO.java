/*
 * Business logic behind a Cordova plugin, built on an inherited base that supplies `context` and
 * `configurationManager`. Most methods read an endpoint URL from the settings and pass it to
 * `RestClient`, go through a fresh `DatabaseConnection`, or open a system settings screen.
 * `pluginInit` sets up Firebase, refreshes default settings after an app update, creates the
 * database and schedules the services check. The constructor installs a listener that restarts the
 * log sender service and can reschedule that check. Almost every method logs the failure with its
 * stack and rethrows it; only `log` and `requestPersmissionAutoStart` keep the exception to
 * themselves.
 */
package com.jalrilin.cordovaplugins.neocore;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.jalrilin.cordovaplugins.neocore.services.NeoLogSenderService;
import com.jalrilin.cordovaplugins.neocore.services.NeoServicesCheckReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.util.AttachmentSender;
import app.util.Callback;
import app.util.DatabaseConnection;
import app.util.JsonConverter;
import app.util.LocalDatabaseSender;
import app.util.AppLogger;
import app.util.NeoBasePluginBO;
import app.util.RestClient;
import app.util.UtilManager;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoCorePluginBO extends NeoBasePluginBO {

	/**
	 * The fields `context`, `configurationManager` and `configurationChangedListener` are
	 * inherited, so the base constructor must run first to set them.
	 */
	public NeoCorePluginBO(Context context) {
		super(context);

		// The listener is kept in the inherited field, and its `onComplete` is what reacts to new
		// settings.
		configurationChangedListener = new Callback() {
			@Override
			public void onComplete() {

		        // O Serviço só irá ler o arquivo de configuração caso ele seja reiniciado.
		        // Para isso, aqui reiniciaremos o serviço para ele pegar as novas configs sem a necessidade
		        // do App estar aberto.
		        NeoCorePluginBO.this.context.stopService(new Intent(NeoCorePluginBO.this.context, NeoLogSenderService.class));
		        // Stopping before starting forces a fresh service instance. Calling `startService`
		        // on a running service only delivers a new start command and would not re-create
		        // the service.
		        NeoCorePluginBO.this.context.startService(new Intent(NeoCorePluginBO.this.context, NeoLogSenderService.class));

		        // Example: a stored value of "true" is reset to "false" and the check is scheduled
		        // again. Any other value, such as "false", leaves the check schedule untouched.
		        String parameterAllClosed = configurationManager.getParameter("all_services_closed");
				AppLogger.logToFile("NeoCorePluginBO", "configurationChanged - parameterAllClosed: " + parameterAllClosed, "core_bugsnag_api_key");

		        // O Serviço de Check é parado, é preciso ligar novamente, para ele pegar as novas configs.
		        if (parameterAllClosed.equals("true")) {
		        	// The flag is cleared before scheduling so that the check, once it runs again,
		        	// no longer finds every service marked as closed.
		        	configurationManager.setParameter("all_services_closed", "false");
					NeoServicesCheckReceiver.scheduleCheck(NeoCorePluginBO.this.context, true);
		        }
			}
		};
	}

	public String loginDevice(final String deviceId) throws Exception {
		try {			
			// An empty id falls back to the system `ANDROID_ID`, so "" becomes the device's own id
			// while "abc" is used as given. A null argument throws inside the try and is logged
			// and rethrown.
			String parameterDeviceId = deviceId.equals("") ? getDeviceId() : deviceId;
			
			// The id is saved before the request, so the chosen value stays in the settings even
			// when the login call fails.
			configurationManager.setParameter("device_id", parameterDeviceId);
			String url = configurationManager.getParameter("device_login_endpoint");		
			RestClient restClient = new RestClient(context, url);	
			return restClient.loginDevice();

		} catch (Exception e) {
			// The failure is logged with its stack under a key name and then rethrown, so the
			// plugin caller still sees it.
			AppLogger.logErrorWithStack("NeoCorePluginBO", "loginDevice KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	@Override
	public void pluginInit() throws Exception {
		try {
	        // Firebase is initialised on every init, before any settings or database work.
	        FirebaseApp.initializeApp(context);
			
			// Se trocou a versão do App, recria os parâmetros de configuração.
			if (new UtilManager(context).hasNewAppVersion()) {
				// Default settings are imported only when `UtilManager` reports a version change,
				// so settings changed at runtime survive ordinary restarts.
				configurationManager.importDefaultSettings();
			}		

			// Inicializa a BD, caso nunca tenha sido feito e cria as tabelas de Log e Cache.
			initDatabase();

			// Indica que o serviço de Log não deve ser fechado, para isso que tem parâmetro de configuração.
			configurationManager.setParameter("all_services_closed", "false");

	        // Agenda o Serviço de Check.
			NeoServicesCheckReceiver.scheduleCheck(context, true);

		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "pluginInit KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}	

	/**
	 * The system prompt is launched only when the receiver is not yet an active admin. If it
	 * already is, the method does nothing.
	 */
	private void initDeviceAdmin() {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName deviceAdmin = new ComponentName(context, NeoDeviceAdminReceiver.class);
		if (!devicePolicyManager.isAdminActive(deviceAdmin)) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			context.startActivity(intent);
		}
	}

	public void requestDeviceAdmin() throws Exception {
		try {
			initDeviceAdmin();

		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "requestDeviceAdmin KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	private void initDatabase() {
		// Isso servirá para criar a BD.
		DatabaseConnection newDataConnectionInstance = new DatabaseConnection(context);
		// Only the creation side effect of the constructor is needed, so the connection is closed
		// right away.
		newDataConnectionInstance.closeDatabase();		
	}

	/**
	 * Returns every stored parameter, converted to JSON. The converter's result is cast to
	 * `JSONObject`.
	 */
	public JSONObject getAllConfiguration() throws JSONException {
		Map<String, String> configuration = configurationManager.getAllParameters();

		try {
			return (JSONObject) JsonConverter.toJson(configuration);

		} catch (JSONException e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "getConfiguration KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	/**
	 * Exposes only two keys, matched case-insensitively. Example: {log_level=3, device_id=x}
	 * yields {"log_level":"3"}. If neither key is stored, the filtered map is empty.
	 */
	public JSONObject getConfiguration() throws JSONException {

		Map<String, String> configuration = configurationManager.getAllParameters();
		Map<String, String> filteredConfiguration = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : configuration.entrySet()) {
			if (entry.getKey().equalsIgnoreCase("log_files_path") || entry.getKey().equalsIgnoreCase("log_level")) {
				filteredConfiguration.put(entry.getKey(), entry.getValue());
			}
		}

		try {
			return (JSONObject) JsonConverter.toJson(filteredConfiguration);

		} catch (JSONException e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "getConfiguration KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void sendAppState(long lastUsage) throws Exception {
		try {			
			// The endpoint is read again on every call, so a changed setting takes effect on the
			// next send without a restart.
			String url = configurationManager.getParameter("send_app_state_endpoint");						
			RestClient restClient = new RestClient(context, url);
			restClient.sendAppState(lastUsage);
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendAppState KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}		
	}

	public void sendFcmDeviceId(String deviceIdFcm) throws Exception {
		try {			
			// Same flow as `sendAppState`, but it posts the messaging token to its own configured
			// endpoint.
			String url = configurationManager.getParameter("fcm_update_device_id_endpoint");						
			RestClient restClient = new RestClient(context, url);
			restClient.sendFcmDeviceId(deviceIdFcm);				
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendFcmDeviceId KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void sendPushWooshDeviceId(String deviceIdPushWoosh) throws Exception {
		try {			
			String url = configurationManager.getParameter("pushwoosh_update_device_id_endpoint");						
			RestClient restClient = new RestClient(context, url);
			restClient.sendPushWooshDeviceId(deviceIdPushWoosh);
					
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendPushWooshDeviceId KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	/**
	 * Reads the per-device `ANDROID_ID` secure setting. `loginDevice` also uses it as the fallback
	 * id.
	 */
	public String getDeviceId() throws Exception {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "getDeviceId KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void saveUserAuthorizationInfo(String userName, String authorizationInfo) throws Exception {
		try {			
			// Each call opens a new connection, so no database handle is shared between these
			// three methods.
			DatabaseConnection newDataConnectionInstance = new DatabaseConnection(context);
			newDataConnectionInstance.saveUserAuthorizationInfo(userName, authorizationInfo);		
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "saveUserAuthorizationInfo KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}		
	}

	public String getUserAuthorizationInfo(String userName) throws Exception {
		try {			
			DatabaseConnection newDataConnectionInstance = new DatabaseConnection(context);
			return newDataConnectionInstance.getUserAuthorizationInfo(userName);		
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "getUserAuthorizationInfo KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void deleteUserAuthorizationInfo(String userName) throws Exception {
		try {			
			DatabaseConnection newDataConnectionInstance = new DatabaseConnection(context);
			newDataConnectionInstance.deleteUserAuthorization(userName);		
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "deleteUserAuthorizationInfo KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void closeAllServices(final CordovaInterface cordova) throws Exception {
		try {
			// Stopping is delegated to `UtilManager.forceStopAll`.
			UtilManager utilManager = new UtilManager(context);
			utilManager.forceStopAll();
						
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "closeAllServices KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void log(final String text) {
		try {
			// `parseBoolean` is true only for "true" in any case. A missing value or any other
			// text turns database logging off.
			boolean saveToDatabase = Boolean.parseBoolean(configurationManager.getParameter("log_into_database"));
			
			if (saveToDatabase) {
				String datePattern = "dd/MM/yyyy, HH:mm:ss";
				String date = new SimpleDateFormat(datePattern).format(Calendar.getInstance().getTime());
				
				DatabaseConnection newDataConnectionInstance = new DatabaseConnection(context);
				// Only the raw text is written to the database.
				newDataConnectionInstance.writeToLog(text);
				
				String descriptionParameter = date + ": " + text + "\r\n";
			}

		} catch (Exception e) {
			// Errors are logged but not rethrown, so a failed log write never reaches the caller.
			AppLogger.logErrorWithStack("NeoCorePluginBO", "log KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
		}
	}

	public void setAvailableScreenCapture(final CordovaInterface cordova, final String capture) throws Exception {
		try {
			// Window flags are changed on the UI thread. Any exception thrown inside the runnable
			// happens later on that thread and is not caught by this try.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the exact string "false" sets `FLAG_SECURE`, which blocks screenshots
					// and recording. Every other value, "FALSE" included, clears it.
					if (capture.equals("false")) {
						cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

					} else {
						cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
					}
				}
			});

		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "setAvailableScreenCapture KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	public void sendAttachements(String folder) throws Exception {
		try {
			// Sending the given folder's files is delegated to `AttachmentSender`.
			new AttachmentSender(context).sendFile(folder);
						
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendLocalDatabase KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}		
	}

	public void sendLocalDatabase() throws Exception {
		try {
			// Sending is delegated to `LocalDatabaseSender`.
			new LocalDatabaseSender(context).send();
						
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendLocalDatabase KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}		
	}

	public void sendConfiguration() throws Exception {
		try {			
			// The full parameter map is sent, not the two-key subset returned by
			// `getConfiguration`.
			Map<String, String> configuration = configurationManager.getAllParameters();			
			String url = configurationManager.getParameter("device_send_configuration_endpoint");					
			RestClient restClient = new RestClient(context, url);			
			restClient.sendAppConfigParams(configuration);
			
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendConfiguration KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}		
	}
	
	public String getAppVersionName() throws Exception {
		try {
			// Flags of 0 request only the basic package info, which already includes
			// `versionName`.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
						
		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "getAppVersionName KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}
	/**
	 * Faz uma verificação básica e determina se o dispositivo onde o app
	 * está rodando precisa que o usuário conceda permissão de auto-start
	 */
	public boolean isDeviceToRequestAutoStart() throws Exception {
		try {
			Intent intent = new Intent();
			String manufacturer = android.os.Build.MANUFACTURER;

			// The manufacturer string is compared case-insensitively against five fixed names.
			// Every other device returns false.
			if ("xiaomi".equalsIgnoreCase(manufacturer) ||
				 "vivo".equalsIgnoreCase(manufacturer) ||
				 "oppo".equalsIgnoreCase(manufacturer) ||
				 "huawei".equalsIgnoreCase(manufacturer) ||
				 "letv".equalsIgnoreCase(manufacturer)) {
				return true;

			} else {
				return false;
			}

		} catch (Exception e) {
			AppLogger.logErrorWithStack("NeoCorePluginBO", "sendLocalDatabase KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
			throw e;
		}
	}

	/**
	 * Requere a permissão de auto-start a depender do fabricate do Android
	 */
	public void requestPersmissionAutoStart() {
		try {
			String manufacturer = android.os.Build.MANUFACTURER;

			// Each branch opens a vendor settings screen by explicit component. Unknown
			// manufacturers fall through every branch and nothing is started.
			if ("xiaomi".equalsIgnoreCase(manufacturer)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
				context.startActivity(intent);

			} else if("oppo".equalsIgnoreCase(manufacturer)) {
				// Up to three components are tried in turn, each one only when starting the
				// previous one throws. If the last one also throws, the outer catch logs the
				// error.
				try {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
					context.startActivity(intent);

				} catch (Exception x1) {
					try {
						Intent intent = new Intent();
						intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
						context.startActivity(intent);

					} catch (Exception x2) {
						Intent intent = new Intent();
						intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
						context.startActivity(intent);
					}
				}

			} else if("vivo".equalsIgnoreCase(manufacturer)) {
				// Same three-step fallback as the previous branch, with its own components.
				try {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
					context.startActivity(intent);

				} catch (Exception x1) {
					try {
						Intent intent = new Intent();
						intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
						context.startActivity(intent);

					} catch (Exception x2) {
						Intent intent = new Intent();
						intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
						context.startActivity(intent);
					}
				}

			} else if ("huawei".equalsIgnoreCase(manufacturer) ||
					"honor".equalsIgnoreCase(manufacturer)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName( "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
				context.startActivity(intent);

			} else if ("letv".equalsIgnoreCase(manufacturer)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
				context.startActivity(intent);
			}

		} catch (Exception e) {
			// The exception is logged and swallowed, so a device without any matching screen
			// leaves the caller unaffected.
			AppLogger.logErrorWithStack("NeoCorePluginBO", "requestPersmissionAutoStart KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
		}
	}

}
