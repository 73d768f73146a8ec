/*
 * Walks a view tree and paints the background of each labelled view with a distinct darkened
 * color, keeping the old background so hideLabels can restore it. Views that share an id with a
 * listed view get that entry's color and are tracked separately, so they are restored too.
 * hideLabels has to run before the list is cleared, or the saved backgrounds are lost.
 */
package bme.ui.help;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import bme.database.colors.ReadableColors;
import bme.ui.view.BZAppColors;

import java.util.ArrayList;
import java.util.ListIterator;

public class HelpItems extends ArrayList<HelpItem> {
	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 1L;

	// Views sharing a listed id: not listed, but their backgrounds are restored too.
	private final ArrayList<HelpItem> mSharedIdItems = new ArrayList<HelpItem>();

	public HelpItems() {
	}

	/**
	 * The n-th listed item takes color n from the palette, darkened. Once the list is as long as
	 * the palette, each further item reuses the first color. For example, with three items listed,
	 * the next one gets COLORS[3].
	 */
	private int getNextHelpColor() {
		int colorId = ReadableColors.COLORS[0];
		if (size() < ReadableColors.COLORS.length) {
			colorId = ReadableColors.COLORS[size()];
		}
		return BZAppColors.getDarkerColor(colorId, BZAppColors.DARK_FACTOR_FOR_DYNAMIC_COLORS);
	}

	private void add(View view, CharSequence content) {
		// Views are grouped by id. Views without an id all report View.NO_ID, so they share one
		// entry and one color.
		HelpItem viewRecord = getById(view.getId());
		if (viewRecord == null) {
			Drawable originalDrawable = view.getBackground();
			int helpColor = getNextHelpColor();
			add(new HelpItem(view, originalDrawable, helpColor, content.toString()));
			view.setBackgroundColor(helpColor);
		} else {
			// The identity check stops a view that is met twice from being saved again after it is
			// already highlighted, which would keep the highlight as its original background.
			if (!containsView(view)) {
				mSharedIdItems.add(new HelpItem(view, view.getBackground(), viewRecord.getHelpColor(), content.toString()));
			}
			view.setBackgroundColor(viewRecord.getHelpColor());
		}
	}

	private boolean containsView(View view) {
		for (HelpItem item : this) {
			if (item.getView() == view) {
				return true;
			}
		}
		for (HelpItem item : mSharedIdItems) {
			if (item.getView() == view) {
				return true;
			}
		}
		return false;
	}

	private HelpItem getById(int id) {
		ListIterator<HelpItem> iter = listIterator();
		while (iter.hasNext()) {
			HelpItem item = iter.next();
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public void createLabels(ViewGroup vg) {
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = vg.getChildAt(i);
			// Groups are only descended into, never labelled. A leaf is labelled when it and its
			// direct parent are visible, it is not an ImageButton, and it has a non-empty content
			// description.
			if (ViewGroup.class.isAssignableFrom(child.getClass())) {
				createLabels((ViewGroup) child);
			} else {
				if (child.getVisibility() == View.VISIBLE) {
					ViewParent parent = child.getParent();
					boolean parentVisible = parent == null || ((View) parent).getVisibility() == View.VISIBLE;
					if (parentVisible && ! ImageButton.class.isAssignableFrom(child.getClass())) {
						CharSequence cd = child.getContentDescription();
						if (cd != null && cd.length() > 0) {
							add(child, cd);
						}
					}
				}
			}
		}
	}

	public void hideLabels() {
        ListIterator<HelpItem> iter = listIterator();
        while (iter.hasNext()) {
            HelpItem item = iter.next();
            item.getView().setBackgroundDrawable(item.getOriginalDrawable());
        }
        for (HelpItem item : mSharedIdItems) {
            item.getView().setBackgroundDrawable(item.getOriginalDrawable());
        }
        mSharedIdItems.clear();
	}
}
