/*
 * Represents one tag: its text, the separator text that preceded it in the scanned source, its
 * offsets, display flags and an icon id. When tags merge into a chain, concatAfter and
 * concatBefore grow the text and record the joined parts in two nested lists. The last entries of
 * those lists give the chain's current ends to getRightNestedTag and getLeftNestedTag. Items are
 * compared only by text.
 */
package bme.ui.view;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaggedTextItem {
	private String mPrefix;
	private String mText;
	private int mStart, mEnd;
	/**
	 * Both lists stay null until the first concat, which seeds the opposite list with a copy of
	 * this item as it was.
	 */
	ArrayList<TaggedTextItem> mNestedTagsBefore,mNestedTagsAfter;
	boolean mPressed, mStriked;
	private int mIconResourceId;
	
	TaggedTextItem(final String prefix, final String text, final int start, final int end) {
		mPrefix = prefix;
		mText = text;
		mStart = start;
		mEnd = end;
	}
	
	public String getText() {
		return mText;
	}
	/**
	 * The end follows the new length from the unchanged start, e.g. start 3 with "abc" gives 6.
	 */
	public void setTag(String mText) {
		this.mText = mText;
        this.mEnd = this.mStart + mText.length();
	}
	public int getStart() {
		return mStart;
	}
	public int getEnd() {
		return mEnd;
	}
	
	public boolean getPressed() {
		return mPressed;
	}
	public void setPressed(boolean mPressed) {
		this.mPressed = mPressed;
	}
	
	public boolean getStriked() {
		return mStriked;
	}
	public void setStriked(boolean mStriked) {
		this.mStriked = mStriked;
	}
	
	public String getPrefix() {
		return mPrefix;
	}
	public void setPrefix(String mPrefix) {
		this.mPrefix = mPrefix;
	}

	/**
	 * Returns the first regex match in the text, or the whole text if none.
	 */
	public String getStartPart(final Pattern pattern) {
		String textPart = null;
		final Matcher tagSearcher = pattern.matcher(mText);
	    while (tagSearcher.find()) {
	    	textPart = tagSearcher.group();
	    	break;
	    }
		if (textPart == null) {
			textPart = mText;
		}
		return textPart;
	}
	
	/**
	 * Keeps the last match because the loop runs through all of them.
	 */
	public String getEndPart(final Pattern pattern) {
		String textPart = null;
		final Matcher tagSearcher = pattern.matcher(mText);
	    while (tagSearcher.find()) {
	    	textPart = tagSearcher.group();
	    }
		if (textPart == null) {
			textPart = mText;
		}
		return textPart;
	}
	
	/**
	 * Either side or either text being null gives false, so two null texts are not equal.
	 */
	public boolean equalsByText(final TaggedTextItem tti) {
		if (tti == null) return false;
		if (this.mText == null) return false;
		final String text = tti.getText();
		if (text == null) return false;
		return this.mText.equals(text);
	}
	
	/**
	 * Appends item's prefix and text, so "a" plus "b" with prefix " " becomes "a b"; the seeded
	 * copy keeps the left end at the original text.
	 */
	public void concatAfter(final TaggedTextItem item) {
		if (this.mNestedTagsBefore == null) {
			TaggedTextItem tti = new TaggedTextItem(this.mPrefix, this.mText, this.mStart, this.mEnd);
			this.mNestedTagsBefore = new ArrayList<TaggedTextItem>();
			this.mNestedTagsBefore.add(tti);
		}
		if (this.mNestedTagsAfter == null) {
			this.mNestedTagsAfter = new ArrayList<TaggedTextItem>();
		}
		this.mNestedTagsAfter.add(item);
		if (this.mText == null) this.mText = "";
		this.mText = this.mText.concat(item.getPrefix()).concat(item.getText());
	}
	
	/**
	 * The separator is this item's own prefix, not the new item's; neither concat changes prefix,
	 * start or end.
	 */
	public void concatBefore(final TaggedTextItem item) {
		if (this.mNestedTagsAfter == null) {
			TaggedTextItem tti = new TaggedTextItem(this.mPrefix, this.mText, this.mStart, this.mEnd);
			this.mNestedTagsAfter = new ArrayList<TaggedTextItem>();
			this.mNestedTagsAfter.add(tti);
		}
		if (this.mNestedTagsBefore == null) {
			this.mNestedTagsBefore = new ArrayList<TaggedTextItem>();
		}
		this.mNestedTagsBefore.add(item);
		if (this.mText == null) this.mText = "";
		this.mText = item.getText().concat(this.mPrefix).concat(this.mText);
	}

	private TaggedTextItem getLastItem(final ArrayList<TaggedTextItem> nestedTags) {
		return ((nestedTags != null) && (nestedTags.size() > 0)) ? nestedTags.get(nestedTags.size() - 1 ) : null;
	}
	
	/**
	 * Gives the most recently prepended part, or this item when nothing is recorded.
	 */
	public TaggedTextItem getLeftNestedTag() {
		TaggedTextItem item = this.getLastItem(this.mNestedTagsBefore);
		return ((item == null) ? this : item);
	}
	
	public TaggedTextItem getRightNestedTag() {
		TaggedTextItem item = this.getLastItem(this.mNestedTagsAfter);
		return ((item == null) ? this : item);
	}
	
	private TaggedTextItem findNestedTag(final ArrayList<TaggedTextItem> nestedTags, final TaggedTextItem tti) {
		if (nestedTags != null) {
			for (TaggedTextItem item: nestedTags) {
				if (item.equalsByText(tti)) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * The after list is searched before the before list.
	 */
	public TaggedTextItem findNestedTag(final TaggedTextItem tti) {
		TaggedTextItem tag = (this.mNestedTagsAfter != null) ? this.findNestedTag(this.mNestedTagsAfter, tti) : null;
		if (tag == null) {
			tag = (this.mNestedTagsBefore != null) ? this.findNestedTag(this.mNestedTagsBefore, tti) : null;
		}
		return tag;
	}
	
	public void setIconResourceId(int iconResourceId) {
		mIconResourceId = iconResourceId;
	}
	
	public int getIconResourceId() {
		return mIconResourceId;
	}
	
}
