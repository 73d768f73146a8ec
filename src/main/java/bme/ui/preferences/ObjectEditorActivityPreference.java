/*
 * Opens ObjectEditorActivity when clicked and passes it the extras of the Intent configured on
 * this preference, with objectID turned into a long.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import biz.velrilix.budgetlib.ObjectEditorActivity;

public class ObjectEditorActivityPreference extends Preference {

    public ObjectEditorActivityPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public ObjectEditorActivityPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ObjectEditorActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ObjectEditorActivityPreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
    }

    @Override
    public void performClick() {
        Intent editorIntent = getIntent();
        Intent intent = new Intent(getContext(), ObjectEditorActivity.class);
        // All extras of the configured intent are copied, so whatever the XML intent declares
        // reaches the editor.
        intent.putExtras(editorIntent);
        // objectID is read back as an int, 0 when absent, and replaced with a long of the same
        // value; int 7 becomes 7L.
        intent.putExtra("objectID", (long) intent.getIntExtra("objectID", 0));
        getContext().startActivity(intent);
    }

}
