/*
 * Static helpers for reading and writing app settings in the default SharedPreferences. Most
 * getters pair a preference key with a resource id and go through getInt, getBoolean or getString.
 * These take the resource value as the default and return the stored value if one is present. The
 * money helpers derive their output from one decimal-places setting, and the CSV export helpers
 * build a separator and a number format from stored strings. The set methods commit each write
 * synchronously, and getReportSummaryFuturePlanVisible can write while reading.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import biz.velrilix.budgetlib.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

@SuppressWarnings("unused")
public class AppPreferences
{
	public static String getInterface(Context context)
	{
		// Fixed value; neither the context nor any stored setting is consulted.
		return "2";
	}

	public static String getExportCSVSeparator(Context context)
	{
		String separator = ";";
		
		// Returns the stored separator or the resource default; with a null context getString
		// yields an empty string.
		separator = getString(context, "settings_csv_export_separator", R.string.default_csv_export_separator);
		
		return separator;
	}

	public static DecimalFormat getExportCSVDoubleFormat(Context context)
	{
		String separator = ".";
		
		separator = getString(context, "settings_csv_export_decimal_point", R.string.default_csv_export_decimal_point);
		// An empty stored value falls back to '.'. Only the first character is used, so ", " gives
		// ','.
		if (separator.isEmpty())
			separator = ".";
		
		// Requires at least one digit on each side of the separator and allows up to ten fraction
		// digits, rounded half up. For example, 3 gives 3.0 and 1.25 gives 1.25. Symbols other
		// than the decimal separator come from the default locale.
		DecimalFormat doubleFormat = new DecimalFormat("0.0########");
		
		doubleFormat.setRoundingMode(RoundingMode.HALF_UP);
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(separator.charAt(0));
		
		doubleFormat.setDecimalFormatSymbols(symbols);
		
		return doubleFormat;
	}

	public static String getMoneyEpsilon(Context context)
	{
		String epsilon = "0.001";
		
		// All three money methods read this same key with the same default resource.
		int decimalPlaces = getInt(context, "settings_money_decimal_places", R.integer.default_money_decimal_places);

		if (decimalPlaces > 0)
		{
			// new char[n] is filled with '\0', which the replace turns into n zeros. For example,
			// 2 places give 0.001, one tenth of the smallest unit. Zero or negative places keep
			// 0.001.
			epsilon = "0." + new String(new char[decimalPlaces]).replace("\0", "0") + "1";
		}
		
		return epsilon;
	}

	public static int getMoneyDecimalPlaces(Context context)
	{
		int decimalPlaces = 2;
		
		int decimalPlacesSettings = getInt(context, "settings_money_decimal_places", R.integer.default_money_decimal_places);

		// Zero or a negative setting reports 2 places.
		if (decimalPlacesSettings > 0)
		{
			decimalPlaces = decimalPlacesSettings;
		}
		
		return decimalPlaces;
	}

	public static DecimalFormat getMoneyFormat(Context context)
	{
		String suffix = "";
		
		int decimalPlaces = getInt(context, "settings_money_decimal_places", R.integer.default_money_decimal_places);

		if (decimalPlaces > 0)
		{
			// For example, 2 places give the pattern ###,###,##0.00, so 1234.567 formats as
			// 1,234.57 with the default locale's grouping symbol. 0 places give whole numbers such
			// as 1,235.
			suffix = "." + new String(new char[decimalPlaces]).replace("\0", "0");
		}
		
		
		DecimalFormat moneyFormat = new DecimalFormat("###,###,##0" + suffix);
		try
		{
			// If setting the mode throws, the trace is printed and the format is returned with
			// DecimalFormat's default HALF_EVEN rounding.
			moneyFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return moneyFormat;
	}

	public static int getGlobalFontScale(Context context)
	{
		int globalFontScale = 0;
		
		globalFontScale = getInt(context, "settings_global_font_scale", R.integer.default_global_font_scale);

		return globalFontScale;
	}

	public static boolean getActionButtonShowOnScrollingUp(Context context)
	{
		boolean actionButtonShowOnScrollingUp = false;
		
		actionButtonShowOnScrollingUp = getBoolean(context, "settings_action_button_show_on_scrolling_up", R.bool.default_action_button_show_on_scrolling_up);

		return actionButtonShowOnScrollingUp;
	}

	public static String getActionButtonAnimation(Context context)
	{
		return getString(context, "settings_action_button_animation", R.string.default_settings_action_button_animation);
	}

	public static boolean getTransactionsShowAccountName(Context context)
	{
		// Always true; no preference is read.
		return true;
	}

	public static boolean getCalculatorVibration(Context context)
	{
		return getBoolean(context, "settings_calculator_vibration", R.bool.default_calculator_vibration);
	}

	public static boolean getReportSummaryActualVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_actual_visible", R.bool.default_report_summary_actual_visible);
	}

	public static boolean getReportSummaryPlanVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_plan_visible", R.bool.default_report_summary_plan_visible);
	}

	public static boolean getReportSummaryFuturePlanVisible(Context context)
	{
		// Checks for presence rather than value, so a stored false does not trigger the copy
		// below.
		boolean isFuturePlanSettingsExist = containsValue(context, "settings_report_summary_future_plan_visible");

		if (isFuturePlanSettingsExist)
		{
			return getBoolean(context, "settings_report_summary_future_plan_visible", R.bool.default_report_summary_future_plan_visible);
		}
		else
		{
			// Calling this getter commits a preference on first use. After that, later changes to
			// the plan setting no longer affect the result.
			boolean isPlanVisibleTemp = getReportSummaryPlanVisible(context);

			// Устанавливаем настройку futurePlanSettings по значению настроек для текущего плана,
			// чтобы в следующий раз открывалась именно она
			setBooleanValue(context, "settings_report_summary_future_plan_visible", isPlanVisibleTemp);

			return isPlanVisibleTemp;
		}
	}

	public static boolean getReportSummaryExcludedVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_excluded_visible", R.bool.default_report_summary_excluded_visible);
	}

	public static boolean getReportSummaryForeignVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_foreign_visible", R.bool.default_report_summary_foreign_visible);
	}

	public static boolean getReportSummaryTransfersVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_transfers_visible", R.bool.default_report_summary_transfers_visible);
	}

	public static boolean getReportSummaryShowBalanceAhead(Context context)
	{
		return getBoolean(context, "settings_report_summary_show_balance_ahead", R.bool.default_settings_report_summary_show_balance_ahead);
	}

	public static boolean getReportSummaryAvailableBalanceIndicatorVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_available_balance_indicator_visible", R.bool.default_report_summary_indicator_available_balance_visible);
	}

	public static boolean getReportSummaryPlanActualsIndicatorVisible(Context context)
	{
		return getBoolean(context, "settings_report_summary_plan_actuals_indicator_visible", R.bool.default_report_summary_indicator_plan_actuals_visible);
	}

	public static boolean getReportTransactionTotalActualVisible(Context context)
    {
        // The transaction-total keys below reuse the report-summary default resources, so both
        // groups start with the same defaults.
        return getBoolean(context, "settings_report_transaction_total_actual_visible", R.bool.default_report_summary_actual_visible);
    }

    public static boolean getReportTransactionTotalPlanVisible(Context context)
    {
        return getBoolean(context, "settings_report_transaction_total_plan_visible", R.bool.default_report_summary_plan_visible);
    }

    public static boolean getReportTransactionTotalExcludedVisible(Context context)
    {
        return getBoolean(context, "settings_report_transaction_total_excluded_visible", R.bool.default_report_summary_excluded_visible);
    }

    public static boolean getReportTransactionTotalForeignVisible(Context context)
    {
        return getBoolean(context, "settings_report_transaction_total_foreign_visible", R.bool.default_report_summary_foreign_visible);
    }

    public static boolean getReportTransactionTotalTransfersVisible(Context context)
    {
        return getBoolean(context, "settings_report_transaction_total_transfers_visible", R.bool.default_report_summary_transfers_visible);
    }
    
    public static boolean getReportPlaFactPlanActualsIndicatorVisible(Context context)
    {
    	// Each plan-fact indicator setting has its own default resource.
    	return getBoolean(context, "settings_report_plan_fact_plan_actuals_indicator_visible", R.bool.default_report_plan_fact_plan_actuals_indicator_visible);
    }

    public static boolean getReportPlaFactTotalsPlanActualsIndicatorVisible(Context context)
    {
    	return getBoolean(context, "settings_report_plan_fact_totals_plan_actuals_indicator_visible", R.bool.default_report_plan_fact_totals_plan_actuals_indicator_visible);
    }



	public static boolean isRequiredBackButtonTappedTwice(Context context) {
		return (AppPreferences.getBoolean(context, "settings_taping_back_button_twice_for_exit", R.bool.default_taping_back_button_twice_for_exit));
	}

	public static Boolean getHeadingsColored(Context context)
	{
		// Boolean getters like this autobox a primitive, so they never return null.
		return (AppPreferences.getBoolean(context, "settings_global_headings_colored", R.bool.default_settings_global_headings_colored));
	}

	public static Boolean getStatusBarAlertForNewTransaction(Context context)
	{
		return getBoolean(context, "settings_notifications_status_bar_alert_for_new_transaction", R.bool.default_settings_notifications_status_bar_alert_for_new_transaction);
	}

	public static Boolean getGroupsIsTypefaceBold(Context context)
	{
		return getBoolean(context, "settings_groups_is_typeface_bold", R.bool.default_settings_groups_is_typeface_bold);
	}

	public static Boolean getGroupsIsTypeFaceItalic(Context context)
	{
		return getBoolean(context, "settings_groups_is_typeface_italic", R.bool.default_settings_groups_is_typeface_italic);
	}

	public static Boolean getGroupsItemsIsOffsetApplied(Context context)
	{
		return getBoolean(context, "settings_groups_items_is_offset_applied", R.bool.default_settings_groups_items_is_offset_applied);
	}

	public static Boolean getGroupsVisibleForTransactions(Context context)
	{
		return getBoolean(context, "settings_groups_items_is_visible_for_transactions", R.bool.default_settings_groups_items_is_visible_for_transactions);
	}

	public static Boolean getGroupsExpandedAtOpening(Context context)
	{
		return getBoolean(context, "settings_groups_items_is_expanded_at_opening", R.bool.default_settings_groups_items_is_expanded_at_opening);
	}

	public static boolean getBottomSheetHideOnKeyboardUp(Context context)
	{
		return (AppPreferences.getBoolean(context, "settings_bottom_sheet_hide_when_keyboard_appears", R.bool.default_bottom_sheet_hide_when_keyboard_appears));
	}
	
	public static String getWebDAVServerUrl(Context context)
	{
		// An id of -1 skips the resource lookup, so an unset key yields an empty string. The user,
		// password and backup-target getters below do the same.
		return getString(context, "settings_webdav_server_url", -1);
	}
	
	public static String getWebDAVServerUser(Context context)
	{
		return getString(context, "settings_webdav_server_user", -1);
	}
	
	public static String getWebDAVServerPassword(Context context)
	{
		return getString(context, "settings_webdav_server_password", -1);
	}
	
	public static Boolean getWebDAVServerPreemptiveAuthentication(Context context)
	{
		return (AppPreferences.getBoolean(context, "settings_webdav_server_preemptive_authentication", R.bool.default_settings_webdav_server_preemptive_authentication));
	}
	
	public static String getBackupsTarget(Context context)
	{
		return getString(context, "settings_backup_target", -1);
	}
	
	public static int getBackupsMaximumNumber(Context context)
	{
		// Returns the stored count or the resource default; the value is not range-checked here.
		return getInt(context, "settings_backup_maximum_number", R.integer.default_settings_backup_maximum_number);
	}
	
	public static int getWebDavServerTimeout(Context context)
	{
		return getInt(context, "settings_webdav_server_timeout", R.integer.default_settings_webdav_server_timeout);
	}
	
	// ADDITIONAL SETTINGS
	public static Boolean getFillTransactionByNote(Context context)
	{
		return (AppPreferences.getBoolean(context, "settings_data_input_fill_transaction_by_note", R.bool.default_settings_data_input_fill_transaction_by_note));
	}

	public static Boolean getFillLocationFromPreviousTransaction(Context context)
	{
		return (AppPreferences.getBoolean(context, "settings_data_input_fill_location_from_previous_transaction", R.bool.default_settings_data_input_fill_location_from_previous_transaction));
	}

	public static String getCopyTransactionsDateTime(Context context)
	{
		// Its default comes from a settings string resource rather than a default_ one.
		return getString(context, "settings_data_input_transaction_copy_date_time", R.string.settings_data_input_transaction_copy_date_time);
	}

	// Report Fast Scroller
	public static Boolean getReportFastScrollerAutohideScrollbars(Context context)
	{
		// Both fast-scroller flags read booleans with resource defaults through getBoolean.
		return (AppPreferences.getBoolean(context, "settings_report_fast_scroller_autohide_scrollbars", R.bool.default_settings_report_fast_scroller_autohide_scrollbars));
	}

	public static Boolean getReportFastScrollerHandleAlwaysVisible(Context context)
	{
		return (AppPreferences.getBoolean(context, "settings_report_fast_scroller_handle_always_visible", R.bool.default_settings_report_fast_scroller_handle_always_visible));
	}

	// DEFAULT USER SETTINGS
	public static int getInt(Context context, String prefName, int id)
	{
		// Resolves the default from the integer resource first, so an invalid id throws
		// Resources.NotFoundException even when a value is stored. The context must be non-null.
		int defaultVal = 0;
		
		defaultVal = context.getResources().getInteger(id);

		return AppPreferences.getIntValue(context, prefName, defaultVal);
	}
	
	public static void setIntValue(Context context, String prefName, int value)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putInt(prefName, value);

		// commit writes synchronously on the calling thread; its success flag is not checked.
		editor.commit();
	}
	
	public static void setBooleanValue(Context context, String prefName, boolean value)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Used by getReportSummaryFuturePlanVisible to seed the future-plan key.
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putBoolean(prefName, value);

		editor.commit();
	}
	
	/**
	 * Reads directly with a literal default, bypassing resources.
	 */
	public static int getIntValue(Context context, String prefName, int defaultValue)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		return sharedPreferences.getInt(prefName, defaultValue);
	}

	public static boolean getBoolean(Context context, String prefName, int id)
	{
		boolean defaultVal = false;

		// As in getInt, the boolean resource is read before preferences, and the context must be
		// non-null.
		defaultVal = context.getResources().getBoolean(id);

		return AppPreferences.getBooleanValue(context, prefName, defaultVal);
	}

	public static boolean containsValue(Context context, String prefName)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// True when the key holds a value of any type.
		return sharedPreferences.contains(prefName);
	}

	public static boolean getBooleanValue(Context context, String prefName, boolean defaultValue)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		return sharedPreferences.getBoolean(prefName, defaultValue);
	}

	public static String getString(Context context, String prefName, int id)
	{
		String defaultVal = "";
	 
		// Unlike getInt and getBoolean, a null context returns an empty string without reading
		// preferences.
		if (context != null)
		{
			Resources resources = context.getResources();
			
			// Only positive ids are looked up; -1 or 0 leaves an empty default.
			if (id > 0)
				defaultVal = resources.getString(id);
			
			return AppPreferences.getStringValue(context, prefName, defaultVal);
		}
		else
			return "";
	}
	
	public static String getStringValue(Context context, String prefName, String defaultValue)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Returns the stored string or the given default. A non-string value stored under this key
		// makes getString throw ClassCastException.
		return sharedPreferences.getString(prefName, defaultValue);
	}
	

	public static void setStringValue(Context context, String prefName, String value)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString(prefName, value);

		// commit blocks until written, like the other setters.
		editor.commit();
	}
	// DEFAULT USER SETTINGS END
}
