/*
 * Collects lowercase keywords and reduces them to a sorted, duplicate-free comma list in which no
 * keyword contains another keyword as whole words. A checkpoint snapshot of that reduced list
 * tells whether it has changed since.
 */
package bme.service.share;

import bme.utils.strings.BZRegExp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class BZKeywords {
	private ArrayList<String> mOriginalKeywords = new ArrayList<String>();
	private ArrayList<String> mKeywords = new ArrayList<String>();
	private ArrayList<String> mMinimumKeywords = new ArrayList<String>();
	
	/**
	 * Recomputes the reduced list first, so the snapshot matches what getMinimum would return at
	 * this moment.
	 */
	public void setCheckPoint() {
		mOriginalKeywords.clear();
		getMinimum();
		for (String keyword: mMinimumKeywords) {
			mOriginalKeywords.add(keyword);
		};
	};
	
	/**
	 * Compares against the result of the last getMinimum call, so call getMinimum after adding
	 * keywords and before asking.
	 */
	public boolean isModifiedSinceCheckpoint() {
		return !mOriginalKeywords.equals(mMinimumKeywords);
	};
	
	public void addCommaList(String commalist) {
		if ((commalist == null) || (commalist.isEmpty())) {
			return;
		};
		
		// Example: " Bank, ,Card " yields "bank" and "card"; the blank middle entry is dropped.
		String keywords[] = commalist.toLowerCase(Locale.getDefault()).split(",");
		for (String keyword: keywords) {
			if (!keyword.trim().isEmpty()) {
				mKeywords.add(keyword.trim());
			};
		};
	};
	
	public void addString(String keyword) {
		mKeywords.add(keyword.toLowerCase(Locale.getDefault()).trim());
	};
	
	/**
	 * Example: the keywords "my bank", "bank" and "bank" give "bank", because "my bank" holds
	 * "bank" as a whole word and the repeated "bank" is skipped by the contains check.
	 */
	public String getMinimum() {
		mMinimumKeywords.clear();
		for (String keyword: mKeywords) {
			if ((!mMinimumKeywords.contains(keyword)) && (isKeywordMinimal(keyword))) {
				mMinimumKeywords.add(keyword);
			};
		};
		
		Collections.sort(mMinimumKeywords, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		
		return toCommaList(mMinimumKeywords);
	};
	
	private String toCommaList(ArrayList<String> strings) {
		String result = "";
		for (String string: strings) {
			if (!result.isEmpty()) {
				result += ",";
			};
			result += string;
		};
		return result;
	};
	
	/**
	 * Returns false when any other, distinct keyword, built into a pattern bounded by \b on both
	 * sides, matches anywhere inside this one.
	 */
	private boolean isKeywordMinimal(String keyword) {
		boolean result = true;
		for (String string: mKeywords) {
			if (!string.equals(keyword)) {
				String current = BZRegExp.addBoundaries(BZRegExp.preparePattern(string), 
						"\\b", "\\b").toString();
				if (keyword.matches(".*"+current+".*")) {
					result = false;
					break;
				}
			}
		}
		return result;
	};
}
