/*
 * Backs a ListView with PlainListItem objects, letting each item inflate and fill its own row
 * while the adapter tracks a checked flag per item. When items are set, a totals object is created
 * from the first item and every item adds itself into it. The totals and the previous item are
 * then handed to each row's setupView. Row checkboxes and toggleItem both change an item's flag,
 * but only the checkbox path notifies the registered listener, which the pager view uses to start
 * or finish its action mode.
 */
package bme.activity.viewsplainlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.reporttotals.ExpandableReportTotals;
import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;
import java.util.List;

public class PlainListAdapter<ItemsType extends PlainListItem> extends BaseAdapter {
    private final Context mContext;
    private List<ItemsType> mItems;
    private LayoutInflater mlayoutInflater;
    /**
     * Created once, from the first non-empty item list, then reused for every later call to
     * setItems.
     */
    private ExpandableReportTotals mTotals;
    private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;
    private PlainListAdapterOnItemCheckChangedListener mOnItemCheckToggled;

    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // The tag is the item bound to this row in getView, so a recycled checkbox refers to
            // its current item.
            PlainListItem item = (PlainListItem) checkBox.getTag();
            if (item != null) {
                item.setChecked(isChecked);
            }
            if (mOnItemCheckToggled != null) {
                // Called even when the tag is null, so a listener may receive a null item.
                mOnItemCheckToggled.onItemCheckChanged(item, isChecked);
            }
        }
    }

    public PlainListAdapter(Context aContext) {
        mContext = aContext;
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
    }

    public PlainListAdapter(Context aContext, List<ItemsType> items) {
        mContext = aContext;
        mItems = items;
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
    }

    /**
     * The list is stored as given, not copied, and no refresh is fired here, so callers notify the
     * view themselves. A totals object is made only when none exists yet and the list has at least
     * one item. init() is called before each pass of accumulateinTotals over the items, so a
     * second call to setItems starts a new pass rather than continuing the old one.
     */
    public void setItems(List<ItemsType> items) {
        mItems = items;
        if (mItems != null) {
            if (mTotals == null) {
                if (items.size() > 0) {
                    mTotals = items.get(0).instaniateTotals();
                }
            }
            if (mTotals != null) {
                mTotals.init();
                for (ItemsType item : mItems) {
                    item.accumulateinTotals(mTotals);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can exist before any items arrive.
        if (mItems != null) {
            return mItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        PlainListItem item = mItems.get(position);
        if (item != null) {
            return item.getID();
        }
        return 0;
    }

    private LayoutInflater getlayoutInflater() {
        // The inflater is looked up on first use and then cached.
        if (mlayoutInflater == null) {
            mlayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mlayoutInflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlainListItem item = mItems.get(position);
        if (item != null) {
            if (convertView == null) {
                // Inflated with the parent for layout params but not attached. A recycled row is
                // reused without checking which layout resource it came from, so items in one list
                // rely on compatible layouts.
                convertView =
                        getlayoutInflater().inflate(item.getViewItemResource(), parent, false);
            }
            PlainListItem previousItem = null;
            // The first row gets a null previous item, which lets items such as sectioned rows
            // decide whether to repeat a caption.
            if (position > 0) {
                previousItem = mItems.get(position - 1);
            }
            item.setupView(this, position, previousItem, mTotals, convertView, parent);
            CheckBox checked = (CheckBox) convertView.findViewById(R.id.item_checked);
            if (checked != null) {
                checked.setTag(item);
                // While the box is set from the item, the listener is detached, so restoring a
                // recycled row does not report a change the user never made.
                checked.setOnCheckedChangeListener(null);  // reset listener to avoid call twice
                checked.setChecked(item.getChecked());
                checked.setOnCheckedChangeListener(mCheckBoxOnChangeListener); // restore listener
            }
            return convertView;
        }
        return null;
    }

    /**
     * Flips the item's flag and returns the new value, or false if the item is null. It refreshes
     * the list but does not call the check listener, so callers handle the action mode themselves.
     */
    public boolean toggleItem(int position) {
        PlainListItem item = mItems.get(position);
        boolean result = false;
        if (item != null) {
            item.setChecked(!item.getChecked());
            result = item.getChecked();
        }
        notifyDataSetChanged();
        return result;
    }


    public int getCheckedItemsCount() {
        int result = 0;
        if (mItems != null) {
            for (ItemsType item : mItems) {
                if (item.getChecked()) {
                    result++;
                }
            }
        }
        return result;
    }

    public void setOnItemCheckToggled(PlainListAdapterOnItemCheckChangedListener aListener) {
        mOnItemCheckToggled = aListener;
    }

    public interface PlainListAdapterOnItemCheckChangedListener {
        void onItemCheckChanged(PlainListItem aItem, boolean aValue);
    }

    /**
     * Sets every item to the same value and refreshes the rows; like toggleItem, it does not
     * notify the check listener.
     */
    public void setObjectsChecked(boolean aValue) {
        if (mItems != null) {
            for (ItemsType item : mItems) {
                item.setChecked(aValue);
            }
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Hides the view when the text is null or empty, so it takes no space; a missing view id is
     * ignored. Items use this while filling their rows.
     */
    public void setTextOrGone(View contentView, int textViewId, String value, int textColor) {
        TextView textView = (TextView) contentView.findViewById(textViewId);
        if (textView != null) {
            if ((value == null) || (value.isEmpty())) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(value);
                textView.setTextColor(textColor);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    public DecimalFormat getMoneyFormat() {
        return BZAppPreferences.getMoneyFormat(getContext());
    }

    private ExpandableReportTotals instaniateTotals() {
        return null;
    }
}
