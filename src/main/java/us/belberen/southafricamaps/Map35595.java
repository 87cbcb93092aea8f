package us.belberen.southafricamaps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import java.util.List;

/**
 * Hosts the map page in a WebView and gives it the device location through a JavaScript bridge. It
 * listens for fixes itself, so removeUpdates(this) ends every request it made.
 */
public class Map35595 extends AndromoActivity implements LocationListener {
    /**
     * Exposed to page scripts as "andromomap". WebView calls these methods on its own background
     * thread, not the UI thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude ) {
            boolean navigationAvailable = false;

            // Every bridge method gives a neutral answer (false, 0.0, or no action) when location
            // is disallowed.
            if(locationAllowed) {
                // Form our navigation request
                String navigationRequest = "google.navigation:q=" + latitude + "," + longitude;
                // For example, 48.5 and 2.25 give "google.navigation:q=48.5,2.25".
                Uri navigationUri = Uri.parse( navigationRequest );
                Intent intent = new Intent(Intent.ACTION_VIEW, navigationUri);
                PackageManager manager = getPackageManager( );
                List<ResolveInfo> infos = manager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
                // True only if some activity can take this VIEW intent as a default-category
                // handler.
                if( infos.size( ) > 0 ) {
                    navigationAvailable = true;
                }
            }

            return navigationAvailable;
        }

        @JavascriptInterface
        public void navigateToLocation( double latitude, double longitude ) {

            if(locationAllowed) {

                // Form our navigation request
                String navigationRequest = "google.navigation:q=" + latitude + "," + longitude;
                Uri navigationUri = Uri.parse( navigationRequest );

                Intent intent = new Intent(Intent.ACTION_VIEW, navigationUri);
                // Throws ActivityNotFoundException when nothing handles the URI.
                // isNavigationAppAvailable tests the same intent.
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            if(locationAllowed && lastLocation!=null)
                return true;
            return false;
        }

        @JavascriptInterface
        public void refreshCurrentLocation () {

            if(locationAllowed) {
                // Clearing the flag makes the next request ask for fine accuracy, and makes the
                // next fix redraw the marker rather than being stored silently.
                awaitingFirstFix = false;
                checkPermissionsAndStartLocationUpdates();
            }
        }

        @JavascriptInterface
        public void stopLocationRequest () {

            if(locationAllowed) {
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public double getLatitude() {
            // 0.0 is also a real coordinate, so only isLocationAvailable tells "no fix" apart from
            // a fix at latitude or longitude zero.
            double lat = 0.0;

            if(locationAllowed && lastLocation!=null) {
                lat = lastLocation.getLatitude();
            }
            return lat;
        }

        @JavascriptInterface
        public double getLongitude() {
            double lng = 0.0;

            if(locationAllowed && lastLocation!=null) {
                lng = lastLocation.getLongitude();
            }
            return lng;
        }
    }

    // Location permissions
    static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int themeColor = -1;
    MenuItem refreshItem;
    private int pendingIndex = -1;
    WebView mapView = null;
    boolean locationAllowed = true;
    /**
     * True: the next fix is the coarse first fix after a page load, stored without touching the
     * marker. False: the next fix was asked for by the page and is drawn.
     */
    boolean awaitingFirstFix = true;
    private Location lastLocation = null;
    /**
     * Kept so a menu created after loading started can still show the refresh item.
     */
    boolean pageLoading = false;
    private LocationManager locationManager = null;

    @Override
    protected boolean isParentReachable( )
    {
        // Check for resources and parent availability
        return parentChecker.isReachable(this, "material");
    }

    // The parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker( );

    @Override
    public String[] getParentClassNamesArray( )
    {
        // Class names of the possible parent activities
        return getResources( ).getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics( )
    {
        return getString( R.string.Map35595_activity_title );
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the overridden onCreate( )
        super.onCreate(savedInstanceState);

        // Get the theme color
        if( themeColor == -1 )
            themeColor = ThemeResolver.getThemeColor(this);

        // Add the title
        setToolbarTitle( R.string.Map35595_activity_title );

        // Get the map view
        mapView = findViewById(R.id.webViewMap);
        if( mapView!=null ) {
            // The andromomap bridge and the javascript: calls below need JavaScript enabled.
            mapView.getSettings( ).setJavaScriptEnabled( true );
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // An added interface becomes visible to pages loaded after it is added, so this must
            // come before loadUrl.
            mapView.addJavascriptInterface( new JavaScriptInterface(), "andromomap" );

            // Web client
            mapView.setWebViewClient( new WebViewClient( ) {
                @Override
                public void onPageStarted( WebView view, String url, Bitmap favicon ) {

                    // Page started loading
                    pageLoading = true;
                    showRefreshAction( );
                }

                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                    return openOutsideLink( url );
                }

                // Each load or reload resets the first-fix state, then starts location updates,
                // asking for permission first if needed.
                @Override
                public void onPageFinished( WebView view, String url ) {

                    // Page finished loading
                    awaitingFirstFix = true;
                    pageLoading = false;

                    // If location is allowed, start getting the fix
                    checkPermissionsAndStartLocationUpdates( );

                    // Hide the refresh button
                    if( refreshItem!=null ) {
                        MenuItemCompat.collapseActionView(refreshItem);
                    }
                }
            } );

            // Load the map
            mapView.loadUrl("file:///android_asset/Map35595/map.html");
        }

        // Configure the ad layout
        AdLoader.configureAdLayout(this, findViewById( R.id.contentAdLayout ));
    }

    @Override
    protected boolean getHandleCustomWindowColor( )
    {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Handle configuration change
        super.onConfigurationChanged(newConfig);
        if( mapView!=null ) {
            // onConfigurationChanged already runs on the UI thread, so this runs at once.
            runOnUiThread( new Runnable( ) {
                @Override
                public void run( ) {
                    mapView.loadUrl( "javascript:closeActiveInfoWindow()" );
                }
            } );
        }
    }

    protected final void showRefreshAction( )
    {
        // Show the refresh action button
        if( refreshItem!=null ) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isDetailActivity( )
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onStart( )
    { super.onStart( ); }

    @Override
    public void onStop( )
    { super.onStop( ); }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        // Null until the menu exists, which is why showRefreshAction and onPageFinished check it.
        refreshItem = menu.findItem( R.id.refresh );

        // If the page is loading, show the refresh item
        if( pageLoading )
            showRefreshAction( );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Do something in response to the selected item
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Refresh
        int id = item.getItemId();

        if (id == R.id.refresh) {
            // A reload fires onPageStarted and onPageFinished again, restarting the coarse
            // first-fix cycle.
            mapView.reload( );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause the web view and stop location updates
     */
    @Override
    public void onPause() {

        // Cleanup
        super.onPause();
        // Looked up by name at run time. A missing method or a failing call is silently skipped.
        invokeWebViewMethod("onPause");

        // Stop listening for location updates
        stopLocationUpdates();
    }

    @Override
    public void onDestroy( )
    {
        // Call the super method
        super.onDestroy();
    }

    /**
     * The activity is being brought to the foreground
     */
    @Override
    public void onResume( )
    {
        // Call the super method
        super.onResume( );
        // onPause stopped location updates and this does not restart them. A new fix comes only
        // from a page load or refreshCurrentLocation.
        invokeWebViewMethod("onResume");

    }

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        return "Map";
    }

    /**
     * Handle the ad(s) being loaded after a delay
     */
    @Override
    public void onDelayedAdLoad( ) {

        // Initialize the ad
        super.onDelayedAdLoad( );

        // Configure the ad layout
        AdLoader.configureAdLayout(this, findViewById( R.id.contentAdLayout ));
    }

    // Invoke a webview method
    private void invokeWebViewMethod(String methodName) {

        if( mapView !=null ) {
            try {
                // Matches only public methods that take no arguments. Any lookup or invocation
                // failure is swallowed below.
                Method method = WebView.class.getMethod(methodName);
                if(method!=null) {
                    method.invoke(mapView);
                }

            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    // Stop location updates
    private void stopLocationUpdates( ) {
        if(locationAllowed && locationManager!=null) {
            // Removes this listener from every provider it was registered with.
            locationManager.removeUpdates( this );
        }
    }

    /**
     * Handle the permissions response
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Code 1 matches both requestPermissions calls in checkPermissionsAndStartLocationUpdates.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    // Check all the permissions
                    boolean allGranted = true;
                    // Both permissions must be granted. If fine is denied and coarse granted, it
                    // still counts as denied and the marker is hidden.
                    for(int grantResult : grantResults) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    if( allGranted ) {

                        // Once permission is granted, start getting the location fix
                        startLocationUpdates( );
                    } else {
                        // WebView calls must run on the UI thread. The same applies to every
                        // hideMyLocation and refreshCurrentLocationMarker call here.
                        runOnUiThread( new Runnable( ) {
                            @Override
                            public void run( ) {

                                // Remove the location symbol and continue
                                mapView.loadUrl( "javascript:hideMyLocation()" );
                            }
                        } );
                    }

                } else {
                    runOnUiThread( new Runnable( ) {
                        @Override
                        public void run( ) {

                            // Remove the location symbol and continue
                            mapView.loadUrl( "javascript:hideMyLocation()" );
                        }
                    } );
                }
                break;
            }

            // Other 'case' lines to check for other
            // permissions this app might request
            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }
    }

    // Start location updates
    @SuppressWarnings("MissingPermission")
    final void startLocationUpdates( ) {
        if(locationAllowed) {

            // Set up the location manager and criteria
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Null leaves lastLocation unchanged and requests nothing.
            if( locationManager!=null ) {
                Criteria locationCriteria = new Criteria();

                // Set the location criteria
                if (awaitingFirstFix) {
                    // Coarse accuracy for the first fix after a page load; fine accuracy once the
                    // page asks for a refresh.
                    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // Get the best provider and start requesting updates
                String locationProvider = locationManager.getBestProvider(locationCriteria, true);
                // getBestProvider with enabledOnly true gives null when no matching provider is
                // enabled. Then no updates are requested.
                if (locationProvider != null) {
                    // A minimum time and distance of 0 deliver every update. onLocationChanged
                    // stops updates after the first fix it uses.
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
                    // May be null. That replaces any earlier fix, so isLocationAvailable reports
                    // false until an update arrives.
                    lastLocation = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
    }

    /**
     * Listen for location changes while the map is in the foreground
     * @param location The new location
     */
    @Override
    public void onLocationChanged(Location location) {

        // Handle the new location fix
        if( locationAllowed && location!=null ) {
            // The first fix is only stored; the page reads it through getLatitude and
            // getLongitude.
            if( awaitingFirstFix ) {
                lastLocation = location;
                stopLocationUpdates();
                awaitingFirstFix = false;
            } else if( mapView!=null ) {

                // Save the current location or just ignore it if it is less accurate than the most recent reading
                if( lastLocation==null ) {

                    // Use the first fix no matter what
                    lastLocation = location;
                    // With no stored fix, any fix is taken and the marker moves.
                    runOnUiThread( new Runnable( ) {
                        @Override
                        public void run( ) {

                            // Refresh the location symbol and continue
                            mapView.loadUrl( "javascript:refreshCurrentLocationMarker(true)" );
                        }
                    } );
                } else if( location.hasAccuracy() && lastLocation.hasAccuracy() ) {
                    // Cast to int truncates toward zero, so gains under 1 m do not count. New 12.4
                    // m against old 13.0 m gives -0.6, which becomes 0, and the old fix stays. New
                    // 10 m against old 13 m gives -3, and the new fix replaces it.
                    if((int)(location.getAccuracy()-lastLocation.getAccuracy())<0) {
                        lastLocation = location;
                        runOnUiThread( new Runnable( ) {
                            @Override
                            public void run( ) {

                                // Refresh the location symbol and continue
                                mapView.loadUrl( "javascript:refreshCurrentLocationMarker(true)" );
                            }
                        } );
                    } else {
                        // Don't update the location
                        runOnUiThread( new Runnable( ) {
                            // The marker is refreshed in place with the older, more accurate fix.
                            @Override
                            public void run( ) {

                                // Refresh the location symbol, but leave it where it is and continue
                                mapView.loadUrl( "javascript:refreshCurrentLocationMarker(false)" );
                            }
                        } );
                    }
                } else {
                    // When either fix lacks an accuracy figure, they cannot be compared and the
                    // newer one wins.
                    lastLocation = location;
                    runOnUiThread( new Runnable( ) {
                        @Override
                        public void run( ) {

                            // Refresh the location symbol and continue
                            mapView.loadUrl( "javascript:refreshCurrentLocationMarker(true)" );
                        }
                    } );
                }

                // We've got our fix
                stopLocationUpdates( );
            }
        }
    }

    // Request the location permissions if needed, else start getting the location fix
    private void checkPermissionsAndStartLocationUpdates( ) {

        // If location is allowed, start getting the fix
        if( locationAllowed ) {

            // Check for permissions - if not available, request them
            if( ContextCompat.checkSelfPermission(Map35595.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Map35595.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

                // If no rationale needs to be shown, request the permissions directly
                if( !ActivityCompat.shouldShowRequestPermissionRationale( Map35595.this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale( Map35595.this, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {

                    // A permission wasn't previously denied, so request all needed
                    ActivityCompat.requestPermissions( Map35595.this,
                            locationPermissions,
                            1 );

                } else {

                    // Create an alert box to inform the user
                    String message = getString( R.string.location_permission_request );

                    // Dialog listener class
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener( ) {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // Both buttons share this listener. Positive requests again under code
                            // 1; negative hides the marker.
                            switch( which ) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Request permissions
                                    ActivityCompat.requestPermissions( Map35595.this, locationPermissions, 1 );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread( new Runnable( ) {
                                        @Override
                                        public void run( ) {

                                            // Remove the location symbol and continue
                                            mapView.loadUrl( "javascript:hideMyLocation()" );
                                        }
                                    } );
                                    break;
                            }
                        }
                    };

                    // Dialog cancel listener class
                    DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener( ) {
                        // Back or an outside touch dismisses without a button, so cancelling also
                        // hides the marker.
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            runOnUiThread( new Runnable( ) {
                                @Override
                                public void run( ) {

                                    // Remove the location symbol and continue
                                    mapView.loadUrl( "javascript:hideMyLocation()" );
                                }
                            } );
                        }
                    };
                    // Reached only when a rationale should be shown for at least one permission.
                    // The request is made only if the user agrees. The page's request comes on the
                    // bridge thread, so the dialog is built and shown on the UI thread.
                    runOnUiThread( new Runnable( ) {
                        @Override
                        public void run( ) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Map35595.this);
                            builder.setMessage(message)
                                    .setPositiveButton( android.R.string.ok, dialogClickListener)
                                    .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                    .setOnCancelListener(dialogCancelListener)
                                    .create()
                                    .show( );
                        }
                    } );
                }
            } else  {

                // Once permission is granted, start getting the location fix
                startLocationUpdates( );
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
