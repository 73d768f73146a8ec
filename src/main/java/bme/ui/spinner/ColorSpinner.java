/*
 * Shows a color swatch icon that opens a drop-down grid of colors when clicked. A click builds or
 * reuses a PopupWindow holding a GridView backed by ColorsAdapter. The adapter starts with a
 * generated HSV palette, and the listener's onPrepareColorSet can add more colors before the grid
 * is filled. Picking a cell recolors the icon through setBackgroundColor and reports the color
 * through onItemSelected. The popup is dismissed when the view is detached from its window.
 */
package bme.ui.spinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.preference.R;

import bme.ui.view.ColorView;

import java.util.ArrayList;

public class ColorSpinner extends ColorViewSpinner {

    private ColorsAdapter mAdapter;

    private PopupWindow mPopupWindow;

    private String mDefaultIcon;

    public ColorSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.actionDropDownStyle);
        initializeDefaultIcon();
        initializeListeners();
    }

    public ColorSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeDefaultIcon();
        initializeListeners();
    }

    private void initializeListeners() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, 0, 0);
            }
        });
    }

    private void initializeDefaultIcon() {
        // The icon text is read from a string resource once, and every later color change redraws
        // that same glyph.
        mDefaultIcon = getRootContext().getString(biz.velrilix.budgetlib.R.string.fa_square);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overridden so a color recolors the icon glyph through setIcon instead of painting the
        // view's background.
        this.setIcon(mDefaultIcon, color, 0);
    }

    /**
     * Passing callListener as true also fires onItemSelected, so a color set from code can be
     * handled like a pick by the user.
     */
    public void setBackgroundColor(int color, boolean callListener) {
        setBackgroundColor(color);
        if (callListener) {
            if (mColorSpinnerListenner != null) {
                mColorSpinnerListenner.onItemSelected(this, color);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A popup that is still showing is dismissed so it is not left on screen after its anchor
        // view is gone.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void showPopup(View parent, int xoff, int yoff) {
        hideKeyboard(getRootContext(), parent);
        // The window and adapter are built once and then reused, unless getRootContext differs
        // from getContext, in which case they are rebuilt on every show. onPrepareColorSet
        // therefore runs only when a rebuild happens.
        if (mPopupWindow == null || getRootContext() != getContext()) {
            mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
            mAdapter = createColorsAdapter();
            LayoutInflater inflater = (LayoutInflater)
                    getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(biz.velrilix.budgetlib.R.layout.popup_gridview, null);
            GridView list = v.findViewById(biz.velrilix.budgetlib.R.id.gridview);
            list.setAdapter(mAdapter);
            // The spinner is captured here so the listener receives the spinner, not the GridView,
            // as its parent.
            final ColorSpinner curSpinner = this;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the boxed Integer at that position in mColors, so the grid
                    // position maps directly to the list order.
                    Integer color = (Integer) mAdapter.getItem(position);
                    setBackgroundColor(color);
                    if (mColorSpinnerListenner != null) {
                        mColorSpinnerListenner.onItemSelected(curSpinner, color);
                    }
                }
            });
            mPopupWindow.setContentView(v);
        }
        // Focus and the dismiss listener are set on every show, including when the window is
        // reused.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        PopupWindowHelper.preparePopupLayout(mPopupWindow);
        PopupWindowHelper.showAsDropDown(mPopupWindow, parent, xoff, yoff);
    }

    /**
     * onPrepareColorSet runs after the constructor has generated the palette, so any colors added
     * there follow the generated ones in the grid.
     */
    public ColorsAdapter createColorsAdapter() {
        ColorsAdapter adapter = new ColorsAdapter();
        if (mColorSpinnerListenner != null) {
            mColorSpinnerListenner.onPrepareColorSet(adapter);
        }
        return adapter;
    }

    public interface ColorSpinnerListener {
        void onItemSelected(View parent, int color);

        void onPrepareColorSet(ColorsAdapter adapter);
    }

    private ColorSpinnerListener mColorSpinnerListenner;

    public ColorSpinnerListener getColorSpinnerListener() {
        return this.mColorSpinnerListenner;
    }

    public void setColorSpinnerListener(ColorSpinnerListener colorSpinnerListenner) {
        mColorSpinnerListenner = colorSpinnerListenner;
    }

    public class ColorsAdapter extends BaseAdapter {

        ArrayList<Integer> mColors = new ArrayList<>();

        public ColorsAdapter() {
            generateColors();
        }

        /**
         * Adds one color per hue step, from 0 up to but not including 360. A step of 6 gives 60
         * colors and a step of 12 gives 30. The step must be positive, or the loop never ends.
         */
        private void generateColors(int degree, float Saturation, float Value) {
            float[] hsv = new float[3];
            for (int Angle = 0; Angle < 360; Angle += degree) {
                hsv[0] = Angle;
                hsv[1] = Saturation;
                hsv[2] = Value;
                mColors.add(Color.HSVToColor(hsv));
            }
        }

        private void generateColors(){
            // Three hue bands at different saturation and value: 60 + 60 + 30 gives 150 colors
            // before any resource colors are appended.
            generateColors(6, 0.4f, 0.7f);
            generateColors(6, 0.8f, 0.8f);
            generateColors(12, 0.8f, 0.5f);
        }

        public void addCategoryResource(int resourceId){

            // Integer colors from the array resource are appended after the existing entries, in
            // the array's order.
            int[] colors = getResources().getIntArray(resourceId);
            for (int color : colors){
                mColors.add(color);
            }
        }
        @Override
        public int getCount() {
            return mColors.size();
        }

        @Override
        public Object getItem(int position) {
            return mColors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so the click handler identifies the color by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorView colorView;
            // A new cell is a square ColorView that fills its grid cell, and a recycled one only
            // has its color replaced.
            if (convertView == null) {
                colorView = new ColorView(getRootContext());
                colorView.setIsSquare(true);
                // set default views properties:
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                colorView.setLayoutParams(params);
            } else {
                colorView = (ColorView) convertView;
            }
            colorView.setBackgroundColor(mColors.get(position));
            return colorView;
        }
    }}
