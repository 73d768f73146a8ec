/*
 * A tag chip view whose tags the user can edit in place. A long press opens a dialog with all tags
 * as one text, formatted with the tag pattern. The "New" action chip opens an empty dialog that
 * adds one tag. Tapping a chip edits that tag, and its close icon removes it. Every confirmed
 * change ends by passing the current getTags() to the TagsViewListener, if one is set. Cancel
 * buttons do nothing, so a cancelled dialog leaves the tags and the listener untouched.
 */
package bme.ui.tagview;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.ui.chipgroup.ActionChip;
import bme.ui.chipgroup.TagChip;
import bme.ui.spinner.PermissionListener;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EditableTagsView extends TagsView {
    /**
     * Optional receiver of every tag change made through the dialogs or close icons.
     */
    protected TagsViewListener mTagsViewListenerListener;
    protected PermissionListener mPermissionListener;
    private String mEditDialogMessageText;
    /**
     * A value of 0 or less leaves the edit dialogs without a title.
     */
    private int mEditDialogTitleId;

    public interface TagsViewListener {
        boolean onRequirePermission(EditableTagsView self);
        void onTagsChanged(EditableTagsView self, TaggedTextArray tags);
    }

    public EditableTagsView(Context context) {
        super(context);

        initializeListeners();
    }

    public EditableTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeListeners();
    }

    public EditableTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initializeListeners();
    }

    /**
     * Registered from each constructor, so every way of creating the view gets the long-press
     * editor. Returning true consumes the long press.
     */
    protected void initializeListeners() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editTags();
                return true;
            }
        });
    }

    public void setEditDialogTitleId(int editDialogTitleId) {
        mEditDialogTitleId = editDialogTitleId;
    }

    public int getEditDialogTitleId() {
        return mEditDialogTitleId;
    }

    public void setEditDialogMessageText(String editDialogMessageText) {
        mEditDialogMessageText = editDialogMessageText;
    }

    public String getEditDialogMessageText() {
        return mEditDialogMessageText;
    }

    @Override
    protected ActionChip instaniateActionChip() {
        // Uses the root context for the chip and for the keyboard hide, the same context the
        // dialogs use.
        final Context context = getRootContext();
        ActionChip chip = new ActionChip(context);
        chip.setText(R.string.menu_new);
        chip.setChipIconResource(BZTheme.getResourceId(context, R.attr.ic_action_content_create, R.drawable.ic_action_content_create));
        chip.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the dialog opens so it does not cover the new dialog.
                BZScreen.hideKeyboard(context, v);
                newTag();
            }
        });
        return chip;
    }

    @Override
    protected void setupChip(final TagChip chip, final TaggedTextItem tag) {
        // Editable chips are not checkable and hide their leading icon. Their close icon is the
        // delete control.
        chip.setCheckable(false);
        chip.setChipIconVisible(false);
        chip.setCloseIconVisible(true);
        chip.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                editTag(chip, tag);
            }
        });
        chip.setOnCloseIconClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Removes the clicked view from the group and then the tag from the data, so the
                // chips and getTags() stay in step before the listener is told.
                removeView(v);
                removeTag(tag);
                // When the last child has been removed, an empty TextView is added so the group
                // never ends up with no children.
                if (getChildCount() == 0) {
                    TextView ph = new TextView(getRootContext());
                    addView(ph);
                }
                if (mTagsViewListenerListener != null) {
                    mTagsViewListenerListener.onTagsChanged(EditableTagsView.this, getTags());
                }
            }
        });
    }

    /**
     * Every tag is edited as one text. The field is pre-filled by joining the current tags with
     * getTagPattern(), and OK hands the whole edited text to setText, which rebuilds the tags from
     * it.
     */
    private void editTags() {
        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(getRootContext());

        if (mEditDialogTitleId > 0) {
            alert.setTitle(mEditDialogTitleId);
        }
        alert.setMessage(mEditDialogMessageText);

        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.spinner_tagged_edit, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.field_value_string);
        // Uses the same pattern that setText is expected to parse, so an unchanged text yields the
        // same tags.
        editText.setText(getTags().toString(getTagPattern()));
        alert.setView(view);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setText(editText.getText().toString());
                if (mTagsViewListenerListener != null) {
                    mTagsViewListenerListener.onTagsChanged(EditableTagsView.this, getTags());
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.create().show();
    }

    /**
     * Same dialog as editTags, but the field starts empty. OK adds the raw text as a single tag,
     * and no check for empty or duplicate text is done here.
     */
    private void newTag() {
        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(getRootContext());

        if (mEditDialogTitleId > 0) {
            alert.setTitle(mEditDialogTitleId);
        }
        alert.setMessage(mEditDialogMessageText);

        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.spinner_tagged_edit, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.field_value_string);
        alert.setView(view);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txt = editText.getText().toString();

                addTag(txt);

                if (mTagsViewListenerListener != null) {
                    mTagsViewListenerListener.onTagsChanged(EditableTagsView.this, getTags());
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.create().show();
    }

    /**
     * Changes the existing tag item and its chip label in place, with no rebuild. The field starts
     * with the tag's current text.
     */
    private void editTag(final TagChip chip, final TaggedTextItem tag) {
        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(getRootContext());

        if (mEditDialogTitleId > 0) {
            alert.setTitle(mEditDialogTitleId);
        }
        alert.setMessage(mEditDialogMessageText);

        LayoutInflater inflater = (LayoutInflater) getRootContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.spinner_tagged_edit, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.field_value_string);
        editText.setText(tag.getText());
        alert.setView(view);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txt = editText.getText().toString();

                tag.setTag(txt);
                chip.setText(txt);

                if (mTagsViewListenerListener != null) {
                    mTagsViewListenerListener.onTagsChanged(EditableTagsView.this, getTags());
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.create().show();
    }

    /**
     * Forwards the result once and then clears the listener, so each pending permission request is
     * answered at most once.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }
    }

    public TagsSpinner.Mode getMode() {
        // This view always reports list mode.
        return TagsSpinner.Mode.LIST;
    }
    public void setTagsViewListener(TagsViewListener tagsViewListener) {
        mTagsViewListenerListener = tagsViewListener;
    }
}
