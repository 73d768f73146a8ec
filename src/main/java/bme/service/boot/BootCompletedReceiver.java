/*
 * Reacts to any broadcast it receives by recording an alarm event in the database, then re-arming
 * the profile alarm and the reminder alarms through one shared DatabaseHelper; the intent's action
 * is not checked.
 */
package bme.service.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Reminders;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZProfiles;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        Event.write(dbHelper, R.string.events_alarm_after_reboot, EventTypes.EVENTTYPE_ALARM);
        BZProfiles.setOrCancelAlarm(dbHelper);
        Reminders.updateAlarmsInThread(dbHelper);
    }
}
