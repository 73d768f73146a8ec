/*
 * Provides a concrete expandable page on the flex_view_refresh layout and adds a search box to the
 * base setup. Each text change filters the adapter by the typed text, or removes the filter once
 * the text is empty. The clear button empties the box, drops focus and hides the keyboard. The
 * search field and the clear button are optional, and each is wired only if the layout contains
 * it.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.IExpandableAdapter;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

public class FlexibleExpandablePagerView extends ExpandablePagerView {
    public FlexibleExpandablePagerView(Context context) {
        super(context);
    }

    @Override
    protected int getContentResource (Context context) {
        return R.layout.flex_view_refresh;
    }

    @Override
    protected void setupContentView(View view) {
        // Base setup runs first so that the adapter is bound before any search text can filter it.
        super.setupContentView (view);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewSearch);
        if (imageView != null) {
            BZTheme.setImage (imageView, getContext(), R.attr.ic_action_search,  R.drawable.ic_action_search);
        }

        final EditText editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
        if (editTextSearch != null) {
            editTextSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    IExpandableAdapter adapter =  getAdapter();

                    // Typing "ab" calls filter twice, first with "a" and then with "ab". Deleting
                    // back to nothing calls unfilter instead of filtering by an empty string.
                    if (editable.toString().isEmpty()) {
                        adapter.unfilter();
                    } else {
                        adapter.filter(editable.toString());
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        ImageButton imageViewSearchClear = (ImageButton) view.findViewById(R.id.imageViewSearchClear);
        if (imageViewSearchClear != null) {
            BZTheme.setImage (imageViewSearchClear, getContext(), R.attr.ic_action_content_clear,  R.drawable.ic_action_content_clear);

            imageViewSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editTextSearch == null) {
                        return;
                    }
                    // Setting empty text fires afterTextChanged, which unfilters the list, so this
                    // handler needs no adapter call of its own.
                    editTextSearch.setText("");
                    editTextSearch.clearFocus();
                    BZScreen.hideKeyboard (getContext(), editTextSearch);
                }
            });
        }
    }
}
