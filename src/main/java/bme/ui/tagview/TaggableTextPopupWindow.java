/*
 * Shows a popup for picking tags out of a piece of source text. The source text is split into
 * chips, and tapping a chip copies its tag into an editable tag list. The done button reports that
 * list to the listener and closes the popup, while the clear button empties the list and leaves
 * the popup open. The setters only store values, and setupContentView copies them into the views,
 * so the setters must be called before the content view is built.
 */
package bme.ui.tagview;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.database.contentobjects.ShortMessages;
import bme.ui.chipgroup.TagChip;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.utils.android.BZTheme;

public class TaggableTextPopupWindow extends BasePopupWindow {
    private TaggedTextArray mTags = null;
    private int mEditDialogTitleId;
    private String mEditDialogMessageText = null;
    private String mSourceText = null;

    private TaggableTextPopupWindowListener mTaggableTextPopupWindowListener;

    @Override
    protected void setupContentView(Context context, View layout) {
        super.setupContentView(context, layout);
        // Declared final so the three listeners below can share it; it holds the list the user
        // edits and the one handed back on done.
        final EditableTagsView tagsView = layout.findViewById(R.id.editableTags);
        tagsView.setTags(mTags);
        tagsView.setEditDialogTitleId(mEditDialogTitleId);
        tagsView.setEditDialogMessageText(mEditDialogMessageText);

        TagsView sourceTagsView = layout.findViewById(R.id.sourceTags);
        // The pattern must be set before setText, because TagsView.setText takes the JSON route
        // only when no pattern is set; with a pattern set, the text is always split by it.
        sourceTagsView.setTagPattern(ShortMessages.TAG_PATTERN);
        sourceTagsView.setText(mSourceText);
        sourceTagsView.setTagsViewClickListener(new TagsView.TagsViewClickListener() {
            @Override
            public void onChipClick(TagChip tagChip, TaggedTextItem tag, TaggedTextArray tags) {
                // Passes the tapped tag along with the source view's whole array, which the
                // editable view's addTag receives with it.
                tagsView.addTag(tag, tags);
            }
        });

        ImageButton clearSelectionBN = layout.findViewById(R.id.bn_clear_selection);
        BZTheme.setImage(clearSelectionBN, context, R.attr.ic_action_radio_button_unchecked,
                R.drawable.ic_action_radio_button_unchecked);
        clearSelectionBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsView.clearTags();
            }
        });

        ImageButton doneAllBN = layout.findViewById(R.id.bn_done);
        BZTheme.setImage(doneAllBN, context, R.attr.ic_action_action_done_all,
                R.drawable.ic_action_action_done_all);
        doneAllBN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the popup is dismissed whether or not anyone receives
                // the tags.
                if (mTaggableTextPopupWindowListener != null)
                    mTaggableTextPopupWindowListener.onReady(tagsView.getTags());
                dismiss();
            }
        });
    }

    public void setTags(TaggedTextArray tags) { this.mTags = tags; }
    public void setEditDialogTitleId(int editDialogTitleId) { mEditDialogTitleId = editDialogTitleId; }
    public void setEditDialogMessageText(String editDialogMessageText) { mEditDialogMessageText = editDialogMessageText; }
    public void setSourceText(String sourceText) { mSourceText = sourceText; }

    public void setTaggableTextPopupWindowListener(TaggableTextPopupWindowListener mTaggableTextPopupWindowListener) {
        this.mTaggableTextPopupWindowListener = mTaggableTextPopupWindowListener;
    }

    interface TaggableTextPopupWindowListener {
        void onReady(TaggedTextArray tags);
    }
}
