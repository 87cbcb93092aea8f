/*
 * Checks ParentChecker and the Up arrow together. A screen whose parent list names a declared
 * activity is reachable when the style exists, and so gets the Up option. It is not reachable when
 * the style lookup fails, and a screen without such a parent is not reachable either.
 */
package us.belberen.southafricamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * Overrides only the parent list so that it names Map35596, a declared activity, and leaves
     * the rest of Map35595 as it is.
     */
    public static class ScreenWithParent extends Map35595 {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{Map35596.class.getName()};
        }
    }

    @Test
    public void showsUpOnlyForADeclaredParentWhenTheStyleExists() {
        // setup runs onCreate, which sets the Up option from isParentReachable, so the display
        // options checked below reflect the checker.
        AndromoActivity child = Robolectric.buildActivity(ScreenWithParent.class).setup().get();
        assertTrue(new AndromoActivity.ParentChecker().isReachable(child, "material"));
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The style lookup fails first, so false comes back before any parent name is tried.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(child, "no_such_style"));

        AndromoActivity screen = Robolectric.buildActivity(Map35595.class).setup().get();
        // The plain screen's own parent names give no declared activity, so the result is false
        // even though the style exists.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
    }
}
