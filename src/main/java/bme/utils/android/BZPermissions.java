/*
 * Checks whether a permission is granted. Before Android M it always reports true, because
 * permissions there are granted at install time.
 */
package bme.utils.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BZPermissions {
    public static boolean hasPermission(Context context, String permission) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result =  ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }
}
