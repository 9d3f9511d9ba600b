/*
 * Runs the same pluginInit startup the plugin uses each time this receiver gets a broadcast, and
 * only logs any failure.
 */
package com.jalrilin.cordovaplugins.neocore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

public class NeoDeviceBootReceiver extends BroadcastReceiver {     

    @Override
    public void onReceive(final Context context, final Intent intent) {
    	// onReceive runs on the main thread and must return quickly, so initialization runs on a
    	// separate thread instead.
    	Thread thread = new Thread() {
    	    @Override
    	    public void run() {
    	    	NeoCorePluginBO bo = new NeoCorePluginBO(context);
    	    	try {
    	    		bo.pluginInit();

    	    	} catch (Exception e) {
    	    		AppLogger.logErrorWithStack("NeoDeviceBootReceiver", "onReceive KO - Exception: " + e.getMessage(), e, "core_bugsnag_api_key");
    	    	}
    	    }
    	};
    	thread.start();
    }
}
