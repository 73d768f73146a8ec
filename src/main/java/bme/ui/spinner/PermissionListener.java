package bme.ui.spinner;

/**
 * Deferred action of a view that waits for a runtime permission; the host forwards its
 * permission results to it.
 */
public interface PermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
