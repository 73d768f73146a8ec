/*
 * Supplies a ViewPager with one list page per master record of the named-object class, or a single
 * page when that class has no master class. The constructor looks up the class's object set, loads
 * the master names once, and reserves one null slot per page in mViews. instantiateItem fills a
 * slot lazily through instaniateItem, and destroyItem empties it again. The click and check
 * listeners must be set before pages are built, because each page receives them only when it is
 * created. Position-based accessors read through the live page's list adapter and fall back to the
 * parent filters or the class's object set otherwise.
 */
package bme.activity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;

import java.util.ArrayList;

public class NamedObjectsPageAdapter extends PagerAdapter  {

	private Context 								    mContext;
    private String                                      mClassName;
	private BZFilters 								    mParentFilters;
	/**
	 * One slot per page, indexed by position; null means that page is not built at the moment. Its
	 * length is fixed in the constructor, so writes are guarded by a size check.
	 */
	private ArrayList< NamedObjectsView >       		mViews;
	private LayoutInflater 							    mLayoutInflater;
	private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener
                                                        mOnListItemCheckListener;
    private BZFlexibleAdapter.BZFlexibleAdapterClickListener
                                                        mOnListItemClickListener;
	/**
	 * Stays null when the class has no master class; getCount, getPageTitle and instaniateItem
	 * branch on this.
	 */
	private BZObjects                                   mMasterObjects;
	private String                                      mMasterClassName;
	private DatabaseHelper                              mDatabaseHelper;
	private String                                      mCustomCondition;
	/**
	 * Object set for mClassName, used for the master class name, the title and per-master filters;
	 * when it is null there is no master paging.
	 */
	BZNamedObjects                                      mCachedNamedObjects;

	public NamedObjectsPageAdapter(Context context, String ClassName, BZFilters parentFilters, String customCondition) {
		super();

		mContext 		            = context;
		mClassName                  = ClassName;
		mParentFilters 		        = parentFilters;

		mCustomCondition            = customCondition;

		mViews = new ArrayList<>();

		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDatabaseHelper             = new DatabaseHelper(context);

		// The result is cast to BZNamedObjects, so mClassName has to name a named-objects class.
		mCachedNamedObjects         = (BZNamedObjects) BZObjects.getInstance(ClassName);
		if (mCachedNamedObjects != null) {
		    mMasterClassName = mCachedNamedObjects.getMastersClassName();
        }

        // One page per master object, or a single page when there are no masters
        if (mMasterClassName != null && ! mMasterClassName.isEmpty()) {
            mMasterObjects      = BZObjects.getInstance(mMasterClassName);
            // The master names are loaded here, before the slot loop below, because the page count
            // is taken from this load.
            mMasterObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, null);
            // Later mappings fill each master only through its named-object fields; the nested
            // hook is left empty, so nested fields stay unmapped.
            mMasterObjects.setObjectMappingListener(new BZObjectMappingListener() {
                @Override
                public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean isNested) {
                    ((BZNamedObject) object).setAsNamedObjectFromResultSet(cursor, databaseHelper);
                }

                @Override
                public void onMapNested(BZObject bzObject, DatabaseHelper databaseHelper, String fieldAlias, BZObject nestedObject, long nestedObjectId, boolean isNested) {

                }
            });

            // Reserves one empty slot per master, so three masters give three pages whose views
            // are built on demand.
            for (int i = 0; i < mMasterObjects.getCount(); i ++) {
                mViews.add( null );
            }
        } else {
            mViews.add( null );
        }
	}

    @Override
    public CharSequence getPageTitle(int position) {
        // With masters, the tab shows the master's name. Otherwise it shows the class title, then
        // the live page's object title, and finally the generic directories string.
        if (mMasterObjects != null) {
            return ((BZNamedObject) mMasterObjects.getObject(position)).getName();
        } else {
            BZObjects objects = getCachedObjects(position);

            if (objects != null) {
                return objects.getTitle(mContext);
            } else {
                return mContext.getString(R.string.menu_directories);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A view that is no longer in mViews, for example one cleared by destroyItem, reports
        // POSITION_NONE so the pager drops it; a view that is still stored keeps its index.
        int index = mViews.indexOf(object);

        if (index < 0) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    /**
     * Builds a fresh page without checking for an existing one; instantiateItem decides whether
     * this is needed.
     */
    public NamedObjectsView instaniateItem(ViewGroup container, int position) {
        BZFilters masterFilters;

        if (mMasterObjects != null) {
            // Narrows the parent filters to the master at this position, so each page lists only
            // that master's children.
            masterFilters = mCachedNamedObjects.getMasterFilters(mMasterObjects.getObject(position), mParentFilters);
        } else {
            masterFilters = mParentFilters;
        }

        NamedObjectsView view = new NamedObjectsView();
        view.setOnListItemClickListener(mOnListItemClickListener);
        view.setOnListItemCheckListener(mOnListItemCheckListener);

        // Looked up again for each page rather than reusing mCachedNamedObjects.
        BZNamedObjects namedObjects = (BZNamedObjects) BZObjects.getInstance(mClassName);

        view.setObject(mContext, namedObjects, masterFilters, mCustomCondition);

        // Must follow setObject and the listener setters, since createView reads the adapter and
        // hands both listeners over to the list.
        view.createView(mLayoutInflater, container, null);

        // Positions beyond the slots reserved in the constructor are built but not stored.
        if (position < mViews.size()) {
            mViews.set(position, view);
        }

        return view;
    }

    public NamedObjectsView getView(int position) {
        if (position < mViews.size()) {
            return mViews.get(position);
        } else {
            return null;
        }
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

        // Reuses a stored page when one exists, so its adapter and list state survive the pager
        // re-requesting it.
        NamedObjectsView view = getView(position);

        if (view == null) {
            view = instaniateItem(container, position);
        }

        // Inserts the page's root view at index 0 of the pager container.
        container.addView(view.getView(), 0);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Clearing the slot makes the next instantiateItem build a new page and makes
		// getItemPosition return POSITION_NONE for this object.
		container.removeView( ((NamedObjectsView) object).getView() );
		if (position < mViews.size()) {
			mViews.set(position, null);
		}
	}

	@Override
	public int getCount() {
        if (mMasterObjects != null) {
            return mMasterObjects.getCount();
        } else {
            return 1;
        }
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((NamedObjectsView) object).getView() == view;
	}

	public BZObjects getMasterObjects() {
		return mMasterObjects;
	}

	/**
	 * Only valid when master objects exist; without masters mMasterObjects is null.
	 */
	public BZObject getMasterObject(int itemPos) {
        return mMasterObjects.getObject(itemPos);
	}

	/**
	 * Uses the live page's filters, which include any search or spinner changes; without a built
	 * page it falls back to the unnarrowed parent filters.
	 */
	public BZFilters getFilters(int itemPos) {
        BZFilters filters;
        IListAdapter adapter = getAdapter(itemPos);
        if (adapter != null) {
            filters = adapter.getFilters();
        } else {
            filters = mParentFilters;
        }

        return filters;
	}

	public String getObjectClassName(int itemPos) {
        String objectClassName;
        IListAdapter iListAdapter = getAdapter(itemPos);
        if (iListAdapter != null) {
            objectClassName = iListAdapter.getObjectClassName();
        } else {
            objectClassName = BZObjects.getInstance(mClassName).getObjectClassName();
        }

        return objectClassName;
	}
	
	public String getObjectsAlias(int itemPos, String defaultAlias) {
        String objectsAlias;
        IListAdapter iListAdapter = getAdapter(itemPos);
        if (iListAdapter != null) {
            objectsAlias = iListAdapter.getObjectsAlias(defaultAlias);
        } else {
            objectsAlias = BZObjects.getInstance(mClassName).getAlias(defaultAlias);
        }

        return objectsAlias;
	}

	public IListAdapter getAdapter(int position) {
        IListAdapter adapter;
        NamedObjectsView namedObjectsView = getView(position);
        if (namedObjectsView != null) {
            adapter = namedObjectsView.getAdapter();
        } else {
            adapter = null;
        }

        return adapter;
	}

	public void refreshData(int position) {
        IListAdapter adapter = getAdapter(position);
        if (adapter != null) {
            adapter.refreshData();
        }
	}

	/**
	 * The class object set takes priority; only when it is absent are the page adapter's objects
	 * used, and null is returned if that page is not built.
	 */
	public BZObjects getCachedObjects(int position) {
        BZObjects objects;

        if (mCachedNamedObjects != null) {
            objects = mCachedNamedObjects;
        } else {
            IListAdapter adapter = getAdapter(position);
            if (adapter != null) {
                objects = adapter.getObjects();
            } else {
                objects = null;
            }
        }

        return objects;
	}

    /**
     * Maps a master id to its page; with no masters the single page 0 is returned.
     */
    public int getItemPosition(long objectID) {
        int itemPos = 0;
        if (mMasterObjects != null) {
            itemPos = mMasterObjects.getPositionByID(objectID);
        }

        return itemPos;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public void setOnListItemClickListener(BZFlexibleAdapter.BZFlexibleAdapterClickListener onListItemClickListener) {
        mOnListItemClickListener = onListItemClickListener;
    }

    public void setOnListItemCheckListener(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onListItemCheckListener) {
        mOnListItemCheckListener = onListItemCheckListener;
    }

    /**
     * Forwards the menu item to the objects of the page at itemPos, returning false when that page
     * is not built or has no objects.
     */
    public boolean onOptionsItemSelected(Context context, MenuItem item, int itemPos) {
        boolean result = false;

        IListAdapter adapter = getAdapter(itemPos);
        if (adapter != null) {
            BZObjects objects = adapter.getObjects();
            if (objects != null) {
                result = objects.onOptionsItemSelected(context, item);
            }
        }

        return result;
    }

    public String getObjectsTitle(Context context) {
        String title;

        BZNamedObjects objects = mCachedNamedObjects;
        if (objects != null) {
            title = objects.getTitle(context);
        } else {
            title = null;
        }

        return title;
    }
}
