/*
 * Stand-in for Android's test location providers (LocationManager.addTestProvider,
 * setTestProviderEnabled, setTestProviderLocation and removeTestProvider), which Robolectric's
 * ShadowLocationManager lacks. It runs them on that shadow's own provider and location state,
 * refuses them with a SecurityException unless AppOps allows this app android:mock_location, and
 * is put in force for every Robolectric run by src/test/resources/robolectric.properties.
 */
package eu.rennolor.stubs;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class ShadowTestLocationManager extends ShadowLocationManager {

    /** Each test provider, with the enabled state of the provider it replaced, or null if none. */
    private final Map<String, Boolean> testProviders = new HashMap<>();

    /**
     * The capability arguments are all ignored here, whereas Android records them as the
     * provider's properties, which LocationManager.getProviderProperties then returns.
     */
    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
            boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        checkMockLocationApp();
        if (testProviders.containsKey(provider)) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" already exists");
        }
        testProviders.put(provider, getAllProviders().contains(provider) ? isProviderEnabled(provider) : null);
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(testProvider(provider), enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        if (location.getTime() == 0 || location.getElapsedRealtimeNanos() == 0 || !location.hasAccuracy()) {
            throw new IllegalArgumentException("Incomplete location " + location);
        }
        simulateLocation(testProvider(provider), location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        Boolean replacedEnabled = testProviders.remove(testProvider(provider));
        if (replacedEnabled == null) {
            removeProvider(provider);
        } else {
            setLastKnownLocation(provider, null);
            setProviderEnabled(provider, replacedEnabled);
        }
    }

    private static void checkMockLocationApp() {
        Context app = RuntimeEnvironment.getApplication();
        if (app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(app.getPackageName() + " is not allowed to perform MOCK_LOCATION");
        }
    }

    private String testProvider(String provider) {
        checkMockLocationApp();
        if (!testProviders.containsKey(provider)) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" is not a test provider");
        }
        return provider;
    }
}
