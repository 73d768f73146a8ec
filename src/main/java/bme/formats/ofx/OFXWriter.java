/*
 * Serializes an OFXDocument to a file as XML with Simple XML, converting Date fields through
 * OFXDateTransform and writing a prolog with the XML declaration and the OFX
 * processing-instruction header. Any write failure is printed, recorded as an Event and reported
 * as false.
 */
package bme.formats.ofx;

import android.content.Context;

import bme.database.sqlobjects.Event;

import java.io.File;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class OFXWriter {

    private Matcher getMatcher() {

        return new Matcher() {
            @Override
            public Transform<?> match(final Class c) {
                if (c == Date.class) {
                    return new OFXDateTransform();
                }
                return null;
            }
        };
    }

    public boolean toXML(Context context, OFXDocument ofx, File file) {
        Matcher matcher = getMatcher();
        // Format writes this prolog string before the root element, so the file starts with these
        // two header lines.
        Format format = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>\r\n<?OFX OFXHEADER=\"200\" VERSION=\"211\" SECURITY=\"NONE\" OLDFILEUID=\"NONE\" NEWFILEUID=\"NONE\"?>");
        Serializer serializer = new Persister(matcher, format);

        boolean isOk = false;

        try {
            serializer.write(ofx, file);
            isOk = true;

        } catch (Exception e) {
            e.printStackTrace();
            Event.write(context, e);
        }

        return isOk;
    }

    public boolean writeToFile(Context context, OFXDocument ofx, File file) {

        // A null file returns false without writing anything or recording an event.
        return file != null ? toXML(context, ofx, file) : false;
    }
}
