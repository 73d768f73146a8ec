package bme.ui.spinner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-mdpi")
public class PopupWindowHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private PopupWindow popupWithPadding() {
        PopupWindow popupWindow = PopupWindowHelper.instaniatePopupWindow(mContext);
        ShapeDrawable background = new ShapeDrawable();
        background.setPadding(5, 10, 7, 20);
        popupWindow.setBackgroundDrawable(background);
        return popupWindow;
    }

    @Test
    public void popupHeightIsContentPlusPaddingAtMostTheScreen() {
        int screenHeight = PopupWindowHelper.getScreenHeight(mContext);
        assertEquals(mContext.getResources().getDisplayMetrics().heightPixels, screenHeight);

        PopupWindow popupWindow = popupWithPadding();
        View content = new View(mContext);
        content.setMinimumHeight(100);
        PopupWindowHelper.preparePopupHeight(popupWindow, content);
        assertEquals(100 + 10 + 20, popupWindow.getHeight());

        content.setMinimumHeight(screenHeight + 500);
        PopupWindowHelper.preparePopupHeight(popupWindow, content);
        assertEquals(screenHeight, popupWindow.getHeight());

        assertEquals(screenHeight / 2, PopupWindowHelper.getRecycleViewDialogScreenHeight(mContext));
    }

    @Test
    public void maximumWidthStretchesContentToTheScreenLessPadding() {
        PopupWindow popupWindow = popupWithPadding();
        View content = new View(mContext);
        PopupWindowHelper.setMaximumWidth(mContext, popupWindow, content);
        assertEquals(mContext.getResources().getDisplayMetrics().widthPixels - 5 - 7, content.getMinimumWidth());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, popupWindow.getWidth());

        PopupWindowHelper.preparePopupLayout(popupWindow);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popupWindow.getWidth());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, popupWindow.getHeight());
    }
}
