/*
 * A file picker shown in a bottom sheet that lists one directory at a time from a FileItems list
 * through a flexible list adapter. selectFile loads the starting directory filtered by extension,
 * builds the sheet and wires the list: tapping a folder reloads the same list in place, tapping a
 * file hands it to the result callback and closes the sheet. Subclasses can swap the layout and
 * add views through two protected hooks.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.virtualobjects.FileItem;
import bme.database.virtualobjects.FileItems;
import bme.ui.spinner.PopupWindowHelper;
import bme.utils.io.BZFiles;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;

public class FileOpenDialog {
    /**
     * The item list and adapter are created once in the constructor and reused by every selectFile
     * call and every folder change.
     */
    private Context mContext;
    private FileItems mFileItems;
    private BZFlexibleListAdapter mAdapter;

    /**
     * Kept so that browsing into subfolders applies the same filter as the first directory.
     */
    String mExtension;

    private static String ICON_FOLDER_ClOSED = "\uf114";
    private static String ICON_FOLDER_OPENED = "\uf115";

    private File mCurrentDir;

    private BaseBottomSheetDialog mDialog;

    FileOpenDialogResult mFileOpenDialogResult;

    public FileOpenDialog(Context context) {
        mContext = context;

        mFileItems = new FileItems();
        mAdapter = new BZFlexibleListAdapter(mContext, mFileItems, "", "");
    }

    public void selectFile(int resourceTileId, String dirName, String fileExt) {
        selectFile(mContext.getResources().getString(resourceTileId), dirName, fileExt);
    }

    public void selectFile(String title, String dirName, String ext) {

        mExtension = ext;
        // dirName is resolved to a directory by BZFiles, relative to this context.
        mCurrentDir = BZFiles.getDir(mContext, dirName);

        mFileItems.loadFiles(mContext, mCurrentDir, mExtension);
        mAdapter.updateDataSet();

        BaseBottomSheetDialog bottomSheetDialog = new BaseBottomSheetDialog(mContext);
        bottomSheetDialog.setTitle(title);

        // Any layout returned here must contain a view with android.R.id.list, which is looked up
        // below.
        int layout = getDialogViewResourceId();

        View view = View.inflate(mContext, layout, null);

        setupDialogView(view);

        View listView = view.findViewById(android.R.id.list);
        // A minimum height keeps the sheet from shrinking when a folder has few or no entries.
        listView.setMinimumHeight(PopupWindowHelper.getRecycleViewDialogScreenHeight(mContext));

        mAdapter.setupListView(view, listView, new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {

                FileItem fileItem = (FileItem)object;

                if (fileItem.isDirectory() == true) {
                    // The folder's contents replace the list inside the same sheet; no new dialog
                    // is opened.
                    mFileItems.loadFiles(mContext, fileItem, mExtension);
                    mAdapter.updateDataSet();
                }
                else {

                    // With no result callback set, tapping a file does nothing and the sheet stays
                    // open.
                    if (mFileOpenDialogResult != null) {
                        mFileOpenDialogResult.onSelect(FileOpenDialog.this, fileItem.getFile());
                        // mDialog is read at click time, after selectFile has stored it, so it
                        // refers to this sheet.
                        mDialog.dismiss();
                    }

                }

                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                return false;
            }

        }, new BZAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged(BZObject object, boolean isChecked) {
                // пока ничего
            }
        });

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BaseBottomSheetDialog)dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The sheet's single button is relabelled Cancel and only closes the sheet without calling
        // the result callback.
        bottomSheetDialog.setButtonText(android.R.string.cancel);
        bottomSheetDialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        // сохраняем диалог
        mDialog = bottomSheetDialog;

    }

    protected int getDialogViewResourceId() {
        return R.layout.recycle_list_view;
    }

    /**
     * Empty hook for subclasses to fill extra views in a custom layout before the list is wired
     * up.
     */
    protected void setupDialogView(View view) {
    }

    public void setFileOpenDialogResult(FileOpenDialogResult result) {
        mFileOpenDialogResult = result;
    }

    public interface FileOpenDialogResult {
        void onSelect(FileOpenDialog dialog, File file);
    }

}
