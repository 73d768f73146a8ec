package bme.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WrapContentViewPagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The pager adds pages only while attached to a window.
     */
    private WrapContentViewPager pagerWithPages(final int... heights) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        WrapContentViewPager pager = new WrapContentViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return heights.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(mContext);
                page.setMinimumHeight(heights[position]);
                container.addView(page);
                return page;
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return pager;
    }

    private static int measureHeight(View view, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), heightSpec);
        return view.getMeasuredHeight();
    }

    @Test
    public void heightIsTallestPagePlusDecorCappedByParent() {
        WrapContentViewPager pager = pagerWithPages(50, 120);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        assertEquals(120, measureHeight(pager, unspecified));

        View strip = new View(mContext);
        strip.setMinimumHeight(30);
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.isDecor = true;
        lp.gravity = Gravity.TOP;
        pager.addView(strip, lp);
        assertEquals(150, measureHeight(pager, unspecified));

        assertEquals(100, measureHeight(pager, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST)));
        assertEquals(400, measureHeight(pager, View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)));
    }
}
