/*
 * A spinner-styled tag field that opens one of two popups when tapped, chosen by its mode. In LIST
 * mode it opens a popup of stored objects to tag from. In TEXT mode it opens a popup that splits
 * the text given to setTextModeText into selectable tags. Both popups are configured from this
 * view's caption, edit-dialog settings and current tags, and on confirmation they write the chosen
 * tags back through setTags and report them to the inherited tags listener. Before the object
 * popup opens, that listener may ask for a permission; if it refuses, opening is deferred to a
 * permission-result callback.
 */
package bme.ui.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.chipgroup.ActionChip;
import bme.ui.objectview.ObjectsPopupWindow;
import bme.ui.spinner.PermissionListener;
import bme.ui.view.TaggedTextArray;

public class TagsSpinner extends TagsViewSpinnerStyled {
    public static final String TEXTMODE_TEXT_KEY = "TaggedSpinnerTextModeText";

    public enum Mode {
        TEXT,
        LIST,
    }

    private CharSequence mCaption;
    private String mListClassName;
    /**
     * Defaults to LIST, so the object popup opens unless setMode(Mode.TEXT) is called.
     */
    private Mode mMode = Mode.LIST;
    private String mTextModeText;
    /**
     * Starts as an empty string rather than null, so the object popup gets a non-null condition
     * unless a caller sets null.
     */
    private String mListCustomCondition = "";

    public TagsSpinner(Context context) {
        super(context);
    }

    public TagsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read at click time, so changing it affects the next tap; both popups
                // are anchored to the tapped view with zero offsets.
                if (TagsSpinner.this.mMode == Mode.TEXT)
                    showTextPopup(view, 0, 0);
                else
                    showPopup(view, 0, 0);
            }
        });
    }

    private void showPopup(final View parent, final int xoff, final int yoff) {
        if (mTagsViewListenerListener != null){
            // A true result opens the popup now. A false result stores a callback in the inherited
            // mPermissionListener, and that callback opens the popup once a permissions result is
            // delivered to it.
            if (mTagsViewListenerListener.onRequirePermission(this))
                showPopupPermissionGranted(parent, xoff, yoff);
            else
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        showPopupPermissionGranted(parent, xoff, yoff);
                    }
                };
        } else
            showPopupPermissionGranted(parent, xoff, yoff);
    }

    private void showPopupPermissionGranted(final View parent, final int xoff, final int yoff) {
        // Any open soft keyboard is closed, through the root view's context, before the popup is
        // built.
        hideKeyboard(getRootContext(), parent);

        TaggableObjectsPopupWindow popupWindow = new TaggableObjectsPopupWindow();
        popupWindow.setCaption(mCaption);
        popupWindow.setEditDialogTitleId(getEditDialogTitleId());
        popupWindow.setEditDialogMessageText(getEditDialogMessageText());
        // The object popup gets this view's own tag pattern with the tags, while the text popup
        // splits its source with ShortMessages.TAG_PATTERN.
        popupWindow.setTags(getTags(), getTagPattern());
        popupWindow.setListClassName(mListClassName);
        popupWindow.setCustomCondition(mListCustomCondition);
        popupWindow.setTaggableObjectsPopupWindowListener(new TaggableObjectsPopupWindow.TaggableObjectsPopupWindowListener() {
            @Override
            public void onReady(TaggedTextArray tags) {
                TagsSpinner.this.setTags(tags);
                if (mTagsViewListenerListener != null)
                    mTagsViewListenerListener.onTagsChanged(TagsSpinner.this, tags);
            }
        });
        // Both item click handlers return false and both adapter callbacks do nothing, so list
        // items get no extra handling from this spinner.
        popupWindow.setOnListItemClickListener(new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View itemView, BZNamedObject item) {return false;}

            @Override
            public boolean onLongClick(View itemView, BZNamedObject item) {return false;}
        });
        popupWindow.setObjectsPopupWindowListener(new ObjectsPopupWindow.ObjectsPopupWindowListener() {
            @Override
            public void beforeAdapterInitialized(BZNamedObjects objects) {}

            @Override
            public void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects) {}
        });
        popupWindow.showPopup(getRootContext(), parent, xoff, yoff);
    }

    private void showTextPopup(final View parent, final int xoff, final int yoff) {
        hideKeyboard(getRootContext(), parent);

        TaggableTextPopupWindow popupWindow = new TaggableTextPopupWindow();
        popupWindow.setCaption(mCaption);
        popupWindow.setEditDialogTitleId(getEditDialogTitleId());
        popupWindow.setEditDialogMessageText(getEditDialogMessageText());
        popupWindow.setTags(getTags());
        popupWindow.setSourceText(mTextModeText);
        popupWindow.setTaggableTextPopupWindowListener(new TaggableTextPopupWindow.TaggableTextPopupWindowListener() {
            @Override
            public void onReady(TaggedTextArray tags) {
                // Same write-back as the object popup: the chosen tags replace this view's chips,
                // and then the listener is told.
                TagsSpinner.this.setTags(tags);
                if (mTagsViewListenerListener != null)
                    mTagsViewListenerListener.onTagsChanged(TagsSpinner.this, tags);
            }
        });

        popupWindow.showPopup(getRootContext(), parent, xoff, yoff);
    }

    public void setCaption(CharSequence caption) {
        this.mCaption = caption;
    }

    public void setListClassName(String listClassName) {
        this.mListClassName = listClassName;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    public void setTextModeText(String textModeText) {
        this.mTextModeText = textModeText;
    }

    public void setListCustomCondition(String listCustomCondition) {
        this.mListCustomCondition = listCustomCondition;
    }

    @Override
    protected ActionChip instaniateActionChip() {
        return null;
    }
}
