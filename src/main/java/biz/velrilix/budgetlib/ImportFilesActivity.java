/*
 * Runs a four-page import wizard in a ViewPager: file settings, a preview of the parsed rows,
 * transactions for the current month and events for the current day. Choosing the next step on the
 * settings page moves to the preview page and starts reading the file behind a progress dialog.
 * Parsed CSV or OFX data arrives back in refreshOnDialogComplete and is handed to the preview, and
 * an import writes the checked rows to the database. A completion with null data refreshes the two
 * list pages. The pager adapter is built in createRetainObject and carried across recreation
 * through the retain hooks instead of being set up in onCreate.
 */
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
import bme.activity.views.ImportFileRowsView;
import bme.activity.views.ImportFileSettingsView;
import bme.activity.viewsbase.PagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlobjectsgroups.EventDays;
import bme.database.transactionreports.CurrencyTransactions;
import bme.formats.csv.CSVTransactions;
import bme.formats.ofx.OFXDocument;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.utils.datetime.BZCalendar;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ImportFilesActivity extends LockedActivity {

    /**
     * The values accepted for the "fileFormat" intent extra. Any value other than OFX is tracked
     * as a CSV import.
     */
    public static final String FORMAT_CSV = "CSV", FORMAT_OFX = "OFX";

    /**
     * Аадаптер списка вкладок
     */
    private ViewsPageAdapter<PagerView> mPagerAdapter;

    /**
     * Only records which import format was opened. The layout and the pages are set up in
     * createRetainObject or restoreRetainObject.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty extra falls back to CSV, in the same way as in createRetainObject.
        String fileFormat = getIntent().getStringExtra("fileFormat");
        if (fileFormat == null || fileFormat.isEmpty()) {
            fileFormat = FORMAT_CSV;
        }

        if (fileFormat != null) {
            if (fileFormat.equals(FORMAT_OFX)) {
                trackEvent("UI", "OFX import", "", null);
            } else {
                trackEvent("UI", "CSV import", "", null);
            }
        }
    }

    /**
     * Функция заполнения меню
     *
     * @param menu Объект меню
     * @return Результат выполения функции
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuDirectories.onCreateOptionsMenu(this, menu, 1);
        // Добавляем справку
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        return true;
    }

    /**
     * Фукция обработки нажатия на пункт меню
     *
     * @param item Объект пункта меню
     * @return Результат выполнения
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!MenuDirectories.onOptionsItemSelected(this, item) && !MenuHelp.onOptionsItemSelected(this, -1, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Создание представления настроек импорта файла
     *
     * @return Объект представления
     */
    private ImportFileSettingsView createSettingsView(String fileFormat) {
        ImportFileSettingsView filesSettingsView = new ImportFileSettingsView(this);
        filesSettingsView.setId(R.id.view_import_settings);
        filesSettingsView.setCaption(getString(R.string.view_import_settings));
        filesSettingsView.setFileFormat(fileFormat);
        // The next step goes ahead only when the chosen file is non-null, is a regular file and
        // exists; otherwise pressing it does nothing.
        filesSettingsView.setViewListenner(new ImportFileSettingsView.ImportFilesSettingsViewListenner() {
            @Override
            public void onNextStepSelected(ImportFileSettingsView view) {
                // Получение файла для разбора
                File file = view.getFile();
                if ((file != null) && (file.isFile()) && (file.exists())) {
                    // Page index 1 is the preview page only because createViews adds the rows view
                    // second. The file is read into that view with the chosen encoding while a
                    // progress dialog runs.
                    String encoding = view.getEncoding();

                    // Переход к следующему шагу и разбор файла
                    ((ViewPager) findViewById(R.id.pager)).setCurrentItem(1, true);

                    // Получаем представление импорта транзакций из файла
                    ImportFileRowsView filesFileView = (ImportFileRowsView) mPagerAdapter.getViewByClass(ImportFileRowsView.class);

                    // Создаем диалоговое окно с уведомлением о процессе
                    ProgressDialogHandler dialog = getProgressDialogHandler();
                    dialog.setActivity(ImportFilesActivity.this);
                    dialog.setDialogMessage(getString(R.string.message_read_progress));
                    dialog.startProgressDialog();

                    // Читаем файл в заданной кодировке
                    filesFileView.readFile(ImportFilesActivity.this, dialog, file, encoding);
                }
            }
        });
        return filesSettingsView;
    }

    /**
     * Создание представления импорта транзакций из файла
     *
     * @return Объект представления
     */
    private ImportFileRowsView createRowsView(String fileFormat) {
        // The rows view gets the same format as the settings view, so both pages parse and show
        // the file in one way.
        ImportFileRowsView filesFileView = new ImportFileRowsView(this, fileFormat);
        filesFileView.setId(R.id.view_import_rows);
        filesFileView.setCaption(R.string.view_preview);
        filesFileView.setSupportActionMode(true);
        filesFileView.setImportFileRowsViewListener(new ImportFileRowsView.ImportFileRowsViewListener() {
            @Override
            public void onImport(ImportFileRowsView view) {
                // Получает представление настроек для получения параметров импорта
                ImportFileSettingsView filesSettingsView = (ImportFileSettingsView) mPagerAdapter.getViewByClass(ImportFileSettingsView.class);
                // Создаем диалоговое окно с уведомлением о процессе
                ProgressDialogHandler dialog = getProgressDialogHandler();
                // The import options are read from the settings page when the import happens. This
                // dialog is made determinate, unlike the reading dialog, which does not set this.
                dialog.setActivity(ImportFilesActivity.this);
                dialog.setDialogMessage(getString(R.string.message_import_progress));
                dialog.setDialogIndeterminate(false);
                dialog.startProgressDialog();

                // Записываем загруженные объекты в БД с заданными параметрами импорта
                view.writeTransactionsToDatabase(ImportFilesActivity.this, dialog, filesSettingsView.getImportOptions());
            }
        });
        return filesFileView;
    }


    /**
     * Функция создания фильтра транзакций с заданными параметрами
     *
     * @param startDate Начальная дата
     * @param endDate   Конечная дата
     * @return Объект фильтра
     */
    private BZFilters createTransactionsFilter(Calendar startDate, Calendar endDate) {
        // The start and end bounds are filters on the same Transactions_Time column with alias T,
        // but they use distinct names (mDateTime and mDateTime_01) so that both can be present at
        // once. A null date leaves that side open, and two nulls give an empty filter.
        BZFilters filters = new BZFilters();
        // Начальная дата
        if (startDate != null) {
            filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, startDate);
        }
        // Конечная дата
        if (endDate != null) {
            filters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, endDate);
        }
        return filters;
    }

    /**
     * Функция создания фильтра событий с заданными параметрами
     *
     * @param startDate Начальная дата
     * @param endDate   Конечная дата
     * @return Объект фильтра
     */
    private BZFilters createEventsFilter(Calendar startDate, Calendar endDate) {
        // Same scheme as the transactions filter, but on Events_Time with alias E.
        BZFilters filters = new BZFilters();
        // Начальная дата
        if (startDate != null) {
            filters.addFilter("mDateTime", "", "Events_Time", "E", true, BZConditions.GREATER_OR_EQUAL, startDate);
        }
        // Конечная дата
        if (endDate != null) {
            filters.addFilter("mDateTime_01", "", "Events_Time", "E", true, BZConditions.LESS_OR_EQUAL, endDate);
        }
        return filters;
    }


    /**
     * Функция создания представления транзакций
     *
     * @return Объект представления
     */
    private RangedExpandablePagerView createTransactionsView() {
        // The list is limited by a parent filter to the span from the start to the end of the
        // current month, as BZCalendar computes them.
        CurrencyTransactions currencyTransactions = new CurrencyTransactions();
        SettingsExpandablePagerView transactionsMaterialView = new SettingsExpandablePagerView(this);
        transactionsMaterialView.setId(R.id.view_transactions_material);
        transactionsMaterialView.setCaption(getString(R.string.bz_transactions));
        transactionsMaterialView.setSupportActionMode(true);

        transactionsMaterialView.instantiateAdapter(currencyTransactions, "", "")
                .setParentFilters(createTransactionsFilter(BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth()));
        return transactionsMaterialView;
    }


    /**
     * Функция создания представления событий
     *
     * @return Объект представления
     */
    private RangedExpandablePagerView createEventsMaterialView() {
        // The events list is limited to the current day rather than the month.
        EventDays eventDays = new EventDays();
        SettingsExpandablePagerView eventsMaterialView = new SettingsExpandablePagerView(this);
        eventsMaterialView.setId(R.id.view_events_material);
        eventsMaterialView.setCaption(getString(R.string.bz_events));
        eventsMaterialView.setSupportActionMode(true);

        eventsMaterialView.instantiateAdapter(eventDays, "", "")
                .setParentFilters(createEventsFilter(BZCalendar.getStartOfCurrentDay(), BZCalendar.getEndOfCurrentDay()));

        return eventsMaterialView;
    }


    /**
     * Функция создания списка представлений
     *
     * @return Список представлений
     */
    private ArrayList<PagerView> createViews(String fileFormat) {
        // The order of pages matters: the settings step jumps to index 1, expecting the rows view
        // there, and the page position saved before recreation refers to these indexes.
        ArrayList<PagerView> views = new ArrayList<>();
        views.add(createSettingsView(fileFormat));
        views.add(createRowsView(fileFormat));
        views.add(createTransactionsView());
        views.add(createEventsMaterialView());
        return views;
    }

    /**
     * Функция установки переключателя вкладок
     *
     * @param adapter Адаптер вкладок
     */
    private void setupViewPager(ViewsPageAdapter<PagerView> adapter) {
        // Устанавливаем адаптер в переключатель
        ViewPager viewPager = findViewById(R.id.pager);
        // The tab strip is linked only if the layout's pager_tabs view is a TabLayout. At the end,
        // the pager returns to the position stored in the adapter, which beforeSaveInstance
        // records before recreation.
        viewPager.setAdapter(adapter);

        View v = findViewById(R.id.pager_tabs);
        if (v instanceof TabLayout) {
            TabLayout tabLayout = (TabLayout) v;
            tabLayout.setupWithViewPager(viewPager);
        }

        // Слушатель событий переключателей
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Отключаем ActionMode
                mPagerAdapter.hideActionMode();
                // On each page change, the action mode is first hidden across the adapter and then
                // started only for the newly selected page.
                PagerView selectedView = mPagerAdapter.getView(position);
                if (selectedView != null) {
                    selectedView.startActionMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Устанавливаем страницу
        viewPager.setCurrentItem(adapter.getViewPagerPosition());
    }


    /**
     * Функция обработки событий завершения диалогового окна
     *
     * @param data Данные из диалогового окна
     */
    @Override
    public void refreshOnDialogComplete(Object data) {
        // A CSVTransactions or OFXDocument result is loaded into the preview and all its rows are
        // checked. Data of any other non-null type still checks the rows without loading anything
        // new.
        if (data != null) {
            ImportFileRowsView filesFileView = (ImportFileRowsView) mPagerAdapter.getViewByClass(ImportFileRowsView.class);
            if (CSVTransactions.class.isAssignableFrom(data.getClass())) {
                // Принимаем данные транзакций из разобранного файла
                filesFileView.setTransactions((CSVTransactions) data);
            } else if (OFXDocument.class.isAssignableFrom(data.getClass())) {
                // Принимаем данные из файла OFX
                filesFileView.setOFXDocument((OFXDocument) data);
            }
            filesFileView.setObjectsChecked(true);
        } else {
            // Null data unchecks the preview rows and reloads the transactions and events pages,
            // so rows written by an import show up in those lists.
            ImportFileRowsView filesFileView = (ImportFileRowsView) mPagerAdapter.getViewByClass(ImportFileRowsView.class);
            filesFileView.setObjectsChecked(false);

            // Обновляем списки транзакций и событий
            ((ExpandablePagerView) mPagerAdapter.getViewById(R.id.view_transactions_material)).refreshData();
            mPagerAdapter.getViewById(R.id.view_events_material).refreshData();
        }
    }

    @Override
    protected boolean isRetaingSupported() {
        // Returning true makes this activity use the create and restore retain hooks below.
        return true;
    }

    @Override
    protected Object createRetainObject() {
        // The first-time setup: it inflates the pager layout, sets the toolbar, builds the four
        // pages for the requested format and wires the pager. The returned adapter is the object
        // that is retained.
        setContentView(R.layout.viewpager_layout_activity);
        setupContentView();

        String fileFormat = getIntent().getStringExtra("fileFormat");
        if (fileFormat == null || fileFormat.isEmpty()) {
            fileFormat = FORMAT_CSV;
        }

        ArrayList<PagerView> pagerViews = createViews(fileFormat);
        mPagerAdapter = new ViewsPageAdapter<>(pagerViews);
        setupViewPager(mPagerAdapter);

        return mPagerAdapter;
    }

    protected void setupContentView() {
        Toolbar toolbar = findViewById(R.id.top_action_bar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void restoreRetainObject(Object data) {
        setContentView(R.layout.viewpager_layout_activity);
        setupContentView();

        // The retained adapter and its views are reused as they are. setViewsContext rebinds them
        // to this new activity before the pager is set up again.
        mPagerAdapter = (ViewsPageAdapter) data;
        mPagerAdapter.setViewsContext(this);

        setupViewPager(mPagerAdapter);
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return ViewsPageAdapter.class;
    }

    /**
     * Функция вызывается перед сохранением объекта при смене ориентации экрана
     */
    @Override
    protected void beforeSaveInstance() {
        // The views are detached from the old pager so that the retained adapter can attach them
        // to the new one. Android allows a view only one parent at a time. The open page index is
        // saved for setupViewPager to restore.
        ViewPager viewPager = findViewById(R.id.pager);
        // Очищаемся от вложений и запоминаем открытую страницу
        viewPager.removeAllViews();
        mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
    }

    /**
     * Функция получения объекта представления выбранной вкладки
     *
     * @return Объект представления
     */
    public PagerView getCurrentView() {
        // Пролучаем выбранную вкладку
        ViewPager pager = findViewById(R.id.pager);
        // Returns the page at the pager's current index. onRequestPermissionsResult forwards
        // permission results to this page.
        int i = pager.getCurrentItem();
        return mPagerAdapter.getView(i);
    }

    /**
     * Функция обработки события получения разрешествений
     *
     * @param requestCode  Код запроса
     * @param permissions  Наименование разрешення
     * @param grantResults Результат предоставления разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Отображаем событие в текущей вкладке
        getCurrentView().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
