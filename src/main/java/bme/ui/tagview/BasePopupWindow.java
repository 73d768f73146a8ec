/*
 * Shows a focusable, full-screen popup whose content is inflated from an overridable layout. Each
 * showPopup call inflates the layout, lets setupContentView fill it in and then centers a fresh
 * window. The caption must be set before showPopup, because it is read only while the content is
 * being built. Subclasses change the layout through getContentResource and add setup by overriding
 * setupContentView and calling super.
 */
package bme.ui.tagview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.IconTextView;

public class BasePopupWindow {
    private PopupWindow mPopupWindow;
    private CharSequence mCaption;

    /**
     * The layout must contain an IconTextView with id spinner_caption. The caption row is shown
     * only when a caption was set and is removed from layout otherwise.
     */
    protected void setupContentView(Context context, View contentView) {
        IconTextView spinnerCaption = (IconTextView) contentView.findViewById(R.id.spinner_caption);
        if (mCaption != null) {
            spinnerCaption.setText(mCaption);
            spinnerCaption.setVisibility(View.VISIBLE);
        } else {
            spinnerCaption.setVisibility(View.GONE);
        }
    }

    public void showPopup(Context context, View v, int x, int y) {
        // A new window replaces the reference on every call, so dismiss only closes the most
        // recently shown one.
        mPopupWindow = createPopupWindow(context);
        mPopupWindow.setFocusable(true);
        // The window is always centered on v's window. The x and y arguments play no part in its
        // position.
        mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private PopupWindow createPopupWindow(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(getContentResource(), null, false);
        setupContentView(context, contentView);
        PopupWindow window = PopupWindowHelper.instaniateFullScreenPopupWindow(context, contentView);
        window.setAnimationStyle(android.R.style.Animation_Dialog);
        return window;
    }

    public void setCaption(CharSequence caption) {
        mCaption = caption;
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    protected int getContentResource() {
        return R.layout.spinner_text_view_taggable;
    }
}
