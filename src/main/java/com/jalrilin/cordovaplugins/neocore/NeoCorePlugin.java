package com.jalrilin.cordovaplugins.neocore;

import app.util.AppLogger;
import app.util.ConfigurationManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin of the core: one action per public NeoCorePluginBO method, named as the method.
 * Each answers success with what the method returns, or error with the exception's message. It
 * also records, from Cordova's lifecycle, whether the main activity runs and is in the foreground.
 */
public class NeoCorePlugin extends NeoAbstractPlugin<NeoCorePluginBO> {

    public NeoCorePlugin() throws InstantiationException, IllegalAccessException {
        super(NeoCorePluginBO.class);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        setState("mainActivityRunning", "true");
    }

    @Override
    public void onResume(boolean multitasking) {
        setState("isForeground", "true");
    }

    @Override
    public void onPause(boolean multitasking) {
        setState("isForeground", "false");
    }

    @Override
    public void onDestroy() {
        setState("isForeground", "false");
        setState("mainActivityRunning", "false");
    }

    private void setState(String key, String value) {
        new ConfigurationManager(cordova.getActivity()).setParameter(key, value);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (super.execute(action, args, callbackContext)) {
            return true;
        }
        try {
            switch (action) {
                case "loginDevice":
                    callbackContext.success(businessObject.loginDevice(args.getString(0)));
                    break;
                case "requestDeviceAdmin":
                    businessObject.requestDeviceAdmin();
                    callbackContext.success();
                    break;
                case "getAllConfiguration":
                    callbackContext.success(businessObject.getAllConfiguration());
                    break;
                case "getConfiguration":
                    callbackContext.success(businessObject.getConfiguration());
                    break;
                case "sendAppState":
                    businessObject.sendAppState(args.getLong(0));
                    callbackContext.success();
                    break;
                case "sendFcmDeviceId":
                    businessObject.sendFcmDeviceId(args.getString(0));
                    callbackContext.success();
                    break;
                case "sendPushWooshDeviceId":
                    businessObject.sendPushWooshDeviceId(args.getString(0));
                    callbackContext.success();
                    break;
                case "getDeviceId":
                    callbackContext.success(businessObject.getDeviceId());
                    break;
                case "saveUserAuthorizationInfo":
                    businessObject.saveUserAuthorizationInfo(args.getString(0), args.getString(1));
                    callbackContext.success();
                    break;
                case "getUserAuthorizationInfo":
                    callbackContext.success(businessObject.getUserAuthorizationInfo(args.getString(0)));
                    break;
                case "deleteUserAuthorizationInfo":
                    businessObject.deleteUserAuthorizationInfo(args.getString(0));
                    callbackContext.success();
                    break;
                case "closeAllServices":
                    businessObject.closeAllServices(cordova);
                    callbackContext.success();
                    break;
                case "log":
                    businessObject.log(args.getString(0));
                    callbackContext.success();
                    break;
                case "setAvailableScreenCapture":
                    businessObject.setAvailableScreenCapture(cordova, args.getString(0));
                    callbackContext.success();
                    break;
                case "sendAttachements":
                    businessObject.sendAttachements(args.getString(0));
                    callbackContext.success();
                    break;
                case "sendLocalDatabase":
                    businessObject.sendLocalDatabase();
                    callbackContext.success();
                    break;
                case "sendConfiguration":
                    businessObject.sendConfiguration();
                    callbackContext.success();
                    break;
                case "getAppVersionName":
                    callbackContext.success(businessObject.getAppVersionName());
                    break;
                case "isDeviceToRequestAutoStart":
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, businessObject.isDeviceToRequestAutoStart()));
                    break;
                case "requestPersmissionAutoStart":
                    businessObject.requestPersmissionAutoStart();
                    callbackContext.success();
                    break;
                default:
                    // Cordova reports an unknown action as invalid.
                    return false;
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithStack("NeoCorePlugin", action + " KO - Exception: " + ex.getMessage(), ex, "core_bugsnag_api_key");
            callbackContext.error(action + " KO: " + ex.getMessage());
        }
        return true;
    }
}
