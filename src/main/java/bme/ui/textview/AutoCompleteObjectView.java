package bme.ui.textview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAutoCompleteObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZIconObject;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObjects;
import bme.ui.spinner.MultiSpinner;

/**
 * A custom view for editing related objects, so it is auto-completed
 */
public class AutoCompleteObjectView extends IconAutoCompleteTextView{
    /**
     * An interface for focus changed events
     */
    public interface ObjectViewOnFocusListener {

        /**
         * Focus has changed
         * @param hasFocus The new focus status
         * @param direction The direction focus has moved when requestFocus() is called
         *        to request focus on a view. Then value is either {@link View#FOCUS_UP},
         *        {@link View#FOCUS_RIGHT}, {@link View#FOCUS_DOWN}, {@link View#FOCUS_LEFT} or
         *        0 for not applicable.
         * @param previouslyFocusedRect The rectangle of the view that had focus prior in this ViewTree.
         */
        void focusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect);

        /**
         * The view has to show a list of objects
         */
        void showDropDown();

        /**
         * The view has to hide a list of objects
         */
        void dismissDropDown();
    };

    /**
     * A listener for updating the spinner adapter
     */
    public interface ObjectViewOnPrepareDropDownListener {
        /**
         * This event is to set adapter's filters
         * @return The filters
         */
        BZFilters onSetParentFilters();

        /**
         * This event is called before showing a list attached to this view, so the parent
         * have a chance to update its adapter or appearance, for example, to update its own adapter filters
         * @param view The view
         */
        void onPrepareSpinner(AutoCompleteObjectView view);

        /**
         * A multi-spinner wants to obtain parameters for edit controls of parent objects
         * @return Filters
         */
        BZFilters onGetOriginalParentFilters();
    };

    private String mListClassName;
    private BZNamedObject mObject;
    private String mViewName;
    private String mQueryName;
    ObjectViewOnPrepareDropDownListener mObjectViewOnPrepareDropDownListener;
    ObjectViewOnFocusListener mObjectViewOnFocusListener;
    private MultiSpinner.MultiSpinnerListener mMultiSpinnerListener;
    private String mTextIcon;

    public AutoCompleteObjectView(Context context)
    {
        super(context);
        initialize(context);
    }

    public AutoCompleteObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AutoCompleteObjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * object must not be null: it is dereferenced for its list class name, even though
     * setText(BZNamedObject) itself accepts null.
     */
    public void setObject(BZNamedObject object)
    {
        mObject = object;
        setText(mObject);
        setListClassName(mObject.getListClassName());
    }

    private void initialize(Context context)
    {
        // Query name passed to the adapter when it is first built in createAdapter.
        mQueryName = "BZObjectAdapter";

        // The long click is consumed only when editObject opens the editor, so unsaved or empty
        // values fall through to default handling.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Edit object
                return editObject();
            }
        });
    }


    /**
     * Edit object's details
     * @return True if success
     */
    private boolean editObject()
    {
        // Only stored objects (positive ID) can be opened in the editor; otherwise nothing starts
        // and false is returned.
        boolean result = mObject != null && mObject.getID() > 0;
        if (result) {
            Intent objectEditorIntent = new Intent(getRootContext(), ObjectEditorActivity.class);
            objectEditorIntent.putExtra("className", mObject.getClass().getName());
            objectEditorIntent.putExtra("objectID", mObject.getID());
            objectEditorIntent.putExtra("activityID", "edit");
            BZFilters commonFilters = getCommonFilters(true);
            if (commonFilters != null)
                objectEditorIntent.putExtra("parentFilters", commonFilters);

            // MultiSpinner's listener
            MultiSpinner.MultiSpinnerListener listener = getMultiSpinnerListener();
            // The listener runs before the activity starts, so extras it adds to the intent are
            // delivered.
            if (listener != null) {
                listener.onEditObject(objectEditorIntent, commonFilters);
            }

            getRootContext().startActivity(objectEditorIntent);
        }

        return result;
    }

    private void setupAdapterParentFilters(BZAutoCompleteObjectsAdapter adapter)
    {
        BZFilters parentFilters = null;
        if (mObjectViewOnPrepareDropDownListener != null)
        {
            // Filters are read before onPrepareSpinner, so changes made during preparation reach
            // the adapter only on its next filtering pass.
            parentFilters = mObjectViewOnPrepareDropDownListener.onSetParentFilters();

            // Let the parent prepare itself before the list is shown
            mObjectViewOnPrepareDropDownListener.onPrepareSpinner(this);
        }

        // Without a listener the adapter is given null parent filters.
        adapter.setParentFilters(parentFilters, false);
    }

    private void setupAdapter()
    {
        // The adapter is built lazily, once, on the first drop-down or key press, so the list
        // class name must be set before either happens.
        BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter)getAdapter();
        if (adapter == null)
        {
            adapter = createAdapter();
            // Parent filters are applied before setAdapter, so the first query already uses them.
            setupAdapterParentFilters(adapter);
            setAdapter(adapter);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (mObjectViewOnFocusListener != null) {
            mObjectViewOnFocusListener.focusChanged(focused, direction, previouslyFocusedRect);
        }

        // On gaining focus, any typed condition is dropped so the list shows all objects; on
        // losing focus the click listener is asked to resolve the value.
        if (focused) {
            BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter)getAdapter();
            if (adapter != null) {
                adapter.setCustomCondition("");
                adapter.refreshDataNoNotify();
            }

            showDropDown();
        }
        else
            updateValue();
    }

    @Override
    public void showDropDown()
    {
        // The adapter must exist before the framework shows the list.
        setupAdapter();

        if (mObjectViewOnFocusListener != null)
            mObjectViewOnFocusListener.showDropDown();

        super.showDropDown();
    }

    @Override
    public void dismissDropDown() {
        if (mObjectViewOnFocusListener != null)
            mObjectViewOnFocusListener.dismissDropDown();

        super.dismissDropDown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Typing filters through the adapter, so it is created before the key is handled.
        setupAdapter();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creating a view adapter for editing
     */
    public BZAutoCompleteObjectsAdapter createAdapter()
    {
        // Returns the existing adapter unchanged if one is already set.
        BZAutoCompleteObjectsAdapter objectAdapter = (BZAutoCompleteObjectsAdapter)getAdapter();
        if (objectAdapter == null) {
            BZObjects objs = BZObjects.getInstance(mListClassName);

            objectAdapter = new BZAutoCompleteObjectsAdapter(getRootContext(), objs, mQueryName, "");
            objectAdapter.setIsDropdown(true);
            objectAdapter.setIsCheckboxVisible(false);
            objectAdapter.setDropDownViewResource(R.layout.spinner_multi_item_single);

            // Parent filters and the icon are fetched at each filtering pass, so they follow the
            // parent's current state.
            objectAdapter.setOnPrepareFiltering(new BZAutoCompleteObjectsAdapter.OnPrepareFilteringListener() {
                @Override
                public BZFilters onSetParentFilters() {
                    BZFilters parentFilters = null;
                    if (mObjectViewOnPrepareDropDownListener != null) {
                        parentFilters = mObjectViewOnPrepareDropDownListener.onSetParentFilters();
                    }
                    return parentFilters;
                }

                @Override
                public String getTextIcon() {
                    return mTextIcon;
                }
            });
        }

        return objectAdapter;
    }

    /**
     * mTextIcon is kept in step with the displayed text so getTextWithoutIcon can strip the icon
     * later.
     */
    public void setText(BZNamedObject object)
    {
        if (object != null)
        {
            if (BZIconObject.class.isAssignableFrom(object.getClass())) {
                mTextIcon = object.getIcon();
                this.setIconText(mTextIcon, object.getIconColor(), 0, object.getLongName(getRootContext()));
            }
            else {
                this.setText(object.getLongName(getRootContext()));
                mTextIcon = "";
            }
        }
        else {
            // Null clears both the text and the remembered icon.
            this.setText("");
            mTextIcon = "";
        }
    }

    public String getListClassName() {
        return mListClassName;
    }

    public void setListClassName(String mObjectType) {
        this.mListClassName = mObjectType;
    }

    public void setViewName(String mViewName) {
        this.mViewName = mViewName;
    }

    public String getViewName() {
        return mViewName;
    }

    /**
     * Setting a listener for handling specific events used to update the parent view
     * @param listener A listener
     */
    public void setOnPrepareDropDownListener(ObjectViewOnPrepareDropDownListener listener)
    {
        mObjectViewOnPrepareDropDownListener = listener;
    }

    public void setObjectViewOnFocusListener(ObjectViewOnFocusListener listener)
    {
        mObjectViewOnFocusListener = listener;
    }

    /**
     * Picking an item does not write its string into the field; only composing text is cleared,
     * leaving the item click listener to set the text.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
    }

    /**
     * Obtains the common set of filters of the editor
     * @return The common set of filters
     */
    public BZFilters getCommonFilters(boolean selectMainFields)
    {
        // Never returns null; an empty set when neither source provides filters.
        BZFilters commonFilters = new BZFilters();

        BZAutoCompleteObjectsAdapter adapter = (BZAutoCompleteObjectsAdapter)getAdapter();
        if (adapter != null)
        {
            BZFilters parentFilters = adapter.getFilters();
            if (parentFilters != null)
            {
                if (selectMainFields)
                    commonFilters.copyDistinctFilterFrom(parentFilters);
                // Adapter default values are copied first, then the parent's original filters;
                // main fields come only from the adapter and only when requested.
                commonFilters.copyDefaultValuesFrom(parentFilters);
            }
        }

        if (mObjectViewOnPrepareDropDownListener != null)
        {
            BZFilters parentFilters = mObjectViewOnPrepareDropDownListener.onGetOriginalParentFilters();
            if (parentFilters != null)
                commonFilters.copyDefaultValuesFrom(parentFilters);
        }

        return commonFilters;
    }

    public void setMultiSpinnerListener(MultiSpinner.MultiSpinnerListener listener)
    {
        mMultiSpinnerListener = listener;
    }

    public MultiSpinner.MultiSpinnerListener getMultiSpinnerListener()
    {
        return mMultiSpinnerListener;
    }

    /**
     * Updates text with specified ID
     * @param objectID The object ID
     */
    public void updateValue(long objectID)
    {
        AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(null, null, 0, objectID);
    }

    /**
     * Trying to obtain the current ID and updating the view's text
     */
    public void updateValue()
    {
        AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();
        if (onItemClickListener != null) {
            // An id of -1 carries no selection; the listener has to derive the value from the
            // current text.
            onItemClickListener.onItemClick(null, null, 0, -1);
        }
    }

    private String removeIcon(String src, String icon)
    {
        String result = src;
        // Strips only a leading icon; for example an icon of length 1 and text of 6 characters,
        // icon, space, "Food", gives "Food" after the trim removes the separator.
        if (icon != null && !icon.isEmpty() && !src.isEmpty() && src.startsWith(icon))
            result = src.substring(icon.length()).trim();
        return result;
    }

    public String getTextWithoutIcon()
    {
        return removeIcon(getText().toString(), mTextIcon);
    }

    @Override
    public boolean enoughToFilter() {
        // Filtering and the drop-down work even on empty text, ignoring the threshold.
        return true;
    }
}
