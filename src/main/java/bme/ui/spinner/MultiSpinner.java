/*
 * A text-and-icon spinner that opens a ListPopupWindow over a BZObjects list, in single or
 * multiple selection mode. A click calls showPopup, which builds or reuses the popup and its
 * BZNamedObjectsAdapter, reloads the data through the optional prepare-dropdown listener, then
 * shows the list. In single mode a tap stores mSelectedID, shows the object's name and notifies
 * the item-selected listener. The single-mode prompt also offers new, edit, list and clear
 * buttons, which start editor or list activities with filters copied from the adapter and the
 * host. In multiple mode checkbox toggles fill mSelectecItems, whose names form the text and whose
 * virtual IDs are reported as a comma list when the popup closes.
 */
package bme.ui.spinner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import androidx.appcompat.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;
import bme.utils.android.BZTheme;

import java.util.HashMap;
import java.util.Map;

public class MultiSpinner extends TextIconViewSpinner {

    /**
     * Hooks called just before an editor or list activity is started, with the prepared intent and
     * the filters already put into it as "parentFilters", so the host can add its own extras.
     */
    public interface MultiSpinnerListener {
        void onNewObject(Intent intent, BZFilters parentFilters);
        void onEditObject(Intent intent, BZFilters parentFilter);
        void onListObjects(Intent intent, BZFilters parentFilter);
    }

    /**
     * Supplies the context that newObject launches the editor from; when this returns null,
     * newObject falls back to getRootContext().
     */
    public interface MultiSpinnerContextListener {
        Context getActualContext();
    }

    /**
     * Called by refreshAdapter each time the popup opens: onSetParentFilters gives the filters
     * applied to the adapter, then onPrepareSpinner runs before those filters are set.
     * onGetOriginalParentFilters is read separately by getCommonFilters to copy default values
     * into editor and list intents.
     */
    public interface MultiSpinnerOnPrepareDropDownListener {
        BZFilters onSetParentFilters();
        BZFilters onGetOriginalParentFilters();
        void onPrepareSpinner(MultiSpinner spinner);
    }

    /**
     * Called when a multi-selection popup is dismissed, with the comma-separated virtual IDs of
     * the checked objects, or an empty string when none are checked.
     */
    public interface MultiSpinnerOnItemsSelectedListener {
        void onItemsSelected(MultiSpinner spinner, View view, String checkedIDs);
    }

    /**
     * Values for mSelectionMode. With any other value, including the field's initial 0, the popup
     * gets no prompt view and no item listeners, and long-click is not consumed.
     */
    public static int SELECTION_MODE_SINGLE = 1;
    public static int SELECTION_MODE_MULTIPLY = 2;

    /**
     * Pick the icon of the clear button in the single-mode prompt; any other value leaves the
     * layout's own image in place.
     */
    public static final int CLEARBUTTON_BACKSPACE = 1;
    public static final int CLEARBUTTON_CLEAR = 2;

    private ListPopupWindow mPopupWindow;
    private EditText mEditTextSearch;
    private ImageButton mButtonEdit;
    private ImageButton mButtonUndo;
    private int mMaxItemsLength = 10;
    /**
     * ID of the single selected object; values of 0 or less count as no selection, which hides
     * edit and clear and skips positioning the list. clearObject sets it to -1.
     */
    private long mSelectedID;
    /**
     * Comma list of checked IDs; refreshAdapter pushes it into mObjects, and the dismiss handler
     * rewrites it from mSelectecItems when an items-selected listener is set.
     */
    private String mCheckedIDs;
    private int mSelectionMode;
    private int mMaxItemsAmount = 20;
    private String mViewName;
    private int mViewId;
    private BZObjects mObjects;
    private BZNamedObjectsAdapter mAdapter;
    private AdapterView.OnItemLongClickListener mOnItemLongSelectedListener;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Passed to the adapter only in createAdapter, so a new name takes effect once the adapter is
     * rebuilt.
     */
    private String mQueryName = "BZObjectAdapter";
    private boolean mCanClear = false;
    private int mClearButton = CLEARBUTTON_BACKSPACE;
    /**
     * Checked objects keyed by getID(); a HashMap, so the order of names in the text and of IDs in
     * the reported list is neither sorted nor insertion order.
     */
    private HashMap<Long, BZObject> mSelectecItems = new HashMap<Long, BZObject>();
    private MultiSpinnerListener mMultiSpinnerListener;
    private MultiSpinnerContextListener mMultiSpinnerContextListener;
    private MultiSpinnerOnPrepareDropDownListener mOnPrepareDropDownListener;
    private MultiSpinnerOnItemsSelectedListener mOnItemsSelectedListener;
    private String mFixedIcon;
    private String mListClassName;

    /**
     * Same wiring as the three-argument constructor, but keeps mMaxItemsAmount at its field
     * default of 20 instead of 10.
     */
    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxItemsAmount = 10;
        initializeListeners();
    }

    /**
     * Click opens the popup anchored at this view. Long-click in single mode opens the editor for
     * the current mSelectedID and consumes the event; in other modes it returns false so normal
     * long-click handling continues.
     */
    private void initializeListeners(){
        setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mSelectionMode == SELECTION_MODE_SINGLE) {
                    editObject();
                    return true;
                }else{
                    return false;
                }
            }
        });
    }

    /**
     * Drops the popup and adapter so the next showPopup builds both again, picking up any new list
     * class, query name, selection mode or clear options.
     */
    public void resetAdapter(){
        mPopupWindow = null;
        mAdapter = null;
    }

    /**
     * Looks up the shared BZObjects instance for mListClassName and wraps it in a dropdown
     * adapter. Single mode hides the row checkboxes; multiple mode keeps the adapter's default.
     */
    private void createAdapter(){
        mObjects = BZObjects.getInstance(mListClassName);
        mAdapter = new BZNamedObjectsAdapter( getRootContext(), mObjects, mQueryName, "");
        mAdapter.setIsDropdown(true);
        if (mSelectionMode == SELECTION_MODE_SINGLE){
            mAdapter.setIsCheckboxVisible(false);
        }
    }

    /**
     * Position is a row index into the adapter's list; returns null before an adapter exists.
     */
    private BZNamedObject getObject(int position){
        return mAdapter!=null?(BZNamedObject)mAdapter.getObjects().getObject(position) : null;
    }

    /**
     * Builds a fresh filter set for an intent: default values from the adapter's filters, then
     * those from the host's original parent filters, copied second. calcDistinct also copies the
     * adapter's distinct filter. Returns an empty set when neither source exists.
     */
    private BZFilters getCommonFilters(boolean calcDistinct){
        BZFilters result = new BZFilters();
        if (mAdapter != null){
            BZFilters filters = mAdapter.getFilters();
            if (filters != null){
                if (calcDistinct)
                    result.copyDistinctFilterFrom(filters);
                result.copyDefaultValuesFrom(filters);
            }
        }
        if (mOnPrepareDropDownListener != null){
            BZFilters parentFilters = mOnPrepareDropDownListener.onGetOriginalParentFilters();
            if (parentFilters != null)
                result.copyDefaultValuesFrom(parentFilters);
        }
        return result;
    }

    /**
     * Opens the editor for a new record, marked by objectID -1. Text typed in the search box
     * becomes the default mName, so a name that found no match can be added directly. When the
     * launching context is an Activity, the result comes back with REQUEST_REFRESH_SPINNER plus
     * viewName and viewSpinnerId so the result handler can locate this spinner; other contexts use
     * a plain startActivity.
     */
    public void newObject(){
        Intent intent = new Intent(getRootContext(), ObjectEditorActivity.class);
        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");
        BZFilters filters = getCommonFilters(true);
        if (filters != null){
            // mEditTextSearch exists only after a prompt view has been built, that is, after the
            // popup was first opened.
            if (mEditTextSearch != null){
                filters.addDefaultValue("mName", mEditTextSearch.getText().toString(), true);
            }
            intent.putExtra("parentFilters", filters);
        }
        if (mMultiSpinnerListener != null)
            mMultiSpinnerListener.onNewObject(intent, filters);
        Context context = null;
        if (mMultiSpinnerContextListener != null)
            context = mMultiSpinnerContextListener.getActualContext();
        if (context == null)
            context = getRootContext();
        // activities get a result back so the spinner can be refreshed
        if (Activity.class.isAssignableFrom(context.getClass())){
            intent.putExtra("viewName", mViewName);
            intent.putExtra("viewSpinnerId", mViewId);
            intent.putExtra("requestCode", ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
            ((Activity) context).startActivityForResult( intent, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
        }else{
            context.startActivity(intent);
        }
    }

    /**
     * Opens the editor for getSelectedID(), which is 0 before any selection and -1 after a clear.
     * Unlike newObject it always starts from the root context and expects no result.
     */
    public void editObject(){
        Intent intent = new Intent(getRootContext(), ObjectEditorActivity.class);
        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", getSelectedID());
        intent.putExtra("activityID", "edit");
        BZFilters filters = getCommonFilters(true);
        if (filters != null){
            intent.putExtra("parentFilters", filters);
        }
        if (mMultiSpinnerListener != null)
            mMultiSpinnerListener.onEditObject(intent, filters);
        getRootContext().startActivity(intent);
    }

    /**
     * Opens the list activity for mListClassName, with default values copied but without the
     * distinct filter, from the root context.
     */
    public void listObject(){
        Intent intent = new Intent(getRootContext(), NamedObjectsActivity.class);
        intent.putExtra("className", getListClassName());
        BZFilters filters = getCommonFilters(false);
        if (filters != null){
            intent.putExtra("parentFilters", filters);
        }
        if (mMultiSpinnerListener != null)
            mMultiSpinnerListener.onListObjects(intent, filters);
        getRootContext().startActivity(intent);
    }

    /**
     * Resets the selection to -1 and empties the text, then notifies the listener with null parent
     * and view and position and id of -1, so hosts can read -1 as no selection.
     */
    private void clearObject(){
        mSelectedID = -1L;
        // refresh text
        setText("");
        if (mOnItemSelectedListener != null)
            mOnItemSelectedListener.onItemSelected(null, null, -1, -1);
    }

    /**
     * The existing popup is reused only while the root context equals getContext(); then only the
     * edit and clear buttons are refreshed for the current selection. Otherwise a new popup,
     * adapter, prompt view and listener set are built for the current selection mode.
     */
    private void createListPopupWindow(final View view){
        if ((mPopupWindow != null) && (getRootContext() == getContext())){
            updateSinglePromptMenuButtons();
        }else{
            mPopupWindow = new ListPopupWindow(getRootContext());
            createAdapter();
            mPopupWindow.setAdapter(mAdapter);
            if (mSelectionMode == SELECTION_MODE_SINGLE){
                mPopupWindow.setPromptView(getSinglePromptView());
                // Selection events commit the choice just as the click listener below does. The
                // text is set before the dismiss, and mSelectedID before the listener, so
                // getSelectedID() inside the callback already returns the new id.
                mPopupWindow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Rows whose id is BZObject.ID_EMPTY are ignored and the popup stays open.
                        if (id != BZObject.ID_EMPTY) {
                            BZNamedObject object = getObject(position);
                            // refresh text
                            setText(object);
                            // hide popup
                            mPopupWindow.dismiss();
                            mSelectedID = id;
                            if (mOnItemSelectedListener != null)
                                mOnItemSelectedListener.onItemSelected(parent, view, position, id);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (id != BZObject.ID_EMPTY) {
                            // refresh text
                            setText(getObject(position));
                            // hide popup
                            mPopupWindow.dismiss();
                            mSelectedID = id;
                            if (mOnItemSelectedListener != null)
                                mOnItemSelectedListener.onItemSelected(parent, view, position, id);
                        }
                    }
                });
            }else if (mSelectionMode == SELECTION_MODE_MULTIPLY) {
                mPopupWindow.setPromptView(getMultiPromptView());
                mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // A tap only flips the row's checkbox; the selected set is kept by the
                        // check-changed callback registered next.
                        if (id != BZObject.ID_EMPTY) {
                            // change view state
                            CheckBox checkedTextView = (CheckBox)v.findViewById(R.id.item_checked);
                            checkedTextView.setChecked(!checkedTextView.isChecked());
                        }
                    }
                });
                // Membership is toggled by presence and isChecked is not read, so each
                // notification flips the item. For example, id 7 absent is added; a second
                // notification for 7 removes it. The text is rebuilt each time.
                mAdapter.setOnItemCheckToggled(new BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener(){
                    @Override
                    public void onItemCheckChanged(BZObject object, boolean isChecked) {
                        if (mSelectecItems.containsKey(object.getID())) {
                            mSelectecItems.remove(object.getID());
                        }else{
                            mSelectecItems.put(object.getID(), object);
                        }
                        updateText();
                    }
                });
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // mCheckedIDs is rewritten only when a listener is set. The view passed is
                        // the one captured when this popup was built, which stays the same while
                        // the popup is reused.
                        if (mOnItemsSelectedListener != null){
                            mCheckedIDs = getCheckedIds();
                            mOnItemsSelectedListener.onItemsSelected(MultiSpinner.this, view, mCheckedIDs);
                        }
                    }
                });
            }
        }
    }

    /**
     * Joins each selected object's virtual ID with "," and no spaces; two objects give a string
     * like "3,9", and an empty map gives "".
     */
    private String getCheckedIds(){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, BZObject> item: mSelectecItems.entrySet()) {
            BZObject object = item.getValue();
            if (sb.length() > 0) sb.append(",");
            sb.append(object.getVirtualID());
        }
        return sb.toString();
    }

    /**
     * Joins the names of the selected objects with ", ", for example "Food, Rent"; each object is
     * cast to BZNamedObject. An empty selection empties the text.
     */
    private void updateText(){
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, BZObject> item: mSelectecItems.entrySet()) {
            BZObject object = item.getValue();
            if (sb.length() > 0) sb.append(", ");
            sb.append(((BZNamedObject)object).getName(getRootContext()));
        }
        setText(sb.toString());
    }

    /**
     * After a search reload, marks every reloaded object that is in the selected set as checked,
     * so filtering does not lose ticks. It only sets checks and never clears them.
     */
    private void syncronizedObjectsWithSelectedItems(){
        BZObjects currentObjects = mAdapter.getObjects();
        for (BZObject object : currentObjects.getObjects()) {
            if (mSelectecItems.containsKey(object.getID())){
                object.setChecked(true);
            }
        }
    }

    /**
     * Adds every checked object in the adapter's list to the selected set and never removes any;
     * after setCheckedIDs cleared the map, this is how the checked IDs get back into it.
     */
    private void syncronizedSelectedItemsWithObjects(){
        BZObjects currentObjects = mAdapter.getObjects();
        for (BZObject object : currentObjects.getObjects()) {
            if (object.getChecked()){
                mSelectecItems.put(object.getID(), object);
            }
        }
    }

    /**
     * Only notifies the item-selected listener with this view, position -1 and the given id;
     * mSelectedID and the text are left unchanged.
     */
    public void updateValue(final long id){
        if (mOnItemSelectedListener != null)
            mOnItemSelectedListener.onItemSelected(null, this, -1, id);
    }

    public BZObjects getObjects() {
        return mObjects;
    }

    /**
     * Needs mAdapter and mPopupWindow, so it runs only after createListPopupWindow. Without a
     * prepare listener the parent filters are set to null. Checked IDs are applied after the data
     * load so they survive the reload. Single mode then positions the list on mSelectedID when it
     * is above 0; multiple mode copies checked objects into mSelectecItems.
     */
    private void refreshAdapter(){
        BZFilters filters = null;
        if (mOnPrepareDropDownListener != null){
            filters = mOnPrepareDropDownListener.onSetParentFilters();
            mOnPrepareDropDownListener.onPrepareSpinner(this);
        }
        mAdapter.setParentFilters(filters, false);
        mAdapter.refreshData(R.string.list_is_empty);
        if (mCheckedIDs != null)
            mObjects.setCheckedIDs(mCheckedIDs);
        if (mSelectionMode == SELECTION_MODE_SINGLE){
            mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_single);
            if (mSelectedID > 0) {
                int position = mAdapter.getObjects().getPositionByID(mSelectedID);
                mPopupWindow.setSelection(position);
            }
        }else if (mSelectionMode == SELECTION_MODE_MULTIPLY){
            mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_multi);
            syncronizedSelectedItemsWithObjects();
        }
    }

    /**
     * Every edit of the search box reloads the list. When the adapter has an "mName" filter, empty
     * text turns it off and other text becomes its value. For read-only lists a cursor filter
     * keeps rows whose lowercased Name contains the lowercased text, so "fo" matches "Food" and
     * empty text keeps every row.
     */
    private void setupTextSearch(View view, int mEditTextSearchId){
        mEditTextSearch = (EditText)view.findViewById(mEditTextSearchId);
        mEditTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // update mName field filter
                BZFilter filter = mAdapter.getFilters().getFilter("mName");
                if (filter != null){
                    if (s.toString().isEmpty()){
                        filter.setActive(false);
                    }else{
                        filter.setActive(true);
                        filter.setValue(s.toString());
                    }
                }
                final String textFilter = s.toString().toLowerCase();
                BZObjects objects = mAdapter.getObjects();
                // read-only lists are filtered by name on the client side
                if (objects.isReadOnly()){
                    // A new filter is installed on each keystroke, capturing the latest text.
                    objects.setSQLQueryCustomFilterListener(new ISQLQueryCustomFilterListener() {
                        @Override
                        public boolean filterRecord(Cursor c, BZCursorColumnsIndexes indexes, boolean readOnly) {
                            String name = c.getString(((BZNamedObjectIndexes)indexes).Name).toLowerCase();
                            return name.contains(textFilter);
                        }
                    });
                }
                mAdapter.refreshData(R.string.list_is_empty);
                // The reload rebuilds the objects, so the selected set is re-applied as check
                // marks.
                syncronizedObjectsWithSelectedItems();
            }
        });
    }

    /**
     * Inflates the multiple-mode header with a search box and a done button; done only dismisses,
     * which runs the dismiss listener that reports the checked IDs.
     */
    private View getMultiPromptView(){
        LayoutInflater inflater = (LayoutInflater)getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.spinner_multi_view_multi_prompt, null, false);
        setupTextSearch(view, R.id.editTextSearch);
        ImageButton bnDone = (ImageButton)view.findViewById(R.id.bn_done);
        BZTheme.setImage(bnDone, getRootContext(), R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        bnDone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        return view;
    }

    /**
     * Inflates the single-mode header with search, add, edit, list and clear buttons; each button
     * dismisses the popup before acting. isReadOnly() here already sees the new adapter, because
     * createListPopupWindow creates it first.
     */
    private View getSinglePromptView(){
        LayoutInflater inflater = (LayoutInflater)getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.spinner_multi_view_single_prompt, null, false);
        setupTextSearch(view, R.id.editTextSearch);
        ImageButton bnAdd = (ImageButton)view.findViewById(R.id.bn_new);
        BZTheme.setImage(bnAdd, getRootContext(), R.attr.ic_action_content_add, R.drawable.ic_action_content_add);
        bnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                newObject();
            }
        });
        mButtonEdit = (ImageButton)view.findViewById(R.id.bn_edit);
        BZTheme.setImage(mButtonEdit, getRootContext(), R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
        mButtonEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                editObject();
            }
        });
        ImageButton bnOpen = (ImageButton)view.findViewById(R.id.bn_open);
        BZTheme.setImage(bnOpen, getRootContext(), R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);
        bnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                listObject();
            }
        });
        mButtonUndo = (ImageButton)view.findViewById(R.id.bn_undo);
        if (mClearButton == CLEARBUTTON_BACKSPACE)
            BZTheme.setImage(mButtonUndo, getRootContext(), R.attr.ic_action_hardware_keyboard_backspace, R.drawable.ic_action_hardware_keyboard_backspace);
        else if (mClearButton == CLEARBUTTON_CLEAR)
            BZTheme.setImage(mButtonUndo, getRootContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
        mButtonUndo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                clearObject();
            }
        });
        // Read-only lists lose add and edit, and clear is hidden unless mCanClear is set; these
        // stay hidden because updateSinglePromptMenuButtons never shows a disabled button.
        if (isReadOnly()){
            bnAdd.setVisibility(GONE);
            mButtonEdit.setVisibility(GONE);
        }
        if (!mCanClear)
            mButtonUndo.setVisibility(GONE);
        updateSinglePromptMenuButtons();
        return view;
    }

    /**
     * Shows edit and clear only when mSelectedID is above 0. Each button is touched only when its
     * feature is enabled, so with mCanClear false the clear button is never made visible.
     */
    private void updateSinglePromptMenuButtons(){
        if (mSelectedID <= 0){
            if (mCanClear && (mButtonUndo != null)) mButtonUndo.setVisibility(GONE);
            if (!isReadOnly() && (mButtonEdit != null)) mButtonEdit.setVisibility(GONE);
        }else{
            if (mCanClear && (mButtonUndo != null)) mButtonUndo.setVisibility(VISIBLE);
            if (!isReadOnly() && (mButtonEdit != null)) mButtonEdit.setVisibility(VISIBLE);
        }
    }

    /**
     * Sums the heights of every adapter row measured with unspecified size, building a fresh view
     * per row; returns 0 without an adapter.
     */
    private int measurePopupHeight(View view){
        int result = 0;
        if (mAdapter != null){
            result = 0;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                View listItem = mAdapter.getView(i, null, (ViewGroup)view.getParent());
                listItem.measure(width, height);
                result += listItem.getMeasuredHeight();
            }
        }
        return result;
    }

    /**
     * Returns the anchor's left edge in window coordinates; showPopup negates it so the full-width
     * popup starts at the window's left edge, for example an anchor at x=48 gives an offset of
     * -48.
     */
    private int getHorisontalOffset(View view){
        Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);
        return viewRect.left;
    }

    /**
     * Dismisses a showing popup so it is not left open after the spinner is removed from the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPopupWindow != null){
            if (mPopupWindow.isShowing())
                mPopupWindow.dismiss();
        }
    }

    private void showPopup(final View view, int xMargin, int yMargin){
        // Order matters: the popup and adapter must exist before refreshAdapter, and data are
        // loaded before show; the selection is applied after show so the list opens positioned.
        hideKeyboard(getRootContext(), view);
        // Keyboard is hidden before the popup is built.
        createListPopupWindow(view);
        refreshAdapter();
        mPopupWindow.setAnchorView(view);
        mPopupWindow.setModal(true);
        mPopupWindow.setHorizontalOffset(-getHorisontalOffset(view));
        mPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        mPopupWindow.show();
        if ((mSelectionMode == SELECTION_MODE_SINGLE) && (mSelectedID > 0))
            mPopupWindow.setSelection(mAdapter.getObjects().getPositionByID(mSelectedID));
        // getListView() has a list only after show(), so the long-click handler is attached here,
        // again on every opening.
        if (mOnItemLongSelectedListener != null){
            final ListView listPopup = mPopupWindow.getListView();
            listPopup.setLongClickable(true);
            listPopup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press on a real row selects it like a tap, then returns the host
                    // listener's result; ID_EMPTY rows return false.
                    if (id != BZObject.ID_EMPTY) {
                        // refresh text
                        setText(getObject(position));
                        // hide popup
                        mPopupWindow.dismiss();
                        mSelectedID = id;
                        if (mOnItemLongSelectedListener != null)
                            return mOnItemLongSelectedListener.onItemLongClick(parent, view, position, id);
                    }
                    return false;
                }
            });


        }

    }

    /**
     * Icon objects use their own icon, or mFixedIcon when theirs is null or empty, and show the
     * long name beside it. Other objects show only the long name, and null empties the text.
     */
    public void setText(BZNamedObject object){
        if (object != null){
            if (BZIconObject.class.isAssignableFrom(object.getClass())) {
                String iconName = object.getIcon();
                if ((iconName == null) || (iconName.isEmpty())){
                    if ((mFixedIcon != null) && !mFixedIcon.isEmpty())
                        iconName = mFixedIcon;
                }
                setIconText(iconName, object.getIconColor(), 0, object.getLongName(getRootContext()));
            }else{
                setText(object.getLongName(getRootContext()));
            }
        }else{
            setText("");
        }
    }

    public void setQueryName(String queryName){
        mQueryName = queryName;
    }

    /**
     * Before an adapter exists, reads the shared list instance for mListClassName; a missing class
     * name or instance counts as read-only.
     */
    public boolean isReadOnly(){
        if (mAdapter == null){
            if (mListClassName != null){
                BZObjects objects = BZObjects.getInstance(mListClassName);
                return (objects == null) || objects.isReadOnly();
            }
        }else{
            return (mAdapter.getObjects() == null) || mAdapter.getObjects().isReadOnly();
        }
        return true;
    }

    /**
     * Without an adapter, mListClassName must name an existing list instance, since its result is
     * used directly.
     */
    public String getObjectClassName(){
        return  mAdapter!=null?mAdapter.getObjectClassName() :
                        BZObjects.getInstance(mListClassName).getObjectClassName();
    }

    public String getListClassName() {
        return mListClassName;
    }

    /**
     * Takes effect the next time the adapter is created.
     */
    public void setListClassName(String listClassName) {
        this.mListClassName = listClassName;
    }

    public void setmMultiSpinnerContextListener(MultiSpinnerContextListener mMultiSpinnerContextListener) {
        this.mMultiSpinnerContextListener = mMultiSpinnerContextListener;
    }

    public void setMultiSpinnerListener(MultiSpinnerListener multiSpinnerListener) {
        this.mMultiSpinnerListener = multiSpinnerListener;
    }

    public void setOnPrepareDropDownListener(MultiSpinnerOnPrepareDropDownListener onPrepareDropDownListener){
        mOnPrepareDropDownListener = onPrepareDropDownListener;
    }

    public void setOnItemsSelectedListener(MultiSpinnerOnItemsSelectedListener onItemsSelectedListener) {
        this.mOnItemsSelectedListener = onItemsSelectedListener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    public void setOnItemLongSelectedListener(AdapterView.OnItemLongClickListener onItemLongSelectedListener) {
        this.mOnItemLongSelectedListener = onItemLongSelectedListener;
    }

    public int getMaxItemsLength() {
        return mMaxItemsLength;
    }

    public void setMaxItemsLength(int maxItemsLength) {
        this.mMaxItemsLength = maxItemsLength;
    }

    public int getMaxItemsAmount() {
        return mMaxItemsAmount;
    }

    public void setMaxItemsAmount(int maxItemsAmount) {
        this.mMaxItemsAmount = maxItemsAmount;
    }

    /**
     * Changes neither the text nor any listener; the popup's buttons and list position follow it
     * on the next opening.
     */
    public void setSelectedID(long selectedID) {
        mSelectedID = selectedID;
    }

    public long getSelectedID() {
        return mSelectedID;
    }

    /**
     * Emptying the map makes the next refreshAdapter rebuild it from this string, through mObjects
     * and syncronizedSelectedItemsWithObjects; the text is not updated until a check changes.
     */
    public void setCheckedIDs(String checkedIDs) {
        this.mCheckedIDs = checkedIDs;
        mSelectecItems.clear();
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }

    /**
     * Read when the popup and adapter are next created and by the long-click handler.
     */
    public void setSelectionMode(int selectionMode) {
        this.mSelectionMode = selectionMode;
    }

    public void setViewName(String mViewName) {
        this.mViewName = mViewName;
    }

    public void setViewId(int mViewId) {
        this.mViewId = mViewId;
    }

    /**
     * Read when the single-mode prompt is built and when its buttons are updated.
     */
    public void setCanClear(boolean mCanClear) {
        this.mCanClear = mCanClear;
    }

    /**
     * Read only when the single-mode prompt view is built.
     */
    public void setClearButton(int clearButton) {
        mClearButton = clearButton;
    }

    public String getFixedIcon() {
        return mFixedIcon;
    }

    /**
     * Used only for icon objects that have no icon of their own.
     */
    public void setFixedIcon(String mFixedIcon) {
        this.mFixedIcon = mFixedIcon;
    }
}
