/*
 * Builds one object-editor page: a main list of field cards plus a collapsible bottom sheet that
 * holds its own field cards and action buttons, all driven by a BZObjectAdapter. setObject must
 * run before the content is built, because createView binds fields only when mAdapter is non-null.
 * setupContentView reads mFieldPreferences, so setFieldPreferences must also come first. For each
 * field, bindView asks the adapter for a section header and an editor view and wraps them in
 * cards. The sheet's buttons call the activity of the master ObjectEditorPageAdapter. A layout
 * listener on the scroll view hides the sheet, or scrolls the focused field above it, when the
 * visible area shrinks.
 */
package bme.activity.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.adapters.BZObjectAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZFieldPreference;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;
import bme.ui.preferences.AppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Map;

public class ObjectEditorView extends PagerView {

    /**
     * Supplies captions, views and enabled or visibility flags for each field. It stays null until
     * setObject; in that case no fields are bound and the sheet buttons are hidden.
     */
    private BZObjectAdapter mAdapter;
    /**
     * The content view most recently wired by the private createView. getView returns it, and it
     * is null before the first build.
     */
    private View mView;

    /**
     * Ordered field list with a visible flag per field. Only setupContentView reads it, so a later
     * change does not rebuild an existing view.
     */
    private BZFieldPreferences mFieldPreferences;

    public ObjectEditorView(Context context) {
        super(context);
    }

    /**
     * Also used by the public createView to inflate, so both build paths share this layout.
     */
    @Override
    protected int getContentResource(Context context){
        return R.layout.objecteditor_content_activity_view_bottomsheet;
    }

    /**
     * The content view is already inflated here; it is wired with the system inflater and no saved
     * state.
     */
    @Override
    protected void setupContentView(View contentView) {
        this.createView((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE), contentView, null, mFieldPreferences);
    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to a parent
     * itself. It then wires the view through the private overload.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, BZFieldPreferences fieldPreferences) {
        //inflate view
        View contentView = inflater.inflate(this.getContentResource(getContext()), container, false);
        this.createView(inflater, contentView, savedInstanceState, fieldPreferences);
        return contentView;
    }

    /**
     * Disables the view and, recursively, every descendant. Image buttons are also drawn at alpha
     * 0.12.
     */
    private void disableChildViews(View view){
        view.setEnabled(false);
        if(view instanceof ImageButton){
            view.setAlpha(0.12F);
        }
        if(view instanceof ViewGroup){
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                disableChildViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Fields with a null caption are skipped entirely. addToBottomSheet decides visibility, not
     * placement: when false, both cards are still added but set GONE. defaultCaption is not read;
     * the caption always comes from the adapter.
     */
    private void bindView(LayoutInflater inflater, LinearLayout linearLayout, ViewGroup bottomSheetLayout, String field, String defaultCaption, boolean addToBottomSheet, boolean userLayout) {
        String caption = mAdapter.getFieldCaption(field);
        if (caption != null) {
            if (!userLayout){
                // With no sheet container, non-user fields fall back to the main list and are
                // forced hidden.
                if (bottomSheetLayout == null) {
                    addToBottomSheet = false;
                    bottomSheetLayout = linearLayout;
                }
            } else {
                // User-layout fields always go to the main list, whether or not a sheet exists.
                bottomSheetLayout = linearLayout;
            }
            // The section header is optional; the adapter may return null for a field without one.
            View sectionView = mAdapter.getSectionView(inflater, field, null, bottomSheetLayout);
            if (sectionView != null) {
                if (!addToBottomSheet){
                    sectionView.setVisibility(View.GONE);
                }
                ViewsHelper.addCardView(getContext(), bottomSheetLayout, sectionView, true, true, addToBottomSheet);
            }

            // The field's editor view. It is added after its section card, so the header sits
            // above it in the same container.
            View view = mAdapter.getView(inflater, field, caption, null, bottomSheetLayout);
            if(view != null) {
                if (!addToBottomSheet) {
                    view.setVisibility(View.GONE);
                } else {
                    // Only shown views are checked for editability; a hidden view keeps its
                    // enabled state.
                    if(!getLayoutEnabled(field)) {
                        disableChildViews(view);
                    }
                }
                ViewsHelper.addCardView(getContext(), bottomSheetLayout, view, true, false, addToBottomSheet);
            }
        }
    }

    private boolean getLayoutEnabled(String field){
        return mAdapter.getFieldEnabled(field);
    }

    private boolean getLayoutVisibility(String field, boolean userLayout){
        return mAdapter.getFieldVisibility(field, userLayout);
    }
    /**
     * Called only when the master adapter is an ObjectEditorPageAdapter, so the casts below hold.
     * Each button is optional in the layout and is null-checked. Click handlers look up the
     * activity at click time, except the split handler, which captures it.
     */
    private void setupBottomSheetButtons(View layout) {
        ImageButton button4 = layout.findViewById(R.id.bottom_sheet_info);
        if (button4 != null) {
            BZTheme.setImage(button4, getContext(),
                    R.attr.ic_action_action_info_outline,
                    R.drawable.ic_action_action_info_outline);
            // With no object the info button is hidden; otherwise the object sets up the button's
            // behaviour itself.
            BZObject object = mAdapter.getObject();
            if (mAdapter.getObject() != null) {
                object.setupInfoButton(getContext(), button4);
            } else {
                button4.setVisibility(View.GONE);
            }
        }
        ImageButton button5 = layout.findViewById(R.id.bottom_sheet_delete);
        if (button5 != null) {
            BZTheme.setImage(button5, getContext(),
                    R.attr.ic_action_delete,
                    R.drawable.ic_action_delete);
            button5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapter != null) {
                        ((ObjectEditorPageAdapter) mAdapter.getMasterAdapter()).getActivity().deleteObject();
                    }
                }
            });
        }
        ImageButton button6 = layout.findViewById(R.id.bottom_sheet_split);
        if (button6 != null) {
            // Cast once and captured by the listener. The split button is shown only when the
            // page's object list reports details.
            final ObjectEditorPageAdapter masterAdapter =
                    (ObjectEditorPageAdapter) (mAdapter.getMasterAdapter());
            if (masterAdapter.getObjects().getHasDetails()) {
                BZTheme.setImage(button6, getContext(),
                        R.attr.ic_action_communication_call_split,
                        R.drawable.ic_action_communication_call_split);
                button6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAdapter != null) {
                            masterAdapter.getActivity().detailObject();
                        }
                    }
                });
                button6.setVisibility(View.VISIBLE);
            } else {
                button6.setVisibility(View.GONE);
            }
        }
        ImageButton button7 = layout.findViewById(R.id.bottom_sheet_copy);
        if (button7 != null) {
            BZTheme.setImage(button7, getContext(),
                    R.attr.ic_action_content_content_copy,
                    R.drawable.ic_action_content_content_copy);
            button7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapter != null) {
                        ((ObjectEditorPageAdapter) mAdapter.getMasterAdapter()).getActivity().copyObjectAsNew();
                    }
                }
            });
        }
        // The apply button ends in saveObject on the editor activity.
        ImageButton button8 = layout.findViewById(R.id.bottom_sheet_apply);
        if (button8 != null) {
            BZTheme.setImage(button8, getContext(),
                    R.attr.ic_action_action_done_all,
                    R.drawable.ic_action_action_done_all);
            button8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapter != null) {
                        ((ObjectEditorPageAdapter) mAdapter.getMasterAdapter()).getActivity().saveObject();
                    }
                }
            });
        }
    }
    /**
     * Used when no ObjectEditorPageAdapter is present; all five buttons are set GONE.
     */
    private void hideBottomSheetButtons(View layout) {
        ImageButton button4 = layout.findViewById(R.id.bottom_sheet_info);
        if (button4 != null) {
            button4.setVisibility(View.GONE);
        }
        ImageButton button5 = layout.findViewById(R.id.bottom_sheet_delete);
        if (button5 != null) {
            button5.setVisibility(View.GONE);
        }
        ImageButton button6 = layout.findViewById(R.id.bottom_sheet_split);
        if (button6 != null) {
            button6.setVisibility(View.GONE);
        }
        ImageButton button7 = layout.findViewById(R.id.bottom_sheet_copy);
        if (button7 != null) {
            button7.setVisibility(View.GONE);
        }
        ImageButton button8 = layout.findViewById(R.id.bottom_sheet_apply);
        if (button8 != null) {
            button8.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the sheet's LinearLayout, or null when the layout lacks it; createView treats null
     * as having no sheet. The sheet starts collapsed with an upward arrow, and the arrow flips
     * with the state.
     */
    private LinearLayout setupBottomSheetView(View contentView) {
        final ImageButton bottomSheetCaption = contentView.findViewById(R.id.bottom_sheet_caption);
        if (bottomSheetCaption != null) {
            BZTheme.setImage(bottomSheetCaption, getContext(),
                    R.attr.ic_action_arrow_upward,
                    R.drawable.ic_action_arrow_upward);
        }

        // buttons are only active when editing inside an ObjectEditorPageAdapter
        if (mAdapter != null && mAdapter.getMasterAdapter() != null &&
                ObjectEditorPageAdapter.class.isAssignableFrom(
                        mAdapter.getMasterAdapter().getClass())
        ) {
            setupBottomSheetButtons(contentView);
        } else {
            hideBottomSheetButtons(contentView);
        }

        final LinearLayout bottomSheetLayout = contentView.findViewById(R.id.layout_bottom_sheet);
        if (bottomSheetLayout != null) {
            bottomSheetLayout.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheetLayout.setClickable(true);

            // BottomSheetBehavior.from throws if the view's layout params are not
            // CoordinatorLayout params carrying a BottomSheetBehavior, so the layout must provide
            // one.
            final BottomSheetBehavior bottomSheetBehavior =
                    BottomSheetBehavior.from(bottomSheetLayout);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.addBottomSheetCallback(
                    new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            // Only the two stable states change the icon; during dragging or
                            // settling the arrow stays as it was.
                            switch (newState) {
                                case BottomSheetBehavior.STATE_EXPANDED: {
                                    if (bottomSheetCaption != null) {
                                        BZTheme.setImage(bottomSheetCaption, getContext(),
                                                R.attr.ic_action_arrow_downward,
                                                R.drawable.ic_action_arrow_downward);
                                    }
                                    break;
                                }
                                case BottomSheetBehavior.STATE_COLLAPSED: {
                                    if (bottomSheetCaption != null) {
                                        BZTheme.setImage(bottomSheetCaption, getContext(),
                                                R.attr.ic_action_arrow_upward,
                                                R.drawable.ic_action_arrow_upward);
                                    }
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                        }
                    });

            if (bottomSheetCaption != null) {
                bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps during dragging or settling do nothing, since only the expanded and
                        // collapsed states are toggled.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
            }

            // Not null-checked: any layout that has layout_bottom_sheet must also have this
            // header.
            LinearLayout layoutBottomHeader = contentView.findViewById(R.id.layout_bottom_sheet_header);
            layoutBottomHeader.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }
                    }
            );
        }

        return bottomSheetLayout;
    }

    /**
     * Order matters here. The sheet is set up first, fields are bound, and afterViewCreate runs.
     * The sheet mode is then chosen from infoPanelCount, and the scroll listeners are attached
     * last. With a null adapter, only the sheet and scroll handling are set up.
     */
    private View createView(LayoutInflater inflater, View view, Bundle savedInstanceState,
                            BZFieldPreferences fieldPreferences) {

        LinearLayout bottomSheetLayout = setupBottomSheetView(view);

        mView = view;

        if(mAdapter != null) {

            // Fields placed in the sheet go into this scroll container, while user-layout fields
            // go into viewLayout.
            ViewGroup bottomSheetLinearLayout = view.findViewById(R.id.layout_bottom_sheet_scrollView);
            LinearLayout viewLayout = mView.findViewById(R.id.linearLayout);

            // Counts fields shown in the sheet, meaning non-user-layout fields the adapter marks
            // visible. It decides the sheet mode below.
            int infoPanelCount = 0;
            // Preference order sets field order, and only fields the adapter reports as existing
            // editable fields are bound. Example: amount with visible=true goes to the main list;
            // note with visible=false and adapter visibility true goes to the sheet, giving
            // infoPanelCount 1.
            if(fieldPreferences != null && fieldPreferences.getCount() > 0) {
                for (int i = 0; i < fieldPreferences.getCount(); i ++) {
                    BZFieldPreference p = fieldPreferences.getPreference(i);
                    String field = p.getKey();
                    boolean userLayout = p.getVisible();
                    boolean addToBottomSheet = getLayoutVisibility(field, userLayout);
                    if(mAdapter.getEditableFieldExists(field)) {
                        String caption = mAdapter.getFieldCaption(field);
                        bindView(inflater, viewLayout, bottomSheetLinearLayout, field, caption, addToBottomSheet, userLayout);
                        if(!userLayout && addToBottomSheet) infoPanelCount++;
                    }
                }
            }
            else {
                // With no preferences, every adapter field is bound as a user-layout field
                // into the main layout. infoPanelCount then stays 0.
                Map<String, String> mFields = mAdapter.getFields();
                for (Map.Entry<String, String> entry : mFields.entrySet()){
                    boolean addToBottomSheet = getLayoutVisibility(entry.getKey(), true);
                    // The sheet argument is ignored here, because userLayout is true.
                    bindView(inflater, viewLayout, bottomSheetLayout, entry.getKey(), entry.getValue(), addToBottomSheet, true);
                }
            }

            // Runs after all fields are bound and before footers are appended.
            mAdapter.afterViewCreate();

            if(bottomSheetLayout != null) {
                // When the sheet shows fields, a transparent empty footer is appended to the main
                // list.
                if (infoPanelCount != 0) {
                    View bottomFooterView = inflater.inflate(R.layout.objecteditor_footer_empty, viewLayout, false);
                    if (bottomFooterView != null) {
                        bottomFooterView.setBackgroundColor(0x00000000);
                        viewLayout.addView(bottomFooterView);
                    }
                } else if (
                        mAdapter.getMasterAdapter() != null &&
                                ObjectEditorPageAdapter.class.isAssignableFrom(
                                        mAdapter.getMasterAdapter().getClass()
                                )
                ) {
                    // With no sheet fields but an editor page, the sheet stays for its buttons.
                    // Its arrow is hidden, the header and sheet are disabled, and empty footers
                    // are added to both lists.
                    ImageButton bottomSheetCaption = mView.findViewById(R.id.bottom_sheet_caption);
                    if(bottomSheetCaption != null) bottomSheetCaption.setVisibility(View.INVISIBLE);
                    LinearLayout bottomSheetHeaderView = mView.findViewById(R.id.layout_bottom_sheet_header);
                    bottomSheetHeaderView.setEnabled(false);
                    bottomSheetLayout.setEnabled(false);
                    View bottomViewFooterView = inflater.inflate(R.layout.objecteditor_footer_empty, viewLayout, false);
                    if (bottomViewFooterView != null) viewLayout.addView(bottomViewFooterView);
                    View bottomSheetFooterView = inflater.inflate(R.layout.objecteditor_footer_empty, viewLayout, false);
                    if (bottomSheetFooterView != null) bottomSheetLinearLayout.addView(bottomSheetFooterView);
                }
                else {
                    // Otherwise the sheet is removed. The non-null tag makes the layout listener
                    // below ignore it.
                    bottomSheetLayout.setVisibility(View.GONE);
                    bottomSheetLayout.setTag(false);
                }
            }
        }

        View scrollView = mView.findViewById(androidx.preference.R.id.scrollView);

        if(scrollView != null) {

            // Not focusable itself, but focusable in touch mode, so clearing focus on touch leaves
            // no child focused. Returning false lets normal scrolling continue.
            scrollView.setFocusable(false);
            scrollView.setFocusableInTouchMode(true);

            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    scrollView.clearFocus();
                    return false;
                }
            });

            // hides the bottom sheet or scrolls the focused view above it when the keyboard shows up
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // Bottom padding to restore when the sheet reappears. It is captured when the
                // listener is created and again each time the sheet is hidden.
                private int savedPaddingBottom = scrollView.getPaddingBottom();

                @Override
                public void onLayoutChange(View current, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A null tag means the sheet is in use; createView sets it to false when the
                    // sheet is removed.
                    if (bottomSheetLayout != null && bottomSheetLayout.getTag() == null) {
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetLayout);
                        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int[] viewLocation = new int[] {0, 0};
                            current.getLocationOnScreen(viewLocation);
                            // Skips layouts where either bottom is zero. The gap is screen height
                            // minus bottom minus the view's screen top. Example: 2000 - 1200 - 100
                            // = 700, which exceeds 200, so the gap is treated as a keyboard. The
                            // threshold is only 100 when the right edge reaches the screen width.
                            if (bottom > 0 && oldBottom > 0) {
                                if (size.y - bottom - viewLocation[1] > 100 && size.x - right == 0 ||
                                        size.y - bottom - viewLocation[1] > 200) {
                                    // A preference picks between hiding the sheet (and zeroing the
                                    // scroll padding) and scrolling the focused field clear of it.
                                    if (AppPreferences.getBottomSheetHideOnKeyboardUp(getContext())) {
                                        if (bottomSheetLayout.getVisibility() != View.GONE) {
                                            bottomSheetLayout.setVisibility(View.GONE);
                                            savedPaddingBottom = scrollView.getPaddingBottom();
                                            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), 0);
                                            scrollView.requestLayout();
                                        }
                                    } else {
                                        final View focusedView = scrollView.findFocus();
                                        if (focusedView != null) {
                                            int[] focusedViewLocation = new int[] {0, 0};
                                            int[] bottomSheetLocation = new int[] {0, 0};
                                            focusedView.getLocationOnScreen(focusedViewLocation);
                                            bottomSheetLayout.getLocationOnScreen(bottomSheetLocation);

                                            // Overlap is the focused view's bottom minus the
                                            // sheet's top. Example: top 900, height 100, sheet at
                                            // 950 gives 50. It acts only when the bottom actually
                                            // changed.
                                            if (focusedViewLocation[1] + focusedView.getHeight() - bottomSheetLocation[1] > 0
                                                    && bottom != oldBottom) {
                                                scrollView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Positions are measured again inside the delayed
                                                        // task, and it scrolls only if overlap still
                                                        // remains. The cast requires the scroll view to be a
                                                        // NestedScrollView.
                                                        int[] focusedViewLocation = new int[] {0, 0};
                                                        int[] bottomSheetLocation = new int[] {0, 0};
                                                        focusedView.getLocationOnScreen(focusedViewLocation);
                                                        bottomSheetLayout.getLocationOnScreen(bottomSheetLocation);
                                                        int scrollDistance = focusedViewLocation[1]
                                                                + focusedView.getHeight() - bottomSheetLocation[1];
                                                        if (scrollDistance > 0) {
                                                            ((NestedScrollView)scrollView).smoothScrollBy(0, scrollDistance);
                                                        }
                                                    }
                                                }, 50);
                                            }
                                        }
                                    }
                                } else if (bottomSheetLayout.getVisibility() != View.VISIBLE) {
                                    // When the gap falls below the thresholds and the sheet is not
                                    // visible, it is shown again after 25 ms and the saved padding
                                    // is restored.
                                    bottomSheetLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            bottomSheetLayout.setVisibility(View.VISIBLE);
                                            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), savedPaddingBottom);
                                        }
                                    }, 25);
                                }
                            }
                        }
                    }
                }
            });
        }

        return mView;
    }

    /**
     * Replaces any previous adapter with a new one. It must be called before the content is built,
     * because fields are bound only at build time.
     */
    public void setObject(Context context, BZObject object, String templateName, BZFilters filters, PagerAdapter pageAdapter) {
        mAdapter = new BZObjectAdapter(context, object, templateName, filters, pageAdapter);
        mAdapter.setMasterAdapter(pageAdapter);
    }

    public BZObjectAdapter getAdapter() {
        return mAdapter;
    }

    public View getView() { return mView; }

    /**
     * Requires setObject first, since mAdapter is dereferenced without a check.
     */
    public PagerAdapter getPageAdapter() {
        return mAdapter.getMasterAdapter();
    }

    /**
     * Same precondition as getPageAdapter; setMasterAdapter is the null-tolerant form.
     */
    public void setPageAdapter(PagerAdapter pagerAdapter) {
        mAdapter.setMasterAdapter(pagerAdapter);
    }

    /**
     * Only forwards to the adapter, and does nothing before setObject.
     */
    @Override
    public void setContext(Context context){
        if(mAdapter != null){
            mAdapter.setContext(context);
        }
    }

    /**
     * Must be called before the content view is built to take effect.
     */
    public void setFieldPreferences(BZFieldPreferences fieldPreferences) {
        mFieldPreferences = fieldPreferences;
    }

    public void setMasterAdapter(PagerAdapter masterAdapter){
        if(mAdapter != null) mAdapter.setMasterAdapter(masterAdapter);
    }

}
