/*
 * Resolves the app's display name from the application info: the label resource when there is one,
 * otherwise the label loaded through the package manager.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;

/**
 * Looks up the app's label (its name as the launcher shows it), used in share texts.
 */
final class AppLabelHelper {

    private AppLabelHelper() {
    }

    /**
     * The string resource id of the app label, or 0 if the label is not a resource.
     */
    static int getLabelId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app label: the string with the given id, or the label from the manifest when the id is
     * 0 or -1.
     */
    static String getLabel(final Context context, final int labelId) {
        // Both 0 and -1 are treated as no resource id, so getString is never called with them.
        if (labelId != 0 && labelId != -1) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
