/*
 * Gets one device position for a Cordova call and answers it only once, with either a new fix or a
 * stored JSON body that is still within the allowed age. requestCurrentLocation chooses a provider
 * or a criteria-based request on the UI thread and arms a timer. Each timer stage, when it fires,
 * cancels updates, arms the next stage and requests again, so the handler and timeoutTask fields
 * point to the latest stage armed. onLocationChanged cancels that stage, stores the fix and its
 * time in shared preferences, and reports through succeed. Dead ends report through fail, and
 * resultDelivered lets only the first outcome reach the caller.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the listener for every request, and resultDelivered is set false only in the
 * constructor, so one instance serves one call.
 */
public class LocationFetcher implements LocationListener {

  private final CallbackContext callback;
  private final Context context;
  private final SharedPreferences prefs;
  /**
   * Only the object at index 0 is read, for the string keys timeout, maximumAge and
   * enableHighAccuracy; a missing or unparsable key sends each reader to its fallback.
   */
  private final JSONArray options;
  private final LocationManager locationManager;
  /**
   * Same object as this; the anonymous Runnables need it because inside them this means the
   * Runnable, not the listener to register or remove.
   */
  private LocationFetcher self;
  /**
   * Replaced by every schedule method together with handler, so onLocationChanged cancels only the
   * most recently armed stage; each path that registers for updates arms a timer first, so handler
   * is set before any fix arrives.
   */
  private Runnable timeoutTask;
  /**
   * Used for a stage in place of its fraction whenever timeout cannot be read; the network chain
   * then waits 10000 ms at each of its four stages.
   */
  private final int defaultTimeoutMs = 10000;
  private Handler handler;
  public ConfigurationManager configurationManager;
  /**
   * Longest age in milliseconds that a stored fix may have and still be returned in place of a new
   * one.
   */
  private Long maxAgeMs ;
  /**
   * Shared by fail and succeed so that only the first outcome is delivered.
   */
  private boolean resultDelivered;

  public LocationFetcher(final Context context, final CallbackContext callback, final JSONArray options) {
    this.callback = callback;
    this.context = context;
    this.prefs = context.getSharedPreferences("com.jalrilin.cordovaplugins.neolocator", Context.MODE_PRIVATE);
    this.options = options;
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.configurationManager = new ConfigurationManager(context);
    String defaultMaxAge = "20000";
    // A readable maximumAge wins; -1 means it was missing or not a number, so the configured
    // parameter is used, or 20000 when that is empty. Example: maximumAge "5000" gives 5000 ms, no
    // key and an empty parameter gives 20000 ms.
    long requestedMaxAge = readMaxAge();
    if( requestedMaxAge != -1) {
      maxAgeMs = requestedMaxAge;
    } else {
      String cachedMaxAge = configurationManager.getParameter("locator_time_cache_get_current_location");
      if( cachedMaxAge.equals("") ) {
        maxAgeMs = Long.parseLong(defaultMaxAge);
      } else {
        // A non-numeric configured value makes parseLong throw out of the constructor.
        maxAgeMs = Long.parseLong(cachedMaxAge);
      }
    }
    this.resultDelivered = false;
    this.self = this;
  }

  /**
   * Sends the error JSON text once; later calls do nothing, so timer stages still pending after a
   * failure fire without a second report. With no callback the message is only logged.
   */
  private void fail(final String msg) {
    if (!resultDelivered) {
      resultDelivered = true;
      if(callback != null)
        callback.error(msg);
      else{
        AppLogger.logInfo("AppConfigParams","Configuration parameters - position: " + msg,"locator_bugsnag_api_key");
      }
    }
  }

  /**
   * Shares its flag with fail, so whichever of a fix or a timeout comes first decides the outcome.
   */
  private void succeed(final String msg) {
    if (!resultDelivered) {
      resultDelivered = true;
      if(callback != null)
        callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, msg));
      else{
        AppLogger.logInfo("AppConfigParams","Configuration parameters - position: " + msg,"locator_bugsnag_api_key");
      }

    }
  }

  /**
   * First stage of the network chain. Stages wait 20%, 20%, 30% and 50% of timeout, each timed
   * from when the previous one fires, so timeout 10000 fires at 2000, 4000, 7000 and 12000 ms
   * before code -3.
   */
  private void scheduleNetworkTimeout() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        // The next stage is armed before the new request, so handler and timeoutTask already refer
        // to it if onLocationChanged has to cancel.
        handler.removeCallbacks(this);
        locationManager.removeUpdates(self);
        scheduleNetworkTimeoutRetry();
        try {
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, (LocationListener) self);
        } catch (Exception ex) {
          // Any exception from the request is reported as code -2; the stage already armed still
          // fires later, but its outcome is then ignored.
          fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
        }
      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      // Example: timeout "10000" gives round(2000.0) = 2000 ms; a missing or non-integer timeout
      // lands in the catch and waits 10000 ms.
      int timeoutMs = (int) Math.round((double) timeoutSetting * 0.2);
      handler.postDelayed(timeoutTask, timeoutMs);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  /**
   * Second network stage, the same as the first except that it arms the GPS stage next, giving the
   * network provider two 20% windows in a row.
   */
  private void scheduleNetworkTimeoutRetry() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        handler.removeCallbacks(this);
        locationManager.removeUpdates(self);
        scheduleGpsTimeout();
        try {
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, (LocationListener) self);
        } catch (Exception ex) {
          fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
        }
      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      int timeoutMs = (int) Math.round((double)timeoutSetting * 0.2);
      handler.postDelayed(timeoutTask, timeoutMs);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout2 - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  /**
   * Third stage, at 30% of timeout: moves to GPS and arms the last 50% stage if GPS is enabled,
   * otherwise stops updates and fails with code -2.
   */
  private void scheduleGpsTimeout() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        handler.removeCallbacks(this);
        if (isGpsProviderEnabled()) {
          locationManager.removeUpdates(self);
          scheduleGpsFailure();
          try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, (LocationListener) self);

          } catch (Exception ex) {
            fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
          }
        } else {
          locationManager.removeUpdates(self);
          fail("{\"code\":-2,\"message\":\"Current position is not available\"}");
        }
      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      // Example: timeout 10000 gives 3000 ms.
      int timeoutMs = (int) Math.round((double)timeoutSetting * 0.3);
      handler.postDelayed(timeoutTask, timeoutMs);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout3 - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  /**
   * Last stage of the network chain: after 50% of timeout it stops updates and gives up with code
   * -3.
   */
  private void scheduleGpsFailure() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        locationManager.removeUpdates(self);
        handler.removeCallbacks(this);
        fail("{\"code\":-3,\"message\":\"Current position is not available\"}");
      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      int timeoutMs = (int) Math.round((double)timeoutSetting * 0.5);
      handler.postDelayed(timeoutTask, timeoutMs);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout4 - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  /**
   * Single timer over the whole timeout, ending in code -4; used when only GPS is tried. Timeout
   * is not scaled here, so "8000" waits 8000 ms.
   */
  private void scheduleFailure() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        locationManager.removeUpdates(self);
        handler.removeCallbacks(this);
        fail("{\"code\":-4,\"message\":\"Current position is not available\"}");
      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      handler.postDelayed(timeoutTask, timeoutSetting);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout5 - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  // After half the timeout, falls back from the criteria-based request to a single provider
  private void scheduleFallbackTimeout() {
    handler = new Handler();
    timeoutTask = new Runnable() {
      public void run() {
        handler.removeCallbacks(this);
        locationManager.removeUpdates(self);
        // Network is preferred and restarts the whole network chain, so with timeout 10000 a
        // high-accuracy request that gets no fix runs 5000 + 12000 = 17000 ms before code -3. GPS
        // alone gets one whole-timeout wait ending in -4, and no enabled provider gives -5.
        if (isNetworkProviderEnabled()) {
          scheduleNetworkTimeout();
          try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, (LocationListener) self);
          } catch (Exception ex) {
            fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
          }
        } else {
          if (isGpsProviderEnabled()) {
            scheduleFailure();
            try {
              locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, (LocationListener) self);
            } catch (Exception ex) {
              fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
            }
          } else {
            fail("{\"code\":-5,\"message\":\"Current position is not available\"}");
          }
        }

      }
    };
    handler.removeCallbacks(timeoutTask);
    try {
      JSONObject jsObj = options.getJSONObject(0);
      int timeoutSetting = Integer.parseInt(jsObj.getString("timeout"));
      int timeoutMs =(int) Math.round((double)timeoutSetting * 0.5);
      handler.postDelayed(timeoutTask, timeoutMs);
    } catch (Exception ex) {
      handler.postDelayed(timeoutTask, (long)defaultTimeoutMs);
      AppLogger.logErrorWithStack("NeoLocation", "setTimeout6 - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
  }

  /**
   * Lets the location manager pick a provider offering fine, high-accuracy fixes at high power;
   * altitude, speed and bearing are not required.
   */
  private Criteria buildCriteria() {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setPowerRequirement(Criteria.POWER_HIGH);
    criteria.setAltitudeRequired(false);
    criteria.setSpeedRequired(false);
    criteria.setCostAllowed(true);
    criteria.setBearingRequired(false);
    criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
    return criteria;
  }

  /**
   * Gives -1 when options lack an object at index 0, lack maximumAge, or hold a non-integer there;
   * the constructor treats -1 as absent.
   */
  private long readMaxAge(){
    long res = -1;
    try {
      JSONObject jsObj = options.getJSONObject(0);
      String requested = jsObj.getString("maximumAge");
      res = Long.parseLong(requested);
    } catch(Exception ex){
      res = -1;
    }
    return res;
  }

  /**
   * True only when GPS and network both report enabled; a check that throws is logged and counts
   * as disabled.
   */
  private boolean areBothProvidersEnabled(){
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    try {
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch(Exception ex){
      AppLogger.logErrorWithStack("NeoLocation", "canGetLocation - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
    try {
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch(Exception ex){
      AppLogger.logErrorWithStack("NeoLocation", "canGetLocation - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }
    return gpsEnabled && networkEnabled;
  }

  /**
   * A check that throws is logged and counts as disabled, so callers move on to the next choice or
   * fail.
   */
  private boolean isGpsProviderEnabled(){
    boolean gpsEnabled = false;
    try {
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch(Exception ex){
      AppLogger.logErrorWithStack("NeoLocation", "ifLocationEnabledGPS - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
      gpsEnabled = false;
    }
    return gpsEnabled;
  }

  private boolean isNetworkProviderEnabled(){
    boolean networkEnabled = false;
    try {
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch(Exception ex){
      AppLogger.logErrorWithStack("NeoLocation", "ifLocationEnabledNetwork - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
      networkEnabled = false;
    }
    return networkEnabled;
  }

  /**
   * No stored time counts as stale. Otherwise the stored milliseconds are compared with now:
   * maxAgeMs 20000, stored 100000 and now 125000 give 25000 > 20000, so stale; an age exactly
   * equal to maxAgeMs is still fresh.
   */
  private boolean isLocationStale(String timeString) {
    long nowTime =  new Date().getTime();
    if(null == timeString) {
      return true;
    } else {
      long lastTime = Long.parseLong(timeString);
      return (nowTime - lastTime) > maxAgeMs;
    }
  }

  /**
   * parseBoolean gives true only for "true" in any letter case; any other value, or a missing key
   * (logged), means false.
   */
  private boolean readHighAccuracy(){
    boolean res = false;
    try {
      JSONObject jsObj = options.getJSONObject(0);
      String highAccuracyFlag = jsObj.getString("enableHighAccuracy");
      res = Boolean.parseBoolean(highAccuracyFlag);
    } catch(Exception ex){
      res = false;
      AppLogger.logErrorWithStack("NeoLocation", "isHighAccuracy - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
    }

    return res;
  }

  @Override
  public void onLocationChanged(Location location) {
    // Stops updates and cancels the latest timer stage first, so no later stage requests again or
    // fails after a fix.
    locationManager.removeUpdates(self);
    handler.removeCallbacks(timeoutTask);

    String lastLocationTime = prefs.getString("last_current_time_location", null);
    // While the stored fix is within maxAgeMs, its body is returned in place of this location;
    // only a stale cache is replaced by the new fix.
    if (isLocationStale(lastLocationTime)) {
      // Built by concatenation: latitude and longitude inside coords, with accuracy, provider,
      // altitude and speed at top level.
      String body = "{\"coords\":{\"latitude\":"+ location.getLatitude()+",\"longitude\":" + location.getLongitude()+"}, \"accuracy\":" + location.getAccuracy()+", \"provider\":\""+location.getProvider()+"\", \"altitude\":"+location.getAltitude()+", \"speed\":"+location.getSpeed()+"}";
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("last_current_time_location", Long.toString(new Date().getTime()));
      editor.putString("last_current_location", body);
      // commit writes at once, so time and body are stored before the result is sent and the next
      // request already sees them.
      editor.commit();
      succeed(body);
    } else {
      String last_current_location = prefs.getString("last_current_location", null);
      succeed(last_current_location);
    }
  }

  /**
   * Provider callbacks only log; they change neither the registration nor the timers.
   */
  @Override
  public void onProviderDisabled(String provider) {
    AppLogger.logToFile("NeoLocation", "onProviderDisabled - provider: "+provider, "locator_bugsnag_api_key");
  }

  @Override
  public void onProviderEnabled(String provider) {
    AppLogger.logToFile("NeoLocation", "onProviderEnabled - provider: "+provider, "locator_bugsnag_api_key");

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle bundle) {
    AppLogger.logToFile("NeoLocation", "onStatusChanged - provider: "+provider+", status: "+status+", bundle: " + (bundle != null ? bundle.toString() : "<null>"), "locator_bugsnag_api_key");
  }

  /**
   * Entry point; context must be a CordovaActivity, since it is cast to run the work on the UI
   * thread, whose looper the new Handlers and the criteria request use.
   */
  public void requestCurrentLocation(){
    ((CordovaActivity)this.context).runOnUiThread( new Runnable() {
      @Override
      public void run() {
        try {
          String lastLocationTime = prefs.getString("last_current_time_location", null);
          // Fresh stored fix is returned at once; network enabled gives a criteria request with
          // the 50% fallback when enableHighAccuracy is true, else the network chain; GPS alone
          // gives criteria with fallback, or GPS with the -4 timer; neither gives code -1.
          if (isLocationStale(lastLocationTime)) {
            if (isNetworkProviderEnabled()) {
              if( readHighAccuracy() ) {
                scheduleFallbackTimeout();
                try {

                  // minTime 1000 ms and minDistance 0; the null looper makes callbacks arrive on
                  // this UI thread.
                  locationManager.requestLocationUpdates(1000, 0.0f, buildCriteria(),(LocationListener) self, null);
                } catch (Exception ex) {
                  fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
                }
              } else {
                scheduleNetworkTimeout();
                try {

                  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, (LocationListener) self);
                } catch (Exception ex) {
                  fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
                }
              }
            } else {
              if (isGpsProviderEnabled()) {
                if( readHighAccuracy()) {
                  scheduleFallbackTimeout();
                  try{
                    locationManager.requestLocationUpdates(1000, 0.0f, buildCriteria(),(LocationListener) self, null);
                  } catch (Exception ex) {
                    fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
                  }
                } else {
                  // Without high accuracy and with no network, GPS gets the whole timeout before
                  // code -4.
                  scheduleFailure();
                  try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,  (LocationListener) self);
                  } catch (Exception ex) {
                    fail("{\"code\":-2,\"message\":\"Current position is not available. No location permission.\"}");
                  }
                }
              } else {
                fail("{\"code\":-1,\"message\":\"Current position is not available\"}");
              }
            }
          } else {
            // Answers from the cache without registering for updates or arming a timer.
            String location = prefs.getString("last_current_location", null);
            succeed(location);
          }
        } catch( Exception ex){
          // Errors here, such as a non-numeric stored time in isLocationStale, are logged and
          // reported through fail only when a callback exists.
          AppLogger.logErrorWithStack("NeoLocation", "getCurrentLocation - Exception:" + ex.getMessage(), ex, "locator_bugsnag_api_key");
          if( callback != null )
            fail("getCurrentLocation KO!: " + ex.getMessage());
        }
      }});
  }
}
