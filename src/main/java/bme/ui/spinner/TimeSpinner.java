/*
 * A tappable text field that holds one Date and shows only its time of day. A tap hides the soft
 * keyboard and opens a 24-hour TimePickerDialog seeded from the stored hour and minute, themed
 * dark or light from the app theme. Confirming replaces only the hour and minute of the stored
 * date, refreshes the text and notifies the optional listener. Every setDate call reformats the
 * text, so mDate and the label stay in step.
 */
package bme.ui.spinner;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.R;

import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;

import java.util.Calendar;
import java.util.Date;

public class TimeSpinner extends TextViewSpinner {
    private Date mDate;
    private TimeSpinnerOnItemSelectedListener mOnItemSelectedListener;

    public interface TimeSpinnerOnItemSelectedListener {
        /**
         * Receives the spinner, the updated calendar and the chosen hour (0-23) and minute.
         */
        public void onItemSelected(View view, Calendar calendar, int hour, int minute);
    }

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts at the current moment, so the label is never empty before the first setDate call.
        setDate(new Date());
        setSingleLine();

        // The click listener is skipped in the layout editor preview.
        if (!isInEditMode()) {
            initializeListeners();
        }
    }

    private void setText() {
        // FORMAT_SHOW_TIME gives only the clock time, following the device's 12/24-hour setting,
        // while the picker itself always uses 24-hour mode.
        setText(DateUtils.formatDateTime(getRootContext(),mDate.getTime(),
                DateUtils.FORMAT_SHOW_TIME));
    }

    public void setDate(Calendar calendar) {
        // A null calendar keeps the previous date but still reformats the label.
        if (calendar != null) {
            mDate = calendar.getTime();
        }
        setText();
    }

    public void setDate(Date date) {
        mDate = date;
        setText();
    }

    public Date getDate() {
        return mDate;
    }

    private void initializeListeners() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
    }

    private void initialize() {
    }

    private void setButtonStyle(Button button) {
        if (button != null) {
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
        }
    }

    private void showPopup(View v, int x, int y) {
        hideKeyboard(getRootContext(), v);
        initialize();

        final Calendar c = Calendar.getInstance();
        c.setTime(mDate);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        // Captured because inside the anonymous listener below, this would refer to the listener
        // and not to the spinner.
        final TimeSpinner curSpinner = this;

        int themeId;
        // Above Lollipop the device-default alert dialog themes are used, and older versions fall
        // back to the AppCompat alert themes. In both cases dark or light follows
        // BZAppColors.THEME.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (BZAppColors.THEME == MenuView.THEME_DARK) {
                themeId = android.R.style.Theme_DeviceDefault_Dialog_Alert;
            } else {
                themeId = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            }
        } else {
            if (BZAppColors.THEME == MenuView.THEME_DARK) {
                themeId = R.style.Theme_AppCompat_Dialog_Alert;
            } else {
                themeId = R.style.Theme_AppCompat_Light_Dialog_Alert;
            }
        }
        // time picker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getRootContext(),
                themeId,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Starts from the stored date so that the day, seconds and milliseconds
                        // survive. For example, a stored 09:15:30 with 18:05 picked becomes
                        // 18:05:30 on the same day.
                        Calendar c = Calendar.getInstance();
                        c.setTime(mDate);
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        setDate(c.getTime());

                        if (mOnItemSelectedListener != null) {
                            mOnItemSelectedListener.onItemSelected(curSpinner, c, hourOfDay, minute);
                        }
                    }
                }, mHour, mMinute, true);
        // The dialog buttons exist only after show(), so styling must come after it.
        // setButtonStyle also tolerates a null button.
        timePickerDialog.show();
        setButtonStyle(timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        setButtonStyle(timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    public TimeSpinnerOnItemSelectedListener getOnItemsSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void setOnItemsSelectedListener(TimeSpinnerOnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }
}
