/*
 * Edits one or more database objects in a swipeable pager, one page per object, with the pages
 * built by ObjectEditorPageAdapter from the launching Intent's extras and kept across
 * configuration changes through createRetainObject, restoreRetainObject and beforeSaveInstance.
 * mPagerPosition is the shared state naming the current page, and almost every menu action,
 * permission callback and child-activity result is routed to the adapter with it. Options menu
 * items use string resource IDs as item IDs, and their visibility is re-evaluated each time a page
 * is selected. Results from child activities are stashed in onActivityResult and applied in
 * onResume, while saving or backing out sets this activity's own result from the accumulated
 * mResult.
 */
package biz.velrilix.budgetlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ObjectEditorPageAdapter;
import bme.activity.adapters.ObjectEditorView;
import bme.activity.dialogs.DeleteDialog;
import bme.activity.dialogs.DetailsEditorDialog;
import bme.database.adapters.BZObjectAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDeleteResult;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjectsgroups.ActionDays;
import bme.ui.layout.FastTabLayout;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuDirectories;
import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.ColorSpinner;
import bme.ui.spinner.IconSpinner;
import bme.ui.spinner.LockPatternSpinner;
import bme.utils.android.BZTheme;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ObjectEditorActivity extends LockedActivity {

    /**
     * Sum of every resultCode received in onActivityResult; returned as-is when leaving without
     * changes and plus one after a save.
     */
    int mResult = 0;
    ObjectEditorPageAdapter mPagerAdapter;
    /**
     * Copied from the "objectsCount" extra; when it is zero the copy, split and delete items are
     * added to the options menu.
     */
    int mObjectsCount;
    private ViewPager mViewPager;
    private FastTabLayout mTabIndicator;
    /**
     * Set by detailObject; while that dialog is showing, spinner refresh results go to it instead
     * of to the current page.
     */
    private DetailsEditorDialog mDetailsEditor;
    /**
     * Screen width in density-independent pixels, used to decide whether the toolbar must give up
     * its title to fit menu icons.
     */
    private float mScreenWidthDP;
    /**
     * Null until onCreateOptionsMenu runs, so page selection before that skips the menu refresh.
     */
    private Menu mMenu;
    private int mPagerPosition;
    /**
     * Result of a spinner or transfer request, held from onActivityResult until onResume and
     * cleared after it is applied.
     */
    private Intent mResultDataIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so onResume never routes a result to a dialog left from an earlier instance
        // until detailObject creates a new one.
        mDetailsEditor = null;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by density; for example 720 px at density 2.0 gives 360 dp, just above
        // the 359 dp narrow-screen threshold.
        mScreenWidthDP = metrics.widthPixels / metrics.density;
    }

    @Override
    protected boolean lockPatternRequired() {
        // The lock pattern is only demanded here when the user preference for new items says so,
        // with the resource default otherwise.
        return AppPreferences.getBoolean(this, "settings_lock_pattern_apply_for_new", R.bool.default_settings_lock_pattern_apply_for_new);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded with the current page so the editor on that page, which asked for the
        // permission, receives the answer.
        mPagerAdapter.onRequestPermissionsResult(mPagerPosition, requestCode, permissions, grantResults);
    }

    /**
     * Works on the mPagerAdapter field rather than its parameter, so the field must already be
     * assigned before this is called.
     */
    protected void setupViewPager(final ObjectEditorPageAdapter adapter) {
        mViewPager = findViewById(R.id.pager);
        mTabIndicator = findViewById(R.id.pager_tabs);

        // Gives the adapter and its page views a way back to this activity, for example to start
        // activities for results.
        mPagerAdapter.setOnActivityRequestListener(new ObjectEditorPageAdapter.OnActivityRequestListener() {
            @Override
            public ObjectEditorActivity getActivity() {
                return ObjectEditorActivity.this;
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                doOnPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mViewPager.setAdapter(mPagerAdapter);
        // With at least one page the position resets to the first page; with none the previous
        // value is kept.
        if (mPagerAdapter.getCount() > 0) mPagerPosition = 0;
        mTabIndicator.setupWithViewPager(mViewPager);
    }

    /**
     * Picks the starting page: a positive ID selects that object's page, zero the last non-empty
     * page, and a negative ID (the -1 default) the page after it, so with the last filled page at
     * 2 an ID of -1 selects page 3.
     */
    private void setViewPagerCurrentPageByID(final ObjectEditorPageAdapter adapter, long objectID) {
        int position;
        if (objectID > 0) {
            position = adapter.getItemPosition(objectID);
        } else if (objectID == 0) {
            position = adapter.getLastNonEmptyPosition();
        } else {
            position = adapter.getLastNonEmptyPosition() + 1;
        }
        // The adapter is told the position first so it holds the same value that
        // beforeSaveInstance would later overwrite.
        adapter.setViewPagerPosition(position);
        final int currentItem = mViewPager.getCurrentItem();
        // Changing the pager's page fires onPageSelected, but selecting the page already shown
        // does not, so in that case doOnPageSelected is run directly with 0 to refresh the menu
        // and open the default editor.
        if (position != currentItem) {
            mViewPager.setCurrentItem(position);
        } else {
            doOnPageSelected(0);
        }
    }

    private void setViewPagerCurrentPage(final ObjectEditorPageAdapter adapter) {
        // Uses the position saved into the adapter by beforeSaveInstance, so a restored instance
        // returns to the page that was open.
        final int position = adapter.getViewPagerPosition();
        final int currentItem = mViewPager.getCurrentItem();
        if (position != currentItem) {
            mViewPager.setCurrentItem(position);
        } else {
            doOnPageSelected(0);
        }
    }

    /**
     * Records the page, updates menu visibility and the adapter's page-specific items if the menu
     * exists, then asks the adapter to open that page's default field editor.
     */
    public void doOnPageSelected(int position) {
        mPagerPosition = position;
        if (mMenu != null) {
            refreshOptionsMenu(position);
            mPagerAdapter.onRefreshOptionsMenu(mMenu, position);
        }
        // Copied into a final local so the delayed Runnable captures the page chosen now, not
        // whatever is current 500 ms later.
        final int selectedPosition = position;
        // The default field editor is opened 500 ms after the selection rather than during the
        // page change itself.
        mViewPager.postDelayed(new Runnable(){
            @Override
            public void run(){
                mPagerAdapter.showDefaultFieldEditor(selectedPosition);
            }
        }, 500);
    }

    /**
     * Walks the menu recursively into submenus; delete is hidden for read-only objects and edit is
     * shown only for linked ones, while every other item keeps its visibility.
     */
    private void refreshOptionsMenu(Menu menu, boolean readOnly, boolean linked) {
        MenuItem menuItem;
        SubMenu subMenu;
        for (int i = 0 ; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            if (menuItem.hasSubMenu()) {
                subMenu = menuItem.getSubMenu();
                refreshOptionsMenu(subMenu, readOnly, linked);
            } else {
                if (menuItem.getItemId() == R.string.menu_delete) {
                    menuItem.setVisible(!readOnly);
                } else if (menuItem.getItemId() == R.string.menu_edit) {
                    menuItem.setVisible(linked);
                }
            }
        }
    }

    /**
     * Counts only top-level items; entries inside submenus are not included.
     */
    private int getVisibleMenuItems() {
        int result = 0;
        for (int i = 0 ; i < mMenu.size(); i++) {
            if (mMenu.getItem(i).isVisible()) {
                result++;
            }
        }
        return result;
    }

    /**
     * On screens narrower than 359 dp with more than five items, the home icon and title are
     * hidden whenever more than five items are visible, so with six visible on a 340 dp screen the
     * toolbar shows icons only.
     */
    private void refreshOptionsMenu(int position) {
        if (mPagerAdapter != null) {
            refreshOptionsMenu(mMenu, mPagerAdapter.isObjectReadOnly(position), mPagerAdapter.isObjectLinked(position));
        }
        if (mScreenWidthDP < 359 && mMenu.size() > 5) {
            final ActionBar supportActionBar = getSupportActionBar();
            if (getVisibleMenuItems() > 5) {
                supportActionBar.setDisplayShowHomeEnabled(false);
                supportActionBar.setDisplayShowTitleEnabled(false);
            } else {
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(true);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;

        // Without an adapter, without objects, or for read-only objects no editing items are added
        // and only the visibility refresh runs.
        if (mPagerAdapter == null || mPagerAdapter.getObjects() == null || mPagerAdapter.getObjects().isReadOnly()) {
            refreshOptionsMenu(mPagerPosition);
            return true;
        }

        MenuItem switchableMenuItem;

        // Each editing action is added twice under the same ID: once always shown as a toolbar
        // icon and once later as an overflow or if-room entry, so both copies reach the same
        // branch in onOptionsItemSelected and are both handled by the visibility refresh.
        switchableMenuItem = menu.add(0, R.string.menu_apply, 90, R.string.menu_apply);
        BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Copy, split and delete exist only when the "objectsCount" extra was zero; split also
        // needs objects that support details.
        if (mObjectsCount == 0) {
            switchableMenuItem = menu.add(0, R.string.menu_object_editor_copy, 80, R.string.menu_object_editor_copy);
            BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
            switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (mPagerAdapter.getObjects().getHasDetails()) {
                switchableMenuItem = menu.add(0, R.string.menu_object_editor_transaction_split, 70, R.string.menu_object_editor_transaction_split);
                BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_communication_call_split, R.drawable.ic_action_communication_call_split);
                switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            switchableMenuItem = menu.add(0, R.string.menu_delete, 60, R.string.menu_delete);
            BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_delete, R.drawable.ic_action_delete);
            switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        switchableMenuItem = menu.add(0, R.string.menu_edit, 50, R.string.menu_edit);
        BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_push_pin, R.drawable.ic_action_push_pin);
        switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Directory submenu and calculator items are added by their helpers at orders 15 and 10,
        // ahead of the overflow copies.
        MenuDirectories.onCreateOptionsSubMenu(this, menu, 15);
        MenuCalculator.onCreateOptionsMenu(this, menu, 10);

        switchableMenuItem = menu.add(0, R.string.menu_apply, 20, R.string.menu_apply);
        BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (mObjectsCount == 0) {
            switchableMenuItem = menu.add(0, R.string.menu_object_editor_copy, 30, R.string.menu_object_editor_copy);
            BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
            switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            if (mPagerAdapter.getObjects().getHasDetails()) {
                switchableMenuItem = menu.add(0, R.string.menu_object_editor_transaction_split, 40, R.string.menu_object_editor_transaction_split);
                BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_communication_call_split, R.drawable.ic_action_communication_call_split);
                switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            switchableMenuItem = menu.add(0, R.string.menu_delete, 50, R.string.menu_delete);
            BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_delete, R.drawable.ic_action_delete);
            switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        switchableMenuItem = menu.add(0, R.string.menu_edit, 55, R.string.menu_edit);
        BZTheme.setIcon(switchableMenuItem, this, R.attr.ic_action_push_pin, R.drawable.ic_action_push_pin);
        switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Page-specific items from the adapter are added at order 60 for the page selected when
        // the menu is built; doOnPageSelected later refreshes them for other pages.
        if (mPagerPosition >= 0) {
            mPagerAdapter.onCreateOptionsMenu(this, menu, 60, mPagerPosition);
        }

        // Opens the logged actions for the current object through viewActions.
        switchableMenuItem = menu.add(0, R.string.bz_actions, 200, R.string.bz_actions);
        switchableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Applies read-only and linked visibility for the current page right after all items
        // exist.
        refreshOptionsMenu(mPagerPosition);

        return true;
    }

    //This hook is called whenever an item in your options menu is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        int itemId = menuItem.getItemId();
        // Dispatches by the string resource ID used as item ID; anything unmatched is offered to
        // the adapter for the current page, then to the directory menu, and only then to the
        // default handling.
        if (itemId == R.string.menu_apply) {
            saveObject();
        } else if (itemId == R.string.menu_object_editor_copy) {
            copyObjectAsNew();
        } else if (itemId == R.string.menu_object_editor_transaction_split) {
            detailObject();
        } else if (itemId == R.string.menu_delete) {
            deleteObject();
        } else if (itemId == R.string.bz_actions) {
            viewActions();
        } else if (itemId == R.string.menu_edit) {
            openLink();
        } else {
            if (mPagerAdapter.onOptionsItemSelected(this, menuItem, mPagerPosition)) {
                return true;
            }
            if (MenuDirectories.onOptionsItemSelected(this, menuItem)) {
                return true;
            }

            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied here rather than in onActivityResult, and cleared afterwards so a later resume
        // does not apply the same result twice.
        if (mResultDataIntent != null) {
            boolean bProceedOnly = false;
            // The request code was put into the stored Intent by onActivityResult, since the child
            // activity's data does not carry it.
            int requestCode = mResultDataIntent.getIntExtra("requestCode", 0);
            if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
                String viewName = mResultDataIntent.getStringExtra("viewName");
                long objectID = mResultDataIntent.getLongExtra("objectID", 0);
                if (viewName != null) {
                    // A spinner inside the open details dialog takes precedence; the current page
                    // is only updated when no such dialog is showing.
                    if (mDetailsEditor != null && mDetailsEditor.isShowing()) {
                        mDetailsEditor.updateSpinnerValue(viewName, objectID);
                        bProceedOnly = true;
                    }

                    if (!bProceedOnly) {
                        mPagerAdapter.updateSpinnerValue(mPagerPosition, viewName, objectID);
                    }
                }
            } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
                String fieldKey = mResultDataIntent.getStringExtra("fieldKey");
                String fieldValue = mResultDataIntent.getStringExtra("fieldValue");
                mPagerAdapter.updateStringValue(mPagerPosition, fieldKey, fieldValue);
            }
            // Every stored result is also passed to the adapter for the current page, whichever
            // request produced it.
            mPagerAdapter.activityResult(mPagerPosition, mResultDataIntent);
            mResultDataIntent = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a data refresh with a positive result the objects are reloaded and the page
        // holding the same linked object is reselected; with no link it moves one page back, so
        // from page 3 of 5 it selects page 2.
        if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
            if (resultCode > 0) {
                // Read before refreshObjects because the reload can change what sits at the
                // current position.
                long nID = mPagerAdapter.getObjectLinkId(mPagerPosition);

                mPagerAdapter.refreshObjects();

                if (nID > 0) {
                    mViewPager.setCurrentItem(mPagerAdapter.getItemPositionByLinkId(nID, mPagerPosition));
                } else {
                    if (mPagerPosition - 1 < mPagerAdapter.getCount()) {
                        mViewPager.setCurrentItem(mPagerPosition - 1);
                    } else {
                        mViewPager.setCurrentItem(0);
                    }
                }
            }
        } else if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
            // Only stored here; the request code is added so onResume can tell a spinner refresh
            // from a transfer value.
            if (data != null) {
                mResultDataIntent = data;
                mResultDataIntent.putExtra("requestCode", requestCode);
            }
        } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
            if (data != null) {
                mResultDataIntent = data;
                mResultDataIntent.putExtra("requestCode", requestCode);
            }
        }
        // Every result code is added, whatever the request, and later reported through setResult.
        mResult = mResult + resultCode;
    }

    /**
     * Searches only the direct children of the given group and returns the first
     * LockPatternSpinner, or null if there is none.
     */
    private LockPatternSpinner findLockPatternSpinnerView(ViewGroup rootView) {
        LockPatternSpinner lockPatternSpinner = null;
        View childView;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            childView = rootView.getChildAt(i);
            if (LockPatternSpinner.class.isAssignableFrom(childView.getClass())) {
                lockPatternSpinner = (LockPatternSpinner) childView;
                break;
            }
        }
        return lockPatternSpinner;
    }

    /**
     * Generic form of the sibling search: returns the first direct child whose class is the given
     * type or a subclass, otherwise null.
     */
    private <T> T findSpinnerView(ViewGroup rootView, Class<T> clazz) {
        View childView;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            childView = rootView.getChildAt(i);
            if (clazz.isAssignableFrom(childView.getClass())) {
                return clazz.cast(childView);
            }
        }
        return null;
    }

    /**
     * Takes the clicked view and clears the lock pattern spinner found among the views sharing its
     * parent; nothing happens if none is there.
     */
    public void clearLockPattern(View view) {
        LockPatternSpinner lockPatternSpinner = findLockPatternSpinnerView((ViewGroup) view.getParent());
        if (lockPatternSpinner != null) {
            lockPatternSpinner.setLockPattern("", true);
        }
    }

    /**
     * Same sibling lookup as clearLockPattern, applied to an icon spinner.
     */
    public void clearIcon(View view) {
        IconSpinner iconSpinner = findSpinnerView((ViewGroup)view.getParent(), IconSpinner.class);
        if (iconSpinner != null) {
            iconSpinner.setIcon("", true);
        }
    }

    /**
     * Same sibling lookup, resetting the background color of a color spinner.
     */
    public void clearColor(View view) {
        ColorSpinner colorSpinner = findSpinnerView((ViewGroup)view.getParent(), ColorSpinner.class);
        if (colorSpinner != null) {
            colorSpinner.setBackgroundColor(0, true);
        }
    }

    /**
     * Opens the system accessibility settings screen.
     */
    public void viewAccessabilitySettings(View view) {
        startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public void viewNotificationsSettings(View view) {
        // On devices below SDK 18 this does nothing.
        if (Build.VERSION.SDK_INT >= 18) {
            startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    /**
     * Builds this activity's result: the code is mResult + 1 (1 when no child results arrived),
     * and the data depends on the request code the caller put into the starting Intent.
     */
    private void setNewObjectActivityResult(long id) {
        int resultCode = mResult + 1;
        Intent data = null;
        final Intent intent = getIntent();
        if (intent != null) {
            int requestCode = intent.getIntExtra("requestCode", ActivityRequestCodes.REQUEST_NONE);
            // For a spinner request the caller's spinner ID and view name are echoed back together
            // with the saved object's ID so the caller can select it.
            if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
                data = new Intent();
                data.putExtra("viewSpinnerId", intent.getIntExtra("viewSpinnerId", 0));
                data.putExtra("viewName", intent.getStringExtra("viewName"));
                data.putExtra("objectID", id);
            } else if (requestCode == ActivityRequestCodes.REQUEST_APPLY_TRANSFER_VALUE) {
                data = null;
                // Transfer values are read from the page after the last non-empty one; data is
                // sent only when the caller supplied "fieldKey".
                int categoryPosition = mPagerAdapter.getLastNonEmptyPosition() + 1;
                if (categoryPosition >= 0) {
                    String fieldKey = intent.getStringExtra("fieldKey");
                    String fieldKey2 = intent.getStringExtra("fieldKey2");
                    if (fieldKey != null) {
                        data = new Intent();
                        data.putExtra("fieldKey", fieldKey);
                        data.putExtra("fieldValue", mPagerAdapter.getObjectStringValue(categoryPosition, fieldKey));
                        // The second field's value is stored under the key named by "fieldKey2"
                        // itself, as a long taken from the same page.
                        data.putExtra(fieldKey2, mPagerAdapter.getObjectLongValue(categoryPosition, fieldKey2));
                    }
                }
            }
        }
        setResult(resultCode, data);
        Toast aToast = Toast.makeText(getApplicationContext(), R.string.message_object_saved, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();

    }

    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View v = getCurrentFocus();
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * The result must be set before finish so the caller receives the saved object's ID and
     * values.
     */
    public void saveObject() {
        setNewObjectActivityResult(mPagerAdapter.save());
        hideKeyboard();
        finish();
    }

    /**
     * copy returns the new page's position; only a value above zero is treated as success and
     * scrolled to, anything else shows the failure message.
     */
    public void copyObjectAsNew() {
        int position = mPagerAdapter.copy(mPagerPosition);
        if (position > 0) {
            mViewPager.setCurrentItem(position, true);
        } else {
            Toast aToast = Toast.makeText(getApplicationContext(), R.string.message_object_copy_fail, Toast.LENGTH_LONG);
            aToast.setGravity(Gravity.CENTER, 0, 0);
            aToast.show();
        }
    }

    /**
     * Redraws the tab of the current page; the passed text is not used here.
     */
    public void updateTabCaption(CharSequence charSequence) {
        mTabIndicator.notifyItemChanged(mPagerPosition);
    }
    /**
     * Opens the details dialog for the current object; accepting it renames the object, redraws
     * its tab and lets the object react to the changed details through its adapter.
     */
    public void detailObject() {
        final BZNamedObject object = (BZNamedObject)mPagerAdapter.getObject(mPagerPosition);
        if (object != null) {
            final BZObjectAdapter masterAdapter = mPagerAdapter.getObjectAdapter(mPagerPosition);
            final BZDetails details = object.getDetails(true);
            mDetailsEditor = new DetailsEditorDialog();
            mDetailsEditor.setContext(this);
            mDetailsEditor.setMasterAdapter(masterAdapter);
            mDetailsEditor.setMasterObject(object);
            mDetailsEditor.setDetails(details);
            mDetailsEditor.setOnPositiveButtonClickListenner(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    object.updateName(ObjectEditorActivity.this);
                    updateTabCaption(object.getName());
                    object.afterDetailsChanged(masterAdapter, details);
                }
            });
            mDetailsEditor.show(object.getTitle(mPagerAdapter.getContext()));
        }
    }

    public void deleteObject() {
        // Objects already stored (ID above zero) are deleted through a confirmation dialog and
        // removed by the IDs it reports; unsaved pages are simply dropped from the adapter.
        if (mPagerAdapter.getObject(mPagerPosition).getID() > 0) {
            DeleteDialog dialog = new DeleteDialog((BZNamedObject)mPagerAdapter.getObject(mPagerPosition));
            dialog.setDeleteDialogListener(new DeleteDialog.DeleteDialogListener() {
                @Override
                public void afterDelete(BZDeleteResult results) {
                    if (results.mIds != null) {
                        mPagerAdapter.removeFromAdapter(results.mIds);
                        // The tab strip is told its data changed so removed pages also lose their
                        // tabs.
                        mTabIndicator.notifyDataSetChanged();
                    }
                }
            });
            dialog.show(this, null);
        } else {
            mPagerAdapter.removeFromAdapter(mPagerPosition);
            mTabIndicator.notifyDataSetChanged();
        }
    }

    public void openLink() {
        mPagerAdapter.openObjectLink(this, mPagerPosition);
    }

    /**
     * Opens the ActionDays directory filtered to entries recorded for this object's table and ID.
     */
    private void viewActions() {
        BZObject object = mPagerAdapter.getObject(mPagerPosition);
        if (object != null) {
            final String tableName = mPagerAdapter.getObjects().getTableName();
            final String ID = String.valueOf(object.getID());
            MenuDirectories.openExpandableDirectory(this, ActionDays.class, "A.Actions_TablesName = '" + tableName + "' AND A.Actions_RecordsID = " + ID);
        }
    }

    /**
     * Reads the pager's own current item rather than mPagerPosition, then returns the adapter's
     * view for it, which may be null.
     */
    public ObjectEditorView getCurrentView() {
        ViewPager view = (ViewPager) findViewById(R.id.pager);
        final int nPosition = view.getCurrentItem();
        return mPagerAdapter.getView(nPosition);
    }

    /**
     * Gives the dialog listeners a way to run the inherited back handling, skipping this class's
     * override.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        ObjectEditorView view = getCurrentView();
        // An open bottom sheet on the current page is closed first; leaving is only considered
        // when no sheet was hidden or there is no view.
        if ((view != null) ? !hideBottomSheet(view.getView()) : true) {
            // Unsaved changes prompt for saving: yes saves and sets the result, no leaves without
            // setting it here, and an unmodified editor returns mResult.
            if (mPagerAdapter.getModified()) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(getString(R.string.dialog_confirm));
                builder.setMessage(getString(R.string.dialog_confirm_save));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNewObjectActivityResult(mPagerAdapter.save());
                        superOnBackPressed();;
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        superOnBackPressed();;
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                setResult(mResult, null);
                superOnBackPressed();;
            }
        }
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        // Declares the adapter as the object kept across configuration changes by the base class.
        return ObjectEditorPageAdapter.class;
    }

    @Override
    public void refreshOnDialogComplete(Object object) {

    }

    /**
     * Runs on a fresh start: inflates the layout, reads every editor option from the Intent
     * extras, builds the adapter and selects the starting page; the returned adapter is what the
     * base class retains.
     */
    @Override
    protected Object createRetainObject() {
        setContentView(R.layout.objecteditor_content_activity);
        setupContentView();

        Intent intent = getIntent();
        // A shortcut-creation launch closes at once and returns a null adapter.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            finish();
        } else {
            final String className = intent.getStringExtra("className");
            // A missing "objectID" defaults to -1, which selects the page after the last non-empty
            // one.
            final long objectID = intent.getLongExtra("objectID", -1);
            final String activityID = intent.getStringExtra("activityID");
            final int objectsCount = intent.getIntExtra("objectsCount", 0);
            final String objectIDs = intent.getStringExtra("objectIDs");
            final BZFilters parentFilters = (BZFilters)intent.getParcelableExtra("parentFilters");
            final String sqlCondition = intent.getStringExtra("sqlCondition");
            final boolean addEmptyObjects = intent.getBooleanExtra("addEmptyObjects", true);
            final boolean isTemplate = intent.getBooleanExtra("isTemplate", false);
            Bundle parentBundle = intent.getBundleExtra("parentBundle");

            // Set before the adapter and menu are built, because onCreateOptionsMenu reads it.
            mObjectsCount = objectsCount;
            mPagerAdapter = new ObjectEditorPageAdapter(this, className, activityID, parentFilters, sqlCondition, addEmptyObjects, mObjectsCount, objectIDs, parentBundle, isTemplate, objectID);
            setupViewPager(mPagerAdapter);
            setViewPagerCurrentPageByID(mPagerAdapter, objectID);
            final String title = mPagerAdapter.getTitle();
            // The adapter's title replaces the activity title only when it is not empty.
            if (!title.isEmpty()) {
                setTitle(title);
            }
        }
        return mPagerAdapter;
    }

    protected void setupContentView() {
        setSupportActionBar((Toolbar) findViewById(R.id.top_action_bar));
    }

    /**
     * Runs instead of createRetainObject when an adapter was retained; it is rebound to this new
     * activity before the pager is attached.
     */
    @Override
    protected void restoreRetainObject(Object object) {
        setContentView(R.layout.objecteditor_content_activity);
        setupContentView();
        mPagerAdapter = (ObjectEditorPageAdapter)object;
        mPagerAdapter.setViewsContext(this);

        setupViewPager(mPagerAdapter);
        setViewPagerCurrentPage(mPagerAdapter);
        final String title = mPagerAdapter.getTitle();
        if (!title.isEmpty()) {
            setTitle(title);
        }
    }

    @Override
    protected void beforeSaveInstance() {
        // Pager child views are removed before saving, with any failure printed rather than
        // thrown, and the current page is stored in the adapter for setViewPagerCurrentPage.
        ViewPager view = (ViewPager) findViewById(R.id.pager);
        try {
            view.removeAllViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mPagerAdapter != null) {
            int currentItem = view.getCurrentItem();
            mPagerAdapter.setViewPagerPosition(currentItem);
        }
    }

    @Override
    protected boolean isRetaingSupported() {
        // Enables the retain path, so createRetainObject and restoreRetainObject are used instead
        // of rebuilding from scratch.
        return true;
    }
}
