/*
 * Loads SMS tunes and shows them in a bottom sheet with one pager tab per group. show starts
 * SMSTunesLoader, which builds the pages off the main thread in createViews, then ends the
 * progress dialog and calls showDialog on the main thread. When exchange is allowed, createViews
 * downloads the shared tunes, splits them against local data into updated, new and not-updated
 * groups, and adds the locally backed-up tunes as one more page. The sheet's button saves the
 * checked tunes of each page that has items, may rewrite the backup file, and then notifies the
 * handler and the listener. The loaders, the pager adapter and the button handler all share
 * mViews.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewslist.FlexibleExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.service.share.CountrySMSTunes;
import bme.service.share.ShareablePackageSMSTunes;
import bme.service.share.ShareableRunnable;
import bme.service.share.ShareableSMSTunes;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class SMSTunesImportDialog {
    private Context mContext;
    private Dialog mDialog;
    private List<ExpandablePagerView> mViews;
    private SMSTunesImportDialogOnReadyListener mSMSTunesImportDialogOnReadyListener;
    private ViewsPageAdapter<ExpandablePagerView> mPagerAdapter;
    private ProgressDialogHandler mHandler;

    public SMSTunesImportDialog(@NonNull Context context, ProgressDialogHandler handler){
        super();
        this.mContext = context;
        mHandler = handler;
    }

    /**
     * Adds a page only when the group has entries or ifNotEmpty is false. The caption resource
     * also becomes the view id, so the button handler can tell pages apart, and the caption is
     * formatted with the children count, e.g. a caption with %d and 12 children shows 12.
     */
    private void addView(ArrayList<ExpandablePagerView> views, CountrySMSTunes smsTunes, @StringRes int caption, boolean ifNotEmpty){
        if ((smsTunes.getCount() > 0) || (!ifNotEmpty)) {
            smsTunes.sortByName();
            ExpandablePagerView view = new FlexibleExpandablePagerView(mContext);
            view.setId(caption);
            view.setCaption(String.format(mContext.getString(caption), smsTunes.getChildrenCount()));
            view.instantiateAdapter(smsTunes, "", "");

            views.add(view);
        }
    }

    /**
     * Must run off the main thread because it downloads and reads files. It returns pages in a
     * fixed order: updated, new and not updated when present, then backed up.
     */
    @WorkerThread
    private ArrayList<ExpandablePagerView> createViews(){
        ArrayList<ExpandablePagerView> result = new ArrayList<>();
        CountrySMSTunes sharedTunes = null;

        if (ShareablePackageSMSTunes.isExchangeAllowed(mContext)){
            // The ShareableRunnable runs on its own thread next to the download; nothing here
            // waits for it.
            ShareableRunnable sharedTunesRunnable = new ShareableRunnable(mContext);
            new Thread(sharedTunesRunnable).start();
            sharedTunes = CountrySMSTunes.loadFromWebAddress(CountrySMSTunes.SHAREABLE_SHARE_ADDRESS, CountrySMSTunes.SHAREABLE_FILENAME);
        }
        // sharedTunes stays null when exchange is not allowed or the load returns null.
        // synchronize fills the three empty sets passed to it.
        if (sharedTunes != null){
            CountrySMSTunes updatedTunes = new CountrySMSTunes();
            CountrySMSTunes newTunes = new CountrySMSTunes();
            CountrySMSTunes notUpdated = new CountrySMSTunes();
            sharedTunes.synchronize(mContext, updatedTunes, newTunes, notUpdated);
            addView(result, updatedTunes, R.string.dialog_smstunes_import_updated, true);
            addView(result, newTunes, R.string.dialog_smstunes_import_new, true);
            addView(result, notUpdated, R.string.dialog_smstunes_import_not_updated, true);
        }
        // When no group has entries, an empty new-tunes page is added anyway (ifNotEmpty false),
        // and its retry callback shows the progress dialog and rebuilds every page through
        // SMSTunesReLoader.
        if (result.isEmpty()){
                CountrySMSTunes newTunes = new CountrySMSTunes();
            addView(result, newTunes, R.string.dialog_smstunes_import_new, false);
            newTunes.setCountrySMSTunesListener(new CountrySMSTunes.CountrySMSTunesListener() {
                @Override
                public void onActionRetryContent() {
                    if (mHandler != null)
                        mHandler.startProgressDialog();
                    new SMSTunesReLoader().execute();
                }
            });
        }

        // The backup page is added after the fallback check, so a download with no results still
        // yields the empty new page plus the backup page.
        CountrySMSTunes backupedTunes = CountrySMSTunes.loadFromFile(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
        if (backupedTunes != null) {
            addView(result, backupedTunes, R.string.dialog_smstunes_import_backuped, true);
        }

        return result;
    }

    /**
     * Wraps mViews in the adapter kept in mPagerAdapter, which SMSTunesReLoader later refills. The
     * tabs are linked only when the layout's pager_tabs view is a TabLayout.
     */
    private View createPagerView(){
        mPagerAdapter = new ViewsPageAdapter<>(mViews);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = inflater.inflate(R.layout.viewpager_layout_dialog, null, false);
        ViewPager viewPager = (ViewPager) result.findViewById(R.id.pager);
        viewPager.setAdapter(mPagerAdapter);

        View pagerTabs = result.findViewById(R.id.pager_tabs);
        if (pagerTabs instanceof TabLayout){
            TabLayout tabLayout = (TabLayout) pagerTabs;
            tabLayout.setupWithViewPager(viewPager);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        return result;
    }

    private void showDialog(int caption){
        // A new sheet is created on each call; it opens fully expanded once shown.
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(mContext);
        dialog.setTitle(caption);
        View contentView = createPagerView();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((BaseBottomSheetDialog) dialogInterface).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each page with items is saved as checked rows in the database. The converted
                // copy from the updated page and the tunes from the backup page are kept for the
                // backup step below.
                ShareableSMSTunes smsTunesBackup = null;
                CountrySMSTunes backupedTunes = null;
                for (ExpandablePagerView pagerView : mViews){
                    IExpandableAdapter adapter = pagerView.getAdapter();
                    if (adapter != null) {
                        CountrySMSTunes smsTunes = (CountrySMSTunes) adapter.getExpandableItems();
                        if (smsTunes != null) {
                            DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
                            ShareableSMSTunes shareableSMSTunes = smsTunes.convertToShareableSMSTunes(true, false);
                            shareableSMSTunes.saveChecked(databaseHelper);
                            if (pagerView.getId() == R.string.dialog_smstunes_import_updated){
                                smsTunesBackup = shareableSMSTunes;
                            } else
                            if (pagerView.getId() == R.string.dialog_smstunes_import_backuped){
                                backupedTunes = smsTunes;
                            }
                        }
                    }
                }

                // Updated tunes become the new backup, merged with the previously backed up ones
                if (smsTunesBackup != null) {
                    // The updated set is prepared with prepareForBackup, the previous backup's
                    // entries are added through addUnique, and the result is written to the same
                    // file name and directory that createViews reads; with no updated page, the
                    // file is left unchanged.
                    smsTunesBackup.prepareForBackup(true);
                    if (backupedTunes != null)
                        smsTunesBackup.addUnique(backupedTunes.convertToShareableSMSTunes(false, false));
                    smsTunesBackup.saveToXMLFile(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME);
                }
                if (mHandler != null) {
                    // The toast and refresh are queued on the handler, so they run after this
                    // click returns.
                    mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_TOAST, R.string.successfully_done).sendToTarget();
                    mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_REFRESH, 0).sendToTarget();
                }
                if (mSMSTunesImportDialogOnReadyListener != null){
                    mSMSTunesImportDialogOnReadyListener.onReady(SMSTunesImportDialog.this);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Nothing appears until loading finishes; the loader then posts PROGRESS_END, closing any
     * progress dialog the handler shows.
     */
    public void show(int caption){
        new SMSTunesLoader(caption).execute();
    }

    public void setSMSTunesImportDialogOnReadyListener(SMSTunesImportDialogOnReadyListener smsTunesImportDialogOnReadyListener) {
        this.mSMSTunesImportDialogOnReadyListener = smsTunesImportDialogOnReadyListener;
    }

    public interface SMSTunesImportDialogOnReadyListener{
        void onReady(SMSTunesImportDialog dialog);
    }

    /**
     * doInBackground only assigns mViews; all UI work happens in onPostExecute on the main thread.
     */
    private class SMSTunesLoader extends AsyncTask<Void, Void, Void>{

        private int mCaption;

        public SMSTunesLoader(@StringRes int caption){
            mCaption = caption;

        }
        @Override
        protected void onPostExecute(Void aVoid) {
            mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
            showDialog(mCaption);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mViews = createViews();
            return null;
        }
    }

    /**
     * Rebuilds mViews and pushes them into the existing pager adapter rather than opening a new
     * sheet, so it relies on mPagerAdapter having been set by createPagerView.
     */
    private class SMSTunesReLoader extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPostExecute(Void aVoid) {
            mHandler.obtainMessage(ProgressDialogHandler.PROGRESS_END, 0).sendToTarget();
            mPagerAdapter.setViews(mViews);
            mPagerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mViews = createViews();
            return null;
        }
    }
}
