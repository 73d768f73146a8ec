/*
 * Sends touches over TouchableSpans to their onTouch and onClick, then hands the event to the
 * standard Touch scrolling handler. isTagEvent decides whether a touch really lands on a tag and
 * stores that in mTagEvent. onTouchEvent acts only while that flag is set and resets it to true
 * after every event, so an event that isTagEvent did not check is handled as a tag event. Every
 * caller of getMovementMethodInstance gets the same instance, so they also share the flag.
 */
package bme.ui.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.view.MotionEvent;
import android.widget.TextView;

public class TouchLinkMovementMethod extends LinkMovementMethod {
	boolean mTagEvent = true;
	
	TouchLinkMovementMethod() {
	}
	
	public boolean isTagEvent(TextView widget,Spannable buffer, MotionEvent event) {
    	mTagEvent = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN || 
            	action == MotionEvent.ACTION_OUTSIDE) {
            int x = (int) event.getX();
            int y = (int) event.getY();
 
            // Screen coordinates become layout coordinates: padding is removed and scroll is
            // added.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
 
            x += widget.getScrollX();
            y += widget.getScrollY();
 
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
 
            TouchableSpan[] link = buffer.getSpans(off, off, TouchableSpan.class);
 
            // If no span covers the offset, mTagEvent stays false.
            if (link.length != 0) {
                int len = link.length;
                if (len > 0) {
                	TouchableSpan clickLink = link[0];
                 	final int start = buffer.getSpanStart(clickLink);
                 	final int end = buffer.getSpanEnd(clickLink);
                 	
                 	/* Word with less than 3 symbols are possible to have several tags.
                 	 * For check if we are on "real" tag (and not on whitespace) we should
                 	 * compare X with position of link end
                 	 */
                 	float posX = layout.getPrimaryHorizontal(end);
                	// Short spans, and touches within 50 px of the layout's right edge, count as
                	// tags outright. Otherwise the touch must be left of where the span ends, so a
                	// span ending at 120 px rejects x = 130.
                	if (end - start > 3 && layout.getWidth() - x > 50) {
                 		mTagEvent = x < posX;
                 	} else {
                 		mTagEvent = true;
                 	}
                 	return mTagEvent;
                }
            }
        }
    	return mTagEvent;    	
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
    	if (mTagEvent) {
	        int action = event.getAction();
	 
	        if (action == MotionEvent.ACTION_UP ||
	            action == MotionEvent.ACTION_DOWN) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();
	 
	            x -= widget.getTotalPaddingLeft();
	            y -= widget.getTotalPaddingTop();
	 
	            x += widget.getScrollX();
	            y += widget.getScrollY();
	 
	            Layout layout = widget.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);
	 
	            TouchableSpan[] link = buffer.getSpans(off, off, TouchableSpan.class);
	 
	            if (link.length != 0) {
                    for (TouchableSpan l: link) {
                        // Each span at the offset gets the raw event and, on release, onClick as
                        // well, in that order.
                        l.onTouch(widget, buffer, event, off);
                        if (action == MotionEvent.ACTION_UP) {
                            l.onClick(widget);
                        }
                    }
	            }
	        }
	    	// The selection is cleared and Touch then handles scrolling.
	    	Selection.removeSelection(buffer);	        
	    	mTagEvent = true;
	        return Touch.onTouchEvent(widget, buffer, event);
    	}

    	// A rejected event is not consumed, and the flag is reset for the next one.
    	mTagEvent = true;
        return false;
    }
    
    private static TouchLinkMovementMethod sInstance;

    public static MovementMethod getMovementMethodInstance() {
        if (sInstance == null)
            sInstance = new TouchLinkMovementMethod();

        return sInstance;
    }
}
