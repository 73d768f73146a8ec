/*
 * Builds, serializes, parses and applies one data-exchange package between two nodes. On the
 * sending side, the constructor loads any stored response envelope and registers one template
 * collection per exchangeable type. preparePackage then selects records whose local actions fall
 * between the last send time and now, limited by the target node's scopes, and toTempFileXML or
 * toMemoryXML writes the package with the Simple XML framework. On the receiving side, fromXML
 * rebuilds a Package and applyChanges saves or deletes records according to the source node's
 * receive settings, then stores both envelopes. mDatabaseHelper is used by every database step,
 * and applyChanges assigns it on a deserialized package.
 */
package bme.service.exchange;

import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExchangeable;
import bme.database.sqlbase.BZExchangeables;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Envelope;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Scope;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Locations;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.database.virtualobjects.EventTypes;
import bme.database.xmlbase.BZFiltersTransform;
import bme.database.xmlbase.CalendarTransform;
import bme.database.xmlbase.DeserializedObjectsCache;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.strings.BZRegExp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class Package {

    /**
     * Envelope of this package, carrying the source node, target node and number; it is serialized
     * with the package.
     */
    @Element
    private Envelope    mEnvelope;
    /**
     * Response envelope to send back. When no stored response exists it stays empty with an ID not
     * above zero, and applyChanges then skips saving it.
     */
    @Element
    private Envelope    mResponse;
    /**
     * Not serialized, so a package read by fromXML has no helper until applyChanges assigns one.
     */
    private DatabaseHelper mDatabaseHelper;
    @Element
    private String			mCurrentVersion;
    /**
     * Holds only the non-empty collections found by preparePackage. This is the list written to
     * and read from XML, and it may end with an Actions list of deletions.
     */
    @ElementList
    private ArrayList<BZExchangeables> mExchangeables;
    /**
     * Template collections, one per exchangeable type, in query order; not serialized.
     */
    private ArrayList<BZExchangeables> mExchangeablesTypes;

    /**
     * Used by the XML reader. Only the envelopes are created here; the reader fills the annotated
     * fields, while the helper and mExchangeablesTypes stay null.
     */
    public Package() {
   	 mEnvelope = new Envelope();
   	 mResponse = new Envelope();
    }

    public Package(DatabaseHelper databaseHelper, Node sourceNode, Node targetNode, String currentVersion) {
   	 mDatabaseHelper = databaseHelper;
   	 mEnvelope = new Envelope(sourceNode, targetNode);
   	 mResponse = new Envelope();
   	 mCurrentVersion = currentVersion;
   	 mExchangeables = new ArrayList<>();
   	 mExchangeablesTypes = new ArrayList<>();
   	 // When a response envelope is stored for this node pair, it replaces the empty one, and both
   	 // of its nodes are reloaded from the database and marked not nested.
   	 long responseEnvelopeID = mResponse.getResponseEnvelopeID(databaseHelper, sourceNode, targetNode);
        if (responseEnvelopeID > 0) {
            mResponse.selectID(databaseHelper, responseEnvelopeID, false);
            Node srcf = mResponse.getSourceNode();
            Node trgt = mResponse.getTargetNode();
            srcf.selectID(databaseHelper, srcf.getID(), false);
            trgt.selectID(databaseHelper, trgt.getID(), false);
            srcf.setIsNested(false);
            trgt.setIsNested(false);
        }
        initExchangeables();
    }

    /**
     * isAssignableFrom also accepts subclasses. The set of types is the same thirteen that
     * initExchangeables registers.
     */
    public static boolean isClassExchangable(Class <?> doClass) {
        return BudgetTypes.class.isAssignableFrom(doClass) ||
                BudgetItems.class.isAssignableFrom(doClass) ||
                Contractors.class.isAssignableFrom(doClass) ||
                Projects.class.isAssignableFrom(doClass) ||
                Units.class.isAssignableFrom(doClass) ||
                Locations.class.isAssignableFrom(doClass) ||
                Currencies.class.isAssignableFrom(doClass) ||
                Accounts.class.isAssignableFrom(doClass) ||
                PermanentTypes.class.isAssignableFrom(doClass) ||
                PermanentTransactions.class.isAssignableFrom(doClass) ||
                Transactions.class.isAssignableFrom(doClass) ||
                Budgets.class.isAssignableFrom(doClass) ||
                ConnectedTransactions.class.isAssignableFrom(doClass);
    }

    /**
     * The order is kept in mExchangeables, so collections are serialized in this sequence and
     * applyChanges processes them in it.
     */
    void initExchangeables() {
        mExchangeablesTypes.add(new BudgetTypes());
        mExchangeablesTypes.add(new Budgets());
        mExchangeablesTypes.add(new BudgetItems());
        mExchangeablesTypes.add(new Contractors());
        mExchangeablesTypes.add(new Projects());
        mExchangeablesTypes.add(new Units());
        mExchangeablesTypes.add(new Locations());
        mExchangeablesTypes.add(new Currencies());
        mExchangeablesTypes.add(new Accounts());
        mExchangeablesTypes.add(new PermanentTypes());
        mExchangeablesTypes.add(new PermanentTransactions());
        mExchangeablesTypes.add(new Transactions());
        mExchangeablesTypes.add(new ConnectedTransactions());
    }

    void prepareExchangeables(BZExchangeables exchangeables,
                              BZObject doClass,
                              BZFilters filters,
                              String mLastSendDate,
                              String mCurrentDate,
                              BZObjectMappingListener objectMappingListenerListener) {

   	 // The detail and action joins below can return a master row once per matching row, e.g. three
   	 // times for a transaction with three changed details, so IDs are de-duplicated.
   	 exchangeables.setUseDistinctIds(true);
        exchangeables.setObjectMappingListener(objectMappingListenerListener);
   	 exchangeables.setSQLQueryListener(new BZObjectsSQLQueryListener() {
   		 @Override
   		 public String createSelectQuery(BZObjects objects, String sqlCondition) {

            String JoinDetails   = "";
            String DeletedByIds  = "";
            String tempAlias = objects.getAlias("");

            // Changes of detail rows also mark their master record as changed
            if (objects.getTableName().equals("Transactions")) {
					JoinDetails = " JOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)";
                DeletedByIds = " OR (ACS.Actions_RecordsID = TD.TransactionDetails_ID" +
                                " AND ACS.Actions_TablesName = 'TransactionDetails')";
            } else if (objects.getTableName().equals("PermanentTransactions")) {
					JoinDetails = " JOIN PermanentTransactionDetails PTD ON (PT.PermanentTransactions_ID = PTD.PermanentTransactions_ID)";
                DeletedByIds = " OR (ACS.Actions_RecordsID = PTD.PermanentTransactionDetails_ID" +
                        " AND ACS.Actions_TablesName = 'PermanentTransactionDetails')";
            }

				// A record qualifies when it belongs to a local node or to the target node, and an
				// action by a local node on it, or for transactions on one of its detail rows,
				// falls after the last send time and up to the current time. Both times are
				// inserted into the SQL exactly as given.
				String query = 	"SELECT " + tempAlias + "." + objects.getTableName() + "_ID," +
                    tempAlias + "." + objects.getTableName() + "_UUID," +
                    doClass.getDatabaseFields(tempAlias) +
							" FROM " + objects.getTableName() + " " + tempAlias +
                    JoinDetails +
							" \tJOIN Nodes NDO " +
							"\t\t\tON (" + tempAlias + ".Nodes_ID = NDO.Nodes_ID" +
							" \t\t\t\tAND (COALESCE(NDO.Nodes_IsLocal, 0) = 1 " +
							" \t\t\t\t\t OR NDO.Nodes_ID = " + String.valueOf(mEnvelope.getTargetNode().getID()) +
							")" +
							"           ) " +
							"\tJOIN Actions ACS " +
							"\t\t\tON ( (ACS.Actions_RecordsID = " + tempAlias + "." + objects.getIdFieldName() +
							" \t\t\t  AND ACS.Actions_TablesName = '" + objects.getTableName() + "'" +
							"              ) " + DeletedByIds +
							"            )  " +
                    "\tJOIN Nodes ND ON (ACS.Nodes_ID = ND.Nodes_ID" +
							" \t\t\t\tAND ND.Nodes_IsLocal = 1)" +
                    "  WHERE ACS.Actions_Time  > " + mLastSendDate +
							" \tAND ACS.Actions_Time  <= " + mCurrentDate;
				// Scope and per-type filters are appended as one extra AND group, but only when
				// they produce any text.
				String conditions = filters.getConditions(mDatabaseHelper.getContext(), true);
				if (!conditions.isEmpty()) {
					return query + " AND ( " + conditions + ")";
				}
				return query;
   		 }
   	 });
   	 // After the master rows load, each object's detail rows are loaded as well, so they are
   	 // serialized with it.
   	 exchangeables.getObjects(mDatabaseHelper);
   	 if (exchangeables.getHasDetails()) {
   		 for (int j = 0; j < exchangeables.getCount(); j++) {
   			 BZObject transaction = exchangeables.getObject(j);
   			 transaction.selectDetails(mDatabaseHelper);
   	   }
   	 }
    }

    /**
     * Reads action rows of one action type recorded by local nodes in the same time window, with
     * no detail joins. The affected record's ID and UUID are aliased as the action's own ID and
     * UUID, and its name is left empty.
     */
    private Actions getDeletedExchangeables(String mLastSendDate, String mCurrentDate) {
   	 Actions deletedExchangeables = new Actions();
   	 deletedExchangeables.setSQLQueryListener(new BZObjectsSQLQueryListener() {
   		 @Override
   		 public String createSelectQuery(BZObjects objects, String sqlCondition) {
   			 return 	"SELECT '' AS Actions_Name," +
   					 	"        A.Actions_Time," +
   					 	"         A.Actions_Type, " +
            			" \t\tA.Actions_RecordsID,"
            		+	"\t\tA.Actions_TablesName, " +
            			"\t\tA.Actions_RecordsID   AS Actions_ID," +
            			"\t\tA.Actions_RecordsUUID AS Actions_UUID " +
   					 	"  FROM Actions A" +
   					 	"        JOIN Nodes ND ON (A.Nodes_ID = ND.Nodes_ID AND ND.Nodes_IsLocal = 1) " +
   					 	"WHERE A.Actions_Type = 3" +
   					 	"   AND A.Actions_Time  > " + mLastSendDate +
   					 	"  AND A.Actions_Time  <= " + mCurrentDate;
   		 }
   	 });
   	 deletedExchangeables.getObjects(mDatabaseHelper);
   	 return deletedExchangeables;
    }

    /**
     * An empty ID string or "0" means nothing is selected, so no filter is added. Otherwise the
     * filter matches the named field against those IDs.
     */
    private void addFilter(BZFilters tempFilters, String filterName, String filterClause, BZObject object) {
   	 String ids = object.getIDs();
	 	if (!ids.isEmpty() && !ids.equals("0")) {
	 	    tempFilters.addFilter(filterName, true, filterClause, ids);
      }
    }

    /**
     * Like addFilter, but matches an explicit ID column under a table alias, e.g. Accounts_ID of
     * A.
     */
    private void addIdFilter(BZFilters tempFilters, String filterName, String idFieldName, String tableName, String filterClause, BZObject object) {
   	 String ids = object.getIDs();
	 	if (!ids.isEmpty() && !ids.equals("0")) {
	 	    tempFilters.addFilter(filterName, "", idFieldName, tableName, true, filterClause, ids);
      }
    }

    /**
     * A null scope or one with an ID not above zero adds nothing. Otherwise each of the four
     * selections can add both a field filter and an ID filter.
     */
    private void addScopeFilters(BZFilters tempFilters, Scope scope, String filterClause) {
   	 if (scope != null && scope.getID() > 0) {

        addFilter(tempFilters, "mAccount", filterClause, scope.getAccount());
        addFilter(tempFilters, "mBudgetItem", filterClause, scope.getBudgetItem());
        addFilter(tempFilters, "mProject", filterClause, scope.getProject());
        addFilter(tempFilters, "mUnit", filterClause, scope.getUnit());

        addIdFilter(tempFilters, "#mId1", "Accounts_ID", "A", filterClause, scope.getAccount());
   	   addIdFilter(tempFilters, "#mId2", "BudgetItems_ID", "BI", filterClause, scope.getBudgetItem());
        addIdFilter(tempFilters, "#mId3", "Projects_ID", "P", filterClause, scope.getProject());
        addIdFilter(tempFilters, "#mId4", "Units_ID", "U", filterClause, scope.getUnit());
	 }
    }

    /**
     * The permitted scope produces IN filters and the forbidden scope produces NOT IN filters,
     * both in one set.
     */
    private BZFilters createScopeFilters(Node node) {
   	 BZFilters tempFilters = new BZFilters();

        addScopeFilters(tempFilters, node.getPermittedScope(), BZConditions.IN);
        addScopeFilters(tempFilters, node.getForbiddenScope(), BZConditions.NOT_IN);

   	 return tempFilters;
    }

    /**
     * Derives the filter set for one object class from the node filters; a null object gives an
     * empty set.
     */
    private BZFilters createScopeFilters(BZExchangeables exchangeables, BZObject object, BZFilters filtersOfNode) {
   	 BZFilters tempFilters = new BZFilters();

      if (object != null) {
        	tempFilters.initializeFilter(mDatabaseHelper.getContext(), object, exchangeables, filtersOfNode, false);
        }
   	return tempFilters;
    }

    /**
     * The envelope is numbered first. The send window then runs from the envelope's last send date
     * to its current time.
     */
    public void preparePackage() {
   	 mEnvelope.setNumber(mDatabaseHelper);

   	 String mLastSendDate         = mEnvelope.getLastSendDate(mDatabaseHelper);
   	 String mCurrentDate          = mEnvelope.getDateTimeAsString();
   	 // Nested objects are mapped only through their name fields, and their own references are not
   	 // loaded, so references stay one level deep.
   	 final BZObjectMappingListener nestedObjectMappingListener = new BZObjectMappingListener() {
				@Override
				public void onMap(BZObject object, Cursor cur, DatabaseHelper conn, boolean isNested) {
					if (BZNamedObject.class.isAssignableFrom(object.getClass())) {
						((BZNamedObject) object).setAsNamedObjectFromResultSet(cur, conn);
				}
				}

				@Override
				public void onMapNested(BZObject object, DatabaseHelper conn, String nestedObjectField, BZObject nestedObject, long nestedObjectID, boolean isNested) {

				}
			};
        // Top-level records are mapped in full, and each referenced object is loaded by ID with
        // the name-only listener above.
        BZObjectMappingListener 	objectMappingListenerListener = new BZObjectMappingListener() {

            @Override
            public void onMapNested(BZObject object, DatabaseHelper conn, String nestedObjectField, BZObject nestedObject, long nestedObjectID, boolean isNested) {
           		nestedObject.setObjectMappingListener(nestedObjectMappingListener);
           		nestedObject.selectID(conn, nestedObjectID, false);
            }

            @Override
             public void onMap(BZObject object, Cursor cur, DatabaseHelper conn, boolean isNested) {
                object.setAsObjectFromResultSet(cur, conn, isNested);
            }
        };
        BZFilters filters = createScopeFilters(mEnvelope.getTargetNode());
        // When the target node does not take data, mExchangeables stays empty and the package
        // carries only its envelopes and version.
        if (mEnvelope.getTargetNode().getSendData()) {
	 		for (BZExchangeables exchangeables : mExchangeablesTypes) {
	   		BZObject	  dosClass = exchangeables.createObject();
	   		BZFilters filtersDO = createScopeFilters(exchangeables, dosClass, filters);
	   		prepareExchangeables(exchangeables, dosClass, filtersDO, mLastSendDate, mCurrentDate, objectMappingListenerListener);
	   		// Empty collections are left out, so they are never serialized.
	   		if (exchangeables.getCount() > 0) {
	   			mExchangeables.add(exchangeables);
	   		}
	   	}
   		 // Deletions are appended after all record collections.
   		 Actions deletedExchangeables = getDeletedExchangeables(mLastSendDate, mCurrentDate);
	   	if (deletedExchangeables.getCount() > 0)
	    		mExchangeables.add(deletedExchangeables);
   	 }

    }

    /**
     * Calendar and BZFilters values, subclasses included, go through the custom transforms; for
     * every other type match returns null and the framework's defaults apply. The XML goes to a
     * new file in the app cache directory, and the result is null when that file cannot be
     * created.
     */
    public File toTempFileXML() {
   	 Matcher matcher = new Matcher() {
   		CalendarTransform		calendarTransfrom;
   		BZFiltersTransform	filtersTransfrom;

   		{
   			calendarTransfrom = new CalendarTransform();
   			filtersTransfrom = new BZFiltersTransform();
   		}

			@SuppressWarnings("NullableProblems")
			@Override
			public Transform<?> match(Class type) throws Exception {
  			if (Calendar.class.isAssignableFrom(type)) {
  				return calendarTransfrom;
  			} else if (BZFilters.class.isAssignableFrom(type)) {
  				return filtersTransfrom;
  			}
				return null;
			}
   	 };
   	 File cacheDir = mDatabaseHelper.getContext().getCacheDir();
   	 File tempFile = null;
   	 FileOutputStream fos = null;
   	 try {
			tempFile = File.createTempFile("xch", "xml", cacheDir);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
   	 if (tempFile != null) {
   			try {
				fos = new FileOutputStream(tempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
   			if (fos != null) {
   				Serializer s = new Persister(matcher);
   				try {
					s.write(this, fos);
				} catch (Exception e) {
					e.printStackTrace();
					tempFile.delete();
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
   		 }
   	 }
   	 return tempFile;
    }
    /**
     * Serializes the same way into memory; any write error returns null instead of a partly
     * written stream.
     */
    public BZByteArrayOutputStream toMemoryXML() {
   	 Matcher matcher = new Matcher() {
   		CalendarTransform		calendarTransfrom;
   		BZFiltersTransform	filtersTransfrom;

   		{
   			calendarTransfrom = new CalendarTransform();
   			filtersTransfrom = new BZFiltersTransform();
   		}

   		@SuppressWarnings("NullableProblems")
			@Override
			public Transform<?> match(Class type) throws Exception {
  			if (Calendar.class.isAssignableFrom(type)) {
  				return calendarTransfrom;
  			} else if (BZFilters.class.isAssignableFrom(type)) {
  				return filtersTransfrom;
  			}
				return null;
			}
   	 };
   	 BZByteArrayOutputStream stream = new BZByteArrayOutputStream();
   	 Serializer s = new Persister(matcher);
   	 try {
			s.write(this, stream);
		} catch (Exception e) {
			e.printStackTrace();
			stream = null;
		}
   	 return stream;
    }

    /**
     * SYNCMODE_APPLY objects are always saved. In default mode, an object with an ID above zero is
     * saved only when modified data is accepted, and one without such an ID only when new data is
     * accepted. Any other sync mode is skipped. The UUID of each saved object is collected.
     */
    private void saveExchangeables(DatabaseHelper conn, BZExchangeables beObjects, boolean saveNew, boolean saveModified, HashSet<String> changedUUIDs) {
    	for (int j = 0; j < beObjects.getCount(); j++) {
    		BZExchangeable object = (BZExchangeable) beObjects.getObject(j);
    		if (object.getSyncMode() == BZExchangeable.SYNCMODE_APPLY) {
    			object.save(conn, true);
    			changedUUIDs.add(object.getUUID());
    		} else if (object.getSyncMode() == BZExchangeable.SYNCMODE_DEFAULT) {
    			if (object.getID() > 0) {
    				if (saveModified) {
    					object.save(conn, true);
    					changedUUIDs.add(object.getUUID());
    				}
    			} else {
    				if (saveNew) {
    					object.save(conn, true);
    					changedUUIDs.add(object.getUUID());
    				}
    			}
    		}
    	}

    	// Runs once per collection, after all of its objects have been handled.
    	beObjects.afterSave(mDatabaseHelper);
	}
    
    /**
     * A false flag stays false. A table list that is not empty and not "0" narrows the flag: it
     * stays true only if the table name, or else the master table name, appears as a word in the
     * list.
     */
    private boolean getReceiveFlag(boolean receiveEntity, String receivedEntities, String tablesName, String masterTablesName) {
	    if (receiveEntity && !receivedEntities.isEmpty() && !receivedEntities.equals("0")) {
	      receiveEntity = BZRegExp.textContainsWord(receivedEntities, tablesName);
	      if (!receiveEntity && masterTablesName != null && !masterTablesName.isEmpty()) {
	        receiveEntity = BZRegExp.textContainsWord(receivedEntities, masterTablesName);
	      }
      }
	    return receiveEntity;
    }
    
    /**
     * Assigns the connection, then synchronizes the sender node's ID with the local database and
     * reloads it so its receive settings are current.
     */
    public void applyChanges(DatabaseHelper conn) {

    	mDatabaseHelper = conn;
    	HashSet<String> changedUUIDs = new HashSet<>();
    	Node sourceNode = mEnvelope.getSourceNode();
		sourceNode.synchronizeID(mDatabaseHelper);
		sourceNode.selectID(mDatabaseHelper, sourceNode.getID(), false);
		// The free version does not accept incoming changes
		if (!mDatabaseHelper.getContext().getPackageName().equals("biz.velrilix.budgetfree")) {
			for (BZExchangeables beObjects: mExchangeables) { 
				// Deletions arrive as a list of actions
				if (beObjects.getClass() == Actions.class) {
		    	Actions deletedObjects = (Actions) beObjects;
		    	deletedObjects.deleteByUUIDs(conn, sourceNode, changedUUIDs);
				} else  {
					// A collection is processed only when new or modified records of its table, or
					// of its master table, are accepted. synchronize runs before saving and shares
					// the same UUID set.
					boolean receiveNewData = getReceiveFlag(sourceNode.getReceiveNewData(), sourceNode.getReceiveNewDataTables().getIDs(), beObjects.getTableName(), beObjects.getExchangeMasterTableName());
			    boolean receiveModifiedData = getReceiveFlag(sourceNode.getReceiveModifiedData(), sourceNode.getReceiveModifiedDataTables().getIDs(), beObjects.getTableName(), beObjects.getExchangeMasterTableName());
			    if (receiveNewData || receiveModifiedData) {
			    	beObjects.synchronize(mDatabaseHelper, sourceNode, changedUUIDs);
			    	saveExchangeables(conn, beObjects, receiveNewData, receiveModifiedData, changedUUIDs);
			    }
				}
			}
		} else {
        	Event.write(mDatabaseHelper, R.string.events_exchange_free_version_does_not_receive_changed, sourceNode.getName(), EventTypes.EVENTTYPE_EXCHANGE);
		}
		// Envelopes are stored even when no changes were accepted, after their nodes' IDs are
		// synchronized.
		mEnvelope.getTargetNode().synchronizeID(mDatabaseHelper);
        mEnvelope.save(mDatabaseHelper);
        // A response loaded by the constructor has an ID above zero. It is reset to -1 before
        // saving, and its two nodes are synchronized first.
        if (mResponse.getID() > 0) {
      		 mResponse.setID(-1);
      		 Node   srff = mResponse.getSourceNode();
      		 Node   trgt = mResponse.getTargetNode();
           srff.synchronizeID(mDatabaseHelper);
           trgt.synchronizeID(mDatabaseHelper);
           mResponse.save(mDatabaseHelper);
      	 }
     }
	 
	/**
	 * Returns null when parsing fails. Non-strict reading skips XML elements the class does not
	 * declare. Unlike the writers, transforms apply only to exactly Calendar and BZFilters.
	 */
	public static Package fromXML(StringReader stream) {
        Matcher matcher = new Matcher() {
			@Override
			public Transform<?> match(Class type) throws Exception {
  			if (type == Calendar.class) {
  				return new CalendarTransform();
  			} else if (type == BZFilters.class) {
  				return new BZFiltersTransform();
  			}
				return null;
			}
        };
        Serializer s = new Persister(matcher);
    	Package pkgObject = null;
		try {
			pkgObject = s.read(Package.class, stream, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
       return pkgObject;
	}
	   
	/**
	 * Also clears DeserializedObjectsCache before and after parsing, including after a failure, so
	 * objects cached during one read do not carry over to the next.
	 */
	public static Package fromXML(InputStream stream) {
        Matcher matcher = new Matcher() {
			@Override
			public Transform<?> match(Class type) throws Exception {
  			if (type == Calendar.class) {
  				return new CalendarTransform();
  			} else if (type == BZFilters.class) {
  				return new BZFiltersTransform();
  			}
				return null;
			}
        };
        Serializer s = new Persister(matcher);
    	Package pkgObject = null;
		try {
			DeserializedObjectsCache.clearCache();
			pkgObject = s.read(Package.class, stream, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DeserializedObjectsCache.clearCache();
       return pkgObject;
	}
	/**
	 * Reads the number from the envelope; on the sending side preparePackage assigns it.
	 */
	public int getNumber() {
		return mEnvelope.getNumber();
	}
}
