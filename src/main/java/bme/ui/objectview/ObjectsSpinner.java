/*
 * Shows a multi-selection of database objects as removable chips and lets the user change it
 * through a checkable popup list. The selection lives in the held BZNamedObject as an ID string.
 * setChips queries the object's list class with that string and builds one chip per loaded row.
 * The popup's onReady and each chip's close icon write new IDs back to that object and then notify
 * the items-selected listener. A click on the group opens the popup, and a long click opens the
 * editor for the held object. setDatabaseHelper has to come before setObject or setChips, since
 * the query and the chip labels both use the helper.
 */
package bme.ui.objectview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCodedObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;
import bme.ui.chipgroup.BaseChipGroup;
import bme.ui.chipgroup.ObjectChip;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public class ObjectsSpinner extends BaseChipGroup {
    /**
     * Used as a prefix on the raw ID string to form the query condition when the object has no
     * persisted IDs, in place of an SQL IN clause.
     */
    public static final String IDS_PREFIX = "#IDS#";
    /**
     * Holds the current selection. setChips and the popup read its IDs, while updateObjectIDs and
     * the popup's onReady rewrite them.
     */
    private BZNamedObject mObject;
    private String mViewName;
    private int mViewId;
    private ObjectSpinnerOnItemsSelectedListener mOnItemsSelectedListener;
    private SpinnerListener mMultiSpinnerListener;
    private ObjectSpinnerOnPreparePopupListener mObjectSpinnerOnPreparePopupListener;
    private ContextListener mContextListener;
    private CharSequence mCaption;
    private DatabaseHelper mDatabaseHelper;

    /**
     * Called after the selection changes through a chip's close icon or the popup's onReady, with
     * the held object whose IDs are already updated.
     */
    public interface ObjectSpinnerOnItemsSelectedListener{
        void onItemsSelected(ObjectsSpinner view, BZNamedObject object);
    }

    /**
     * onSetParentFilters feeds both the popup and getCommonFilters, onGetOriginalParentFilters
     * only adds default values in getCommonFilters, and onPreparePopupAdapter runs before the
     * popup adapter is initialized.
     */
    public interface ObjectSpinnerOnPreparePopupListener{
        void onPreparePopupAdapter(BZNamedObjects namedObjects);
        BZFilters onSetParentFilters();
        BZFilters onGetOriginalParentFilters();
    }

    /**
     * Both constructors set the same chip spacing and install the group's click and long-click
     * handlers.
     */
    public ObjectsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
        initializeListeners();
    }
    public ObjectsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
        initializeListeners();
    }

    /**
     * Stores the object and rebuilds the chips from its IDs at once, so the database helper must
     * already be set.
     */
    public void setObject(final BZNamedObject namedObject){
        mObject = namedObject;
        this.setChips(mObject);
    }

    /**
     * Rebuilds the ID string from the chips still present, in child order, skipping non-chip
     * children such as the empty placeholder TextView. A persisted object contributes its numeric
     * ID and any other object the result of translateIDTo, and the list passes through formatIds
     * before it is stored. For example, chips for IDs 3 and 7 produce the list "3", "7".
     */
    public void updateObjectIDs(){
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            final View childView = getChildAt(i);
            if (childView instanceof ObjectChip) {
                ObjectChip objectChip = (ObjectChip)childView;
                BZObject nmo = objectChip.getObject();
                if (nmo.hasPersistedId()) {
                    ids.add(String.valueOf(nmo.getID()));
                } else{
                    ids.add(nmo.translateIDTo());
                }
            }
        }
        mObject.setIDs(mObject.formatIds(ids));
    }

    /**
     * The chip label is the object's extended long name when that is not null; otherwise it is
     * built from the icon, icon colour and flexible long name.
     */
    private Chip instaniateChip(final BZNamedObject object) {
        ObjectChip chip = new ObjectChip(getRootContext());
        chip.setObject(object);
        CharSequence extendedName = object.getExtendedLongName(mDatabaseHelper.getContext());
        if (extendedName == null){
            chip.setIconText(object.getIcon(), object.getIconColor(), 0, object.getFlexLongName(mDatabaseHelper.getContext()));
        } else {
            chip.setText(extendedName);
        }
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chip is removed first so that updateObjectIDs counts only the remaining
                // chips.
                removeView(view);
                updateObjectIDs();
                // When the last chip goes, an empty TextView is added, the same empty state that
                // setChips creates.
                if (getChildCount() == 0) {
                    View child = new TextView(getRootContext());
                    addView(child);
                }
                if (mOnItemsSelectedListener != null) {
                    mOnItemsSelectedListener.onItemsSelected(ObjectsSpinner.this, mObject);
                }
            }
        });
        chip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks on a chip are consumed and do nothing.
                return true;
            }
        });
        return chip;
    }

    /**
     * Clears all children, reloads the selected objects from the object's list class, and adds one
     * chip per loaded row, or a single empty TextView when nothing loads.
     */
    public void setChips(final BZNamedObject namedObject){
        this.removeAllViews();

        String listClassName = namedObject.getListClassName();

        BZObjects objects = BZObjects.getInstance(listClassName);

        String WHERE, ALIAS;
        // Persisted IDs become an SQL IN condition. For example, with ID field ID and getIDs
        // returning 3,7, the condition is "ID IN (3,7)". The list alias is prefixed only when it
        // is non-empty and not NMO.
        if (namedObject.hasPersistedId()) {
            WHERE = namedObject.getIdFieldName() + " IN (" + namedObject.getIDs() + ")";

            ALIAS = objects.getAlias("");
            if (ALIAS != null && !ALIAS.isEmpty() && !ALIAS.equals("NMO")) {
                WHERE = ALIAS + "." + WHERE;
            }
        } else {
            WHERE = IDS_PREFIX + namedObject.getIDs();
        }
        // Tree building is turned off so the loaded objects come back as a flat list for the chip
        // loop.
        objects.setTreeBuilder(BZObjects.TreeBuilder.None);
        // Read-only lists are filtered record by record against the selected IDs
        if (objects.isReadOnly()) {
            objects.setSQLQueryCustomFilterListener(new ISQLQueryCustomFilterListener() {
                @Override
                public boolean filterRecord(Cursor cursor, BZCursorColumnsIndexes cursorColumnIndexes, boolean wholeRowMode) {
                    // Column indexes are cached from the cursor on the first record and reused for
                    // the following ones.
                    if (!cursorColumnIndexes.getInitialized()) {
                        namedObject.setCacheForColumnsIndexes(cursor, cursorColumnIndexes);
                        cursorColumnIndexes.setInitialized(true);
                    }
                    // Persisted objects match on the numeric ID column and coded objects on the
                    // Code column. Any other record passes the filter.
                    if (namedObject.hasPersistedId()) {
                        return namedObject.getIDsAsArrayList().contains(cursor.getLong(((BZNamedObjectIndexes) cursorColumnIndexes).ID));
                    } else if (BZCodedObject.class.isAssignableFrom(namedObject.getClass())) {
                        return ((BZCodedObject)namedObject).getIDsAsStringArrayList().contains(cursor.getString(((BZCodedObjectIndexes) cursorColumnIndexes).Code));
                    }
                    return true;
                }
            });
        }
        objects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_DROPDOWN, WHERE);

        boolean hasObjects = false;
        for (BZObject nmo : objects.getObjects()) {
            // The cast requires every object of the list class to be a BZNamedObject.
            addView(instaniateChip((BZNamedObject) nmo));
            hasObjects = true;
        }
        if (!hasObjects){
            addView(new TextView(getRootContext()));
        }
    }

    public String getListClassName() {
        return mObject.getListClassName();
    }

    /**
     * A click on the group opens the popup anchored to this view with zero offset and gravity. A
     * long click opens the editor for the held object.
     */
    private void initializeListeners(){
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                editObject(mObject);
                return true;
            }
        });
    }

    /**
     * Uses the context listener's context when one is set, otherwise the root context. editObject
     * uses this context to choose between startActivityForResult and startActivity.
     */
    public Context getActualContext(){
        if (mContextListener != null) {
            return mContextListener.onGetActualContext();
        }
        return this.getRootContext();
    }

    /**
     * Returns false, starting nothing, when the object is null or its ID is not positive.
     * Otherwise it launches ObjectEditorActivity in edit mode with the object's class name and ID,
     * and the spinner listener may change the intent before launch.
     */
    private boolean editObject(BZObject object){
        if (object == null || object.getID()<=0) return false;

        Context actualContext = getActualContext();

        final Intent intent = new Intent(actualContext, ObjectEditorActivity.class);
        intent.putExtra("className", object.getClass().getName());
        intent.putExtra("objectID", object.getID());
        intent.putExtra("activityID", "edit");
        // Contexts that are not an Activity get FLAG_ACTIVITY_NEW_TASK. Android
        // requires this flag when starting an activity from a non-Activity context.
        if (!(Activity.class.isAssignableFrom(actualContext.getClass()))) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // getCommonFilters always returns a new instance, so parentFilters is always attached.
        BZFilters filters = getCommonFilters(true);
        if (filters != null){
            intent.putExtra("parentFilters", filters);
        }

        if (mMultiSpinnerListener != null){
            mMultiSpinnerListener.onEditObject(intent, filters);
        }

        // With an Activity context, the editor starts for a REQUEST_REFRESH_SPINNER result and
        // carries the view name and ID set through setViewName and setViewId.
        if (Activity.class.isAssignableFrom(actualContext.getClass())){
            intent.putExtra("viewName", mViewName);
            intent.putExtra("viewSpinnerId", mViewId);
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity)actualContext).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        } else {
            actualContext.startActivity(intent);
        }
        return true;
    }

    /**
     * Returns empty filters when no prepare-popup listener is set. Otherwise it copies distinct
     * filters from onSetParentFilters only when enableDistinct is true, then default values from
     * onSetParentFilters, then from onGetOriginalParentFilters.
     */
    public BZFilters getCommonFilters(boolean enableDistinct){
        BZFilters filters = new BZFilters();

        if (mObjectSpinnerOnPreparePopupListener != null) {
            BZFilters parentFilters = mObjectSpinnerOnPreparePopupListener.onSetParentFilters();
            if (parentFilters != null) {
                if (enableDistinct) {
                    filters.copyDistinctFilterFrom(parentFilters);
                }
                filters.copyDefaultValuesFrom(parentFilters);
            }
        }

        if (mObjectSpinnerOnPreparePopupListener != null) {
            BZFilters parentFilters = mObjectSpinnerOnPreparePopupListener.onGetOriginalParentFilters();
            if (parentFilters != null) {
                filters.copyDefaultValuesFrom(parentFilters);
            }
        }
        return filters;
    }

    /**
     * Hides the keyboard, builds a multi-select popup for the held object's list class, and wires
     * selection, editing and initial-scroll callbacks before showing it.
     */
    private void showPopup(final View anchorView, int offset, int gravity){
        hideKeyboard(getRootContext(), anchorView);
        final ObjectsMultiPromptPopupWindow popupWindow = new ObjectsMultiPromptPopupWindow();
        popupWindow.setCaption(mCaption);

        if (mObjectSpinnerOnPreparePopupListener != null) {
            popupWindow.setParentFilters(mObjectSpinnerOnPreparePopupListener.onSetParentFilters());
        }

        popupWindow.setListClassName(mObject.getListClassName());

        popupWindow.setObjectsMultiPromptPopupWindowListener(new ObjectsMultiPromptPopupWindow.ObjectsMultiPromptPopupWindowListener() {
            @Override
            public void onReady(BZFlexibleListAdapter adapter) {
                // Replaces the held IDs with the adapter's checked persisted IDs, rebuilds the
                // chips from them and then notifies the listener.
                String ids = adapter.getPersistedCheckedIds();
                mObject.setIDs(ids);
                setChips(mObject);
                if (mOnItemsSelectedListener != null) {
                    mOnItemsSelectedListener.onItemsSelected(ObjectsSpinner.this, mObject);
                }
            }
        });

        popupWindow.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject nmo) {
                // A tap only toggles the row's check state. The selection reaches the spinner only
                // through onReady.
                nmo.setChecked(!nmo.getChecked());
                return true;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject nmo) {
                // A long press edits the row unless the popup is read-only, and it returns false
                // in both cases.
                if (!popupWindow.isReadOnly()){
                    editObject(nmo);
                }
                return false;
            }
        });

        popupWindow.setObjectsPopupWindowListener(new ObjectsPopupWindow.ObjectsPopupWindowListener() {
            @Override
            public void beforeAdapterInitialized(BZNamedObjects namedObjects) {
                if (mObjectSpinnerOnPreparePopupListener != null) {
                    mObjectSpinnerOnPreparePopupListener.onPreparePopupAdapter(namedObjects);
                }
            }

            @Override
            public void onAdapterInitialized(final BZFlexibleListAdapter adapter, BZNamedObjects namedObjects) {
                adapter.setFlipViewCheckable(true);
                // Rows whose IDs are in the held selection are checked first, so getFirstChecked
                // can find the row to scroll to.
                namedObjects.setCheckedIDs(mObject.getIDs(), mObject.getClass());

                BZObject objectToScroll = namedObjects.getFirstChecked();
                if (objectToScroll != null){
                    objectToScroll.setChecked(true);
                    final RecyclerView recycleView = adapter.getRecyclerView();
                    int position = adapter.getGlobalPositionOf(objectToScroll);
                    // Step back one row so the section header stays visible
                    int correctedPosition = (namedObjects.isSectionsSupportedForFlexAdapter(BZNamedObjects.QUERY_DROPDOWN) && position > 0)? position - 1 : position;
                    final int selectedPosition = correctedPosition;
                    final int INITIAL_DELAY = 150;
                    final int count = adapter.getItemCount();
                    // Scrolls after 150 ms and clamps the row to the range 0 to count-1. For
                    // example, a selectedPosition of 12 with 10 items gives min(max(0, 12), 9) =
                    // 9.
                    recycleView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int position = Math.min( Math.max(0, selectedPosition), count-1);
                            final BZSmoothScrollLinearLayoutManager layoutManager = (BZSmoothScrollLinearLayoutManager)recycleView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    }, INITIAL_DELAY);
                }
            }
        });

        popupWindow.showPopup(getRootContext(), anchorView, offset, gravity);
    }

    /**
     * Sent to the editor in the intent when the context is an Activity.
     */
    public void setViewName(String name){
        mViewName = name;
    }

    public void setViewId(int id){
        mViewId = id;
    }

    public void setOnItemsSelectedListener(ObjectSpinnerOnItemsSelectedListener listener){
        mOnItemsSelectedListener = listener;
    }

    public void setMultiSpinnerListener(SpinnerListener listener){
        mMultiSpinnerListener = listener;
    }

    public ObjectSpinnerOnPreparePopupListener getObjectSpinnerOnPreparePopupListener() {
        return mObjectSpinnerOnPreparePopupListener;
    }

    public void setObjectSpinnerOnPreparePopupListener(ObjectSpinnerOnPreparePopupListener objectSpinnerOnPreparePopupListener) {
        this.mObjectSpinnerOnPreparePopupListener = objectSpinnerOnPreparePopupListener;
    }

    public BZNamedObject getObject() {
        return mObject;
    }

    public void setContextListener(ContextListener contextListener){
        mContextListener = contextListener;
    }

    public String getViewName() {
        return mViewName;
    }

    public int getViewId() {
        return mViewId;
    }

    public void setCaption(CharSequence caption) {
        mCaption = caption;
    }

    /**
     * Must be called before setObject or setChips, which query and label chips through this
     * helper.
     */
    public void setDatabaseHelper(DatabaseHelper helper) {
        mDatabaseHelper = helper;
    }
}
