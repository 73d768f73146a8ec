package bme.ui.TintCompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.appcompat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TintManagerTest {

    private static int themeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColorStateList(0).getDefaultColor();
        a.recycle();
        return color;
    }

    @Test
    public void spinnerBackgroundGetsControlColoursPerState() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        int normal = themeColor(context, R.attr.colorControlNormal);
        int activated = themeColor(context, R.attr.colorControlActivated);

        android.content.res.ColorStateList tint = new TintManager()
                .getTintList(context, R.drawable.abc_spinner_textfield_background_material);
        int enabled = android.R.attr.state_enabled;
        assertEquals(normal, tint.getColorForState(new int[]{enabled}, 0));
        assertEquals(activated, tint.getColorForState(new int[]{enabled, android.R.attr.state_focused}, 0));
        assertEquals(activated, tint.getColorForState(new int[]{enabled, android.R.attr.state_pressed}, 0));
        int disabled = tint.getColorForState(new int[]{}, 0);
        assertEquals(normal & 0xFFFFFF, disabled & 0xFFFFFF);
        assertEquals(true, Color.alpha(disabled) < Color.alpha(normal));

        assertNull(new TintManager().getTintList(context, R.drawable.abc_ic_ab_back_material));
    }
}
