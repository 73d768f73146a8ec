package bme.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * Intended to store time at which the next exchange alarm will fire.
 */
public class ExchangeAlarmSettings {

    /**
     * This is the preferences file name. Changing it makes the previously stored time unreadable.
     */
    private static String SETTINGS_NAME = "ExchangeAlarm";

    /***
     * Get time at which the next exchange alarm will fire.
     * @param context - context
     * @return - time at which the next exchange alarm will fire
     */
    public static long getNextAlarmTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no time has ever been stored.
        long currentAlarmTime = preferences.getLong("nextAlarmTime", 0);
        return currentAlarmTime;
    }

    /***
     * Set time at which the next exchange alarm will fire.
     * @param context - context
     * @param nextAlarmTime - time at which the next exchange alarm will fire
     */
    public static void setNextAlarmTime(Context context, long nextAlarmTime) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("nextAlarmTime", nextAlarmTime);
        // commit writes synchronously, so the value is persisted before this method returns.
        editor.commit();
    }
}
