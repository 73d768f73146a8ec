/*
 * Builds a paste setting from the clipboard and the given filters, then shows it in an editor
 * inside an expanded bottom sheet. The sheet's button parses a transaction from that setting. The
 * editor uses field preferences saved for the setting, or defaults taken from the setting itself.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ObjectEditorView;
import bme.database.filter.BZFilters;
import bme.database.nosqlobjects.PasteFromClipboardSetting;
import bme.database.sqlbase.BZFieldPreferences;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class PasteFromClipboardDialog {
    private final BZFilters mFilters;
    private final Context mContext;


    public PasteFromClipboardDialog(Context context, BZFilters filters) {
        mContext = context;
        mFilters = filters;
    }

    public void show() {
        final PasteFromClipboardSetting pasteFromClipboardSetting = new PasteFromClipboardSetting();
        // Clipboard parsing happens before the editor is built, so the editor opens with the
        // values that were read.
        pasteFromClipboardSetting.parseSettingFromClipboard(mContext, mFilters);

        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog (mContext);
        dialog.setTitle(R.string.dialog_paste_from_clipboard);

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BZFieldPreferences fieldPreferences = new BZFieldPreferences();
        // Uses saved field preferences when present, and otherwise derives defaults from the
        // setting.
        if (!fieldPreferences.readFromPreferences(mContext,pasteFromClipboardSetting)) {
            fieldPreferences.setObject(mContext,pasteFromClipboardSetting);
        }
        final ObjectEditorView objectEditorView = new ObjectEditorView(mContext);
        objectEditorView.setObject(mContext,pasteFromClipboardSetting, "",null,null);
        // The view must be created here because its result is passed to `setContentView` below.
        objectEditorView.createView(inflater, null, null, fieldPreferences);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BaseBottomSheetDialog) dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting the user edited in the sheet is the one parsed into a transaction.
                pasteFromClipboardSetting.parseTransaction(mContext);
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(objectEditorView.getView());
        dialog.show();
    }
}
