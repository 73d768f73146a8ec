/*
 * Turns a tag-showing text view into a drop-down picker. A click opens a popup that holds either a
 * single TaggedTextView filled with mTextModeText (TEXT mode) or an expandable list backed by a
 * BZExpandableListAdapter (EXPANDABLE mode). Tag taps inside the popup go through
 * CustomTaggedTextViewListener, which either adds a tag to this view or joins the tapped text onto
 * the last tag. The popup's buttons edit, remove the last tag, clear, or close. Each change is
 * reported through TaggedSpinnerListener.onChange, and opening can be put off by
 * onRequirePermission until the base class relays a permission result.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.colors.SeriesReadableColors;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.ui.view.TaggedTextView;
import bme.ui.view.TouchLinkMovementMethod;
import bme.utils.android.BZTheme;

import eu.davidea.flipview.R;

/**
 * Spinner that shows selected values in TaggedTextView.
 */
public class TaggedSpinner extends TextTaggedViewSpinner {

    /**
     * A tag prefix that is a substring of this value, such as a lone space or dot, does not make a
     * popup tag standalone in onTagClick, so that tag goes through the join logic instead.
     */
    public final static String JOINABLE_PREFIX = " .";
    public final static String TEXTMODE_TEXT_KEY = "TaggedSpinnerTextModeText";


    /**
     * Read each time the popup is built, so a mode change takes effect the next time the popup
     * opens.
     */
    private Mode mMode = Mode.EXPANDABLE;
    private String mTextModeText;
    /**
     * Replaced by a fresh window on every opening and dismissed when this view is detached.
     */
    private PopupWindow mPopupWindow;
    /**
     * Created lazily and shared by every row the adapter builds.
     */
    private BZExpandableListAdapter.BZExpandableListAdapterListener mAdapterListener;
    private CustomTaggedTextViewListener mTaggedTextViewListener;
    private BZExpandableListAdapter mAdapter;
    private TaggedSpinnerListener mTaggedSpinnerListener;
    private TaggedSpinnerOnDropDownListener mTaggedSpinnerOnDropDownListener;
    /**
     * Assigned only by the first setListClassName call and passed to the adapter when it is built.
     */
    private BZExpandableItems mObjects;
    private String mQueryID;
    private String mCustomCondition;
    private String mDropDownTagPattern;
    private int mEditDialogTitleId;
    private String mEditDialogMessage;

    public TaggedSpinner(final Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.actionDropDownStyle);

        initializeListeners();
    }

    public TaggedSpinner(final Context context, AttributeSet attrs, int attrsStyle) {
        super(context, attrs, attrsStyle);
        mQueryID = "";

        initializeListeners();
    }

    /**
     * A plain click opens the popup at zero offset. Tags inside this view report STRIKABLE, and a
     * tap on one only passes the current tags to the listener.
     */
    private void initializeListeners() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });

        setTaggedTextViewListener(new TaggedTextViewListener() {
            @Override
            public void onTagClick(View view, TaggedTextItem taggedTextItem) {
                if (mTaggedSpinnerListener != null) {
                    mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
                }
            }

            @Override
            public TagState getSupportedTagState(View view, Spannable spannable, MotionEvent motionEvent, int i) {
                return TagState.STRIKABLE;
            }
        });
    }

    /***
     * Gets TaggedSpinner listener.
     *
     * @return TaggedSpinner listener.
     */
    public TaggedSpinnerListener getTaggedSpinnerListener() {
        return mTaggedSpinnerListener;
    }

    /***
     * Sets TaggedSpinner listener.
     *
     * @param taggedSpinnerListener TaggedSpinner listener.
     */
    public void setTaggedSpinnerListener(TaggedSpinnerListener taggedSpinnerListener) {
        this.mTaggedSpinnerListener = taggedSpinnerListener;
    }

    /***
     * Gets listener for creating DropDown list.
     *
     * @return TaggedSpinner listener for creating DropDown list.
     */
    public TaggedSpinnerOnDropDownListener getTaggedSpinnerOnDropDownListener() {
        return mTaggedSpinnerOnDropDownListener;
    }

    /***
     * Sets listener for creating DropDown list.
     *
     * @param taggedSpinnerOnDropDownListener TaggedSpinner listener for creating DropDown list.
     */
    public void setTaggedSpinnerOnDropDownListener(TaggedSpinnerOnDropDownListener taggedSpinnerOnDropDownListener) {
        this.mTaggedSpinnerOnDropDownListener = taggedSpinnerOnDropDownListener;
    }

    /***
     * Gets Mode (TEXT or EXPANDABLE).
     *
     * @return Mode.
     */
    public Mode getMode() {
        return mMode;
    }

    /***
     * Sets Mode (TEXT or EXPANDABLE).
     *
     * @param mode Mode.
     */
    public void setMode(final Mode mode) {
        this.mMode = mode;
    }

    /***
     * Gets text shown on the View in TEXT Mode.
     *
     * @return text shown on the View in TEXT Mode.
     */
    public String getTextModeText() {
        return mTextModeText;
    }

    /***
     * Sets text shown on the View in TEXT Mode.
     *
     * @param text text that will be shown on the View in TEXT Mode.
     */
    public void setTextModeText(String text) {
        mTextModeText = text;
    }

    /**
     * Tag pattern for the TEXT-mode popup view; while it is null, ShortMessages.TAG_PATTERN is
     * used instead.
     */
    public void setDropDownTagPatternTagPattern(String tagPattern) {
        this.mDropDownTagPattern = tagPattern;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        boolean eventConsumed = false;
        // Expects the movement method to be a TouchLinkMovementMethod or null. A touch that lands
        // on a tag is handled by it and consumed, so it never reaches super and the click that
        // opens the popup does not fire.
        TouchLinkMovementMethod method = (TouchLinkMovementMethod) getMovementMethod();
        if (method != null && method.isTagEvent(this, (Spannable) getText(), event)) {
            eventConsumed = true;
            getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);
        }

        if (eventConsumed) {
            return eventConsumed;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Only the first call has an effect, because a non-null mObjects is never replaced.
     */
    public void setListClassName(String className) {
        if (mObjects == null) {
            mObjects = (BZExpandableItems) BZObjects.getInstance(className);
        }
    }

    /**
     * Read only when the adapter is first built, so a value set after the first EXPANDABLE popup
     * does not reach the list.
     */
    public void setListQueryID(String queryID) {
        mQueryID = queryID;
    }

    public void setListCustomCondition(String customCondition) {
        mCustomCondition = customCondition;
    }

    public void setEditDialogTitleId(int editDialogTitleId) {
        mEditDialogTitleId = editDialogTitleId;
    }

    /**
     * The string is used as the dialog's message text itself.
     */
    public void setEditDialogMessageId(String editDialogMessageId) {
        mEditDialogMessage = editDialogMessageId;
    }

    private BZExpandableListAdapter.BZExpandableListAdapterListener getAdapterListener() {
        if (mAdapterListener == null) {
            mAdapterListener = new CustomBZExpandableListAdapterListener();
        }

        return mAdapterListener;
    }

    private CustomTaggedTextViewListener getTaggedTextViewListener() {
        if (mTaggedTextViewListener == null) {
            mTaggedTextViewListener = new CustomTaggedTextViewListener();
        }

        return mTaggedTextViewListener;
    }

    /***
     * Refreshes list.
     */
    public void refreshAdapter() {
        // Does nothing until createAdapter has run. Filters are fetched before onPrepareSpinner,
        // and the row listener and filters are set before refreshData so that reloaded rows get
        // them. Without a drop-down listener the parent filters are set to null.
        if (mAdapter != null) {
            BZFilters parentFilters = null;
            if (mTaggedSpinnerOnDropDownListener != null) {
                parentFilters = mTaggedSpinnerOnDropDownListener.onSetParentFilters();
                mTaggedSpinnerOnDropDownListener.onPrepareSpinner(this);
            }
            mAdapter.setBZExpandableListAdapterListener(getAdapterListener());
            mAdapter.setParentFilters(parentFilters);
            mAdapter.refreshData();
        }
    }

    /***
     * Creates adapter.
     */
    public void createAdapter() {
        if (mAdapter == null) {
            // Built once from the list class, query ID and condition as they stand at this first
            // call; later popups reuse this adapter.
            mAdapter = new BZExpandableListAdapter(getRootContext(), mObjects, mQueryID, mCustomCondition);
        }
    }

    /**
     * Pre-fills the field with the current tags as text. OK replaces this view's tagged text with
     * the edited text and reports it, while cancel leaves the tags unchanged.
     */
    private void showEditDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getRootContext());

        alert.setTitle(mEditDialogTitleId);
        alert.setMessage(mEditDialogMessage);

        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_edit, null, false);

        final EditText editText = (EditText) view.findViewById(biz.velrilix.budgetlib.R.id.field_value_string);
        editText.setText(getTags().toString());

        alert.setView(view);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setTaggedText(editText.getText());

                if (mTaggedSpinnerListener != null) {
                    mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.create().show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Closes an open popup so it does not stay up after this view has left its window.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Builds a new window and content view on each call. Both layouts must contain the four
     * buttons bn_edit, bn_backspace, bn_clear and bn_done, because each is looked up and given a
     * listener with no null check.
     */
    private void createPopupWindow() {
        //Instaniate mPopupWindow
        mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());

        //Inflate the custom view.
        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = null;
        if (mMode == Mode.TEXT) {
            layout = inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_view_text, null, false);

            TaggedTextView taggedTextView = (TaggedTextView) layout.findViewById(biz.velrilix.budgetlib.R.id.item_name);
            taggedTextView.setTaggedTextViewListener(getTaggedTextViewListener());
            taggedTextView.setTagBackgroundColor(SeriesReadableColors.getColor(3L));

            // Falls back to the shared short-message pattern when no drop-down pattern was set.
            if (mDropDownTagPattern == null) {
                taggedTextView.setTagPattern(ShortMessages.TAG_PATTERN);
            } else {
                taggedTextView.setTagPattern(mDropDownTagPattern);
            }

            taggedTextView.setTaggedText(mTextModeText);
        } else if (mMode == Mode.EXPANDABLE) {
            layout = inflater.inflate(biz.velrilix.budgetlib.R.layout.spinner_tagged_view_expandable, null, false);

            ExpandableListView list = (ExpandableListView) layout.findViewById(android.R.id.list);

            //Creates the adapter of the list.
            createAdapter();
            list.setAdapter(mAdapter);
        }

        ImageButton imageButton = (ImageButton) layout.findViewById(biz.velrilix.budgetlib.R.id.bn_edit);
        BZTheme.setImage(imageButton, getContext(), biz.velrilix.budgetlib.R.attr.ic_action_content_create, biz.velrilix.budgetlib.R.drawable.ic_action_content_create);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed before the dialog opens, so the dialog is not shown over it.
                mPopupWindow.dismiss();
                showEditDialog();
            }
        });

        imageButton = (ImageButton) layout.findViewById(biz.velrilix.budgetlib.R.id.bn_backspace);
        BZTheme.setImage(imageButton, getContext(), biz.velrilix.budgetlib.R.attr.ic_action_hardware_keyboard_backspace, biz.velrilix.budgetlib.R.drawable.ic_action_hardware_keyboard_backspace);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the popup open so several tags can be removed in a row, and reports each
                // removal.
                removeLastTag();

                if (mTaggedSpinnerListener != null) {
                    mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
                }
            }
        });

        imageButton = (ImageButton) layout.findViewById(biz.velrilix.budgetlib.R.id.bn_clear);
        BZTheme.setImage(imageButton, getContext(), biz.velrilix.budgetlib.R.attr.ic_action_content_clear, biz.velrilix.budgetlib.R.drawable.ic_action_content_clear);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text removes every tag, and the now-empty tag array is reported.
                setTaggedText("");

                if (mTaggedSpinnerListener != null) {
                    mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
                }
            }
        });

        imageButton = (ImageButton) layout.findViewById(biz.velrilix.budgetlib.R.id.bn_done);
        BZTheme.setImage(imageButton, getContext(), biz.velrilix.budgetlib.R.attr.ic_action_action_done_all, biz.velrilix.budgetlib.R.drawable.ic_action_action_done_all);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the popup; each change was already reported when it was made.
                mPopupWindow.dismiss();
            }
        });

        //Set Layout to mPopupWindow
        mPopupWindow.setContentView(layout);
    }

    /**
     * With no listener the popup opens at once. If onRequirePermission returns false, a one-shot
     * callback is stored instead, and it opens the popup with the same parent and offsets when the
     * next permission result is relayed through onRequestPermissionsResult.
     */
    private void showPopup(final View parent, final int xoff, final int yoff) {
        if (mTaggedSpinnerListener != null) {
            if (mTaggedSpinnerListener.onRequirePermission(this)) {
                showPopupPermissionGranted(parent, xoff, yoff);
            } else {
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        showPopupPermissionGranted(parent, xoff, yoff);
                    }
                };
            }
        } else {
            showPopupPermissionGranted(parent, xoff, yoff);
        }
    }

    /**
     * The order matters: createPopupWindow may build the adapter that refreshAdapter then loads.
     * In TEXT mode before any EXPANDABLE opening there is no adapter, and the refresh does
     * nothing.
     */
    private void showPopupPermissionGranted(final View parent, final int xoff, final int yoff) {
        //Hide virtual keyboard.
        hideKeyboard(getRootContext(), parent);

        //Creates PopupWindow.
        createPopupWindow();

        //Refreshes list.
        refreshAdapter();

        //Shows on Popup Window (shows spinner pop up window).
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        View content = mPopupWindow.getContentView();
        // The width limit is measured on the inner view of the chosen layout: layout_main for the
        // list and item_name for the text view.
        if (mMode == Mode.EXPANDABLE) {
            content = content.findViewById(biz.velrilix.budgetlib.R.id.layout_main);
            PopupWindowHelper.setMaximumWidth(getRootContext(), mPopupWindow, content);
        } else {
            content = content.findViewById(biz.velrilix.budgetlib.R.id.item_name);
            PopupWindowHelper.setMaximumWidth(getRootContext(), mPopupWindow, content);
        }

        PopupWindowHelper.showAsDropDown(mPopupWindow, parent, xoff, yoff);
    }

    /***
     * Listener for preparing the DropDown list.
     */
    public interface TaggedSpinnerOnDropDownListener {
        /**
         * Called on every refresh, right after onSetParentFilters.
         */
        void onPrepareSpinner(TaggedSpinner taggedSpinner);

        /**
         * The result is passed to the adapter as its parent filters and may be null.
         */
        BZFilters onSetParentFilters();
    }

    /***
     * TaggedSpinner Listener interface.
     */
    public interface TaggedSpinnerListener {
        /**
         * Receives this spinner and its full tag array after every change made through it.
         */
        void onChange(TaggedSpinner taggedSpinner, TaggedTextArray tta);

        /**
         * Return true to open the popup now, or false to defer opening until a permission result
         * is relayed.
         */
        boolean onRequirePermission(TaggedSpinner taggedSpinner);
    }

    /***
     * Spinner Mode. Can be a list of elements that can be tagged or a TaggedTextView (that can be tagged).
     */
    public enum Mode {TEXT, EXPANDABLE}

    /**
     * Attached only to views inside the popup, either the TEXT-mode view or the adapter's rows.
     */
    private class CustomTaggedTextViewListener implements TaggedTextViewListener {
        @Override
        public void onTagClick(View view, TaggedTextItem taggedTextItem) {
            //Handle only tag clicks coming from the drop-down views.
            if (view != TaggedSpinner.this) {
                // Clicks coming from the spinner itself are ignored here, since they are already
                // handled by the listener set in initializeListeners.
                TaggedTextView taggedTextView = (TaggedTextView) view;

                String newTag = null;
                boolean pressed = false;
                // A tag counts as standalone when its prefix is non-empty, is not a substring of
                // JOINABLE_PREFIX, and appears in the popup view's pattern string. It is then
                // added using this spinner's own pattern.
                if ((taggedTextItem.getPrefix() != null)
                        && !taggedTextItem.getPrefix().isEmpty()
                        && !JOINABLE_PREFIX.contains(taggedTextItem.getPrefix())
                        && taggedTextView.getTagPattern().contains(taggedTextItem.getPrefix())) {
                    pressed = true;
                    addTag(getTagPattern(), taggedTextItem.getText());
                }
                if (!pressed) {
                    // Join check: if the last tag's end part equals the tag just before the
                    // clicked one, the clicked prefix and text are appended. For example, last tag
                    // a.b with end part b, plus a click on c with prefix . that follows b, gives
                    // a.b.c.
                    TaggedTextItem previousTagEndTag = taggedTextView.getPreviousTagEndTag(taggedTextItem);
                    TaggedTextItem nextTagStartTag = taggedTextView.getNextTagStartTag(taggedTextItem);
                    TaggedTextItem lastTaggedTextItem = getLastTag();
                    if (lastTaggedTextItem != null) {
                        String start = lastTaggedTextItem.getStartPart(taggedTextView.getCompiledTagPattern());
                        String end = lastTaggedTextItem.getEndPart(taggedTextView.getCompiledTagPattern());
                        if ((previousTagEndTag != null) && end.equals(previousTagEndTag.getText())) {
                            newTag = lastTaggedTextItem.getText().concat(taggedTextItem.getPrefix()).concat(taggedTextItem.getText());
                        } else if ((nextTagStartTag != null) && start.equals(nextTagStartTag.getText())) {
                            newTag = taggedTextItem.getText().concat(nextTagStartTag.getPrefix()).concat(lastTaggedTextItem.getText());
                        }
                    }

                    //Add new tag or modify last tag.
                    if (newTag == null) {
                        // Reached when there is no last tag or neither join matched.
                        addTag(getTagPattern(), taggedTextItem.getText());
                    } else {
                        // The last tag is changed in place, so refreshTaggedText is needed to
                        // redraw the view.
                        lastTaggedTextItem.setTag(newTag);

                        refreshTaggedText();
                    }
                }

                if (mTaggedSpinnerListener != null) {
                    mTaggedSpinnerListener.onChange(TaggedSpinner.this, getTags());
                }
            }
        }

        /**
         * The same listener answers for both views: tags in the spinner can be struck, while tags
         * in the popup can only be pressed.
         */
        @Override
        public TagState getSupportedTagState(View view, Spannable spannable, MotionEvent motionEvent, int i) {
            if (view == TaggedSpinner.this) {
                return TagState.STRIKABLE;
            } else {
                return TagState.PRESSABLE;
            }
        }
    }

    private class CustomBZExpandableListAdapterListener implements BZExpandableListAdapter.BZExpandableListAdapterListener {
        @Override
        public void onGetGroupView(View view) {
            // Group rows may have no item_name, or one that is not a TaggedTextView, so the type
            // is checked before the listener is attached.
            View itemName = view.findViewById(biz.velrilix.budgetlib.R.id.item_name);
            if (itemName != null && TaggedTextView.class.isAssignableFrom(itemName.getClass())) {
                ((TaggedTextView) itemName).setTaggedTextViewListener(getTaggedTextViewListener());
            }
        }

        /**
         * Child rows must contain a TaggedTextView with id item_name, since it is cast without a
         * check.
         */
        @Override
        public void onGetChildView(View view) {
            ((TaggedTextView) view.findViewById(biz.velrilix.budgetlib.R.id.item_name)).setTaggedTextViewListener(getTaggedTextViewListener());
        }
    }
}
