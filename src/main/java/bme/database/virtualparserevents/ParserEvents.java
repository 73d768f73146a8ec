/*
 * Collects the ParserEvents made when the SMS transaction parser runs on a notification text. The
 * caller passes sender and text. loadFromText sets the context and sets up a parser with the
 * current time, sender, body and any connected notifications. The parser then reports into this
 * collection through loadEvents. The context must be set before instaniateParserEvent is called,
 * because that method reads titles from mContext.
 */
package bme.database.virtualparserevents;

import android.content.Context;

import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.BZVirualNamedObjects;
import bme.service.sms.SmsTransactionParser;

import java.util.ArrayList;

public class ParserEvents extends BZVirualNamedObjects {
    Context mContext;
    public ParserEvents() {
        super();
        setTableName("Versions");
    }

    public void loadFromTransactionText(Context context, String from, String text) {
        ArrayList<String> connectedNotifications = new ArrayList<>();
        // Splits on blank lines: the first part is parsed and the rest are passed on as connected
        // notifications. For "A\n\nB\n\nC", the text becomes "A" and the connected notifications
        // are ["B", "C"]. Text with no blank line leaves the list empty but not null.
        String[] textValues = text.split("\n\n");
        if (textValues.length > 1) {
            text = textValues[0];
            for (int i=1; i<textValues.length; i++ ) {
                connectedNotifications.add(textValues[i]);
            }
        }
        loadFromText(context, from, text, connectedNotifications);
    }

    public void loadFromText(Context context, String from, String text) {
        // Passes null for connected notifications, unlike loadFromTransactionText, which always
        // passes a list.
        loadFromText(context, from, text, null);
    }

    public void loadFromText(Context context, String from, String text,
                             ArrayList<String> connectedNotifications) {
        // Must come before loadEvents, because events created while parsing get their titles
        // through mContext.
        setContext(context);
        SmsTransactionParser mNotificationTransactionParser = new SmsTransactionParser(context,
                true, false, false);
        mNotificationTransactionParser.setTimestampMillis(System.currentTimeMillis());

        final String address = from;

        final String body = text;
        mNotificationTransactionParser.setFrom(address);
        mNotificationTransactionParser.setBody(body);
        //add connected notifications
        mNotificationTransactionParser.setConnectedNotifications(connectedNotifications);

        mNotificationTransactionParser.loadEvents(this);
    }

    public static void addEvent(ParserEvents events, ParserEvent event){
        // Null events and events without items are not added, so empty steps never become rows.
        if (events != null && event != null && !event.isEmpty())
            events.add(event);
    }

    public ParserEvent instaniateParserEvent(int titleId) {
        // Needs setContext to have been called first. The title resource id is resolved to the
        // event's name.
        return new ParserEvent(mContext.getString(titleId));
    }
    /**
     * Null-safe form that returns null when there is no collection.
     */
    public static ParserEvent instaniateParserEvent(ParserEvents events, int titleId) {
        return events != null ? events.instaniateParserEvent(titleId) : null;
    }

    public static void addParserCategoryEvent(ParserEvents events, int titleId, BZNamedObject object, String trigger) {
        if (events != null) {
            ParserEvent event = events.instaniateParserEvent(titleId);
            // The event is added directly with its single choice item, without the emptiness check
            // that addEvent makes.
            event.addItem(new ParserEventChoiceItem(trigger, object));
            events.add(event);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
