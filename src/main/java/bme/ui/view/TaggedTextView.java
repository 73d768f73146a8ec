/*
 * Shows text split into tags. A regex built from separator characters cuts the text into runs;
 * each run gets a clickable span and a rounded-background span, and a TaggedTextItem with its
 * offsets is kept in mTags. Touches reach the spans through the shared TouchLinkMovementMethod.
 * TaggedClickableSpan asks the listener which TagState applies, toggles the pressed and struck
 * flags on the background span, and copies the struck flag back into mTags. Tags can also be added
 * or dropped one at a time, and refreshTaggedText rebuilds the spans from the stored items.
 */
package bme.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZTheme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaggedTextView extends AppCompatTextView {

	private TaggedTextViewListener mTaggedTextViewListener;
	/**
	 * Base colour of tag backgrounds; when drawing, its RGB is kept and its alpha is replaced by
	 * one of the two alpha fields below.
	 */
	private int mTagBackgroundColor;
	private int mTagBackgroundNormalAlpha;
	private int mTagBackgroundPressedAlpha;
	/**
	 * Characters that separate tags; null or empty means a comma.
	 */
	private String mTagPattern;
	/**
	 * One item per tag in text order, with offsets into the displayed text; rebuilt by
	 * setTaggedText and grown or shrunk by addTag and removeLastTag.
	 */
	private TaggedTextArray mTags;

	public TaggedTextView(Context context) {
        super(context);
        initialize(context);
    }

    public TaggedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
	}

	public TaggedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// If measuring throws ArrayIndexOutOfBoundsException, the text is replaced by its plain
		// string, which drops every span, and measuring runs once more; a second failure
		// propagates.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch(ArrayIndexOutOfBoundsException e) {
			setText(this.getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
    @Override
	public void setGravity(int gravity) {
		// Same recovery as in onMeasure: drop the spans and retry once.
		try {
			super.setGravity(gravity);
		} catch(ArrayIndexOutOfBoundsException e) {
			setText(this.getText().toString());
			super.setGravity(gravity);
		}
	}
    
    @Override
    public void setText(CharSequence text, BufferType type) {
    	// On failure the text is set again as a plain String, which drops the spans; the items in
    	// mTags are left as they were.
    	try {
    		super.setText(text, type);
    	} catch(ArrayIndexOutOfBoundsException e) {
    		setText(text.toString());
    	}
    }

    protected Context getRootContext() {
    	return getRootView().getContext();
    }
    
    /**
     * Reads two alpha levels from theme attributes and the tag colour from resources; every
     * constructor calls this after super, so mTags exists before any tag method runs.
     */
    private void initialize(Context context) {
		Resources.Theme theme = context.getTheme();
		mTagBackgroundNormalAlpha = BZTheme.getValue(theme, R.attr.alpha_button_normal, 50);
		mTagBackgroundPressedAlpha = BZTheme.getValue(theme, R.attr.alpha_button_pressed, 100);
		mTagBackgroundColor = getRootContext().getResources().getColor(R.color.editor_text_tag_background);
        mTags = new TaggedTextArray();
    }

	public int getTagBackgroundColor() {
		return mTagBackgroundColor;
	}
	
	public void setTagBackgroundColor(int tagBackgroundColor) {
		this.mTagBackgroundColor = tagBackgroundColor;
	}

	public Pattern getCompiledTagPattern() {
		// The separators go inside a negated character class, so each match is a maximal run of
		// non-separator characters: with the default, "a, b" gives "a" at 0..1 and " b" at 2..4.
		// The value must list characters, not a full regex; ] or ^ change the class.
		String pattern = mTagPattern != null && mTagPattern.isEmpty() == false ? mTagPattern : ","; //default
		return Pattern.compile("[^" + pattern + "]+");
	}

	protected Spannable createSpannableText(String text)
	{
		// Covers the whole string with the same two span types that setTaggedText puts on each
		// tag.
		int length = text.length();
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new TaggedClickableSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RoundedBackgroundSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;		
	}
	
    public void setTaggedText(CharSequence text) {
		
		Spannable spannable = new SpannableString(text);
		// Old items are discarded; each match becomes an item whose separator is the text since
		// the previous match ended. The first separator is always empty, even after leading
		// separators: ",a,,b" gives "a" with "" and "b" with ",,".
		mTags.clear();
		
        Pattern tagizeRegexp = getCompiledTagPattern();
				
        Matcher matcher = tagizeRegexp.matcher(spannable);
        int lastIndex  = 0;
        
        while ( matcher.find() ) {
        	int start = matcher.start();
        	int end = matcher.end();
			String separ = lastIndex > 0 ? text.subSequence(lastIndex, start).toString() : "";
        	TaggedTextItem tag = new TaggedTextItem(separ, matcher.group(), start, end);
        	mTags.add(tag);        	
        	spannable.setSpan(new TaggedClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	spannable.setSpan(new RoundedBackgroundSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        	
        	lastIndex = end;
        }
                        
        // Without this movement method the TouchableSpans receive no touch events.
        this.setMovementMethod(TouchLinkMovementMethod.getMovementMethodInstance());
        // If setting the spanned text throws, plain text is shown instead, while mTags still holds
        // the items found.
        try {
        	this.setText(spannable);
        } catch(Exception e) {
        	this.setText(text);
        }
    }

    public void refreshTaggedText() {
    	// The text comes from mTags.toString() and each item's stored offsets are reused as they
    	// are; an item whose range runs past that text gets no spans.
    	Spannable spannable = new SpannableString(mTags.toString());
    	int strLength = spannable.length();
    	for (TaggedTextItem tag : mTags) {
    		int start = tag.getStart();
    		int end = tag.getEnd();
    		if (start < strLength && end <= strLength) {
				spannable.setSpan(new TaggedClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				RoundedBackgroundSpan bgSpan = new RoundedBackgroundSpan();
				spannable.setSpan(bgSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The flags are restored without invalidating, because setText below redraws the
				// view.
				bgSpan.setPressed(tag.getPressed(),false);
				bgSpan.setStriked(tag.getStriked(),false);
			}
    	}
        this.setMovementMethod(TouchLinkMovementMethod.getMovementMethodInstance());
    	this.setText(spannable);
    }
    
	public void addTag(String separator, String string) {
		// An empty view ignores the separator, so the first tag starts at offset 0.
		if (getText().length() == 0) {
			separator = "";
		}
		// Offsets are taken before the text grows: with text "ab", separator "," and string "cd",
		// the tag gets 3..5 and the text becomes "ab,cd".
		int start = getText().length() + separator.length();
		int end = start + string.length();
		Spannable tag = createSpannableText(string);
		setText(TextUtils.concat(getText(), separator, tag));
		TaggedTextItem tagItem = new TaggedTextItem(separator, string, start, end);
		mTags.add(tagItem); 
    }

    public void removeLastTag() {
		// With no tags nothing happens. With one tag, the text and the list are emptied. Otherwise
		// the text is cut at the end of the tag before the last, which drops the last tag with its
		// separator, and the last item is removed.
		int index = mTags.size() - 1;
		if (index >= 0) {
			int prevIndex = index - 1;
			if (prevIndex >= 0) {
				TaggedTextItem tag = mTags.get(prevIndex);
				CharSequence oldText = this.getText();
				if (tag.getEnd() < oldText.length()) {
					this.setText(oldText.subSequence(0, tag.getEnd()));
				} else {
					tag.getText();
					tag.getEnd();
				}
				mTags.remove(index);
			} else {
				setText("");
				mTags.clear();
			}
		}    	
    }

	public TaggedTextViewListener getTaggedTextViewListenner() {
		return mTaggedTextViewListener;
	}

	public void setTaggedTextViewListener(TaggedTextViewListener taggedTextViewListenner) {
		this.mTaggedTextViewListener = taggedTextViewListenner;
	}

	public String getTagPattern() {
		return mTagPattern;
	}

	public void setTagPattern(String tagPattern) {
		this.mTagPattern = tagPattern;
	}

	public TaggedTextArray getTags() {
		return mTags;
	}

	/**
	 * Runs the tag pattern over the previous item's text and keeps the last match, shifted by that
	 * item's start. Returns null when there is no previous item or no match.
	 */
	public TaggedTextItem getPreviousTagEndTag(TaggedTextItem curtag) {
		TaggedTextItem result = null;
		TaggedTextItem prev = mTags.getPreviousTag(curtag);
		if (prev != null) {			
			Pattern tagizeRegexp = getCompiledTagPattern();
	        Matcher matcher = tagizeRegexp.matcher(prev.getText());
	        while (matcher.find()) {
				result = new TaggedTextItem("", matcher.group(), prev.getStart() + matcher.start(), prev.getStart() + matcher.end());
	        }
		}
		return result;
	}

	public TaggedTextItem getPreviousTag(TaggedTextItem curtag) {
		return mTags.getPreviousTag(curtag);
	}

	/**
	 * Works like getPreviousTagEndTag, but takes the first match inside the next item's text,
	 * shifted by its start, or null.
	 */
	public TaggedTextItem getNextTagStartTag(TaggedTextItem curtag) {
		TaggedTextItem result = null;
		curtag = mTags.getNextTag(curtag);
		if (curtag != null) {			
			Pattern tagizeRegexp = getCompiledTagPattern();
	        Matcher matcher = tagizeRegexp.matcher(curtag.getText());
	        if (matcher.find()) {
				result = new TaggedTextItem("", matcher.group(0), curtag.getStart() + matcher.start(0), curtag.getStart() + matcher.end(0));
	        }
		}
		return result;
	}

	public TaggedTextItem getNextTag(TaggedTextItem curtag) {
		return mTags.getNextTag(curtag);
	}
	
	public TaggedTextItem getLastTag() {
		return mTags.getLastTag();
	}
	
	/**
	 * Finds the item whose start equals the span's start in the current text and copies the span's
	 * struck flag into it; the text must be a Spannable.
	 */
	public void setTagState(RoundedBackgroundSpan span) {
		int start = ((Spannable)getText()).getSpanStart(span);
		TaggedTextItem tagItem = mTags.getTag(start);
		if (tagItem != null) {
			tagItem.setStriked(span.getStriked());
		}
	}

    /**
     * Inner rather than static, so it reads the outer view's listener and tags.
     */
    public class TaggedClickableSpan extends TouchableSpan {
    	public CharSequence getSpanString(Spannable widget) {
    		return getSpanString(widget, this);
    	}

    	public CharSequence getSpanString(Spannable widget, TaggedClickableSpan span) {
    		int start = widget.getSpanStart(span);
    		int end = widget.getSpanEnd(span);
    		return widget.subSequence(start, end);
    	}

    	@Override 
    	public void onClick(View widget) { 
			// Without a listener a click does nothing; the tag is looked up by the span's start
			// offset.
			if (mTaggedTextViewListener != null) {
				AppCompatTextView txt = (AppCompatTextView)widget;
				int start = ((Spannable)txt.getText()).getSpanStart(this);
				TaggedTextItem tag = mTags.getTag(start);
				mTaggedTextViewListener.onTagClick(widget, tag);
			}
	    } 

    	/**
    	 * Clears the pressed look on every background span, so only the newly pressed tag looks
    	 * pressed.
    	 */
    	private void setAllSpansUnpressed(Spannable buffer) {
			RoundedBackgroundSpan[] spans = buffer.getSpans(0, buffer.length(), RoundedBackgroundSpan.class);
			for (RoundedBackgroundSpan span : spans) {
				if (span.getPressed()) {
					span.setPressed(false, true);
				}
			}    		
    	}
    	
		@Override
		public boolean onTouch(View widget, Spannable buffer, MotionEvent event, int offset) {
			// The listener decides on each touch; NONE, or no listener at all, returns false, so
			// the span does not take the event.
			TagState tagState = mTaggedTextViewListener != null ? mTaggedTextViewListener.getSupportedTagState(widget, buffer, event, offset) : TagState.NONE;
			if (tagState != TagState.NONE) {
				// Only background spans covering the touched offset react. Down presses the span
				// and up releases it; for STRIKABLE only, up also toggles the strike and saves it
				// to the item. The result is true only for STRIKABLE and false for other actions.
				RoundedBackgroundSpan[] spans = buffer.getSpans(offset, offset, RoundedBackgroundSpan.class);
				boolean res = false;
				for (RoundedBackgroundSpan span : spans) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							setAllSpansUnpressed(buffer);
							span.setPressed(true, true);
							if (tagState == TagState.STRIKABLE) {
								res = true;
							}
							break;
						case MotionEvent.ACTION_UP:
							span.setPressed(false, true);
							if (tagState == TagState.STRIKABLE) {
								span.togleStriked(true);
								setTagState(span);
								res = true;
							}
							break;									
					}
				}	
				return res;
			}
			return false;
		}									
    }
    
	/**
	 * Draws its text on a rounded rectangle in the tag colour, with the alpha chosen by the
	 * pressed flag; as a non-static class, its invalidate() redraws the outer view.
	 */
	public class RoundedBackgroundSpan extends ReplacementSpan {
		private boolean mPressed = false;
		private boolean mStriked = false;
		
		RoundedBackgroundSpan() {
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,
				Paint.FontMetricsInt fm) {
			// Width is just the measured text and fm is left untouched, so a tag keeps the line
			// height of plain text.
			return Math.round(paint.measureText(text, start, end));
		}

		private int applyAlpha(int color, int alpha) {
			// Keeps the RGB and swaps the alpha: 0xFF336699 with alpha 50 gives argb(50, 0x33,
			// 0x66, 0x99).
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		}
		
		private int getBackgoundColor() {
			return mPressed ? applyAlpha(mTagBackgroundColor, mTagBackgroundPressedAlpha) : applyAlpha(mTagBackgroundColor, mTagBackgroundNormalAlpha);
		}
		
		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {
			
			int width = getSize(paint, text, start, end, paint.getFontMetricsInt());
			// The rectangle is inset 2 px from the top and bottom of the line and drawn with 10 px
			// corner radii.
			RectF rect = new RectF(x, top+2, x + width, bottom-2);
			
			paint.setColor(getBackgoundColor());
			canvas.drawRoundRect(rect, 10, 10, paint);

			// Text is drawn in the view's current text colour and struck through when the flag is
			// set.
			paint.setColor(getCurrentTextColor());
			paint.setStrikeThruText(mStriked);
			canvas.drawText(text, start, end, x, y, paint);
		}

		/**
		 * With doInvalidate false, the flag changes without a redraw, as refreshTaggedText needs
		 * before its own setText.
		 */
		public void setPressed(boolean pressed, boolean doInvalidate) {
			mPressed = pressed;
			if (doInvalidate) {
				invalidate();
			}
		}

		public boolean getPressed() {
			return mPressed;
		}

		public void setStriked(boolean striked, boolean doInvalidate) {
			mStriked = striked;
			if (doInvalidate) {
				invalidate();
			}
		}

		public boolean getStriked() {
			return mStriked;
		}

		public void togleStriked(boolean doInvalidate) {
			mStriked = !mStriked; 
			if (doInvalidate) {
				invalidate();
			}
		}
	}
	
	/**
	 * getSupportedTagState is asked on each touch of a tag, and onTagClick on each release over
	 * one.
	 */
	public interface TaggedTextViewListener {
		TagState getSupportedTagState(View widget, Spannable buffer, MotionEvent event, int offset);
		void onTagClick(View widget, TaggedTextItem tag);
	}
	
	public enum TagState {
		/**
		 * NONE ignores touches, PRESSABLE shows only the press, and STRIKABLE also toggles
		 * strike-through on release.
		 */
		NONE, PRESSABLE, STRIKABLE
	}
	
}
