/*
 * A home-screen panic widget: three taps within five seconds send a PANIC_BUTTON_PRESSED event
 * through EventParser, and each tap shows a toast. onUpdate binds the tap only when
 * events_interception_enabled is true. The tap count lives in static fields shared across the
 * separate broadcasts that each tap delivers.
 */
package com.jalrilin.cordovaplugins.neoevents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalrilin.wtmobile.R;

import java.util.Date;

import app.util.ConfigurationManager;
import app.util.Event;
import app.util.EventParser;

public class NeoEventsWidget extends AppWidgetProvider {
	private static final String ACTION_WIDGET = "ACTION_WIDGET";
	/**
	 * Static, because the platform builds a fresh provider for every broadcast and instance fields
	 * would start over on each tap.
	 */
	private static int tapCount = 0;
	private static long firstTapTime = 0;
	private static long lastTapTime = 0;

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		Intent intent = new Intent(context, NeoEventsWidget.class);
		intent.setAction(ACTION_WIDGET);
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From Android 12 (API S) a PendingIntent must declare its mutability. Request code 0
			// with UPDATE_CURRENT means every widget instance shares one PendingIntent.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.tvWidget, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (ACTION_WIDGET.equals(intent.getAction())) {
			// The window is measured from the first tap. With taps at 0 s, 3 s and 6 s, the third
			// tap resets the count before it is counted, so it becomes a new first tap.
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

			// After a third tap the count keeps rising to 4, 5 and so on, matching no branch,
			// until a tap arrives more than 5 s after the first one.
			tapCount++;

			if (tapCount == 1) {
				firstTapTime = System.currentTimeMillis();
				String stMsg = context.getResources().getString(R.string.events_widget_message1);
				Toast.makeText(context, stMsg, Toast.LENGTH_LONG).show();
			} else if (tapCount == 2) {
				String stMsg = context.getResources().getString(R.string.events_widget_message2);
				Toast.makeText(context, stMsg, Toast.LENGTH_LONG).show();
			} else if (tapCount == 3) {
				lastTapTime = System.currentTimeMillis();
				if (lastTapTime - firstTapTime < 5 * 1000) { // n veces en 5 segundos
					// Enviamos la alerta
					String stMsg = context.getResources().getString(R.string.events_widget_message3);
					Toast.makeText(context, stMsg, Toast.LENGTH_LONG).show();
					sendPanicAlert(context, intent);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ConfigurationManager settings = new ConfigurationManager(context);
		// Boolean.valueOf gives false for a missing value or any text other than 'true', which
		// leaves the widgets without a tap action.
		boolean interceptionEnabled = Boolean.valueOf(settings.getParameter("events_interception_enabled"));

		// Only activate if the interception is enabled in the settings
		if (interceptionEnabled) {
			for (int appWidgetId : appWidgetIds) {
				updateWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	private void sendPanicAlert(Context context, Intent intent) {
		EventParser panicParser = new EventParser(context, intent);
		// Builds the event with the current time and the fixed PANIC_BUTTON_PRESSED code, then
		// passes it to EventParser together with the tap's broadcast intent.
		Event panicEvent = new Event(new Date(), "Alerta seguridad", "Se ha pulsado el bot&oacute;n del p&aacute;nico",
				"PANIC_BUTTON_PRESSED");
		panicParser.sendEvent(panicEvent, true);
	}
}
