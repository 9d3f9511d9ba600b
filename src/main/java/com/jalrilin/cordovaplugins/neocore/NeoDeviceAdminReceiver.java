package com.jalrilin.cordovaplugins.neocore;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, which NeoCorePluginBO.requestDeviceAdmin asks the user to activate.
 */
public class NeoDeviceAdminReceiver extends DeviceAdminReceiver {
}
