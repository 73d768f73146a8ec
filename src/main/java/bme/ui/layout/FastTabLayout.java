/*
 * Extends RecyclerTabLayout with two public methods. They forward change notifications, for one
 * tab position or for all tabs, to the tab adapter held in the inherited mAdapter field, so
 * callers can refresh tabs after their data changes.
 */
package bme.ui.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.nshmura.recyclertablayout.RecyclerTabLayout;

public class FastTabLayout extends RecyclerTabLayout {
    public FastTabLayout(Context context) {
        super(context);
    }

    public FastTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void notifyItemChanged(int position) {
        mAdapter.notifyItemChanged(position);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }
}
