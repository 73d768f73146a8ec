/*
 * Contract for activities that drive progress dialogs and keep results across recreation.
 */
package bme.activity.dialogs;

import android.os.Bundle;

public interface ProgressActivity {
    void createOrUpdateProgressHandler();

    void restoreRetainedState(Bundle savedInstanceState);

    void refreshOnDialogComplete(Object retainedData);
}
