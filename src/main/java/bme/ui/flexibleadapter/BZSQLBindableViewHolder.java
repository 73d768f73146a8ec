/*
 * Fills a row's views from a SQL query that a subclass attaches through a BindableSQLQuery
 * annotation. bindFromQuery appends the item's ID to that query, runs it through the content
 * resolver, and walks the runtime class's own declared fields marked with ViewHolderSQLField. It
 * fills bar layouts and text views from the first result row. Fields inherited from superclasses
 * are not reached, because getDeclaredFields lists one class only. hideQueryAnnotated walks the
 * same fields to show an error text or hide them. Subclasses change colours, empty checks and
 * complex formatting through protected hooks. mTextMainColor is set on each successful bind and
 * then read while text fields are filled.
 */
package bme.ui.flexibleadapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.FastBindableSQLQuery;
import bme.database.binding.FastViewHolderSQLField;
import bme.database.binding.ViewHolderSQLField;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BZSQLBindableViewHolder extends ExpandableViewHolder {
	public int mTextMainColor;
	
	public BZSQLBindableViewHolder(final View view, final FlexibleAdapter adapter) {
		super(view, adapter);
	}

	@SuppressWarnings("deprecation")
	public BZSQLBindableViewHolder(final View view, final FlexibleAdapter adapter, final boolean stickyHeader) {
		super(view, adapter, stickyHeader);
	}
	
	/**
	 * The whole SQL text goes in the selection slot, and the same array serves as both projection
	 * and selection arguments; every caller here passes an empty array. How the text is run is
	 * left to DatabaseProvider.
	 */
	private Cursor getCursor(Context context, final String query, final String[] selection_args) {
        Uri recent_expenses_uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(recent_expenses_uri, selection_args, query, selection_args, "");
	}
	
	/**
	 * Does nothing unless the class carries the query annotation. For each marked text field it
	 * shows that field's error text in the negative-amount colour if an error text id is set, and
	 * otherwise hides the view. Scale fields are read but left as they are.
	 */
	public void hideQueryAnnotated() {
		BindableSQLQuery query_annotation =  (BindableSQLQuery)this.getClass().getAnnotation(BindableSQLQuery.class);
		if (query_annotation == null)
			return;
		Field[] fields = this.getClass().getDeclaredFields();
        if (fields == null || fields.length <= 0)
            return;
        for(Field field : fields) {
			ViewHolderSQLField field_annotation = field.getAnnotation(ViewHolderSQLField.class);
			if (field_annotation == null)
				continue;
			FastViewHolderSQLField field_info = new FastViewHolderSQLField(field_annotation);
			field.setAccessible(true);
			if (field_info.isScale()) {
				BarsLinearLayout layout_to_set;
				try {
					layout_to_set = (BarsLinearLayout)field.get(this);
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
					continue;
				}
				//TODO Implement processing for scale layouts
			} else {
				TextView text_view_to_set;
				try {
					text_view_to_set = (TextView)field.get(this);
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
					continue;
				}
				
				if (text_view_to_set != null) {
					int text_id = field_info.errorTextId();
					if(text_id > 0) {
						text_view_to_set.setText(text_id);
						text_view_to_set.setTextColor(BZAppColors.NEGATIVE_AMOUNT_COLOR);
					} else {
						text_view_to_set.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * The item ID is appended straight to the annotation's query: for example, a query ending in
	 * "WHERE T.X_ID = " with item 42 yields "... = 42". If the cursor is null or has no rows, it
	 * returns before touching any view, so the row keeps whatever it showed for an earlier item.
	 * Only the first row is read.
	 */
	public void bindFromQuery(final DatabaseHelper helper, final BZObject item, final boolean use_resolved_parent) {
		BindableSQLQuery query_annotation =  (BindableSQLQuery)this.getClass().getAnnotation(BindableSQLQuery.class);
		if (query_annotation == null)
			return;
		FastBindableSQLQuery query = new FastBindableSQLQuery(query_annotation);
		String query_str = query.query() + item.getID();
        Cursor extra_cursor = getCursor(helper.getContext(), query_str, new String[0]);
		if (extra_cursor == null)
			return;
		if (!extra_cursor.moveToFirst()) {
			extra_cursor.close();
			return;
        }
		
		// This has to be set before the field loop, because bindViewFromCursor colours text fields
		// with it.
		mTextMainColor = getTextMainColor(extra_cursor, item);
		
		Field[] fields = this.getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
			for(Field field : fields) {
				ViewHolderSQLField field_annotation = field.getAnnotation(ViewHolderSQLField.class);
				if (field_annotation == null)
					continue;
				FastViewHolderSQLField field_info = new FastViewHolderSQLField(field_annotation);
				// The fields are public in package-private holder classes, which Android's
				// reflection reads as they are and a JVM only when made accessible.
				field.setAccessible(true);
				if (field_info.isScale()) {
					BarsLinearLayout layout_to_set;
					try {
						layout_to_set = (BarsLinearLayout)field.get(this);
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
						continue;
					}

					if (layout_to_set != null) {
						bindScalelayoutFromCursor(helper, layout_to_set, extra_cursor, field_info, item);
					}
				} else {
					TextView text_view_to_set;
					try {
						text_view_to_set = (TextView)field.get(this);
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
						continue;
					}

					if (text_view_to_set != null) {
						bindViewFromCursor(helper, text_view_to_set, extra_cursor, field_info, item, use_resolved_parent);
					}
				}
			}
		}
		extra_cursor.close();
	}
	
	/**
	 * Hook for the bar colour; it receives the signed value so that a subclass can pick a colour
	 * by sign. The default ignores all inputs.
	 */
	protected int getScaleColor(final Cursor extra_cursor, final BZObject object, final double value) {
	    return BZAppColors.BACKGROUND_BAR_COLOR_ELIMINABLE;
    }

	/**
	 * Hook for the colour of plain text fields, which is read back through mTextMainColor.
	 */
	protected int getTextMainColor(final Cursor extra_cursor, final BZObject object) {
		return BZAppColors.PRIMARY_TEXT_COLOR;
	}
	
	/**
	 * Runs a per-field query with the item ID appended and returns the first column of the first
	 * row. If there is no cursor or no row, it returns 0.
	 */
	private double getFromQuery(final Context context, final String query_base, final BZObject item) {
		Cursor query_cursor = getCursor(context, query_base + item.getID(), new String[0]);
		double result  = 0;
		if (query_cursor != null && query_cursor.moveToFirst())
			result = query_cursor.getDouble(0);
		if (query_cursor != null)
			query_cursor.close();
		return result;
	}

	private String getParentsAsString(final Context context, final String table, final long itemID) {
		StringBuilder result = new StringBuilder();
		ArrayList<String> parents = getParentsNames(context, table, itemID);
		int count = parents.size();
		int i = 0;
		for(String item : parents) {
			i++;
			result.append(item);
			if (i < count)
				result.append(" \u2023 ");
		}
		return result.toString();
	}

	/**
	 * Reads the row for itemID, which gives its Parent_ID and its own name. It recurses into the
	 * parent first and appends this row's name afterwards, so the list runs from the root down to
	 * the starting item. For example, item 7 ("Groceries", parent 3) and item 3 ("Food", parent 0)
	 * give ["Food", "Groceries"]; recursion stops at 0. used_parents keeps a repeated parent ID
	 * from being followed again, which bounds the recursion on cyclic data. A missing row adds
	 * nothing.
	 */
	private void putParentsNames(final Context context, final String query_base, final long itemID, ArrayList<String> result, Set<Long> used_parents) {
		Cursor parents_cursor = getCursor(context, query_base + itemID, new String[0]);
		if (parents_cursor == null)
			return;
		if (parents_cursor.moveToFirst()) {
			long next_parent_id = parents_cursor.getLong(0);
			String parent_item_name = parents_cursor.getString(1);
			if (!used_parents.contains(next_parent_id)) {
				used_parents.add(next_parent_id);
				if (next_parent_id > 0) {
					putParentsNames(context, query_base, next_parent_id, result, used_parents);
				}
			}
			result.add(parent_item_name);
		}
		parents_cursor.close();
	}

	/**
	 * The table name is spliced into the column names: table "Category" reads Category_Name and
	 * matches on Category_ID, and the ID is appended at the end.
	 */
	public ArrayList<String> getParentsNames(final Context context, final String table, final long itemID) {
		String base_query = " SELECT T.Parent_ID       ,T." + table + "_Name" +
							"   FROM " + table + " T " +
							"  WHERE T." + table + "_ID = ";
		Set<Long> used_parents = new HashSet<>();
		ArrayList<String> result = new ArrayList<>();
		putParentsNames(context, base_query, itemID, result, used_parents);
		return result;
	}
	
	/**
	 * Hook for the empty check. A value of 0 in the empty column means the field is empty.
	 */
	protected int getEmptyValue(final Cursor extra_cursor, final int empty_index, final BZObject object) {
		return extra_cursor.getInt(empty_index);
	}
	
	/**
	 * Acts only when hideEmpty is set. A negative value index, or an empty column that reads 0,
	 * sets the view to GONE and returns true, and the caller must then stop. This method never
	 * makes a view visible again.
	 */
	private boolean isHidden(TextView view, final Cursor extra_cursor, final FastViewHolderSQLField field_info, final BZObject object) {
		int empty_index = field_info.emptyIndex();
		int money_index = field_info.index();
		
		if(field_info.hideEmpty()) {
			if(money_index < 0) {
				view.setVisibility(View.GONE);
				return true;
			}
			if(empty_index >= 0) {
				if(getEmptyValue(extra_cursor, empty_index, object) == 0) {
					view.setVisibility(View.GONE);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The bar length uses the absolute value while the colour hook gets the signed one; for
	 * example, -25.5 draws a bar of 25.5.
	 */
	private void bindScalelayoutFromCursor(final DatabaseHelper helper, final BarsLinearLayout layout, final Cursor data, final FastViewHolderSQLField field_info, final BZObject object) {
		double value = data.getDouble(field_info.index());
		layout.setBarValue(Math.abs(value));
		layout.setBarColor(this.getScaleColor(data, object, value));
	}

	/**
	 * The money, percent and text branches set VISIBLE explicitly, because a recycled holder may have been
	 * hidden for an earlier item.
	 */
	private void bindViewFromCursor(final DatabaseHelper helper, TextView view, final Cursor extra_cursor, final FastViewHolderSQLField field_info, final BZObject object, final boolean use_resolved_parent) {
		if (field_info.isMoney()) {
			if(isHidden(view, extra_cursor, field_info, object))
				return;
			double value;
			// With no per-field query, the value comes from this row's column; otherwise a
			// separate query keyed by the item ID supplies it.
			if (field_info.query().isEmpty())
				value = extra_cursor.getDouble(field_info.index());
			else
				value = getFromQuery(helper.getContext(), field_info.query(), object);
			String value_str = helper.getMoneyFormat().format(value);
			// A complex field passes the formatted number to formatComplexValue, and a plain field
			// shows it as is.
			if (field_info.isComplex())
				view.setText(formatComplexValue(helper, extra_cursor, value_str));
			else
				view.setText(value_str);
			
			// Values between -ViewsHelper.ZERO and 0 count as non-negative, so a tiny rounding
			// remainder is coloured as income or as a positive total.
			if (value < -ViewsHelper.ZERO) {
                if(field_info.isBalance()) {
                    view.setTextColor(BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR);
                }
                else {
                    view.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
                }
            } else {
                if(field_info.isBalance()) {
                    view.setTextColor(BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
                }
                else {
                    view.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
                }
            }
			view.setVisibility(View.VISIBLE);
		} else if(field_info.isPercent()){
		    if(isHidden(view, extra_cursor, field_info, object))
				return;
			double value;
			if (field_info.query().isEmpty())
                value = extra_cursor.getDouble(field_info.index());
            else
                value = getFromQuery(helper.getContext(), field_info.query(), object);
			String value_str = helper.getPercantFormat().format(value);
			// Only the plain branch adds the " %" suffix; a complex field gets the bare formatted
			// number from formatComplexValue.
			if (field_info.isComplex())
				view.setText(formatComplexValue(helper, extra_cursor, value_str));
			else
				view.setText(value_str + " %");
			view.setVisibility(View.VISIBLE);
		} else {
		    if(isHidden(view, extra_cursor, field_info, object))
		        return;
		    String value = extra_cursor.getString(field_info.index());
			// In text fields, hideEmpty also hides null or empty strings, beyond the check
			// isHidden makes.
			if (field_info.hideEmpty() && (value == null || value.isEmpty())) {
				view.setVisibility(View.GONE);
			} else {
				// childIdIndex must be above 0, so column 0 can never hold the child ID. The
				// resolved parent path replaces the column text only when the path is non-empty.
				if (use_resolved_parent && field_info.childIdIndex() > 0 && !field_info.parentsTable().isEmpty()) {
                    long child_id = extra_cursor.getLong(field_info.childIdIndex());
                    String parents = getParentsAsString(helper.getContext(), field_info.parentsTable(), child_id);
                    if(!parents.isEmpty()) {
                        value = parents;
                    }
                }
				// Any field that uses an icon column or a fixed icon must be an IconTextView,
				// since the view is cast to one here.
				if (field_info.icon() > -1) {
					((IconTextView)view).setIconText(extra_cursor.getString(field_info.icon()), BZAppColors.SECONDARY_TEXT_COLOR, -1, value);
				} else {
					if(field_info.fixedIcon().isEmpty())
						view.setText(value);
					else
						((IconTextView)view).setIconText(field_info.fixedIcon(), BZAppColors.SECONDARY_TEXT_COLOR, -1, value);
				}
				view.setTextColor(mTextMainColor);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Hook for complex money and percent fields; the default returns the formatted value
	 * unchanged.
	 */
	protected String formatComplexValue(final DatabaseHelper helper, final Cursor extra_cursor, final String value_str) {
		return value_str;
	}
}
