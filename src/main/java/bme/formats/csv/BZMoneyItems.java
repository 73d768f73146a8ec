/*
 * A plain ArrayList of BZMoneyItem with no added behaviour.
 */
package bme.formats.csv;

import java.util.ArrayList;

public class BZMoneyItems extends ArrayList<BZMoneyItem> {
	private static final long serialVersionUID = 1L;
	
}
