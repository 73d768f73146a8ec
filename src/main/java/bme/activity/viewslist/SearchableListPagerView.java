/*
 * Extends the pager list view with a quick-search bar and hides the bottom sheet. After the
 * superclass builds the content, setupContentView collapses the app bar and shows the search row
 * only if the adapter supports quick search. It then themes the icons and wires the text box and
 * clear button to the adapter. Every view lookup is null-checked, so layouts lacking any of these
 * views still work. canFinish lets a back request first clear a non-empty search before the view
 * is allowed to close.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZQuickFilter;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

import com.google.android.material.appbar.AppBarLayout;

public class SearchableListPagerView extends ListPagerView {
    public SearchableListPagerView(Context context) {
        super(context);
    }

    @Override
    protected void setupContentView(View view) {
        super.setupContentView(view);
        AppBarLayout appBarLayout = view.findViewById(R.id.layout_appbar);
        if(appBarLayout != null) {
            appBarLayout.setExpanded(false);
        }
        LinearLayout linearLayoutSearch = view.findViewById(R.id.layout_search);
        if(linearLayoutSearch != null) {
            if (getAdapter().isQuickSearchSupported()) {
                linearLayoutSearch.setVisibility(View.VISIBLE);
            } else {
                linearLayoutSearch.setVisibility(View.GONE);
            }
        }
        ImageView imageView = view.findViewById(R.id.imageViewSearch);
        if(imageView != null) {
            BZTheme.setImage(imageView, getContext(), R.attr.ic_action_search, R.drawable.ic_action_search);
        }
        final EditText editText = view.findViewById(R.id.editTextSearch);
        if(editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // With flexible quick search the adapter filters directly on every edit, and
                    // an empty box calls unfilter instead of filter(""), restoring the full list.
                    // Otherwise the text and the adapter are handed to BZQuickFilter.
                    if (getAdapter().isFlexibleQuickSearchUsed()) {
                        if (editable.toString().isEmpty()) {
                            getAdapter().unfilter();
                        } else {
                            getAdapter().filter(editable.toString());
                        }
                    } else {
                        BZQuickFilter.filter(getAdapter(), editable.toString(), 400);
                    }
                }
            });
        }
        ImageButton imageButton = view.findViewById(R.id.imageViewSearchClear);
        if(imageButton != null) {
            BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The search box may be absent from the layout, so it is null-checked here.
                    // hideKeyboard is still called with whatever editText holds.
                    if (editText != null) {
                        // setText fires the TextWatcher above with an empty string, so clearing
                        // resets the list filter through the same path as typing.
                        editText.setText("");
                        editText.clearFocus();
                    }
                    BZScreen.hideKeyboard(getContext(), editText);
                }
            });
        }
        // This view keeps the bottom sheet and its placeholder hidden, even when the layout
        // provides them.
        LinearLayout linearLayout = view.findViewById(R.id.layout_bottom_sheet);
        if(linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        View placeHolderView = view.findViewById(R.id.bottomPlaceHolder);
        if(placeHolderView != null) {
            placeHolderView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canFinish() {
        // Returns false when it has used the request to clear a non-empty search. For example,
        // with "abc" typed, the first back only empties the box, which also re-filters the list
        // through the watcher, and a second back returns true. Without quick-search support the
        // box is not checked.
        if(getAdapter().isQuickSearchSupported()) {
            EditText editText = getContentView().findViewById(R.id.editTextSearch);
            if (editText != null && editText.getText().length() > 0) {
                editText.setText("");
                return false;
            }
        }
        return true;
    }
}
