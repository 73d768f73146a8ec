/*
 * Builds an expandable-list pager screen whose layout adds a collapsible bottom sheet, a floating
 * action button and a filters spinner. setupContentView runs the parent setup first and then wires
 * the sheet. The sheet starts collapsed, and its header and caption arrow toggle it between
 * collapsed and expanded. A state callback flips the arrow and fades a settings button in or out.
 * The adapter decides whether that settings button opens a global preference screen, what goes
 * into the sheet header and whether the action button is shown. Filters stay in sync both ways:
 * setFilters pushes into the spinner, and the spinner's ready callback writes its filter back and
 * refreshes the data.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;

public class BottomSheetExpandablePagerView extends RangedExpandablePagerView {

    /**
     * Assigned in setupContentView and null before then, which is why setFilters checks it.
     */
    private FiltersSpinner mFiltersSpinner;

    public BottomSheetExpandablePagerView(Context context) {
        super(context);
    }

    @Override
    protected int getContentResource(Context context) {
        // The layout must contain floating_action_button and reportFilters, because both are used
        // below without a null check; the bottom-sheet views are optional.
        return R.layout.expandable_list_view_date_range_bottomsheet_v2;
    }

    /**
     * Hands the header container to the adapter to fill and does nothing when there is no adapter;
     * subclasses may override it to supply their own header content.
     */
    protected void setupBottomSheetHeaderLayout(ViewGroup headerLayout) {

        IExpandableAdapter adapter = getAdapter();

        if (adapter != null) {
            adapter.setupBottomSheetHeaderLayout(getContext(), headerLayout);
        }
    }

    @Override
    protected void setupContentView(View view) {
        // Parent setup runs first; everything below only adds bottom-sheet, action-button and
        // spinner wiring on top of it.
        super.setupContentView(view);

        final ImageButton bottomSheetCaption = view.findViewById(R.id.bottom_sheet_caption);
        if (bottomSheetCaption != null) {
            // The sheet is set to collapsed further down, so the caption starts with the upward
            // arrow to match that state.
            BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        }

        final ImageButton bottomSheetSettings = view.findViewById(R.id.bottom_sheet_settings);
        if (bottomSheetSettings != null) {
            // With a global preference, the button stays VISIBLE but fully transparent, disabled
            // and not clickable, so it holds its place and the expand callback can fade it in.
            // Without one, it stays INVISIBLE and no callback ever reveals it.
            if (getIExpandableAdapter().hasGlobalPreference()) {
                BZTheme.setImage(bottomSheetSettings, getContext(), R.attr.ic_action_action_settings, R.drawable.ic_action_action_settings);

                bottomSheetSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the settings screen titled widget_settings with the preference
                        // resource the adapter reports at click time.
                        Intent i = new Intent(getContext(), SettingsActivity.class);
                        i.putExtra("titleId", R.string.widget_settings);
                        i.putExtra("preferencesResourceId", getIExpandableAdapter().getGlobalPreferenceId());
                        getContext().startActivity(i);
                    }
                });
                bottomSheetSettings.setAlpha(0f);
                bottomSheetSettings.setEnabled(false);
                bottomSheetSettings.setClickable(false);
                bottomSheetSettings.setFocusable(false);
                bottomSheetSettings.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the header lays out the
                // same either way.
                bottomSheetSettings.setVisibility(View.INVISIBLE);
                bottomSheetSettings.setClickable(false);
                bottomSheetSettings.setFocusable(false);
            }
        }

        final LinearLayout bottomSheetLayout = view.findViewById(R.id.layout_bottom_sheet);
        if (bottomSheetLayout != null) {
            bottomSheetLayout.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            // Being clickable, the sheet consumes taps on its empty area instead of letting them
            // reach the list underneath.
            bottomSheetLayout.setClickable(true);
            // init the bottom sheet bottomSheetBehavior
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
            // change the state of the bottom sheet
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // Keeps the arrow and settings button matched to the sheet. Expanded shows a downward
            // arrow and fades settings in; collapsed shows the upward arrow and fades it out.
            // Dragging, settling and other states change nothing.
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            }
                            // hasGlobalPreference is checked again so a sheet without a preference
                            // never reveals the hidden settings button.
                            if (getIExpandableAdapter().hasGlobalPreference() && bottomSheetSettings != null) {
                                ViewsHelper.setVisibility(bottomSheetSettings, ViewsHelper.ANIMATION_ALPHA, true);
                                bottomSheetSettings.setClickable(true);
                                bottomSheetSettings.setFocusable(true);
                            }
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            }
                            if (getIExpandableAdapter().hasGlobalPreference() && bottomSheetSettings != null) {
                                ViewsHelper.setVisibility(bottomSheetSettings, ViewsHelper.ANIMATION_ALPHA, false);
                                bottomSheetSettings.setClickable(false);
                                bottomSheetSettings.setFocusable(false);
                            }
                            break;
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });

            if (bottomSheetCaption != null) {
                bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles only between the two resting states; a tap while the sheet is
                        // dragging or settling is ignored.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            }

            final LinearLayout bottomSheetHeaderLayout = view.findViewById(R.id.layout_bottom_sheet_header);
            // Tapping anywhere on the header follows the same toggle rule as the caption. This
            // view is used without a check, so the layout must have it whenever
            // layout_bottom_sheet exists.
            bottomSheetHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
            // If the layout has a dedicated custom header frame, the adapter fills that frame;
            // otherwise it fills the header row itself.
            FrameLayout bottomSheetHeaderCustomLayout = view.findViewById(R.id.layout_bottom_sheet_header_custom);
            if (bottomSheetHeaderCustomLayout != null) {
                setupBottomSheetHeaderLayout(bottomSheetHeaderCustomLayout);
            } else {
                setupBottomSheetHeaderLayout(bottomSheetHeaderLayout);
            }
        }

        final FloatingActionButton actionButton = view.findViewById(R.id.floating_action_button);
        setupActionButton(getContext(), actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context, database helper and filters are read when the button is tapped, so
                // the click uses the filters in effect at that moment.
                BottomSheetExpandablePagerView.this.actionButtonClick(BottomSheetExpandablePagerView.this.getContext(), BottomSheetExpandablePagerView.this.getDatabaseHelper(), BottomSheetExpandablePagerView.this.getFilters());
            }
        });

        // With no adapter, or when the adapter marks its children read-only, the button is removed
        // from layout and none of the hide or colour behaviour is attached.
        if (getAdapter() == null || getAdapter().isChildrenReadOnly()) {
            actionButton.setVisibility(View.GONE);
        } else {
            final View listView = view.findViewById(android.R.id.list);
            final FastScroller fastScroller = view.findViewById(R.id.fast_scroller);
            // The same hide behaviour is attached to both the fast scroller and the list view for
            // this one button.
            ViewsHelper.setActionButtonHideBehaviour(getContext(), fastScroller, actionButton);
            ViewsHelper.setActionButtonHideBehaviour(getContext(), listView, actionButton);
            ViewsHelper.setActionButtonColor(actionButton);
            ViewsHelper.setActionButtonAppearanceBehaviour(actionButton);
        }

        // The spinner starts from the current filters. Once it reports ready, its filter is stored
        // and the data is refreshed, so the first load uses the spinner's filter.
        mFiltersSpinner = view.findViewById(R.id.reportFilters);
        mFiltersSpinner.setShowCaptionInside(true);
        mFiltersSpinner.setFilter(getFilters());
        mFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner filterSpinner) {
                // This calls the parent setter directly, skipping this class's override, so the
                // filter is not pushed back into the spinner it just came from.
                BottomSheetExpandablePagerView.super.setFilters(filterSpinner.getFilter());

                refreshData();
            }
        });
    }

    /**
     * Stores the filters in the parent and mirrors them into the spinner if it exists; before
     * setupContentView, only the parent is updated.
     */
    @Override
    public void setFilters(BZFilters filters) {
        super.setFilters(filters);
        if (mFiltersSpinner != null) {
            mFiltersSpinner.setFilter(filters);
        }
    }

    /**
     * Returns null until setupContentView has run.
     */
    public FiltersSpinner getFiltersSpinner() {
        return mFiltersSpinner;
    }
}
