/*
 * Supplies the rows of the help popup list from a HelpItems collection, one row per listed item.
 * Each row shows the item's text beside a swatch painted in the same color as the highlight on the
 * item's view.
 */
package bme.ui.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

public class HelpAdapter extends BaseAdapter {

	private Context mContext;
	private HelpItems mHelpItems;

	public HelpAdapter(Context c, HelpItems items) {
		mContext = c;
		mHelpItems = items;
	}

	@Override
	public int getCount() {
		return mHelpItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mHelpItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A recycled row is reused as it is, and a new row is inflated without a parent; either
		// way, the text and swatch of every row are rewritten below.
		View view_ = view;
		if (view_ == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view_ = li.inflate(R.layout.help_item, null);
		}

		HelpItem helpItem = (HelpItem) getItem(i);
		TextView textView = view_.findViewById(R.id.textViewRate);
		textView.setText(helpItem.getContent());
		View colorView = view_.findViewById(R.id.viewColor);
		colorView.setBackgroundColor(helpItem.getHelpColor());
		return view_;
	}
}
