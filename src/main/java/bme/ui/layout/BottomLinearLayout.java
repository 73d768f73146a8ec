/*
 * A plain LinearLayout subclass that adds no behavior. It passes each constructor's arguments to
 * the matching LinearLayout constructor, so it lays out and draws exactly like LinearLayout.
 */
package bme.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomLinearLayout extends LinearLayout {

	public BottomLinearLayout(Context context) {
		super(context);
	}

	public BottomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
