/*
 * Lists every table reference that points at a chosen source record and lets the user replace them
 * all with another record of the same type. `show` tells the base objects dialog to load a
 * `TableReferences` list and sets its reference object before the adapter loads.
 * `setupContentView` then wires a source spinner that re-points and reloads the list, and a target
 * spinner that picks the replacement. After the dialog is shown and after each adapter selection,
 * the target and action containers are re-evaluated, so the "replace all" chip appears only when
 * there is something to replace and a saved target to replace it with.
 */
package bme.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlstatistics.TableReference;
import bme.database.sqlstatistics.TableReferences;
import bme.ui.chipgroup.ActionChip;
import bme.ui.menu.MenuDirectories;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.ObjectsDialog;
import bme.ui.objectview.ObjectsPopupWindow;
import bme.ui.objectview.ObjectsSpinner;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

public class FindReplaceDialog extends ObjectsDialog {
    /**
     * Source record whose references are listed; its class also decides the caption of the source
     * spinner and the type of the replacement target.
     */
    BZNamedObject mObject;
    /**
     * Replacement record, created in `setupContentView` as a fresh instance of the source object's
     * class; it stays null until then, which `setupActions` tolerates.
     */
    BZNamedObject mTargetObject;
    /**
     * Holds the target picker; hidden while the list has no replaceable references.
     */
    private View mTargetContainer;
    /**
     * Holds the action chips; shown only when a saved target is picked and replaceable references
     * exist.
     */
    LinearLayout mActionsContainer;
    private DialogInterface.OnDismissListener mDismissListener;


    public FindReplaceDialog(BZNamedObject object) {
        mObject = object;
    }

    public void show(final Context context, DialogInterface.OnDismissListener dismissListener) {
        // The adapter's objects are cast to `TableReferences` all through this class, so the list
        // class set here must stay `TableReferences`.
        setListClassName(TableReferences.class.getName());
        setDismissListener(dismissListener);
        setObjectsPopupWindowListener(new ObjectsPopupWindow.ObjectsPopupWindowListener() {
            @Override
            public void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects) {

            }

            // Runs before the adapter loads, so the first load already lists references to
            // `mObject` and not an empty or unrelated set.
            @Override
            public void beforeAdapterInitialized(BZNamedObjects objects) {
                ((TableReferences) objects).setReferenceObject(mObject);
            }
        });

        setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                TableReference reference = (TableReference) object;
                // Opens the referencing table filtered by the reference's preview condition, so
                // the user sees the rows that point at the source record.
                MenuDirectories.openTable(context, reference.getCode(), reference.getPreviewCondition());
                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                return false;
            }
        });
        // The base class builds and shows the dialog, calling back into the overridden setup
        // methods below.
        showDialog(context);
    }

    @Override
    protected int getContentResource() {
        return R.layout.dialog_find_replace;
    }

    @Override
    protected void setupDialog(final Context context, final Dialog alertDialog) {
        alertDialog.setTitle(R.string.menu_find_replace);
        // A load or selection can change whether replaceable references exist, so both containers
        // are recomputed after each one.
        getAdapter().setAfterSelectListener(new BZAdapterAfterSelect() {
            @Override
            public void afterSelect() {
                setupActions(mTargetObject, mActionsContainer);
                setupTargetContainer(mTargetContainer);
            }
        });
    }

    /**
     * Returns the count reported by `replaceRefrencesWith`; the confirm handler treats any value
     * above zero as success.
     */
    private long replace(Context context) {
        return ((TableReferences) getAdapter().getObjects()).replaceRefrencesWith(context, mTargetObject);
    }

    /**
     * A null container is skipped, so layouts without a target area still work.
     */
    protected void setupTargetContainer(View container) {
        if (container != null) {
            if (((TableReferences) getAdapter().getObjects()).hasReplaceableReferences()) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Actions need both a target whose ID is above zero and at least one replaceable reference;
     * for example, a target with ID 0 hides them even when references exist.
     */
    protected void setupActions(BZNamedObject targetObject, LinearLayout container) {
        if (container != null) {
            if (targetObject != null && targetObject.getID() > 0) {
                if (((TableReferences) getAdapter().getObjects()).hasReplaceableReferences()) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the initial visibility before any selection has happened, and attaches the stored
     * dismiss listener to the actual dialog instance.
     */
    @Override
    protected void afterDialogShown(Context context, Dialog alertDialog) {
        setupActions(mTargetObject, mActionsContainer);
        setupTargetContainer(mTargetContainer);
        alertDialog.setOnDismissListener(mDismissListener);
    }

    @Override
    protected void setupContentView(final Context context, View contentView) {
        super.setupContentView(context, contentView);

        // The source spinner needs its own database helper to load the records it offers.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // The object list matching the source's class supplies the caption title for the source
        // side.
        BZObjects sourceObjects = BZObjects.getInstance(mObject.getListClassName());
        mTargetContainer = contentView.findViewById(R.id.dialog_target_container);
        mActionsContainer = contentView.findViewById(R.id.dialog_actions_container);
        addActions(context, contentView.findViewById(R.id.dialog_actions));
        IconTextView caption = contentView.findViewById(R.id.textViewSourceObject);
        caption.setText(sourceObjects.getTitleId());
        ObjectsSpinner sourceObjectsSpinner = contentView.findViewById(R.id.spinnerSourceObject);
        sourceObjectsSpinner.setDatabaseHelper(databaseHelper);
        sourceObjectsSpinner.setCaption(sourceObjects.getTitle(context));
        sourceObjectsSpinner.setObject(mObject);
        // Picking another source re-points the reference list and reloads it, which in turn fires
        // the after-select visibility update.
        sourceObjectsSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {
            @Override
            public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject object) {
                ((TableReferences) getAdapter().getObjects()).setReferenceObject(object);
                refreshData();
            }
        });
        // The target starts as a new, empty instance of the same class as the source, so only
        // records of that type can be picked.
        mTargetObject = (BZNamedObject) BZObject.getInstance(mObject.getClass());
        ObjectSpinner targetObjectsSpinner = contentView.findViewById(R.id.spinnerTargetObject);
        targetObjectsSpinner.setCaption(mTargetObject.getTypeTitle(context));

        targetObjectsSpinner.setObject(mTargetObject);
        // Only the action row depends on the picked target; the target container depends on the
        // list alone.
        targetObjectsSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
                setupActions(object, mActionsContainer);
            }
        });


        // The empty view starts fully transparent; `EmptyViewHelper` and the `updateEmptyView`
        // hook decide when it shows.
        final View emptyView = contentView.findViewById(R.id.layout_empty);
        setupEmptyView(context, emptyView);
        emptyView.setAlpha(0);
        EmptyViewHelper.OnEmptyViewListener listener = new EmptyViewHelper.OnEmptyViewListener() {
            @Override
            public void onUpdateEmptyDataView(int size) {
                // AbstractFlexibleAdapter updated the size of your data set
                updateEmptyView(context, emptyView, size);
            }

            @Override
            public void onUpdateEmptyFilterView(int size) {
            }
        };
        // Binds the empty view to the adapter so that size changes reach the listener above; no
        // filter-empty view is passed.
        EmptyViewHelper.create(getAdapter(), emptyView, null, listener);
        final FastScroller fastScroller = getAdapter().getFastScroller();
        // With auto-hide on, the scrollbar is hidden until the user scrolls.
        if (fastScroller != null && fastScroller.isAutoHideEnabled()) {
            fastScroller.hideScrollbar();
        }
    }


    /**
     * Adds one "replace all" chip; clicking it asks for confirmation before anything is changed.
     */
    protected void addActions(final Context context, ChipGroup container) {
        //Setup action "Replace all"
        Chip replaceAllChip = new ActionChip(context);
        replaceAllChip.setText(R.string.dialog_find_replace_replace);
        replaceAllChip.setChipIconResource(BZTheme.getResourceId(context, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all));
        replaceAllChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
                builder.setTitle(R.string.dialog_confirm);
                builder.setMessage(R.string.dialog_confirm_service_short);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm the replacement runs at once; only a positive count refreshes
                        // the list and shows a centred success toast, so zero replacements stay
                        // silent.
                        if (replace(context) > 0) {
                            getAdapter().refreshData();

                            Toast toast = Toast.makeText(context, R.string.successfully_done, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
        container.addView(replaceAllChip);
    }


    /**
     * Empty hook that subclasses can override to prepare the empty view.
     */
    protected void setupEmptyView(final Context context, final View emptyView) {

    }

    /**
     * Empty hook called with each new data-set size that subclasses can override.
     */
    protected void updateEmptyView(final Context context, final View emptyView, int size) {

    }

    /**
     * The stored listener is only applied in `afterDialogShown`, so it must be set before the
     * dialog appears.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    public BZNamedObject getObject() {
        return mObject;
    }
}
