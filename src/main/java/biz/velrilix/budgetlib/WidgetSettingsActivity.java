/*
 * Lets the user configure a home-screen app widget. onCreate reads the widget id and a settings
 * name from the launching intent and loads that widget's stored settings into a
 * WidgetSettingsProvider. It then loads the database objects those settings refer to.
 * setupContentView binds each control to a provider setter, so every edit is written into the
 * provider as it happens. The apply menu item calls saveSettings, which saves the provider, sends
 * a widget update and returns RESULT_OK with the widget id.
 */
package biz.velrilix.budgetlib;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import bme.activity.activities.LockedActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.TransactionType;
import bme.service.widget.WidgetSettingsProvider;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.ObjectsSpinner;
import bme.ui.preferences.AppPreferences;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;
import bme.utils.appwidgets.Messages;
import bme.utils.io.BZProfiles;

/**
 * Settings screen shown through LockedActivity; the retain-object hooks near the end opt out of
 * that base class's retain mechanism.
 */
public class WidgetSettingsActivity extends LockedActivity {

	/**
	 * Glyph text that prepareCaption places before a caption when that caption is made to open
	 * ProActivity.
	 */
	private static String ICON_LOCKED = "\uf023";

	private DatabaseHelper 			mDatabaseHelper;

	private WidgetSettingsProvider		mWidgetSettingsProvider;

	/**
	 * Fields loaded through prepareObject from id strings back the multi-select ObjectsSpinners.
	 * mAccount, mCurrency and mPeriod are single objects loaded with selectAsNamedObject and back
	 * ObjectSpinners.
	 */
	private Budget					mBudget;
	private BudgetType				mBudgetType;
	private Account					mAccounts;
	private Account					mAccount;
	private Currency				mCurrency;
	private BudgetItem				mBudgetItems;
	private Contractor				mContractors;
	private Project					mProjects;
	private Unit						mUnits;
	private TransactionType			mTransactionTypes;

	private Period					mPeriod;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that leaving the screen without applying reports cancellation to the widget
		// host; only saveSettings replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_widget_settings);

		Intent intent = getIntent();
		// A missing extra yields INVALID_APPWIDGET_ID, which is passed to read unchanged.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// getStringExtra returns null when the extra is absent, and the value goes to the provider
		// constructor unchecked.
		String settingsName = intent.getStringExtra("settingsName");

		mWidgetSettingsProvider = new WidgetSettingsProvider(settingsName);
		// Must run before the loading below, because every id passed to prepareObject and
		// selectAsNamedObject comes from the provider's getters.
		mWidgetSettingsProvider.read(this, appWidgetId);

		// Created before the prepareObject calls, which read this field; moving it lower would
		// hand them a null helper.
		mDatabaseHelper = new DatabaseHelper(this);

		mBudget = new Budget(); 					prepareObject(mBudget, mWidgetSettingsProvider.getBudgetIds());
		mBudgetType = new BudgetType(); 			prepareObject(mBudgetType, mWidgetSettingsProvider.getBudgetTypeIds());
		mAccounts = new Account(); 				prepareObject(mAccounts, mWidgetSettingsProvider.getAccountIds());
		mAccount = new Account();				mAccount.selectAsNamedObject(mDatabaseHelper, mWidgetSettingsProvider.getAccountId());

		mCurrency = new Currency();
		long currencyId = mWidgetSettingsProvider.getCurrencyId();

		// A stored currency id of 0 means no currency was chosen, so the active profile's currency
		// is used instead; if no profile matches, mCurrency stays as freshly constructed.
		if (currencyId != 0)
			mCurrency.selectAsNamedObject(mDatabaseHelper, currencyId);
		else {
			Profile profile = new Profile();
			// The condition is a raw SQL fragment matched against the Profiles table's active
			// flag.
			if (profile.findByCondition(mDatabaseHelper, "Profiles_Active = 1"))
				mCurrency.selectAsNamedObject(mDatabaseHelper, profile.getCurrency().getID());
		}

		mPeriod = new Period(); 					mPeriod.selectAsNamedObject(mDatabaseHelper, mWidgetSettingsProvider.getPeriodId());
		mBudgetItems = new BudgetItem(); 			prepareObject(mBudgetItems, mWidgetSettingsProvider.getBudgetItemsIds());
		mContractors = new Contractor(); 			prepareObject(mContractors, mWidgetSettingsProvider.getContractorsIds());
		mProjects = new Project(); 				prepareObject(mProjects, mWidgetSettingsProvider.getProjectsIds());
		mUnits = new Unit(); 						prepareObject(mUnits, mWidgetSettingsProvider.getUnitIds());
		mTransactionTypes = new TransactionType(); 	prepareObject(mTransactionTypes, mWidgetSettingsProvider.getTransactionTypeIds());

		// Runs last because the spinners it sets up are given the objects loaded above.
		setupContentView();
	}

	/**
	 * Loads a multi-selection object from an id string: the ids and both accumulation limits are
	 * set before selectIDs, which queries through mDatabaseHelper, so the limits apply to that
	 * query.
	 */
	private void prepareObject(BZObject object, String ids) {
		object.setIDs(ids);
		object.setMaxAccumulatedLength(-1);
		object.setMaxAccumulatedAmount(-1);
		object.selectIDs(mDatabaseHelper);
	}

	/**
	 * Applies the secondary text colour to every caption. Only when flavor is 1 and withPro is
	 * true does it also make the caption a button that opens ProActivity and put ICON_LOCKED in
	 * front of the caption's current text. The control below the caption is bound the same way in
	 * either case.
	 */
	private void prepareCaption(int flavor, int captionId, boolean withPro) {
		IconTextView captionView = (IconTextView) findViewById(captionId);

		captionView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);

		if (flavor == 1 && withPro) {
			captionView.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View view) {
					ProActivity.show(WidgetSettingsActivity.this);
				}
			});

			captionView.setBackgroundResource(R.drawable.rect_button_no_bounds_selector);
			captionView.setIconText(ICON_LOCKED, 0, 0, captionView.getText().toString());
		}
	}

	private void setupContentView() {
		final Toolbar appBar = (Toolbar) findViewById(R.id.top_action_bar);
		setSupportActionBar(appBar);

		// Package id of the running build, compared with 1 inside prepareCaption to decide which
		// captions get the locked treatment.
		int flavor = BZProfiles.getPackageId(this);

// Section View

		prepareSection(R.id.textViewSectionView);

		prepareCaption(flavor, R.id.textViewBudgetTypes, true);
		ObjectsSpinner typesSpinner = (ObjectsSpinner) findViewById(R.id.spinnerBudgetTypes);
		prepareObjectSpinner(typesSpinner, mBudgetType, R.string.bz_budget_types);
		// Stores the spinner's whole selection as an id string, replacing the previous list rather
		// than merging with it.
		typesSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setBudgetTypeIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewBudgets, true);
		ObjectsSpinner budgetsSpinner = (ObjectsSpinner) findViewById(R.id.spinnerBudgets);
		prepareObjectSpinner(budgetsSpinner, mBudget, R.string.bz_budgets);
		budgetsSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setBudgetIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewAccounts, false);
		ObjectsSpinner accountsSpinner = (ObjectsSpinner) findViewById(R.id.spinnerAccounts);
		prepareObjectSpinner(accountsSpinner, mAccounts, R.string.bz_accounts);
		accountsSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setAccountIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewAccount, false);
		// Single-selection control set up inline; its listener stores one id through getID instead
		// of an id list.
		ObjectSpinner accountSpinner = (ObjectSpinner) findViewById(R.id.spinnerAccount);

		accountSpinner.setCaption(getText(R.string.bz_account));
		accountSpinner.setObject(mAccount);
		accountSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {

			@Override
			public void onItemSelected(ObjectSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setAccountId(selectedObject.getID());
			}
		});

		// setChecked is called before the listener is attached, so the initial state is not echoed
		// back into the provider; the same order is used for every checkbox, the seek bar and the
		// name field.
		CheckBox checkBoxBalanceVisible = (CheckBox) findViewById(R.id.checkBoxBalanceVisible);
		checkBoxBalanceVisible.setChecked(mWidgetSettingsProvider.getShowBalance());
		checkBoxBalanceVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				mWidgetSettingsProvider.setShowBalance(b);
			}
		});

		// Stored independently of the balance checkbox; this screen does not disable it when the
		// balance is hidden.
		CheckBox checkBoxBalanceContainsCreditLimit = (CheckBox) findViewById(R.id.checkBoxBalanceContainsCreditLimit);
		checkBoxBalanceContainsCreditLimit.setChecked(mWidgetSettingsProvider.getBalanceContainsCreditLimit());
		checkBoxBalanceContainsCreditLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mWidgetSettingsProvider.setBalanceContainsCreditLimit(isChecked);
			}
		});

		CheckBox checkBoxTurnoversVisible = (CheckBox) findViewById(R.id.checkBoxTurnoversVisible);
		checkBoxTurnoversVisible.setChecked(mWidgetSettingsProvider.getShowTurnovers());
		checkBoxTurnoversVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				mWidgetSettingsProvider.setShowTurnovers(b);
			}
		});

// Section New Transaction

		prepareSection(R.id.textViewSectionNewTransaction);

		prepareCaption(flavor, R.id.textViewAmount, true);

		DecimalSpinner amountSpinner = (DecimalSpinner) findViewById(R.id.spinnerAmount);
		// Vibration follows the app's calculator preference, read once when the screen is built.
		amountSpinner.setVibration(AppPreferences.getCalculatorVibration(this));
		amountSpinner.setDouble(mWidgetSettingsProvider.getDefaultAmount());
		// The amount is written only when the spinner reports it is ready, not on each keystroke.
		amountSpinner.setOnReadyListener(new DecimalSpinner.DecimalSpinnerListener() {

			@Override
			public void onReady(DecimalSpinner decimalSpinner) {
				mWidgetSettingsProvider.setDefaultAmount(decimalSpinner.getDouble());
			}
		});

		prepareCaption(flavor, R.id.textViewCurrency, false);
		ObjectSpinner currencySpinner = (ObjectSpinner) findViewById(R.id.spinnerCurrency);
		// The checkbox state is kept separate from the chosen currency, so hiding the currency
		// keeps the selection.
		CheckBox checkBoxCurrencyVisible = (CheckBox) findViewById(R.id.checkBoxCurrencyVisible);

		// Same pattern: initial state first, listener second.
		checkBoxCurrencyVisible.setChecked(mWidgetSettingsProvider.getShowCurrency());
		checkBoxCurrencyVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				mWidgetSettingsProvider.setShowCurrency(b);
			}
		});

		currencySpinner.setCaption(getText(R.string.bz_currency));
		currencySpinner.setObject(mCurrency);
		currencySpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {

			@Override
			public void onItemSelected(ObjectSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setCurrencyId(selectedObject.getID());
			}
		});

// Section Filters

		prepareSection(R.id.textViewSectionFilters);

		prepareCaption(flavor, R.id.textViewBackgroundTransparency, false);
		// With max 100 and a stored opacity of 0.8, progress becomes 100 - 80 = 20; the cast
		// truncates, so 0.755 gives 75, progress 25, and reads back as 0.75.
		final SeekBar backgroundTransparencySeekBar = (SeekBar) findViewById(R.id.seekBarBackgroundOpacity);

		// the bar shows transparency, so its progress is the inverse of the stored opacity
		backgroundTransparencySeekBar.setProgress(backgroundTransparencySeekBar.getMax() -
				(int) (mWidgetSettingsProvider.getBackgroundOpacity() * backgroundTransparencySeekBar.getMax()));
		// Attached after setProgress, so only later changes reach the provider; moving the bar to
		// 20 stores (100 - 20) / 100 = 0.8.
		backgroundTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Held in a float before dividing so the result is a fraction rather than integer
				// division rounding to 0 or 1.
				float backgroundOpacity = backgroundTransparencySeekBar.getMax() - progress;
				backgroundOpacity /= backgroundTransparencySeekBar.getMax();

				mWidgetSettingsProvider.setBackgroundOpacity(backgroundOpacity);
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {
			}
		});

		prepareCaption(flavor, R.id.textViewBaseFontSize, false);
		// Declared final because it is captured by the anonymous listener below.
		final DecimalSpinner baseFontSizeSpinner = (DecimalSpinner) findViewById(R.id.spinnerBaseFontSize);
		baseFontSizeSpinner.setVibration(AppPreferences.getCalculatorVibration(this));
		// Font size is an integer, so the spinner is filled and read with setInteger and
		// getInteger rather than as a double.
		baseFontSizeSpinner.setInteger(mWidgetSettingsProvider.getFontSize());
		baseFontSizeSpinner.setOnReadyListener(new DecimalSpinner.DecimalSpinnerListener() {

			@Override
			public void onReady(DecimalSpinner decimalSpinner) {
				mWidgetSettingsProvider.setFontSize(decimalSpinner.getInteger());
			}
		});

		prepareCaption(flavor, R.id.textViewName, true);
		EditText nameEditText = (EditText) findViewById(R.id.editTextName);
		nameEditText.setText(mWidgetSettingsProvider.getName());
		// afterTextChanged writes the full text after each edit, so clearing the field stores an
		// empty name.
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override public void afterTextChanged(Editable editable) {
				mWidgetSettingsProvider.setName(editable.toString());
			}
		});

		prepareCaption(flavor, R.id.textViewPeriod, true);
		ObjectSpinner periodSpinner = (ObjectSpinner) findViewById(R.id.spinnerPeriod);
		// The period spinner reuses the permanent-type string as its caption.
		periodSpinner.setCaption(getText(R.string.bz_permanent_type));
		periodSpinner.setObject(mPeriod);
		periodSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {

			@Override
			public void onItemSelected(ObjectSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setPeriodId(selectedObject.getID());
			}
		});

		prepareCaption(flavor, R.id.textViewBudgetItem, true);
		ObjectsSpinner budgetItemSpinner = (ObjectsSpinner) findViewById(R.id.spinnerBudgetItem);
		prepareObjectSpinner(budgetItemSpinner, mBudgetItems, R.string.bz_budget_items);
		// Filter selections such as budget items, contractors, projects, units and transaction
		// types are each stored as an id string in the provider.
		budgetItemSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setBudgetItemIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewContractor, true);
		ObjectsSpinner contractorSpinner = (ObjectsSpinner) findViewById(R.id.spinnerContractor);
		prepareObjectSpinner(contractorSpinner, mContractors, R.string.bz_contractors);
		contractorSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setContractorIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewProject, true);
		ObjectsSpinner projectSpinner = (ObjectsSpinner) findViewById(R.id.spinnerProject);
		prepareObjectSpinner(projectSpinner, mProjects, R.string.bz_projects);
		projectSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setProjectIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewUnit, true);
		ObjectsSpinner unitSpinner = (ObjectsSpinner) findViewById(R.id.spinnerUnit);
		prepareObjectSpinner(unitSpinner, mUnits, R.string.bz_units);
		unitSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setUnitIds(selectedObject.getIDs());
			}
		});

		prepareCaption(flavor, R.id.textViewTransactionTypes, true);
		ObjectsSpinner transactionTypeSpinner = (ObjectsSpinner) findViewById(R.id.spinnerTransactionTypes);
		prepareObjectSpinner(transactionTypeSpinner, mTransactionTypes, R.string.bz_transaction_types);
		transactionTypeSpinner.setOnItemsSelectedListener(new ObjectsSpinner.ObjectSpinnerOnItemsSelectedListener() {

			@Override
			public void onItemsSelected(ObjectsSpinner spinner, BZNamedObject selectedObject) {
				mWidgetSettingsProvider.setTransactionTypeIds(selectedObject.getIDs());
			}
		});
	}

	private void prepareSection(int sectionCaptionTextViewId) {

	}

	/**
	 * Shared setup for multi-select spinners: the helper is given first, then caption and object,
	 * so the spinner can query the database for its choices.
	 */
	private void prepareObjectSpinner(ObjectsSpinner objectsSpinner, BZNamedObject object, int captionId) {
		objectsSpinner.setDatabaseHelper(mDatabaseHelper);
		objectsSpinner.setCaption(getText(captionId));
		objectsSpinner.setObject(object);
	}

	@Override protected void beforeSaveInstance() {
	}

	@Override protected Object createRetainObject() {
		return null;
	}

	/**
	 * Returns false, and the neighbouring hooks are empty or return null, so no retained object is
	 * kept through LockedActivity.
	 */
	@Override protected boolean isRetaingSupported() {
		return false;
	}

	@Override protected void restoreRetainObject(Object retainObject) {
	}

	@Override protected Class<?> getRetainObjectClass() {
		return null;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/// Actionbar
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
		// that same value; 90 is the item's order.
		MenuItem item = menu.add(0, R.string.menu_apply, 90, R.string.menu_apply);

		BZTheme.setIcon(item, this, R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
		// Always shown in the app bar, since it is the only way to apply the settings.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the apply item triggers a save; any other item does nothing here.
		if (item.getItemId() == R.string.menu_apply)
			saveSettings();

		// Returns true for every item without calling super, so all selections are reported as
		// handled.
		return true;
	}

	private void saveSettings() {
		// Saved before the update is sent so redrawn widgets read the new values.
		mWidgetSettingsProvider.save(this);
		Messages.sendWidgetsUpdate(this);

		Intent resultValue = new Intent();
		// The widget id is taken from the provider, which received it in read during onCreate.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetSettingsProvider.getWidgetId());
		setResult(RESULT_OK, resultValue);

		// Closes the screen after the result is set so the host receives RESULT_OK with this
		// widget's id.
		finish();
	}
}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// EOF
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
