package eu.rennolor.a07konfigurator;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that replaces the GPS provider with a test provider and feeds it positions
 * from local "inject_location" broadcasts or from direct calls to updateLocation.
 */
public class MockLocationService extends Service {

    /**
     * Volatile so a context set on one thread is seen by isMockSettingsON on another.
     */
    private static volatile Context context;
    private static LocationManager mLocationManager;
    private static AppOpsManager opsManager;
    private static final String TAG = MockLocationService.class.getSimpleName();
    private static NotificationManager notiManager;
    private static final String CHANNEL_ID = "Rennolor_id";
    private static final String CHANNEL_NAME = "Northwind Konfigurator activity";
    private static final String DESCRIPTION = "Northwind mock location service";

    private static final String INTENT_ACTION = "inject_location";

    private BroadcastReceiver mInjectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!INTENT_ACTION.equals(intent.getAction()))
                return;

            Bundle extras = intent.getExtras();

            if (extras == null)
                return;

            // expects latitude, longitude, altitude and accuracy as strings
            String[] locGPS = extras.getStringArray("latlon");
            if(locGPS!=null) {
                if (locGPS.length == 4) {
                    // Array order is latitude, longitude, altitude, accuracy, e.g. {"48.1",
                    // "11.5", "520.0", "0.02"}; arrays of any other length are ignored.
                    updateLocation(Double.parseDouble(locGPS[0]), Double.parseDouble(locGPS[1]), Double.parseDouble(locGPS[2]), Float.parseFloat(locGPS[3]));
                }
            }
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged "+location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("PROVIDER ENABLED");
        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("PROVIDER DISABLED");
        }
    };

    public MockLocationService() {
    }
    @Override
    public void onCreate() {
        System.out.println("created LocMan");
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("QT is BINDING");
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("executed JAVA STARTED");
        notiManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel nchannel=notiManager.getNotificationChannel(CHANNEL_ID);
        if(nchannel==null) {
            nchannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            nchannel.setDescription(DESCRIPTION);
            notiManager.createNotificationChannel(nchannel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(
                this, CHANNEL_ID);

        // A foreground service must post its notification promptly after being started; the
        // channel created above has to exist first on API 26+.
        startForeground(1, notification.build());
        enableProvider();
        // Not exported, so only broadcasts from this app reach updateLocation.
        ContextCompat.registerReceiver(this, mInjectionReceiver, new IntentFilter(INTENT_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        System.out.println("executed JAVA STARTED2");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        System.out.println("destroying start");
        super.stopService(new Intent(this, MockLocationService.class));
        System.out.println("destroying end");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        System.out.println("destroying start");

        removeProvider();
        try {
            System.out.println("destroying channel");
            // Failures are only logged so teardown finishes.
            notiManager.deleteNotificationChannel(CHANNEL_ID);
        } catch (IllegalArgumentException|SecurityException e) {
            Log.w(TAG, "deleteNotificationChannel" + e.getMessage());
        }

    }

    @Override
    public void onLowMemory() {
        System.out.println("Problem is LOW memory");
        super.onLowMemory();
    }

    private  void enableProvider() {
        System.out.println("blad12");
        try {
            // Throws SecurityException unless this app is the selected mock location app, and
            // IllegalArgumentException if the provider already exists; both are only logged so
            // enabling still runs.
            mLocationManager.addTestProvider(
                    LocationManager.GPS_PROVIDER,
                    false,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE
            );
        } catch (IllegalArgumentException|SecurityException e) {
            Log.w(TAG, "addTestProvider" + e.getMessage());
            System.out.println("blad1");
        }

        try {
            mLocationManager.setTestProviderEnabled(
                    LocationManager.GPS_PROVIDER,
                    true
            );
        } catch (IllegalArgumentException|SecurityException e) {
            Log.w(TAG, "setTestProviderEnabled" + e.getMessage());
        }

        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        } catch (IllegalArgumentException|SecurityException e) {
            Log.w(TAG, "requestLocationUpdates" + e.getMessage());
        }
    }
    private void removeProvider() {
        System.out.println("destroying receiver");
        // Stop taking broadcasts before the provider goes away so no injection hits a removed
        // provider.
        unregisterReceiver(mInjectionReceiver);
        mLocationManager.removeUpdates(mLocationListener);
        try {
            System.out.println("destroying provider");
            // The provider is disabled before it is removed.
            mLocationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
            mLocationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException|SecurityException e) {
            e.printStackTrace();
            System.out.println("blad3");
        }
    }

    /**
     * Static and relies on mLocationManager from onCreate, so it may only be called once the
     * service has been created. Without the GPS test provider the position is only logged.
     */
    public static void updateLocation(double lat, double lon, double alt, float acc) {
        System.out.println("JAVA GETS acc: "+acc);
        Location location = makeLocation(lat, lon, alt, acc);
        Log.d(TAG, "updateLocation "+location);
        try {
            mLocationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        } catch (IllegalArgumentException|SecurityException e) {
            Log.w(TAG, "setTestProviderLocation" + e.getMessage());
        }
    }

    private static Location makeLocation(double lat, double lon, double alt, float acc) {
        Location newLocation = new Location(LocationManager.GPS_PROVIDER);

        newLocation.setLatitude(lat);
        newLocation.setLongitude(lon);
        newLocation.setTime(System.currentTimeMillis());
        // setTestProviderLocation rejects a location without elapsed-realtime nanos, time,
        // accuracy and provider, so every one of these fields must stay set here.
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        newLocation.setAltitude(alt);
        newLocation.setAccuracy(acc);

        return newLocation;
    }


    public static boolean isMockSettingsON() {
        boolean isMockLocation = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // MODE_ALLOWED only when this package is the selected mock location app; the
                // package name must belong to this uid. opsManager is null before onCreate, and
                // the catch then yields false.
                isMockLocation = (MockLocationService.opsManager.noteOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "eu.rennolor.a07konfigurator") == AppOpsManager.MODE_ALLOWED);
            } else {
                // Reads the global developer setting and needs setContext to have run first.
                isMockLocation = !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
            }
            return isMockLocation;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setContext(Context _ctx) {
        System.out.println("Setting context to: "+_ctx);
        context = _ctx;
    }
}
