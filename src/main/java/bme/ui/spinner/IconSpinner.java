package bme.ui.spinner;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.preference.R;

import bme.ui.view.IconTextView;
import bme.utils.android.BZAssetManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shows one icon glyph in its colour; a click opens a grid of icon glyphs to pick from.
 */
public class IconSpinner extends ColorViewSpinner {
    /**
     * The code range of the icon font's glyphs.
     */
    private static final char FIRST_FONT_CHARACTER = '\uf000';
    private static final char LAST_FONT_CHARACTER = '\uf2e0';

    private PopupWindow mPopupWindow;
    private CharactersAdapter mAdapter;
    private IconSpinnerListener mListener;
    private int mIconColor;

    public IconSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.actionDropDownStyle);
        initializeListeners();
    }

    public IconSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeListeners();
    }

    private void initializeListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view, 0, 0);
            }
        });
    }

    /**
     * The colour is kept for later icons and for the glyphs of the popup.
     */
    @Override
    public void setIcon(String iconText, int colorIcon, int iconFontSize) {
        mIconColor = colorIcon;
        super.setIcon(iconText, colorIcon, iconFontSize);
    }

    /**
     * Shows the icon in the current colour. With callListener the listener gets it as a
     * selection; an empty icon clears the view.
     */
    public void setIcon(String iconText, boolean callListener) {
        setIcon(iconText, mIconColor, 0);
        if (callListener && mListener != null) {
            mListener.onItemSelected(this, iconText);
        }
    }

    @Override
    public void setIconForegroundColor(int colorIcon) {
        mIconColor = colorIcon;
        super.setIconForegroundColor(colorIcon);
    }

    public void setOnItemSelectedListener(IconSpinnerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The grid is built anew on each show, so it uses the current icon colour and the icon set the
     * listener prepares for the current object. A pick shows the icon, tells the listener and
     * closes the popup.
     */
    private void showPopup(View parent, int xoff, int yoff) {
        hideKeyboard(getRootContext(), parent);
        mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
        mAdapter = createCharactersAdapter();
        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(biz.velrilix.budgetlib.R.layout.popup_gridview, null);
        GridView grid = v.findViewById(biz.velrilix.budgetlib.R.id.gridview);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                setIcon((String) mAdapter.getItem(position), true);
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setContentView(v);
        mPopupWindow.setFocusable(true);
        PopupWindowHelper.preparePopupLayout(mPopupWindow);
        PopupWindowHelper.showAsDropDown(mPopupWindow, parent, xoff, yoff);
    }

    /**
     * The listener's categories come first, then every other glyph of the icon font.
     */
    private CharactersAdapter createCharactersAdapter() {
        CharactersAdapter adapter = new CharactersAdapter();
        if (mListener != null) {
            mListener.onPrepareIconSet(adapter);
        }
        adapter.addFontCharacters();
        return adapter;
    }

    public interface IconSpinnerListener {
        void onItemSelected(View view, String character);

        void onPrepareIconSet(CharactersAdapter adapter);
    }

    public class CharactersAdapter extends BaseAdapter {
        private final ArrayList<String> mCharacters = new ArrayList<>();
        private final HashSet<String> mListedCharacters = new HashSet<>();

        /**
         * Appends the glyphs of a string array resource, skipping blanks and glyphs already
         * listed.
         */
        public void addCategoryResource(int arrayRes) {
            for (String character : getResources().getStringArray(arrayRes)) {
                addCharacter(character);
            }
        }

        /**
         * Appends every code of the icon font's range that the font draws. Without a way to ask
         * the font (before Marshmallow) or without the font, the whole range is listed.
         */
        void addFontCharacters() {
            Paint paint = new Paint();
            Typeface typeface = BZAssetManager.createTypeface(getRootContext(), BZAssetManager.AWESOME_FONT);
            boolean canCheck = typeface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            paint.setTypeface(typeface);
            for (char c = FIRST_FONT_CHARACTER; c <= LAST_FONT_CHARACTER; c++) {
                String character = String.valueOf(c);
                if (!canCheck || paint.hasGlyph(character)) {
                    addCharacter(character);
                }
            }
        }

        private void addCharacter(String character) {
            if (character != null) {
                character = character.trim();
                if (!character.isEmpty() && mListedCharacters.add(character)) {
                    mCharacters.add(character);
                }
            }
        }

        @Override
        public int getCount() {
            return mCharacters.size();
        }

        @Override
        public Object getItem(int position) {
            return mCharacters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconTextView iconView;
            if (convertView == null) {
                iconView = new IconTextView(getRootContext());
                iconView.setIsSquare(true);
                iconView.setGravity(Gravity.CENTER);
                iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                iconView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));
            } else {
                iconView = (IconTextView) convertView;
            }
            iconView.setIcon(mCharacters.get(position), mIconColor, 0);
            return iconView;
        }
    }
}
