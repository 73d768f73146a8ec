/*
 * Adds new, edit, open-list and clear buttons to the object list popup for a single-choice prompt
 * tied to the view in mView. Each button first dismisses the popup, then either opens
 * ObjectEditorActivity, opens a list activity, or reports a cleared choice to the click listener.
 * Intents carry the object's class name and ID and the view's common filters, and the view's
 * SpinnerListener may change each intent before it is started. Button visibility is set in order:
 * read-only hides new and edit, mCanClear hides clear, then updateSinglePromptMenuButtons adjusts
 * for the current object's ID.
 */
package bme.ui.objectview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.utils.android.BZTheme;

public class ObjectsSinglePromptPopupWindow extends ActionableObjectsPopupWindow {

    /**
     * False unless setCanClear is called, and only then can the clear button appear.
     */
    private boolean mCanClear;

    @Override
    protected void setupContentView(final Context context, View popupView) {
        // The base setup must run first so the adapter exists when isReadOnly consults it below.
        super.setupContentView(context, popupView);

        final ImageButton bnNew =  popupView.findViewById(R.id.bn_new);
        BZTheme.setImage(bnNew, context, R.attr.ic_action_content_add, R.drawable.ic_action_content_add);

        bnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectsSinglePromptPopupWindow.this.dismiss();
                ObjectsSinglePromptPopupWindow.this.newObject();
            }
        });

        final ImageButton bnEdit =  popupView.findViewById(R.id.bn_edit);
        BZTheme.setImage(bnEdit, context, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
        bnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectsSinglePromptPopupWindow.this.dismiss();
                ObjectsSinglePromptPopupWindow.this.editObject();
            }
        });

        final ImageButton bnOpen =  popupView.findViewById(R.id.bn_open);
        BZTheme.setImage(bnOpen, context, R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);
        bnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectsSinglePromptPopupWindow.this.dismiss();
                ObjectsSinglePromptPopupWindow.this.listObject();
            }
        });

        final ImageButton bnUndo =  popupView.findViewById(R.id.bn_undo);
        BZTheme.setImage(bnUndo, context, R.attr.ic_action_radio_button_unchecked, R.drawable.ic_action_radio_button_unchecked);
        bnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectsSinglePromptPopupWindow.this.dismiss();
                // Clearing sends a new BZNamedObject with ID -1 to the click listener instead of a
                // real list item. Nothing is sent if no listener is set.
                if (mOnListItemClickListener != null) {
                    BZNamedObject obj = new BZNamedObject();
                    obj.setID(-1);
                    mOnListItemClickListener.onClick(bnUndo, obj);
                }
            }
        });

        if (isReadOnly()) {
            bnNew.setVisibility(View.GONE);
            bnEdit.setVisibility(View.GONE);
        }
        if (!mCanClear) {
            bnUndo.setVisibility(View.GONE);
        }
        updateSinglePromptMenuButtons(bnEdit, bnUndo);
    }

    /**
     * Does nothing when mView is null. Example: ID 0 on an editable list hides edit. ID 5 with
     * mCanClear set shows clear, and on an editable list also shows edit.
     */
    private void updateSinglePromptMenuButtons(ImageButton bnEdit, ImageButton bnReset) {
        if (mView != null) {
            if (mView.getObject().getID() <= 0) {
                if (!isReadOnly()) {
                    if (bnEdit != null) {
                        bnEdit.setVisibility(View.GONE);
                    }
                }
            } else {
                if (mCanClear) {
                    if (bnReset != null) {
                        bnReset.setVisibility(View.VISIBLE);
                    }
                }
                if (!isReadOnly()) {
                    if (bnEdit != null) {
                        bnEdit.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Requires the popup to be shown, so the adapter exists, and the ID to be present in the
     * adapter's objects.
     */
    public void setChecked(BZNamedObject aObject) {
        getAdapter().getObjects().getObjectByID(aObject.getID()).setChecked(true);
    }

    /**
     * Opens the editor for a new object (objectID -1L) of the view's object class, seeding the
     * mName default in the filters with the current search text.
     */
    public void newObject() {
        Context context = mView.getActualContext();
        // Build intent to start new activity
        Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", mView.getObject().getClass().getName());
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");

        // Any context that is not an Activity gets NEW_TASK. Android needs this flag
        // to start an activity from a non-activity context.
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BZFilters filters = mView.getCommonFilters(true);

        if (filters != null) {
            // The search text becomes a default only when the view supplies filters; otherwise no
            // parentFilters extra is sent.
            filters.addDefaultValue("mName", getSearchedText(), true);
            intent.putExtra("parentFilters", filters);
        }

        // The SpinnerListener gets the last say over the intent and filters before launch.
        SpinnerListener multiSpinnerListener = mView.getMultiSpinnerListener();
        if (multiSpinnerListener != null) {
            multiSpinnerListener.onNewObject(intent, filters);
        }

        // From an Activity the editor is started for a result with REQUEST_REFRESH_SPINNER, and
        // the view name and id are sent with it. Other contexts start it without a result.
        if (Activity.class.isAssignableFrom(context.getClass())) {
            intent.putExtra("viewName", mView.getViewName());
            intent.putExtra("viewSpinnerId", mView.getViewId());
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity)context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Same flow as newObject, but passes the current object's ID and adds no default name to the
     * filters.
     */
    public void editObject() {
        Context context = mView.getActualContext();
        // Build intent to start new activity
        Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", mView.getObject().getClass().getName());
        intent.putExtra("objectID", mView.getObject().getID());
        intent.putExtra("activityID", "edit");
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        BZFilters filters = mView.getCommonFilters(true);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }

        SpinnerListener multiSpinnerListener = mView.getMultiSpinnerListener();
        if (multiSpinnerListener != null) {
            multiSpinnerListener.onEditObject(intent, filters);
        }

        if (Activity.class.isAssignableFrom(context.getClass())) {
            intent.putExtra("viewName", mView.getViewName());
            intent.putExtra("viewSpinnerId", mView.getViewId());
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity)context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The object may fill the intent itself through setupListIntent. If that returns false,
     * RangedReferenceActivity is used with the object's list class name.
     */
    public void listObject() {
        Context context = mView.getActualContext();
        BZObject object = mView.getObject();
        Intent intent = new Intent();
        if(!object.setupListIntent(intent, context)) {
            intent.setClass(context, RangedReferenceActivity.class);
            intent.putExtra("className", object.getListClassName());
        }

        BZFilters filters = mView.getCommonFilters(false);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }
        // Unlike the editor launches, the check here is against PermissionableActivity, so an
        // Activity of any other type also gets NEW_TASK.
        if (!PermissionableActivity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        SpinnerListener multiSpinnerListener = mView.getMultiSpinnerListener();
        if (multiSpinnerListener != null) {
            multiSpinnerListener.onListObjects(intent, filters);
        }

        context.startActivity(intent);
    }

    public void setCanClear(boolean value) {
        mCanClear = value;
    }

    /**
     * Uses the same layout as the base popup, so the button ids looked up in setupContentView must
     * exist in spinner_object_view.
     */
    @Override
    protected int getContentResource() {
        return R.layout.spinner_object_view;
    }

}
