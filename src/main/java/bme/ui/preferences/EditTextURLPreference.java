package bme.ui.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

public class EditTextURLPreference extends EditTextCustomPreference {

    public EditTextURLPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextURLPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextURLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextURLPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        String text = getText();
        CharSequence result = text != null ? text : "";
        if (text != null && !text.contains("http://") && !text.contains("https://")) {
            String errorMessage = getContext().getString(R.string.settings_server_url_http_required);
            result = TextUtils.concat(result, " ",
                    formatIconText(getContext(), "\uf071", 0, null, errorMessage));
        }
        return result;
    }

}
