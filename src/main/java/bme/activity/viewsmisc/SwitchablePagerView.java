/*
 * Adds a two-option radio switch to the expandable pager view. Choosing an option sets the
 * adapter's mode and reloads its data asynchronously, passing the sheet's progress bar to the
 * reload. Both text resource ids must be set before the content view is set up, because the
 * buttons take their labels at that point.
 */
package bme.activity.viewsmisc;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import biz.velrilix.budgetlib.R;

import bme.activity.viewslist.ExpandablePagerView;

public class SwitchablePagerView extends ExpandablePagerView {

    private RadioButton mSwitchOption1;
    private RadioButton mSwitchOption2;
    private int mTextResourceId1;
    private int mTextResourceId2;

    public SwitchablePagerView(Context aContext) {
        super(aContext);
    }
    @Override
    protected void setupContentView(final View aContentView) {
        super.setupContentView(aContentView);
        // the option's text resource id also serves as the adapter mode
        mSwitchOption1 = (RadioButton) aContentView.findViewById(R.id.option1);
        // The label is read once at setup, so changing the id later does not relabel the button.
        // The click handler reads the field when clicked, so it would then pass the new id as the
        // mode.
        mSwitchOption1.setText(mTextResourceId1);
        mSwitchOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set before the refresh so that the reload uses it.
                getAdapter().setMode(mTextResourceId1);
                ProgressBar progressBar = (ProgressBar) aContentView.findViewById(R.id.bottom_sheet_progress_bar);
                getAdapter().refreshDataAsync(progressBar);
            }
        });
        mSwitchOption2 = (RadioButton) aContentView.findViewById(R.id.option2);
        mSwitchOption2.setText(mTextResourceId2);
        mSwitchOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdapter().setMode(mTextResourceId2);
                ProgressBar progressBar = (ProgressBar) aContentView.findViewById(R.id.bottom_sheet_progress_bar);
                getAdapter().refreshDataAsync(progressBar);
            }
        });

    }

    public int getTextResourceId1() {
        return mTextResourceId1;
    }

    public void setTextResourceId1(int textResourceId1) {
        mTextResourceId1 = textResourceId1;
    }

    public int getTextResourceId2() {
        return mTextResourceId2;
    }

    public void setTextResourceId2(int textResourceId2) {
        mTextResourceId2 = textResourceId2;
    }

    @Override
    protected int getContentResource(Context aContext) {
        // This layout must contain option1, option2 and bottom_sheet_progress_bar, which
        // setupContentView looks up.
        return R.layout.expandable_list_view_switch;
    }
}
