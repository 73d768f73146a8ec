/*
 * Editor view that inflates the dialog content layout instead of the base editor content.
 */
package bme.activity.adapters;

import android.content.Context;

import biz.velrilix.budgetlib.R;

public class ObjectEditorDialogView extends ObjectEditorView {
    public ObjectEditorDialogView(Context context) {
        super(context);
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.objecteditor_content_dialog_view;
    }
}
