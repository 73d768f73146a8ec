/*
 * Extends ObjectsPopupWindow with a search field that filters the popup's adapter as the user
 * types, plus a clear button. setupContentView wires the field, and requestKeyboard then decides
 * from the profile setting whether to focus the field and raise the keyboard shortly after the
 * window opens. dismiss hides the keyboard before the base class closes the window, and
 * getContentResource supplies the searchable layout.
 */
package bme.ui.objectview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZQuickFilter;
import bme.database.sqlobjects.Profile;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

public class SearchableObjectsPopupWindow extends ObjectsPopupWindow {
    private EditText mEditText;

    /**
     * The search field must exist in the layout because setupTextSearch uses it without a null
     * check. The search icon and clear button are optional.
     */
    @Override
    protected void setupContentView(final Context context, View rootView) {
        super.setupContentView(context, rootView);

        setupTextSearch(context, rootView, R.id.editTextSearch);

        final ImageView imageViewSearch = rootView.findViewById(R.id.imageViewSearch);
        if (imageViewSearch != null) {
            BZTheme.setImage(imageViewSearch, context, R.attr.ic_action_search, R.drawable.ic_action_search);
        }

        final ImageButton imageViewSearchClear = rootView.findViewById(R.id.imageViewSearchClear);
        if (imageViewSearchClear != null) {
            BZTheme.setImage(imageViewSearchClear, context, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            imageViewSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting empty text fires the text watcher, which then unfilters or
                    // re-filters the adapter with an empty string.
                    if (mEditText != null) {
                        mEditText.setText("");
                        mEditText.clearFocus();
                    }
                    BZScreen.hideKeyboard(context, mEditText);
                }
            });
        }
    }

    /**
     * Returns an empty string when no search field was found.
     */
    public String getSearchedText() {
        if (mEditText != null) {
            return mEditText.getText().toString();
        }
        return "";
    }

    private void setupTextSearch(final Context context, View rootView, int editTextId) {
        mEditText = rootView.findViewById(editTextId);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With persisted objects or flexible quick search, the adapter is filtered
                // directly, and empty text restores the full list. Otherwise the text goes to
                // BZQuickFilter together with 400L.
                if (hasPersistedObjects() || getAdapter().isFlexibleQuickSearchUsed()) {
                    if (editable.toString().isEmpty()) {
                        getAdapter().unfilter();
                    } else {
                        getAdapter().filter(editable.toString());
                    }
                } else {
                    BZQuickFilter.filter(getAdapter(), editable.toString(), 400L);
                }
            }
        });
        requestKeyboard(context);
    }

    /**
     * Reads the dropdown completion suggestions setting through the adapter's database helper.
     */
    protected boolean isKeyboardVisibleOnStartWindow() {
        return new Profile(-1).getUseDropdownCompletionSuggestions(getAdapter().getDatabaseHelper());
    }

    /**
     * When the setting is on, focus is requested 100 ms later. The focus listener removes itself
     * after showing the keyboard, so a later refocus does not raise it again.
     */
    protected void requestKeyboard(final Context context) {
        final boolean keyboardVisibleOnStartWindow = isKeyboardVisibleOnStartWindow();
        if (keyboardVisibleOnStartWindow) {
            // Show the keyboard once, on the first focus gain
            mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        mEditText.post(new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard(context, mEditText);
                                mEditText.setOnFocusChangeListener(null);
                            }
                        });
                    }
                }
            });
            final long INITIAL_DELAY = 100;
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEditText.requestFocus();
                }
            }, INITIAL_DELAY);
        }
    }

    /**
     * SHOW_IMPLICIT is used, and nothing happens when no input method service is returned.
     */
    protected void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The keyboard is hidden before super.dismiss, using the adapter's context and the search
     * field's window token.
     */
    @Override
    public void dismiss() {
        hideKeyboard(getAdapter().getContext(), mEditText);
        super.dismiss();
    }

    @Override
    protected int getContentResource() {
        return R.layout.spinner_searchable_view;
    }
}
