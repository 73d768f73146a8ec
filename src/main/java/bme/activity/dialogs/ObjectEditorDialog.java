/*
 * Builds a bottom-sheet editor for a record as swipeable pages, one per object. The main object
 * always gets the first page. For a single object that has details, each detail gets its own page
 * too. A detail page can be preselected by ID, and the confirm button forwards to an optional
 * click listener.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ObjectEditorDialogView;
import bme.activity.adapters.ObjectEditorView;
import bme.activity.adapters.ViewsPageAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.layout.FastTabLayout;
import bme.ui.preferences.BZAppPreferences;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ObjectEditorDialog {
    /**
     * Number of blank detail rows kept available for new input in a single-object edit.
     */
    private static int EMPTY_DETAILS_ITEMS = 50;
    private final Context mContext;
    private ViewsPageAdapter<ObjectEditorView> mPagerAdapter;
    /**
     * Pages in pager order: the main object first, then one per detail.
     */
    private ArrayList<ObjectEditorView> mViews;

    public ObjectEditorDialog(Context context) {
        mContext = context;
        mViews= new ArrayList<>();
    }

    /**
     * Each page gets the pager adapter so it can reach its sibling pages.
     */
    private void setMasterAdapter(ArrayList<ObjectEditorView> views, ViewsPageAdapter pagerAdapter) {
        for (ObjectEditorView view : views) {
            view.setMasterAdapter(pagerAdapter);
        }
    }

    private void instaniateViews(BZNamedObject namedObject, BZFilters filters, BZFieldPreferences fieldPreferences, String initialText, LayoutInflater inflater, ViewGroup container, ArrayList<ObjectEditorView> views) {
        ObjectEditorView objectEditorView;

        if (namedObject.hasIDs()) {
            objectEditorView = new ObjectEditorDialogView(mContext);
        } else {
            objectEditorView = new ObjectEditorDialogView(mContext);
        }
        objectEditorView.setObject(mContext, namedObject, initialText, filters, null);

        objectEditorView.setCaption(namedObject.getTypeTitleId());
        objectEditorView.setFieldPreferences(fieldPreferences);
        views.add(objectEditorView);
        // Detail pages are built only when editing one object that has details; a multi-ID edit
        // shows just the main page.
        if (namedObject.getHasDetails() && !namedObject.hasIDs()) {
            BZDetails details = namedObject.getDetails(false);
            // Tops up the blank rows to 50: if `getEmptyCount` reports 3, another 47 are added,
            // and if it reports 50 or more, the difference is zero or negative.
            details.addEmptyObjects(EMPTY_DETAILS_ITEMS - details.getEmptyCount(),namedObject);
            for (int i = 0; i < details.getCount(); i++) {
                final BZDetail currentObject = (BZDetail) details.getObject(i);

                objectEditorView = new ObjectEditorDialogView(mContext);
                // The page ID is the detail's ID, which `getViewPositionById` later uses to find
                // the page to open.
                objectEditorView.setId(currentObject.getID());
                objectEditorView.setObject(mContext, currentObject, "edit", filters, null);
                objectEditorView.setCaption(currentObject.getName(namedObject,BZAppPreferences.getMoneyFormat(mContext)));
                objectEditorView.setFieldPreferences(fieldPreferences);
                views.add(objectEditorView);
            }
        }
    }

    private View createContentView(BZNamedObject namedObject, BZFilters filters, BZFieldPreferences fieldPreferences, String initialText, long currentObjectId) {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.objecteditor_content_dialog, null, false);

        ViewPager pager = rootView.findViewById(R.id.pager);

        instaniateViews(namedObject, filters, fieldPreferences, initialText, inflater, pager, mViews);

        mPagerAdapter = new ViewsPageAdapter<>(mViews);
        setMasterAdapter(mViews, mPagerAdapter);
        pager.setAdapter(mPagerAdapter);

        View tabContainer = rootView.findViewById(R.id.pager_tabs);
        // Tabs are hidden whenever only the main page can exist, either for a multi-ID edit or
        // when the object has no details.
        if (namedObject.hasIDs() || !namedObject.getHasDetails()) {
            tabContainer.setVisibility(View.GONE);
        }

        // Supports either tab widget type that the layout may contain.
        if (tabContainer instanceof TabLayout) {
            ((TabLayout) tabContainer).setupWithViewPager(pager);
        } else if (tabContainer instanceof FastTabLayout) {
            ((FastTabLayout) tabContainer).setupWithViewPager(pager);
        }

        // Only a positive ID selects a page; the overload passing -1 leaves the pager on the main
        // object.
        if (currentObjectId>0){
            pager.setCurrentItem(mPagerAdapter.getViewPositionById(currentObjectId));
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    private void showDialog(BZNamedObject namedObject, BZFilters filters, BZFieldPreferences fieldPreferences, String initialText, long currentObjectId, DialogInterface.OnClickListener listener) {
        View rootView = createContentView(namedObject, filters, fieldPreferences, initialText, currentObjectId);
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog (mContext);
        // Expands the sheet fully as soon as it is shown, so the editor isn't opened
        // half-collapsed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((BaseBottomSheetDialog) dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Forwards the button press with the dialog and a `which` value of 0.
                    listener.onClick(dialog, 0);
                }
            }
        });
        // A multi-ID edit shows the count in the title; for example, three selected IDs end in "
        // (3)".
        if (namedObject.hasIDs()) {
            dialog.setTitle(mContext.getString(R.string.dialog_objects_editor_title)
                    + ": - " + namedObject.getTypeTitle(mContext)
                    + " (" + namedObject.getIDsAsArrayList().size() + ")");
        } else {
            dialog.setTitle(namedObject.getTitle(mContext));
        }

        dialog.setCancelable(true);
        dialog.setContentView(rootView);
        dialog.show();
    }

    public void show(BZNamedObject namedObject, BZFilters filters, BZFieldPreferences fieldPreferences, String initialText) {
        showDialog(namedObject, filters, fieldPreferences, initialText, -1,null);
    }

    public void show(BZNamedObject namedObject, BZFilters filters, BZFieldPreferences fieldPreferences, String initialText, long currentObjectID, DialogInterface.OnClickListener listener) {
        showDialog(namedObject, filters, fieldPreferences, initialText, currentObjectID,listener);
    }


    /**
     * Uses field preferences saved for this object, and otherwise builds default preferences from
     * the object itself.
     */
    public void show(BZNamedObject namedObject, BZFilters filters, String initialText, long currentObjectID, DialogInterface.OnClickListener listener) {
        BZFieldPreferences fieldPreferences = new BZFieldPreferences();
        if (!fieldPreferences.readFromPreferences(mContext,namedObject)) {
            fieldPreferences.setObject(mContext,namedObject);
        }
        showDialog(namedObject, filters, fieldPreferences, initialText, currentObjectID,listener);
    }
}
