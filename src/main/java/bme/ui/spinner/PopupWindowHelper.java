package bme.ui.spinner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import bme.ui.TintCompat.TintManager;
import bme.ui.view.BZAppColors;

/**
 * Creates, sizes and shows the app's popup windows with the theme's popup background.
 */
public class PopupWindowHelper {

    /**
     * A popup that wraps its content and closes on a touch outside it.
     */
    public static PopupWindow instaniatePopupWindow(Context context) {
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        setBackground(context, popupWindow);
        return popupWindow;
    }

    /**
     * A focusable popup over the whole window, resized by the soft keyboard, on a plain popup
     * colour without the frame of the small popups.
     */
    public static PopupWindow instaniateFullScreenPopupWindow(Context context, View contentView) {
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(BZAppColors.POPUP_WINDOW_BACKGROUND_COLOR));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return popupWindow;
    }

    /**
     * Full window width and the content's height; the soft keyboard resizes the popup.
     */
    public static void preparePopupLayout(PopupWindow popupWindow) {
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Fixes the height to the content's measured height plus the background's padding, at most
     * the screen height, so a drop-down can tell whether it fits below its anchor. The content is
     * measured within the screen width.
     */
    public static void preparePopupHeight(PopupWindow popupWindow, View contentView) {
        Context context = contentView.getContext();
        Rect padding = getBackgroundPadding(popupWindow);
        int maxWidth = getScreenWidth(context) - padding.left - padding.right;
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = contentView.getMeasuredHeight() + padding.top + padding.bottom;
        popupWindow.setHeight(Math.min(height, getScreenHeight(context)));
    }

    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xOffset, int yOffset) {
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public static void showAtLocation(PopupWindow popupWindow, View parent, int x, int y, int gravity) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Stretches the content to the widest the popup can be on screen, the screen width less the
     * background's side padding, and lets the popup wrap it.
     */
    public static void setMaximumWidth(Context context, PopupWindow popupWindow, View content) {
        Rect padding = getBackgroundPadding(popupWindow);
        content.setMinimumWidth(Math.max(getScreenWidth(context) - padding.left - padding.right, 0));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The theme's popup drawable, multiplied by the theme's popup colour. Until the theme colours
     * are loaded there is no drawable, and the plain popup colour is used.
     */
    public static void setBackground(Context context, PopupWindow popupWindow) {
        Drawable background = null;
        if (BZAppColors.POPUP_WINDOW_STYLE != 0) {
            background = ContextCompat.getDrawable(context, BZAppColors.POPUP_WINDOW_STYLE);
        }
        if (background == null) {
            background = new ColorDrawable(BZAppColors.POPUP_WINDOW_BACKGROUND_COLOR);
        } else if (BZAppColors.POPUP_WINDOW_BACKGROUND_COLOR != 0) {
            background = background.mutate();
            TintManager.setPorterDuffColorFilter(background, BZAppColors.POPUP_WINDOW_BACKGROUND_COLOR,
                    PorterDuff.Mode.MULTIPLY);
        }
        popupWindow.setBackgroundDrawable(background);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Half the screen: the least height of a list in a bottom sheet dialog, so the sheet keeps
     * its size while the list changes.
     */
    public static int getRecycleViewDialogScreenHeight(Context context) {
        return getScreenHeight(context) / 2;
    }

    private static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static Rect getBackgroundPadding(PopupWindow popupWindow) {
        Rect padding = new Rect();
        Drawable background = popupWindow.getBackground();
        if (background != null) {
            background.getPadding(padding);
        }
        return padding;
    }
}
