/*
 * Pages a pager over a list of objects of one class, with each object in its own editor view, and
 * routes menu, link, refresh, activity-result and permission calls to the object or editor at a
 * given position. The constructor picks the list class from the named object class. It then fills
 * the list in one of two ways: a single object holding the given ids, or the rows that match the
 * parent filters and condition, optionally followed by blank objects for new entries. A view cache
 * runs parallel to the object list, and every insert and removal keeps the two in step before
 * notifyDataSetChanged tells the pager to rebuild. The database helper created here is shared by
 * loading, saving and deleting.
 */
package bme.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.util.ArrayList;

public class ObjectEditorPageAdapter extends PagerAdapter {
    /**
     * Number of blank objects appended for new entries when empty objects are requested.
     */
    private static int EMPTY_ITEMS = 10;
    private Context mContext;
    private String mActivityID;
    private BZFilters mParentFilters;
    private DatabaseHelper mDatabaseHelper;
    private LayoutInflater mLayoutInflater;
    /**
     * Runs parallel to mObjects: slot i holds the built editor for object i, or null. Inserts,
     * removals and refreshes below change both lists together so their indices stay aligned.
     */
    private ArrayList<ObjectEditorView> mViews;
    private BZObjects mObjects;
    private BZFieldPreferences mFieldPreferences;
    /**
     * Keeps the filter condition so refreshObjects can reload the same rows; it stays empty in ids
     * mode.
     */
    private String mFiltersCondition;
    private int mViewPagerCurrentItem;
    /**
     * Counts the blank objects appended at the end of a load; it stays 0 when empty objects are
     * not requested.
     */
    private int mEmptyItemsCount;
    private String mFixedTitle;
    /**
     * When above zero, the adapter holds a single object that stands for that many ids, and the
     * page title shows the count.
     */
    private int mObjectsCount;
    private boolean mAddEmptyObjects;
    private OnActivityRequestListener mOnActivityRequestListener;

    public interface OnActivityRequestListener {
        ObjectEditorActivity getActivity();
    }

    public ObjectEditorPageAdapter(Context context, String className, String activityId, BZFilters parentFilters,
                                   String condition, boolean addEmptyObjects, int objectsCount, String ids, Bundle startParams, boolean isTemplate, long linkId) {
        mContext = context;
        mActivityID = activityId;
        mParentFilters = parentFilters;
        mObjectsCount = objectsCount;
        mFiltersCondition = "";
        mAddEmptyObjects = addEmptyObjects;
        mViews = new ArrayList<>();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFieldPreferences = new BZFieldPreferences();
        mFixedTitle = mContext.getText(R.string.menu_new).toString();

        mDatabaseHelper = new DatabaseHelper(context);

        // If the class name yields no object, mObjects stays null. getCount then returns 0, and
        // the methods that check for null return their defaults.
        BZObject currentObject = BZObject.getInstance(className);
        if (currentObject != null) {
            if (!mFieldPreferences.readFromPreferences(context, currentObject))
                mFieldPreferences.setObject(context, currentObject);

            BZFilters filters = new BZFilters();

            mObjects = BZObjects.getInstance(currentObject.getListClassName());
            mObjects.setTreeBuilder(BZObjects.TreeBuilder.AfterSelectCustomFlat);
            // Ids mode: one blank object receives the ids string, and no query is run and no
            // filter condition is built.
            if (objectsCount > 0) {
                mObjects.addEmptyObjects(1);
                mObjects.getObject(0).setIDs(ids);
            } else {
                filters.initializeFilter(context, currentObject, mObjects, parentFilters, true);
                mObjects.setUseDistinctIds(true);
                // Top-level rows are mapped only as named objects, while nested rows get full
                // mapping; a nested field reference is filled with just its id.
                mObjects.setObjectMappingListener(new BZObjectMappingListener() {
                    @Override
                    public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean isNested) {
                        if (isNested)
                            object.setAsObjectFromResultSet(cursor, databaseHelper, isNested);
                        else
                            object.setAsNamedObjectFromResultSet(cursor, databaseHelper);
                    }

                    @Override
                    public void onMapNested(BZObject masterObject, DatabaseHelper databaseHelper, String fieldName, BZObject object,
                                            long id, boolean isNested) {
                        object.setID(id);
                    }
                });

                String condition1 = condition;
                // For a template with a link id, the caller's condition is replaced by an id match
                // built from the list's alias and id field name. For link id 42 it becomes
                // alias.idField=42.
                if (isTemplate && linkId > 0) {
                    condition1 = mObjects.getAlias(mObjects.getIdFieldName()).concat(".").concat(mObjects.getIdFieldName())
                            .concat("=").concat(String.valueOf(linkId));
                }

                mFiltersCondition = filters.getConditions(mContext, true, condition1);
                // Loads the matching rows before any blanks are added, so the blanks always come
                // after the loaded objects.
                mObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, mFiltersCondition);
                if (mAddEmptyObjects) {
                    mEmptyItemsCount = EMPTY_ITEMS;
                    mObjects.addEmptyObjects(mEmptyItemsCount, startParams);
                }
                // Runs after the blanks are appended, so they are marked as templates too.
                if (isTemplate)
                    for (BZObject o : mObjects.getObjects())
                        o.setIsTemplate(true);
            }

            // Sizes the view cache to the final object count, blanks included.
            for (int i = 0; i < mObjects.getCount(); i ++)
                mViews.add(null);
        }
    }

    public String getTitle() {
        return mObjects != null ? mObjects.getTitle(mContext) : "";
    }

    /**
     * A saved object (id above zero) always shows its own title, and its name is refreshed first
     * if it or its details changed. An unsaved object shows the fixed new-entry text unless it has
     * been changed. Only the object's own modified flag adds the leading asterisk, as in "*Rent".
     */
    private CharSequence getObjectTitle(BZNamedObject object) {
        String title;
        if (object.getID() > 0) {
            if (object.isModified() || object.isDetailsModified())
                object.updateName(mContext);
            title = object.getTitle(mContext);
        } else {
            if (object.isModified() || object.isDetailsModified()) {
                object.updateName(mContext);
                title = object.getTitle(mContext);
            } else
                title = mFixedTitle;
        }
        if (object.isModified())
            title = "*".concat(title);
        CharSequence formattedTitle;
        String icon = object.getIcon();
        int iconColor = object.getIconColor();
        if (icon != null)
            icon = icon.trim();
        // A non-empty trimmed icon is drawn in the bundled icon font and coloured over its own
        // characters only. The title follows after one space, or the icon stands alone when the
        // title is empty. An icon colour of 0 falls back to the secondary text colour.
        if (icon != null && !icon.isEmpty()) {
            Typeface font = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            String iconWithTitle = title.isEmpty() ? icon : icon.concat(" ").concat(title);
            int iconLength = icon.length();
            int color = iconColor == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : iconColor;
            Spannable spannableTitle = new SpannableString(iconWithTitle);
            spannableTitle.setSpan(new BZTypefaceSpan(font), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableTitle.setSpan(new ForegroundColorSpan(color), 0, iconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            formattedTitle = spannableTitle;
        } else {
            formattedTitle = new SpannableString(title);
        }
        return formattedTitle;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // In ids mode the title is the type title followed by the id count, such as "<type title>:
        // 3" for three ids.
        if (mObjectsCount > 0)
            return mObjects.getObject(position).getTypeTitle(mContext) + ": " + mObjectsCount;
        else
            return getObjectTitle((BZNamedObject) mObjects.getObject(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are found by their index in the view cache. A view that is no longer there reports
        // POSITION_NONE, so the pager drops and recreates it; after refreshObjects clears the
        // cache, this happens to every page.
        int index = mViews.indexOf(object);
        if (index < 0)
            return POSITION_NONE;
        else
            return index;
    }

    /**
     * Builds a base editor view for the object at position and stores it in the cache slot.
     */
    private ObjectEditorView instaniateItem(ViewGroup container, int position) {
        ObjectEditorView view = new ObjectEditorView(mContext);
        view.setObject(mContext, mObjects.getObject(position), mActivityID, mParentFilters, this);
        view.createView(mLayoutInflater, container, null, mFieldPreferences);
        if (position < mViews.size())
            mViews.set(position, view);
        return view;
    }

    public ObjectEditorView getView(int position) {
        return position < mViews.size() ? mViews.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is added to the container on every call, whether it came from the cache or was
        // just built.
        ObjectEditorView view = getView(position);

        if (view == null)
            view = instaniateItem(container, position);

        container.addView(view.getView(), 0);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the slot makes the next instantiateItem for this position build a fresh view.
        container.removeView(((ObjectEditorView) object).getView());
        if (position < mViews.size())
            mViews.set(position, null);
    }

    @Override
    public int getCount() {
        return mObjects != null ? mObjects.getCount() : 0;
    }

    public BZObjects getObjects() {
        return mObjects;
    }

    public void openObjectLink(Activity activity, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null)
            object.openLink(activity);
    }

    public boolean isObjectLinked(int position) {
        if (mObjects != null) {
            BZObject object = mObjects.getObject(position);
            if (object != null)
                return object.isLinked();
        }
        return false;
    }

    public boolean isObjectReadOnly(int position) {
        if (mObjects != null) {
            BZObject object = mObjects.getObject(position);
            if (object != null)
                return object.isReadOnly();
        }
        // A position with no object, or an adapter with no list, counts as read-only.
        return true;
    }

    public long getObjectLinkId(int position) {
        BZObject object = mObjects.getObject(position);
        // Returns -1 when there is no object at position.
        return object != null ? object.getLinkID() : -1;
    }

    public void onRefreshOptionsMenu(Menu menu, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null)
            object.onRefreshOptionsMenu(menu);
    }

    public void showDefaultFieldEditor(int position) {
        BZObjectAdapter objectAdapter = getObjectAdapter(position);
        if (objectAdapter != null)
            objectAdapter.showDefaultFieldEditor();
    }

    public void onCreateOptionsMenu(Context context, Menu menu, int context_menu, int position) {
        BZObject object = mObjects.getObject(position);
        if (object != null)
            object.onCreateOptionsMenu(context, menu, context_menu);
    }

    public boolean onOptionsItemSelected(Activity activity, MenuItem item, int position) {
        BZObject object = mObjects.getObject(position);
        // Passes along the page's editor adapter, which is null when that page is not built.
        return object != null ? object.onOptionsItemSelected(activity, item, getObjectAdapter(position)) : false;
    }

    public BZObject getObject(int position) {
        return mObjects.getObject(position);
    }

    public void refreshObject(int position) {
        BZObjectAdapter objectAdapter = getObjectAdapter(position);
        if (objectAdapter != null)
            objectAdapter.refreshObject();
    }

    public void refreshObjects() {
        // Pending changes are saved before the reload replaces the objects.
        save();
        mObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, mFiltersCondition);
        if (mAddEmptyObjects) {
            mEmptyItemsCount = EMPTY_ITEMS;
            // The blanks are added again, this time without the start parameters the constructor
            // used.
            mObjects.addEmptyObjects(mEmptyItemsCount);
        }
        // Every slot is reset to null, so getItemPosition reports all old views as gone and each
        // page is rebuilt.
        mViews.clear();
        for (int i = 0; i < mObjects.getCount(); i ++)
            mViews.add(null);
        notifyDataSetChanged();
    }

    public BZObjectAdapter getObjectAdapter(int position) {
        ObjectEditorView view = getView(position);
        if (view != null)
            return view.getAdapter();
        else
            return null;
    }

    public int getItemPosition(long linkID) {
        // Returns 0 when there is no list.
        return mObjects != null ? mObjects.getPositionByID(linkID) : 0;
    }

    public int getObjectPosition(BZObject object) {
        return mObjects != null ? mObjects.getIndex(object) : -1;
    }

    public int getItemPositionByLinkId(long linkId, int position) {
        int i = mObjects != null ? mObjects.getPositionByLinkID(linkId) : -1;
        // When the link id is not found, falls back to the requested position, capped at the last
        // loaded object. With 15 objects, 10 of them blanks, position 7 becomes 4.
        if (i < 0)
            i = Math.min(position, getLastNonEmptyPosition());
        return i;
    }

    public String getObjectStringValue(int position, String fieldName) {
        if (mObjects != null) {
            BZObject object = mObjects.getObject(position);
            if (object != null)
                return (String) object.getFieldValue(fieldName);
        }
        return null;
    }

    public long getObjectLongValue(int position, String fieldName) {
        if (mObjects != null) {
            BZObject object = mObjects.getObject(position);
            if (object != null)
                return ((BZObject) object.getFieldValue(fieldName)).getID();
        }
        return 0;
    }

    public int getLastNonEmptyPosition() {
        // Treats the last mEmptyItemsCount entries as blanks: 5 loaded objects plus 10 blanks
        // gives 15 - 1 - 10 = 4. With no loaded objects the result is -1.
        return mObjects != null ? mObjects.getCount() - 1 - mEmptyItemsCount : 0;
    }

    public boolean getModified() {
        return mObjects != null ? mObjects.getModified() : false;
    }

    public long save() {
        return mObjects != null ? mObjects.save(mDatabaseHelper) : 0;
    }

    public int copy(int position) {
        if (mObjects != null) {
            BZObject srcObject = mObjects.getObject(position);
            BZObject dstObject = mObjects.createObject();

            dstObject.copyFrom(srcObject, mContext, "edit");
            // An id of -1 marks the copy as unsaved, which matches the id checks in getObjectTitle
            // and delete. The copy is also marked as having defaults applied and flagged as
            // modified.
            dstObject.setID(-1);
            dstObject.setDefaultValuesApplied(true);
            dstObject.setModified(mContext, mActivityID);

            // The copy is inserted right after its source: copying position 2 returns 3, and the
            // later objects and views shift up by one.
            position += 1;
            mObjects.add(position, dstObject);
            mViews.add(position, null);

            notifyDataSetChanged();

            return position;
        } else
            return -1;
    }

    private void addEmptyObject() {
        mObjects.addEmptyObjects(1);
        mViews.add(null);
    }

    public boolean remove(long linkID) {
        return remove(mObjects.getPositionByID(linkID));
    }

    /**
     * Does not shorten the list: the object is swapped for a fresh blank one and its page is
     * rebuilt. Returns false when there is no object at position.
     */
    public boolean remove(int position) {
        BZObject object = mObjects.getObject(position);

        if (object != null) {
            object = mObjects.createObject();
            mObjects.set(position, object);
            mViews.set(position, null);

            notifyDataSetChanged();

            return true;
        } else
            return false;
    }

    public void removeFromAdapter(String[] ids) {
        for (String id : ids) {
            // An id of "0" is skipped.
            if ("0".equals(id))
                continue;

            int position = mObjects.getPositionByID(id);
            if (position >= 0) {
                mObjects.remove(position);
                mViews.remove(position);
                // The list is never left empty, because a blank object is added after the last
                // removal.
                if (mObjects.getCount() == 0)
                    addEmptyObject();
            }
        }

        // The pager is notified once, after all ids have been processed.
        notifyDataSetChanged();
    }

    public void removeFromAdapter(int position) {
        mObjects.remove(position);
        mViews.remove(position);
        if (mObjects.getCount() == 0)
            addEmptyObject();

        notifyDataSetChanged();
    }

    public boolean delete(int position) {
        BZObject object = mObjects.getObject(position);
        boolean deleted = false;

        if (object != null) {
            // A saved object (id above zero) leaves the list only when the database delete
            // succeeds. An unsaved object (id below zero) is removed without a database call. An
            // object with id 0 is neither deleted nor removed.
            if (object.getID() > 0)
                deleted = object.delete(mDatabaseHelper);
            if (deleted || (object.getID() < 0)) {
                mObjects.remove(position);
                mViews.remove(position);
                if (mObjects.getCount() == 0) {
                    addEmptyObject();
                }
                deleted = true;
                notifyDataSetChanged();
            }
        }

        return deleted;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public void updateSpinnerValue(int position, String field, long id) {
        // A positive id sets the field's spinner to that id; any other id only refreshes the
        // spinner's current value.
        if (id > 0) {
            BZObjectAdapter adapter = getObjectAdapter(position);
            if (adapter != null)
                adapter.updateSpinnerValue(field, id);
        } else {
            BZObjectAdapter adapter = getObjectAdapter(position);
            if (adapter != null)
                adapter.refreshSpinnerValue(field);
        }
    }

    public void updateStringValue(int position, String field, String value) {
        BZObjectAdapter adapter = getObjectAdapter(position);
        if (adapter != null)
            adapter.updateStringValue(field, value);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ObjectEditorView) object).getView() == view;
    }

    public void setViewsContext(Context context) {
        // The new context is also used for views built later.
        mContext = context;
        for (ObjectEditorView view : mViews)
            if (view != null)
                view.setContext(context);
    }

    public void setViewPagerPosition(int position) {
        mViewPagerCurrentItem = position;
    }

    public int getViewPagerPosition() {
        return mViewPagerCurrentItem;
    }

    public void activityResult(int position, Intent data) {
        // Only reaches the page's adapter if that page is currently built.
        BZObjectAdapter objectAdapter = getObjectAdapter(position);
        if (objectAdapter != null)
            objectAdapter.activityResult(data);
    }

    public void onRequestPermissionsResult(int position, int requestCode, String permissions[], int[] grantResults) {
        BZObjectAdapter objectAdapter = getObjectAdapter(position);
        if (objectAdapter != null)
            objectAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public Context getContext() {
        return mContext;
    }

    public BZFieldPreferences getFieldPreferences() {
        return mFieldPreferences;
    }

    public void setOnActivityRequestListener(OnActivityRequestListener activityRequestListener) {
        mOnActivityRequestListener = activityRequestListener;
    }

    public ObjectEditorActivity getActivity() {
        // Returns null until a listener is set.
        if (mOnActivityRequestListener != null) {
            return mOnActivityRequestListener.getActivity();
        } else {
            return null;
        }
    }
}
