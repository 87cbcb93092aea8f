/*
 * Shows a map page bundled in the app's assets inside a WebView and gives it the device location
 * through a JavaScript bridge registered as andromomap. When a page finishes loading, the activity
 * checks the location permissions, asking for them if needed, and then requests updates from the
 * best enabled provider. Each fix is stored in lastLocation and updates are stopped once a fix is
 * handled, while the page reads the coordinates back through the bridge. The awaitingFirstFix flag
 * splits this into a silent coarse fix after each page load and later fine fixes that the page
 * starts; these later fixes tell the page through refreshCurrentLocationMarker whether the stored
 * fix changed.
 */
package us.belberen.southafricamaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35596 extends AndromoActivity implements LocationListener {
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult checks for.
     */
    static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the colour as not yet resolved.
     */
    int themeColor = -1;
    private int state = -1;
    WebView webView = null;
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location path checks this flag first; when it is false, updates never start, the
     * bridge reports no location and returns 0.0 for both coordinates, and navigation reports no
     * app.
     */
    boolean locationEnabled = true;
    /**
     * True after each page load, so the next fix is requested at coarse accuracy and only stored.
     * The page's refreshCurrentLocation clears it, so later fixes use fine accuracy and update the
     * marker.
     */
    boolean awaitingFirstFix = true;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshMenuItem;
    /**
     * Lets onCreateOptionsMenu show the progress view when loading began before the menu existed.
     */
    boolean pageLoading = false;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35596_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme colour is resolved only once per instance, while themeColor still holds its -1
        // default.
        if (themeColor == -1) themeColor = ThemeResolver.getThemeColor(this);

        setToolbarTitle(R.string.Map35596_activity_title);

        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page calls the JavaScriptInterface methods through the global name andromomap.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    showRefreshProgress();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from loading the link itself; returning
                    // false lets it load in place.
                    return openOutsideLink(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each load, including a reload from the menu, starts the two-stage sequence
                    // again with a silent coarse fix.
                    awaitingFirstFix = true;
                    pageLoading = false;

                    // Depending on the permission state, this may show a rationale dialog or the
                    // system prompt before any updates start.
                    requestLocationWithPermission();

                    if (refreshMenuItem != null)
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                }
            });

            webView.loadUrl("file:///android_asset/Map35596/map.html");
        }

        // The same ad layout setup runs again from onDelayedAdLoad.
        AdLoader.configureAdLayout(this, findViewById(R.id.contentAdLayout));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (webView != null)
            runOnUiThread(new Runnable() {
                public void run() {
                    // Calls the page's closeActiveInfoWindow after a rotation or other
                    // configuration change.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
    }

    protected void showRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Covers a page that started loading before the menu was inflated, when onPageStarted
        // found no item to expand.
        if (pageLoading) showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, which show the progress
                // view and then restart the location request.
                webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, then stops location updates. onResume does not
        // restart them; the next request comes from a page load or from the page.
        invokeWebViewMethod("onPause");

        stopLocationUpdates();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.configureAdLayout(this, findViewById(R.id.contentAdLayout));
    }

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only a public method with no parameters; if the lookup or the
                // call throws, the exception is dropped and nothing else happens.
                Method m = WebView.class.getMethod(methodName);
                if (m != null) m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {}
        }
    }

    private void stopLocationUpdates() {
        // locationManager is set only by startLocationUpdates, so before the first start nothing
        // is removed.
        if (locationEnabled)
            if (locationManager != null)
                locationManager.removeUpdates(this);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1) {
            // An empty result, as when the request is interrupted, counts as denied; otherwise
            // every entry must be granted. For example {GRANTED, DENIED} gives false, and the page
            // is told to hide its location.
            boolean allGranted = grantResults.length > 0;
            if (allGranted)
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
            if (allGranted)
                startLocationUpdates();
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // The silent first fix uses coarse accuracy; fixes requested by the page ask for
                // fine accuracy.
                if (awaitingFirstFix)
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Only enabled providers are considered; if none matches, the result is null and
                // no updates are requested.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // A minimum time and distance of zero deliver fixes as soon as they come, and
                    // onLocationChanged stops the updates after handling one.
                    locationManager.requestLocationUpdates(
                            bestProvider,
                            0,
                            0,
                            this);

                    // Seeds lastLocation with the provider's cached fix, which can be null, so the
                    // bridge may report a location before any update arrives.
                    lastLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    public void onLocationChanged(Location location) {
        if (locationEnabled)
            if (location != null) {
                // The first fix after a page load is stored and updates stop, but the page is not
                // called; the fix is then available only through the bridge getters.
                if (awaitingFirstFix) {
                    lastLocation = location;
                    stopLocationUpdates();
                    awaitingFirstFix = false;
                    return;
                }

                if (webView != null) {
                    // With no earlier fix, the new one is always kept and the marker is refreshed
                    // with true.
                    if (lastLocation == null) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                            // Accuracy is a radius in metres, so smaller is better. The difference
                            // is truncated to an int, so the new fix wins only when it is one
                            // metre or more better. For example, 12.0 against 20.0 gives -8 and
                            // replaces the fix with true, while 19.6 against 20.0 gives 0 and
                            // keeps the old fix with false.
                            if ((int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0) {
                                lastLocation = location;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                });
                            } else
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                });
                        } else {
                            // Without an accuracy on both fixes they cannot be compared, so the
                            // newest fix is kept.
                            lastLocation = location;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        }
                    }

                    // Updates stop after each fix is handled; another fix is requested only when
                    // the page calls refreshCurrentLocation or the page loads again.
                    stopLocationUpdates();
                }
            }
    }

    // Starts location updates if permitted; otherwise asks for the permission, explaining first when needed.
    private void requestLocationWithPermission() {
        if (locationEnabled) {
            // Both permissions must be granted; if either one is missing, the request asks for
            // both.
            if (ContextCompat.checkSelfPermission(Map35596.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Map35596.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The rationale check is true when the user denied before without asking not to be
                // asked again. The explanation is shown first, and the request is made only if OK
                // is pressed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Map35596.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Map35596.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String locationPermissionRequest = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener locationPermissionRequestListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Map35596.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    // The page's request comes on the bridge thread, so the dialog is built and
                    // shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(Map35596.this)
                                    .setMessage(locationPermissionRequest)
                                    .setPositiveButton(android.R.string.ok, locationPermissionRequestListener)
                                    .setNegativeButton(android.R.string.cancel, locationPermissionRequestListener)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        // Dismissing the dialog without pressing a button is
                                        // treated like Cancel.
                                        public void onCancel(DialogInterface dialog) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    webView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });

                } else {

                    // No explanation is needed, so the system prompt is shown directly, and the
                    // answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Map35596.this, locationPermissions, 1);

                }
            } else {
                startLocationUpdates();
            }
        }
    }

    public void onProviderDisabled(String provider) {}

    public void onProviderEnabled(String provider) {}

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * These methods run on a WebView background thread, not the UI thread, when the page's
     * JavaScript calls them through andromomap.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public double getLatitude() {
            // 0.0 is returned when no fix is stored, and isLocationAvailable lets the page tell
            // this apart from a real zero coordinate.
            return locationEnabled && lastLocation != null ? lastLocation.getLatitude() : 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            return locationEnabled && lastLocation != null ? lastLocation.getLongitude() : 0.0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing the flag makes the next fix use fine accuracy and lets it reach the
                // page as a marker refresh.
                awaitingFirstFix = false;
                requestLocationWithPermission();
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            // Lets the page cancel an outstanding request before a fix arrives.
            if (locationEnabled)
                stopLocationUpdates();
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            if (locationEnabled) {
                // Builds a google.navigation query such as q=-33.9,18.4 from the two doubles and
                // returns true when at least one installed app can handle it as a default
                // activity.
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                return getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            } else
                return false;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                // Uses the same URI as isNavigationAppAvailable, so the page can check first
                // whether any app will handle it.
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(mapIntent);
            }
        }
    }
}
