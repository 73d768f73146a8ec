/*
 * Change row for a date-and-time field. It holds old and new Calendar values and shows both as
 * numeric dates with abbreviated weekday, year and time, the new one in the modified colour and
 * the old one in the secondary text colour.
 */
package bme.database.virtualnewvalues;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Calendar;
import java.util.List;

public class NewCalendarValue extends BaseNewValue<Calendar> {

    private Calendar mNewValue;
    private Calendar mOldValue;

    public NewCalendarValue(long id, int nameResId, BZObject owner, String fieldKey,
                            Calendar oldValue,
                            Calendar newValue) {
        super(id, nameResId, owner, fieldKey);
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    @Override
    public Calendar getNewValue() {
        return mNewValue;
    }

    @Override
    public Calendar getOldValue() {
        return mOldValue;
    }

    @Override
    public boolean isOldValueEmpty() {
        return mOldValue == null;
    }

    @Override
    public boolean applyNewValue(DatabaseHelper dbHelper) {
        boolean changed = false;
        if (mOldValue != null && (!mOldValue.equals(mNewValue))) {
            // The new instant is copied into the existing old Calendar instead of swapping the
            // reference, so anything sharing that Calendar object sees the new time.
            // Calendar.equals also compares settings such as the time zone, so equal instants in
            // different zones still count as a change and get copied.
            mOldValue.setTimeInMillis(mNewValue.getTimeInMillis());
            mOwner.setUserModifiedField(mFieldKey);
            changed = true;
        }
        return changed;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               RecyclerView.ViewHolder holder,
                               int position, List payloads) {

        super.bindViewHolder(adapter,  holder, position, payloads);

        // DateUtils needs a Context to format the dates, and it is taken from the bound item view.
        Context context = holder.itemView.getContext();
        ViewHolder newValueHolder = (ViewHolder) holder;
        newValueHolder.mNewValue.setText(
            DateUtils.formatDateTime(
                context,
                mNewValue.getTimeInMillis(),
                DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME
        ));
        newValueHolder.mNewValue.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);

        // A missing old value shows as empty text, while the new value is formatted without a null
        // check.
        newValueHolder.mOldValue.setText(mOldValue == null ? "" :
            DateUtils.formatDateTime(
                context,
                mOldValue.getTimeInMillis(),
                DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME
        ));
        newValueHolder.mOldValue.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
    }

}
