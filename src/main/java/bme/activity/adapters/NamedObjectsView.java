/*
 * Builds and wires up one page of a named-object list: an inflated layout with the list, a
 * swipe-to-refresh container, optional action chips, an optional bottom sheet, a floating action
 * button, a filters spinner and an optional quick-search box. setObject must run first, because
 * createView reads the list adapter for its context, filters, read-only flag and search support.
 * The click and check listeners reach the list only inside createView. The layout and the adapter
 * class are both chosen from the interface preference, so they always match. Once the view is
 * created, the search box, swipe gesture and filters spinner each call back into the adapter's
 * refreshData.
 */
package bme.activity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.chip.ChipGroup;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.ISearchableView;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.IListAdapter;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZNamedObjectIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.ISQLQueryCustomFilterListener;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

public class NamedObjectsView implements ISearchableView {

    /**
     * Set only by setObject; createView dereferences it without a null check.
     */
    private IListAdapter mAdapter;
    /**
     * Root of the inflated layout, assigned by createView; null until then, which switchSearchMode
     * does not guard against.
     */
    private View         mView;
    private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener
                                     mOnListItemCheckListener;
    private BZFlexibleAdapter.BZFlexibleAdapterClickListener
                                     mOnListItemClickListener;

    protected int getContentResource(Context context) {
        // Interface preference "1" selects the first layout; every other value, including unknown
        // ones, selects the v2 layout.
        if (BZAppPreferences.getInterface(context).equals("1")) {
            return R.layout.namedobjects_refresh;
        } else {
            return R.layout.namedobjects_refresh_v2;
        }
    }

    public View createView(final LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        mView = inflater.inflate(
                getContentResource(mAdapter.getContext()), root, false);

        ProgressBar progressBar = (ProgressBar)
                mView.findViewById(R.id.bottom_sheet_progress_bar);

        // Starts the first load in the background while the rest of the view is being wired, with
        // the progress bar showing its progress.
        mAdapter.refreshDataAsync(progressBar);

        final View listView = mView.findViewById(android.R.id.list);

        // The listeners set earlier are passed here, so setting them after createView has no
        // effect on this list.
        mAdapter.setupListView(listView, mOnListItemClickListener, mOnListItemCheckListener);

        ChipGroup chipGroup = (ChipGroup) mView.findViewById(R.id.spinner_actions);
        if (chipGroup != null) {
            mAdapter.setupActions(chipGroup);
        }

        LinearLayout actionsLayout = (LinearLayout) mView.findViewById(R.id.spinner_actions_container);
        if (actionsLayout != null) {
            // The actions row is hidden when the layout has no chip group or setupActions added no
            // chips to it.
            if ((chipGroup != null ? chipGroup.getChildCount() : 0) == 0) {
                actionsLayout.setVisibility(View.GONE);
            }
        }

        final SwipeRefreshLayout swipeRefreshlayout =
                (SwipeRefreshLayout) mView.findViewById(R.id.main_layout);

        swipeRefreshlayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefreshlayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        swipeRefreshlayout.setRefreshing(true);
                        // Posting with zero delay runs the refresh on a later pass of the UI
                        // thread's message queue, after the refreshing state has been set; the
                        // indicator is turned off only when an adapter exists.
                        swipeRefreshlayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    mAdapter.refreshData();
                                    swipeRefreshlayout.setRefreshing(false);
                                }
                            }
                        }, 0);
                    }
                }
        );

        final ImageButton bottomSheetCaption = (ImageButton) mView.findViewById(R.id.bottom_sheet_caption);
        if (bottomSheetCaption != null) {
            // The caption starts with the upward arrow to match the collapsed state set below.
            BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        }

        final LinearLayout bottomSheetLayout = (LinearLayout) mView.findViewById(R.id.layout_bottom_sheet);

        if (bottomSheetLayout != null) {
            bottomSheetLayout.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheetLayout.setClickable(true);

            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
            // The sheet always starts collapsed; the callback then keeps the arrow pointing down
            // while it is expanded and up while it is collapsed.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Dragging, settling and other states leave the arrow as it is.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            }

                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, inflater.getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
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
                    public void onClick(View view) {
                        // Clicks toggle only between expanded and collapsed; a click during
                        // dragging or settling does nothing.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
            }

            // Assumed to exist whenever the bottom sheet layout exists, since it is used without a
            // null check.
            LinearLayout headerLayout = (LinearLayout) mView.findViewById(R.id.layout_bottom_sheet_header);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
        }

        FloatingActionButton floatingActionButton = (FloatingActionButton) mView.findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter != null) {
                    mAdapter.actionButtonClick();
                }
            }
        });

        // Read-only object sets get no floating action button; the other button behaviours below
        // are applied either way.
        if (mAdapter == null || mAdapter.isReadOnly()) {
            floatingActionButton.setVisibility(View.GONE);
        } else {
            ViewsHelper.setActionButtonAppearanceBehaviour(floatingActionButton);
        }

        ViewsHelper.setActionButtonHideBehaviour(inflater.getContext(), listView, floatingActionButton);

        ViewsHelper.setActionButtonColor(floatingActionButton);

        FiltersSpinner filters = (FiltersSpinner) mView.findViewById(R.id.reportFilters);
        filters.setShowCaptionInside(true);
        filters.setFilter(mAdapter.getFilters());
        // Each time the spinner reports ready, the list is reloaded so it reflects the filters
        // currently chosen.
        filters.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner filtersSpinner) {
                mAdapter.refreshData();
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) mView.findViewById(R.id.layout_appbar);
        if (appBarLayout != null) {
            // With quick search the app bar starts collapsed, and without it the app bar starts
            // expanded.
            if (getAdapter().isQuickSearchSupported()) {
                appBarLayout.setExpanded(false);
            } else {
                appBarLayout.setExpanded(true);
            }
        }

        LinearLayout layoutSearch = (LinearLayout) mView.findViewById(R.id.layout_search);
        if (layoutSearch != null) {
            if (getAdapter().isQuickSearchSupported()) {
                layoutSearch.setVisibility(View.VISIBLE);
            } else {
                layoutSearch.setVisibility(View.GONE);
            }
        }

        ImageView searchImage = (ImageView) mView.findViewById(R.id.imageViewSearch);
        if (searchImage != null) {
            BZTheme.setImage(searchImage, inflater.getContext(), R.attr.ic_action_search, R.drawable.ic_action_search);
        }

        final EditText editTextSearch = (EditText) mView.findViewById(R.id.editTextSearch);
        if (editTextSearch != null) {
            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The "mName" filter carries the search text into the adapter's query; empty
                    // text switches it off instead of matching an empty value.
                    BZFilter filter = getAdapter().getFilters().getFilter("mName");

                    if (filter != null) {
                        if (s.toString().isEmpty()) {
                            filter.setActive(false);
                        } else {
                            filter.setActive(true);

                            filter.setValue(s.toString());
                        }
                    }

                    // Lowercased once, so the record check below compares case-insensitively:
                    // typing "Foo" gives "foo", which matches a record named "Food".
                    final String textFilter = s.toString().toLowerCase();

                    // Read-only objects are filtered by name on the loaded records
                    BZObjects objects = getAdapter().getObjects();
                    // A new record filter replaces the previous one on every keystroke. When the
                    // text is empty, contains("") is true, so every record passes.
                    if (objects.isReadOnly()) {
                        objects.setSQLQueryCustomFilterListener(new ISQLQueryCustomFilterListener() {
                            @Override
                            public boolean filterRecord(Cursor cursor, BZCursorColumnsIndexes columnsIndexes, boolean forSumm) {
                                return cursor.getString(((BZNamedObjectIndexes)columnsIndexes).Name).toLowerCase().contains(textFilter);
                            }
                        });
                    }
                    // Reloads on every text change, so each keystroke triggers one refresh.
                    getAdapter().refreshData();
                }
            });
        }

        ImageButton buttonClear = (ImageButton) mView.findViewById(R.id.imageViewSearchClear);
        if (buttonClear != null) {
            BZTheme.setImage(buttonClear, inflater.getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);

            buttonClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the text fires afterTextChanged, which turns the name filter off
                    // and reloads the full list.
                    editTextSearch.setText("");
                    editTextSearch.clearFocus();
                    BZScreen.hideKeyboard(inflater.getContext(), editTextSearch);
                }
            });
        }

        return mView;
    }

    protected IListAdapter createAdapter(Context context, BZNamedObjects namedObjects, BZFilters filters, String customCondition) {
        // The adapter type follows the chosen layout: the first layout uses the named-objects
        // adapter and the v2 layout uses the flexible list adapter.
        if (getContentResource(context) == R.layout.namedobjects_refresh) {
            return new BZNamedObjectsAdapter(context, filters, namedObjects, "", customCondition);
        } else {
            return new BZFlexibleListAdapter(context, filters, namedObjects, "", customCondition);
        }
    }

    /**
     * Must be called before createView; calling it again replaces the adapter, but an already
     * built view stays wired to the old one.
     */
    public void setObject(Context context, BZNamedObjects namedObjects, BZFilters filters, String customCondition) {
        mAdapter = createAdapter(context, namedObjects, filters, customCondition);
    }

    public void setOnListItemClickListener(BZFlexibleAdapter.BZFlexibleAdapterClickListener onListItemClickListener) {
        mOnListItemClickListener = onListItemClickListener;
    }

    public void setOnListItemCheckListener(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onListItemCheckListener) {
        mOnListItemCheckListener = onListItemCheckListener;
    }

    public IListAdapter getAdapter() {
        return mAdapter;
    }

    public View getView() {
        return mView;
    }

    @Override
    public void switchSearchMode() {
        EditText editTextSearch = (EditText) mView.findViewById(R.id.editTextSearch);
        editTextSearch.setText("");
    }
}
