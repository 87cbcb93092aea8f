/*
 * Shows a map page bundled with the app in a WebView and feeds it the device location through a
 * JavaScript bridge. When a page finishes loading it asks for location permission, and once that
 * is granted it starts a single location request. The result comes back in onLocationChanged,
 * which stores it and tells the page to redraw its marker through javascript: URLs. The first fix
 * after each load is a quick coarse one that is only stored. Later fixes, started by the page
 * through refreshCurrentLocation, ask for fine accuracy and update the marker. The flags
 * initialFix, pageLoading and locationEnabled carry this state between the WebView callbacks, the
 * menu and the location callbacks.
 */
package us.belberen.southafricamaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map35600 extends AndromoActivity implements LocationListener {
	
	/**
	 * Page script calls these methods through the bridge, off the UI thread; every one checks
	 * locationEnabled first.
	 */
	public class JavaScriptInterface {
		@android.webkit.JavascriptInterface
		public boolean isLocationAvailable() {
			// Stays false until startLocationUpdates or onLocationChanged has stored a location.
			return locationEnabled && currentLocation != null;
		}
		
		@android.webkit.JavascriptInterface
		public double getLatitude() {
			// Returns 0 when no location is known, so a caller can only tell that apart from a
			// real fix by asking isLocationAvailable.
			return locationEnabled && currentLocation != null ? currentLocation.getLatitude() : 0;
		}
		
		@android.webkit.JavascriptInterface
		public double getLongitude() {
			return locationEnabled && currentLocation != null ? currentLocation.getLongitude() : 0;
		}

		@android.webkit.JavascriptInterface
		public void refreshCurrentLocation() {
			if (locationEnabled) {
				// Clearing initialFix makes the next request ask for fine accuracy, and makes its
				// result go through the marker-refresh branch of onLocationChanged.
				initialFix = false;
				requestLocationPermission();
			}
		}

		@android.webkit.JavascriptInterface
		public void stopLocationRequest() {
			if (locationEnabled) stopLocationUpdates();
		}

		@android.webkit.JavascriptInterface
		public boolean isNavigationAppAvailable(double latitude, double longitude) {
			// True only if some activity handles the navigation URI; for example, latitude -33.9
			// and longitude 18.4 give "google.navigation:q=-33.9,18.4".
			return locationEnabled
				&& getPackageManager()
					.queryIntentActivities(
						new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+latitude+","+longitude)),
						PackageManager.MATCH_DEFAULT_ONLY
					).size()>0;
		}

		@android.webkit.JavascriptInterface
		public void navigateToLocation(double latitude, double longitude) {
			if (!locationEnabled) return;
			// Builds the same URI as isNavigationAppAvailable, so that method tells the page
			// whether this intent has a handler.
			Intent navigation = new Intent(Intent.ACTION_VIEW,	Uri.parse("google.navigation:q="+latitude+","+longitude));
			startActivity(navigation);
		}
	}
	
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult needs every entry
	 * granted.
	 */
	static String[] permissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

    int themeColor = -1;
	
	private int savedIndex = -1;
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	WebView webView = null;
	
	private Location currentLocation = null;
	private LocationManager locationManager = null;	
	/**
	 * Gates every location path; while false, the bridge returns its defaults and no updates are
	 * started.
	 */
	boolean locationEnabled = true;
	/**
	 * True means the next fix is a coarse one that is stored without touching the page; false
	 * means a fine fix that refreshes the marker.
	 */
	boolean initialFix = true;
	MenuItem refreshMenuItem;
	/**
	 * Set between onPageStarted and onPageFinished, so a menu created mid-load can still show the
	 * refresh action as busy.
	 */
	boolean pageLoading = false;
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map35600_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.map_main);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 means no theme colour has been resolved yet.
		if (themeColor == -1) {
			themeColor = ThemeResolver.getThemeColor(this);
		}
		
		setToolbarTitle(R.string.Map35600_activity_title);
		
		webView = findViewById(R.id.webViewMap);
		
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// Page script reaches the bridge methods under the global name andromomap.
			webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webView.setWebViewClient(new WebViewClient() {
					public final void onPageStarted(WebView  view,  String  url, Bitmap favicon){
						// The menu may not exist yet, so showRefreshAction does nothing then and
						// onCreateOptionsMenu checks pageLoading instead.
						pageLoading = true;
						showRefreshAction();
					}
					public final boolean shouldOverrideUrlLoading(WebView  view,  String  url) {
						// Returning true stops the WebView from loading the URL itself.
						return openOutsideLink(url);
					}
					public final void onPageFinished(WebView  view,  String  url) {
						// Each load, including a refresh, starts over with a quick coarse fix.
						initialFix = true;
						pageLoading = false;
						if (locationEnabled) {
							requestLocationPermission();
						}
						if (refreshMenuItem != null) {
							// Collapses the action view expanded in onPageStarted, ending the busy
							// state of the refresh item.
							MenuItemCompat.collapseActionView(refreshMenuItem);
						}
					}
				});
			}
			else {
				webView.setWebViewClient(new WebViewClient() {
					public final void onPageStarted(WebView  view,  String  url, Bitmap favicon){
						pageLoading = true;
						showRefreshAction();
					}
					public final boolean shouldOverrideUrlLoading(WebView  view,  String  url) {
						return openOutsideLink(url);
					}
					public final void onPageFinished(WebView  view,  String  url) {
						initialFix = true;
						pageLoading = false;
						if (locationEnabled) {
							requestLocationPermission();
						}
						if (refreshMenuItem != null) {
							MenuItemCompat.collapseActionView(refreshMenuItem);
						}
					}
				});
			}
			webView.loadUrl("file:///android_asset/Map35600/map.html");
		}
		
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.configureAdLayout(this, adLayout);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.configureAdLayout(this, adLayout);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (webView != null) {
			runOnUiThread(
				new Runnable() {
					public final void run() {
						// The page function runs inside the WebView, so the call is posted to the
						// UI thread.
						webView.loadUrl("javascript:closeActiveInfoWindow()");
					}
				}
			);
		}
	}

	protected final void showRefreshAction(){
		if (refreshMenuItem != null){
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_options_menu, menu);

		// Kept so the WebView callbacks can expand and collapse this item later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			showRefreshAction();
		}

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Reloading fires onPageStarted and onPageFinished again, which asks for location
				// once more.
				webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView and removing the listener stop work while the activity is in the
		// background.
		invokeWebViewMethod("onPause");
		stopLocationUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name; if the lookup or call
				// throws, the exception is caught and nothing happens.
				Method method = WebView.class.getMethod(name);
				if (method != null) {
					method.invoke(webView);
				}
			} catch (NoSuchMethodException nsme) {
			} catch (InvocationTargetException ite) {
			} catch (IllegalAccessException iae) {
			}
		}
	}

	//Map methods
	private void stopLocationUpdates() {
		// locationManager stays null until startLocationUpdates has run, so nothing is removed
		// before then.
		if (locationEnabled && locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	final void startLocationUpdates() {
		if (locationEnabled) {
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Criteria criteria = new Criteria();
				// A coarse criterion lets the first fix come from a faster provider; later
				// requests ask for fine accuracy.
				if (initialFix) {
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
				else {
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}
				// Only enabled providers count; with none, this returns null and no request is
				// made.
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null) {
					// Zero time and distance mean the first update is delivered at once, and
					// onLocationChanged then removes the listener.
					locationManager.requestLocationUpdates(provider, 0, 0, this);
					// Seeds currentLocation from the provider's cache, which can replace an
					// earlier value with null.
					currentLocation = locationManager.getLastKnownLocation(provider);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (locationEnabled && location != null) {
			// The initial fix is stored without notifying the page; the page can read it through
			// the bridge.
			if (initialFix) {
				currentLocation = location;
				stopLocationUpdates();
				initialFix = false;
			}
			else {
				if (webView != null) {
					// With no earlier location, any fix is accepted and the marker is drawn.
					if (currentLocation == null) {
						currentLocation = location;
						runOnUiThread(
							new Runnable() {
								public final void run() {
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							}
						);
					}
					else {
						// Accuracy is a radius in metres, so smaller is better: new 12.4 vs old
						// 30.0 gives (int)(-17.6) = -17, which is accepted; new 30.5 vs 30.0 gives
						// (int)0.5 = 0, so the old fix is kept. If either fix lacks accuracy, the
						// new one is accepted.
						boolean bestMeasurement = location.hasAccuracy() && currentLocation.hasAccuracy() ?
							(int)(location.getAccuracy() - currentLocation.getAccuracy()) < 0
							: true;
						if (bestMeasurement) {
							currentLocation = location;
							runOnUiThread(
								new Runnable() {
									public final void run() {
										webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								}
							);
						}
						else {
							runOnUiThread(
								new Runnable() {
									public final void run() {
										// Passes false when the stored location is kept.
										webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
									}
								}
							);
						}
					}
					// Each request delivers one fix; the page must call refreshCurrentLocation for
					// another.
					stopLocationUpdates();
				}
			}
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	//Location permission handling
	private void requestLocationPermission(){
		// Check if permissions are granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Check if we need to show a rationale to ask permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Display rationale and request permission
				CharSequence rationaleMessage = getString(R.string.location_permission_request);
				// Cancel tells the page to hide its location, and OK goes on to the system
				// permission request.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								runOnUiThread(
									new Runnable() {
										public final void run() {
											webView.loadUrl("javascript:hideMyLocation()");
										}
									}
								);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives in onRequestPermissionsResult with this
								// request code.
								ActivityCompat.requestPermissions(Map35600.this, permissions, PERMISSIONS_REQUEST_LOCATION);
								break;
						}
					}
				};
				// Dismissing the dialog without pressing a button is handled like Cancel.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						runOnUiThread(
							new Runnable() {
								public final void run() {
									webView.loadUrl("javascript:hideMyLocation()");
								}
							}
						);
					}
				};

				// The page's request comes on the bridge thread, so the dialog is built and shown
				// on the UI thread.
				runOnUiThread(
					new Runnable() {
						public final void run() {
							new AlertDialog.Builder(Map35600.this)
								.setMessage(rationaleMessage)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
						}
					}
				);
			}
			else {
				// No rationale needed, so request permission as is
				ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_LOCATION);
			}
		}
		else{
			// Permissions are already granted, so get location
			startLocationUpdates();
		}
	}

	// Resolving permissions callback
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permitted = false;
		switch(requestCode) {
			case PERMISSIONS_REQUEST_LOCATION:
				// An empty result array, which the system gives when the request is interrupted,
				// counts as denied; so does any single denial, so [GRANTED, DENIED] gives false.
				permitted = grantResults.length > 0;
				for (int result : grantResults){
					if (result != PackageManager.PERMISSION_GRANTED){
						permitted = false;
						break;
					}
				}
				if (permitted) {
					startLocationUpdates();
				}
				else {
					runOnUiThread(
						new Runnable() {
							public final void run() {
								// Without permission the page is told to hide its location
								// display.
								webView.loadUrl("javascript:hideMyLocation()");
							}
						}
					);
				}
				return;
			default:
				// Request codes this activity did not issue are left to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
	}
}
