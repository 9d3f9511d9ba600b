package com.jalrilin.cordovaplugins.fcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;

public class NeoPlayMediaService extends Service implements MediaPlayer.OnPreparedListener {
    public MediaPlayer player = null;
    public Context context;
    public SharedPreferences sharedPref;
    public int duration;
    public String mediaUri;
    private CountDownTimer timer;
    
    public void stopPlayback(){
    	if(player != null){
            player.stop();
            player.release();
            player = null;
        }
    };
    
    public void playMedia() {
    	//Solo reproducimos el tono si la aplicación no está en primer plano
    	if(!sharedPref.getString("isForeground", "false").equals("true")){
	        //Cogemos la música y la reproducimos mediante MediaPlayer.
	        if (player != null) {
	            player.stop();
	            player.release();
	            player = null;
	        }
	        player = MediaPlayer.create(context, Uri.parse(mediaUri));
	        if (player == null) return; // the sound cannot be opened or played
	        if (player.getDuration() > -1) {
	            duration = player.getDuration();
	        } else {
	            duration = 30 * 1000; // milliseconds -- 30 seconds
	        }
	        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	        player.start();
    	}
    }

    @Override
    public void onCreate() {
        super.onCreate();
                
        context = getApplicationContext();
        this.sharedPref = context.getSharedPreferences("com.jalrilin.cordovaplugins.neocore",Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mediaUri = intent.getStringExtra("uriMedia");
        playMedia();

        //Cada 500 milisegundos comprobamos si la aplicación ha pasado a primer plano para parar el sonido,
        //y al terminar la duración del tono lo paramos igualmente
        if (timer != null) timer.cancel(); // the earlier countdown would stop this sound early
        timer = new CountDownTimer(this.duration, 500) {
            @Override
            public void onTick(final long millisUntilFinished) {
                //Comprobamos si la aplicación sigue en segundo plano o no
                String isAppOnForeground = sharedPref.getString("isForeground", "false");

                //Si la aplicación ya está en primer plano, paramos el tono
                if(isAppOnForeground.equals("true")){
                	stopPlayback();
                }
            }

            //Al terminarse el tiempo max
            @Override
            public void onFinish() {
            	stopPlayback();
            	stopSelf();
            }
        };
        timer.start();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
