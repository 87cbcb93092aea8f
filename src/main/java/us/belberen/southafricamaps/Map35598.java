/*
 * Shows a map page bundled as a local HTML asset in a WebView and supplies the device location to
 * it through a JavaScript bridge registered as "andromomap". When the page finishes loading, or
 * when the page calls refreshCurrentLocation, the activity checks both location permissions,
 * requests them (after a rationale dialog when the platform asks for one), and then starts updates
 * from the best enabled provider. onRequestPermissionsResult either resumes that path or tells the
 * page to hide its location. Fixes arrive in onLocationChanged, which keeps the preferred fix in
 * lastLocation, calls refreshCurrentLocationMarker in the page and stops updates, and the page
 * reads coordinates back through the bridge getters. The fields firstFix, lastLocation and
 * pageLoading are shared by the WebView client, lifecycle callbacks, the location listener and the
 * bridge methods.
 */
package us.belberen.southafricamaps;

import android.Manifest;
import android.content.Context;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is its own LocationListener, so requestLocationUpdates and removeUpdates both pass
 * this, and one removeUpdates call cancels the single registration.
 */
public class Map35598
  extends AndromoActivity
  implements LocationListener
{

  //region Permissions

  static String[] locationPermissions =
      new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  //endregion

  //region Fields

  private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();


  int themeColor = -1;
  /**
   * Null until onCreateOptionsMenu runs, so every use checks it first; its expanded action view
   * marks a page load in progress.
   */
  MenuItem refreshMenuItem;
  WebView webView = null;
  private int pendingIndex = -1;
  /**
   * Null until a fix arrives or startLocationUpdates reads a last-known location; while null the
   * bridge reports no location and returns 0 for coordinates.
   */
  private Location lastLocation = null;
  private LocationManager locationManager = null;
  /**
   * Gates every location path in the activity and in the bridge; when false, the getters return 0
   * and no updates are requested or removed.
   */
  boolean locationEnabled = true;
  /**
   * Chooses coarse accuracy in startLocationUpdates and makes onLocationChanged store the fix
   * silently; set back to true on every page load and cleared by the first fix or by
   * refreshCurrentLocation.
   */
  boolean firstFix = true;
  /**
   * Lets onCreateOptionsMenu restore the loading state if the menu is built after onPageStarted
   * has already fired.
   */
  boolean pageLoading = false;

  //endregion

  //region AndromoActivity Methods

  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Map35598_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.map_main);
  }

  //endregion

  //region Activity/Fragment Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // -1 means no theme colour has been resolved yet.
    if (themeColor == -1)
    {
      // Resolved only once per instance, because any other value skips the lookup.
      themeColor = ThemeResolver.getThemeColor(this);
    }

    setToolbarTitle(R.string.Map35598_activity_title);

    webView = findViewById(R.id.webViewMap);
    if (webView != null)
    {
      // JavaScript must be on both for the bridge object and for the javascript: URLs this
      // activity loads to call page functions.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      // The page reaches JavaScriptInterface under the name andromomap; only its
      // @JavascriptInterface methods are callable from script.
      webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
      webView.setWebViewClient(
          new WebViewClient()
          {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
              // Set before updating the menu so that a menu inflated later during this load still
              // sees the loading state.
              pageLoading = true;
              updateRefreshMenuItem();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
              // Returning true stops the WebView from loading the URL itself, so openOutsideLink
              // decides which links stay inside the map view.
              return openOutsideLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
              // Each (re)load resets firstFix, so the first fix after a load only primes
              // lastLocation without refreshing the marker.
              firstFix = true;
              pageLoading = false;
              if (locationEnabled)
              {
                // Both permissions must be granted; if either one is missing, both are requested
                // together.
                if (ContextCompat.checkSelfPermission(Map35598.this,
                                                      Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Map35598.this,
                                                      Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                {
                  // When neither permission needs a rationale, the request goes straight out;
                  // otherwise the dialog below is shown first. Request code 1 is the case handled
                  // in onRequestPermissionsResult.
                  if (!ActivityCompat.shouldShowRequestPermissionRationale(Map35598.this,
                                                                           Manifest.permission.ACCESS_FINE_LOCATION) &&
                      !ActivityCompat.shouldShowRequestPermissionRationale(Map35598.this,
                                                                           Manifest.permission.ACCESS_COARSE_LOCATION))
                  {
                    ActivityCompat.requestPermissions(Map35598.this,
                                                      locationPermissions,
                                                      1);
                  }
                  else
                  {
                    final String rationale = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener()
                        {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                            switch (which)
                            {
                              case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Map35598.this,
                                                                  locationPermissions,
                                                                  1);
                                break;

                              case DialogInterface.BUTTON_NEGATIVE:
                                // WebView calls must run on the UI thread.
                                runOnUiThread(new Runnable()
                                {
                                  @Override
                                  public void run()
                                  {
                                    webView.loadUrl("javascript:hideMyLocation()");
                                  }
                                });
                                break;

                              default:
                                break;
                            }
                          }
                        };
                    final DialogInterface.OnCancelListener dialogCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                            runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                webView.loadUrl("javascript:hideMyLocation()");
                              }
                            });
                          }
                        };

                    // Built directly here because WebViewClient callbacks already run on the UI
                    // thread.
                    AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(Map35598.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(dialogCancelListener);
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                  }
                }
                else
                {
                  // Permissions are already held, so updates start at once.
                  startLocationUpdates();
                }
              }

              if (refreshMenuItem != null)
              {
                // Ends the loading state that onPageStarted began through updateRefreshMenuItem.
                MenuItemCompat.collapseActionView(refreshMenuItem);
              }
            }
          }
      );

      // The client and bridge are attached before this load so that its start and finish callbacks
      // reach the code above.
      webView.loadUrl("file:///android_asset/Map35598/map.html");
    }

    final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    // The ad container is configured again in onDelayedAdLoad.
    AdLoader.configureAdLayout(this, adLayout);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    if (webView != null)
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // Closes any open info window in the page whenever the configuration changes, for
          // example on rotation.
          webView.loadUrl("javascript:closeActiveInfoWindow()");
        }
      });
    }
  }

  /**
   * Expanding the refresh item's action view signals loading; onPageFinished collapses it again.
   */
  protected final void updateRefreshMenuItem()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.map_options_menu, menu);
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (pageLoading)
    {
      // The page may have started loading before the menu existed, so the loading state is applied
      // now.
      updateRefreshMenuItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == R.id.refresh)
    {
      // Reloading fires onPageStarted and onPageFinished again, which resets firstFix and reruns
      // the permission and location path.
      webView.reload();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Called by name through reflection; updates stopped here are not restarted in onResume, only
    // on the next page load or bridge request.
    invokeWebViewMethod("onPause");
    stopLocationUpdates();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdLoader.configureAdLayout(this, adLayout);
  }

  //endregion

  //region WebView Methods

  private void invokeWebViewMethod(final String name)
  {
    if (webView != null)
    {
      try
      {
        // getMethod looks for a public no-argument method; if it is absent or not accessible, the
        // exception is ignored and the call does nothing.
        Method method = WebView.class.getMethod(name);
        if (method != null)
        {
          method.invoke(webView);
        }
      }
      catch (NoSuchMethodException | IllegalAccessException ignore)
      {
      }
      catch (InvocationTargetException ignore)
      {
        // An exception thrown inside the invoked method is also swallowed, so lifecycle handling
        // continues.
        return;
      }
    }
  }

  //endregion

  //region LocationListener Methods

  private void stopLocationUpdates()
  {
    // locationManager stays null until startLocationUpdates has run, so stopping before any start
    // does nothing.
    if (locationEnabled &&
        locationManager != null)
    {
      locationManager.removeUpdates(this);
    }
  }

  @Override
  public void onProviderDisabled(final String provider)
  {
  }

  @Override
  public void onProviderEnabled(final String provider)
  {
  }

  @Override
  public void onStatusChanged(final String provider, final int status, final Bundle extras)
  {
  }

  //endregion

  //region JavaScript Interface Methods

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // An empty result array, as when the request is interrupted, counts as denial; otherwise
        // every entry must be granted, e.g. [GRANTED, DENIED] gives false.
        boolean permissionGranted = grantResults.length > 0;
        for (int grantResult : grantResults)
        {
          if (grantResult != PackageManager.PERMISSION_GRANTED)
          {
            permissionGranted = false;
            break;
          }
        }
        if (permissionGranted)
        {
          startLocationUpdates();
        }
        else
        {
          // On denial the page is told to hide its location marker.
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              webView.loadUrl("javascript:hideMyLocation()");
            }
          });
        }
        break;

      default:
        // Codes other than 1 go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  final void startLocationUpdates()
  {
    if (locationEnabled)
    {
      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null)
      {
        Criteria criteria = new Criteria();
        // The first request after a page load asks for coarse accuracy and later ones ask for
        // fine.
        if (firstFix)
        {
          criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        else
        {
          criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        // Passing true limits the choice to enabled providers; null means none fits, so nothing is
        // requested and lastLocation keeps its value.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider != null)
        {
          // A 0 ms interval and 0 m distance deliver every update; onLocationChanged removes the
          // listener after handling one.
          locationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, this);
          // May overwrite lastLocation with null when the provider has no cached fix, which makes
          // the next fix count as the first known position.
          lastLocation = locationManager.getLastKnownLocation(bestProvider);
        }
      }
    }
  }

  @Override
  public void onLocationChanged(final Location location)
  {
    if (locationEnabled &&
        location != null)
    {
      // The first fix after a page load is only stored; updates stop and firstFix turns false, so
      // the next request asks for fine accuracy and reaches the page.
      if (firstFix)
      {
        lastLocation = location;
        stopLocationUpdates();
        firstFix = false;
      }
      else if (webView != null)
      {
        // With no earlier position, any fix is accepted and the marker refresh is passed true.
        if (lastLocation == null)
        {
          lastLocation = location;

          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
            }
          });
        }
        else if (location.hasAccuracy() && lastLocation.hasAccuracy())
        {
          // Only accept the new fix when it is more accurate than the last one.
          int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
          // Accuracy is a radius in metres, so smaller is better. With 12.5 for the new fix and 30
          // for the last one, the delta is (int) -17.5 = -17 and the fix is kept; with 29.6
          // against 30, -0.4 truncates to 0 and it is rejected.
          if (accuracyDelta < 0)
          {
            lastLocation = location;

            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
              }
            });
          }
          else
          {
            // The new fix is dropped and lastLocation stays, but the page is still asked to
            // refresh, with false.
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
              }
            });
          }
        }
        else
        {
          // When either fix lacks an accuracy value they cannot be compared, so the new one is
          // taken.
          lastLocation = location;

          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
            }
          });
        }
        // Each request yields one handled fix; the page must ask again through
        // refreshCurrentLocation for another.
        stopLocationUpdates();
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Map";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Bridge methods are called from the WebView's background thread, so any work on views is posted
   * with runOnUiThread.
   */
  public class JavaScriptInterface
  {
    @JavascriptInterface
    public double getLatitude()
    {
      // Returns 0 when there is no location, and 0 is a valid coordinate, so isLocationAvailable
      // is what separates the two cases.
      return locationEnabled && lastLocation != null ? lastLocation.getLatitude() : 0;
    }

    @JavascriptInterface
    public double getLongitude()
    {
      return locationEnabled && lastLocation != null ? lastLocation.getLongitude() : 0;
    }

    @JavascriptInterface
    public void refreshCurrentLocation()
    {
      if (locationEnabled)
      {
        // Clearing firstFix makes this request use fine accuracy and send its first fix to the
        // page instead of only storing it.
        firstFix = false;
        if (ContextCompat.checkSelfPermission(Map35598.this,
                                              Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(Map35598.this,
                                              Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED)
        {
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Map35598.this,
                                                                   Manifest.permission.ACCESS_FINE_LOCATION) &&
              !ActivityCompat.shouldShowRequestPermissionRationale(Map35598.this,
                                                                   Manifest.permission.ACCESS_COARSE_LOCATION))
          {
            // Uses request code 1, so the outcome is handled by the same branch as the request
            // made after a page load.
            ActivityCompat.requestPermissions(Map35598.this,
                                              locationPermissions,
                                              1);
          }
          else
          {
            final String rationale = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Map35598.this,
                                                          locationPermissions,
                                                          1);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                        runOnUiThread(new Runnable()
                        {
                          @Override
                          public void run()
                          {
                            webView.loadUrl("javascript:hideMyLocation()");
                          }
                        });
                        break;

                      default:
                        break;
                    }
                  }
                };
            final DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        webView.loadUrl("javascript:hideMyLocation()");
                      }
                    });
                  }
                };

            // This runs on the bridge thread, so the dialog is built and shown on the UI thread.
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                AlertDialog.Builder alertBuilder =
                    new AlertDialog.Builder(Map35598.this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(dialogCancelListener);
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
              }
            });
          }
        }
        else
        {
          // Permissions are already held; results reach the page through onLocationChanged.
          startLocationUpdates();
        }
      }
    }

    @JavascriptInterface
    public void stopLocationRequest()
    {
      if (locationEnabled)
      {
        // Removes the listener registered by startLocationUpdates, if one is active.
        stopLocationUpdates();
      }
    }

    @JavascriptInterface
    public boolean isLocationAvailable()
    {
      return locationEnabled && lastLocation != null;
    }

    @JavascriptInterface
    public boolean isNavigationAppAvailable(final double latitude, final double longitude)
    {
      boolean result = false;

      if (locationEnabled)
      {
        // Coordinates are joined with Java's double-to-string, e.g. -33.9 and 18.4 give
        // "q=-33.9,18.4".
        Intent intent = new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                                                                            PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one installed activity can handle the intent as a default-category
        // match.
        result = activities.size() > 0;
      }

      return result;
    }

    @JavascriptInterface
    public void navigateToLocation(final double latitude, final double longitude)
    {
      if (locationEnabled)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        // Launches the same intent that isNavigationAppAvailable checks for.
        startActivity(intent);
      }
    }
  }

  //endregion

}
