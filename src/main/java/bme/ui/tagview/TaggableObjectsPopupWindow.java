/*
 * A searchable object popup that also holds an EditableTagsView for building a tag selection. The
 * setters only store the tags, pattern and dialog texts, and setupContentView copies them into the
 * tags view when the content is inflated, so they must be called before showPopup. Tapping a tag
 * in the object list adds it to the editor. The clear button empties the editor. The done button
 * reports the editor's tags to the listener and then dismisses the window.
 */
package bme.ui.tagview;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.ui.chipgroup.TagChip;
import bme.ui.objectview.SearchableObjectsPopupWindow;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.utils.android.BZTheme;

public class TaggableObjectsPopupWindow extends SearchableObjectsPopupWindow {
    private TaggedTextArray mTags;
    private String mTagPattern;
    private TaggableObjectsPopupWindowListener mTaggableObjectsPopupWindowListener;
    private int mEditDialogTitleId;
    private String mEditDialogMessageText;

    @Override
    protected void setupContentView(Context context, View contentView) {
        // Runs the base setup first so the caption and search content are ready before the tag
        // views are wired.
        super.setupContentView(context, contentView);

        // The layout from getContentResource must contain an EditableTagsView with id editableTags
        // and the two image buttons used below.
        final EditableTagsView tagsView = (EditableTagsView) contentView.findViewById(R.id.editableTags);
        tagsView.setTags(mTags);
        tagsView.setTagPattern(mTagPattern);
        tagsView.setEditDialogTitleId(mEditDialogTitleId);
        tagsView.setEditDialogMessageText(mEditDialogMessageText);

        getAdapter().setOnTagClickListener(new TagsView.TagsViewClickListener() {
            @Override
            public void onChipClick(TagChip chip, TaggedTextItem tag, TaggedTextArray tags) {
                // Adds the tag tapped in the list to the editor, passing along the tapped chip's
                // tag array.
                tagsView.addTag(tag, tags);
            }
        });

        ImageButton clearSelection = (ImageButton) contentView.findViewById(R.id.bn_clear_selection);
        BZTheme.setImage(clearSelection, context, R.attr.ic_action_radio_button_unchecked, R.drawable.ic_action_radio_button_unchecked);
        clearSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsView.clearTags();
            }
        });

        ImageButton done = (ImageButton) contentView.findViewById(R.id.bn_done);
        BZTheme.setImage(done, context, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the tags currently in the editor, not the array passed to setTags. The
                // window is dismissed even when no listener is set.
                if (mTaggableObjectsPopupWindowListener != null) {
                    mTaggableObjectsPopupWindowListener.onReady(tagsView.getTags());
                }
                dismiss();
            }
        });
    }

    public void setTags(TaggedTextArray tags, String tagPattern) {
        mTags = tags;
        mTagPattern = tagPattern;
    }

    @Override
    protected int getContentResource() {
        return R.layout.spinner_objects_view_taggable;
    }

    @Override
    protected boolean isKeyboardVisibleOnStartWindow() {
        // Reports false to the base window's hook, so the keyboard is not requested when this
        // window first appears.
        return false;
    }

    public void setTaggableObjectsPopupWindowListener(TaggableObjectsPopupWindowListener taggableObjectsPopupWindowListener) {
        mTaggableObjectsPopupWindowListener = taggableObjectsPopupWindowListener;
    }

    interface TaggableObjectsPopupWindowListener {
        void onReady(TaggedTextArray tags);
    }

    public void setEditDialogTitleId(int editDialogTitleId) {
        mEditDialogTitleId = editDialogTitleId;
    }

    public void setEditDialogMessageText(String editDialogMessageText) {
        mEditDialogMessageText = editDialogMessageText;
    }
}
