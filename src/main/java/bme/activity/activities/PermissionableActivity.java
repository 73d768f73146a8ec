package bme.activity.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import bme.database.filter.BZFilters;
import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZPermissions;

import java.util.ArrayList;

/**
 * Root of the app's activity chain: applies the chosen theme and asks for runtime permissions.
 * Results arrive in onRequestPermissionsResult with the request code passed here.
 */
public abstract class PermissionableActivity extends AppCompatActivity {

    /**
     * Request code used when several permissions are asked for at once.
     */
    private static final int REQUEST_MULTIPLY_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window and the content views are created; the views
        // read its colours from BZAppColors.
        BZAppColors.loadThemeColors(this, MenuView.setTheme(this));
        super.onCreate(savedInstanceState);
    }

    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!BZPermissions.hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the permission is already held. Otherwise the request is started and false
     * is returned; the caller continues in onRequestPermissionsResult with requestCode.
     */
    public boolean requestPermission(String permission, int requestCode) {
        if (hasPermissions(permission)) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        return false;
    }

    /**
     * Asks only for the permissions not held yet. Returns true when all of them are already held.
     */
    public boolean requestMultiplyPermissions(String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!BZPermissions.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_MULTIPLY_PERMISSIONS);
        return false;
    }

    /**
     * Asks for a permission that complements one already granted. The system dialog is shown only
     * while the user has not refused it before, so no explanation is ever needed.
     */
    public void requestAdditionalPermissionWithoutExplanation(String permission, int requestCode) {
        if (!hasPermissions(permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
    }

    /**
     * Called by list action modes after their filters changed. Screens with date-ranged pages
     * override it to apply the new range to the current page.
     */
    public void applyRangeFromFilters(BZFilters filters) {
    }
}
