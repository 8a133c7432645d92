// Stand-in for android.support.v4.view.g, the shrunk name of the support library's MenuItemCompat
// as the app uses it: b(item) shows the refresh progress on a menu item, a(item) hides it again.
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

/**
 * Shows and hides an indeterminate progress bar in place of a menu item.
 */
public class g {

    /**
     * Shows an indeterminate progress bar as the item's action view.
     */
    public static void b(final MenuItem item) {
        final ProgressBar progressBar = new ProgressBar(menuContext(item));
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }

    /**
     * Removes the progress bar, so the item shows as before.
     */
    public static void a(final MenuItem item) {
        item.setActionView(null);
    }

    /**
     * The context of the menu that holds the item, for the item's action view. MenuItem does not
     * expose it; the menu item implementations (AppCompat's and the platform's MenuItemImpl) keep
     * their menu, which has getContext(), in the field mMenu.
     */
    private static Context menuContext(final MenuItem item) {
        try {
            final Field menuField = item.getClass().getDeclaredField("mMenu");
            menuField.setAccessible(true);
            final Object menu = menuField.get(item);
            return (Context) menu.getClass().getMethod("getContext").invoke(menu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No menu context for " + item, e);
        }
    }
}
