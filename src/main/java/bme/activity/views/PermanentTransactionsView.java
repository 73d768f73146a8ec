/*
 * Expandable list page with a collapsible bottom sheet, a floating action button, a filters
 * spinner, quick search and an actual/planned radio pair. The planned/actual mode has no field of
 * its own: it lives in the adapter's "mPlanned" filter. setMode writes that filter and refreshes,
 * and updateModeButtons reads it back so the radios follow changes made through the filters
 * spinner. canFinish uses the search box to take in a back action before the page closes.
 */
package bme.activity.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import biz.velrilix.budgetlib.R;

import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.BZQuickFilter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PermanentTransactionsView extends ExpandablePagerView
{
    private RadioButton mActualRadio;
    private RadioButton mPlannedRadio;

    public PermanentTransactionsView(Context context)
    {
        super(context);
    }
    
    @Override
    protected void setupContentView(final View rootView)
    {
        super.setupContentView(rootView);

        // The arrow starts pointing up, matching the collapsed state set on the sheet below.
        final ImageButton imageButtonCaption = (ImageButton) rootView.findViewById(R.id.bottom_sheet_caption);
        if(imageButtonCaption != null){
            BZTheme.setImage(imageButtonCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        }

        LinearLayout sheetLayout = (LinearLayout) rootView.findViewById(R.id.layout_bottom_sheet);
        if(sheetLayout != null)
        {
            sheetLayout.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            sheetLayout.setClickable(true);

            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(sheetLayout);
            // The sheet starts collapsed.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Only the expanded and collapsed states change the icon: it points down when
                    // expanded, meaning a tap collapses the sheet, and up when collapsed.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if(imageButtonCaption != null){
                                BZTheme.setImage(imageButtonCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            }
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if(imageButtonCaption != null){
                                BZTheme.setImage(imageButtonCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            }
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            break;
                    }
                }
                
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });

            // Taps toggle only between expanded and collapsed; a tap while the sheet is dragging,
            // settling or hidden does nothing.
            imageButtonCaption.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                    else if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });

            LinearLayout sheetHeader = (LinearLayout) rootView.findViewById(R.id.layout_bottom_sheet_header);
            // The header repeats the caption button's toggle, so a tap anywhere on the header
            // opens or closes the sheet.
            sheetHeader.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                    else if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
        }

        // find the FAB
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.floating_action_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current filters are read at click time, so the action sees any change made
                // through the spinner.
                actionButtonClick(getContext(), getDatabaseHelper(), getFilters());
            }
        });

        View listView = rootView.findViewById(android.R.id.list);
        // The list view is passed so the button's hiding is tied to that list.
        ViewsHelper.setActionButtonHideBehaviour(getContext(), listView, fab);
        ViewsHelper.setActionButtonColor(fab);
        ViewsHelper.setActionButtonAppearanceBehaviour(fab);

        FiltersSpinner reportFiltersSpinner = (FiltersSpinner) rootView.findViewById(R.id.reportFilters);
        reportFiltersSpinner.setShowCaptionInside(true);
        // The spinner starts from the adapter's filters, so both begin from the same filter set.
        reportFiltersSpinner.setFilter(getAdapter().getFilters());
        reportFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner filtersSpinner) {
                // The spinner's filter becomes the page's filter and the data reloads
                // asynchronously with the sheet's progress bar. The radios are then synced,
                // because the new filter set may carry a different mPlanned value.
                setFilters(filtersSpinner.getFilter());
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.bottom_sheet_progress_bar);
                getAdapter().refreshDataAsync(progressBar);
                updateModeButtons();
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.layout_appbar);
        if(appBarLayout != null)
        {
            // When quick search is supported the app bar starts collapsed; otherwise it starts
            // expanded.
            if(getAdapter().isQuickSearchSupported())
            {
                appBarLayout.setExpanded(false);
            }
            else
            {
                appBarLayout.setExpanded(true);
            }
        }

        LinearLayout searchLayout = (LinearLayout) rootView.findViewById(R.id.layout_search);
        if(searchLayout != null)
        {
            if(getAdapter().isQuickSearchSupported())
            {
                searchLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                searchLayout.setVisibility(View.GONE);
            }
        }

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewSearch);
        if(imageView != null){
            BZTheme.setImage(imageView, getContext(), R.attr.ic_action_search, R.drawable.ic_action_search);
        }

        final EditText editTextSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
        if(editTextSearch != null)
        {
            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                    // Every edit passes the full current text to BZQuickFilter, including edits
                    // made by the clear button or by canFinish.
                    BZQuickFilter.filter(getAdapter(), s.toString(), 400L/*update delay*/, progressBar);
                }
            });
        }

        final ImageButton imageButtonClearSearch = (ImageButton) rootView.findViewById(R.id.imageViewSearchClear);
        if(imageButtonClearSearch != null){
            BZTheme.setImage(imageButtonClearSearch, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            imageButtonClearSearch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Setting empty text fires afterTextChanged, so the quick filter runs again
                    // with "" before focus and the keyboard are dropped.
                    editTextSearch.setText("");
                    editTextSearch.clearFocus();
                    BZScreen.hideKeyboard(getContext(), editTextSearch);
                }
            });
        }

        mActualRadio = (RadioButton) rootView.findViewById(R.id.radio_set_actual_filter);
        mActualRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Actual mode writes false into the mPlanned filter; refreshData then reloads with
                // it.
                setMode(false);
                refreshData();
            }
        });

        mPlannedRadio = (RadioButton) rootView.findViewById(R.id.radio_set_plan_filter);
        mPlannedRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Planned mode writes true into the mPlanned filter before the reload.
                setMode(true);
                refreshData();
            }
        });

        // Sets the starting radio state from whatever mPlanned holds in the adapter's filters.
        updateModeButtons();
    }

    private void updateModeButtons()
    {
        boolean mode = getPlannedMode();
        if(mPlannedRadio != null)
        {
            mPlannedRadio.setChecked(mode);
        }
        if(mActualRadio != null)
        {
            mActualRadio.setChecked(!mode);
        }
    }

    private boolean getPlannedMode()
    {
        BZFilter modeFilter = getAdapter().getFilters().getFilter("mPlanned");
        // Planned only when the filter exists, is active and holds true; a missing or inactive
        // filter means actual mode. The cast requires the value to be a Boolean.
        return modeFilter != null && modeFilter.getActive() ? (Boolean) modeFilter.getValue() : false;
    }

    public void setMode(boolean mode)
    {
        // Does nothing if the adapter has no mPlanned filter. Otherwise it forces the filter
        // active with an EQUAL condition, so setMode(true) filters on mPlanned = true.
        BZFilter modeFilter = getAdapter().getFilters().getFilter("mPlanned");
        if(modeFilter != null)
        {
            modeFilter.setActive(true);
            modeFilter.setCondition(BZConditions.EQUAL);
            modeFilter.setValue(mode);
        }
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.expandable_list_view_bottomsheet_fab_radio_plan_v2;
    }

    @Override
    public boolean canFinish() {
        // With quick search on, a back action while the search box holds text clears it and
        // returns false; the next back action, with the box empty, returns true.
        if(getAdapter().isQuickSearchSupported())
        {
            final EditText editTextSearch = (EditText) getContentView().findViewById(R.id.editTextSearch);
            if(editTextSearch != null && editTextSearch.getText().length() > 0)
            {
                editTextSearch.setText("");
                return false;
            }
            else
                return true;
        }
        else
            return true;
    }
}
