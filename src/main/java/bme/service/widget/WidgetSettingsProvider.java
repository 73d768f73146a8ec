/*
 * Holds one widget's display and filter settings in memory and persists them to a private
 * SharedPreferences file. Each setting uses its own key with the widget ID appended. read() loads
 * every field for a widget and remembers that ID. save() writes all fields back under the
 * remembered ID, so read must come first or every key ends in 0. Getters and setters change only
 * the in-memory copy until save is called.
 */
package bme.service.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetSettingsProvider {
    /**
     * Preference file used when the constructor receives null.
     */
    private static String DEFAULT_SETTINGS_NAME = "WidgetActual";

    /**
     * The string ID fields are stored as given and are read back as empty strings when absent.
     */
    private String mAccountIds;
    private long mAccountId;
    private boolean mShowBalance;
    private boolean mShowTurnovers;
    private boolean mShowCurrency;
    private int mFontSize;
    private long mCurrencyId;
    private boolean mBalanceContainsCreditLimit;
    private float mBackgroundOpacity;
    private long mPeriodId;
    private String mName;
    /**
     * Set only by read; it is the suffix of every key, so widget 12's account key is
     * "mAccountId12".
     */
    private int mWidgetId;
    /**
     * SharedPreferences has no double type, so this value is stored as its raw long bits.
     */
    private double mDefaultAmount;
    private String mBudgetItemIds;
    private String mContractorIds;
    private String mProjectIds;
    private String mUnitIds;
    private String mBudgetIds;
    private String mBudgetTypeIds;
    private String mTransactionTypeIds;

    private String mSettingsName;

    public WidgetSettingsProvider (String settingsName) {
        if (settingsName == null) {
            mSettingsName = DEFAULT_SETTINGS_NAME;
        } else {
            mSettingsName = settingsName;
        }
    }

    /**
     * Missing keys take these defaults: balance, turnovers and currency shown, opacity 1.0, period
     * 1, font size 0, credit limit off, IDs 0 and strings empty.
     */
    public void read(Context context, int widgetId) {
        mWidgetId = widgetId;

        SharedPreferences mSettings = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);

        mAccountId = mSettings.getLong("mAccountId" + widgetId, 0);
        mAccountIds = mSettings.getString("mAccountIds" + widgetId, "");
        mShowBalance = mSettings.getBoolean("mShowBalance" + widgetId, true);
        mBalanceContainsCreditLimit = mSettings.getBoolean("mBalanceContainsCreditLimit" + widgetId, false);
        mShowTurnovers = mSettings.getBoolean("mShowTurnovers" + widgetId, true);
        mCurrencyId = mSettings.getLong("mCurrencyId" + widgetId, 0);
        mShowCurrency = mSettings.getBoolean("mShowCurrency" + widgetId, true);
        mFontSize = mSettings.getInt("mFontSize" + widgetId, 0);
        mBackgroundOpacity = mSettings.getFloat("mBackgroundOpacity" + widgetId, 1.0f);
        mName = mSettings.getString("mName" + widgetId, "");
        mPeriodId = mSettings.getLong("mPeriodId" + widgetId, 1);
        mBudgetItemIds = mSettings.getString("mBudgetItemIds" + widgetId, "");
        mContractorIds = mSettings.getString("mContractorIds" + widgetId, "");
        mProjectIds = mSettings.getString("mProjectIds" + widgetId, "");
        mUnitIds = mSettings.getString("mUnitIds" + widgetId, "");
        mBudgetIds = mSettings.getString("mBudgetIds" + widgetId, "");
        mBudgetTypeIds = mSettings.getString("mBudgetTypeIds" + widgetId, "");
        mTransactionTypeIds = mSettings.getString("mTransactionTypeIds" + widgetId, "");

        Long lDefaultAmount = mSettings.getLong("mDefaultAmount" + widgetId, 0);
        // A missing key gives 0L, which decodes to 0.0, and a stored 1.5 round-trips exactly
        // through doubleToRawLongBits and longBitsToDouble.
        mDefaultAmount = Double.longBitsToDouble(lDefaultAmount);
    }

    /**
     * On an object that was never read, the fields still hold Java defaults (false, 0, null)
     * rather than read's defaults, and mWidgetId is 0.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE).edit();

        editor.putLong("mAccountId" + mWidgetId, mAccountId);
        editor.putString("mAccountIds" + mWidgetId, mAccountIds);
        editor.putBoolean("mShowBalance" + mWidgetId, mShowBalance);
        editor.putBoolean("mBalanceContainsCreditLimit" + mWidgetId, mBalanceContainsCreditLimit);
        editor.putBoolean("mShowTurnovers" + mWidgetId, mShowTurnovers);
        editor.putLong("mCurrencyId" + mWidgetId, mCurrencyId);
        editor.putBoolean("mShowCurrency" + mWidgetId, mShowCurrency);
        editor.putInt("mFontSize" + mWidgetId, mFontSize);
        editor.putFloat("mBackgroundOpacity" + mWidgetId, mBackgroundOpacity);
        editor.putString("mName" + mWidgetId, mName);
        editor.putLong("mPeriodId" + mWidgetId, mPeriodId);
        editor.putString("mBudgetItemIds" + mWidgetId, mBudgetItemIds);
        editor.putString("mContractorIds" + mWidgetId, mContractorIds);
        editor.putString("mProjectIds" + mWidgetId, mProjectIds);
        editor.putString("mUnitIds" + mWidgetId, mUnitIds);
        editor.putString("mBudgetIds" + mWidgetId, mBudgetIds);
        editor.putString("mBudgetTypeIds" + mWidgetId, mBudgetTypeIds);
        editor.putString("mTransactionTypeIds" + mWidgetId, mTransactionTypeIds);

        // Encoded the same way read decodes it, so the two must stay paired.
        editor.putLong("mDefaultAmount" + mWidgetId, Double.doubleToRawLongBits(mDefaultAmount));

        // commit writes synchronously and returns whether it succeeded; the result is ignored
        // here.
        editor.commit();
    }

    public String getBudgetIds() {
        return mBudgetIds;
    }

    public void setBudgetIds(String mBudgetIds) {
        this.mBudgetIds = mBudgetIds;
    }

    public String getBudgetTypeIds() {
        return mBudgetTypeIds;
    }

    public void setBudgetTypeIds(String mBudgetTypeIds) {
        this.mBudgetTypeIds = mBudgetTypeIds;
    }

    public String getAccountIds() {
        return mAccountIds;
    }

    public void setAccountIds(String accountId) {
        mAccountIds = accountId;
    }

    public long getAccountId() {
        return mAccountId;
    }

    /**
     * The single account ID and the account ID string are stored independently, and nothing here
     * keeps them consistent.
     */
    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public boolean getShowBalance() {
        return mShowBalance;
    }

    public void setShowBalance(boolean mShowBalance) {
        this.mShowBalance = mShowBalance;
    }

    public boolean getBalanceContainsCreditLimit() {
        return mBalanceContainsCreditLimit;
    }

    public void setBalanceContainsCreditLimit(boolean mBalanceContainsCreditLimit) {
        this.mBalanceContainsCreditLimit = mBalanceContainsCreditLimit;
    }

    public boolean getShowTurnovers() {
        return mShowTurnovers;
    }

    public void setShowTurnovers(boolean mShowTurnovers) {
        this.mShowTurnovers = mShowTurnovers;
    }

    public long getCurrencyId() {
        return mCurrencyId;
    }

    public void setCurrencyId(long mCurrencyId) {
        this.mCurrencyId = mCurrencyId;
    }

    /**
     * Returns 0 until read has been called; there is no setter.
     */
    public int getWidgetId() {
        return mWidgetId;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int mFontSize) {
        this.mFontSize = mFontSize;
    }

    public float getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    /**
     * No range check is made here; the value is persisted with putFloat as given.
     */
    public void setBackgroundOpacity(float mBackgroundOpacity) {
        this.mBackgroundOpacity = mBackgroundOpacity;
    }

    public void setBudgetItemIds(String mBudgetItemIds) {
        this.mBudgetItemIds = mBudgetItemIds;
    }

    public void setContractorIds(String mContractorIds) {
        this.mContractorIds = mContractorIds;
    }

    public void setProjectIds(String mProjectIds) {
        this.mProjectIds = mProjectIds;
    }

    public void setUnitIds(String mUnitIds) {
        this.mUnitIds = mUnitIds;
    }

    /**
     * The plural-form getter names pair with setBudgetItemIds, setContractorIds and setProjectIds.
     */
    public String getBudgetItemsIds() {
        return mBudgetItemIds;
    }

    public String getContractorsIds() {
        return mContractorIds;
    }

    public String getProjectsIds() {
        return mProjectIds;
    }

    public String getUnitIds() {
        return mUnitIds;
    }

    public void setTransactionTypeIds(String mTransactionTypes) {
        this.mTransactionTypeIds = mTransactionTypes;
    }

    public String getTransactionTypeIds() {
        return mTransactionTypeIds;
    }

    public long getPeriodId() {
        return mPeriodId;
    }

    /**
     * read defaults this to 1, but a fresh, unread object holds 0.
     */
    public void setPeriodId(long mPeriodId) {
        this.mPeriodId = mPeriodId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Returns the value decoded from long bits in read, or whatever was last set.
     */
    public double getDefaultAmount() {
        return mDefaultAmount;
    }

    public void setDefaultAmount(double mDefaultAmount) {
        this.mDefaultAmount = mDefaultAmount;
    }

    public boolean getShowCurrency() {
        return mShowCurrency;
    }

    public void setShowCurrency(boolean mShowCurrency) {
        this.mShowCurrency = mShowCurrency;
    }
}
