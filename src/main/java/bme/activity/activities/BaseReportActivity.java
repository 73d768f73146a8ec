/*
 * Shows report pages in a ViewPager, usually one page per budget type that still has an open
 * account, and keeps them across recreation as the retained ViewsPageAdapter. createRetainObject
 * builds the pages from the intent in one of three ways: through a shortcut dialog, from a stored
 * list-view setting id, or from a class name with parent filters. restoreRetainObject reattaches
 * an existing adapter instead. A broadcast on INTENT_REFRESH calls refresh right away, or marks
 * the adapter so onStart refreshes once the activity is visible again. Page settings are kept as
 * ListViewSetting ids in SharedPreferences; they are written in beforeSaveInstance and read when
 * pages are created, while subclasses create the pages and apply filters and settings.
 */
package bme.activity.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ShortcutCreateDialog;
import bme.activity.views.GettingStartedView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.activity.viewsreportbase.SettingsReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.Sortings;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * Представление для отображения отчетов по данным 
 * 
 */
public abstract class BaseReportActivity extends LockedActivity {
	
	/**
	 * Shared page list, null until createRetainObject, the shortcut dialog's onReady or
	 * restoreRetainObject sets it; onStart, the receiver and getCurrentView check for null, most
	 * other methods assume it is set.
	 */
	private ViewsPageAdapter<ExportablePagerView> mPagerAdapter;
    /**
     * Kept so onDestroy unregisters the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver mUpdateReceiver;
	public static String INTENT_REFRESH = "biz.velrilix.Refresh";
	/**
	 * Sum of positive REQUEST_REFRESH_DATA result codes, starting from RESULT_CANCELED (0); two
	 * child results of 1 give 2, which becomes this activity's result.
	 */
	private int mResult;
	/**
	 * Spinner result held from onActivityResult until onResume applies it and clears it.
	 */
	private Intent mResultDataIntent;

    /**
     * Hook deciding when the page list counts as empty, which makes both creation and refresh add
     * the getting-started page.
     */
    protected boolean isEmpty(ArrayList<ExportablePagerView> views) {
        return views.isEmpty();
    }

    /**
     * After creation, an empty list gets one getting-started page, so the pager always has at
     * least one page; it uses the same fixed id that afterRefreshViews looks up.
     */
    protected void afterCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper db) {
        if (isEmpty(views)) {
            ExportablePagerView view = new GettingStartedView(this);
            view.setId(2131755297L);
            view.setCaption(getString(R.string.context_menu_getting_started));
            views.add(view);
        }
    }

    /**
     * Reuses the getting-started page already in the adapter when there is one; returns true only
     * when a new page had to be built, which tells refresh to reset the adapter.
     */
    protected boolean afterRefreshViews(ArrayList<ExportablePagerView> views, DatabaseHelper db) {
        boolean updated = false;
        if (isEmpty(views)) {
            ExportablePagerView view = mPagerAdapter.getViewById(2131755297L);
            if (view == null) {
                view = new GettingStartedView(this);
                view.setId(2131755297L);
                view.setCaption(getString(R.string.context_menu_getting_started));
                updated = true;
            }
            views.add(view);
        }
        return updated;
    }

	@Override
	public void onCreate(Bundle inst) {
		super.onCreate(inst);

		mResult = RESULT_CANCELED;
	    // При изменении данных обновить представления
	    IntentFilter filter = new IntentFilter(INTENT_REFRESH);
	    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// While stopped, the refresh is only flagged on the adapter, so onStart runs it
				// once instead of rebuilding pages off screen.
				if (getIsStopped()) {
					if (mPagerAdapter != null) {
						mPagerAdapter.setRefreshRequired(true);
					}
				} else {
					refresh();
				}
			}
	    };
	    this.registerReceiver(updateReceiver, filter);
		mUpdateReceiver = updateReceiver;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	    this.unregisterReceiver(this.mUpdateReceiver);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Runs a refresh deferred by the receiver and clears the flag first, so it runs once per
    	// deferral.
    	if ((mPagerAdapter != null) && mPagerAdapter.getRefreshRequired()) {
    		mPagerAdapter.setRefreshRequired(false);
    		refresh();
    	}
    }
	/**
	 * Reloads the page at the pager's current position and returns it, or null when the adapter
	 * has no page there.
	 */
	protected ExportablePagerView refreshCurrentView() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int pagerPosition = pager.getCurrentItem();
        ExportablePagerView cv = mPagerAdapter.getView(pagerPosition);
        if (cv != null) {
        	cv.refreshData();
        }
        return cv;
	}
	protected void refreshViews(ArrayList<ExportablePagerView> views) {
		for (ExportablePagerView view : views) {
			if (view != null) {
				view.refreshData();
			}
		}
	}
	/**
	 * Обновить данные или загрузить новые
	 * 
	 */
	protected void refresh(){
		// Without a class name missing pages cannot be created, so nothing is refreshed at all.
		String className = getListViewClassName();
		
		if (className != null) {
			ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();
			DatabaseHelper db = new DatabaseHelper(this);
			BudgetTypes budgetTypes = getBudgetTypes(db);
			// Subclass may pre-fill the list; a true result forces the adapter reset below.
			boolean viewsCreated = beforeUpdateViews(mPagerAdapter, views, db);
			
			for (BZObject i : budgetTypes.getObjects())
			{
				BudgetType object = (BudgetType) i;
				// Pages are matched to budget types by id, so existing pages keep their state;
				// pages whose budget type is no longer returned are dropped because only matched
				// pages enter the new list.
				ExportablePagerView cv = mPagerAdapter.getViewById(object.getID());
				
				if (cv == null)
				{
					// Caption -1 and no filter: refresh creates new pages without a title resource
					// or stored setting.
					cv = createView(-1, className, object, null); 
					viewsCreated = true;
				}
				// View могут не создать
				if (cv != null){
					views.add(cv);
				}
			}
			boolean gettingStartedLayoutRequired = afterRefreshViews(views, db);
			
			// The adapter is replaced only on creation, a new getting-started page or a count
			// change; e.g. archiving the last open account of one of three budget types leaves 2
			// pages, 2 differs from 3 and the adapter is reset, otherwise only data is reloaded.
			if (viewsCreated 
					|| gettingStartedLayoutRequired 
					|| (views.size() != mPagerAdapter.getCount())){
				mPagerAdapter.setViews(views);
				mPagerAdapter.notifyDataSetChanged();
			}
			refreshViews(views);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
			if (resultCode > 0) {
				// Positive codes accumulate, so several child changes are all reported back
				// through setResult.
				mResult += resultCode;
				setResult(mResult, null);
			}
		}
		else if (requestCode == ActivityRequestCodes.REQUEST_FILTER_DATA){
			// The filter screen returns BZFilters under "Filters"; they go to the page now shown,
			// which then reloads its data.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				BZFilters newFilters = (BZFilters) bundle.getParcelable("Filters");
				// его необходимо применить к View (тому, у которого сейчас фокус) 
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				int pagerPosition = pager.getCurrentItem();
		        ExportablePagerView view = mPagerAdapter.getView(pagerPosition);
		        applyFilters(view, newFilters);
				view.refreshData();
			}
		}
		else if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
			if (data != null) {
				// The request code is stored inside the intent so onResume, which runs after this
				// callback, knows how to apply it.
				mResultDataIntent = data;
				mResultDataIntent.putExtra("requestCode", requestCode);
			}
		}
	}
	
	/**
	 * Unlike the filter result branch, this applies filters to the current page without reloading
	 * its data.
	 */
	@Override
	public void applyRangeFromFilters(BZFilters newFilters) {
		// его необходимо применить к View (тому, у которого сейчас фокус) 
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int pagerPosition = pager.getCurrentItem();
		applyFilters(mPagerAdapter.getView(pagerPosition), newFilters);
	}
	
    /**
     * Exports only the page now shown; nothing happens when no page is at that position.
     */
    protected void export() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		int pagerPosition = pager.getCurrentItem();
        ExportablePagerView cv = mPagerAdapter.getView(pagerPosition);
		if (cv != null)
		{
			cv.export(this);
		}
    }
	
	//
	// BEGIN функции по переопределению порождающим классам 
	//
	abstract protected ExportablePagerView createView(int caption, String className, BudgetType type, BZFilters filter);
	
	/**
	 * Builds a page for a list-view class from a stored setting; used by the setting-id path,
	 * while the other overload takes a caption resource id (or -1) and class name; both may return
	 * null, which callers skip.
	 */
	abstract protected ExportablePagerView createView(Class<?> classListView, BudgetType type, BZFilters filter);
	//
	// END функции по переопределению порождающим классам 
	//
	
	/**
	 * Имеет смысл для View, который позволяет хранить настройки 
	 */
	abstract protected boolean isStoringSettingsInPreferenceSupported();
	
	/**
	 * Subclass applies filters to a page; both callers pass the current page.
	 */
	abstract protected void applyFilters(ExportablePagerView view, BZFilters filters);
	
	/**
	 * Выполнить загрузку данных внутри списка. 
	 * 
	 * @param view View, который отображает сгруппированные данные
	 * @param listViewSetting настройки из базы данных
	 */
	abstract protected void loadSettings(
			final ExportablePagerView view, 
			final DatabaseHelper db,
			ListViewSetting listViewSetting, 
			final BZFilters filters,
			final JSONObject extras,
			final Sortings sortings);

    /**
     * Hook run before pages are built by class name; pages it adds come before the budget type
     * pages.
     */
    protected void beforeCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper db) {}

    /**
     * Hook run before refresh matches pages; return true to force the adapter reset.
     */
    protected boolean beforeUpdateViews(ViewsPageAdapter<ExportablePagerView> adapter,
            ArrayList<ExportablePagerView> views, DatabaseHelper db) {
        return false;
    }

	/**
	 * Получение настроек списка, описанных вручную
	 */
	protected ListViewSetting getCustomViewSetting(DatabaseHelper db, ExportablePagerView view, String className) {
		// Returns null unless settings storage is supported and the page is a
		// SettingsExpandablePagerView, in which case the page's own setting key is used instead of
		// a budget type id.
		ListViewSetting listViewSetting = null;

		if (isStoringSettingsInPreferenceSupported() 
				&& SettingsExpandablePagerView.class.isAssignableFrom(view.getClass())) {
			SettingsExpandablePagerView cView = (SettingsExpandablePagerView) view;
			listViewSetting = readListViewSetting(db, className, cView.getListViewSettingKey());
		}
		return listViewSetting;
	}
	
	private void setInitialFilters(ExportablePagerView view, BZFilters filters){
		// Only filterable pages accept initial filters; other pages are left as they are.
		if (FilterablePagerView.class.isAssignableFrom(view.getClass())){
			FilterablePagerView cView = (FilterablePagerView) view;
			cView.setInitialFilters(filters);
		}
	}
	
	/**
	 * Every page list in this class has one page per row returned here.
	 */
	protected BudgetTypes getBudgetTypes(DatabaseHelper db) {
		BudgetTypes budgetTypes = new BudgetTypes();
		budgetTypes.setSQLQueryListener(new BZObjectsSQLQueryListener() {
			@Override
			public String createSelectQuery(BZObjects objects, String sqlCondition) {
		        // Grouping per budget type with the HAVING clause drops types whose
		        // Accounts_Archived sum equals their account count, and the inner joins drop types
		        // without accounts; e.g. flags 1,0,1 sum to 2 of 3, so the type stays with
		        // AllAccountsClosed null, since neither CASE branch matches.
		        return 
		        	"SELECT BT.BudgetTypes_ID, "
		        	+"      BT.BudgetTypes_Name, "
		        	+"\t  BT.BudgetTypes_Share,  "
                    +"\t  BT.BudgetTypes_MarkSharedTransactions, "
                    +"       CASE"
                    +"\t\t\tWHEN SUM(A.Accounts_Archived) = 0 "
                    +"\t\t\tTHEN 0"
                    +"\t\t\tWHEN SUM(A.Accounts_Archived) = SUM(1) "
                    +"\t\t\tTHEN 1"
                    +"       END AS AllAccountsClosed"
		        	+"  FROM BudgetTypes BT"
		        	+"\t      JOIN Budgets B ON (B.BudgetTypes_ID = BT.BudgetTypes_ID)"
                    +"\t      JOIN Accounts A ON (A.Budgets_ID = B.Budgets_ID)"
                    +"  GROUP BY "
                    +"\t  BT.BudgetTypes_ID, "
		        	+"      BT.BudgetTypes_Name, "
		        	+"\t  BT.BudgetTypes_Share,  "
		        	+"\t  BT.BudgetTypes_MarkSharedTransactions"
		        	+"  HAVING     SUM(A.Accounts_Archived) <> SUM(1)"
		        	+"  ORDER BY "
		        	+"      BT.BudgetTypes_Name, 2";
			 }
		});
        // Runs the query now, so callers can use getObjects() without a database.
        budgetTypes.getObjects(db);
        
        return budgetTypes;
	}

	/**
	 * Every page gets the filters, extras and sortings of the one stored setting; its list-view id
	 * picks the page class and title, and an id of 0 or less finishes the activity and returns an
	 * empty list.
	 */
	private ArrayList<ExportablePagerView> createViews(long listViewSettingsID) {
		ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();
		DatabaseHelper db = new DatabaseHelper(this);
		ListViewSetting listViewSetting = new ListViewSetting();
		listViewSetting.selectID(db, listViewSettingsID);
		BZFilters filters = listViewSetting.getFilters();
		JSONObject extras = listViewSetting.getExtras();
		Sortings sortings = listViewSetting.getSortings();
		long listViewId = listViewSetting.getListView().getID();

		if (listViewId > 0) {
			Class<?> classListView = ListViews.getListViewClass(listViewId);
			String lvName = ListViews.getListViewName(this, listViewId);
			setTitle(lvName);
			BudgetTypes budgetTypes = getBudgetTypes(db); 
			// Если задан активный View, то создаем только его
			int activeView =  (extras != null) ? extras.optInt("activeView") : 0;
			
			for (BZObject obj : budgetTypes.getObjects())
			{				
				if ((activeView != 0) && (activeView != obj.getID())) {
					continue;
				}
	
				ExportablePagerView cView = createView(classListView, (BudgetType) obj, filters);
				
				if (cView != null) {
			        // The same Sortings instance from the setting is passed to every page built in
			        // this loop.
			        if (sortings.getCount() == 0 ) {
			        	cView.setDefaultSortings(sortings);
			        }
                    cView.setSortings(sortings);
					// Восстанавливаем сохраненные значения View 
	            	loadSettings(cView, db, listViewSetting, filters, extras, sortings);	

	            	views.add(cView);
				}
			}
		}
		else
		{
			finish();
		}
	
		return views;
	}
	
	/**
	 * Pages built by class name; per budget type, a setting stored under that class name and
	 * budget type id supplies that page's filters, extras and sortings.
	 */
	private ArrayList<ExportablePagerView> createViews(BZFilters parentFilters, int titleId, String className) 
	{
		DatabaseHelper db = new DatabaseHelper(this);
		BudgetTypes budgetTypes = getBudgetTypes(db);
		ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();
        beforeCreateViews(views, db);

		for (BZObject obj : budgetTypes.getObjects())
		{
			// Each page starts from the parent filters; a stored setting replaces them for its own
			// budget type only.
			BZFilters filters = parentFilters;
			JSONObject extras = null;
			Sortings sortings = null;
			ListViewSetting listViewSetting = null;

			// Читаем последнюю сохраненную настройку из базы
			if (isStoringSettingsInPreferenceSupported() && (className != null)) {
				// A setting with an id of 0 or less is treated like no setting.
				listViewSetting = readListViewSetting(db, className, obj.getID());

				if (listViewSetting != null && listViewSetting.getID() > 0) {
					filters = listViewSetting.getFilters();
					extras = listViewSetting.getExtras();
					sortings = listViewSetting.getSortings();
				}
			}

			ExportablePagerView cView = createView(titleId, className, (BudgetType) obj, filters);
			
			if (cView != null) {
				try {
					// Восстанавливаем сохраненную настройку View 
					if (listViewSetting != null && listViewSetting.getID() > 0) {
						if (sortings != null && sortings.getCount() == 0) {
				        	cView.setDefaultSortings(sortings);
						}
						cView.setSortings(sortings);
						loadSettings(cView, db, listViewSetting, filters, extras, sortings);
					}
				} catch (Exception e) {
					// A failure while restoring settings is printed and the page is still added.
					e.printStackTrace();	
				}
				
				views.add(cView);
			}
		}
		
		// Если заданы фильтры, то установка диапазона под выбранный фильтра
		if (parentFilters != null) {
			// Parent filters become initial filters on every filterable page, including pages
			// whose own filters came from a stored setting.
			for (ExportablePagerView view : views){
				setInitialFilters(view, parentFilters);
			}
		}

        // May append the getting-started page when no budget type produced a page.
        afterCreateViews(views, db);
		return views;
	}

	private void setupViewPager(ViewsPageAdapter<ExportablePagerView> adapter) {
		View tabs = findViewById(R.id.pager_tabs);
		
		// Tabs are hidden when there is at most one page.
		if (adapter.getCount() <= 1) {
			tabs.setVisibility(View.GONE);
		}
		else {
			tabs.setVisibility(View.VISIBLE);
		}
		
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		if (tabs instanceof TabLayout) {
			((TabLayout) tabs).setupWithViewPager(pager);
		}
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int row, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            	// On each page change the old action mode is closed, the position is stored in the
            	// adapter so it survives recreation, and the new page starts its own action mode.
            	mPagerAdapter.hideActionMode();
            	mPagerAdapter.setViewPagerPosition(position);
        		ExportablePagerView view = mPagerAdapter.getView(position);
        		if (view != null) {
        			view.startActionMode();
        		}
            }
        });
        // Restores the position stored in the adapter by createRetainObject or beforeSaveInstance.
        pager.setCurrentItem(adapter.getViewPagerPosition());
	}
	@Override
	protected Class<?> getRetainObjectClass() {
		return ViewsPageAdapter.class;
	}
	
	/**
	 * Class name lookup order: intent "className", then the current page's items class (the cast
	 * requires a ReportPagerView), then the list-view class of the stored setting in
	 * "listViewSettingsID"; null if none applies.
	 */
	protected String getListViewClassName() {
		String className = null;
		Intent intent = getIntent();
		if (intent != null) {
			className = intent.getStringExtra("className");
			if (className == null) {
				ExportablePagerView view = getCurrentView();
				if (view != null) {
					className = ((ReportPagerView) view).getExpandableItemsClassName();
				}
				if (className == null) {
					long listViewSettingsID = intent.getLongExtra("listViewSettingsID", -1);
					
					if (listViewSettingsID > 0) {
						DatabaseHelper db = new DatabaseHelper(this);
						ListViewSetting listViewSetting = new ListViewSetting();
						listViewSetting.selectID(db, listViewSettingsID);
						long listViewId = listViewSetting.getListView().getID();
						if (listViewId > 0) {
							className = ListViews.getListViewClass(listViewId).getName();
						}
					}
				}
			}				
		}
		return className;
	}

	/**
	 * -1 keeps the adapter's own position; subclasses return a page index to start elsewhere.
	 */
	protected int getViewPagerInitialPosition() {
		return -1;
	}

	@Override
	protected boolean isRetaingSupported() {
		return true;
	}
	
	@Override
	protected Object createRetainObject() {
		setContentView(R.layout.viewpager_layout_activity);
		setupContentView();

		final Intent intent = getIntent();
		String action = intent.getAction();
		String className = intent.getStringExtra("className");
		final long listViewSettingsID = intent.getLongExtra("listViewSettingsID", -1);
		
		if (className == null) {
			className = getListViewClassName();
		}
		
		// Creating a shortcut only runs the dialog and finishes on either outcome; no adapter is
		// built on this path.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			ShortcutCreateDialog shortcutCreateDialog = new ShortcutCreateDialog(this);
			shortcutCreateDialog.setShortcutCreateDialogResult(
					new ShortcutCreateDialog.ShortcutCreateDialogResult() {
						@Override
						public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewSettingsID) {
							finish();
						}
						@Override
						public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
							finish();
						}
					});
			shortcutCreateDialog.createShortcut();
		}
		else {
			ArrayList<ExportablePagerView> views = null;
			
			// With neither a class name nor a setting id the user picks a setting in the dialog;
			// pages are built in onReady, and this method returns whatever mPagerAdapter holds
			// when runShortcut returns.
			if (className == null && listViewSettingsID == -1) {
				ShortcutCreateDialog shortcutCreateDialog = new ShortcutCreateDialog(this);
				shortcutCreateDialog.setShortcutCreateDialogResult(
						new ShortcutCreateDialog.ShortcutCreateDialogResult() {
							@Override
							public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewSettingsID) {
								if (listViewSettingsID > 0) {
									ArrayList<ExportablePagerView> views = createViews(listViewSettingsID);
									mPagerAdapter = new ViewsPageAdapter<>(views);
									int pagerPosition = getViewPagerInitialPosition();
									if (pagerPosition >= 0) {
										mPagerAdapter.setViewPagerPosition(pagerPosition);
							    	}
									setupViewPager(mPagerAdapter);
								} else {
									finish();
								}
							}
							@Override
							public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
								finish();
							}
						});
				shortcutCreateDialog.runShortcut();
			} else {
				long viewId = -1;
				if (listViewSettingsID > 0) {
					views = createViews(listViewSettingsID);
				} else {
					// The "Filters" extra takes precedence over "parentFilters".
					BZFilters parentFilters = (BZFilters) intent.getParcelableExtra("Filters");
					if (parentFilters == null) {
						parentFilters = (BZFilters) intent.getParcelableExtra("parentFilters");
					}
					viewId = intent.getLongExtra("viewId", -1);
					
					int titleId = intent.getIntExtra("titleId", 0);
					if (titleId > 0) {
						setTitle(titleId);
					}
					views = createViews(parentFilters, titleId, className);
				}
				mPagerAdapter = new ViewsPageAdapter<>(views);
				// A page id from "viewId" wins over getViewPagerInitialPosition.
				if (viewId > 0) {
					mPagerAdapter.setViewPagerPositionById(viewId);
				} else {
					int pagerPosition = getViewPagerInitialPosition();
					if (pagerPosition >= 0) {
						mPagerAdapter.setViewPagerPosition(pagerPosition);
			    	}
				}
				setupViewPager(mPagerAdapter);
			}
		}
		return mPagerAdapter;
	}

	public ViewsPageAdapter<ExportablePagerView> getPagerAdapter() {
		return mPagerAdapter;
	}

	/**
	 * Makes the toolbar the action bar; called after each setContentView in this class.
	 */
	protected void setupContentView() {
		Toolbar tb = findViewById(R.id.top_action_bar);
		setSupportActionBar(tb);
	}
	@Override
	protected void restoreRetainObject(Object retainInst) {
		setContentView(R.layout.viewpager_layout_activity);
		setupContentView();
		
		// Points the retained pages at this new activity before the pager is rebuilt.
		mPagerAdapter = (ViewsPageAdapter<ExportablePagerView>) retainInst;
		mPagerAdapter.setViewsContext(this);
		setupViewPager(mPagerAdapter);
	}

	@Override
	protected void beforeSaveInstance() {
		// Сохраняем настройки представлений, которые позволяют их хранить
		if (isStoringSettingsInPreferenceSupported() && (mPagerAdapter != null)) {
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				// Type checks run in this order, so a page matching both is saved under its master
				// id; any other page type is skipped.
				if (SettingsReportPagerView.class.isAssignableFrom(mPagerAdapter.getView(i).getClass())) {
					SettingsReportPagerView cView = (SettingsReportPagerView) mPagerAdapter.getView(i);
					
					ListViewSetting listViewSetting = cView.getListViewSetting();
					if (listViewSetting != null) {
						writeListViewSetting(listViewSetting, cView.getMasterId());
					}
				}
				else if (SettingsExpandablePagerView.class.isAssignableFrom(mPagerAdapter.getView(i).getClass())) {
					SettingsExpandablePagerView cView = (SettingsExpandablePagerView) mPagerAdapter.getView(i);

					ListViewSetting listViewSetting = cView.getListViewSetting();
					if (listViewSetting != null) {
						// Сохраняем ID настройки View с помощью механизма SharedPreferences
						writeListViewSetting(listViewSetting, cView.getListViewSettingKey());
					}
				}
			}				
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Detaches page views from this activity's pager before its state is saved.
		pager.removeAllViews();
		
		if (mPagerAdapter != null) {
			// Saves the current position for setupViewPager in the next activity instance.
			mPagerAdapter.setViewPagerPosition(pager.getCurrentItem());
		}
	}
	
	public ExportablePagerView getCurrentView() {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Null while the layout or adapter is missing, or when no page is at the current position.
		if ((pager != null) && (mPagerAdapter != null)) {
			int pagerPosition = pager.getCurrentItem();
			return mPagerAdapter.getView(pagerPosition);
		}
		return null;
	}
	private String getSettingKey(String className, long settingKey ) {
		// Example: class name "ReportClass" and key 5 give "ReportClass_5".
		return className.concat("_").concat(String.valueOf(settingKey));
	}
	/**
	 * Чтение настроек списка
	 */
	protected ListViewSetting readListViewSetting(DatabaseHelper db, String className, long settingKey) {
		// Чтение ID настройки
		SharedPreferences sharedPref = 
				getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		// Preferences file is named after the concrete activity class, so each subclass keeps its
		// own ids; a missing key yields -1 and the method returns null.
		long listViewSettingId = 
				sharedPref.getLong(getSettingKey(className, settingKey), -1);

			ListViewSetting listViewSetting;
		if (listViewSettingId > 0) {
			listViewSetting = new ListViewSetting();
			listViewSetting.selectID(db, listViewSettingId);
		}
		else {
			listViewSetting = null;
		}
		return listViewSetting;
	}
	/**
	 * Сохранение настроек View
	 */
	protected void writeListViewSetting(ListViewSetting listViewSetting, long settingKey) {
		// The key uses the class of the setting's own list view, not a caller's class name;
		// settings whose list-view id is 0 or less are not saved.
		long listViewId = listViewSetting.getListView().getID();
		
		if (listViewId > 0) {
			Class<?> classListView = ListViews.getListViewClass(listViewId);
		
			SharedPreferences sharedPref = 
					getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(getSettingKey(classListView.getName(), settingKey), listViewSetting.getID());
			// commit writes synchronously, before state saving continues.
			editor.commit();
		}
	}
	
    @Override
    public void onBackPressed() {
    	ExportablePagerView currentView = getCurrentView();
    	// The current page can block closing; if it allows it and hideBottomSheet reports true,
    	// the back press only hides the sheet.
    	boolean close = true;
    	if (currentView != null) {
    		boolean canFinish = currentView.canFinish();
        	if (canFinish) {
        		close = !hideBottomSheet(currentView.getContentView());
        	} else {
        		close = canFinish;
        	}
    	}
    	if (close) {
    		super.onBackPressed();
    	}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Permission results go to the current page only.
		getCurrentView().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mResultDataIntent != null) {
			int requestCode = mResultDataIntent.getIntExtra("requestCode", 0);
			
			if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_SPINNER) {
				int viewSpinnerId = mResultDataIntent.getIntExtra("viewSpinnerId", 0);
				long objectID = mResultDataIntent.getLongExtra("objectID", 0);
				// A spinner id of 0 means nothing to update; the held intent is cleared either
				// way, so it is applied at most once.
				if (viewSpinnerId != 0) { 
					mPagerAdapter.updateSpinnerValue(this, viewSpinnerId, objectID);
				}
			}
			mResultDataIntent = null;
		}
	}
}
