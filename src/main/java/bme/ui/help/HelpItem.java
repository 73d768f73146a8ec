/*
 * Records one highlighted view for the help overlay: the view itself, the background it had before
 * highlighting so that background can be put back, the highlight color, and the text shown for it
 * in the list.
 */
package bme.ui.help;

import android.graphics.drawable.Drawable;
import android.view.View;

public class HelpItem {

	private View mView;
	private Drawable mOriginalDrawable;
	private int mHelpColor;
	private String mContent;

	public HelpItem(View view, Drawable originalDrawable, int helpColor, String content) {
		mView = view;
		mOriginalDrawable = originalDrawable;
		mHelpColor = helpColor;
		mContent = content;
	}

	public View getView() {
		return mView;
	}

	public int getId() {
		return mView.getId();
	}

	public Drawable getOriginalDrawable() {
		return mOriginalDrawable;
	}

	public int getHelpColor() {
		return mHelpColor;
	}

	public String getContent() {
		return mContent;
	}

}
