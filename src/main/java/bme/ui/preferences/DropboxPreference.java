/*
 * Shows whether a Dropbox access token is stored, and starts linking when the row is clicked. The
 * preference stores no value of its own. The summary is worked out again from BZDropbox on each
 * getSummary call.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import biz.velrilix.budgetlib.R;

import bme.utils.io.BZDropbox;

public class DropboxPreference extends Preference {

    public DropboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public DropboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public DropboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DropboxPreference(Context context) {
        super(context);
        initialize();
    }

    @Override
    public CharSequence getSummary() {

        // A null or empty token shows the "not linked" text. Any other token shows the "linked"
        // text.
        String accessToken = BZDropbox.getAccessToken(getContext());

        if (accessToken == null || accessToken.isEmpty())
            setSummary(R.string.events_backup_fail_no_dropbox_account);
        else
            this.setSummary(R.string.events_backup_dropbox_account_is_linked);

        // setSummary runs before this return, so the returned text always matches the token just
        // read.
        return super.getSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Not persisted, so this default is never stored.
        return 1;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Runs getSummary only to fill in the summary text at setup.
        getSummary();
    }

    @Override
    protected boolean shouldPersist() {
        return false;
    }

    private void initialize() {
        // Puts the updateSummaryOnResume flag in the preference extras.
        getExtras().putBoolean("updateSummaryOnResume", true);
    }

    @Override
    public void performClick() {

        // An empty token is written first, so until the linking call stores a new token,
        // getSummary reports the account as not linked.
        BZDropbox.writeAccessToken(getContext(), "");

        BZDropbox.getAccessTokenOrAuth(getContext());
    }
}
