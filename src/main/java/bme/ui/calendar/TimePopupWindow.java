/*
 * Builds a popup that holds a time picker inflated from popup_time and set to the device's 12- or
 * 24-hour clock format. It shows the popup either as a drop-down under an anchor or at the bottom
 * centre of a root view, and callers read the chosen time from the picker returned by
 * getTimePicker.
 */
package bme.ui.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.PopupWindowHelper;

public class TimePopupWindow {
	
	private Context mContext;
	private PopupWindow mPopupWindow;
	private TimePicker mTimePicker;

	public TimePopupWindow(Context context) {
		super();
		mContext = context;
		//создаем popup_time
		LayoutInflater layoutInflater
		= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.popup_time, null);
		boolean is24HView = DateFormat.is24HourFormat(mContext);
		mTimePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
		mTimePicker.setIs24HourView(is24HView);
		
		mPopupWindow = PopupWindowHelper.instaniatePopupWindow(mContext);
		mPopupWindow.setContentView(contentView);
	}

	/**
	 * withRoot chooses where the popup goes. When it is null, the popup is sized to its content
	 * and dropped under anchor, offset by x and y. Otherwise the popup is laid out and centred at
	 * the bottom of withRoot, and anchor, x and y are not used.
	 */
	private void showPopup(View anchor, View withRoot, int x, int y) {
		// Made focusable so the picker's input fields can take keyboard focus.
		mPopupWindow.setFocusable(true);
		if (withRoot == null) {
			PopupWindowHelper.preparePopupHeight(mPopupWindow, mPopupWindow.getContentView());
			PopupWindowHelper.showAsDropDown(mPopupWindow, anchor, x, y);
		} else {
			PopupWindowHelper.preparePopupLayout(mPopupWindow);
			PopupWindowHelper.showAtLocation(mPopupWindow, withRoot, 0, 
					0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		}
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
			
		});
		
	}
	
	/**
	 * Does nothing when anchor is null, even if root is given, and the offsets are always zero.
	 */
	public void show (View anchor, View root) {
		if (anchor != null) {
			showPopup(anchor, root, 0, 0);
		}
	}
	
	public TimePicker getTimePicker () {
		return mTimePicker;
	}
}
