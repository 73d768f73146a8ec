/*
 * A spinner-style view that shows one named database object as icon and text, opens a
 * single-choice popup of objects of the same list class on click, and opens the object editor on
 * long click. The held object mObject is changed in place: a selection copies the picked object
 * into it, and updateValue and refreshValue reload it by ID from the database before redrawing the
 * text. An optional prepare-popup listener supplies parent filters to both the popup and the
 * editor intent, and can adjust the loaded list before the adapter is built. setObject must be
 * called with a non-null object before the popup, getListClassName or the update methods are used.
 */
package bme.ui.objectview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObject;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;
import bme.ui.spinner.TextIconViewSpinner;
import bme.ui.view.BZAppColors;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ObjectSpinner extends TextIconViewSpinner {
    /**
     * Called after the editor intent is filled with filters and before it starts, so it can add
     * extras to that intent.
     */
    private SpinnerListener mMultiSpinnerListener;
    /**
     * The view id and name are put into the editor intent only when it is started for a result
     * from an Activity.
     */
    private int mViewId;
    private String mViewName;
    private BZNamedObject mObject;
    private boolean mCanClear = false;
    private CharSequence mCaption;
    /**
     * Used when the object has no ID or its own icon is empty.
     */
    private String mFixedIcon;
    /**
     * Shown when the object is null or has an ID of zero or below; without it the text is empty.
     */
    private String mDefaultText;
    private ContextListener mContextListener;
    private ObjectSpinnerOnPreparePopupListener mObjectSpinnerOnPreparePopupListener;
    private ObjectSpinnerOnItemSelectedListener mOnItemSelectedListener;
    /**
     * Tree objects flagged as parents can be picked only when this is true.
     */
    private boolean mParentSelectable;
    private boolean mUsePersistentPopupObjects;
    /**
     * Copy of the first loaded popup list, kept and reused by later popups while persistence is
     * on; null until that first load.
     */
    private BZNamedObjects mPersistentPopupObjects;

    public ObjectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public ObjectSpinner(Context context, AttributeSet attrs, int textViewId) {
        super(context, attrs, textViewId);
        initializeListeners();
    }

    public void setObject(BZNamedObject object) {
        mObject = object;
        setText(object);
    }

    /**
     * Picks one of three displays: an unset object (ID <= 0) gets the fixed icon with the default
     * text, an icon object gets its own icon and colour with its long name, and any other object
     * gets only its long name. For example, an object with ID 0 and default text "None" shows the
     * fixed icon next to "None".
     */
    public void setText(BZNamedObject object) {
        if (object != null) {
            if (object.getID() <= 0l) {
                if (this.mDefaultText != null) {
                    setIconText(mFixedIcon, 0, 0, this.mDefaultText);
                } else {
                    setIconText(mFixedIcon, 0, 0, "");
                }
            } else {
                if (BZIconObject.class.isAssignableFrom(object.getClass())) {
                    String icon = object.getIcon();
                    if ((icon == null) || icon.isEmpty()) {
                        // The fixed icon is a fallback only; an object's own non-empty icon always
                        // wins.
                        if ((this.mFixedIcon != null) && !this.mFixedIcon.isEmpty()) {
                            icon = this.mFixedIcon;
                        }
                    }
                    setIconText(icon, object.getIconColor(), 0, object.getLongName(getRootContext()));
                } else {
                    setText(object.getLongName(getRootContext()));
                }
            }
        } else if (this.mDefaultText != null) {
            setText(mDefaultText);
        } else {
            setText("");
        }
    }

    public String getListClassName() {
        return this.mObject.getListClassName();
    }

    /**
     * Click opens the selection popup, long click opens the editor of the current object.
     */
    private void initializeListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, 0, 0);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                editObject(mObject);
                return true;
            }
        });
    }

    /**
     * Lets the context listener choose the context that starts the editor; without a listener the
     * root context is used.
     */
    public Context getActualContext() {
        if (mContextListener != null) {
            return mContextListener.onGetActualContext();
        } else {
            return getRootContext();
        }
    }

    /**
     * Returns false and starts nothing for a null object or one not yet saved (ID <= 0); otherwise
     * passes the class name, ID and edit mode to ObjectEditorActivity.
     */
    private boolean editObject(BZObject object) {
        if ((object == null) || (object.getID() <= 0)) {
            return false;
        }
        Context context = getActualContext();
        final Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", object.getClass().getName());
        intent.putExtra("objectID", object.getID());
        intent.putExtra("activityID", "edit");
        // Any context other than a PermissionableActivity or another Activity gets NEW_TASK.
        // Android requires this flag when starting an activity from a non-Activity context.
        if (!PermissionableActivity.class.isAssignableFrom(context.getClass())
                && !Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Distinct filters are copied too, so the editor gets the same parent restrictions as the
        // popup list.
        BZFilters filters = this.getCommonFilters(true);
        if (filters != null) {
            intent.putExtra("parentFilters", filters);
        }
        if (mMultiSpinnerListener != null) {
            mMultiSpinnerListener.onEditObject(intent, filters);
        }
        // Only an Activity context can receive a result; the REQUEST_REFRESH_SPINNER code plus the
        // view name and id let the caller find which spinner to refresh. Other contexts start the
        // editor without a result.
        if (Activity.class.isAssignableFrom(context.getClass())) {
            intent.putExtra("viewName", this.mViewName);
            intent.putExtra("viewSpinnerId", mViewId);
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity) context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        } else {
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Always returns a new, non-null filter set, empty when there is no prepare-popup listener.
     * Default values from the current parent filters are copied first, then those from the
     * original parent filters; the distinct filter is copied only when copyDistinct is true.
     */
    public BZFilters getCommonFilters(boolean copyDistinct) {
        BZFilters filters = new BZFilters();
        if (mObjectSpinnerOnPreparePopupListener != null) {
            BZFilters parentFilters = mObjectSpinnerOnPreparePopupListener.onSetParentFilters();
            if (parentFilters != null) {
                if (copyDistinct){
                    filters.copyDistinctFilterFrom(parentFilters);
                }
                filters.copyDefaultValuesFrom(parentFilters);
            }
        }
        if (mObjectSpinnerOnPreparePopupListener != null) {
            BZFilters originalParentFilters = mObjectSpinnerOnPreparePopupListener.onGetOriginalParentFilters();
            if (originalParentFilters != null) {
                filters.copyDefaultValuesFrom(originalParentFilters);
            }
        }
        return filters;
    }

    /**
     * Asks for confirmation before an archived object is selected; Yes goes through selectObject,
     * No only closes the dialog and leaves the popup open.
     */
    protected void selectArchivedObject(final ObjectsSinglePromptPopupWindow popupWindow, final BZNamedObject object) {
        String message = getContext().getString(R.string.dialog_confirm_archived_item_selected, object.getName());
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(R.string.dialog_confirm);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectObject(popupWindow, object);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A tree object flagged as parent is ignored unless parents are selectable; in that case the
     * popup stays open and nothing changes.
     */
    protected void selectObject(ObjectsSinglePromptPopupWindow popupWindow, BZNamedObject object) {
        boolean isParent = false;
        if (BZTreeObject.class.isAssignableFrom(object.getClass())) {
            isParent = ((BZTreeObject) object).getIsParent();
        }
        if (!isParent || (mParentSelectable && isParent)) {
            // mObject is updated through copyAsNamedObject rather than reassigned, so the
            // reference returned by getObject stays the same.
            mObject.copyAsNamedObject(object);
            setText(object);
            popupWindow.dismiss();
            if (ObjectSpinner.this.mOnItemSelectedListener != null) {
                ObjectSpinner.this.mOnItemSelectedListener.onItemSelected(ObjectSpinner.this, object);
            }
        }
    }

    /**
     * Builds a new popup on every call; the persistent list, parent filters and list class are set
     * before showPopup, so the popup has them when it loads.
     */
    private void showPopup(View anchorView, int xOfs, int yOfs) {
        hideKeyboard(getRootContext(), anchorView);
        final ObjectsSinglePromptPopupWindow popupWindow = new ObjectsSinglePromptPopupWindow();
        popupWindow.setObjectSpinner(this);
        popupWindow.setCanClear(mCanClear);
        popupWindow.setCaption(mCaption);
        if (this.mUsePersistentPopupObjects) {
            // On the first popup the cache is still null; it is filled in onAdapterInitialized.
            popupWindow.setObjects(this.mPersistentPopupObjects);
        }
        if (mObjectSpinnerOnPreparePopupListener != null) {
            BZFilters parentFilters = mObjectSpinnerOnPreparePopupListener.onSetParentFilters();
            popupWindow.setParentFilters(parentFilters);
        }
        popupWindow.setListClassName(mObject.getListClassName());
        popupWindow.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                if (object.getArchived()) {
                    selectArchivedObject(popupWindow, object);
                } else {
                    selectObject(popupWindow, object);
                }
                // Returns false from both click handlers.
                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                // Long click edits a list item only when the popup is not read-only.
                if (!popupWindow.isReadOnly()) {
                    editObject(object);
                }
                return false;
            }
        });
        popupWindow.setObjectsPopupWindowListener(new ObjectsPopupWindow.ObjectsPopupWindowListener() {
            @Override
            public void beforeAdapterInitialized(BZNamedObjects objects) {
                if (mObjectSpinnerOnPreparePopupListener != null) {
                    mObjectSpinnerOnPreparePopupListener.onPreparePopupAdapter(objects);
                }
                // All checks are cleared after the listener runs, so later only the entry matching
                // the current object is checked.
                objects.setObjectsChecked(false);
            }

            @Override
            public void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects) {
                // The copy is taken only on the first load, so later popups show that first list.
                if (mUsePersistentPopupObjects && (mPersistentPopupObjects == null)) {
                    mPersistentPopupObjects = (BZNamedObjects) objects.makeCopy();
                    popupWindow.setObjects(mPersistentPopupObjects);
                }
                // Looks up the list entry with the same ID and class as the current object;
                // nothing is checked or scrolled if it is absent.
                final BZObject object = objects.getObjectByID(mObject.getID(), mObject.getClass());
                if (object != null) {
                    // A read-only current object pushes its values onto the list entry; otherwise
                    // the current object is re-read from the database by its ID.
                    if (mObject.isReadOnly()) {
                        object.copyAsNamedObject(mObject);
                    } else {
                        mObject.selectID(adapter.getDatabaseHelper(), mObject.getID(), false);
                    }
                    object.setChecked(true);
                    if (!mObject.isEmpty()) {
                        RecyclerView recycleView = adapter.getRecyclerView();
                        int position = adapter.getGlobalPositionOf(object);
                        // With sections shown, the position is moved back by one, so the item just
                        // above is also brought into view; position 5 becomes 4, while 0 stays 0.
                        if (objects.isSectionsSupportedForFlexAdapter(BZNamedObjects.QUERY_DROPDOWN)) {
                            if (position > 0) {
                                position--;
                            }
                        }
                        int itemsCount = adapter.getItemCount();
                        int selectedPosition = position;
                        // Posted with a 150 ms delay on the RecyclerView, so the scroll runs after
                        // this callback returns; the layout manager must be a
                        // BZSmoothScrollLinearLayoutManager for the cast.
                        recycleView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps the position into the list range: with 3 items, position
                                // 7 scrolls to 2 and position -1 scrolls to 0.
                                int pos = Math.min(Math.max(0, selectedPosition), itemsCount - 1);
                                ((BZSmoothScrollLinearLayoutManager) recycleView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
                            }
                        }, 150);
                    }
                }
            }
        });
        popupWindow.showPopup(getRootContext(), anchorView, xOfs, yOfs);
    }

    public void setViewName(String viewName) {
        this.mViewName = viewName;
    }

    public void setViewId(int viewId) {
        this.mViewId = viewId;
    }

    public void setOnItemSelectedListener(ObjectSpinnerOnItemSelectedListener listener) {
        this.mOnItemSelectedListener = listener;
    }

    public SpinnerListener getMultiSpinnerListener() {
        return mMultiSpinnerListener;
    }

    public void setMultiSpinnerListener(SpinnerListener listener) {
        this.mMultiSpinnerListener = listener;
    }

    public ObjectSpinnerOnPreparePopupListener getObjectSpinnerOnPreparePopupListener() {
        return mObjectSpinnerOnPreparePopupListener;
    }

    public void setObjectSpinnerOnPreparePopupListener(ObjectSpinnerOnPreparePopupListener onPreparePopupListener) {
        this.mObjectSpinnerOnPreparePopupListener = onPreparePopupListener;
    }

    public BZNamedObject getObject() {
        return mObject;
    }

    public void setContextListener(ContextListener listener) {
        this.mContextListener = listener;
    }

    public String getViewName() {
        return mViewName;
    }

    public int getViewId() {
        return mViewId;
    }

    /**
     * onSetParentFilters feeds both the popup and the editor, while onGetOriginalParentFilters is
     * read only by getCommonFilters for editor default values.
     */
    public interface ObjectSpinnerOnPreparePopupListener {
        void onPreparePopupAdapter(BZNamedObjects objects);

        BZFilters onSetParentFilters();

        BZFilters onGetOriginalParentFilters();
    }

    public interface ObjectSpinnerOnItemSelectedListener {
        /**
         * The spinner argument is null when the call comes from updateValue rather than from a
         * selection in the popup.
         */
        void onItemSelected(ObjectSpinner objectSpinner, BZNamedObject object);
    }

    /**
     * A value of zero or below falls back to the current ID when that ID is nonzero: value 0 with
     * current ID 12 reloads 12. With a current ID of 0, the value is passed on unchanged.
     */
    public void updateValue(DatabaseHelper dbHelper, long value) {
        if ((value <= 0) && (mObject.getID() != 0l)) {
            value = mObject.getID();
        }
        mObject.selectID(dbHelper, value);
        setText(mObject);
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(null, mObject);
        }
    }

    /**
     * Reloads the same ID and redraws the text without notifying the item-selected listener.
     */
    public void refreshValue(DatabaseHelper dbHelper) {
        mObject.selectID(dbHelper, mObject.getID());
        setText(mObject);
    }

    public void setFixedIcon(String icon) {
        mFixedIcon = icon;
    }

    public void setDefaultText(String text) {
        this.mDefaultText = text;
    }

    public void setDefaultText(int resId) {
        // The resource string is resolved once here, not on each redraw.
        this.mDefaultText = getRootContext().getString(resId);
    }

    public void setCanClear(boolean canClear) {
        this.mCanClear = canClear;
    }

    public void setCaption(CharSequence caption) {
        this.mCaption = caption;
    }

    public void setParentSelectable(boolean b) {
        this.mParentSelectable = b;
    }

    public void setUsePersistedPopupObjects(boolean b) {
        this.mUsePersistentPopupObjects = b;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            this.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        } else {
            this.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }
    }
}
