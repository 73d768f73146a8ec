package biz.velrilix.budgetlib;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.views.ImportSMSMessagesView;
import bme.activity.views.ImportSMSSettingsView;
import bme.activity.views.SMSEventsView;
import bme.activity.viewsbase.PagerView;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Events;
import bme.database.virtualobjects.EventTypes;
import bme.service.sms.SmsMessagesImport;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.utils.datetime.BZCalendar;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Imports SMS messages ("className" ShortMessages, the default) or receipt text files
 * ("className" TextFiles) of one account into transactions: settings page (account and options),
 * preview page of the account's messages, and the log of SMS events.
 */
public class ImportSMSActivity extends LockedActivity {

    private static final int PAGE_MESSAGES = 1;

    private ViewsPageAdapter<PagerView> mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackEvent("UI", getMessagesClass().getSimpleName() + " import", "", null);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends BZNamedObjects> getMessagesClass() {
        String className = getIntent().getStringExtra("className");
        if (className != null) {
            try {
                return (Class<? extends BZNamedObjects>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ShortMessages.class;
    }

    private ImportSMSSettingsView createSettingsView(Class<? extends BZNamedObjects> messagesClass) {
        ImportSMSSettingsView settingsView = new ImportSMSSettingsView(this);
        settingsView.setId(R.id.view_import_settings);
        settingsView.setCaption(getString(R.string.view_import_settings));
        settingsView.setDescriptionResource(messagesClass);
        settingsView.setViewListenner(new ImportSMSSettingsView.ImportSMSSettingsViewListenner() {
            @Override
            public void onNextStepSelected(ImportSMSSettingsView view) {
                ((ViewPager) findViewById(R.id.pager)).setCurrentItem(PAGE_MESSAGES, true);
            }

            @Override
            public int onAccountSelected(ImportSMSSettingsView view, Account account) {
                // The preview is narrowed to the account's senders; its size decides whether the
                // next step is offered.
                ImportSMSMessagesView messagesView = getMessagesView();
                messagesView.setAccount(account);
                return messagesView.getCount();
            }
        });
        return settingsView;
    }

    /**
     * The date range filters start the page's range pager on the current month. Once an account
     * is chosen the page lists its messages, narrowed to the range the pager reports when it is
     * changed; until then the condition "(1 = 0)" lists nothing.
     */
    private ImportSMSMessagesView createMessagesView(Class<? extends BZNamedObjects> messagesClass) {
        BZNamedObjects messages = (BZNamedObjects) BZObjects.getInstance(messagesClass.getName());
        BZFilters filters = new BZFilters();
        filters.addFilter("mDateTime", "", "date", "", true, BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentMonth());
        filters.addFilter("mDateTime_01", "", "date", "", true, BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentMonth());

        ImportSMSMessagesView messagesView = new ImportSMSMessagesView(this);
        messagesView.setId(R.id.view_import_rows);
        messagesView.setCaption(R.string.view_preview);
        messagesView.setSupportActionMode(true);
        messagesView.instantiateAdapter(messages, filters, "", "(1 = 0)");
        // The adapter keeps active copies of the range (they seed the range pager). The SMS
        // "date" column holds milliseconds, so the parent filters must not add their
        // yyyyMMddHHmmss form to every query; the page writes the range in milliseconds itself.
        filters.setActive("mDateTime", false);
        filters.setActive("mDateTime_01", false);
        messagesView.setImportSMSMessagesViewListener(new ImportSMSMessagesView.ImportSMSMessagesViewListener() {
            @Override
            public void onImport(ImportSMSMessagesView view) {
                importMessages(view);
            }
        });
        return messagesView;
    }

    /**
     * Notification events of the current day, the log the SMS parser writes to.
     */
    private SMSEventsView createEventsView() {
        BZFilters filters = new BZFilters();
        filters.addFilter("mDateTime", "", "Events_Time", "E", true, BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentDay());
        filters.addFilter("mDateTime_01", "", "Events_Time", "E", true, BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentDay());
        filters.addFilter("mEventType", "", "EventTypes_ID", "E", true, BZConditions.EQUAL, EventTypes.EVENTTYPE_NOTIFICATION);

        SMSEventsView eventsView = new SMSEventsView(this);
        eventsView.setId(R.id.view_events_material);
        eventsView.setCaption(getString(R.string.bz_events));
        eventsView.instantiateAdapter(new Events(), filters, "", "");
        return eventsView;
    }

    private ImportSMSMessagesView getMessagesView() {
        return (ImportSMSMessagesView) mPagerAdapter.getViewByClass(ImportSMSMessagesView.class);
    }

    /**
     * Parses the checked messages on a worker thread; the parser reports progress, the refresh and
     * the end through the progress handler.
     */
    private void importMessages(ImportSMSMessagesView messagesView) {
        ImportSMSSettingsView settingsView = (ImportSMSSettingsView) mPagerAdapter.getViewByClass(ImportSMSSettingsView.class);
        final BZObjects messages = messagesView.getAdapter().getObjects();

        final ProgressDialogHandler dialog = getProgressDialogHandler();
        dialog.setActivity(this);
        dialog.setDialogMessage(getString(R.string.message_import_progress));
        dialog.setDialogIndeterminate(false);
        dialog.setDialogMax(messages.getFlatObjects().size());
        dialog.startProgressDialog();

        final SmsMessagesImport smsImport = new SmsMessagesImport(this, dialog, settingsView.getAccount(), messages,
                settingsView.getCreateCorrespondentTransactions(), settingsView.getClearTransaction());
        new Thread(new Runnable() {
            @Override
            public void run() {
                smsImport.importTransactions();
            }
        }).start();
    }

    /**
     * After an import the messages are unchecked and the events log is reloaded.
     */
    @Override
    public void refreshOnDialogComplete(Object data) {
        getMessagesView().setObjectsChecked(false);
        mPagerAdapter.getViewById(R.id.view_events_material).refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuDirectories.onCreateOptionsMenu(this, menu, 1);
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!MenuDirectories.onOptionsItemSelected(this, item) && !MenuHelp.onOptionsItemSelected(this, -1, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupViewPager(ViewsPageAdapter<PagerView> adapter) {
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        View tabs = findViewById(R.id.pager_tabs);
        if (tabs instanceof TabLayout) {
            ((TabLayout) tabs).setupWithViewPager(viewPager);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPagerAdapter.hideActionMode();
                PagerView selectedView = mPagerAdapter.getView(position);
                if (selectedView != null) {
                    selectedView.startActionMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(adapter.getViewPagerPosition());
    }

    protected void setupContentView() {
        Toolbar toolbar = findViewById(R.id.top_action_bar);
        setSupportActionBar(toolbar);
        int titleId = getIntent().getIntExtra("activityTitleId", R.string.menu_sms_import);
        setTitle(titleId);
    }

    @Override
    protected boolean isRetaingSupported() {
        return true;
    }

    @Override
    protected Object createRetainObject() {
        setContentView(R.layout.viewpager_layout_activity);
        setupContentView();

        Class<? extends BZNamedObjects> messagesClass = getMessagesClass();
        // Page order: 0 settings, 1 messages (PAGE_MESSAGES), 2 events.
        ArrayList<PagerView> views = new ArrayList<>();
        views.add(createSettingsView(messagesClass));
        views.add(createMessagesView(messagesClass));
        views.add(createEventsView());

        mPagerAdapter = new ViewsPageAdapter<>(views);
        setupViewPager(mPagerAdapter);
        return mPagerAdapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restoreRetainObject(Object data) {
        setContentView(R.layout.viewpager_layout_activity);
        setupContentView();

        mPagerAdapter = (ViewsPageAdapter<PagerView>) data;
        mPagerAdapter.setViewsContext(this);
        setupViewPager(mPagerAdapter);
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return ViewsPageAdapter.class;
    }

    @Override
    protected void beforeSaveInstance() {
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.removeAllViews();
        mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PagerView view = mPagerAdapter.getView(((ViewPager) findViewById(R.id.pager)).getCurrentItem());
        if (view != null) {
            view.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
