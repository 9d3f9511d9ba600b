/*
 * Shows a non-cancelable countdown dialog for a fall or tilt detection, and sends the alert when
 * the countdown ends with the dialog still open. The cancel button stops the countdown and closes
 * the activity without sending. Both exits set the is_alert_dialog_open preference back to false;
 * the tilt listener reads that preference to pause sampling while the dialog is shown. Sending
 * goes through processAlert, which drops an alert whose code and message match the previous one
 * within a minute.
 */
package com.jalrilin.cordovaplugins.neoevents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalrilin.wtmobile.R;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.util.AppLogger;
import app.util.Event;
import app.util.EventParser;
import app.util.EventsConfig;

public class PopUpActivity extends Activity {
    /**
     * Static, so the duplicate check carries across activity instances in the process; it is set
     * only after an alert is actually sent.
     */
    private static Event lastAlert;

    /**
     * Routes to the given instance's processAlert.
     */
    public static void forwardAlert(PopUpActivity popUpActivity, Intent intent) {
        popUpActivity.processAlert(intent);
    }

    private void processAlert(Intent intent) {
        EventsConfig config = new EventsConfig(getApplicationContext());
        // The intent built in onFinish carries the event code as its action and targets
        // NeoEventsReceiver.
        EventParser eventParser = new EventParser(getApplicationContext(), intent);

        // Parse intent into event
        Event event = eventParser.parseEvent();

        // Verify if the event has already been sent
        if (lastAlert != null) {
            // A duplicate needs the same code and message, compared without regard to case; the
            // time gap then decides.
            if (event.getCode().equalsIgnoreCase(lastAlert.getCode()) && event.getMessage().equalsIgnoreCase(lastAlert.getMessage()) ) {
                // Gap in minutes. For example, 45,000 ms between the parsed event's date and the
                // last sent one gives 0.75, which is under 1, so the alert is dropped; 90,000 ms
                // gives 1.5, so it is sent.
                double diffMin = (event.getDate().getTime() - lastAlert.getDate().getTime())/ (60 * 1000D);
                if (diffMin < 1)
                    return;
            }
        }

        // Send the event with the current date
        lastAlert = new Event(new Date(), event.getTitle(), event.getMessage(), event.getCode());
        eventParser.sendEvent(lastAlert, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Raised first so the tilt listener stops sampling while the dialog is up; both dialog
            // exits clear the same file name and key.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.jalrilin.cordovaplugins.neoevents", Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();

            // Write the preference
            editor.putBoolean("is_alert_dialog_open", true);

            // Apply the changes
            editor.commit();

            // A missing extra leaves eventCode null, and the equalsIgnoreCase below then throws
            // into the catch, which only logs; the open flag set above stays true.
            String eventCode = getIntent().getStringExtra("eventCode");
            final String title;
            final String stMsg;

            // Only the MAN_FALLEN code, ignoring case, gets the fall texts; every other code,
            // DEVICE_TILTED included, gets the tilt texts.
            if(eventCode.equalsIgnoreCase("com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN")) {
                title = getApplicationContext().getResources().getString(R.string.events_widget_fallenman_notification_title);
                stMsg = getApplicationContext().getResources().getString(R.string.events_widget_fallenman_notification_text);
            }
            else {
                title = getApplicationContext().getResources().getString(R.string.events_widget_devicetilted_notification_title);
                stMsg = getApplicationContext().getResources().getString(R.string.events_widget_devicetilted_notification_text);
            }

            // create alert dialog
            AlertDialog dialog = new AlertDialog
                    .Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(title)
                    .setMessage(stMsg)
                    .setPositiveButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .create();

            // The button and countdown are wired in onShow because the dialog's buttons exist only
            // once it is shown. Setting the button's own click listener replaces the default
            // dismiss-on-click.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public EventsConfig config = new EventsConfig(getApplicationContext());
                // Fall dialogs wait TIME_FALLENMAN seconds from config; for example, 20 gives
                // 20,000 ms. Any other code waits 30 s. A non-numeric value throws while the
                // dialog is being set up, is caught below, and no dialog is shown.
                public final int timeoutMillis = eventCode.equalsIgnoreCase("com.jalrilin.cordovaplugins.neoevents.MAN_FALLEN") ? Integer.parseInt(config.getValue("TIME_FALLENMAN")) * 1000 : 30000;
                private final int countdownMillis = timeoutMillis;
                private CountDownTimer countdown;

                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(PopUpActivity.this, getApplicationContext().getResources().getString(R.string.events_widget_notification_cancel), Toast.LENGTH_LONG).show();
                            // Cancelling before dismissal keeps onFinish from firing; onFinish
                            // also checks isShowing.
                            countdown.cancel();
                            dialogInterface.dismiss();
                            finish();

                            //Cleaning alert dialog flag
                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.jalrilin.cordovaplugins.neoevents", Context.MODE_PRIVATE);
                            Editor editor = sharedPref.edit();

                            // Write the preference
                            editor.putBoolean("is_alert_dialog_open", false);

                            // Apply the changes
                            editor.commit();
                        }
                    });
                    final CharSequence positiveButtonText = button.getText();
                    // Ticks every 100 ms. The label adds 1 to the truncated seconds, so a 30 s
                    // wait starts at 30 (29,950 ms gives 29 + 1) and shows 1 during its last
                    // second.
                    countdown = new CountDownTimer(countdownMillis, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            button.setText(String.format(
                                    Locale.getDefault(), "%s (%d)",
                                    positiveButtonText,
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
                            ));
                        }

                        @Override
                        public void onFinish() {
                            // Sends only if the dialog is still up, so a cancel that closed it
                            // first sends nothing.
                            if (((AlertDialog) dialogInterface).isShowing()) {
                                // This intent is passed to processAlert rather than broadcast
                                // here.
                                Intent dialogIntent = new Intent(getApplicationContext(), NeoEventsReceiver.class);

                                // Set the action of intent
                                dialogIntent.setAction(eventCode);

                                // Forward alert
                                PopUpActivity.forwardAlert(PopUpActivity.this, dialogIntent);

                                Toast.makeText(PopUpActivity.this, getApplicationContext().getResources().getString(R.string.events_widget_notification_send), Toast.LENGTH_LONG).show();
                                dialogInterface.dismiss();
                                finish();

                                //Cleaning alert dialog flag
                                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.jalrilin.cordovaplugins.neoevents", Context.MODE_PRIVATE);
                                Editor editor = sharedPref.edit();

                                // Write the preference
                                editor.putBoolean("is_alert_dialog_open", false);

                                // Apply the changes
                                editor.commit();
                            }
                        }
                    }.start();
                }
            });

            // show alert dialog
            dialog.show();
        } catch (Exception e) {
            // Any setup failure is logged under the receiver's tag; no dialog appears and the open
            // flag written above stays true.
            AppLogger.logErrorWithStack( "NeoEventsReceiver", "OnEventReceived - Exception: " + e.getMessage(), e, "events_bugsnag_api_key");
        }
    }
}
