package com.jalrilin.cordovaplugins.neoevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import app.util.AppLogger;
import app.util.ConfigurationManager;
import app.util.Event;
import app.util.EventParser;

/**
 * These fields are static, so they are shared by every receiver instance and reset when the
 * process dies.
 */
public class NeoEventsReceiver extends BroadcastReceiver {

	private static HashMap<String, Long> lastEventTimes = new HashMap<>();
    private static String lastNetworkChange = "";
    private static Event lastEvent;

    @Override
    public void onReceive(Context context, Intent intent) {
    	try{
            // Comprobamos si se debe interceptar los eventos
            ConfigurationManager configMng = new ConfigurationManager(context);
            // Antes de seguir comprobamos si está activado el interceptado de eventos del dispositivo
            boolean enableEventsInterception = Boolean.valueOf(configMng.getParameter("events_interception_enabled"));
            AppLogger.logInfo("NeoEventsReceiver", "enableEventsInterception: " + enableEventsInterception, "events_bugsnag_api_key");
            // The flag is read on every broadcast, even while the component is enabled, so a
            // disabled flag drops the event here.
            if (!enableEventsInterception) {
                return;
            }
            // Interceptamos el evento que se lanza desde el sistema del dispositivo
            EventParser parser = new EventParser(context, intent);
            // Generamos el evento correspondiente
            // Obtenemos el nombre del evento para evitar duplicados, ajustar las monitorizaciones o parsear la información
            Event event = parser.parseEvent();
            final String eventName = event.getName();
            // Returns before lastEvent is updated, so unmonitored events never affect duplicate
            // detection.
            if (eventName.equalsIgnoreCase("NOT_MONITORIZED_EVENT")) {
                // No se actualiza el registro de último evento capturado porque el evento actual no estaba monitorizado
                return;
            }

            // Comprobamos que no hemos generado un evento igual en un periodo de tiempo inferior a 60 segundo y que no sea un evento de red que acaba de ocurrir
            if (lastEvent != null && event.getName().equalsIgnoreCase(lastEvent.getName()) && event.getMessage().equalsIgnoreCase(lastEvent.getMessage()) && ((event.getDate().getTime() - lastEvent.getDate().getTime()) / 60000D) < 1)
            {
                // Drops an event whose name and message match the last accepted one (ignoring
                // case) less than 60000 ms later. For example, 59000 ms / 60000 = 0.98 is dropped,
                // while 60000 ms gives 1.0 and is kept. Only the single last event is compared.
                return;
            }
            else if(eventName.equals("NETWORK_CHANGE")){
                String eventMessage = event.getMessage();
                 // A NETWORK_CHANGE with the same message as the previous network change is
                 // dropped however much time has passed.
                 if( eventMessage.equals(lastNetworkChange)){
                     return;
                 }
                lastNetworkChange = eventMessage;
            }
            //Guardamos el instante de tiempo del último evento de manera global
            lastEventTimes.put(eventName, event.getDate().getTime());
            lastEvent = event;
            // Llamamos a EventParser para que procese el evento
            parser.processEvent(event, false);

        }
    	catch (Exception ex) {
    		ConfigurationManager configMng = new ConfigurationManager(context);
    		AppLogger.logErrorWithStack("NeoEventsReceiver", "OnEventReceived - Exception: "+ ex.getMessage(), ex, "events_bugsnag_api_key");
        }
    }
}
