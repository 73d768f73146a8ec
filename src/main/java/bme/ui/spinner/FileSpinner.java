/*
 * A text field that, when clicked, opens a file chooser filtered by the current extension and then
 * shows the chosen file's path. Before opening, it asks the FileSpinnerOnReadyListener whether
 * permission is held. If permission is missing, it stores a PermissionListener, and the host must
 * trigger it by forwarding onRequestPermissionsResult. The chooser then opens only when the first
 * result is granted. A selection stores the File and reports it through onReady.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

import bme.activity.dialogs.FileOpenDialog;

import java.io.File;

public class FileSpinner  extends TextViewSpinner {

    /**
     * The format is lowercased and prefixed with a dot for the chooser, so "CSV" becomes ".csv".
     */
    private String mFileFormat = "CSV";

    protected PermissionListener mPermissionListener;

    public FileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    private void initializeListeners() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
            }
        });
    }

    private FileSpinnerOnReadyListener mFileSpinnerOnReadyListener;

    private void showPopup(final View parent) {
        // Without a listener, no permission check is made and the chooser opens at once.
        if (mFileSpinnerOnReadyListener != null) {
            if (mFileSpinnerOnReadyListener.onRequirePermission(this)) {
                showPopupPermissionGranted(parent);
            } else {
                // Each click that lacks permission replaces any pending listener, so only the
                // latest request can open the chooser.
                mPermissionListener = new PermissionListener(){

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            showPopupPermissionGranted(parent);
                        }
                    }
                };
            }
        } else {
            showPopupPermissionGranted(parent);
        }
    }

    private void showPopupPermissionGranted(View parent) {
        FileOpenDialog dlgFileOpen = new FileOpenDialog(getContext());
        dlgFileOpen.setFileOpenDialogResult( new FileOpenDialog.FileOpenDialogResult(){

            @Override
            public void onSelect(FileOpenDialog dlg, File file) {
                setText(file);
                if (mFileSpinnerOnReadyListener != null) {
                    mFileSpinnerOnReadyListener.onReady(FileSpinner.this, file);
                }
            }
        });
        // The chooser receives the title set through setTitle, an empty second argument and the
        // dotted, lowercased extension.
        dlgFileOpen.selectFile(mTitle,"", "." + mFileFormat.toLowerCase());
    }

    private File mFile;

    /**
     * A null file clears the stored File but leaves the old path text in place.
     */
    private void setText(File file) {
        if (file != null) {
            setText(file.getAbsolutePath());
        }
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public void setFileSpinnerOnReadyListener(FileSpinnerOnReadyListener fileSpinnerOnReadyListener) {
        this.mFileSpinnerOnReadyListener = fileSpinnerOnReadyListener;
    }

    public void setFileFormat(String fileFormat) {
        mFileFormat = fileFormat;
    }

    public interface FileSpinnerOnReadyListener {
        void onReady(FileSpinner parent, File file);

        boolean onRequirePermission(FileSpinner parent);
    }

    private String mTitle;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The pending listener is cleared after one delivery, so a later result does nothing
            // unless a new click stores a new listener.
            mPermissionListener = null;
        }
    }
}
