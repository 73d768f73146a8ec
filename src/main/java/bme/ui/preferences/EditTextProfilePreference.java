/*
 * Shows an inline edit field in the preference row whose text is a field of the active profile,
 * read and written through ProfilePreference's getProfileString and setProfileString.
 * onSetInitialValue loads the value once into mValue. onBindViewHolder fills the bound field and
 * attaches a text watcher that saves every change straight to the profile. Fields the profile
 * marks as password fields are masked.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.PreferenceViewHolder;

import biz.velrilix.budgetlib.R;

public class EditTextProfilePreference extends ProfilePreference {
    /**
     * The field from the latest bind; it is null until the row is first bound, which performClick
     * checks.
     */
    private EditText mEditText;
    private String mValue;

    public EditTextProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public EditTextProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public EditTextProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditTextProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_string);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The default and the restore flag are ignored; the value always comes from the profile.
        mValue = getProfileString();
    }

    @Override
    public void performClick() {
        if (mEditText != null)
            mEditText.performClick();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mEditText = (EditText) holder.findViewById(R.id.preference_item);
        // Bound views can be bound again, so the earlier watcher is kept as a tag and removed
        // here; otherwise setText below would trigger it and save again.
        Object previous = mEditText.getTag(R.id.preference_item);
        if (previous instanceof TextWatcher)
            mEditText.removeTextChangedListener((TextWatcher) previous);
        // Set before the new watcher is attached, so filling the field does not cause a save.
        mEditText.setText(mValue);
        if (getActiveProfile().isPasswordField(getKey())) {
            mEditText.setInputType(524464);
            mEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit updates mValue and saves to the profile at once, with no confirm
                // step; mValue lets a rebind show the latest text.
                mValue = s.toString();
                EditTextProfilePreference.this.setProfileString(s.toString());
            }
        };
        mEditText.addTextChangedListener(watcher);
        mEditText.setTag(R.id.preference_item, watcher);
    }

}
