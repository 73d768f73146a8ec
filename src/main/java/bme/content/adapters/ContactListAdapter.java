package bme.content.adapters;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZPermissions;

/**
 * Dropdown adapter over device contacts, filtered by display name. Cursor column 1 is the display
 * name, as set by getProjection.
 */
public class ContactListAdapter extends CursorAdapter implements Filterable {

	private ContentResolver mCR;
	private Context mContext;

	public ContactListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, true);
		mCR = context.getContentResolver();
		mContext = context;
	}

	/* 
	 * The following 3 methods bindView(), newView() and convertToString() 
	 * implements dropdown items and selected item presentation 
	 */

	// Bind an existing view to the data pointed to by cursor
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv = view.findViewById(R.id.item_name);
		// Index 1 is DISPLAY_NAME from getProjection, so a subclass that overrides the projection
		// must keep the name in that position.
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
		// This text goes into the input field when an item is picked. It reads the same column as
		// bindView.
		return cursor.getString(1);
	}

	/**
	 * Returns case variants of the typed text, which the caller joins with OR so a match does not
	 * depend on how the user typed it. For "aB" the variants are "AB", "ab", "AB", "aB". A
	 * one-character text gives only its upper and lower case, and an empty text gives two empty
	 * patterns.
	 */
	private String[] caseInsensitiveConstraint(String constraint, String open, String close) {
		String[] con = null;
		int len = constraint.length();
		if (len > 1) {
			con = new String[]{
					constraint.toUpperCase(),
					constraint.toLowerCase(),
					constraint.substring(0, 1).toUpperCase() + constraint.substring(1, len),
					constraint.substring(0, 1).toLowerCase() + constraint.substring(1, len)};
		} else {
			con = new String[]{
					constraint.toUpperCase(),
					constraint.toLowerCase()};
		}
		return con;
	}

	@Override 
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A provider set by the caller replaces the built-in contacts query entirely.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		
		/* This is the actual query. Note the LIKE statement in the selection
		 * to match the letters the user enters.
		 */
		if (BZPermissions.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
			StringBuilder sb = null;
			// A null constraint leaves the selection null, so every contact is returned.
			if (constraint != null) {
				String [] constraints = caseInsensitiveConstraint(constraint.toString(), "%", "%");
				sb = new StringBuilder();
				for (int i = 0; i < constraints.length; i++) {
					if (i > 0) {
						sb.append(" OR ");
					}
					sb.append(android.provider.ContactsContract.Contacts.DISPLAY_NAME);
					sb.append(" LIKE ");
					// single quotes are doubled so the typed text stays inside the SQL literal
					sb.append("'%").append(constraints[i].replace("'", "''")).append("%'");
				}
			}
			String[] projection = getProjection();
			Cursor cursor = mCR.query(ContactsContract.Contacts.CONTENT_URI, projection, sb != null ? sb.toString() : null, null, null);
			return cursor;
		} else {
			// Without READ_CONTACTS the current cursor is kept and the provider is never queried.
			return getCursor();
		}
	}

	/**
	 * Column order matters because bindView and convertToString read index 1.
	 */
	protected String[] getProjection() {
		String[] projection = new String[]{
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
		};
		return projection;
	}
	
}
