// Stand-in for AppIntro's AppIntro2: only what this app calls.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the slides given to addSlide (in that order). Skip (hidden on the last slide)
 * calls onSkipPressed; the right button moves to the next slide and, on the last one, reads Done
 * and calls onDonePressed. Both get the current slide. Needs an AppCompat theme.
 */
public class AppIntro2 extends AppCompatActivity {
    /** Fixed, so the pager's fragments are found again after the activity is recreated. */
    private static final int PAGER_ID = 0x00A1F001;

    private final List<Fragment> mSlides = new ArrayList<>();
    private ViewPager mPager;
    private FragmentPagerAdapter mPagerAdapter;
    private Button mSkipButton;
    private Button mNextButton;
    private TextView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mPager = new ViewPager(this);
        mPager.setId(PAGER_ID);
        mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return mSlides.get(position);
            }

            @Override
            public int getCount() {
                return mSlides.size();
            }
        };
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad, pad, pad);
        mSkipButton = new Button(this);
        mSkipButton.setText("Skip");
        mSkipButton.setOnClickListener(v -> onSkipPressed(getCurrentSlide()));
        bar.addView(mSkipButton);
        mIndicator = new TextView(this);
        mIndicator.setGravity(Gravity.CENTER);
        bar.addView(mIndicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mNextButton = new Button(this);
        mNextButton.setOnClickListener(v -> {
            if (isLastSlide()) {
                onDonePressed(getCurrentSlide());
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });
        bar.addView(mNextButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateButtons();
    }

    public void addSlide(@NonNull Fragment fragment) {
        mSlides.add(fragment);
        mPagerAdapter.notifyDataSetChanged();
        updateButtons();
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment getCurrentSlide() {
        int position = mPager.getCurrentItem();
        return position < mSlides.size() ? mSlides.get(position) : null;
    }

    private boolean isLastSlide() {
        return mPager.getCurrentItem() >= mSlides.size() - 1;
    }

    private void updateButtons() {
        boolean last = isLastSlide();
        mSkipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        mNextButton.setText(last ? "Done" : "\u203A");
        // Shows the position as text such as "2 / 5"; AppIntro2 draws dot indicators instead.
        mIndicator.setText(mSlides.isEmpty() ? "" : (mPager.getCurrentItem() + 1) + " / " + mSlides.size());
    }
}
