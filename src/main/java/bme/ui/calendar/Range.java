/*
 * Describes the cells of a range table. Subclasses give the first index, the cell count, the rows,
 * and each cell's label and style, and they handle clicks. The base class supplies defaults and
 * remembers one selected view, so selecting another view clears the previous one.
 */
package bme.ui.calendar;

import android.view.View;
import android.widget.TextView;

public abstract class Range {
    public abstract int getStart();
    public abstract int getDuration();
    public abstract void applyStyle(TextView item, int position, int row, int column);
    public boolean getIsRotated() {
        return false;
    }
    public boolean supportLongClick(){ return false; }

    public int getRows(){
        return 1;
    }

    public abstract void doOnClick(View v, int tag);

    public boolean doLongOnClick(View v, int tag){
        return false;
    }

    public CharSequence getName(int position, int row, int column){
        return String.valueOf(position);
    }

    private View mSelectedView;
    public void setSelected(View view){
        if(mSelectedView != null)
            mSelectedView.setSelected(false);
        view.setSelected(true);
        mSelectedView = view;
    }
}
