package us.belberen.southafricamaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens: it lays out the screen, makes the layout's toolbar the action bar
 * and shows the Up arrow only when the screen's parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the app's resources hold the given style and one of the screen's
     * parent class names is an activity that this app declares.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            if (activity.getResources().getIdentifier(style, "style", activity.getPackageName()) == 0)
                return false;
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException notDeclared) {
                }
            }
            return false;
        }
    }

    // Runs the actions that wait for this screen's stop or destroy
    final InterstitialHelper interstitialHelper = new InterstitialHelper();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Sets the screen's layout
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    // Keeps the screen's WebView, which holds the app's bridge, on the app's own pages: any other
    // link opens outside it. Returns whether the link was taken from the view.
    protected boolean openOutsideLink(String url) {
        if (url.startsWith("file:///android_asset/"))
            return false;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // Loads the screen's ads once it is shown; the base has none of its own
    public void onDelayedAdLoad() {
    }

    @Override
    public void onStop() {
        super.onStop();
        interstitialHelper.onActivityStopped();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        interstitialHelper.onActivityDestroyed();
    }
}
