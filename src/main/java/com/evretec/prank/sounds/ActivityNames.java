package com.evretec.prank.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the screen at index in activity_000_classes; the app's name for an index
     * outside it.
     */
    static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names relative to the package, so "Main" resolves to the
                // package name plus ".Main".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(component, 0)
                        .loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        // Reached for an index outside the array and for a class the manifest does not declare.
        return context.getString(R.string.app_name);
    }
}
