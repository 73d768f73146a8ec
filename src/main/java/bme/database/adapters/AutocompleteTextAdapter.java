/*
 * Feeds an autocomplete dropdown from a content provider, showing column 1 of each row both in the
 * list and as the text put into the field when a row is chosen. The setters must supply the select
 * text, filter column, content URI and the condition and grouping flags before filtering starts,
 * because runQueryOnBackgroundThread reads them on every keystroke. The typed text is expanded
 * into case variants, ORed into LIKE clauses and appended to the select text.
 */
package bme.database.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import biz.velrilix.budgetlib.R;

public class AutocompleteTextAdapter extends CursorAdapter implements Filterable {

	private Context mContext;
	private String mConstraintFieldName;

	private String mSelectQuery;
	private Uri mContentUri;
	private boolean mHasCustomCondition;

	private boolean mHasGroupBy;
	private final ContentResolver mContentResolver;

	/**
	 * The superclass always receives true for auto-requery, whatever autoRequery holds.
	 */
	public AutocompleteTextAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, true);
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	/* 
	 * The following 3 methods bindView(), newView() and convertToString() 
	 * implements dropdown items and selected item presentation 
	 */

	// Bind an existing view to the data pointed to by cursor
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView)view.findViewById(R.id.item_name);
		String text = cursor.getString(1);
		tv.setText(text);
	}

	// Inflate a new view
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.spinner_multi_item_single, parent, false);
	}

	@Override
	public String convertToString(Cursor cursor) {
		return cursor.getString(1);
	}

	/**
	 * Builds case variants so a match does not depend on case. For "ab" it returns {"AB", "ab",
	 * "Ab", "ab"}; for one character, such as "x", only {"X", "x"}.
	 */
	private String[] caseInsensitiveConstraint(String constraint, String open, String close) {
		String[] con = null;
		int len = constraint.length();
		if (len > 1) {
			con = new String[]{constraint.toUpperCase(),
					constraint.toLowerCase(),
					constraint.substring(0, 1).toUpperCase() + constraint.substring(1, len),
					constraint.substring(0, 1).toLowerCase() + constraint.substring(1, len)};
		} else {
			con = new String[]{constraint.toUpperCase(),
					constraint.toLowerCase()};
		}
		return con;
	}

	@Override 
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// When a filter query provider is set, it handles the whole query and none of the settings
		// below are used.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		
		/* This is the actual query. Note the LIKE statement in the selection
		 * to match the letters the user enters.
		 */			 
		if (constraint != null) {
			// With field "name" and input "ab", the text gets "name LIKE '%AB%' OR ... OR name
			// LIKE '%ab%'", after " WHERE ", or inside " AND (...)" when the select already has a
			// condition. GROUP BY and ORDER BY on that field follow.
			String orderedQuery = mSelectQuery;
			String [] constraints = caseInsensitiveConstraint(constraint.toString(), "%", "%");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < constraints.length; i++) {
				if (i > 0) {
					sb.append(" OR ");
				}
				// single quotes are doubled so the typed text stays inside the SQL literal
				sb.append(mConstraintFieldName).append(" LIKE ").append("'%").append(constraints[i].replace("'", "''")).append("%'");
			}
			if (sb.length() > 0) {
				if (mHasCustomCondition) {
					orderedQuery = orderedQuery.concat(" AND (").concat(sb.toString()).concat(")");
				} else {
					orderedQuery = orderedQuery.concat(" WHERE ").concat(sb.toString());
				}
			}

			if (mHasGroupBy) {
				orderedQuery = orderedQuery.concat(" GROUP BY ").concat(mConstraintFieldName);
			}
			
			orderedQuery = orderedQuery.concat(" ORDER BY ").concat(mConstraintFieldName);

			String[] projection = getProjection();
			// The whole text is passed as the selection with no arguments and an empty sort order,
			// because the ordering is already part of the text.
			Cursor cursor = mContentResolver.query(mContentUri, projection, orderedQuery, null, "");
			return cursor;
		}
		// A null constraint keeps the current cursor instead of running a query.
		return getCursor();
	}

	public void setConstraintFieldName(String constraintFieldName) {
		mConstraintFieldName = constraintFieldName;
	}

	public void setSelectQuery(String selectQuery) {
		mSelectQuery = selectQuery;
	}

	public void setContentUri(Uri contentUri) {
		mContentUri = contentUri;
	}

	public void setHasCustomConition(boolean hasCustomCondition) {
		mHasCustomCondition = hasCustomCondition;
	}

	public void setHasGroupBy(boolean hasGroupBy) {
		mHasGroupBy = hasGroupBy;
	}
	
	/**
	 * bindView and convertToString read index 1, so an override must keep the display column
	 * second.
	 */
	protected String[] getProjection() {
		String[] projection = null;
		projection = new String[]{"_ID","DISPLAY_NAME"};
		return projection;
	}
	
}
