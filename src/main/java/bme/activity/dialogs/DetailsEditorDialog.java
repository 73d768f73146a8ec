/*
 * A bottom sheet editor that shows an object's details as pages in a ViewPager with a tab strip,
 * one editor page per entry of the details adapter. The context, master object, details and master
 * adapter are given through setters and must be set before show, because createPagerView reads
 * them when it builds the page adapter. The current page index is tracked in one field and shared
 * by the tab caption refresh, the delayed default-field focus and updateSpinnerValue. Closing the
 * sheet in any way reports back through the positive-button listener.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.FastTabLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

public class DetailsEditorDialog {

    private Context mContext;
    private BZObject mMasterObject;
    private BZDetails mDetails;
    private BZObjectAdapter mMasterAdapter;

    /**
     * Index of the page last selected; starts at 0 for the first page and is updated only by
     * onPageSelected.
     */
    private int mPagerPosition = 0;

    private Dialog mDialog;
    private DialogInterface.OnClickListener mOnPositiveButtonClickListenner;
    /**
     * Null until the dialog is first shown, which is why updateSpinnerValue checks it.
     */
    private DetailsEditorPageAdapter mPagerAdapter;

    private View createPagerView() {

        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflate.inflate(R.layout.objecteditor_content_dialog, null);

        final ViewPager viewPager = view.findViewById(R.id.pager);

        // The adapter is built in "edit" mode over the master object and its details, and is kept
        // so later updates can reach the current page.
        mPagerAdapter = new DetailsEditorPageAdapter(mContext, mMasterObject, mDetails, "edit");
        mPagerAdapter.setMasterAdapter(mMasterAdapter);
        mPagerAdapter.setDetailsEditorPageAdapterListener(new DetailsEditorPageAdapter.DetailsEditorPageAdapterListener() {
            // The caption argument is not used; the tab at the current position is simply told to
            // redraw and reads its text again from the adapter.
            @Override
            public void updateTabCaption(CharSequence title) {
                FastTabLayout tabLayout = view.findViewById(R.id.pager_tabs);
                tabLayout.notifyItemChanged(mPagerPosition);
            }
        });
        viewPager.setAdapter(mPagerAdapter);

        // The layout's tab strip may be either the material TabLayout or the custom FastTabLayout,
        // so the view is checked by type before linking it to the pager.
        View tabLayout = view.findViewById(R.id.pager_tabs);
        if(tabLayout instanceof TabLayout) {
            ((TabLayout)tabLayout).setupWithViewPager(viewPager);
        }
        else if (tabLayout instanceof FastTabLayout) {
            ((FastTabLayout)tabLayout).setupWithViewPager(viewPager);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored before the delay so the runnable reads the latest position; after two
                // quick swipes, both queued runnables open the editor of the last selected page.
                mPagerPosition = position;

                // The 500 ms delay gives the newly selected page time to be laid out before its
                // default field editor is shown.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPagerAdapter.showDefaultFieldEditor(mPagerPosition);
                    }
                }, 500);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    /**
     * editorType is not read here; the pager is always built in the mode set in createPagerView.
     */
    private void showDialog(String editorType) {
        View view = createPagerView();

        final BaseBottomSheetDialog bottomSheetDialog = new BaseBottomSheetDialog(mContext);

        // Expanding on show, not earlier, because setState needs the sheet frame that exists only
        // once the dialog is displayed.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BaseBottomSheetDialog)dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // The listener is called with which = 0 on every dismiss, whether from the Close button, a
        // back press or a tap outside, so callers treat any close as accepting the changes.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnPositiveButtonClickListenner != null) {
                    mOnPositiveButtonClickListenner.onClick(dialog, 0);
                }
            }
        });
        bottomSheetDialog.setButtonText(R.string.dialog_changes_close_button);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        // Saved after show so isShowing reflects this dialog; a second show replaces the reference
        // with the new one.
        mDialog = bottomSheetDialog;
    }

    public void show(String editorType) {
        showDialog(editorType);
    }

    public int getSplittedCount() {
        return 0;
    }

    public void setOnPositiveButtonClickListenner(DialogInterface.OnClickListener onPositiveButtonClickListenner) {
        mOnPositiveButtonClickListenner = onPositiveButtonClickListenner;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setMasterObject(BZObject masterObject) {
        mMasterObject = masterObject;
    }

    public void setDetails(BZDetails details) {
        mDetails = details;
    }

    public void setMasterAdapter(BZObjectAdapter adapter) {
        mMasterAdapter = adapter;
    }

    /**
     * Returns false before the first show as well as after the dialog is closed.
     */
    public boolean isShowing() {
        boolean isShowing = false;
        if(mDialog != null) {
            isShowing = mDialog.isShowing();
        }
        return isShowing;
    }

    /**
     * The new value always goes to the page currently selected, not to the page that asked for it.
     */
    public void updateSpinnerValue(String fieldName, long newValue) {
        if(mPagerAdapter != null) {
            mPagerAdapter.updateSpinnerValue(mPagerPosition, fieldName, newValue);
        }
    }

}
