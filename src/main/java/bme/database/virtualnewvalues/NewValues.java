/*
 * Builds the list of pending field changes. Each add overload compares an old and a new value and
 * appends a typed change row only when they differ, giving it the current count plus one as its
 * ID. Rows built from a string resource are grouped under a header for the owning object, or for a
 * Transaction's account. The tree-object overload walks an item's editable fields, inserts headers
 * from its section map, dispatches each field by value type and finally drops empty sections.
 */
package bme.database.virtualnewvalues;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Transaction;
import bme.database.virtualobjects.BZVirualNamedObjects;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class NewValues extends BZVirualNamedObjects {

    public void add(DatabaseHelper dbHelper,
                    String formatString,
                    BZObject owner,
                    String fieldKey,
                    BZNamedObject newValue,
                    BZNamedObject oldValue) {
        // A null new object, one with ID 0 or below, or one equal to the old value adds nothing.
        // Otherwise selectAsNamedObject is called on it with its own ID before the row is built.
        if ((newValue != null) && (newValue.getID() > 0) && !newValue.equals(oldValue)) {
            newValue.selectAsNamedObject(dbHelper, newValue.getID());
            // With three items already listed, the new row gets ID 4.
            long id = getCount() + 1;
            NewObjectValue value = new NewObjectValue(id, -1, owner, fieldKey, oldValue, newValue);
            add(value);
            // The row was built with resource ID -1, so this name is what getLongName returns.
            if (formatString != null) {
                value.setName(formatString);
            }
        }
    }

    public void add(DatabaseHelper dbHelper,
                    String formatString,
                    BZObject owner,
                    String fieldKey,
                    boolean newValue,
                    boolean oldValue) {
        // Primitive flags cannot be null, so inequality is the only test: false against true adds
        // one row, and equal flags add none.
        if (oldValue != newValue) {
            long id = getCount() + 1;
            NewBooleanValue value = new NewBooleanValue(id, -1, owner, fieldKey, oldValue, newValue);
            add(value);
            if (formatString != null) {
                value.setName(formatString);
            }
        }
    }

    public void add(DatabaseHelper dbHelper,
                    int stringResId,
                    BZObject owner,
                    String fieldKey,
                    BZNamedObject newValue,
                    BZNamedObject oldValue) {
        if ((newValue != null) && (newValue.getID() > 0) && !newValue.equals(oldValue)) {
            newValue.selectAsNamedObject(dbHelper, newValue.getID());
            // Only named owners get a header. A Transaction is grouped under its account, and any
            // other named owner under itself.
            if (BZNamedObject.class.isAssignableFrom(owner.getClass())) {
                BZNamedObject account;
                if (Transaction.class.isAssignableFrom(owner.getClass())) {
                    account = ((Transaction) owner).getAccount();
                } else {
                    account = (BZNamedObject) owner;
                }
                // A section is added only when no section with the account's ID is in the list yet.
                // Several changes on one account then share one header.
                if (getObjectByID(account.getID(), BZSection.class) == null) {
                    BZSection section = new BZSection();
                    section.setNamedObject(account);
                    add(section);
                }
            }
            long id = getCount() + 1;
            add(new NewObjectValue(id, stringResId, owner, fieldKey, oldValue, newValue));
        }
    }

    public void add(DatabaseHelper dbHelper,
                    int stringResId,
                    BZObject owner,
                    String fieldKey,
                    long newValueID,
                    BZNamedObject oldValue) {
        // Given just the new ID, a fresh instance of the old value's class is made through
        // BZObject.getInstance and given that ID. It is then handed to the object overload, which
        // does the loading and grouping. Equal IDs add nothing.
        if (oldValue.getID() != newValueID) {
            BZNamedObject newValue = (BZNamedObject) BZObject.getInstance(oldValue.getClass().getName());
            newValue.setID(newValueID);
            add(dbHelper, stringResId, owner, fieldKey, newValue, oldValue);
        }
    }

    public void add(int stringResId,
                    BZObject owner,
                    String fieldKey,
                    Calendar newValue,
                    Calendar oldValue) {
        // A non-null new Calendar that differs from the old one produces a row, grouped by the
        // same header rule as the object overload, with no database access.
        if ((newValue != null) && (!oldValue.equals(newValue))) {
            if (BZNamedObject.class.isAssignableFrom(owner.getClass())) {
                BZNamedObject account;
                if (Transaction.class.isAssignableFrom(owner.getClass())) {
                    account = ((Transaction) owner).getAccount();
                } else {
                    account = (BZNamedObject) owner;
                }
                if (getObjectByID(account.getID(), BZSection.class) == null) {
                    BZSection section = new BZSection();
                    section.setNamedObject(account);
                    add(section);
                }
            }
            long id = getCount() + 1;
            add(new NewCalendarValue(id, stringResId, owner, fieldKey, oldValue, newValue));
        }
    }

    public void addSection(String name) {
        long id = getCount() + 1;
        BZSection section = new BZSection();
        section.setName(name);
        section.setID(id);
        add(section);
    }

    /**
     * Lets the caller filter fields: if previewNewValue returns false, that field is left out of
     * the tree-object walk, and a null listener accepts every field.
     */
    public interface NewValuesListener {
        public boolean previewNewValue(String fieldKey);
    }

    public void add(Context context,
                    String formatString,
                    DatabaseHelper dbHelper,
                    BZTreeObject oldItem,
                    BZTreeObject newItem,
                    NewValues.NewValuesListener listener) {
        String sectionName = null;
        String prevSectionName = null;
        LinkedHashMap<String, String> fields = oldItem.getEditableFields(context, formatString);
        LinkedHashMap<String, String> sections = oldItem.getSections();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String fieldKey = entry.getKey();
            String fieldKeyTitle = entry.getValue();
            Object oldValue = oldItem.getFieldValue(fieldKey);
            if (((listener == null) || listener.previewNewValue(fieldKey)) && (oldValue != null)) {
                Object newValue = newItem.getFieldValue(fieldKey);
                if (newValue != null) {
                    // The branch is picked by type. Named objects are tested on the new value's
                    // class and the rest on the old value's class. Calendar, Date and String
                    // fields are matched but add nothing.
                    boolean isObject = BZNamedObject.class.isAssignableFrom(newValue.getClass());
                    Class oldValueClass = oldValue.getClass();
                    if (sections != null) {
                        sectionName = sections.get(fieldKey);
                        // A header is added only when a field's section differs from the previous
                        // field's, so consecutive fields of one section share a header. A field
                        // with no section resets the tracking, so returning to the same section
                        // later adds another header.
                        if ((sectionName != null) && !sectionName.equals(prevSectionName)) {
                            addSection(sectionName);
                        }
                        prevSectionName = sectionName;
                    }
                    if (isObject) {
                        add(dbHelper,
                            fieldKeyTitle,
                            newItem,
                            fieldKey,
                            (BZNamedObject)oldValue,
                            (BZNamedObject)newValue);
                    } else if (Calendar.class.isAssignableFrom(oldValueClass)
                            || Date.class.isAssignableFrom(oldValueClass)) {
                        // Date values are not compared here
                    } else if (Boolean.class.isAssignableFrom(oldValueClass)) {
                        add(dbHelper,
                                fieldKeyTitle,
                                newItem,
                                fieldKey,
                                (Boolean)oldValue,
                                (Boolean)newValue);
                    } else if (String.class.isAssignableFrom(oldValueClass)) {
                        // String values are not compared here
                    }
                }
            }
        }
        // This runs after every field is handled, once it is known which headers gained rows.
        removeEmptySections();
    }

}
