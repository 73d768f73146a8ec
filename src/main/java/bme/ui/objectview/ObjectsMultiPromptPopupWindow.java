/*
 * A multi-select variant of the searchable objects popup that adds two buttons to the inherited
 * content view. The clear button unchecks every object but keeps the window open. The done button
 * hands the adapter, with its checked state, to the listener and then dismisses. The layout is
 * spinner_objects_view, and the soft keyboard is not requested when the window opens.
 */
package bme.ui.objectview;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleListAdapter;
import bme.utils.android.BZTheme;

public class ObjectsMultiPromptPopupWindow extends SearchableObjectsPopupWindow {
    private ObjectsMultiPromptPopupWindowListener mObjectsMultiPromptPopupWindowListener;

    @Override
    protected void setupContentView(final Context context, View contentView) {
        super.setupContentView(context, contentView);
        ImageButton imageButton;
        imageButton = (ImageButton) contentView.findViewById(R.id.bn_clear_selection);
        BZTheme.setImage(imageButton, context, R.attr.ic_action_radio_button_unchecked, R.drawable.ic_action_radio_button_unchecked);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecks all objects in the adapter; the window stays open, so the user can pick
                // again.
                getAdapter().setObjectsChecked(false);
            }
        });
        imageButton = (ImageButton) contentView.findViewById(R.id.bn_done);
        BZTheme.setImage(imageButton, context, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; the window is dismissed whether or not one is set, and
                // the checked items are read from the adapter passed to it.
                if (mObjectsMultiPromptPopupWindowListener != null) {
                    mObjectsMultiPromptPopupWindowListener.onReady(getAdapter());
                }
                dismiss();
            }
        });
    }

    public void setObjectsMultiPromptPopupWindowListener(ObjectsMultiPromptPopupWindowListener objectsMultiPromptPopupWindowListener) {
        this.mObjectsMultiPromptPopupWindowListener = objectsMultiPromptPopupWindowListener;
    }

    @Override
    protected int getContentResource() {
        return R.layout.spinner_objects_view;
    }

    @Override
    protected boolean isKeyboardVisibleOnStartWindow() {
        return false;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface ObjectsMultiPromptPopupWindowListener {
        void onReady(BZFlexibleListAdapter adapter);
    }
}
