/*
 * Holds an ordered list of tag items, filled either by scanning text with a regex in setTags or by
 * parsing a JSON array of strings in setTagsFromJSON. The list is turned back into text as a
 * delimiter-joined string or as a JSON array. A second instance can be built from a scanned one
 * through addTag(item, source), which merges items that sit next to each other in the source into
 * one chained item. Neighbour lookups rely on indexOf, which matches by reference because
 * TaggedTextItem does not override equals.
 */
package bme.ui.view;

import bme.database.sqlbase.BZEditable;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class TaggedTextArray extends ArrayList<TaggedTextItem> {
	private static final long serialVersionUID = 1L;
	
	public TaggedTextArray() {
		super();
	}

	/**
	 * Returns null for the first item and for an item not in this list, since indexOf gives -1.
	 */
	public TaggedTextItem getPreviousTag(TaggedTextItem tti) {
		int pos = this.indexOf(tti);
		if (pos > 0) {
			return this.get(--pos);
		}
		else {
			return null;
		}
	}

	/**
	 * The pos >= 0 test keeps a missing item from yielding the first element.
	 */
	public TaggedTextItem getNextTag(TaggedTextItem tti) {
		int pos = this.indexOf(tti);
		if ((pos >= 0) && (pos < (this.size() - 1))) {
			return this.get(++pos);
		}
		else {
			return null;
		}
	}
	
	public TaggedTextItem getLastTag() {
		return (this.size() > 0) ? this.get(this.size() - 1 ) : null;
	}

	@Override
	public String toString() {
		return this.toDelimitedString(BZEditable.TAGS_DELIMITER_V1);
	}
	
	/**
	 * Striked items are skipped and the delimiter goes only between kept items, so a, b (striked),
	 * c with ", " gives "a, c".
	 */
	public String toDelimitedString(final String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (TaggedTextItem taggedTextItem : this) {
			if (!taggedTextItem.getStriked()) {
		        if (sb.length() > 0) {
			        sb.append(delimiter);
		        }
		        sb.append(taggedTextItem.getText());
			}
		}
		return sb.toString();
	}
	
	public String toString(final String delimiter) {
		return (delimiter != null) ? this.toDelimitedString(delimiter) : this.toJSON();
	}

	/**
	 * Unlike the delimited form, striked items are included; an empty list yields "" rather than
	 * "[]".
	 */
	public String toJSON() {
		String res = "";
		if (this.size() > 0) {
			JSONArray jArray = new JSONArray();
			for (TaggedTextItem taggedTextItem : this) {
			    jArray.put(taggedTextItem.getText());
			}
			res = jArray.toString();
		}
		return res;
	}
	
	/**
	 * The list is cleared first, so malformed JSON leaves it empty; restored items get an empty
	 * prefix and zero positions.
	 */
	public void setTagsFromJSON(final String tagsStr) {
		this.clear();
		JSONArray jArray = null;
		try {
			jArray = new JSONArray(tagsStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jArray != null) {
			for (int i=0; i < jArray.length(); i++) {
				try {
					this.add(new TaggedTextItem("", jArray.getString(i), 0, 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each match becomes one item; its prefix is the text since the previous match, and the first
	 * match gets none. For "a, b; c" with \w+ the items are a (0-1, ""), b (3-4, ", ") and c (6-7,
	 * "; ").
	 */
	public void setTags(final String text, final Pattern pattern) {
		this.clear();
		
		final Matcher tagSearcher = pattern.matcher(text);
		String tagText;
		int tagStart, tagEnd, tagStartPos = 0;
		String tagPrefix;
		
	    while (tagSearcher.find()) {
	    	tagStart = tagSearcher.start();
	    	tagEnd = tagSearcher.end();
	    	tagText = tagSearcher.group();
	    	tagPrefix = "";
	    	if (tagStartPos > 0) {
	    		tagPrefix = text.subSequence(tagStartPos, tagStart).toString();
	    	}
	    	this.add(new TaggedTextItem(tagPrefix, tagText, tagStart, tagEnd));
	    	tagStartPos = tagEnd;
	    }
	}
	
	/**
	 * Out-of-range indexes yield null, including -2 and 0 from addTag when the item is missing
	 * from the source.
	 */
	public TaggedTextItem getTag(final int index) {
		TaggedTextItem tagItem = null;
		if ((index >= 0) && (index < this.size())) {
			tagItem = this.get(index);
		}
		return tagItem;
	}
	
	/**
	 * A top-level text match wins; otherwise each item's nested parts are searched, and the result
	 * stays null if nothing matches.
	 */
	public TaggedTextItem findTag(final TaggedTextItem tagItem) {
		TaggedTextItem tti = null;
		for (TaggedTextItem item: this) {
			if (item.equalsByText(tagItem)) {
				tti = item;
				break;
			}
			else {
				tti = item.findNestedTag(tagItem);
				if ((tti != null) && tti.equalsByText(tagItem)) {
					break;
				}
			}
		}
		return tti;
	}
	
	/**
	 * tagsArray is the scanned source that tagItem came from. Its neighbours there are compared by
	 * text with the ends of this list's last chain: a matching left neighbour appends the tag, and
	 * a matching right neighbour prepends it, and either merge returns null. With source a, b, c,
	 * adding a then b gives one item "a b". Otherwise a copy is added and returned.
	 */
	public TaggedTextItem addTag(final TaggedTextItem tagItem, final TaggedTextArray tagsArray) {
		boolean skipAdding = false;
		TaggedTextItem ttiAdded = null;
		
		// вложенные тэги должны добавляться только единой цепочкой. поэтому вначале проверяем на принадлежность к цепочке.

		int index = tagsArray.indexOf(tagItem);
		TaggedTextItem leftTagItem = tagsArray.getTag(index - 1);
		TaggedTextItem rightTagItem = tagsArray.getTag(index + 1);
		TaggedTextItem lastTagItem = this.getLastTag();

		if (lastTagItem != null) {
			TaggedTextItem leftTagNested = lastTagItem.getLeftNestedTag();
			TaggedTextItem rightTagNested = lastTagItem.getRightNestedTag();
			if (rightTagNested.equalsByText(leftTagItem)) {
				skipAdding = true;
				lastTagItem.concatAfter(tagItem);
			}
			else if (leftTagNested.equalsByText(rightTagItem)){
				skipAdding = true;
				lastTagItem.concatBefore(tagItem);
			}
		}
		
		// добавляем в набор тэгов.
		
		if (!skipAdding) {
			ttiAdded = new TaggedTextItem(tagItem.getPrefix(), tagItem.getText(), tagItem.getStart(), tagItem.getEnd());
			this.add(ttiAdded);
		}
		else {
			ttiAdded = null;
		}
		
		return ttiAdded;
	}
	
	public TaggedTextItem addTag(final String tagText) {
		TaggedTextItem tagItem = new TaggedTextItem("", tagText, 0, 0);
		this.add(tagItem);
		return tagItem;
	}

	public TaggedTextItem addTag(final String tagText, final int iconResourceId) {
		TaggedTextItem tagItem = new TaggedTextItem("", tagText, 0, 0);
		tagItem.setIconResourceId(iconResourceId);
		this.add(tagItem);
		return tagItem;
	}
	
}
