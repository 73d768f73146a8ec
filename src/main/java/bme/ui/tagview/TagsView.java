/*
 * A Material ChipGroup that shows a TaggedTextArray as chips and keeps the array and the chips in
 * step. Text is turned into tags either by splitting it with a delimiter pattern or by reading it
 * as JSON. setChips then rebuilds every child: special tags first, then regular tags, then an
 * action chip if a subclass supplies one. Single additions go through addTagView, which inserts
 * before that action chip so it stays last. Chip taps go to an optional click listener together
 * with the live tag array.
 */
package bme.ui.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZEditable;
import bme.ui.chipgroup.ActionChip;
import bme.ui.chipgroup.TagChip;
import bme.ui.view.TaggedTextArray;
import bme.ui.view.TaggedTextItem;
import bme.utils.strings.BZParser;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Iterator;
import java.util.regex.Pattern;

public class TagsView extends ChipGroup {
    public interface TagsViewClickListener {
        void onChipClick(TagChip tagChip, TaggedTextItem tag, TaggedTextArray tags);
    }

    private boolean mHasActionChip;
    /**
     * The live model. getTags hands out this same object, and setTags clears and refills it
     * instead of replacing it.
     */
    private TaggedTextArray mTags = new TaggedTextArray();
    private String mTagPattern;
    private TagsViewClickListener mTagsViewClickListener;
    /**
     * Shown ahead of the regular tags but kept out of getTags; additions appear only on the next
     * full rebuild.
     */
    private TaggedTextArray mSpecialTags = new TaggedTextArray();

    public TagsView(Context context) {
        super(context);

        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setChipSpacingHorizontalResource(R.dimen.chip_spacing_horisontal);
        setChipSpacingVerticalResource(R.dimen.chip_spacing_vertical);
    }

    public Pattern getCompiledTagPattern() {
        // The pattern string becomes the contents of a negated character class, so each of its
        // characters acts as a delimiter; for example ",;" gives "[^,;]+", which finds "a", "b"
        // and "c" in "a,b;c". A null or empty pattern falls back to BZEditable.TAGS_DELIMITER_V1.
        String delimiter = mTagPattern != null && !mTagPattern.isEmpty() ? mTagPattern : BZEditable.TAGS_DELIMITER_V1;
        String p = "[^" + delimiter + "]+";
        return Pattern.compile(p);
    }

    private void addTagView(final TaggedTextItem tag) {
        Chip chip = instaniateChip(tag);
        // When an action chip exists it is the last child, so the new chip goes just before it.
        if (mHasActionChip)
            addView(chip, getChildCount() - 1);
        else
            addView(chip);
    }

    public void addTag(String tagText) {
        TaggedTextItem tag = mTags.addTag(tagText);
        addTagView(tag);
    }

    public void addTag(TaggedTextItem tag, TaggedTextArray tags) {
        // A tag already in the array is ignored, so no duplicate chip appears.
        TaggedTextItem addedTag = mTags.findTag(tag);
        if (addedTag == null) {
            addedTag = mTags.addTag(tag, tags);
            // When addTag returns null, no chip is added; instead every existing TagChip re-reads
            // its text.
            if (addedTag != null) addTagView(addedTag);
            else for (int i = 0; i < getChildCount(); i++){
                Object view = getChildAt(i);
                if (view instanceof TagChip) ((TagChip) view).refreshText();
            }
        }
    }

    public void clearTags() {
        mTags.clear();
        setChips();
    }

    public void setTags(TaggedTextArray tags) {
        mTags.clear();
        mTags.addAll(tags);
        setChips();
    }

    public void setText(String text) {
        // A set pattern always wins, even for text that looks like JSON. Only when no pattern is
        // set is JSON detected, and other text then falls back to the default delimiter.
        if (mTagPattern != null) {
            Pattern tagPattern = getCompiledTagPattern();
            mTags.setTags(text, tagPattern);
        } else {
            if (BZParser.isJSON(text))
                mTags.setTagsFromJSON(text);
            else {
                Pattern tagPattern = getCompiledTagPattern();
                mTags.setTags(text, tagPattern);
            }
        }
        setChips();
    }

    private void setChips() {
        boolean hasTags = false;
        // Full rebuild: every child is discarded and recreated from the two arrays, which is why
        // setTags, setText and clearTags all end here.
        removeAllViews();

        Iterator<TaggedTextItem> iterator = mSpecialTags.iterator();
        while (iterator.hasNext()){
            TaggedTextItem tag = iterator.next();
            Chip chip = instaniateChip(tag);
            addView(chip);
            hasTags = true;
        }

        iterator = mTags.iterator();
        while (iterator.hasNext()) {
            TaggedTextItem tag = iterator.next();
            Chip chip = instaniateChip(tag);
            addView(chip);
            hasTags = true;
        }

        ActionChip actionChip = instaniateActionChip();
        if (actionChip != null) {
            addView(actionChip);
            // addTagView relies on this flag to keep the action chip last.
            mHasActionChip = true;
        } else
            mHasActionChip = false;

        if (!hasTags && !mHasActionChip){
            // Placeholder child so the group is never left empty
            View view = new TextView(getRootContext());
            addView(view);
        }
    }

    protected void removeTag(TaggedTextItem tag) {
        // Updates only the array; the chip for this tag stays on screen until a caller removes it
        // or the chips are rebuilt.
        mTags.remove(tag);
    }

    /**
     * Protected hook run for every chip, special ones included, so subclasses can change how chips
     * look and react.
     */
    protected void setupChip(final TagChip chip, final TaggedTextItem tag) {
        chip.setPrefixVisible(true);
        chip.setCheckable(false);
        chip.setChipIconVisible(true);
        chip.setCloseIconVisible(false);

        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the live array, not a copy, so any change it makes shows up in
                // getTags.
                if (mTagsViewClickListener != null)
                    mTagsViewClickListener.onChipClick(chip, tag, mTags);
            }
        });
    }

    private Chip instaniateChip(final TaggedTextItem tag){
        TagChip chip = new TagChip(getContext());
        chip.setTaggetTextIem(tag);
        chip.setText(tag.getText());

        // An icon id of zero or less leaves the chip without an icon.
        if (tag.getIconResourceId() > 0)
            chip.setChipIconResource(tag.getIconResourceId());

        setupChip(chip, tag);

        return chip;
    }

    protected ActionChip instaniateActionChip(){
        return null;
    }

    public void setTagPattern(String tagPattern) {
        this.mTagPattern = tagPattern;
    }

    public String getTagPattern() {
        return mTagPattern;
    }

    protected Context getRootContext(){
        return getRootView().getContext();
    }

    public TaggedTextArray getTags() {
        return mTags;
    }

    public void setTagsViewClickListener(TagsViewClickListener tagsViewClickListener) {
        this.mTagsViewClickListener = tagsViewClickListener;
    }

    public void addSpecialTag(String text, int iconId) {
        mSpecialTags.addTag(text, iconId);
    }

    public void clearSpecialTags() {mSpecialTags.clear();}
}
