/*
 * Rebuilds the labels for a view tree and lists them in a modal popup anchored to that tree. When
 * the popup is dismissed, the highlighted backgrounds are restored.
 */
package bme.ui.help;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ListPopupWindow;

public class HelpPopupWindow {

	private Context mContext;
	private ListPopupWindow mPopupWindow;

	HelpItems mHelpItems;

	public HelpPopupWindow(Context context) {
		mContext = context;
		mPopupWindow = new ListPopupWindow(context);
		mHelpItems = new HelpItems();
	}

	private void showPopup(ViewGroup vg) {
		HelpAdapter adapter = new HelpAdapter(mContext, mHelpItems);
		mPopupWindow.setAnchorView(vg);
		mPopupWindow.setModal(true);
		mPopupWindow.setAdapter(adapter);
		mPopupWindow.show();
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mHelpItems.hideLabels();
			}
		});
    }
	
	public void show(ViewGroup vg) {
		if(vg != null) {
			// A null group shows nothing. Otherwise, entries from an earlier showing are dropped
			// before the labels are rebuilt.
			mHelpItems.clear();
			mHelpItems.createLabels(vg);

			showPopup(vg);
		}
	}

	public void show(View anchor, int width, int height, int gravity) {
		// Width, height and gravity are not used, and an anchor that is not a ViewGroup throws
		// ClassCastException.
		show((ViewGroup) anchor);
	}
}
