/*
 * A chip group that shows one chip per active filter and opens a bottom-sheet editor for the whole
 * filter set. The editor comes from getContentView, which builds cards from BZFiltersAdapter and
 * wires a search box to narrow them. Pressing the sheet's button rebuilds the chips from mFilters
 * and calls onReady. Each chip edits the current filter object with the same key: a check change
 * sets whether it is active, and a long press switches its condition, and each edit also calls
 * onReady. setFilter supplies the set and draws the first chips.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.database.adapters.BZFiltersAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.chipgroup.ActionChip;
import bme.ui.chipgroup.BaseChipGroup;
import bme.ui.chipgroup.FilterChip;
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.Chip;

public class FiltersSpinner extends BaseChipGroup {

    private BZFilters mFilters;

    private boolean mShowCaptionInside;

    public FiltersSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
        // Spacing between the chips comes from dimension resources, both across and between rows.
        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    private void initializeListeners() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, 0, 0);
            }
        });
    }

    /**
     * Static and tied to no spinner, so it builds the editor view for any filter set and context
     * it is given.
     */
    public static View getContentView(Context context, BZFilters filters) {

        final BZFiltersAdapter filterAdapter = new BZFiltersAdapter(context, filters, "edit", null, null);


        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.filterseditor_linear, null);
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);

        AppBarLayout appBarLayout = view.findViewById(R.id.layout_appbar);
        // The app bar starts collapsed.
        if (appBarLayout != null) {
            appBarLayout.setExpanded(false);
        }
        //---- Search ----
        ImageView imageViewSearch = view.findViewById(R.id.imageViewSearch);
        if (imageViewSearch != null) {
            BZTheme.setImage(imageViewSearch, inflater.getContext(),
                    R.attr.ic_action_search, R.drawable.ic_action_search);
        }
        final EditText editTextSearch = view.findViewById(R.id.editTextSearch);
        if (editTextSearch != null) {
            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Non-empty text narrows the cards through filterViews, and empty text
                    // restores them all through unfilterViews.
                    if (editable.length() > 0) {
                        String text = editable.toString();
                        filterAdapter.filterViews(text);
                    } else {
                        filterAdapter.unfilterViews();
                    }
                }
            });
        }
        ImageButton imageViewSearchClear = view.findViewById(R.id.imageViewSearchClear);
        if (imageViewSearchClear != null) {
            BZTheme.setImage(imageViewSearchClear, inflater.getContext(),
                    R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            imageViewSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting empty text fires afterTextChanged, so clearing the field also calls
                    // unfilterViews before focus and the keyboard are dropped.
                    editTextSearch.setText("");
                    editTextSearch.clearFocus();
                    BZScreen.hideKeyboard(inflater.getContext(), editTextSearch);
                }
            });
        }
        //---- search ----
        View sectionView = null;
        // For each position, an optional section header card is added and then the filter's own
        // card. The previous header is passed back to getSectionView, and a null result means no
        // header is added for that position.
        for (int position = 0; position < filterAdapter.getCount(); position++) {
            sectionView = filterAdapter.getSectionView(position, sectionView, linearLayout);
            if (sectionView != null) {
                ViewsHelper.addCardView(context, linearLayout, sectionView,
                        true, true, true);
            }
            // getView receives a null convertView, so each filter gets a freshly built row.
            ViewsHelper.addCardView(context, linearLayout,
                    filterAdapter.getView(position, null, linearLayout), true,
                    false, true);
        }

        return view;
    }

    private void showPopup(View parent, int xoff, int yoff) {
        // The editor is rebuilt from the current mFilters every time it opens.
        View view = getContentView(getContext(), mFilters);

        BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(getContext());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((BaseBottomSheetDialog) dialogInterface).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // Only the sheet's button refreshes the chips and notifies the listener; dismissing by
        // cancel does neither.
        dialog.setOnButtonClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                setFiltersText();
                if (mFiltersSpinnerOnReadyListener != null) {
                    mFiltersSpinnerOnReadyListener.onReady(FiltersSpinner.this);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * The chip captures f only for its key. Each event looks up the filter in the current
     * mFilters, so after setFilter replaces the set, the new object with that key is changed, and
     * nothing happens when the key is missing.
     */
    private Chip instaniateChip(final DatabaseHelper databaseHelper, final BZFilter f) {
        Chip chip = new FilterChip(getRootContext());
        chip.setText(f.getChipName(databaseHelper));
        chip.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BZFilter filter = mFilters.getFilter(f.getKey());
                if (filter != null) {
                    filter.switchCondition();
                    CharSequence charSequence = filter.getChipName(databaseHelper);
                    chip.setText(charSequence);
                    if (mFiltersSpinnerOnReadyListener != null) {
                        mFiltersSpinnerOnReadyListener.onReady(FiltersSpinner.this);
                    }
                }
                // Returning true consumes the long press, so it does not also act as a click.
                return true;
            }
        });

        // The checked state is set before the listener is attached, so building the chip does not
        // call onReady.
        chip.setChecked(f.getActive());
        chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BZFilter filter = mFilters.getFilter(f.getKey());
                if (filter != null) {
                    // Unchecking marks the filter inactive but leaves the chip visible until
                    // setFiltersText next runs.
                    filter.setActive(b);
                    CharSequence charSequence = filter.getChipName(databaseHelper);
                    chip.setText(charSequence);
                    if (mFiltersSpinnerOnReadyListener != null) {
                        mFiltersSpinnerOnReadyListener.onReady(FiltersSpinner.this);
                    }
                }
            }
        });
        return chip;
    }

    private void setFiltersText() {
        // With no filter set, the group is just emptied.
        if (mFilters == null) {
            this.removeAllViews();
            return;
        }
        // A single DatabaseHelper is shared by all chips built in this pass to produce their
        // names.
        final DatabaseHelper databaseHelper = new DatabaseHelper(getRootContext());
        this.removeAllViews();
        boolean filterFound = false;
        for (BZFilter f : mFilters.getFilters()) {
            if (f.getKey().equals("mDateTime") ||
                f.getKey().equals("mDateTime_01")) {
                 // the date filter is permanently included in the filters
                continue;
            }
            // Only active filters get chips, and filterFound records whether any non-date filter
            // was shown.
            if (f.getActive()) {
                addView(instaniateChip(databaseHelper, f));
                filterFound = true;
            }
        }

        // When no non-date filter is active, a single action chip that opens the editor takes the
        // place of the filter chips.
        if (!filterFound){
            ActionChip chip = new ActionChip(getRootContext());
            chip.setText(R.string.menu_filter);
            chip.setChipIconResource(
                    BZTheme.getResourceId(getRootContext(), R.attr.ic_action_content_create,
                            R.drawable.ic_action_content_create)
            );
            chip.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick(View view) {
                    showPopup(view, 0, 0);
                }
            });
            addView(chip);
        }
    }

    public void setFilter(BZFilters filter) {
        BZFilters oldFilters = mFilters;
        if (oldFilters != null) {
            // Sections from the previous set are carried over to the new one; on the first call
            // there is nothing to carry.
            filter.setSections(oldFilters.getSections());
        }
        mFilters = filter;
        setFiltersText();
    }

    public BZFilters getFilter() {
        return mFilters;
    }

    public interface FiltersSpinnerOnReadyListener {
        void onReady(FiltersSpinner parent);
    }

    private FiltersSpinnerOnReadyListener mFiltersSpinnerOnReadyListener;

    public void setFiltersSpinnerOnReadyListener(FiltersSpinnerOnReadyListener filtersSpinnerOnReadyListener) {
        mFiltersSpinnerOnReadyListener = filtersSpinnerOnReadyListener;
    }

    public void setShowCaptionInside(boolean showCaptionInside) {
        mShowCaptionInside = showCaptionInside;
    }
}
