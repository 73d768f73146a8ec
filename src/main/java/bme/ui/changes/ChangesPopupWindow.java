/*
 * Shows a bottom sheet listing release notes read from a raw resource, and decides when to show it
 * by comparing the installed version name with one stored in a private preferences file.
 * showIfVersionChanged reads both values, stores the current one and then calls showPopup, so the
 * sheet appears once per version change. While building the sheet, showPopup also decides whether
 * to show two chips. A sale chip appears only under one package name, based on a usage-day count
 * from the database. A rate chip appears once the first install is more than 30 days old. The
 * static getLastVersion and setLastVersion let other code read or record the stored version
 * without an instance.
 */
package bme.ui.changes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Transaction;
import bme.database.virtualobjects.Versions;
import bme.ui.chipgroup.ActionChip;
import bme.ui.help.HelpContacts;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZMarkets;
import bme.utils.android.BZTheme;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Date;

/**
 * Окно содержит список изменений
 */


public class ChangesPopupWindow {

    /**
     * Name of the SharedPreferences file and the key used by every getLastVersion and
     * setLastVersion variant; NO_VERSION is the default when nothing is stored or the version
     * lookup fails.
     */
    private static final String SETTINGS_KEY = "ChangesLog";
    private static final String VERSION_KEY = "Version";
    private static final String NO_VERSION = "";

    private Context mContext;

    public ChangesPopupWindow(Context context) {
        mContext = context;
    }

    /**
     * Returns true when the whole days since first install exceed daysLimit. The millisecond
     * difference is divided by 86400000 (one day) with integer truncation, so 30 days and 23 hours
     * counts as 30 and fails a limit of 30, while 31 days passes. If the package lookup fails,
     * installTime stays 0 and the age is measured from the epoch, which passes any small limit.
     */
    private boolean showRateMessage(int daysLimit)
    {
        String theApp = mContext.getPackageName();
        long installTime = 0;

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(theApp, 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Date currentDate = new Date();
        return ((currentDate.getTime() - installTime) / 86400000) > daysLimit;
    }


    /**
     * Отобразить окно с информацией об изменениях
     */
    public void showPopup() {

        // Release notes are loaded from R.raw.changes on every call; the same Versions object is
        // given to the adapter and supplies its item list below.
        Versions versions = new Versions();
        versions.loadFromResource(mContext, R.raw.changes);

        BZFlexibleListAdapter adapter = new BZFlexibleListAdapter(mContext, null, versions, "", "");

        BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(mContext);
        dialog.setTitle(R.string.context_menu_whats_new);

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.dialog_whats_new_v2, null, false);

        adapter.setupListView(rootView, rootView.findViewById(android.R.id.list), null, null);
        adapter.updateDataSet(versions.getObjects(), false);

        // A threshold of 0 days means the offer shows whenever the app runs under the package name
        // checked in isGoodToShowSpecialOffer and the usage count is not negative.
        boolean showSpecialOffer = isGoodToShowSpecialOffer(0);

        ActionChip hyperlinkFree = rootView.findViewById(R.id.chipSpecialOffer);

        if (showSpecialOffer) {
            hyperlinkFree.setText(R.string.dialog_changes_special_offer_sale);
            hyperlinkFree.setVisibility(View.VISIBLE);
            hyperlinkFree.setTextColor(BZAppColors.ALERT_SALE_TEXT_COLOR);
            hyperlinkFree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BZMarkets.openUrlWithGooglePlay(mContext, "biz.velrilix.budgetpro", HelpContacts.GOOGLE_PLAY_PRO);
                }
            });
        } else {
            hyperlinkFree.setVisibility(View.GONE);
        }

        ActionChip hyperlinkRate = rootView.findViewById(R.id.chipRate);

        // The rate chip appears only when the first install is more than 30 whole days old;
        // otherwise GONE removes it from the layout.
        if (showRateMessage(30)) {

            hyperlinkRate.setChipIconResource(BZTheme.getResourceId(mContext, R.attr.ic_action_star_border, R.drawable.ic_action_star_border_dark));
            hyperlinkRate.setText(R.string.dialog_changes_rate);
            hyperlinkRate.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
            hyperlinkRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BZMarkets.openUrlWithInstalledMarket(mContext, mContext.getPackageName());
                }
            });
            hyperlinkRate.setVisibility(View.VISIBLE);
        } else
        {
            hyperlinkRate.setVisibility(View.GONE);
        }

        // Expands the bottom sheet fully as soon as it is shown, instead of leaving it at its
        // initial height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((BaseBottomSheetDialog)dialogInterface).setState( BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setCancelable(true);
        dialog.setContentView(rootView);
        dialog.show();

    }


    /**
     * Получить текущую версию приложения
     */
    private String getCurrentVersion() {

        // Holds the installed versionName, or NO_VERSION when the package cannot be found, which
        // is the same default that getLastVersion returns.
        String version;

        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = NO_VERSION;
        }

        return version;
    }

    /**
     * Возвращает номер версии последней установленной версии
     */
    public static String getLastVersion (Context context) {
        // Static counterpart of the private getLastVersion, reading the same file and key, for
        // callers without an instance.
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        return settings.getString(VERSION_KEY, NO_VERSION);
    }

    /**
     * Возвращает номер версии последней установленной версии
     */
    private String getLastVersion () {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        return settings.getString(VERSION_KEY, NO_VERSION);
    }

    /**
     * Сохраняет номер версии последней установленной версии
     */
    public static void setLastVersion (Context context) {
        // Looks up the installed version itself and writes it with commit, which writes to storage
        // before returning.
        String version;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = NO_VERSION;
        }

        SharedPreferences settings = context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(VERSION_KEY, version);
        editor.commit();
    }

    /**
     * Сохраняет номер версии последней установленной версии
     */
    private void setLastVersion (String version) {
        // Stores the given version as the last one seen; showIfVersionChanged calls this before
        // showPopup.
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(VERSION_KEY, version);
        editor.commit();
    }

    private static void trackEvent(Context context, String category, String action, String label, Long value) {
    }

    private boolean isGoodToShowSpecialOffer(int days) {

        // Only the package name checked below can return true; any other package skips the
        // database query and returns false.
        boolean showSpecialOffer = false;

        if (mContext.getPackageName().equals("biz.velrilix.budgetfree")) {

            Transaction transaction = new Transaction();
            DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
            Date endDate = new Date();
            // The usage window is the last 90 days; the cast to long matters because 90 * 86400000
            // = 7,776,000,000, which overflows int.
            Date startDate = new Date(endDate.getTime() - 90 * (long)86400000);

            // Usage-day count for the window from Transaction.getUsageDaysCount; a count equal to
            // the days threshold is enough to show the offer.
            int count = transaction.getUsageDaysCount(databaseHelper, startDate, endDate);

            if (count >= days) {
                showSpecialOffer = true;
            }

            String countString = String.valueOf(count);

            if (showSpecialOffer)
                trackEvent(mContext, "UI", "Special offer", countString, null);
            else
                trackEvent(mContext, "UI", "Usage", countString, null);
        }

        return showSpecialOffer;
    }
    /**
     * Если версия приложения изменилась с момента последнего запуска - показать информацию об изменениях
     */

    public void showIfVersionChanged () {

        // An unchanged version skips the popup. On a first run nothing is stored, so NO_VERSION is
        // read and the popup shows, unless the version lookup also failed and returned NO_VERSION.
        String currentVersion = getCurrentVersion();
        String lastVersion = getLastVersion();

        if (!lastVersion.equals(currentVersion)) {
            // The new version is saved before the sheet is built, so this version does not trigger
            // the popup again even if showPopup fails.
            setLastVersion (currentVersion);
            showPopup();
        }
    }
}
