/*
 * Asks the package manager for every MAIN/LAUNCHER activity of this app and starts each one with
 * the intent and flags a launcher uses. For each screen it prints and checks the toolbar title,
 * the page the map view loaded and the toolbar's menu titles. The names of the started screens
 * must then equal the four map screens, in that order.
 */
package us.belberen.southafricamaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: each MAIN/LAUNCHER activity of the manifest, and prints what
 * each screen shows. The README's start command runs this alone.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void eachMapScreenStartsFromTheLauncher() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> started = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each match is started with a copy of the launcher intent aimed at its resolved
            // class, so it sees the same start as one from a home screen.
            Intent start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), start)
                    .setup().get();
            // Runs any queued main-thread work before the page and the menu are read.
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf((WebView) screen.findViewById(R.id.webViewMap)).getLastLoadedUrl();
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            StringBuilder items = new StringBuilder();
            // Menu titles are joined with no separator, so only a single Refresh item gives
            // exactly "Refresh".
            for (int i = 0; i < menu.size(); i++)
                items.append(menu.getItem(i).getTitle());
            String title = ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
            System.out.println(screen.getClass().getSimpleName() + ": \"" + title + "\", page " + url + ", menu [" + items + "]");

            String name = screen.getClass().getSimpleName();
            // Each screen loads map.html from the asset folder named after its class, for example
            // Map35595/map.html.
            assertEquals("file:///android_asset/" + name + "/map.html", url);
            // The toolbar title must equal the label of the launcher entry that started the
            // screen.
            assertEquals(info.loadLabel(screen.getPackageManager()).toString(), title);
            assertEquals("Refresh", items.toString());
            started.add(name);
        }
        // The order is that of the query's results; a screen that is added or missing changes this
        // list.
        assertEquals(List.of("Map35595", "Map35596", "Map35598", "Map35600"), started);
    }
}
