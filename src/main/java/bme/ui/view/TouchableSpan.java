/*
 * Clickable span that also receives raw touches with their text offset; the empty updateDrawState
 * leaves the text unstyled.
 */
package bme.ui.view;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchableSpan extends ClickableSpan {
	
	public abstract boolean onTouch(View widget, Spannable buffer,
									MotionEvent event, int offset);

	@Override 
	public void updateDrawState(TextPaint ds) {
	}
}
