/*
 * Builds the list of entries and section headers for a grid menu. Entries created from a string
 * resource use that resource ID as their own ID. Entries created from plain text take the current
 * count as their ID, so the fourth item added gets 3.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.view.View;

import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlflexible.BZSection;

public class MenuItems extends BZNamedObjects {

	public void add(Context context, int id, int drawableResId, int defaultDrawableResId, View.OnClickListener onClickListener) {
		MenuItem menuItem = new MenuItem(id, context.getString(id));
        menuItem.setDrawableResId(drawableResId);
        menuItem.setDefaultDrawableResId(defaultDrawableResId);
        menuItem.setOnClickListener(onClickListener);
		add(menuItem);
	}

    public void add(String string, int drawableResId, int defaultDrawableResId, View.OnClickListener onClickListener) {
        // Because the ID is getCount(), it counts every earlier entry, sections included.
        MenuItem menuItem = new MenuItem(getCount(), string);
        menuItem.setDrawableResId(drawableResId);
        menuItem.setDefaultDrawableResId(defaultDrawableResId);
        menuItem.setOnClickListener(onClickListener);
        add(menuItem);
    }

	public void addSection(Context context, int id) {
		add(new BZSection(id, context.getString(id)));
	}

    public void addSection(String string) {
        add(new BZSection(getCount(), string));
    }

    @Override
	public boolean hasGridStyle() {
		return true;
	}
}
