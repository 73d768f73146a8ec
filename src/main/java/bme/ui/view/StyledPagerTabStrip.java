/*
 * Pager tab strip that draws its indicator in the accent color and can update its title text for a
 * pager's current item. refreshSelectedTitle reaches the strip's updateText(int, PagerAdapter)
 * method through reflection; getUpdateTextMethod looks it up and caches it.
 */
package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StyledPagerTabStrip extends PagerTabStrip {
    private Method mUpdateTextMethod;

    public StyledPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTabIndicatorColor(BZAppColors.getAccentColor(context));
    }

    public StyledPagerTabStrip(Context context) {
        super(context);
        setTabIndicatorColor(BZAppColors.getAccentColor(context));
    }

    private Method getUpdateTextMethod() {
        if (mUpdateTextMethod == null) {
            Class methodClass = getClass();
            // Searches from the runtime class up through its superclasses and stops at the first
            // class that declares the method or at Object. When nothing is found, the field stays
            // null and the search runs again on the next call.
            while ((methodClass != Object.class) && (mUpdateTextMethod == null)) {
                try {
                    mUpdateTextMethod = methodClass.getDeclaredMethod("updateText", new Class[]{int.class, PagerAdapter.class});
                } catch (NoSuchMethodException e){
                    mUpdateTextMethod = null;
                }

                methodClass = methodClass.getSuperclass();
            }

            if (mUpdateTextMethod != null) {
                mUpdateTextMethod.setAccessible(true);
            }
        }
        return mUpdateTextMethod;
    }

    public void refreshSelectedTitle(ViewPager viewPager) {
        Method method = getUpdateTextMethod();
        if (method != null) {
            try {
                // When the method was not found, the call does nothing; reflection failures are
                // printed and not rethrown.
                method.invoke(this, viewPager.getCurrentItem(), viewPager.getAdapter());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
