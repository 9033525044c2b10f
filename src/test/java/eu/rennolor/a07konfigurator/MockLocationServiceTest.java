/*
 * Robolectric tests that pin down what starting and stopping MockLocationService must do: create
 * the notification channel, post the foreground notification, register the injection receiver, and
 * make GPS a test provider with one listener, then undo all of it on destroy. The helpers start
 * the service, inject positions by broadcast, and switch this app's android:mock_location AppOps
 * mode. The test-provider calls succeed only while that mode is MODE_ALLOWED. That mode is in
 * force unless a test sets another, so the MODE_ERRORED tests check how the service behaves when
 * those calls are refused.
 */
package eu.rennolor.a07konfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MockLocationServiceTest {

    /**
     * Each test gets a fresh instance and application, so channels, receivers, providers and
     * AppOps modes set in one test do not carry over to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    /**
     * The same Intent is reused for every broadcast, so each putExtra overwrites the previous
     * latlon extra; receiver lookups match it by its action.
     */
    private final Intent injection = new Intent("inject_location");

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, and returns the
     * controller so a test can destroy the service later.
     */
    private ServiceController<MockLocationService> start() {
        return Robolectric.buildService(MockLocationService.class,
                new Intent(app, MockLocationService.class)).create().startCommand(0, 1);
    }

    /**
     * Broadcasts are delivered on the main looper, so it must be idled before the provider is
     * read; the result is null when no GPS location has been set.
     */
    private Location injectByBroadcast(String... latlon) {
        app.sendBroadcast(injection.putExtra("latlon", latlon));
        shadowOf(Looper.getMainLooper()).idle();
        return locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Any mode other than MODE_ALLOWED makes the test-provider calls fail with a
     * SecurityException.
     */
    private void setMockLocationMode(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void startCreatesChannelNotificationProviderAndReceiver() {
        MockLocationService service = start().get();

        NotificationChannel channel = notifications.getNotificationChannel("Rennolor_id");
        assertEquals("Northwind Konfigurator activity", channel.getName());
        assertEquals("Northwind mock location service", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Rennolor_id", notification.getChannelId());
        assertEquals("eu.rennolor.a07konfigurator", service.getPackageName());
        assertTrue(shadowOf(app).hasReceiverForIntent(injection));
        assertTrue(locations.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void startKeepsAnExistingChannel() {
        notifications.createNotificationChannel(
                new NotificationChannel("Rennolor_id", "kept", NotificationManager.IMPORTANCE_HIGH));
        start();
        assertEquals("kept", notifications.getNotificationChannel("Rennolor_id").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("Rennolor_id").getImportance());
    }

    @Test
    public void injectLocationBroadcastFeedsGpsProviderAndListener() {
        start();
        ShadowLog.clear();
        // The four strings are latitude, longitude, altitude and accuracy, in that order, as the
        // assertions below read them back.
        Location location = injectByBroadcast("48.1", "11.5", "520.0", "0.02");

        assertEquals(48.1, location.getLatitude(), 0);
        assertEquals(11.5, location.getLongitude(), 0);
        assertEquals(520.0, location.getAltitude(), 0);
        assertEquals(0.02f, location.getAccuracy(), 0);
        // A listener that logs onLocationChanged with the new latitude shows that the injected fix
        // reached the service's own listener, not just the provider.
        assertTrue(ShadowLog.getLogsForTag("MockLocationService").stream().anyMatch(
                log -> log.msg.startsWith("onLocationChanged") && log.msg.contains("48.1")));
        // Only four-element arrays are positions.
        assertEquals(48.1, injectByBroadcast("1.0", "2.0", "3.0").getLatitude(), 0);
    }

    @Test
    public void injectLocationBroadcastWithoutTestProviderIsIgnored() {
        // The mode is refused before start, so the GPS test provider is never added, and an
        // injected broadcast leaves no last known location.
        setMockLocationMode(AppOpsManager.MODE_ERRORED);
        start();
        assertNull(injectByBroadcast("48.1", "11.5", "520.0", "0.02"));
    }

    @Test
    public void updateLocationFeedsGpsProvider() {
        start();
        // The static call sets the location at once; no looper idling is needed before reading it
        // back.
        MockLocationService.updateLocation(52.5, 13.4, 34.0, 3f);

        Location location = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(52.5, location.getLatitude(), 0);
        assertEquals(13.4, location.getLongitude(), 0);
        assertEquals(34.0, location.getAltitude(), 0);
        assertEquals(3f, location.getAccuracy(), 0);
        // These checks matter because a location with zero time, zero elapsed-realtime nanos or no
        // accuracy is rejected, so the service must fill in both clocks itself.
        assertTrue(location.getTime() > 0);
        assertTrue(location.getElapsedRealtimeNanos() > 0);
    }

    @Test
    public void isMockSettingsOnAsksAppOpsForThisPackage() {
        // Only onCreate is run here; no start command is needed for the static check to work.
        Robolectric.buildService(MockLocationService.class).create();

        assertTrue(MockLocationService.isMockSettingsON());
        // The recorded ops for this uid and package show that the check really went through AppOps
        // with the mock-location op string.
        AppOpsManager.PackageOps ops = shadowOf(app.getSystemService(AppOpsManager.class))
                .getOpsForPackage(Process.myUid(), "eu.rennolor.a07konfigurator", null).get(0);
        assertEquals("android:mock_location", ops.getOps().get(0).getOpStr());
    }

    @Test
    public void stopUndoesStart() {
        start().destroy();

        assertFalse(shadowOf(app).hasReceiverForIntent(injection));
        assertNull(notifications.getNotificationChannel("Rennolor_id"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // After destroy, a static update must no longer produce a GPS fix, which proves the test
        // provider is gone.
        MockLocationService.updateLocation(52.5, 13.4, 34.0, 3f);
        assertNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void stopAfterLosingMockLocationAppStillDeletesChannel() {
        ServiceController<MockLocationService> service = start();
        // Refusing mock location after start makes the provider cleanup during destroy throw, and
        // the service must still delete its channel.
        setMockLocationMode(AppOpsManager.MODE_ERRORED);
        service.destroy();
        assertNull(notifications.getNotificationChannel("Rennolor_id"));
    }
}
