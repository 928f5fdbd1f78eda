/*
 * Records an outdoor activity track from GPS fixes, NMEA sentences, the pressure sensor, Bluetooth
 * LE sensors and AntManager sensors while running as a foreground service under a partial wake
 * lock. onCreate wires up every listener and receiver. After a restart it rebuilds the totals by
 * replaying current_track.gps, then starts a one-second CountDownTimer whose onTick is the hub of
 * the service. Callbacks only store raw values in shared fields such as lastLocation, pressure,
 * heartRate and cadence; onTick reads them, updates distance, ascent, breaks, laps, barometer
 * calibration and course state, writes a track line and broadcasts STRACKS_UPDATE_TRACKPOINT.
 * onStartCommand takes string commands that begin, resume or finish a track and change settings,
 * and a non-null trackWriter is what every branch tests to decide whether a track is being
 * recorded. Results leave as broadcasts, the ongoing notification, sounds or speech, and optional
 * live-tracking messages to a server.
 */
package com.cyratia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.share1.ant.AntManager;
import com.cyratia.share1.ant.HrvStats;
import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksRoot;

import app.ble.CharacteristicNames;
import app.ble.GattServiceNameLookup;

import geo.Srtm3Matrix;
import geo.Waypoint;
import media.SoundCache;
import net.HttpSender;
import task.BackgroundTask;
import util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataService  extends Service {
  
  /**
   * Keeps a moving average of the last 20 pressure samples. pressure stays 0 until the ring has
   * been filled once, and the rest of the service reads pressure > 0 as "barometer values
   * available".
   */
  private class BaroSensorListener implements SensorEventListener {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent e) {
      // With a mock provider, GpsLocationListener derives pressure from the fix altitude, so real
      // sensor readings would overwrite that value.
      if(mockProvider) return;          // no pressure events for mock_provider

      if(e.sensor.getType() == Sensor.TYPE_PRESSURE) {
        float pr = e.values[0];

        // moving average over the last samples
        int index = pressureIndex % pressureSamples.length;
        // Running sum: add the new sample and subtract the one it replaces, which is 0 during the
        // first pass. Example: the slot held 950.0 and the new sample is 951.0, so the sum grows
        // by 1.0 and no loop over the ring is needed.
        pressureSum += pr - pressureSamples[index];
        pressureSamples[index] = pr;
        pressureIndex++;

        // Before 20 samples the sum covers fewer values, and dividing by 20 would under-read, so
        // pressure keeps its previous value until the ring is full.
        if(pressureIndex >= pressureSamples.length) {
          pressure = pressureSum / pressureSamples.length;
        }
      }
    }
  }

  /**
   * Filters raw fixes, corrects their altitude and publishes the accepted fix in lastLocation.
   * Track processing happens later in onTick, which picks the fix up.
   */
  private class GpsLocationListener implements LocationListener {
    String prevProviderStatus = "unknown";

    @Override
    public void onLocationChanged(Location l) {
      // In indoor mode fixes are dropped, so lastLocation stays null as the start command left it
      // and onTick adds simulated distance.
      if(indoorMode) return;

      // A zero longitude or latitude is treated as a fix without a position and is dropped before
      // availability is raised.
      if(l.getLongitude() == 0.0 || l.getLatitude() == 0.0) {
        logWithTime("LOCATION IGNORED (invalid)");
        return;
      }

      // Availability is raised before the accuracy check, so an imprecise but valid fix still
      // counts as signal.
      setGpsAvailable(true,"onLocationChanged");

      float acc = l.getAccuracy();
      // accuracyLimit defaults to 50 m and is set by the accuracy_filter setting. Example: a fix
      // with accuracy 62 m and limit 50 m is logged and dropped, and lastLocation keeps the older
      // fix.
      if(acc > accuracyLimit) {
        synchronized(this) {
          logWithTime(formatText("LOCATION IGNORED (acc = %.1f)",acc));
          logLine(formatText("lon = %.7f",l.getLongitude()));
          logLine(formatText("lat = %.7f",l.getLatitude()));
          logLine(formatText("alt = %.1f",l.getAltitude()));
        }

        return;
      }

      gpsCount++;
      // The fix time is replaced by wall-clock time because onTick computes dt as currentTime
      // minus lastTrackLocation.getTime(), so both values must come from the same clock.
      l.setTime(currentTime());

      double altitude = l.getAltitude();

      // isFromMockProvider exists only from API 18, so older devices are treated as never mocked.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        mockProvider = l.isFromMockProvider();
      }
      else {
        mockProvider = false;
      }

      if(mockProvider) {
        // The barometric formula inverted, giving the pressure that matches the mock altitude at
        // sea-level pressure 1013.25 hPa. Example: altitude 1000 m gives 1013.25 × 0.98^5.255 ≈
        // 898.8 hPa, and baroAltitude later returns the fix altitude directly.
        pressure = (float)(seaLevelPressure * Math.pow((1.0-altitude/44330.0),5.255));        // seaLevelPressure =1013.25
      }
      else {
        // geoidHeight starts at 48 and is replaced by the GGA geoid separation in
        // parseNmeaSentence. Example: a reported 548 m with geoidHeight 48 is stored as 500 m.
        altitude -= geoidHeight;                             // correct altitude
        l.setAltitude(altitude);
      }

      // The only place an accepted fix is published. onTick copies it into a local once per tick,
      // so a fix that arrives mid-tick takes effect on the next tick.
      lastLocation = l;
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Only disabling changes availability here. Enabling just logs, and availability returns
      // with the next fix or the next valid RMC sentence.
      setGpsAvailable(false,provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
      logWithTime(provider+" enabled.");
    }

    @Override
    public void onStatusChanged(String provider,int status, Bundle extras){
      // Maps the provider status codes to text and logs only when the text differs from the
      // previous status.
      String providerStatus = null;
      switch(status) {
        case LocationProvider.OUT_OF_SERVICE: providerStatus = "Out of Service"; break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE: providerStatus = "Temporarily Unavailable"; break;
        case LocationProvider.AVAILABLE: providerStatus = "Available"; break;
      }
      if(!providerStatus.equals(prevProviderStatus)) {
        logWithTime("GPS Status Changed: "+providerStatus);
        prevProviderStatus = providerStatus;
      }
    }
  }

  private static final String TAG = "sTrackService";
  static final String strTITLE = "sTracks";      // Notification Title
  static final int notificationId = 9660;
  static final int notificationXId = 9662;

  /**
   * Last level passed to onTrimMemory, so repeated calls with the same level are not logged again.
   */
  int trimLevel = 0;

  String gnssOnMessage = "GNSS signal available.";
  String gnssOffMessage = "Waiting for GNSS signal.";
  String locationOffMessage = "Location is disabled.\nPlease activate it.";
  /**
   * Default host for live tracking. loadConfig replaces it with the server_host preference, and
   * update_config can replace it again.
   */
  String serverHost = sTracksRoot.va[0];
  int serverPort = 8888;

  /**
   * The version code scaled by 0.001, e.g. code 1234 gives 1.234. It is printed in the log and
   * sent in every tracking message.
   */
  float appVersion;
  File filesDir = null;
  File trackDir = null;
  File waypointDir = null;
  File logDir = null;
  File srtm3Dir = null;

  AudioManager audioManager = null;
  BroadcastReceiver connectivityReceiver;

  boolean wifiUp = false;
  boolean mobileUp = false;
  boolean networkUp = false;
  BroadcastReceiver batteryReceiver;

  CountDownTimer trackTimer = null;
  File tmpDir = null;
  int activeSoundCount = 0;
  int soundStream = 0;
  int savedVolume = 0;

  SharedPreferences prefs;
  SoundCache soundCache;
  TextToSpeech tts = null;
  String language;
  Location lastLocation;
  Location lastKnownLocation;
  AltitudeHistory altitudeHistory;

  /**
   * Minimum time between GPS updates requested from LocationManager, both in onCreate and for the
   * gps enable command.
   */
  long locationIntervalMs = 1000;
  boolean hasLocationPermission = false;
  float geoidHeight = 48.0f;
  float accuracyLimit = 50.0f;
  /**
   * Base vertical threshold that accumulateAscent scales per method: ×11.5 for GPS, ×5 for SRTM3
   * and ×0.9 for the barometer.
   */
  float ascentEps = 1.0f;
  /**
   * Lower bound of the jitter radius. A movement shorter than max(pointMinDist, accuracy) counts
   * as standing still and feeds break time instead of distance.
   */
  float pointMinDist = 5.0f;
  /**
   * Thresholds that ascentLimitIdx walks through. Only the first three can be configured, and the
   * large last entry stops the index loops in the restart replay and in onTick.
   */
  double ascentLimits[] = {1000.0,1500.0,2000.0,100000.0};
  int ascentLimitIdx = 0;

  /**
   * nextAscentNotify is in metres. nextDistNotify is in kilometres, and it is compared against
   * totalDistance through nextDistNotify * 1000.
   */
  int nextAscentNotify = 0;
  int ascentNotifyStep = 100;
  int nextDistNotify = 0;
  int distNotifyStep = 10;
  boolean useSrtm3 = true;
  boolean useBaro = true;
  boolean indoorMode = false;
  /**
   * Indoor mode adds this many metres to totalDistance on each one-second tick, e.g. 25 km/h gives
   * about 6.94 m per tick.
   */
  float indoorSpeedMps = 25.0f / 3.6f;    // 25 km/h

  // sensor values
  Sensor baroSensor = null;
  /**
   * Reference sea-level pressure used to simulate pressure for mock fixes. calibratedPressure
   * below starts from it and is replaced by every calibration.
   */
  float seaLevelPressure = 1013.25f;
  float calibratedPressure = seaLevelPressure;
  float pressure = 0.0f;
  /**
   * startPressure and startAltitude are captured at the first real track point and are used only
   * in the summary written by the finish command.
   */
  float startPressure = 0.0f;
  float pressureSum = 0.0f;
  double startAltitude = 0.0;

  /**
   * Ring buffer for BaroSensorListener. pressureIndex counts all samples, and the slot is
   * pressureIndex modulo 20.
   */
  float[] pressureSamples = new float[20];
  int pressureIndex = 0;

  /**
   * A non-null trackWriter marks a track as being recorded. begin and resumeTrack open it, and
   * finish closes it and sets it to null.
   */
  FileWriter trackWriter;
  FileWriter calibrationWriter;
  FileWriter logWriter;

  String defaultSrtm3Url = "xserver:srtm.example";
  String srtm3Url = "xserver:srtm.example";
  Srtm3Matrix srtm3Matrix = null;

  // Sound Handling
  String[] soundUris;

  // Essential File References for Recovery
  File currentTrackFile = null;
  File currentCalFile = null;
  File currentCourseFile = null;
  File serviceLogFile = null;

  // Essential Track Data for Recovery
  String trackName16 = "";
  /**
   * trackName16 is the track name cut to at most 16 characters. The full trackName is the first
   * line of current_track.gps.
   */
  String trackName = "";
  long trackStartTime = 0;
  /**
   * onTick sets lastFixTime to the current time on every tick, whether or not a fix arrived, so
   * moving time keeps advancing without GPS.
   */
  long lastFixTime;
  long lastPointTime;
  /**
   * lastTrackLocation is the last point accepted into the distance sum. lastPointLocation is the
   * last point sent by live tracking.
   */
  Location lastTrackLocation;
  Location lastPointLocation;
  int pointCount = 0;
  /**
   * Point index of the last SRTM3 calibration. The next calibration spreads its correction over
   * the points recorded since this index.
   */
  int calibStartIndex = 0;
  double totalDistance;
  /**
   * lastAscentAlt of -9999 means the method has no reference altitude yet, and accumulateAscent
   * then only seeds it.
   */
  double ascent[] = new double[3];
  double lastAscentAlt[] = new double[3];
  double lastAscentDist[] = new double[3];
  double descent[] = new double[3];

  //  Waypoints
  Waypoint waypoints[] = null;
  int gpsCount = 0;
  /**
   * Counts consecutive RMC sentences with status V; a valid sentence resets it.
   */
  int rmcBadCount = 0;
  /**
   * Counts ticks spent waiting for an SRTM3 altitude, up to 10; after a success it is set to 10 so
   * the wait block is skipped.
   */
  int srtm3Tries = 0;

  // Live Tracking
  String userName = "";
  String trackingName = "";
  boolean liveTracking = false;
  boolean mockProvider = false;

  // Track Processing
  int lapMinutes = 60;
  int lapKm = 10;
  int lapMode = 0;
  int lapCount;
  long lastLapTime;
  long currentBreak;    // current break time
  long breakAccum;      // accumulated break time

  double lastLapDistance;

  // Sound
  boolean acousticEnabled = true;

  // ANT+ Stuff
  AntManager antManager;
  HrvStats hrvStats;

  int hrtSensorCount = 0;
  int pwrSensorCount = 0;
  int cadSensorCount = 0;
  int tempSensorCount = 0;

  long lastHrtEvent = 0;
  long lastPwrEvent = 0;
  long lastCadEvent = 0;

  float speed = 0.0f;
  float heading = 0.0f;
  /**
   * After the heart-rate alarm sounds, hrateAlarm is set to 1000 so it does not repeat. It is
   * re-armed to userHrateLimit once the heart rate falls to hrateWarnLow.
   */
  int userHrateLimit = 180;            // will be overwritten in loadConfig()
  int hrateWarnLow = 170;                   // warning level
  int hrateAlarm = 180;                     // overshooting sound alarm
  int hrMax = -1;                           // -1 for no sensor

  boolean gpsEnabled = true;
  boolean gpsAvailable = false;
  boolean trackingStarted = false;

  // barometer calibration
  Location calibLocation = null;
  /**
   * baroAltitude returns -9999 while calibCount is 0, so no barometric altitude exists before the
   * first calibration.
   */
  int calibCount = 0;
  float calibDelta = 0.0f;
  /**
   * After the first calibration, SRTM3 calibrates only when the fix lies within this many metres
   * of the SRTM3 grid point.
   */
  double srtm3CalibDist = 1.0;
  Location srtm3Location = null;
  double waypointRadius = 30.0;
  Location homeLocation = null;
  Location waypointLocation = null;
  String waypointName = null;
  /**
   * At most 10 waypoint searches run per service instance, each on a fix better than
   * waypointRadius.
   */
  int waypointSearches = 0;

  long breakLimitMs = 10000;          // will be overwritten in loadConfig()
  /**
   * Wall-clock milliseconds, used both for tick times and for fix times, so the two can be
   * subtracted.
   */
  long currentTime() {
    return Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Broadcasts STRACKS_UPDATE_DEVICE_MESSAGE with extras device, name, msg and val, and logs the
   * same fields. A data value of USER_CANCELLED is sent as "user".
   */
  void sendDeviceMessage(String dev_type, String dev_name, String msg, String data) {
    if(data != null && data.equals("USER_CANCELLED")) data = "user";
    logLine("");
    logWithTime("device message");
    logLine(formatText("%s %s %s %s",dev_type,dev_name,msg,data));
    Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
    intent.putExtra("device",dev_type);
    intent.putExtra("name",dev_name);
    intent.putExtra("msg",msg);
    intent.putExtra("val",data);
    sendBroadcast(intent);
  }

  /**
   * Acts only on transitions, so the fixes and NMEA sentences that report the same state every
   * second do not repeat the broadcast or sound slots 3 and 4.
   */
  void setGpsAvailable(boolean available, String source) {
    if(available == gpsAvailable) return;
    if(available) {
      sendDeviceMessage("gps","","available",source);
      playSoundSlot(3);
    }
    else {
      sendDeviceMessage("gps","","unavailable",source);
      playSoundSlot(4);
    }
    gpsAvailable = available;
    // Runs after gpsAvailable is assigned, so the idle notification shows the new text and color.
    // While recording, updateDisplay refreshes the notification on each tick instead.
    if(trackWriter == null) refreshNotification();
  }

  NotificationCompat.Builder nBuilder;
  NotificationManagerCompat notificationHelper;

  ServiceConnection hrtConnection;
  BroadcastReceiver btReceiver;
  HrateLeService hrtService = null;
  /**
   * Shared by the heart-rate and power services; scanGatt replaces it with the characteristic that
   * was last set to notify.
   */
  BluetoothGattCharacteristic notifyCharacteristic = null;
  String hrtSavedAddress = "";
  String hrtName = "";
  String hrtAddress = "";
  String antHrateName = "";
  String antPowerName = "";
  String antCadenceName = "";
  String antTempName = "";
  int heartRate = 0;

  /**
   * Sent with the connection requests. btReceiver drops broadcasts whose EXTRA_ID differs.
   * onCreate derives both ids from the same clock value, 0 to 999.
   */
  int hrtConnectId = 0;
  int pwrConnectId = 0;

  ServiceConnection pwrConnection;
  PowerLeService pwrService = null;

  /**
   * Previous crank event count and 16-bit event time from the power data, used to compute cadence
   * from the difference between two messages.
   */
  int pwrEventCount = 0;
  int pwrEventTime = 0;
  int power = 0;

  int hrtRetries = 0;
  int pwrRetries = 0;
  /**
   * The timeout check in onTick runs only when this is above 0; the default -1 disables it.
   */
  int timeoutSec = -1;
  int antRestartCount = 0;

  int hrvWindowSec = 120;
  /**
   * A value of -1 means no value yet. onTick puts each of these into the broadcast only when it is
   * above 0.
   */
  int hrvTime = -1;
  int artefacts = -1;
  float hrRecovery = -1;
  float sdnn = -1;
  float rmssd = -1;
  float pnn50 = -1;

  float torque = -1;
  float antSpeed = -1;
  float antDistance = -1;
  float cadence = 0;
  /**
   * -100 means no temperature reading; onTick broadcasts the value only above -100.
   */
  float appTemperature = -100.0f;

  /**
   * Battery charge as a fraction from 0 to 1, or -1 when the battery broadcast had no valid level
   * or scale.
   */
  float batteryLevel = -1;

  String pwrSavedAddress = "";
  String pwrAddress = "";
  String pwrName = "";

  /**
   * Bound to the main looper. Toasts, the delayed opening of location settings and ANT restart
   * checks are posted here from any thread.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  PowerManager.WakeLock wakeLock;

  Course course = null;
  Location courseNearest = null;
  boolean onCourse = false;
  /**
   * courseIndex -1 means no position on the course yet. The course extras in both broadcasts are
   * added only after it becomes valid.
   */
  double courseDist = -9999.0;
  int courseIndex = -1;
  int offCourseCount = 0;
  /**
   * Off-course ticks counted since the last tick within onCourseDistM. At offCourseMax the course
   * counts as lost.
   */
  int offCourseMax = 4;
  double offCourseDistM = 50.0;
  double onCourseDistM = 20.0;

  /**
   * Barometric altitude and running distance per recorded point. calibrate uses them to recompute
   * the barometric ascent, and growAscentArrays doubles both arrays together.
   */
  float ascentPoints[] = new float[1024];
  float distancePoints[] = new float[1024];

  /**
   * Builds a new custom RemoteViews on every call. In day mode both text views get 0xFF111111, in
   * night mode both get 0xFFCCCCCC, and before API 17 both get 0xFFEEEEEE.
   */
  void showNotification(String line1, String line2) {
    Context context = getBaseContext();

    int textcolor = 0xFF111111;
    int backcolor = 0xFFCCCCCC;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

      if(nightMode == Configuration.UI_MODE_NIGHT_NO) {
        backcolor = 0xFF111111;
      }
      else {
        line1 = " " + line1;
        line2 = " " + line2;
        textcolor = 0xFFCCCCCC;
      }
    }
    else {
      textcolor = 0xFFEEEEEE;
      backcolor = 0xFFEEEEEE;
    }

    String package_name = getPackageName();
    RemoteViews remote_views = new RemoteViews(package_name, R.layout.notification_bigtext);

    remote_views.setTextColor(R.id.title, textcolor);
    remote_views.setTextColor(R.id.text, backcolor);

    Intent intent = new Intent(this,sTracksActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    // Tapping the notification opens sTracksActivity. FLAG_UPDATE_CURRENT reuses one pending
    // intent, and FLAG_IMMUTABLE is required from API 31.
    PendingIntent pendingIntent = PendingIntent.getActivity(this,0, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    remote_views.setOnClickPendingIntent(R.id.notification_root, pendingIntent);

    remote_views.setTextViewText(R.id.title, line1);
    SpannableString s = new SpannableString(line2);
    int arrow = line2.indexOf("\u2191");            // Large "ascent" arrow
    if(arrow != -1) {
      s.setSpan(new RelativeSizeSpan(1.3f), arrow, arrow+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    remote_views.setTextViewText(R.id.text, s);
    // The accent color shows GNSS state: green while a signal is available, red otherwise.
    if(gpsAvailable) {
      nBuilder.setColor(0xFF00A000);
    }
    else {
      nBuilder.setColor(0xFFA00000);
    }

    nBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
    nBuilder.setCustomContentView(remote_views);

    // A failing notify does not propagate. The toast and the full stack trace, written straight to
    // the log file because it spans several lines, are the only trace of it.
    try {
      notificationHelper.notify(notificationId, nBuilder.build());
    }
    catch(Exception e) {
      showToast(e.toString());
      logLine("");
      logWithTime("EXCEPTION");
      StringWriter sWriter = new StringWriter();
      PrintWriter pWriter = new PrintWriter(sWriter);
      e.printStackTrace(pWriter);
      pWriter.close();
      FileWriter writer = logWriter;
      String text = sWriter.toString();
      if(writer != null)
        try {
          writer.write(text, 0, text.length());
          writer.write('\n');
          writer.flush();
        }
        catch(IOException ex) {
        }

      logLine("");
    }
  }

  /**
   * Elapsed time minus accumulated breaks, minus the current pause once it reaches the break
   * limit, minus 1 ms, clamped at 0. Example: start 0, last tick 600000, breakAccum 60000 and
   * currentBreak 15000 with limit 10000 give 524999 ms.
   */
  long movingTime() {
    long time = lastFixTime - trackStartTime - 1 - breakAccum;
    if(currentBreak >= breakLimitMs) time -= currentBreak;
    if(time < 0) time = 0;
    return time;
  }

  /**
   * Idle notification text. A missing location permission comes first, then the GNSS message while
   * no user is logged in, otherwise the server host and user name.
   */
  void refreshNotification() {
    String line1 = strTITLE;
    String line2;
    if(!hasLocationPermission) {
      line2 = "LOCATION: NO PERMISSION";
    }
    else if(userName.equals("")) {
      line2 = gpsAvailable ? gnssOnMessage : gnssOffMessage;
    }
    else {
      line1 = serverHost;
      line2 = userName;
    }
    showNotification(line1,line2);
  }

  /**
   * Indexes the 16 soundUris read by loadConfig. Callers here use slot 0 for heart-rate connect, 1
   * power connect, 3 and 4 GNSS on and off, 5 moving again, 6 break reached, 7 lap, 8 heart-rate
   * alarm, 9 distance, 10 ascent, 14 course found and 15 course lost.
   */
  void playSoundSlot(int slot) {
    logLine("");
    logLine(formatText("sound(%d) %s",slot,soundUris[slot]));
    playSound(soundUris[slot]);
  }

  /**
   * Returning null makes the service unbindable; clients reach it only through start intents and
   * broadcasts.
   */
  @Override
  public IBinder onBind(Intent intent) {
    logWithTime("onBind");
    return null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    logWithTime("onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Context context = getBaseContext();
    soundCache = new SoundCache(context);

    // The permission is checked once here, and refreshNotification shows its absence instead of
    // the GNSS state.
    hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    appVersion = AppInfo.getVersionCode(this) * 0.001f;

    filesDir = getFilesDir();
    trackDir = new File(filesDir,"gps");
    logDir = new File(filesDir,"log");
    tmpDir = new File(filesDir,"tmp");
    srtm3Dir = new File(filesDir,"srtm3");
    waypointDir = new File(filesDir,"WayPoints");

    serviceLogFile = new File(logDir,"service_log.txt");
    currentTrackFile = new File(trackDir,"current_track.gps");
    currentCalFile = new File(trackDir,"current_track.cal");
    currentCourseFile = new File(filesDir,"current_course.trk");

    // The existence of current_track.gps is the only restart signal. finish renames it, and exit
    // moves it to stopped_track.gps.
    boolean restart = currentTrackFile.exists();

    trackWriter = null;
    logWriter = null;
    try {
      // FileWriter without append truncates the log on every service start. Until it opens,
      // logLine reaches only Logcat.
      logWriter = new FileWriter(serviceLogFile);
    }
    catch(IOException e) {
      logLine("log_writer: "+e.toString());
      showToast(e.toString());
    }

    logLine("");
    logLine(formatText("sTracks-%.3f DataService ", appVersion));
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    if(restart) time += "  restart";
    else        time += "  start";
    logLine("--------------------------------");
    logLine("");
    logLine(time);
    logLine("");

    prefs = getSharedPreferences("sTracksPrefsFile",MODE_PRIVATE);
    // Must run before the SRTM3 matrix is built from srtm3Url and before any playSoundSlot call,
    // because soundUris is created here.
    loadConfig();

    // read waypoint files

    new BackgroundTask() {
      // Loads the waypoint files on a background thread. Home becomes homeLocation, and the array
      // is published only when at least one file was found.
      @Override
      public void work() {
        long time = System.currentTimeMillis();
        File[] files = waypointDir.listFiles(new WaypointFileFilter(DataService.this));
        int count = (files == null) ? 0 : files.length;
        if(count > 0) {
          // Filled before it is published, so the timer never meets an empty slot.
          Waypoint[] loaded = new Waypoint[count];
          for(int i=0; i < count; i++) {
            Waypoint w = new Waypoint();
            w.load(files[i]);
            loaded[i] = w;
            if(w.getName().equals("Home")) {
              homeLocation = w.getLocation();
            }
          }
          waypoints = loaded;
        }
        synchronized(DataService.this) {
          logLine("");
          logWithTime("read_waypoints");
          time = System.currentTimeMillis() - time;
          logLine(formatText("%d  Waypoints   %d msec",count,time));
        }
      }
    }.launch();

    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    soundStream = AudioManager.STREAM_MUSIC;
    // The music volume at start. playSound raises the volume for each sound and restores this
    // value when the last active sound completes.
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    logWithTime("SRTM3 Matrix");
    logLine("url = "+srtm3Url);
    // Forwards the matrix's own log lines into the service log.
    srtm3Matrix = new Srtm3Matrix(srtm3Dir,null,srtm3Url) {
      @Override
      public void log(String line) {
        synchronized(this) {
          logLine(line);
        }
      }
    };

    altitudeHistory = new AltitudeHistory();

    trackName = "";
    trackName16 = "";
    lastLocation = null;

    AppInfo.tintDrawable(getBaseContext(), R.drawable.ic_stat_notification_backg_clr, 0xFFA00000);
    AppInfo.tintDrawable(getBaseContext(), R.drawable.ic_stat_notification_backg_gray,0xFF00A000);

    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off, so the one-second timer keeps
    // ticking. onDestroy releases it.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1");
    wakeLock.acquire();

    logLine("");
    logWithTime("start notification");

    notificationHelper = NotificationManagerCompat.from(this);

    // Notification channels exist from API 26: a silent low-importance channel for the ongoing
    // notification, and a high-importance one for the error popup at the end of onCreate.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // create notification channel
      NotificationChannel notificationChannel = new NotificationChannel("sTracks_Channel_ID","sTracks Data Service",NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setSound(null,null);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationHelper.createNotificationChannel(notificationChannel);

      NotificationChannel xChan = new NotificationChannel("sTracks_Popup_Channel_ID","sTracks Popup Data Service", NotificationManager.IMPORTANCE_HIGH);
      notificationHelper.createNotificationChannel(xChan);
    }

    nBuilder = new NotificationCompat.Builder(this,"sTracks_Channel_ID");
    nBuilder.setContentTitle(strTITLE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      nBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      nBuilder.setSmallIcon(R.drawable.ic_notification_small);
    }
    else {
      nBuilder.setSmallIcon(R.drawable.ic_notification_classic);
    }

    nBuilder.setOngoing(true);
    refreshNotification();

    // From API 29, startForeground takes a service type. FOREGROUND_SERVICE_TYPE_MANIFEST uses the
    // types declared in the manifest.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(notificationId,nBuilder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
    else {
      startForeground(notificationId,nBuilder.build());
    }

    logWithTime("barometer listener");
    SensorManager sensorManager = (SensorManager)getSystemService(Service.SENSOR_SERVICE);
    // Without a pressure sensor no listener is registered, pressure stays 0 outside mock mode, and
    // ascent falls back to SRTM3 or GPS.
    baroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    if(baroSensor != null) {
      SensorEventListener barometerEventListener = new BaroSensorListener();
      sensorManager.registerListener(barometerEventListener,baroSensor,SensorManager.SENSOR_DELAY_NORMAL);
    }

    logLine("");
    logWithTime("Location Manager");
    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

// check if mock-provider from previous debug is still set

    boolean serviceRunning = false;
    // While GpsService is not listed as running, a GPS test provider that is still registered is
    // removed. Any exception, such as no test provider being present, is ignored.
    String myClass = GpsService.class.getName();
    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
    for(ActivityManager.RunningServiceInfo service : services) {
      if(myClass.equals(service.service.getClassName())) {
        serviceRunning = true;
        break;
      }
    }

    if(!serviceRunning) {
      try {
        locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
      }
      catch(Exception ignored) {}
    }

    boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    logWithTime("PROVIDER: enabled=" + providerEnabled);
    // With GPS location off, a toast explains it and location settings open after 2 s.
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
    if(!providerEnabled) {
      showToast(locationOffMessage);
      final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) ;
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      handler.postDelayed(new Runnable() {
        public void run() {
          startActivity(intent);
        }
      }, 2000);
    }

    boolean success = false;
    logWithTime("Add NMEA Listener");
    // From API 24 the typed NMEA listener is used. Older versions reach the GpsStatus.NmeaListener
    // overload by reflection. In both cases failure is only logged.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {           // N: 24
      nmeaListener = new OnNmeaMessageListener() {
        public void onNmeaMessage(String nmea, long timestamp) {
          parseNmeaSentence(nmea);
        }
      };
      success = locationManager.addNmeaListener(nmeaListener);
    }
    else {
      gpsNmeaListener = new GpsStatus.NmeaListener() {
        public void onNmeaReceived(long timestamp, String nmea) {
          parseNmeaSentence(nmea);
        }
      };
      try {
        Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
        success = (Boolean) method.invoke(locationManager,gpsNmeaListener);
      }
       catch(Exception ignored) {}
    }
    if(!success) logLine("Adding NMEA-Listener failed");

    // Reset before the listener starts, so the first fix or valid RMC sentence produces an
    // "available" transition with its sound.
    gpsAvailable = false;
    logWithTime("Location Listener");
    locationListener = new GpsLocationListener();
    try {
      // The exception is caught so that a missing permission, for example, does not stop onCreate;
      // the service then runs without fixes.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,locationIntervalMs,0.0f,locationListener);
    }
    catch (Exception e) {
      logLine("requestLocationUpdates: "+e.toString());
    }

    Location locGps = null;
    Location locNet = null;

    logLine("");
    logLine("Last Known Locations");

    locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if(locGps != null) {
      // The NMEA geoid value has not arrived yet, so the default geoidHeight of 48 corrects this
      // cached altitude.
      double alt = locGps.getAltitude() - geoidHeight;
      locGps.setAltitude(alt);
      logLine("GPS "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(locGps.getTime())));
      logLine(formatText("%.6f / %.6f / %3.0f acc: %.0f",locGps.getLatitude(),locGps.getLongitude(),locGps.getAltitude(),locGps.getAccuracy()));
      logLine("");
    }

    locNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if(locNet != null) {
      logLine("NET "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(locNet.getTime())));
      logLine(formatText("%.6f / %.6f / %3.0f acc: %.0f",locNet.getLatitude(),locNet.getLongitude(),locNet.getAltitude(),locNet.getAccuracy()));
      logLine("");
    }

    long gpsTime = (locGps == null) ? 0 : locGps.getTime();
    long netTime = (locNet == null) ? 0 : locNet.getTime();
    // The newer of the cached GPS and network fixes wins; with neither cached, both times are 0
    // and the GPS value, null, is taken.
    lastKnownLocation = (netTime > gpsTime) ? locNet : locGps;

    // Seeds lastLocation so the first ticks have a position. Identity checks against
    // lastKnownLocation later exclude this seed from waypoint search, altitude averaging and
    // calibration toasts.
    lastLocation = lastKnownLocation;
    if(useSrtm3 && lastLocation != null) {
      srtm3Matrix.getAltitude(lastLocation);
    }

    // Both ids take the same value from 0 to 999 and are compared with EXTRA_ID on every Bluetooth
    // broadcast.
    hrtConnectId = (int)(currentTime() % 1000);
    pwrConnectId = (int)(currentTime() % 1000);

    // Receives the LE services' broadcasts. EXTRA_TYPE is hrate or power, and EXTRA_DATA carries
    // "name|address" for connection events or a space-separated value line.
    btReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        int id = intent.getIntExtra("EXTRA_ID", 0);
        String typ = intent.getStringExtra("EXTRA_TYPE");

        if(!action.equals("ACTION_DATA_AVAILABLE")) {
          logLine("");
          logLine("BT Receiver: "+action);
          logLine("type = "+typ);
          logLine("id   = "+id);
          logLine("hrtConnectId  = "+hrtConnectId);
          logLine("pwrConnectId  = "+pwrConnectId);
          logLine("");
        }

        // Broadcasts tagged with another connection id are dropped before any state changes.
        if(typ.equals("hrate") && id != hrtConnectId) return;
        if(typ.equals("power") && id != pwrConnectId) return;

        if(action.equals("ACTION_CONNECTED")) {
          String dat = intent.getStringExtra("EXTRA_DATA");
          // The data is split at the first '|'. Example: "HRM|00:11" gives name HRM and address
          // 00:11; data without '|' is ignored.
          int pos = dat.indexOf("|");
          if(pos == -1) return;

          String name = dat.substring(0,pos);
          String addr = dat.substring(++pos);
          if(typ.equals("hrate")) {
            if(hrtRetries > 0) showToast("HR CONNECT "+hrtRetries);
            hrtName = name;
            hrtAddress = addr;
          }

          if(typ.equals("power")) {
            if(pwrRetries > 0) showToast("PWR CONNECT "+pwrRetries);
            pwrName = name;
            pwrAddress = addr;
          }
        }

        else if(action.equals("ACTION_DISCONNECTED")) {
          String dat = intent.getStringExtra("EXTRA_DATA");
          logLine("DISCONNECT: dat = "+dat);
          int pos = dat.indexOf("|");
          if(pos == -1) return;
          String name = dat.substring(0,pos);
          String addr = dat.substring(++pos);

          // While a saved address exists, a disconnect triggers up to 5 reconnects. disconnectHrt
          // sets retries to -1, which fails the check, so a user-requested disconnect is not
          // undone. The sixth disconnect falls through to the report below.
          if(typ.equals("hrate") && !hrtSavedAddress.equals("")) {
            if(hrtRetries >= 0 && hrtRetries < 5) {
              hrtRetries++;
              logLine("HR RECONNECT: "+hrtRetries);
              connectHrt(hrtSavedAddress,false);
              // retry connection in background
              return;
            }
          }

          if(typ.equals("power") && !pwrSavedAddress.equals("")) {
            if(pwrRetries >= 0 && pwrRetries < 5) {
              pwrRetries++;
              logLine("PWR RECONNECT: "+pwrRetries);
              connectPwr(pwrSavedAddress,false);
              // retry connection in background
              return;
            }
          }

          logLine("DISCONNECTED "+hrtRetries);
          logLine("name = "+name);
          logLine("addr = "+addr);

          if(typ.equals("hrate")) {
            hrtName = "";
            handler.post(new ColoredToastRunnable(DataService.this,"HR DISCONNECT"));
            sendDeviceMessage("bt_hrate",name,"disconnected",addr);
          }
          if(typ.equals("power")) {
            pwrName = "";
            handler.post(new ColoredToastRunnable(DataService.this,"PWR DISCONNECT"));
            sendDeviceMessage("bt_power",name,"disconnected",addr);
          }
        }

        else if(action.equals("ACTION_SERVICE_LIST")) {
          if(typ.equals("hrate")) scanGatt(hrtService,"Heart Rate Measurement");
          if(typ.equals("power")) scanGatt(pwrService,"Cycling Power Measurement");
        }

        else if(action.equals("ACTION_DATA_AVAILABLE")) {
          String dat = intent.getStringExtra("EXTRA_DATA");
          // Data formats: "pwr power balance torque eventCount eventTime wheel_revs wheel_time"
          // (eventCount and eventTime are the crank's) and "hrt bpm [value]".
          String[] parts = dat.split(" ");
          // The pwr branch reads parts[1] to parts[5] and the hrt branch reads parts[1], so the
          // string split must produce those fields.
          if(parts.length < 1) return;

          if(parts[0].equals("pwr")) {
            power = Integer.parseInt(parts[1]);
            int balance = Integer.parseInt(parts[2]);
            int accumulatedTorque =  Integer.parseInt(parts[3]);
            int eventCount = Integer.parseInt(parts[4]);
            int eventTime = Integer.parseInt(parts[5]);

            int dEvents = eventCount - pwrEventCount;
            // With no new crank events, cadence drops to 0 and the stored count and time stay, so
            // the next difference spans the whole pause.
            if(dEvents == 0) { cadence = 0; return; }

            int dCtime = eventTime - pwrEventTime;
            // 16-bit event time wraps around. Example: previous 65000 and now 500 give -64500 +
            // 65536 = 1036, i.e. 1.036 s; 2 events then give about 115.8 per minute.
            if(dCtime < 0) dCtime += 65536;     // 16 bit time
            float dTime = 0.001f * dCtime;
            // New events with an unchanged event time leave cadence as it was but still store the
            // new count and time.
            if(dCtime > 0) {
              cadence = 60.0f * dEvents / dTime;         // events / min
            }

            pwrEventCount = eventCount;
            pwrEventTime = eventTime;
          }

          else if(parts[0].equals("hrt")) {
            int bpm = Integer.parseInt(parts[1]);

            int rr = 0;
            try{ rr = Integer.parseInt(parts[2]); }
            catch(Exception ignored) {}

            heartRate = bpm;
            // hrMax starts at -1 and only grows; the provider broadcast reports it as hrtmax.
            if(heartRate > hrMax) hrMax = heartRate;
            if(rr != 0) hrRecovery = rr;
          }
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ACTION_CONNECTED");
    intentFilter.addAction("ACTION_DISCONNECTED");
    intentFilter.addAction("ACTION_SERVICE_LIST");
    intentFilter.addAction("ACTION_DATA_AVAILABLE");

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The receiver is not exported and takes only broadcasts from this app.
      registerReceiver(btReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      // Before API 33 the same holds through the app's own signature permission (see the manifest).
      ContextCompat.registerReceiver(this,btReceiver,intentFilter,ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
    // Example: level 45 and scale 100 give 0.45.
    batteryReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level >= 0 && scale > 0) batteryLevel = (float)level / scale;
        else batteryLevel = -1;
      }
    };
    intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(batteryReceiver,intentFilter);

    // Tracks Wi-Fi and mobile transports separately and broadcasts a device message only when one
    // changes. networkUp gates SRTM3 downloads and every tracking message.
    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifi = false;
        boolean mobile = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          Network activeNetwork = cm.getActiveNetwork();
          if(activeNetwork != null) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
            if(networkCapabilities != null) {
              wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
              mobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
          }
        }
        else {
          NetworkInfo netInfo = cm.getActiveNetworkInfo();
          if(netInfo != null) {
            wifi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobile = netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
          }
        }

        if(wifi != wifiUp) {
          String pstr = wifi ? "available" : "unavailable";
          wifiUp = wifi;
          sendDeviceMessage("network","",pstr,"wifi");
        }
        if(mobile != mobileUp) {
          String pstr = !mobile ? "unavailable" : "available";
          mobileUp = mobile;
          sendDeviceMessage("network","",pstr,"mobile");
        }
        networkUp = wifiUp || mobileUp;
      }
    };
    intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(connectivityReceiver,intentFilter);

    // Replays the current track file so totals, breaks, laps and ascent survive a process restart.
    // Each point passes through the same jitter, break and ascent rules as in onTick.
    if(restart) {
      logWithTime("Service Restart");        // read current track file
      logWithTime("reload_gps: "+currentTrackFile.getPath());
      String recInfo;
      trackName = "";
      trackName16 = "";
      pointCount = 0;
      totalDistance = 0;
      gpsCount = 0;
      currentBreak = 0;
      breakAccum = 0;
      lastTrackLocation = null;

      // -9999 leaves every ascent method unseeded, as begin does, so the first replayed point only
      // sets the reference.
      for(int i=0; i < 3; i++) {
        lastAscentAlt[i] = -9999;
        lastAscentDist[i] = 0.0;
        ascent[i]= 0.0;
        descent[i] = 0.0;
      }

      BufferedReader bRead = null;
      try {
        // The first line is the track name written by begin; an unreadable file leaves recInfo
        // null and skips the replay.
        bRead = new BufferedReader(new FileReader(currentTrackFile));
        recInfo = bRead.readLine();
      }
      catch(IOException e) {
        logLine("reload_gps: "+e.toString());
        recInfo = null;
      }

      if(recInfo != null) {
        trackName = recInfo;
        trackName16 = trackName;
        logLine("name = "+trackName);
        if(trackName16.length() > 16) trackName16 = trackName16.substring(0,16);
        SimpleDateFormat formatter;
        // A 16-character name is read as "yyyy-MM-dd-HH-mm", anything else with seconds added. If
        // parsing fails, trackStartTime keeps its old value, 0 on a fresh start.
        if(trackName.length() == 16) formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        else                         formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = null;
        try {
          date = formatter.parse(trackName);
        }
        catch (Exception e) {
          logLine("reload_gps: "+e.toString());
        }
        if(date != null) trackStartTime = date.getTime();

        logLine("track_begin_time = "+formatter.format(trackStartTime));
        lastFixTime = trackStartTime;
        lastLapTime = trackStartTime;

        logLine("read gps file: "+currentTrackFile.getName());

        // Reads until readLine returns null. A read error also leaves line null, so it ends the
        // replay like end of file.
        while(true) {
          String line = null;
          try{
            line = bRead.readLine();
          }
          catch (IOException e) {
            logLine("reload_gps: "+e.toString());
          }

          // End of file: lap counters, notification thresholds and the ascent limit index are
          // rebuilt from the replayed totals.
          if(line == null) {

// process lap-break

            if(lapMode == 1) {                       // lap time
              // Counts whole laps elapsed since lastLapTime. Example: 60-minute laps and 2.5 h of
              // track add 2 laps and move lastLapTime 2 h forward.
              long lapTime = lapMinutes * 60000;
              while(lastFixTime > lastLapTime + lapTime) {
                lastLapTime += lapTime;
                lapCount++;
              }
            }

            // Same for distance laps. Example: 10 km laps and 23.4 km add 2 laps and set
            // lastLapDistance to 20000.
            if(lapMode == 2) {                       // lap distance
              int lapDistance = lapKm * 1000;
              while(totalDistance > lastLapDistance + lapDistance) {
                lastLapDistance += lapDistance;
                lapCount++;
              }
            }

// calc counters

            double totalAscent = ascent[0];
            // Ascent source order: barometer when the last replayed pressure is above 0, else
            // SRTM3 when enabled, else GPS.
            if(useSrtm3) totalAscent = ascent[1];
            if(pressure > 0.0f) totalAscent = ascent[2];

            // Finds the next step above the replayed distance. Example: 23.4 km with step 10 walks
            // 0, 10, 20, 30 and stops at 30 km.
            nextDistNotify = 0;
            while(totalDistance >= nextDistNotify * 1000) nextDistNotify += distNotifyStep;

            // Example: 745 m ascent with step 100 ends at 800, so the next announcement comes at
            // 800 m.
            nextAscentNotify = 0;
            while(totalAscent >= nextAscentNotify) nextAscentNotify += ascentNotifyStep;

            // Counts the limits already passed, so the limits crossed before the restart are not
            // announced again.
            ascentLimitIdx = 0;
            while(totalAscent >= ascentLimits[ascentLimitIdx]) ascentLimitIdx++;

            long totalTime = lastFixTime - trackStartTime;

            logLine("gps_count  = "+gpsCount);
            logLine("num_points = "+pointCount);
            logLine("track_begin_time: "+formatter.format(trackStartTime));
            logLine("current_time: "+formatter.format(lastFixTime));
            logLine("total_time = "+formatDuration(totalTime));
            logLine(formatText("total_dist = %.2f km",totalDistance/1000.0));
            logLine(formatText("ascent[0] = %.2f m",ascent[0]));
            logLine(formatText("ascent[1] = %.2f m",ascent[1]));
            logLine(formatText("ascent[2] = %.2f m",ascent[2]));
            logLine("end of reload_gps");
            break;
          }

          // The disable marker is replayed as a GPS switch-off, which also turns indoor mode on,
          // so the resumed track continues without fixes.
          if(line.equals("gps:enabled")) {
            // nothing to do
          }
          else if(line.equals("gps:disabled")) {
            // Same effect as the gps disable command, plus indoor mode, so onTick adds simulated
            // distance.
            gpsEnabled = false;
            locationManager.removeUpdates(locationListener);
            setGpsAvailable(false,"gps:disable");
            indoorMode = true;
          }
          else if(line.length() != 0 && line.charAt(0) != '#') {
// format:  t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp
            long t = 0;
            double lon = 0;
            double lat = 0;
            double alt = 0;
            float acc = 0;
            double gps_alt = 0;
            double srtm3_alt = 0;
            double baro_alt = 0;
            float spd = 0;
            float prs = 0;
            int  hrt = 0;
            int  pwr = 0;
            float  cad = 0;
            float  tmp = 0;

            // Fields are read left to right. A missing space ends the whole replay loop at once,
            // skipping the end-of-file block. A number format error is only logged, and the fields
            // not yet parsed stay 0.
            try {
              int pos;
              int pos0 = 0;
              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              t = Long.parseLong(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              lon = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              lat = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              alt = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              acc = Float.parseFloat(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              gps_alt = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              srtm3_alt = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              baro_alt = Double.parseDouble(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              spd = Float.parseFloat(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              prs = Float.parseFloat(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              hrt = Integer.parseInt(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              pwr = Integer.parseInt(line.substring(pos0,pos)); pos0 = pos+1;

              pos = line.indexOf(" ",pos0); if(pos == -1) break;
              cad = Float.parseFloat(line.substring(pos0,pos)); pos0 = pos+1;

              tmp = Float.parseFloat(line.substring(pos0));
            }
            catch (Exception e) {
              logLine("reload_gps: "+e.toString());
            }

            gpsCount++;

            // Points written with accuracy -1 have no position. They raise gpsCount but not
            // pointCount, distance or ascent.
            if(!(acc < 0)) {
              pointCount++;

              Location l = new Location("gps");
              l.setTime(t);
              l.setLongitude(lon);
              l.setLatitude(lat);
              l.setAltitude(alt);
              l.setAccuracy(acc);
              l.setSpeed(spd);

              // The last replayed time and pressure become lastFixTime and pressure, so moving
              // time and the ascent source choice continue from the file.
              lastFixTime = t;
              pressure = prs;

              if(lastTrackLocation == null) {
                lastTrackLocation = l;
              }
              else {
                long dt = t - lastTrackLocation.getTime();
                double d = l.distanceTo(lastTrackLocation);
                // The jitter radius is max(pointMinDist, accuracy). Example: accuracy 8 and
                // pointMinDist 5 ignore moves under 8 m, and currentBreak is set to the time since
                // the last accepted point.
                if(d < (acc < pointMinDist ? pointMinDist : acc)) {       // ignore jitter
// update break time
                  currentBreak = dt;
                }
                else {
                  totalDistance += d;
                  accumulateAscent(0,alt,totalDistance,acc);
                  accumulateAscent(1,srtm3_alt,totalDistance,acc);
                  if(baroSensor != null) accumulateAscent(2,baro_alt,totalDistance,acc);

                  // Leaving a pause that reached the limit adds that pause's dt to breakAccum, as
                  // onTick does.
                  if(currentBreak >= breakLimitMs) breakAccum += dt;
                  currentBreak = 0;
                  lastTrackLocation = l;
                }
              }

              // pointCount is already incremented here, so the point goes into index pointCount-1,
              // and the arrays grow once that index would reach their length.
              if(pointCount > ascentPoints.length) growAscentArrays();
              ascentPoints[pointCount-1] =(float)baro_alt;
              distancePoints[pointCount-1] =(float)totalDistance;
            }
          }
        }
      }

      try { if(bRead != null) bRead.close(); } catch(IOException e) { logLine("reload_gps: "+e.toString()); }

      // Reopens both writers in append mode so new points follow the replayed ones, and reports
      // device states again.
      resumeTrack();
      String time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
      sendTrackingCmd("service_restart " + time_str);
    }

// start timer

    trackTimer = new CountDownTimer(100000000, 1000) {

      // Runs every second for up to 100000000 ms, about 27.8 hours, after which onFinish does
      // nothing and ticks stop. Each tick consumes the shared fields set by callbacks and produces
      // one track line and one broadcast.
      public void onTick(long millisUntilFinished) {
        // A local copy, so a fix that arrives during the tick cannot change the values used in it.
        Location location = lastLocation;
        long time = currentTime();      // millis
        double longitude=0;
        double latitude=0;
        // -9999 marks an altitude or distance that could not be determined in this tick.
        double gps_altitude=-9999.0;
        double srtm3_altitude=-9999.0;
        double baro_altitude=-9999.0;
        double srtm3_dist_diff=-9999.0;
        double home_distance=-9999.0;
        double waypoint_dist=-9999.0;
        float speed=0.0f;
        float accuracy=-1.0f;
        double altitude=0.0;

        lastFixTime = time;

        Intent broadcastIntent = new Intent("STRACKS_UPDATE_TRACKPOINT");
        broadcastIntent.putExtra("time",time);

        // Passes the connectivity state from the receiver on every tick.
        srtm3Matrix.setNetworkAvailable(networkUp);

        // For up to 10 ticks, a location without an SRTM3 altitude is handled as no location;
        // while recording, that writes points without position. A success sets srtm3Tries to 10,
        // so the pre-increment takes it past 10 and later ticks skip the block.
        if(useSrtm3 && location != null && ++srtm3Tries <= 10) {
          if(srtm3Matrix.getAltitude(location) == -9999.0) {
            if(srtm3Tries == 10) {
              logLine("");
              logWithTime(formatText("SRTM3: timeout (%d)",srtm3Tries));
            }
            location = null;
          }
          else {
            logLine("");
            logWithTime(formatText("SRTM3: ok (%d)",srtm3Tries));
            srtm3Tries = 10;
          }
        }

        if(location != null) {
          longitude = location.getLongitude();
          latitude = location.getLatitude();
          altitude = location.getAltitude();
          speed = location.getSpeed();
          accuracy = location.getAccuracy();

          double minCourseDist = Double.MAX_VALUE;

//   look for waypoints (once)

          if(location != lastKnownLocation && waypointLocation == null
                                           && waypointSearches < 10 && accuracy < waypointRadius) {
            // Reached only with a real fix, when no waypoint has been found, fewer than 10
            // searches have run and accuracy is below waypointRadius. A linear scan picks the
            // nearest waypoint, and a miss sets waypointName to the text "null".
            waypointSearches++;
            if(waypoints != null) {
              long searchStart = System.currentTimeMillis();
              Waypoint nearest = null;
              double nearestDist = Double.MAX_VALUE;
              for(int i=0; i < waypoints.length; i++){
                Waypoint w = waypoints[i];
                double d = location.distanceTo(w.getLocation());
                if(d < nearestDist) {
                  nearestDist = d;
                  nearest = w;
                }
              }

              if(nearestDist <= waypointRadius) {
                waypointLocation = nearest.getLocation();
                waypointName = nearest.getName();
              }
              else {
                waypointLocation = null;
                waypointName = "null";
              }

              synchronized(DataService.this) {
                logLine("");
                logWithTime("find_waypoint "+waypointSearches);
                logLine(formatText("%s  %.2f m  %d msec",waypointName,nearestDist,
                                   System.currentTimeMillis() - searchStart));
              }
            }
          }

          // Distances default to -9999 when there is no home or no matched waypoint.
          if(homeLocation != null) home_distance = homeLocation.distanceTo(location);

          if(waypointLocation != null) waypoint_dist = waypointLocation.distanceTo(location);

          // Heading follows the bearing from the last track point only when the difference,
          // wrapped to ±180°, exceeds 15°, and then moves by half of it. Example: heading 350 and
          // bearing 10 give +20, so heading becomes 360.
          if(lastTrackLocation != null && location != lastTrackLocation) {
            float dh = lastTrackLocation.bearingTo(location);
            dh -= heading;
            if(dh > 180.0f) dh = dh - 360.0f;
            if(dh < -180.0f) dh = dh + 360.0f;
            if(Math.abs(dh) > 15.0f) heading += (dh / 2.0f);
            if(heading < 0.0f) heading += 360.0f;
            else if(heading > 360.0f) heading -= 360.0f;
          }

          DataService.this.speed = location.getSpeed();

          if(useSrtm3) {
            srtm3_altitude = srtm3Matrix.getAltitude(location);
            // Distance from the fix to its SRTM3 grid point; it decides whether SRTM3 may
            // calibrate the barometer.
            srtm3_dist_diff = location.distanceTo(Srtm3Matrix.gridPoint(location));
            srtm3Location = Srtm3Matrix.gridPoint(location);
          }

// gps altitude is the mean value of the last (up to 8) points
          if(location == lastKnownLocation) {
            // The cached startup fix is used as it is and is not put into the averaging ring.
            gps_altitude = altitude;
          }
          else {
            // Adds the fix to a 32-slot ring and averages the newest up to 8 entries. When no new
            // fix arrived, the same Location is added again on each tick. Example: the third tick
            // averages 3 entries.
            AltitudeHistory history = altitudeHistory;
            Location[] points = history.points;
            int index = history.count;
            int n = index + 1;
            history.count = n;
            points[index % 32] = location;
            if(n > 8) n = 8;
            double sum = 0.0;
            for(int i=0; i < n; i++) {
              int slot = (history.count - i - 1) % 32;
              sum = history.points[slot].getAltitude() + sum;
            }
            history.meanAltitude = (float)(sum / n);
            gps_altitude = altitudeHistory.meanAltitude;
          }

// barometer calibration (waypoint, srtm3 or gps altitude)
          if(pressure > 0.0f) {
            // Calibration source order: an unused matched waypoint within waypointRadius, else
            // SRTM3 when nothing is calibrated yet or the grid point is within srtm3CalibDist,
            // else up to 25 GPS calibrations until a located one happens.
            Location wp = waypointLocation;
            if(wp != null && calibLocation != wp && waypoint_dist < waypointRadius) {
              calibrate(waypointName,wp.getAltitude(),waypointLocation,waypoint_dist,accuracy);
            }
            else if(srtm3_altitude != -9999.0 && (calibLocation == null || srtm3_dist_diff < srtm3CalibDist)) {
              calibrate("srtm3",srtm3_altitude,srtm3Location,srtm3_dist_diff,accuracy);
            }
            else if(calibLocation == null && calibCount < 25) {
              calibrate("gps",gps_altitude,null,0.0,accuracy);
            }
          }

// course tracking
          if(course != null) {
            // Course matching: when the current course point is not within onCourseDistM, the
            // nearest point in a window of ±100 points is searched, then refined along the
            // neighboring segments.
            int idx = courseIndex;
            if(idx < 0) idx = 0;

            if(!(location.distanceTo(course.points[idx].location) < onCourseDistM)) {
              // search nearest course point around the last index
              int from = idx - 100;
              // The window is clipped to the course. Example: idx 50 searches points 0 to 149, and
              // idx 0 searches 0 to 99.
              int to = idx + 100;
              if(from < 0) from = 0;
              if(to > course.points.length) to = course.points.length;
              int best = -1;
              for(; from < to; from++) {
                double d = course.points[from].location.distanceTo(location);
                if(d < minCourseDist) {
                  best = from;
                  minCourseDist = d;
                }
              }
              idx = best;
            }

            Location p = course.points[idx].location;
            double nearestDist = location.distanceTo(p);
            Location nearest = new Location("gps");
            nearest.setLongitude(p.getLongitude());
            nearest.setLatitude(p.getLatitude());

            // refine on the segments to the neighbor points
            for(int offset = -1; offset <= 1; offset++) {
              // Only a neighbor below the last course index is refined, so the segment toward the
              // final point is skipped.
              int neighbor = idx + offset;
              if(neighbor != idx && neighbor >= 0 && neighbor < course.points.length - 1) {
                Location q = (neighbor >= 0 && neighbor < course.points.length) ? course.points[neighbor].location : null;
                double segLength = p.distanceTo(q);
                // The segment is walked in about 5 m steps, and the loop tests interior points
                // only. Example: a 23 m segment gives 4 steps and a fifth of the offset per step,
                // and the loop tests p plus 2, 3 and 4 fifths.
                int steps = (int)(segLength / 5.0);
                double dLon = (q.getLongitude() - p.getLongitude()) / (steps + 1);
                double dLat = (q.getLatitude() - p.getLatitude()) / (steps + 1);
                double lon = p.getLongitude() + dLon;
                double lat = p.getLatitude() + dLat;
                while(--steps > 0) {
                  lon += dLon;
                  lat += dLat;
                  double lon1 = location.getLongitude();
                  // Converts degrees to radians (π/180) for the spherical law of cosines; acos of
                  // the result times 6.371e6 m gives the distance.
                  double phi1 = location.getLatitude() * 0.017453292519943295;
                  double phi2 = 0.017453292519943295 * lat;
                  double sinProd = Math.sin(phi2) * Math.sin(phi1);
                  double cosProd = Math.cos(phi2) * Math.cos(phi1);
                  double c = Math.cos(lon1 * 0.017453292519943295 - lon * 0.017453292519943295) * cosProd + sinProd;
                  // Rounding can push the cosine just outside [-1, 1], where acos returns NaN.
                  if(c > 1.0) c = 1.0;
                  if(c < -1.0) c = -1.0;
                  double dist = Math.acos(c) * 6.371E06;
                  // The walk stops at the first step that is not closer, so only the approach
                  // toward a minimum is followed.
                  if(!(dist < nearestDist)) break;
                  nearest.setLongitude(lon);
                  nearest.setLatitude(lat);
                  nearestDist = dist;
                }
              }
            }

            courseNearest = nearest;
            double d = location.distanceTo(nearest);
            courseIndex = idx;
            courseDist = d;

            // Hysteresis: 50 m or more counts a tick off course, 20 m or less resets the count,
            // and distances in between leave it unchanged.
            if(d >= offCourseDistM) {
              offCourseCount++;
              if(offCourseCount <= 4) {
                logWithTime(formatText("Off Course %d  p = %d  d = %.1f",offCourseCount,idx,d));
              }
            }

            if(d <= onCourseDistM && offCourseCount > 0) {
              logWithTime(formatText("On Course %d  p = %d  d = %.1f",offCourseCount,idx,d));
              offCourseCount = 0;
            }

            // onCourse starts false, so the first tick with a zero count announces "course found".
            // The "tts" sound setting is replaced by a localized spoken message.
            if(onCourse) {
              if(offCourseCount >= offCourseMax) {
                logLine("COURSE LOST");
                onCourse = false;
                String msg = soundUris[15];
                if(msg.equals("tts")) {
                  if(language.equals("Deutsch")) msg = formatText("tts:Warnung:Abweichung vom Kurs");
                  else                            msg = formatText("tts:Warning:Course lost");
                }
                playSound(msg);
              }
            }
            else if(offCourseCount == 0) {
              logLine("COURSE FOUND");
              onCourse = true;
              String msg = soundUris[14];
              if(msg.equals("tts")) {
                if(language.equals("Deutsch")) msg = formatText("tts:Hinweis:Kurs gefunden");
                else                            msg = formatText("tts:Notice:Course found");
              }
              playSound(msg);
            }
          }

          // These extras are added only when a location exists. An antSpeed above 0 later replaces
          // the same "spd" key with the sensor speed.
          broadcastIntent.putExtra("lon",longitude);
          broadcastIntent.putExtra("lat",latitude);
          broadcastIntent.putExtra("alt",altitude);
          broadcastIntent.putExtra("spd",speed);
          broadcastIntent.putExtra("acc",accuracy);

          if(course != null && courseIndex != -1) {
            double dist = course.points[courseIndex].distance;
            double asc = course.points[courseIndex].ascent;
            broadcastIntent.putExtra("crs_index",courseIndex);
            broadcastIntent.putExtra("crs_lon",courseNearest.getLongitude());
            broadcastIntent.putExtra("crs_lat",courseNearest.getLatitude());
            broadcastIntent.putExtra("crs_dst",dist);
            broadcastIntent.putExtra("crs_asc",asc);
            broadcastIntent.putExtra("crs_closest_dst",courseDist);
            broadcastIntent.putExtra("crs_on_track",onCourse);
          }

          broadcastIntent.putExtra("gps_alt",gps_altitude);
          broadcastIntent.putExtra("srtm3_alt",srtm3_altitude);
          broadcastIntent.putExtra("srtm3_dist",srtm3_dist_diff);
          broadcastIntent.putExtra("home_dist",home_distance);
          broadcastIntent.putExtra("speed",DataService.this.speed);
          broadcastIntent.putExtra("heading",heading);
        }

      // Barometric values are broadcast even without a fix, because pressure and calibration do
      // not depend on the current location.
      if(pressure > 0.0f) {
        baro_altitude = baroAltitude();
        broadcastIntent.putExtra("baro_alt",baro_altitude);
        broadcastIntent.putExtra("prs",pressure);
        broadcastIntent.putExtra("prsnn",calibratedPressure);
        broadcastIntent.putExtra("cali",calibCount);
      }

      if(heartRate > 0) broadcastIntent.putExtra("hrt",heartRate);
      if(hrvTime > 0) broadcastIntent.putExtra("hrvt",hrvTime);
      if(artefacts > 0) broadcastIntent.putExtra("artefacts",artefacts);
      if(hrRecovery > 0) broadcastIntent.putExtra("hrr",hrRecovery);
      if(sdnn > 0) broadcastIntent.putExtra("sdnn",sdnn);
      if(rmssd > 0) broadcastIntent.putExtra("rmssd",rmssd);
      if(pnn50 > 0) broadcastIntent.putExtra("pnn50",pnn50);
      if(cadence > 0) broadcastIntent.putExtra("cad",cadence);
      if(power > 0) broadcastIntent.putExtra("pwr",power);
      if(torque > 0) broadcastIntent.putExtra("trq",torque);
      if(appTemperature > -100) broadcastIntent.putExtra("temp",appTemperature);
      if(antSpeed > 0) broadcastIntent.putExtra("spd",antSpeed);
      if(antDistance > 0) broadcastIntent.putExtra("dst",antDistance);

/*
  Lap
    Mode 0: no auto lap
    Mode 1: lap time
    Mode 2: lap distance
*/

      long lapTime = lapMinutes * 60000;            // minutes in millis
      // lapMinutes and lapKm come from preferences with default 0, so with lap mode on and a 0
      // setting every tick that passes the last lap starts a new one.
      int lapDistance = lapKm * 1000;               // km in meters

      boolean doLap = false;
      switch(lapMode) {
        case 1: doLap = (time > lastLapTime + lapTime); break;
        case 2: doLap = (totalDistance > lastLapDistance + lapDistance); break;
      }

      // The next lap counts from now and from the current distance, not from the scheduled
      // boundary.
      if( doLap) {
        lapCount++;
        lastLapTime = time;             // start of next lap
        lastLapDistance = totalDistance;

// send LAP message only if tracking is on

        if(trackWriter != null) {
          // The lap sound and marker are written only while recording; the lap count is broadcast
          // in either case.
          playSoundSlot(7);
          writeGpsLine("#lap");
        }

        broadcastIntent.putExtra("lap",lapCount);
      }

      sendBroadcast(broadcastIntent);

      // Three cases: not recording, where only a live "point" may be sent; recording without a
      // location; and recording with a location.
      if(trackWriter == null) {                      // Service Provider
        if(liveTracking && location != null) {
          sendLivePoint("point",time,location,gps_altitude,srtm3_altitude,baro_altitude,0.0f,0.0,0.0,heartRate);
        }
      }
      else if(location == null) {              // location = null also if gps off
                                          // add simulated point to total distance
        if(indoorMode) {
          // Indoor mode adds indoorSpeedMps metres per one-second tick. Outside it, the time since
          // the last accepted point becomes the current pause.
          speed = indoorSpeedMps;
          totalDistance += speed;
        }
        else currentBreak = time - ((lastTrackLocation != null) ? lastTrackLocation.getTime() : trackStartTime);
        // Accuracy -1 marks a point without position; the restart replay skips such lines for
        // distance.
        writeGpsPoint(time,0.0,0.0,0.0,-1.0f,0.0,0.0,0.0,speed,0.0f,heartRate,power,cadence,appTemperature);
        pointCount++;
        updateDisplay();
      }
      else {                                        // tracking
        // The first real point only sets the reference and the start values for the summary; it
        // adds no distance.
        if(lastTrackLocation == null) {
          startPressure = pressure;
          startAltitude = baroAltitude();
          lastTrackLocation = location;
        }
        else {
          long dt = time - lastTrackLocation.getTime();
          double d = location.distanceTo(lastTrackLocation);
          // Inside the jitter radius: slot 6 sounds once, on the tick where dt first reaches the
          // break limit while the stored pause is still below it.
          if(d < (accuracy < pointMinDist ? pointMinDist : accuracy)) {  // ignore jitter
            if(acousticEnabled &&
               currentBreak < breakLimitMs && dt >= breakLimitMs) {     // just reached break limit
              playSoundSlot(6);
            }
            currentBreak = dt;                         // update current break time
          }
          else {
            totalDistance += d;

            accumulateAscent(0,altitude,totalDistance,accuracy);
            accumulateAscent(1,srtm3_altitude,totalDistance,accuracy);
            if(baroSensor != null) accumulateAscent(2,baro_altitude,totalDistance,accuracy);

            // Movement after a pause of at least breakLimitMs plays slot 5 and adds that pause to
            // breakAccum.
            if(currentBreak >= breakLimitMs) {
              playSoundSlot(5);
              breakAccum += dt;
            }
            currentBreak = 0;
            lastTrackLocation = location;
          }
        }

        // pointCount is not yet incremented here, so the arrays grow once pointCount equals their
        // length.
        if(pointCount > ascentPoints.length - 1) growAscentArrays();

        ascentPoints[pointCount] =(float)baro_altitude;
        distancePoints[pointCount] =(float)totalDistance;

        writeGpsPoint(time,longitude,latitude,altitude,accuracy,gps_altitude,srtm3_altitude,baro_altitude,speed,pressure,heartRate,power,cadence,appTemperature);
        pointCount++;

        // Barometer first, then SRTM3, then GPS decide which total is announced and sent.
        double totalAscent = ascent[0];
        if(useSrtm3) totalAscent = ascent[1];
        if(pressure > 0.0f) totalAscent = ascent[2];

        if(liveTracking && accuracy > 0) {
          sendLivePoint("trkpoint",time,location,gps_altitude,srtm3_altitude,baro_altitude,speed,totalDistance,totalAscent,heartRate);
        }

        if(acousticEnabled) {
// heart rate limit warning
          if(heartRate >= hrateAlarm) {
            // The alarm latches until the heart rate falls to hrateWarnLow. Example: limit 170
            // warns at 172, then re-arms at 160 or below.
            hrateAlarm = 1000;
            playSoundSlot(8);
          }

          if(heartRate <= hrateWarnLow) hrateAlarm = userHrateLimit;

// notifications when counters reach a limit

          boolean notifyAscent = (totalAscent >= nextAscentNotify);

          // Each crossed limit launches DelayedCommandTask with notifyAscent and the current
          // index, then advances the index so the limit fires once.
          if(totalAscent >= ascentLimits[ascentLimitIdx]) {
            synchronized(DataService.this) {
              logWithTime("Total Ascent Limit");
              logLine("ascent = "+totalAscent);
              logLine("index = "+ascentLimitIdx);
              logLine("");
            }
            new DelayedCommandTask(DataService.this,notifyAscent,ascentLimitIdx++).launch();
          }

          if(notifyAscent) {
            String aufstieg = soundUris[10];
            if(aufstieg.equals("tts")) {
              if(language.equals("Deutsch")) {
                aufstieg = formatText("tts:Aufstieg:%d Meter",nextAscentNotify);
              }
              else {
                aufstieg = formatText("tts:Total Ascent:%d Meters",nextAscentNotify);
              }
            }
            playSound(aufstieg);

            // Advances past every crossed step, so a jump over two steps is announced only once.
            while(totalAscent >= nextAscentNotify) {
              nextAscentNotify += ascentNotifyStep;
            }
          }

          // nextDistNotify is in kilometres; the spoken value is that number, such as 30 for 30000
          // m.
          if(totalDistance >= nextDistNotify * 1000) {
            String distanz = soundUris[9];
            if(distanz.equals("tts")) {
              if(language.equals("Deutsch")) {
                distanz = formatText("tts:Distanz:%d Kilometer",nextDistNotify);
              }
              else {
                distanz = formatText("tts:Total Distance:%d Kilometers",nextDistNotify);
              }
            }
            playSound(distanz);
            while(totalDistance >= nextDistNotify * 1000) {
              nextDistNotify += distNotifyStep;
            }
          }
        }
      }

        // Runs on every tick, so the notification and the provider broadcast stay current even
        // when nothing was recorded.
        updateDisplay();

        if(timeoutSec > 0) {
          long timeout_millis = timeoutSec * 1000;
          long now = currentTime();

          int bits = 0;
          
          // Sensors whose last event is older than timeoutSec add a bit; a timestamp of 0 means
          // not watched. restartAnt zeroes all three, so the timeout fires again only after new
          // events.
          if(lastHrtEvent > 0 && now > lastHrtEvent + timeout_millis) {
            logWithTime("ANT+ HR TIMEOUT "+timeoutSec);
            bits += 1;
          }

          if(lastPwrEvent > 0 && now > lastPwrEvent + timeout_millis) {
            logWithTime("ANT+ PWR TIMEOUT "+timeoutSec);
            bits += 2;
          }
          
          if(lastCadEvent > 0 && now > lastCadEvent + timeout_millis) {
            logWithTime("ANT+ CAD TIMEOUT "+timeoutSec);
            bits += 4;
          }

          if(bits > 0) restartAnt("TIMEOUT "+timeoutSec+" sec");
        }
      }

      public void onFinish() {}
    };

    // The timer runs on the main looper of onCreate, like the broadcast receivers, so the shared
    // fields they use are changed on one thread except for the background tasks.
    trackTimer.start();

    broadcastProviderState();
    logWithTime("Scan ANT+ devices.");
    // AntManager is created here, after the timer starts; until then onTick only reads fields and
    // does not touch antManager.
    startAnt();
    new BackgroundTask() {
      @Override
      public void work() {
        // Bluetooth connections wait 1 s on a background thread and use the addresses read by
        // loadConfig.
        try{ Thread.sleep(1000); } catch(InterruptedException ignored) {}
        logWithTime("Connect BT devices.");
        if(!hrtSavedAddress.equals("")) connectHrt(hrtSavedAddress,true);
        if(!pwrSavedAddress.equals("")) connectPwr(pwrSavedAddress,true);
      }
    }.launch();

    // A missing track directory is reported in a popup; it is shown only from API 26 because the
    // popup channel exists only there.
    if (!trackDir.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"sTracks_Popup_Channel_ID");
      builder.setSmallIcon(R.drawable.ic_notification_small);
      builder.setContentTitle("sTracks Error");
      builder.setContentText("App-Folder not existing.");
      builder.setColor(0xFFA00000);
      NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
      textStyle.bigText("App-Folder not existing.");
      builder.setStyle(textStyle);
      notificationHelper.notify(notificationXId,builder.build());
    }

    logWithTime("onCreate finished");
  }

  LocationManager locationManager;
  LocationListener locationListener;
  OnNmeaMessageListener nmeaListener;
  GpsStatus.NmeaListener gpsNmeaListener;

  /**
   * Tears down in reverse order of setup: timer, notifications, NMEA and location listeners,
   * Bluetooth, receivers, wake lock and ProviderService. The process is then killed after 500 ms
   * on a daemon thread.
   */
  @Override
  public void onDestroy() {
    logWithTime("onDestroy");

    // Cancelled first so no tick runs while the listeners and writers below are being released.
    trackTimer.cancel();

    notificationHelper.cancel(notificationId);
    notificationHelper.cancel(notificationXId);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {           // N: 24
      if(nmeaListener != null) locationManager.removeNmeaListener(nmeaListener);
    }
    else {
      if(gpsNmeaListener != null) {
        try {
          Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
          method.invoke(locationManager,gpsNmeaListener);
        }
        catch(Exception ignored) {}
      }
    }

    locationManager.removeUpdates(locationListener);
    disconnectHrt();
    disconnectPwr();

    unregisterReceiver(btReceiver);
    unregisterReceiver(batteryReceiver);
    unregisterReceiver(connectivityReceiver);

    wakeLock.release();

    stopService(new Intent(this,ProviderService.class));

    super.onDestroy();
    logLine("killProcess");

    BackgroundTask killer = new BackgroundTask() {
      @Override
      public void work() {
        try{ Thread.sleep(500); } catch(InterruptedException ignored) {}
        // Killing the process ends every background task and thread of the app, including any
        // pending tracking sends.
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    };
    killer.setDaemonThread(true);
    killer.launch();
  }

  @Override
  public void onLowMemory() {
    logWithTime("onLowMemory");
    super.onLowMemory();
  }

  /**
   * Returns START_STICKY, so after a kill the system restarts the service with a null intent.
   * onCreate then replays current_track.gps if it exists, and the null intent below yields an
   * empty command.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent,Service.START_STICKY,startId);

    String command = "";
    String param1 = "";
    String param2 = "";

    if(intent != null) {
      if(intent.hasExtra("cmd")) command = intent.getStringExtra("cmd");
      if(intent.hasExtra("param1")) param1 = intent.getStringExtra("param1");
      if(intent.hasExtra("param2")) param2 = intent.getStringExtra("param2");
    }

    logLine("");

    if(command.equals("update_config")) logWithTime("cmd: "+ command);
    else                            logWithTime("cmd: "+command+" "+param1+" "+param2);


    // When sounds are enabled and the ringer is not silent, playSound dereferences the null uri
    // and throws out of this method.
    if(command.equals("crash")) playSound(null);

    else if(command.equals("load_current_course")) {              // param1: "load" || "reverse"

      // CourseLoader fills the point list from current_course.trk. The log lines below read the
      // last point, so they need at least one point.
      course = new Course();
      ArrayList<CoursePoint> coursePoints = new ArrayList<>();
      CourseLoader courseLoader = new CourseLoader(course,currentCourseFile,coursePoints);
      courseLoader.load();
      course.points = coursePoints.toArray(new CoursePoint[coursePoints.size()]);
      logLine("");
      logLine("Course  "+course.name);
      logLine("size = "+course.points.length);
      logLine("dist = "+course.points[course.points.length - 1].distance);
      logLine("asc  = "+course.points[course.points.length - 1].ascent);

      // Reversal mirrors distances from the end. Example: total 12000 m and a point at 2000 m give
      // 10000 m. Ascent is then rebuilt from the reversed altitudes.
      if(param1.equals("reverse")) {
        CoursePoint[] a = course.points;
        double last_dist = a[a.length-1].distance;
        int length = a.length;
        course.points = new CoursePoint[length];
        for(int i=0; i < length; i++) {
          CoursePoint p = a[length - i - 1];
          double dst = last_dist - p.distance;
          course.points[i] = new CoursePoint(course,p.location,dst,0.0);
        }

        // recompute the ascent of the reversed course
        double asc = 0.0;
        // Same rule as accumulateAscent: the reference moves after max(5, accuracy) metres
        // horizontally and 0.9 m vertically, and only climbs with a slope under 0.5 count.
        final double minDist = 5.0f;
        final double eps = 0.9f;

        double last_alt = course.points[0].location.getAltitude();
        double last_dst = course.points[0].distance;
        course.points[0].ascent = 0.0;

        for(int i=1; i < course.points.length; i++) {
          CoursePoint p1 =  course.points[i];
          double deltaDist = p1.distance - last_dst;
          double deltaAlt = p1.location.getAltitude() - last_alt;

          double dist = p1.location.getAccuracy();
          if(dist < minDist) dist = minDist;

          if(deltaDist > dist) {
            double slope = deltaAlt / deltaDist;
            if(Math.abs(deltaAlt) >= eps) {
              if(Math.abs(slope) < 0.5 && deltaAlt > 0) asc += deltaAlt;
              last_alt = p1.location.getAltitude();
              last_dst = p1.distance;
            }
          }
          p1.ascent = asc;
        }

        handler.post(new ColoredToastRunnable(DataService.this,"Course reversed)"));
        logLine("course reversed");
      }

      // -1 makes the next tick start its course search at point 0.
      courseIndex = -1;
    }

    else if(command.equals("update_config")) {
      // param1 holds "key=value" pairs separated by ';'. A value containing '=' splits into more
      // than two tokens and is taken as empty, and so is a key without a value.
      String[] config_items = param1.split(";");
      for(int i = 0; i < config_items.length; i++) {
        String item = config_items[i];
        logLine(item);
        String[] tokens = item.split("=");
        String key = tokens[0];
        String value = tokens.length == 2 ? tokens[1] : "";

        if(key.equals("user")) {
          userName = value;
          trackingName = value;
        }

        else if(key.equals("language")) {
            language = value;
          }

        else if(key.equals("live_tracking")) {
             liveTracking = value.equals("true");
           }

        else if(key.equals("acoustic_signals_enabled")) {
              acousticEnabled = value.equals("true");
            }

        else if(key.equals("server_host")) {
            serverHost = value;
          }

        else if(key.equals("srtm3_url")) {
               srtm3Url = value;
             }

        else if(key.equals("use_srtm3_altitude")) {
          useSrtm3 = value.equals("true");
        }

        else if(key.equals("use_barometer_altitude")) {
          useBaro =  value.equals("true");
        }

        else if(key.equals("accuracy_filter")) {
          accuracyLimit = Float.parseFloat(value);
        }

        else if(key.equals("ascent_eps")) {
          ascentEps = Float.parseFloat(value);
        }

        else if(key.equals("srtm3_calibration_dist")) {
          srtm3CalibDist = Float.parseFloat(value);
        }

        else if(key.equals("point_mindist")) {
          pointMinDist = Float.parseFloat(value);
        }

        else if(key.equals("break_limit")) {
          breakLimitMs = Long.parseLong(value);
        }

        else if(key.startsWith("sound_uri")) {
          // Example: key sound_uri9 sets slot 9. A non-numeric suffix leaves index -1 and shows a
          // toast.
          int index = -1;
          try {
            index = Integer.parseInt(key.replace("sound_uri",""));
          }
          catch(NumberFormatException ignored) {}
          if(index < 0 || index >= soundUris.length) showToast("sound: illegal index = "+index);
          else soundUris[index] = value;
        }

        else if(key.equals("user_hrate_limit")) {
          // Example: limit 170 sets the re-arm level to 160 and re-arms the alarm at once.
          userHrateLimit = Integer.parseInt(value);
          hrateWarnLow = userHrateLimit - 10;
          hrateAlarm = userHrateLimit;
        }

        // Three space-separated integers replace the first three limits; the final limit and
        // ascentLimitIdx stay as they are.
        if(key.equals("ascent_limits")) {
          String[] parts = value.split(" ");
          ascentLimits[0] = Integer.parseInt(parts[0].trim());
          ascentLimits[1] = Integer.parseInt(parts[1].trim());
          ascentLimits[2] = Integer.parseInt(parts[2].trim());
        }

        if(key.equals("ascent_notify_interval")) {
          ascentNotifyStep = Integer.parseInt(value);
        }

        if(key.equals("distance_notify_interval")) {
          distNotifyStep = Integer.parseInt(value);
        }

      }

      logLine("");
    }

    else if(command.equals("login")) {
      userName = param1;
      trackingName = param1;
    }

    else if(command.equals("logout")) {
      userName = "";
      trackingName = "";
    }

    else if(command.equals("gps")) {
      if(param1.equals("enable")) {
        // gpsAvailable is cleared so the next fix or valid RMC sentence produces the "available"
        // transition.
        gpsEnabled = true;
        gpsAvailable = false;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationIntervalMs, 0.0f, locationListener);
      }

      if(param1.equals("disable")) {
        gpsEnabled = false;
        locationManager.removeUpdates(locationListener);
        // Clearing lastLocation makes the following ticks run without a location, and
        // setGpsAvailable reports the loss.
        lastLocation = null;
        antManager.gpsOff();
        setGpsAvailable(false,"cmd");
      }
    }

    else if(command.equals("baro_calibrate")) {
      // A user-given altitude calibrates with no location and accuracy 0, so the accuracy check
      // passes and the "User" toast shows the result.
      float altitude = Float.parseFloat(param1);
      calibrate("User",altitude,null,0.0,0.0f);
    }

    else if(command.equals("sound")) {
       // Sounds are switched on only for this test playback and then restored; an empty parameter
       // plays the system notification sound.
       if(param1.equals("")) param1 = "default";
       boolean enabled = acousticEnabled;
       acousticEnabled = true;                              // enable sound for user interactive test
       playSound(param1);
       acousticEnabled = enabled;
    }
    else if(command.equals("speak")) {
      speak(param1,param2);
    }

    else if(command.equals("bt_connect")) {
      if(param1.equals("hrt")) {
        // Saving the address enables the automatic reconnects in btReceiver, and true resets the
        // retry count.
        hrtSavedAddress = param2;
        connectHrt(param2,true);
      }

      if(param1.equals("pwr")) {
        pwrSavedAddress = param2;
        connectPwr(param2,true);
      }
    }

    else if(command.equals("bt_disconnect")) {
      if(param1.equals("hrt") || param1.equals("all")) {
        // Clearing the saved address and setting retries to -1 in disconnectHrt keep btReceiver
        // from reconnecting.
        hrtSavedAddress = "";
        hrtAddress = "";
        hrtName = "";
        disconnectHrt();
      }

      if(param1.equals("pwr") || param1.equals("all")) {
        pwrSavedAddress = "";
        pwrAddress = "";
        pwrName = "";
        disconnectPwr();
      }
    }

    else if(command.equals("ant_update")) {
      antManager.update();
    }

    else if(command.equals("ant_reset_hrv")) {
      // The HRV window is in seconds; bad input leaves 120. Clearing the statistics makes onTick
      // stop broadcasting them until new RR data arrives.
      int value = 120;
      try {
        value = Integer.parseInt(param1);
      }
      catch(NumberFormatException e) {}
      hrvWindowSec= value;
      heartRate = 0;
      hrvTime = -1;
      artefacts = -1;
      hrRecovery = -1;
      sdnn = -1;
      rmssd = -1;
      pnn50 = -1;
    }

    else if(command.equals("ant_start")) {
      heartRate = 0;
      hrvTime = -1;
      artefacts = -1;
      hrRecovery = -1;
      sdnn = -1;
      rmssd = -1;
      pnn50 = -1;

      // Resetting an event time to 0 takes that sensor out of the timeout check until it reports
      // again.
      if(param1.equals("all"))  {
        antManager.start("all");
        lastHrtEvent = 0;
        lastPwrEvent = 0;
        lastCadEvent = 0;
      }

      else if(param1.equals("hrate"))  {
        antManager.start("hrate");
        lastHrtEvent = 0;
      }

      else if(param1.equals("power"))  {
        antManager.start("power");
        lastPwrEvent = 0;
      }

      else if(param1.equals("cadence"))  {
        antManager.start("cadence");
        lastCadEvent = 0;
      }
    }

    else if(command.equals("ant_stop")) {
      if(param1.equals("all"))  {
        antManager.stop("all");
      }

      else if(param1.equals("hrate"))  {
        antManager.stopHrate();
      }

      else if(param1.equals("power"))  {
        antManager.stopPower();
      }

      else if(param1.equals("cadence"))  {
        antManager.stopCadence();
      }
    }

    else if(command.equals("ant_restart")) {
      if(param1.equals("disconnect")) {
        // Clearing the saved names stops onDeviceEvent from reconnecting to them, and clearing the
        // counts lets the connect sounds play again.
        antHrateName = "";
        hrtSensorCount = 0;
        antPowerName = "";
        pwrSensorCount = 0;
        antCadenceName = "";
        cadSensorCount = 0;
      }

      restartAnt("user reset");
    }

    else if(command.equals("ant_connect")) {
      if(param1.equals("hrate")) {
        antManager.connectHrate(param2);
      }
      if(param1.equals("power")) {
        antManager.connectPower(param2);
      }
      if(param1.equals("cadence")) {
        antManager.connectCadence(param2);
      }
      if(param1.equals("temp")) {
        antManager.connectTemp(param2);
      }
    }

    else if(command.equals("ant_disconnect")) {
      if(param1.equals("hrate")) {
        antHrateName = "";
        lastHrtEvent = 0;
        antManager.disconnectHrate();
      }

      else if(param1.equals("power")) {
        antPowerName = "";
        lastPwrEvent = 0;
        antManager.disconnectPower();
      }

      else if(param1.equals("cadence")) {
        antCadenceName = "";
        lastCadEvent = 0;
        antManager.disconnectCadence();
      }

      else if(param1.equals("temp")) {
        antTempName = "";
        antManager.disconnectTemp();
      }
    }

    else if(command.equals("ant_pwr_calibrate")) {
      antManager.calibratePower();
    }

    else if(command.equals("ant_pwr_auto_zero")) {
      antManager.setAutoZero(true);
    }

    else if(command.equals("exit") || command.equals("disconnect") && trackWriter == null) {
      // The command runs for "exit", or for "disconnect" only while nothing is recorded, because
      // && binds tighter than ||. A leftover current track is moved to stopped_track.* so the next
      // onCreate does not replay it.
      if(currentTrackFile.exists()) {
        currentTrackFile.renameTo(new File(trackDir,"stopped_track.gps"));
        currentCalFile.renameTo(new File(trackDir,"stopped_track.cal"));
        handler.post(new ColoredToastRunnable(this,"service: gps_file should not exist."));
      }

      broadcastProviderState();
      sendTrackingCmd("service_stop");
      stopSelf();
    }

    else if(command.equals("stop_self")) {
      stopSelf();
    }

    else if(command.equals("connect")) {
      // The states are repeated after 2 s so a newly connected client receives GNSS and network
      // status.
      new BackgroundTask() {
        @Override
        public void work() {
          try{
            Thread.sleep(2000);
          }
          catch(InterruptedException ignored) {}
          sendDeviceMessage("gps","",gpsAvailable ? "available" : "unavailable","start");
          sendDeviceMessage("network","",wifiUp ? "available" : "unavailable","wifi");
          sendDeviceMessage("network","",!mobileUp? "unavailable" : "available","mobile");
        }
      }.launch();

      if(trackWriter != null) writeGpsLine("#resuming");
    }

    else if(command.equals("begin") || command.equals("resume")) {

      // A name longer than 16 characters is cut to 16 for trackName16, and the full name becomes
      // the first line of the track file.
      trackName = param1;
      trackName16 = param1;
      if(trackName16.length() > 16) trackName16 = trackName16.substring(0,16);

      if(command.equals("begin")) {
        logWithTime("track_begin");
        // Header for the 14 columns that writeGpsPoint produces and the restart replay parses.
        final String line = "# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp";

        lapCount = 0;
        lastLapTime = currentTime();
        lastLapDistance = 0.0;

        pointCount = 0;
        if(trackWriter != null) try { trackWriter.close(); } catch(IOException e) {
          logLine("track_begin: "+e.toString());
        }
        if(calibrationWriter != null) try { calibrationWriter.close(); } catch(IOException e) {
          logLine("track_begin: "+e.toString());
        }
        trackWriter = null;
        calibrationWriter = null;

        try {
          // Opening without append starts new files; the layout is name, GPS state marker and
          // header, which is what the replay expects.
          trackWriter = new FileWriter(currentTrackFile);
          calibrationWriter = new FileWriter(currentCalFile);
        }
        catch(IOException e) {
          logLine("track_begin: "+e.toString());
        }
        writeGpsLine(trackName);
        if(gpsEnabled) writeGpsLine("gps:enabled");
        else           writeGpsLine("gps:disabled");
        writeGpsLine(line);

        final String calLine = "# point_num total_dist delta";
        writeCalibrationLine(calLine);

        lastFixTime = currentTime();
        trackStartTime = lastFixTime;
        currentBreak = 0;
        breakAccum = 0;
        totalDistance = 0;
        lastTrackLocation = null;

        for(int i=0; i < 3; i++) {
          lastAscentAlt[i] = -9999.0;
          lastAscentDist[i] = 0.0;
          ascent[i] = 0.0;
          descent[i] = 0.0;
        }

        // Thresholds start at one step, not 0, so the first announcement comes after the first
        // full step.
        ascentLimitIdx = 0;               // reset total ascent counters
        nextAscentNotify = ascentNotifyStep;
        nextDistNotify = distNotifyStep;

        sendTrackingCmd("trk_begin "+trackName);
      }
      else {
        resumeTrack();
      }
    }

    else if(command.equals("finish")) {

      // Summary for the log. The 11.5, 5.0 and 0.9 printed next to each ascent are the factors
      // accumulateAscent applies to ascentEps.
      long time = movingTime();
      long accum = breakTime();
      float p = pressure-startPressure;
      double a = baroAltitude()-startAltitude;

      logLine("");
      logWithTime(trackName);
      logLine("");
      logLine("GPS   Count   = "+gpsCount);
      logLine("Point Number  = "+pointCount);
      logLine("Total Time    = "+formatDuration(time));
      logLine("Break Time    = "+formatDuration(accum));
      logLine(formatText("Distance      = %.1f km",totalDistance/1000.0));
      logLine("");
      logLine(formatText("Ascent[GPS]  = %.1f m   (%.2f)",ascent[0],11.5f));
      logLine(formatText("Ascent[SRTM3]= %.1f m   (%.2f)",ascent[1],5.0f));
      logLine(formatText("Ascent[BARO] = %.1f m   (%.2f)",ascent[2],0.9f));
      logLine("");
      logLine("Calibration Summary");
      logLine(formatText("count = %d",calibCount));
      logLine(formatText("delta = %.1f m",calibDelta));
      logLine(formatText("diff  = %.1f hPa / %.1f m",p,a));
      logLine("");

      if(trackWriter != null) {
        if(currentTrackFile.exists()) {
          // The saved files take their base name from the first line of the track file, falling
          // back to "track_save" when it cannot be read.
          String trackname = "track_save";
          try {
            FileReader fr = new FileReader(currentTrackFile);
            BufferedReader bRead = new BufferedReader(fr);
            trackname = bRead.readLine();
            bRead.close();
          }
          catch(IOException e) {
            logLine(e.toString());
          }
          trackname = trackname.trim();           // remove invisible characters

          File trackFile = new File(trackDir,trackname+".gps");
          currentTrackFile.renameTo(trackFile);

          File calFile = new File(trackDir,trackname+".cal");
          currentCalFile.renameTo(calFile);

          File serviceLog = new File(trackDir,trackname+".log");
          try {
            FileInputStream in = new FileInputStream(serviceLogFile);
            FileOutputStream out = new FileOutputStream(serviceLog);
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) != -1) {
              out.write(buf, 0, len);
            }
            in.close();
            out.close();
          }
          catch(IOException e) {
            logLine("copy_file: "+e.toString());
          }

          // After sorting with FileAgeComparator, every entry before the newest 50 is deleted, and
          // the .gps, .cal and .log files all count toward the 50. current_track files are kept.
          File[] files = trackDir.listFiles();
          Arrays.sort(files,new FileAgeComparator(this));

          int tracksToRemove = files.length - 50;
          for(int i=0; i<tracksToRemove; i++) {
            if(!files[i].getName().startsWith("current_track")) {
              files[i].delete();
            }
          }
        }

        // The server is told before the name is cleared and the writers close;
        // broadcastProviderState then reports "stopped".
        sendTrackingCmd("trk_finish");
        trackName = "";
        trackName16 = "";

        try { trackWriter.close(); } catch(IOException e) { logLine("track_finish: "+e.toString()); }
        if(calibrationWriter != null) try { calibrationWriter.close(); } catch(IOException e) {
          logLine("track_finish: "+e.toString());
        }
        trackWriter = null;
        calibrationWriter = null;
        broadcastProviderState();
      }
    }

    else if(command.equals("stop")) {
      // stop and start only write markers with the last tick time; pause handling itself comes
      // from the break logic in onTick.
      writeGpsLine("#stop "+ lastFixTime);
    }

    else if(command.equals("start")) {
      // param2 is the indoor speed in km/h, 25 when it is missing or not a number. Example: 18
      // gives 5.0 m per tick.
      indoorMode = param1.equals("indoor");
      // Indoors the fixes are ignored, so the last one must not stand in for the position.
      if(indoorMode) lastLocation = null;
      float kmh = 25.0f;
      try { kmh = Float.parseFloat(param2); }
      catch(NumberFormatException ignored) {}
      indoorSpeedMps = kmh / 3.6f;

      writeGpsLine("#start "+ lastFixTime);
    }

    else if(command.equals("lap")) {              // Send Lap message
      playSoundSlot(7);
      writeGpsLine("#lap");
    }

    // Runs after every command, so the notification and provider state reflect the change at once.
    updateDisplay();

    return Service.START_STICKY;
  }

  /**
   * Reports GNSS and device states again, then reopens both writers in append mode. Both restart
   * recovery and the resume command use it.
   */
  void resumeTrack() {
    logWithTime("track_resume");
    sendDeviceMessage("gps","",gpsAvailable ? "available" : "unavailable","resume");
    if(antManager != null) antManager.update();
    if(!hrtName.equals("")) sendDeviceMessage("bt_hrate",hrtName,"connected",hrtAddress);
    if(!pwrName.equals("")) sendDeviceMessage("bt_power",pwrName,"connected",pwrAddress);

    if(trackWriter != null) {
      try {
        trackWriter.close();
      }
      catch(IOException e) {
        logLine("track_resume: "+e.toString());
      }
    }

    if(calibrationWriter != null) {
      try {
        calibrationWriter.close();
      }
      catch(IOException e) {
        logLine("track_resume: "+e.toString());
      }
    }

    trackWriter = null;
    calibrationWriter = null;
    try {
      trackWriter = new FileWriter(currentTrackFile,true);      // append
      calibrationWriter = new FileWriter(currentCalFile,true);
    }
    catch(IOException e) {
      logLine("track_resume: "+e.toString());
    }
  }

  /**
   * Counts restarts, clears the event times so the timeout check does not fire again at once,
   * stops all channels and lets AntRestarter post DelayedCheckRunnable on the main thread.
   */
  void restartAnt(String reason) {
    antRestartCount++;
    lastHrtEvent = 0;
    lastPwrEvent = 0;
    lastCadEvent = 0;

    logWithTime("ANT:Restart "+antRestartCount+" "+reason);
    antManager.stop("all");
    new AntRestarter(this) {
      @Override
      public void work() {
        handler.post(new DelayedCheckRunnable(this));
      }
    }.launch();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    logWithTime("onTaskRemoved");
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onTrimMemory(int level) {
    if(level != trimLevel) logWithTime("onTrimMemory  level = "+level);
    trimLevel = level;
    super.onTrimMemory(level);
  }

  /**
   * Checks in order: sounds enabled, ringer not silent, uri not "silent" or empty. "tts:A:B" is
   * spoken as A then B. A named asset is copied to the tmp directory and served through
   * FileProvider, "default" plays the system notification sound, and any other uri is parsed
   * directly.
   */
  void playSound(String uri) {
    if(!acousticEnabled) return;

    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
      handler.post(new ColoredToastRunnable(this,"RingerMode: Silent"));
      return;
    }

    if(uri.equals("silent") || uri.equals("")) return;

    // Example: "tts:Total Ascent:800 Meters" speaks "Total Ascent" then "800 Meters". Without a
    // second ':' the rest is spoken with an empty second part.
    if(uri.startsWith("tts:") && uri.length() > 4) {
      uri = uri.substring(4);
      int pos = uri.indexOf(":");
      if(pos == -1) speak(uri,"");
      else speak(uri.substring(0,pos),uri.substring(++pos));
      return;
    }

    String packageName = getPackageName();
    String fileName = null;

    // Named chimes play at 60% of the maximum volume and the rest at 90%. Example: max 25 gives 15
    // and 22. A maximum below 20 overrides both with max-1, e.g. 14 for a maximum of 15.
    int maxVol = audioManager.getStreamMaxVolume(soundStream);
    int vol = (int)(maxVol * 0.9f);

    if(uri.equals("beep")) {
      fileName = "beep1000.mp3";
      vol = (int)(maxVol * 0.6f);
    }
    else if(uri.equals("ecg")) {
      fileName = "ecg3500.mp3";
      vol = (int)(maxVol * 0.6f);
    }
    else if(uri.equals("theetone")) {
      fileName = "theetone.mp3";
      vol = (int)(maxVol * 0.6f);
    }
    else if(uri.equals("soft_bell")) {
      fileName = "soft_bell.mp3";
      vol = (int)(maxVol * 0.6f);
    }
    else if(uri.equals("jodel")) {
      fileName = "jodel.mp3";
    }
    else if(uri.equals("hawkcall")) {
      fileName = "hawkcall.mp3";
    }
    else if(uri.equals("cowbell")) {
      fileName = "cowbell.mp3";
    }
    else if(uri.equals("arcturus")) {
      fileName = "arcturus.ogg";
    }

    if(maxVol < 20) vol = maxVol - 1;
    logLine("vol = "+vol+" / "+maxVol);

    Uri soundUri = null;
    if(fileName != null) {
      File soundFile = new File(tmpDir,fileName);
      soundCache.copyAsset("audio/"+fileName,soundFile);
      soundUri = FileProvider.getUriForFile(this,packageName,soundFile);
    }
    else if(uri.equals("default")) {
      soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
    }
    else {
      soundUri = Uri.parse(uri);
    }

    boolean mediaPlayerOk = true;
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      mediaPlayer.setDataSource(this, soundUri);
      mediaPlayer.prepare();
    }
    catch (Exception e) {
      mediaPlayerOk = false;
      logLine("MediaPlayer: "+e.toString());
    }
    if(!mediaPlayerOk) {
      mediaPlayer.release();
      showToast("Cannot play: "+uri);
    }
    else {
      // The volume is raised before playback. Each completion decrements activeSoundCount, and the
      // last one restores savedVolume and releases its player.
      audioManager.setStreamVolume(soundStream,vol,0);
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          if(--activeSoundCount == 0) {
            audioManager.setStreamVolume(soundStream,savedVolume,0);
          }
          mp.release();
        }
      });
      activeSoundCount++;
      mediaPlayer.start();
    }
  }

  /**
   * Resets power and cadence state, unbinds any earlier connection and binds PowerLeService. On
   * connect the service gets a logger, auto-connect is turned off and LeConnectTask is launched.
   */
  void connectPwr(String address,boolean resetRetries) {
    if(resetRetries) pwrRetries = 0;
    logWithTime("pwr_connect");
    logLine("connect id = "+pwrConnectId);
    logLine("address = "+address);
    logLine("");

    power = 0;
    pwrEventCount = 0;
    pwrEventTime = 0;
    cadence = 0;

    if(pwrConnection != null) try { unbindService(pwrConnection); } catch(Exception e) { logLine(e.toString()); }
    pwrConnection = new PwrConnection(this,address) {
      @Override
      public void onServiceConnected(ComponentName componentName,IBinder service) {
        logWithTime("pwr: onServiceConnected");
        pwrService = (PowerLeService)((BluetoothLeService.LeBinder)service).getService();
        if(pwrService == null) {
          logLine("Error: could not connect to BT Service");
          return;
        }

        pwrService.setLogger(new LeDataListener(this));
        pwrService.setAutoConnect(false);
        new LeConnectTask(this).launch();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        logLine("onServiceDisconnected");
        if(pwrService != null) pwrService.disconnect();
        pwrService = null;
      }
    };

    logLine("bind Service");
    bindService(new Intent(this,PowerLeService.class),pwrConnection,BIND_AUTO_CREATE);
  }


  /**
   * Same flow as connectPwr for HrateLeService. heartRate is set to -1 until data arrives.
   */
  void connectHrt(String address,boolean resetRetries) {
    if(resetRetries) hrtRetries = 0;
    logWithTime("hrt_connect");
    logLine("connect id = "+hrtConnectId);
    logLine("address = "+address);
    logLine("");

    heartRate = -1;
    // A reconnect replaces the connection, so the one it replaces is unbound first.
    if(hrtConnection != null) try { unbindService(hrtConnection); } catch(Exception e) { logLine(e.toString()); }
    hrtConnection = new HrtConnection(this,address) {
      @Override
      public void onServiceConnected(ComponentName componentName,IBinder service) {
        logWithTime("hrt: onServiceConnected");
        hrtService = (HrateLeService)((BluetoothLeService.LeBinder)service).getService();
        if(hrtService == null) {
          logLine("hrtLeService = null");
          return;
        }

        hrtService.setLogger(new LeDataListener(this));
        hrtService.setAutoConnect(false);
        new LeConnectTask(this).launch();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        logLine("onServiceDisconnected");
        if(hrtService != null) hrtService.disconnect();
        hrtService = null;
      }
    };

    logLine("bind LE Services");
    bindService(new Intent(this,HrateLeService.class),hrtConnection,BIND_AUTO_CREATE);
  }

  /**
   * Sets retries to -1 so btReceiver does not reconnect. A null service or unbound connection only
   * throws into the log.
   */
  void disconnectPwr() {
    pwrRetries = -1;
    logLine("pwrLeService.disconnect");
    try{
      pwrService.disconnect();
    }
    catch(Exception e) {
      logLine(e.toString());
    }
    pwrService = null;

    logLine("unbind pwrServiceConnection");
    try {
      unbindService(pwrConnection);
    }
    catch(Exception e) {
      logLine(e.toString());
    }
    pwrConnection = null;
    power = 0;
  }


  void disconnectHrt() {
    hrtRetries = -1;
    logLine("hrtLeService.disconnect");
    try{
      hrtService.disconnect();
    }
    catch(Exception e) {
      logLine(e.toString());
    }
    hrtService = null;

    logLine("unbind hrtServiceConnection");
    try {
      unbindService(hrtConnection);
    }
    catch(Exception e) {
      logLine(e.toString());
    }
    hrtConnection = null;
    heartRate = -1;
  }

  /**
   * RMC: five consecutive sentences with status V mark GNSS unavailable, and any other status
   * marks it available. GGA: field 11 replaces geoidHeight when it is nonzero and differs from the
   * current value.
   */
  void parseNmeaSentence(String str) {
    if(str == null || str.equals("")) return;

    String[] parts = str.split(",");
    if(parts.length > 2) {
      if(parts[0].endsWith("RMC")){                           // status field: A = valid, V = invalid
        if(parts[2].equals("V")) {
          rmcBadCount += 1;
          // Equality, not >=, so only the fifth bad sentence reports the loss; setGpsAvailable
          // would ignore repeats anyway.
          if(rmcBadCount == 5) setGpsAvailable(false,"NMEA RMC");
        }
        else {
          rmcBadCount = 0;
          setGpsAvailable(true,"NMEA RMC");
        }
        return;
      }
    }
    if(parts.length >= 12) {
      if(parts[0].endsWith("GGA")) {        // field 11: geoid separation
        float geoid = 0.0f;
        try{ geoid = Float.parseFloat(parts[11]); }
        catch(Exception e) {
        }
        if(geoid != 0.0f && geoid != geoidHeight) {
          logWithTime("geoid correction: "+geoid);
          geoidHeight = geoid;
        }
      }
    }
  }

  /**
   * Logs every service and characteristic by looked-up name and keeps the last characteristic
   * whose name matches char_name. Without a match the device is disconnected; with a match it is
   * announced, then read and subscribed to as its properties allow.
   */
  void scanGatt(BluetoothLeService service,String char_name) {
    logLine("");
    logWithTime("BLE Scan");
    if(service == null) {
      logLine("Error: service = null");
      return;
    }

    List<BluetoothGattService> gattServices = service.getSupportedGattServices();
    if(gattServices == null || gattServices.size() == 0) {
      logLine("No GATT services found");
      return;
    }

    BluetoothGattCharacteristic charact = null;
    for(BluetoothGattService gattService : gattServices) {
      String name = GattServiceNameLookup.lookup(gattService.getUuid().toString(),"Unknown Service");
      logLine("");
      logLine(name);
      for(BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
        name = CharacteristicNames.lookup(characteristic.getUuid().toString(),"Unknown");
        logLine("   "+name);
        if(name.equals(char_name)) charact = characteristic;
      }
    }
    if(charact == null) {
      if(service == hrtService) {
        handler.post(new ColoredToastRunnable(this,"No HR Monitor"));
        disconnectHrt();
      }
      else if(service == pwrService) {
        handler.post(new ColoredToastRunnable(this,"No PWR Monitor"));
        disconnectPwr();
      }
      return;
    }

    if(service == hrtService) {
      logLine("");
      logWithTime("HRATE DEVICE");
      logLine("name = "+hrtName);
      logLine("addr = "+hrtAddress);
      showToast("HR "+hrtName);
      sendDeviceMessage("bt_hrate",hrtName,"connected",hrtAddress);
      playSoundSlot(0);
    }

    if(service == pwrService) {
      logLine("");
      logWithTime("POWER DEVICE");
      logLine("name = "+pwrName);
      logLine("addr = "+pwrAddress);
      showToast("PWR "+pwrName);
      sendDeviceMessage("bt_power",pwrName,"connected",pwrAddress);
      playSoundSlot(1);
    }

    int prop = charact.getProperties();
    if((prop & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {    // 0x02
      // notifyCharacteristic is shared by the HR and power services; a readable characteristic
      // first turns off notifications on the previous one.
      if(notifyCharacteristic != null) {
        service.setCharacteristicNotification(notifyCharacteristic,false);
        notifyCharacteristic = null;
      }
      service.readCharacteristic(charact);
    }

    if((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {  // 0x10
      notifyCharacteristic = charact;
      service.setCharacteristicNotification(charact,true);
    }
  }

  /**
   * Locale.US keeps '.' as the decimal separator, which the track file parser and the server
   * messages need whatever the device locale is.
   */
  String formatText(String format,Object... values) { return String.format(Locale.US, format, values); }

  /**
   * Writes to Logcat and, when open, to the service log, flushing each line so the log survives a
   * process kill. A null line is written as "null", and write errors are ignored.
   */
  void logLine(String line) {
    if(line == null) line = "null";
    Log.v(TAG, line);
    FileWriter writer = logWriter;
    if(writer != null) {
      try {
        writer.write(line, 0, line.length());
        writer.write('\n');
        writer.flush();
      }
      catch(IOException e) {}
    }
  }

  void logWithTime(String line) {
    logLine(new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) + " " + line);
  }

  /**
   * Reads settings from SharedPreferences. Several defaults differ from the field initializers:
   * ascent_eps 5, heart-rate limit 170, notify steps 100, lap settings 0, and ascent limits 1000,
   * 1500 and 2000. Also creates the 16 sound slots, each defaulting to "silent".
   */
  void loadConfig() {
    logWithTime("read config");
    logLine("");

    language = prefs.getString("language","English");
    // Only German replaces the notification texts; any other language keeps the English defaults.
    if(language.equals("Deutsch")) {
      gnssOnMessage = "GNSS Signal verf\u00fcgbar";
      gnssOffMessage = "Warten auf GNSS Signal.";
      locationOffMessage = "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
    }

    synchronized(this) {
      String host = prefs.getString("server_host",null);
      if(host != null) serverHost = host;
      logLine("server_host = "+serverHost);

      srtm3Url = prefs.getString("srtm3_url",defaultSrtm3Url);
      logLine("srtm3_url = "+srtm3Url);

      userName = prefs.getString("user","");
      logLine("user_name = "+userName);
      trackingName = userName;
      logLine("tracking_name = "+trackingName);

      liveTracking = prefs.getBoolean("live_tracking",false);
      logLine("live_tracking = "+liveTracking);

      useSrtm3 = prefs.getBoolean("use_srtm3_altitude",true);
      logLine("use_srtm3_altitude = "+useSrtm3);

      useBaro = prefs.getBoolean("use_barometer_altitude",true);
      logLine("use_barometer_altitude = "+useBaro);

      lapMode = prefs.getInt("lap_auto_mode",0);
      logLine("lap_auto_mode = "+lapMode);
      lapMinutes = prefs.getInt("lap_auto_time",0);
      logLine("lap_auto_time = "+lapMinutes);
      lapKm = prefs.getInt("lap_auto_dist",0);
      logLine("lap_auto_dist = "+lapKm);

      srtm3CalibDist = prefs.getFloat("srtm3_calibration_dist",1.0f);
      logLine("srtm3_calibration_dist = "+srtm3CalibDist);

      accuracyLimit = prefs.getFloat("accuracy_filter",50.0f);
      logLine(formatText("accuracy_filter = %5.2f",accuracyLimit));

      ascentEps = prefs.getFloat("ascent_eps",5.0f);
      logLine(formatText("ascent_eps = %5.2f",ascentEps));
      logLine(formatText("baro_eps   = %5.2f",ascentEps * 0.9f));
      logLine(formatText("srtm3_eps  = %5.2f",ascentEps * 5.0f));
      logLine(formatText("gps_eps    = %5.2f",ascentEps * 11.5f));

      pointMinDist = prefs.getFloat("point_mindist",5.0f);
      logLine("point_mindist  = "+pointMinDist);

      breakLimitMs = prefs.getLong("break_limit",10000L);
      logLine("break_limit = "+breakLimitMs);

      userHrateLimit = prefs.getInt("user_hrate_limit",170);
      logLine("user_hrate_limit  = "+userHrateLimit);
      hrateWarnLow = userHrateLimit - 10;
      hrateAlarm = userHrateLimit;

      for(int i=0; i < 3; i++) {
        int limit = prefs.getInt("ascent_limit"+i, i*500 + 1000);
        ascentLimits[i] = limit;
        logLine("ascent_limit"+i+"  = "+limit);
      }

      distNotifyStep = prefs.getInt("distance_notify_interval",100);
      logLine("distance_notify_interval  = "+distNotifyStep);
      nextDistNotify = distNotifyStep;

      ascentNotifyStep = prefs.getInt("ascent_notify_interval",100);
      logLine("ascent_notify_interval  = "+ascentNotifyStep);
      nextAscentNotify = ascentNotifyStep;

      hrtSavedAddress = prefs.getString("bt_hrate_connect_address","");
      logLine("bt_hrate_connect_address = "+hrtSavedAddress);
      pwrSavedAddress = prefs.getString("bt_power_connect_address","");
      logLine("bt_power_connect_address = "+pwrSavedAddress);

      antHrateName = prefs.getString("ant_hrate_connect_name","");
      logLine("ant_hrate_connect_name  = "+antHrateName);
      antPowerName = prefs.getString("ant_power_connect_name","");
      logLine("ant_power_connect_name  = "+antPowerName);
      antCadenceName = prefs.getString("ant_cadence_connect_name","");
      logLine("ant_cadence_connect_name  = "+antCadenceName);
      antTempName = prefs.getString("ant_temp_connect_name","");
      logLine("ant_temp_connect_name  = "+antTempName);

      acousticEnabled = prefs.getBoolean("acoustic_signals_enabled",true);
      logLine("acoustic_signals  = "+acousticEnabled);

      soundUris = new String[16];
      for(int i=0; i < soundUris.length; i++) {
        soundUris[i] = prefs.getString("sound_uri"+i,"silent");
        logLine("sound_uri"+i+" = "+soundUris[i]);
      }
    }
  }

  /**
   * Doubles both arrays together and copies the old entries, so ascentPoints and distancePoints
   * always keep the same length.
   */
  void growAscentArrays() {
    int oldLen = ascentPoints.length;
    logLine("");
    logLine("resize vector: sz = "+(oldLen * 2));

    float[] oldArray = ascentPoints;
    ascentPoints = new float[oldLen * 2];
    for(int i=0; i < oldLen; i++) ascentPoints[i] = oldArray[i];

    oldArray = distancePoints;
    distancePoints = new float[oldLen * 2];
    for(int i=0; i < oldLen; i++) distancePoints[i] = oldArray[i];
  }

  /**
   * Needs a network, live tracking and a tracking name. trackingStarted is cleared and set again
   * only when the reply is "ok" or empty; a failed connect leaves it false, so sendLivePoint sends
   * trk_begin again.
   */
  void sendTrackingCmd(String cmd) { // msg to server
    if(!networkUp) return;
    if(!liveTracking) return;
    if(trackingName.equals("")) return;

    synchronized(this) {
      logWithTime("tracking: "+cmd);
    }
    trackingStarted = false;
    new BackgroundTask() {
      @Override
      public void work() {
        HttpSender httpSender = new HttpSender();
        httpSender.setTimeout(5000);
        if(!httpSender.connect(serverHost,serverPort)) return;

        // Message format: tracking name, version with two decimals, then the command text.
        String message = formatText("%s %.2f %s",trackingName,appVersion,cmd);
        httpSender.send(message);
        String res = httpSender.receive();
        if(!(res.equals("ok") || res.equals(""))) {
          logLine("send_tracking_cmd: "+res);
          httpSender.close();
        }
        else {
          httpSender.close();
          trackingStarted = true;
        }
      }
    }.launch();
  }

  /**
   * Altitude priority is barometer, then SRTM3, then GPS. Without any altitude nothing is sent and
   * the rate-limit reference stays.
   */
  void sendLivePoint(String type,long time,Location loc,double gpsAlt,double srtm3Alt,double baroAlt,float speed,
                                        double distance,double ascent,int hr) {
    double longitude = loc.getLongitude();
    double latitude = loc.getLatitude();
    double altitude = gpsAlt;
    float accuracy = loc.getAccuracy();

    if(useSrtm3 && srtm3Alt != -9999) altitude = srtm3Alt;
    if(pressure > 0.0f && baroAlt != -9999) altitude = baroAlt;
    if(altitude == -9999) return;

    double distMeters = 0;
    double timeDiff = 0.0;
    if(lastPointLocation != null) {
      distMeters = loc.distanceTo(lastPointLocation);
      timeDiff = time - lastPointTime;
    }

    // send at most every 30 m or every 5 seconds
    if(lastPointLocation != null && (distMeters < 30.0 && timeDiff < 5000.0)) return;

    // While trackingStarted is false, this point triggers trk_begin and is not sent itself, but it
    // still becomes the rate-limit reference.
    if(networkUp && !trackingName.equals("")) {
      if(!trackingStarted) {
        sendTrackingCmd("trk_begin "+trackName);
      }
      else {
        // Example: batteryLevel 0.45 sends 45. The unknown value -1 becomes -100 + 0.5, truncated
        // to -99.
        double battery = batteryLevel * 100.0f;
        long itime = time / 1000L;
        int ibat = (int)(battery + 0.5);
        String message = formatText("%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d",trackingName,
                                                    appVersion,type,itime,longitude,latitude,altitude,accuracy,speed,distance,ascent,hr,ibat);

        new SendTrackingDataTask(this,message).launch();
      }
    }

    lastPointLocation = loc;
    lastPointTime = time;
  }

  /**
   * Posting to the main handler lets background tasks and sensor callbacks show toasts.
   */
  public void showToast(String message) {
    handler.post(new ColoredToastRunnable(this,message));
  }

  /**
   * Creates a new engine on every call and replaces the tts field. English is slowed to 60% speed.
   * text1 is queued, then text2 or 100 ms of silence, under the ids tts_text1_id and tts_text2_id
   * that TtsProgressListener receives.
   */
  void speak(String text1,String text2) {
    tts = new TextToSpeech(this,new TtsHolder(this) {
      @Override
      public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
          Locale locale;
          if(language.equals("Deutsch")) locale = Locale.GERMAN;
          else {
            locale = Locale.ENGLISH;
            tts.setSpeechRate(0.6f);  // 60%
          }

          int result = tts.setLanguage(locale);
          if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            logLine("tts: Language not supported");
            tts.shutdown();
            tts = null;
            return;
          }
          tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

          if(text1 == null) return;

          HashMap<String,String> params = new HashMap<>();
          params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"tts_text1_id");
          tts.speak(text1,TextToSpeech.QUEUE_ADD,params);

          params = new HashMap<>();
          params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"tts_text2_id");

          if(text2!=null) tts.speak(text2,TextToSpeech.QUEUE_ADD,params);
          else tts.playSilence(100,TextToSpeech.QUEUE_ADD,params);
        }
        else {
          logLine("");
          logLine("TextToSpeech: Initialization failed.");
          tts.shutdown();
          tts = null;
        }
      }
    });
  }


  /**
   * The 14 fields match the begin header. Formatting errors are logged, and the point is then
   * missing from the file.
   */
  void writeGpsPoint(long t,double lon,double lat,double alt,float acc,double gps_alt,
                                      double srtm3_alt,double baro_alt,float spd,float prs,int hrt,int pwr,float cad,float tmp) {
    try{
      String line = formatText("%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.1f %d %d %.1f %.1f",
                                                 t,lon,lat,alt,acc,gps_alt,srtm3_alt,baro_alt,spd,prs,hrt,pwr,cad,tmp);
      writeGpsLine(line);
    }
    catch(Exception e) {
      logLine("write_data: "+e.toString());
    }
  }

  /**
   * Flushing after each line keeps current_track.gps complete on disk for the replay after a
   * process kill.
   */
  void writeGpsLine(String line) {
    if(trackWriter == null) return;

    try {
      trackWriter.write(line, 0, line.length());
      trackWriter.write('\n');
      trackWriter.flush();
    }
    catch(IOException e) {
      logLine("write_gps_line: "+e.toString());
    }
  }


  void writeCalibrationLine(String line) {
    if(calibrationWriter == null) return;
    try {
      calibrationWriter.write(line, 0, line.length());
      calibrationWriter.write('\n');
      calibrationWriter.flush();
    }
    catch(IOException e) {
      logLine("write_calibration: "+e.toString());
    }
  }

  /**
   * Sets calibratedPressure so that baroAltitude returns the given altitude. Undefined altitudes
   * and accuracy over 100 m are rejected, and so is a located calibration within 3 m of the
   * previous one.
   */
  void calibrate(String mode,double altitude,Location location,double dist,float accuracy) {
    if(altitude == -9999.0) {
      logWithTime("NO CALIBRATION: alt = undefined");
      return;
    }

    if(accuracy > 100.0f) {
      logWithTime(formatText("NO CALIBRATION: acc = %.0f",accuracy));
      return;
    }

    double baroAlt = baroAltitude();
    if(calibLocation != null && location != null) {
      if(location.distanceTo(calibLocation) < 3.0f) return;
      // While recording, calibDelta is the correction from the current barometric altitude to the
      // new reference.
      if(trackWriter != null) calibDelta = (float)(altitude - baroAlt);        // only in tracking mode
    }

    if(pointCount > 0) {
      // Once points exist, the correction is limited to ±25 m. Example: barometer 500 m and
      // reference 540 m give delta 40, clamped to 25, so the target becomes 525 m.
      if(Math.abs(calibDelta) > 25.0f) {                        // limit the correction
        logLine("CALIBRATION: |delta| > 25.0");
        if(calibDelta > 0.0f) calibDelta = 25.0f;
        else                  calibDelta = -25.0f;
        altitude = calibDelta + baroAlt;
      }
    }

    // The sea-level pressure that maps the current pressure to the target altitude. Example: 954.6
    // hPa at 500 m gives 954.6 / 0.9421 ≈ 1013.2 hPa.
    calibratedPressure = (float)(pressure / Math.pow((1 - altitude / 44330.0),5.255));
    calibCount += 1;                                              // sum of all calibrations
    if(location != null) calibLocation = location;

    synchronized(this) {
      logLine("");
      logWithTime(formatText("CALIBRATION %d  %s",calibCount,mode));
      if(location == null) {
        logLine("location = null");
      } else {
        if(location == lastKnownLocation) logLine("location = last_known_loc");
        logLine(formatText("longitude: %.6f ",location.getLongitude()));
        logLine(formatText("latitude:  %.6f ",location.getLatitude()));
      }
      logLine(formatText("altitude:  %.1f",altitude));
      logLine(formatText("accuracy:  %.1f",accuracy));
      logLine(formatText("distance:  %.1f",dist));
      logLine(formatText("pressure:  %.1f",pressure));
      logLine(formatText("calibrate: %.1f ---> %.1f",baroAlt,altitude));       // old ---> new
      logLine(formatText("delta:     %.1f",calibDelta));
      logLine("");
    }

    // GPS calibrations and those at the cached startup location show no toast; the toast shows the
    // altitude after the new calibration.
    if(location != lastKnownLocation && !mode.equals("gps")) {
      if(mode.equals("srtm3")) {
        showToast(formatText("Altitude %.1f m  (%s)",baroAltitude(),mode));
      }
      else {
        showToast(formatText("%s  %.1f m",mode,baroAltitude()));
      }
    }

    // An SRTM3 calibration while recording spreads the correction linearly over the points since
    // the last one. Example: start 100, 200 points and diff 10 give point 150 +5 and point 199
    // +9.9. Barometric ascent is then recomputed from scratch with accuracy 5.
    if(pointCount > 0 && mode.equals("srtm3")) {
      writeCalibrationLine(formatText("%d %.0f %.1f",pointCount,totalDistance,calibDelta));
      writeGpsLine(formatText("#calibration %.1f",calibDelta));

      float diff = calibDelta;
      int startPoint = calibStartIndex;
      calibStartIndex = pointCount;

      logLine("recompute_baro_ascent");
      logLine("num_points = "+pointCount);
      logLine("start_point = "+startPoint);
      logLine(formatText("diff = %.2f",diff)) ;
      logLine(formatText("total_ascent (old) : %.1f",ascent[2]));

      // distribute the correction linearly over the points since the last calibration
      int num = pointCount-startPoint;
      for(int i=startPoint; i < pointCount; i++) {
        ascentPoints[i] += diff * (i - startPoint) / num;
      }

      ascent[2] = 0.0;
      lastAscentAlt[2] = -9999.0;
      lastAscentDist[2] = 0.0;
      for(int i=0; i < pointCount; i++) {
        accumulateAscent(2,ascentPoints[i],distancePoints[i],5.0f);
      }
      logLine(formatText("total_ascent (new) : %.1f",ascent[2]));
      logLine("");
    }
  }

//   ascent[0] method: GPS
//   ascent[1] method: SRTM3
//   ascent[2] method: BAROMETER

  void accumulateAscent(int method,double altitude,double distance,float accuracy) {
    // Counts a step only once the horizontal distance reaches max(accuracy, pointMinDist) and the
    // vertical change reaches eps. Slopes of 0.5 or more move the reference without counting.
    // Example: baro eps 4.5, reference 500 m at 1000 m distance, now 506 m at 1100 m: the slope is
    // 0.06, so 6 m is added.
    double eps = 1.0;

    switch(method) {
      // Example: ascentEps 5 gives thresholds of 57.5 m for GPS (4.5 m under a mock provider), 25
      // m for SRTM3 and 4.5 m for the barometer.
      case 0: eps = mockProvider ? 0.9f * ascentEps : 11.5f * ascentEps; break;
      case 1: eps = 5.0f * ascentEps; break;
      case 2: eps = 0.9f * ascentEps; break;
      case 3: eps = 0.0f; break;
    }

    if(altitude == -9999.0) return;

    // lastAscentAlt holds the reference altitude and lastAscentDist the reference distance; the
    // value -9999 means no reference yet, so the first valid sample only seeds both and adds
    // nothing.
    final double last_alt = lastAscentAlt[method];
    if(last_alt == -9999.0) {
      lastAscentAlt[method] = altitude;
      lastAscentDist[method] = distance;
      return;
    }

    final double deltaDist =distance - lastAscentDist[method];
    double dist =accuracy;
    if(dist < pointMinDist) dist =pointMinDist;

    if(deltaDist >= dist) {
      final double deltaAlt =altitude - lastAscentAlt[method];
      if(Math.abs(deltaAlt) >= eps) {
        final double slope =deltaAlt / deltaDist;
        if(Math.abs(slope) < 0.5) {
          if(deltaAlt > 0.0) ascent[method] += deltaAlt;
          if(deltaAlt < 0.0) descent[method] -= deltaAlt;
        }

        lastAscentAlt[method] = altitude;
        lastAscentDist[method] = distance;
      }
    }
  }

  /**
   * Accumulated breaks plus the current pause once it has reached the limit; the counterpart of
   * movingTime.
   */
  long breakTime() {
    long time = breakAccum;
    if(currentBreak >= breakLimitMs) time += currentBreak;
    return time;
  }

  /**
   * Example: 3725000 ms is 3725 s, giving 01:02:05. Hours do not wrap at 24.
   */
  String formatDuration(long millis) {
      int elapsedTime = (int)(millis / 1000L);
      int hours = elapsedTime / 3600;
      int minutes = (elapsedTime - hours * 3600) / 60;
      int seconds = elapsedTime - hours * 3600 - minutes * 60;
      return formatText("%02d:%02d:%02d",hours,minutes,seconds);
    }

  void updateDisplay() {
    if(trackWriter == null) {
      refreshNotification();
      return;
    }

    long time = movingTime();
    long accum = breakTime();
    // Metres times 3600 over milliseconds gives km/h. Example: 12000 m in 3600000 ms is 12 km/h.
    double speed = (time > 0) ? totalDistance * 3600.0 / time : 0.0;

    double altitude = ascent[0];
    if(useSrtm3) altitude = ascent[1];
    if(pressure !=0) altitude = ascent[2];

    String dateString = new SimpleDateFormat("yyyy-MM-dd-HH:mm").format(trackStartTime);
    String line1 = dateString + "   " + formatDuration(time);
    String line2;
    if(indoorMode) {
      formatDuration(time);
    }
    else {
      formatDuration(time);
      int seconds = (int)(accum / 1000L);
      int hours = seconds / 3600;
      int minutes = (seconds - hours * 3600) / 60;
      seconds -= ( hours * 3600 + minutes * 60 );
      if(hours == 0) formatText("%02d:%02d",minutes,seconds);
      else           formatText("%d:%02d:%02d", hours, minutes, seconds);
    }

    // Example: 850 m shows as "850 m", 3450 m as "3.45 km" and 12345 m as "12.3 km".
    if(totalDistance < 1000) line2 = formatText("%.0f m ",totalDistance);
    else if(totalDistance < 10000) line2 = formatText("%.2f km",totalDistance / 1000.0);
    else line2 = formatText("%.1f km",totalDistance / 1000.0);
    line2 += formatText("   %4.0f\u2191m",altitude);                // 2191: ascent arrow
    line2 += formatText("   %4.1f km/h",speed);

    showNotification(line1,line2);
    broadcastProviderState();
  }

  /**
   * Broadcasts STRACKS_UPDATE_PROVIDER. The state is "stopped" without a writer, "break" once the
   * current pause exceeds the limit, otherwise "moving".
   */
  void broadcastProviderState() {             // inform PROVIDER service
    long time = movingTime();
    long accum = breakTime();
    double asc = ascent[0];
    if(pressure != 0.0f) asc = ascent[2];
    else       if(useSrtm3) asc = ascent[1];
    String dateString = new SimpleDateFormat("yyyy-MM-dd-HH:mm").format(trackStartTime);
    Intent intent = new Intent("STRACKS_UPDATE_PROVIDER");
    intent.putExtra("state",trackWriter == null ? "stopped" : currentBreak > breakLimitMs ? "break" : "moving");
    intent.putExtra("name",dateString);
    intent.putExtra("time",time);
    intent.putExtra("break",accum);
    intent.putExtra("dist",totalDistance);
    intent.putExtra("alt",baroAltitude());
    intent.putExtra("asc",asc);
    intent.putExtra("spd",speed);
    intent.putExtra("hrt",heartRate);
    intent.putExtra("hrtmax",hrMax);
    intent.putExtra("pwr",power);

    if(course != null && courseIndex != -1) {
      double dist = course.points[courseIndex].distance;
      double asc2 = course.points[courseIndex].ascent;
      intent.putExtra("crs_index",courseIndex);
      intent.putExtra("crs_lon",courseNearest.getLongitude());
      intent.putExtra("crs_lat",courseNearest.getLatitude());
      intent.putExtra("crs_dst",dist);
      intent.putExtra("crs_asc",asc2);
      intent.putExtra("crs_closest_dst",courseDist);
      intent.putExtra("crs_on_track",onCourse);
    }

    sendBroadcast(intent);
  }

  /**
   * Under a mock provider the fix altitude is returned directly. Otherwise the standard barometric
   * formula runs with exponent 1/5.255. Example: 954.6 hPa against 1013.25 gives about 500 m.
   */
  double baroAltitude() {
    if(lastLocation != null && mockProvider) return lastLocation.getAltitude();
    if(pressure == 0.0f || calibCount == 0) return -9999.0;
    return 44330.0 * (1 - Math.pow(pressure / calibratedPressure, 0.19029495718363465));
  }

  /**
   * Creates the HRV buffer and the AntManager whose callbacks store sensor values in the shared
   * fields read by onTick. onDeviceEvent restarts the channels on failures, reconnects saved
   * devices and forwards events as device messages.
   */
  void startAnt() {
    hrvStats = new HrvStats(500,2000,5);
    antManager = new AntManager(this) {
      @Override
      public void onHeartRate(int deviceNumber,long timeMillis,int bpm,long counter) {
        lastHrtEvent = currentTime();
        heartRate = bpm;
        if(heartRate > hrMax) hrMax = heartRate;
      }

      @Override
      public void onCadence(int deviceNumber,long timeMillis,float rpm) {
        lastCadEvent = currentTime();
        cadence = rpm;
      }

      @Override
      public void onPowerCadence(int deviceNumber,long timeMillis,float rpm) {
        cadence = rpm;
      }

      @Override
      public void onPower(int deviceNumber,long timeMillis,float value) {
        int iPow = (int)(value + 0.5);
        lastPwrEvent = currentTime();
        power = iPow;
      }

      @Override
      public void onTorque(int deviceNumber,long timeMillis,float value) {
        torque = value;
      }

      @Override
      public void onSpeed(int deviceNumber,long timeMillis,float value) {
        antSpeed = value / 3.6f;
      }

      @Override
      public void onDistance(int deviceNumber,long timeMillis,float value) {
        antDistance = value;
      }

      @Override
      public void onTemperature(int deviceNumber,long timeMillis,float value) {
        appTemperature = value;
      }

      @Override
      public void onDeviceEvent(String deviceType,int deviceNumber,String event,String value) {
        // The device number as a decimal string. The saved ANT names are compared with it, and it
        // is stored back into them on connection.
        String deviceName = formatText("%d",deviceNumber);

        if(event.equals("state") && value.equals("DEAD")) {
          showToast(deviceType+"  "+deviceNumber+" "+event+" "+value);
        }
        
        // Channel failures and search timeouts restart all channels and return before the device
        // message is sent.
        if(event.equals("stopped") && (value.equals("OTHER_FAILURE") || value.equals("CHANNEL_NOT_AVAILABLE"))) {
          logWithTime(formatText("ANT: %-7s %s",deviceType,value));
          restartAnt(value);
          return;
        }

        if(event.equals("connect_failed")) {
          logWithTime(formatText("ANT: %-7s %s",deviceType,event));
          if(value.equals("SEARCH_TIMEOUT")) {
            restartAnt(value);
            return;
          }
        }

        // When a discovered device number matches a saved name, the matching connection is
        // requested.
        if(event.equals("device")) {          // device verified by name
          if(deviceName.equals(antHrateName)) antManager.connectHrate(deviceName);
          if(deviceName.equals(antPowerName)) antManager.connectPower(deviceName);
          if(deviceName.equals(antCadenceName)) antManager.connectCadence(deviceName);
          if(deviceName.equals(antTempName)) antManager.connectTemp(deviceName);
        }

        if(event.equals("connected")) {
             if(deviceType.equals("hrate")) {
                 showToast("ANT+ HR-Sensor: "+deviceName);
                 // The connect sound plays only for the first connection, until ant_restart with
                 // "disconnect" resets the counts.
                 if(hrtSensorCount == 0) playSoundSlot(0);
                 antHrateName = deviceName;
                 hrtSensorCount++;
             }

             if(deviceType.equals("power")) {
                 showToast("ANT+ PWR-Sensor: "+deviceName);
                 if(pwrSensorCount == 0) playSoundSlot(1);
                 antPowerName = deviceName;
                 pwrSensorCount++;
             }

             if(deviceType.equals("cadence")) {
                 showToast("ANT+ CAD-Sensor: "+deviceName);
                 antCadenceName = deviceName;
                 cadSensorCount++;
             }

             if(deviceType.equals("temp")) {
                 showToast("ANT+ Temp-Sensor: "+deviceName);
                 antTempName = deviceName;
                 tempSensorCount++;
             }
        }

        if(event.equals("state")) {
            if(deviceType.equals("hrate")) showToast(formatText("ANT+ HR %s : %s",deviceName,value));
            if(deviceType.equals("power")) showToast(formatText("ANT+ PWR %s : %s",deviceName,value));
            if(deviceType.equals("cadence")) showToast(formatText("ANT+ CAD %s : %s",antCadenceName,value));
            if(deviceType.equals("temp")) showToast(formatText("ANT+ TEMP %s : %s",antTempName,value));
        }

        sendDeviceMessage(deviceType,deviceName,event,value);
      }

      @Override
      public void onRrInterval(int deviceNumber,long timeMillis,float recovery) {
        // The value is divided by 1.024 and rounded, e.g. 1024 becomes 1000. The oldest intervals
        // are dropped while the total exceeds hrvWindowSec seconds or the buffer is full, then the
        // statistics are copied to the fields that onTick broadcasts.
        int rr = (int)(recovery / 1.024f + 0.5f);
        hrRecovery = rr;
        hrvStats.add(rr);
        while(hrvStats.totalTime() > hrvWindowSec * 1000 ||
              hrvStats.count() == hrvStats.capacity()) {
          hrvStats.removeFirst();
        }
        hrvTime = (int)hrvStats.totalTime();
        artefacts = hrvStats.artefacts();
        sdnn = hrvStats.sdnn();
        rmssd = hrvStats.rmssd();
        pnn50 = hrvStats.pnn50();
      }
    };

    // Starts every channel type; the connections themselves follow from the "device" events
    // handled above.
    antManager.start("all");
  }

}
