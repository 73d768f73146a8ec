/*
 * Wraps a lock-pattern library so activities can set and check an access pattern. Static helpers
 * start the pattern-drawing screen with the app's light or dark theme and read the drawn pattern
 * back from a result bundle. An instance follows an activity's lifecycle: onStart calls login,
 * which opens a compare screen when the application is not yet marked logged in and a stored
 * pattern exists. The activity must then pass its results to onActivityResult, which marks the
 * login on success or finishes the activity on cancel or failure. The application object is looked
 * up lazily and cached in a field.
 */
package bme.activity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.ui.menu.MenuView;
import bme.utils.io.BZProfiles;

import haibison.android.lockpattern.LockPatternActivity;

public class BZLockPattern {
	
	/**
	 * Kept in the 900 range, apart from the 800-range codes in ActivityRequestCodes.
	 */
	public static final int REQ_CREATE_PATTERN = 901;
	public static final int REQ_ENTER_PATTERN = 902;
	
	private static int getThemeId(Activity activity)
	{
		// Stays 0 for any theme other than light or dark, which callers read as "send no theme
		// extra".
		int res = 0;
		switch (MenuView.getTheme(activity))
		{
		case MenuView.THEME_LIGHT:
			res = R.style.Alp_42447968_Theme_Light;
			break;
		case MenuView.THEME_DARK:
			res = R.style.Alp_42447968_Theme_Dark;
			break;
		}
		return res;
	}
	
	public static void startCreatePatternActivity(Activity activity, ResultReceiver resultReceiver) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, activity,
				LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_RESULT_RECEIVER, resultReceiver);
		int themeId = getThemeId(activity);
		if (themeId != 0) {
			intent.putExtra(LockPatternActivity.EXTRA_THEME, themeId);
		}
		activity.startActivityForResult(intent, REQ_CREATE_PATTERN);
	}

	/**
	 * Builds the same create-pattern request as startCreatePatternActivity, under the same request
	 * code.
	 */
	public static void startShowPatternActivity(Activity activity, ResultReceiver resultReceiver) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, activity,
				LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.EXTRA_RESULT_RECEIVER, resultReceiver);
		int themeId = getThemeId(activity);
		if (themeId != 0) {
			intent.putExtra(LockPatternActivity.EXTRA_THEME, themeId);
		}
		activity.startActivityForResult(intent, REQ_CREATE_PATTERN);
	}

	/**
	 * Yields null when the bundle is null or carries no pattern array.
	 */
	public static String getLockPattern(Bundle bundle) {
		if (bundle != null) {
			char[] pattern = bundle.getCharArray(LockPatternActivity.EXTRA_PATTERN);
			if (pattern != null) {
				return new String(pattern);
			}
		}
		return null;
	}
	
	BZApplication mApplication;

	/**
	 * Also fills the cached mApplication field, which onStart relies on.
	 */
	private void login(Activity activity) {
		if (mApplication == null)
			mApplication = (BZApplication) activity.getApplication();
		if (!mApplication.getIsLogged())
		{
			DatabaseHelper databaseHelper = new DatabaseHelper(activity);
			String lockPattern = BZProfiles.getAccessLockPattern(activity, databaseHelper);
			// An empty stored pattern means no lock is set, so the user counts as logged in at
			// once.
			if (!lockPattern.isEmpty())
			{
				char[] pattern = lockPattern.toCharArray();
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, activity,
						LockPatternActivity.class);
				// The stored pattern is what the library compares the user's drawing against.
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
				int themeId = getThemeId(activity);
				if (themeId != 0) {
					intent.putExtra(LockPatternActivity.EXTRA_THEME, themeId);
				}
				// The outcome returns through onActivityResult under REQ_ENTER_PATTERN.
				activity.startActivityForResult(intent, REQ_ENTER_PATTERN);
				mApplication.trackEvent("UI", "Lock pattern request", "", null);
			} else
				mApplication.setIsLogged(true);
		}
	}

	public void onStart(Activity activity) {
		login(activity);
		if (mApplication == null)
			mApplication = (BZApplication) activity.getApplication();
		mApplication.onStartActivity();
	}

	public void onStop(Activity activity) {
		if (mApplication == null)
			mApplication = (BZApplication) activity.getApplication();
		mApplication.onStopActivity();
	}

	/**
	 * Returns true only for REQ_ENTER_PATTERN, telling the caller the result was consumed here; it
	 * uses mApplication without a null check, so onStart or onStop must have run first.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CREATE_PATTERN:
			// Refreshes the last-activity time but reports the result as not handled, leaving it
			// to the caller.
			mApplication.updateLastTime();
			return false;
		case REQ_ENTER_PATTERN:
		    switch (resultCode) {
	            case Activity.RESULT_OK:
	                mApplication.setIsLogged(true);
	    	        mApplication.updateLastTime();
	    			break;
	            case 2:
	            	// pattern comparison failed
	            	activity.finish();
	            	break;
	            // Backing out of the prompt closes the activity too, so its content stays hidden
	            // without the pattern.
	            case Activity.RESULT_CANCELED:
	            	activity.finish();
	            	break;
	            default:
	            	break;
		    }
		    return true;
		}
		return false;
	}

}
