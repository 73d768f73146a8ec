/*
 * Collection type for the OFX preview list that turns off deletion, mass editing, refreshing and
 * replacing, reports itself read-only, and enables flexible quick search.
 */
package bme.formats.ofx;

import bme.database.sqlbase.BZNamedObjects;

public class OFXPreviewTransactions extends BZNamedObjects {
	public OFXPreviewTransactions() {
		super();
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	@Override
	public boolean isMassEditable() {
		return false;
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}

	@Override
	public boolean isReplaceable() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isFlexibleQuickSearchUsed() {
		return true;
	}

}
