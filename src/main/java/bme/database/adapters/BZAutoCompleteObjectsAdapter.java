/*
 * Turns typed autocomplete text into a name-field LIKE condition and reloads the adapter's objects
 * with it. getFilter hands out a Filter whose performFiltering only returns the current objects.
 * The real work runs in publishResults. If a listener is set, it strips a leading icon text and
 * supplies parent filters. Then caseInsensitiveConstraint builds the condition, setCustomCondition
 * stores it and refreshNoNotify reloads, before one change or invalidation notice is sent.
 */
package bme.database.adapters;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;

import java.util.Locale;

public class BZAutoCompleteObjectsAdapter extends BZNamedObjectsAdapter implements Filterable {

    /**
     * Asked on every filtering pass for the parent filters to apply and for the icon prefix to cut
     * from the typed text.
     */
    public interface OnPrepareFilteringListener {
        BZFilters onSetParentFilters();
        String getTextIcon();
    }
    OnPrepareFilteringListener mOnPrepareFiltering;

    public BZAutoCompleteObjectsAdapter(Context context) {
        super(context);
    }

    public BZAutoCompleteObjectsAdapter(Context context, BZFilters filters, BZObjects objects,
                                        String filterField, String filterValue) {
        super(context, filters, objects, filterField, filterValue);
    }
    
    public BZAutoCompleteObjectsAdapter(Context context, BZObjects objects,
                                        String filterField, String filterValue) {
        super(context, objects, filterField, filterValue);
    }

    /**
     * Doubles both quote kinds so typed text cannot close the quoted LIKE literal, e.g. O'Neil
     * becomes O''Neil.
     */
    private String escapeQuotesInConstraint(String constraint) {
        return (constraint.length() > 0) ? constraint.replace("'", "''").replace("\"", "\"\"") : constraint; // избежать иньекций и ошибок в фильтре
    }

    /**
     * Empty input gives an empty string. For "ab" with "%" wrappers the result is (name LIKE
     * '%AB%' OR name LIKE '%ab%' OR name LIKE '%Ab%' OR name LIKE '%ab%'). A single character gets
     * only the upper and lower variants, since the first-letter variants would repeat them.
     */
    private String caseInsensitiveConstraint(String constraint, String w1, String w2) {
        String result = "";
        constraint = escapeQuotesInConstraint(constraint);
        int len = constraint.length();
        if (len > 0) {
            int count;
            if (len > 1) {
                count = 4;
            } else {
                count = 2;
            }
            String[] arr = new String[count];
            arr[0] = constraint.toUpperCase(Locale.US);
            arr[1] = constraint.toLowerCase(Locale.US);
            if (len > 1) {
                arr[2] = constraint.substring(0, 1).toUpperCase(Locale.US)+constraint.substring(1, len);
                arr[3] = constraint.substring(0, 1).toLowerCase(Locale.US)+constraint.substring(1, len);
            }
            StringBuilder w = new StringBuilder();
            for (int i=0; i < count; i++) {
                if (i > 0) {
                    w.append(" OR ");
                }
                // mObjects must be a BZNamedObjects here, or the cast throws.
                w.append(((BZNamedObjects) mObjects).getNameFieldName());
                w.append(" LIKE ");
                w.append("'").append(w1).append(arr[i]).append(w2).append("'");
            }
            if (w.length() > 0) {
                w.insert(0,"(");
                w.append(")");
            }
            result = w.toString();
        }
        return result;
    }

    /**
     * A filter of "★ tea" with icon "★" gives "tea". A null or empty icon, or text not starting
     * with it, is returned unchanged.
     */
    private String removeIcon(String filter, String icon) {
        if (icon != null && !icon.isEmpty() && !filter.isEmpty() && filter.startsWith(icon))
            return filter.substring(icon.length()).trim();
        else
            return filter;
    }

    public Filter getFilter() {
        return new AutoCompleteFilter();
    }

    private class AutoCompleteFilter extends Filter {

        /**
         * Does no querying; it only passes back the current objects with a count of 1 when text is
         * present.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                filterResults.values = getObjects();
                filterResults.count = 1;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (constraint != null) {
                String filter;
                if (mOnPrepareFiltering != null) {
                    String icon = mOnPrepareFiltering.getTextIcon();
                    filter = removeIcon(constraint.toString(), icon);
                    BZFilters sortingFilters = mOnPrepareFiltering.onSetParentFilters();
                    // Parent filters are set before the condition so the reload below uses both.
                    setParentFilters(sortingFilters, false);
                } else {
                    filter = constraint.toString();
                }
                String condToApply = caseInsensitiveConstraint(filter, "%", "%");
                setCustomCondition(condToApply);
                refreshNoNotify();
            }
            // Runs even for a null constraint and reports on whatever the adapter now holds; an
            // empty result invalidates the list.
            if (getCount() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public void setOnPrepareFiltering(OnPrepareFilteringListener listener) {
        mOnPrepareFiltering = listener;
    }
}
