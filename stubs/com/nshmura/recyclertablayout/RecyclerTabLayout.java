// Stand-in for RecyclerTabLayout: only what this app calls, a plain tab strip bound to a ViewPager.
package com.nshmura.recyclertablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One tab per page of the bound ViewPager, labelled with the page title. A tap selects the page;
 * the strip follows page changes and underlines the current tab.
 */
public class RecyclerTabLayout extends RecyclerView {
    protected Adapter<?> mAdapter;

    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setWillNotDraw(false);
        // Only the theme's colorAccent is read; the rtl_ attributes that RecyclerTabLayout takes
        // from attrs, such as indicator colour and height, are ignored.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mIndicatorPaint.setColor(a.getColor(0, 0xFF2196F3));
        a.recycle();
    }

    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mAdapter = new TabAdapter();
        setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mAdapter.notifyDataSetChanged();
                smoothScrollToPosition(position);
            }
        });
        scrollToPosition(viewPager.getCurrentItem());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        // The underline jumps to the selected tab on redraw; the library slides it along as the
        // pager scrolls.
        View tab = getLayoutManager().findViewByPosition(mViewPager.getCurrentItem());
        if (tab != null) {
            int height = Math.round(2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(tab.getLeft(), tab.getBottom() - height, tab.getRight(), tab.getBottom(), mIndicatorPaint);
        }
    }

    private class TabAdapter extends Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            int pad = Math.round(12 * getResources().getDisplayMetrics().density);
            text.setPadding(pad + pad / 3, pad, pad + pad / 3, pad);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return new ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            PagerAdapter pagerAdapter = mViewPager.getAdapter();
            text.setText(pagerAdapter == null ? null : pagerAdapter.getPageTitle(position));
            boolean selected = position == mViewPager.getCurrentItem();
            text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            text.setAlpha(selected ? 1f : 0.7f);
            text.setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (pos != NO_POSITION) {
                    mViewPager.setCurrentItem(pos);
                }
            });
        }

        @Override
        public int getItemCount() {
            PagerAdapter pagerAdapter = mViewPager.getAdapter();
            return pagerAdapter == null ? 0 : pagerAdapter.getCount();
        }
    }
}
