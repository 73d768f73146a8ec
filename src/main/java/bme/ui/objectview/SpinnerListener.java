/*
 * Host callbacks for create, edit and list requests, each given an Intent and filters.
 */
package bme.ui.objectview;

import android.content.Intent;

import bme.database.filter.BZFilters;

public interface SpinnerListener
{
	void onNewObject(Intent intent, BZFilters filters);
	void onEditObject(Intent intent, BZFilters filters);
	void onListObjects(Intent intent, BZFilters filters);
}
