/*
 * Holds one foreign-key reference: the referencing table, its key column, the ON DELETE action
 * text and the count of referencing rows. There are no setters, so the values never change after
 * construction.
 */
package bme.database.sqlbase;

public class BZReference {


	private String mTableName;
	private String mForeignKey;
	private String mOnDelete;
	private long mCount;

	public BZReference(String tableName, String foreignKey, String onDelete, long references_count) {
		mTableName = tableName;
		mForeignKey = foreignKey;
		mOnDelete = onDelete;
		mCount = references_count;
	}

	public String getTableName() {
		return mTableName;
	}

	public String getOnDelete() {
		return mOnDelete;
	}

	public long getCount() {
		return mCount;
	}

	public String getForeignKey() { return mForeignKey;}
}
