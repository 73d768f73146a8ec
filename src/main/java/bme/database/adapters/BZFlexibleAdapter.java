/*
 * Base for flexible-list adapters of BZObject items. It holds click, check-toggle and tag
 * listeners that the item views read through the getters, and subclasses supply the
 * DatabaseHelper. The money format and profile currency are derived from that helper.
 */
package bme.database.adapters;

import android.view.View;
import android.widget.FrameLayout;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Profile;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.tagview.TagsView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BZFlexibleAdapter extends FlexibleAdapter<BZObject> {
	
	private BZFlexibleAdapterClickListener mOnClickListener;
	private BZAdapterOnItemCheckChangedListener mOnItemCheckToggled;
	/**
	 * Check toggling on flip views is enabled until it is turned off.
	 */
	private boolean mFlipViewCheckable = true;
	private TagsView.TagsViewClickListener mOnTagClickListener;
	private long mProfileCurrencyId;

	public BZFlexibleAdapter(List<BZObject> items) {
		super(items);
	}

	public BZFlexibleAdapter(List<BZObject> items, Object listeners) {
		super(items, listeners);
	}

	public BZFlexibleAdapter(List<BZObject> items, Object listeners, boolean stableIds) {
		super(items, listeners, stableIds);
	}

	/**
	 * Inflates the item's own layout into the frame only when its resource id is positive. The
	 * layout is inflated without a root and then added, so the frame's layout parameters apply.
	 */
	public void setupContentView(View contentView, FrameLayout contentFrameLayout, BZNamedObject item) {
		int layoutResourceId = item.getFlexLayoutResource();
		if (layoutResourceId > 0) {
			contentFrameLayout.addView(mInflater.inflate(layoutResourceId, null, false));
		}
	}

	public BZFlexibleAdapterClickListener getOnClickListener() {
		return mOnClickListener;
	}

	public void setOnClickListener(BZFlexibleAdapterClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	/**
	 * Forwards to the registered listener and does nothing if none is set.
	 */
	public void onItemCheckChanged(BZObject item, boolean checked) {
		if (mOnItemCheckToggled != null) {
			mOnItemCheckToggled.onItemCheckChanged(item, checked);
		}
	}

	public void setOnItemCheckToggled(BZAdapterOnItemCheckChangedListener onItemCheckToggled) {
		this.mOnItemCheckToggled = onItemCheckToggled;
	}

	public boolean isFlipViewCheckable() {
		return mFlipViewCheckable;
	}

	public void setFlipViewCheckable(boolean checkable) {
		this.mFlipViewCheckable = checkable;
	}

	public TagsView.TagsViewClickListener getOnTagClickListener() {
		return mOnTagClickListener;
	}

	public void setOnTagClickListener(TagsView.TagsViewClickListener onTagClickListener) {
		this.mOnTagClickListener = onTagClickListener;
	}

	public DecimalFormat getMoneyFormat() {
		return BZAppPreferences.getMoneyFormat(getDatabaseHelper().getContext());
	}

	public abstract DatabaseHelper getDatabaseHelper();

	/**
	 * The currency id is cached after the first lookup, and 0 counts as not loaded, so a profile
	 * that returns 0 is queried again on every call.
	 */
	public long getProfileCurrencyId(DatabaseHelper dbh) {
		if (mProfileCurrencyId == 0) {
	    	Profile profile = new Profile();
			mProfileCurrencyId = profile.getCurrencyId(dbh);
		}
		return mProfileCurrencyId;
	}

    public interface BZFlexibleAdapterClickListener {

		boolean onLongClick(View view, BZNamedObject item);

		boolean onClick(View view, BZNamedObject item);

    }

}
