/*
 * Shows a message as a taggable row. The tags view gets the sender address as a special tag with a
 * phone icon, and the body as text using ShortMessages.TAG_PATTERN as its tag pattern. Chip clicks
 * are forwarded to the adapter's tag click listener.
 */
package bme.database.contentobjects;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.ui.chipgroup.TagChip;
import bme.ui.flexibleadapter.BZTaggableViewHolder;
import bme.ui.tagview.TagsView;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.utils.android.BZTheme;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class TaggableShortMessage extends ShortMessage {

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new TaggableViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        TaggableViewHolder vh = (TaggableViewHolder)holder;
        Context contex = holder.itemView.getContext();
        // Holders are recycled, so earlier special tags are cleared before this message's address
        // is added.
        vh.mTags.clearSpecialTags();
        vh.mTags.addSpecialTag(getAddress(), BZTheme.getResourceId(contex, R.attr.ic_action_phone_android, R.drawable.ic_action_phone_android));
        vh.mTags.setTagPattern(ShortMessages.TAG_PATTERN);
        // mName holds the message body, because the name field maps to the body column.
        vh.mTags.setText(mName);
        vh.mTags.setTagsViewClickListener(new TagsView.TagsViewClickListener() {
            @Override
            public void onChipClick(TagChip tagChip, TaggedTextItem tag, TaggedTextArray tags) {
                // The listener is read at click time, and the adapter must be a BZFlexibleAdapter;
                // with no listener set, the click does nothing.
                TagsView.TagsViewClickListener tagsViewClickListener = ((BZFlexibleAdapter)adapter).getOnTagClickListener();
                if(tagsViewClickListener!=null){
                    tagsViewClickListener.onChipClick(tagChip, tag, tags);
                }
            }
        });
    }

    static class TaggableViewHolder extends BZTaggableViewHolder {
        public TaggableViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter,true);
        }
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_named_taggable_object;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.flex_item_simple;
    }

}
