/*
 * Builds the list of ParserEvents for one message by passing the sender and body to an
 * SmsTransactionParser and handing this list to its loadEvents. The add overloads and
 * addConnectedObject fill the list. loadFromText must run first, because it stores the Context
 * that add uses to resolve each event's string resource.
 */
package bme.database.virtualobjects;

import android.content.Context;

import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.service.sms.SmsTransactionParser;

public class ParserEvents extends BZVirualNamedObjects {
    Context mContext;

    public ParserEvents() {
        super();
        setTableName("Versions");
    }

    public void loadFromText(Context context, String messageFrom, String messageText) {
        setContext(context);

        SmsTransactionParser smsTransactionParser = new SmsTransactionParser(context, true, false, false);

        // The parser gets the current time as the message timestamp, since only the sender and
        // body are supplied.
        smsTransactionParser.setTimestampMillis(System.currentTimeMillis());
        smsTransactionParser.setFrom(messageFrom);
        smsTransactionParser.setBody(messageText);

        smsTransactionParser.loadEvents(this);
    }

    public ParserEvent findTargetEvent(BZNamedObject targetObject) {
        ParserEvent desiredEvent = null;
        // The loop does not stop at a match, so if several events share the same target the last
        // one wins. Targets are compared by reference, not by equals.
        for (BZObject event : getObjects()) {
            ParserEvent parserEvent = (ParserEvent) event;
            if (parserEvent.getTargetObject() == targetObject) {
                desiredEvent = parserEvent;
            }
        }
        return desiredEvent;
    }

    public void addConnectedObject(BZNamedObject targetObject, BZNamedObject connectedObject) {
        ParserEvent event = findTargetEvent(targetObject);
        // A connected object whose target has no event is dropped without notice.
        if(event != null) {
            event.addConnectedObject(connectedObject);
        }
    }

    public void add(int resid, String source, String searchPattern, BZNamedObject targetObject) {
        ParserEvent item = new ParserEvent(mContext.getString(resid));
        // IDs follow the current count, so the first added event gets 1 and the third gets 3.
        item.setID(getCount() + 1);
        item.setSource(source);
        item.setTargetObject(targetObject);
        add(item);
    }

    public void add(int resid, String source, String searchPattern, String targetString) {
        ParserEvent item = new ParserEvent(mContext.getString(resid));
        item.setID(getCount() + 1);
        item.setSource(source);
        item.setTargetText(targetString);
        add(item);
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
