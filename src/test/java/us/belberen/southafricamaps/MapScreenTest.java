/*
 * Runs each test once for each of the four map screens, and opens the screen fresh with setup
 * before every test. It keeps the map WebView, its shadow and the object the screen registers for
 * JavaScript under the name andromomap. Tests call bridge methods by name through reflection, as
 * the page would. They read the view's last loaded URL to see which javascript: call the screen
 * made back to the page. Location tests drive a shadow location manager with chosen provider
 * accuracies and simulated readings. Other tests cover the rationale dialog, navigation, refresh,
 * rotation and pause.
 */
package us.belberen.southafricamaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of each of the four map screens, which are written apart and so tested each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Both location permissions, fine first, in the order the screen is expected to request them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One grant for each LOCATION entry; a result array lines up with the permission array index
     * by index.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * The name pattern puts the screen class into each run's label.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Map35595.class}, {Map35596.class}, {Map35598.class}, {Map35600.class}});
    }

    private final Class<? extends AndromoActivity> screenClass;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private WebView webView;
    private ShadowWebView page;
    /**
     * The screen's JavaScript object, held only as an Object because the tests reach its methods
     * by reflection.
     */
    private Object bridge;

    public MapScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        // setup takes the screen through create, start and resume, so the page load has already
        // been asked for.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        webView = screen.findViewById(R.id.webViewMap);
        page = shadowOf(webView);
        // Null if the screen registered nothing under this name; the first test asserts it is
        // present.
        bridge = page.getJavascriptInterface("andromomap");
    }

    /**
     * Calls the first public method with the given name, whatever its parameters, and lets invoke
     * box and unbox the arguments.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method))
                return m.invoke(bridge, args);
        throw new NoSuchMethodException(method);
    }

    // The page calls the bridge on a thread of the WebView's own, not on the main thread
    private void callFromPage(final String method) throws Exception {
        // A one-slot array carries an exception out of the lambda, since a captured local cannot
        // be assigned again.
        final Exception[] failure = new Exception[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                call(method);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        bridgeThread.start();
        // join makes the call finish before any check runs; a failure on that thread is thrown
        // again here.
        bridgeThread.join();
        if (failure[0] != null)
            throw failure[0];
    }

    private void finishLoading() {
        // Robolectric's WebView loads nothing, so the finish is reported by hand to the screen's
        // client, and idle then runs the main-thread work it caused.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) screen.getSystemService(Application.LOCATION_SERVICE));
    }

    /**
     * Builds a location reading with an accuracy in metres.
     */
    private Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void opensWithItsTitlePageBridgeAndHiddenAdLayout() throws Exception {
        String name = screenClass.getSimpleName();
        String title = screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName()));
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("file:///android_asset/" + name + "/map.html", page.getLastLoadedUrl());
        screen.getAssets().open(name + "/map.html").close();
        assertNotNull(bridge);
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());

        // Only the app's own pages open in the view that holds the bridge; a link elsewhere opens outside it
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, page.getLastLoadedUrl()));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.org/"), outside.getData());
    }

    @Test
    public void asksForLocationAfterLoadingThenTellsThePageOfEachLaterFix() throws Exception {
        // GPS stands for a coarse provider here, so that the first request (coarse) and the page's
        // (fine) take different providers
        locationManager().setProviderProperties(LocationManager.GPS_PROVIDER, providerOf(Criteria.ACCURACY_COARSE));
        // NETWORK is marked fine, so fine requests, such as the page's, are expected on it.
        locationManager().setProviderProperties(LocationManager.NETWORK_PROVIDER, providerOf(Criteria.ACCURACY_FINE));
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Finishing the load is what makes the screen ask for location permission, with request
        // code 1.
        finishLoading();
        assertArrayEquals(LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        // The grant is recorded first so that any permission check during the result callback sees
        // it held.
        shadowOf(screen.getApplication()).grantPermissions(LOCATION);
        screen.onRequestPermissionsResult(1, LOCATION, GRANTED);
        // After the grant the screen registers itself as the listener, on GPS, the coarse provider
        // in this setup.
        assertEquals(Arrays.asList(screen), locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        // The first fix after a load is kept silently, and updates stop
        locationManager().simulateLocation(LocationManager.GPS_PROVIDER, fix(-33.9, 18.4, 50));
        idle();
        assertEquals(Boolean.TRUE, call("isLocationAvailable"));
        assertEquals(-33.9, (Double) call("getLatitude"), 1e-9);
        assertEquals(18.4, (Double) call("getLongitude"), 1e-9);
        // The page was not told of that first reading: its last URL is still the map page.
        assertEquals("file:///android_asset/" + screenClass.getSimpleName() + "/map.html", page.getLastLoadedUrl());
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        // Each fix the page asks for is fine, and replaces the one held only when it is at least
        // a metre more accurate, or when either lacks an accuracy
        assertEquals("javascript:refreshCurrentLocationMarker(true)", pageFix(fix(-33.1, 18.1, 20)));
        // 10 m against 20 m is a gain of 10 m, so it replaces the held reading again.
        assertEquals("javascript:refreshCurrentLocationMarker(true)", pageFix(fix(-33.2, 18.2, 10)));
        // 9.4 m against 10 m is a gain of only 0.6 m, under one metre, so the page is told false
        // and the latitude stays at -33.2.
        assertEquals("javascript:refreshCurrentLocationMarker(false)", pageFix(fix(-33.3, 18.3, 9.4f)));
        assertEquals(-33.2, (Double) call("getLatitude"), 1e-9);
        // The accuracy is set and then removed, so this reading has none and replaces the held one
        // whatever the numbers.
        Location noAccuracy = fix(-33.4, 18.4, 1);
        noAccuracy.removeAccuracy();
        assertEquals("javascript:refreshCurrentLocationMarker(true)", pageFix(noAccuracy));
        assertEquals(-33.4, (Double) call("getLatitude"), 1e-9);
        // Each page request stops the updates again after its single reading.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds provider properties with the given accuracy and low power, so that a choice made by
     * criteria can tell the two providers apart.
     */
    private static ShadowLocationManager.ProviderProperties providerOf(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return new ShadowLocationManager.ProviderProperties(criteria);
    }

    private String pageFix(Location location) throws Exception {
        // Each call asks for a fine reading, which should register the screen on NETWORK, the fine
        // provider in this setup.
        call("refreshCurrentLocation");
        assertEquals(Arrays.asList(screen), locationManager().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
        locationManager().simulateLocation(LocationManager.NETWORK_PROVIDER, location);
        idle();
        // The page's answer is the javascript: URL loaded last, true when the held reading was
        // replaced.
        return page.getLastLoadedUrl();
    }

    @Test
    public void rationaleDialogAsksAgainOnOkAndHidesMyLocationOnCancel() throws Exception {
        // With a rationale due for fine location, finishing the load shows the explanation dialog
        // instead of asking at once.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        finishLoading();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.location_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No permission request yet: only the dialog's OK sends it.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // A second load brings the dialog back, and this time its negative button makes the page
        // hide its location marker.
        finishLoading();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());

        // The page's own request goes the same way; dismissing its dialog hides the marker too
        webView.loadUrl("about:blank");
        // Called from a thread of its own, as the page would call it; idle then lets the screen's
        // main-thread work, the dialog included, run.
        callFromPage("refreshCurrentLocation");
        idle();
        // Cancelling the dialog, rather than pressing a button, also hides the marker.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
    }

    @Test
    public void aDeniedOrInterruptedRequestHidesMyLocation() {
        // One denial out of two permissions is enough to hide the marker.
        screen.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
        // The URL is blanked so that the next hideMyLocation can only come from the empty result
        // below.
        webView.loadUrl("about:blank");
        // Empty arrays, as when the request is interrupted, count as not granted.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        idle();
        assertEquals("javascript:hideMyLocation()", page.getLastLoadedUrl());
        // Neither result starts location updates.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void navigatesThroughAnAppThatTakesTheNavigationIntent() throws Exception {
        // The navigation URI puts the latitude first and then the longitude, giving
        // q=-33.9628,18.4098.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=-33.9628,18.4098"));
        // Nothing resolves that intent yet, so the bridge reports that no navigation app is
        // present.
        assertEquals(Boolean.FALSE, call("isNavigationAppAvailable", -33.9628, 18.4098));
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "navigator";
        navigator.activityInfo.name = "Navigate";
        // Registers an activity for exactly that intent, so the same coordinates now resolve to an
        // app.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(navigation, navigator);
        assertEquals(Boolean.TRUE, call("isNavigationAppAvailable", -33.9628, 18.4098));

        call("navigateToLocation", -33.9628, 18.4098);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent carries the same navigation URI that was built above.
        assertEquals(navigation.getData(), started.getData());
    }

    @Test
    public void refreshReloadsThePageAndItsItemShowsLoadingUntilTheLoadFinishes() {
        // Runs pending main-thread work first, so that the toolbar menu is in place before the
        // refresh item is looked up.
        idle();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
        // While the page loads, the refresh item's action view is expanded to show that loading is
        // under way.
        assertTrue(refresh.isActionViewExpanded());
        finishLoading();
        assertFalse(refresh.isActionViewExpanded());

        // Selecting refresh is reported as handled, and it reloads the WebView exactly once.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void rotationClosesTheInfoWindowWithoutRecreatingTheScreen() {
        // Landscape, with the width and height swapped, stands for a rotation of the device.
        Configuration rotated = new Configuration(screen.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = screen.getResources().getConfiguration().screenHeightDp;
        rotated.screenHeightDp = screen.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        idle();
        // The same instance means the screen takes the change itself instead of being created
        // again, and it tells the page to close its open info window.
        assertSame(screen, controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", page.getLastLoadedUrl());
    }

    @Test
    public void pauseStopsLocationUpdatesAndPausesThePage() {
        // With the permission already held, finishing the load registers for updates without
        // asking.
        shadowOf(screen.getApplication()).grantPermissions(LOCATION);
        finishLoading();
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());
        // Pause both removes the location listener and pauses the WebView; resume then resumes the
        // WebView.
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
    }
}
