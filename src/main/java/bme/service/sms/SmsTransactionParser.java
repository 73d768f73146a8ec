/*
 * Turns one bank SMS or app notification into stored transactions for an account, or into an
 * unsaved preview with parser events. The caller sets body, sender and timestamp, and optionally a
 * target account, then calls saveTransactions() to store or loadEvents() to preview. Both run
 * parseSMSMessage, which resets per-message fields, finds the account from tune sources and
 * account numbers, and extracts amounts, sign, transfer and balance flags. It then derives rate,
 * commission and balance correction from the gap between the parsed balance and the account's
 * previous balance. Most fields are written while parsing and read while saving, so a parse must
 * precede each save, and rejections are reported through getDoubleType and the events log.
 */
package bme.service.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.SparseArray;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessage;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZCodedObject;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.EventTypes;
import bme.database.virtualparserevents.ParserEvent;
import bme.database.virtualparserevents.ParserEvents;
import bme.formats.csv.BZMoneyItem;
import bme.formats.csv.BZMoneyItems;
import bme.formats.csv.SimpleMoneyParser;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZProfiles;
import bme.utils.math.BZMath;
import bme.utils.strings.BZJson;
import bme.utils.strings.BZRegExp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * One instance can parse many messages in turn: each setter overwrites the input fields and each
 * parse starts from prepareParser, but the money parser, currency cache, loaded profile and
 * parser-events sink persist between messages.
 */
public class SmsTransactionParser {
	private Context mContext;
	private String mPackageName;
	private boolean mMultiplyOperation; // Добавление трансакций для редактора объектов
	/**
	 * setTimestampMillis clamps this copy to the current time when the given time lies in the
	 * future; mOriginalTimestampMillis keeps the raw value for the three-hour companion-message
	 * and earlier-transaction searches.
	 */
	private long mTimestampMillis; // Дата/время смс для записи транзакции
	private long mOriginalTimestampMillis; // Дата/время смс для поиска дубликатов
	private String mFrom; // От
	private String mBody; // Текст смс
	private String mBodyLowerCase; // Текст смс в нижнем регистре
	/**
	 * Also has the first match of the account number replaced with "xNumber" by
	 * removeAccountNumberForMoneyDetectionBody before amounts are parsed.
	 */
	private String mBodyForMoneyDetection; // Текст смс в нижнем регистре для идентификации сумм
	private boolean mUseRingtones;
	private boolean mUseEventsLog;
	private DatabaseHelper mDatabaseHelper;
	private Account mTargetAccount; // Конечный счета (допустим, выбран в форме)
	private SMSTunes mSMSTunes; // Список настроек
	private Accounts mAccounts; // Список найденных счетов
	private AnalyticsParser mAnalyticsParser;
	/**
	 * Set by saveTransaction(DatabaseHelper, Date, ...) and read by getLocationName; the preview
	 * path does not assign it.
	 */
	Location mLocation;

	private Account mAccount; // Счет
	private Account mCorrAccount; // Корреспондирующий счет
	private Currency mCurrency; // Валюта денежной суммы
	private double mValue; // Денежная сумма в валюте счета
	private double mCurrencyValue; // Денежная сумма в валюте транзакции
	private double mRate; // Курс валюты
	private double mCommission; // Комиссия
	private Currency mCommissionCurrency; // Валюта комиссии
	private double mCommissionRate; // Курс валюты комиссии
	/**
	 * Filled from the balance money item, plus the following item when the tune marks the balance
	 * as complex, that is split across two amounts.
	 */
	private double mBalance; // Баланс на счете
	private double mCorrection; // Корректировка баланса
	private double mPasswordSMSValue; // Денежная сумма пользовательского смс
	private Currency mPasswordSMSCurrency; // Валюта денежной суммы пользовательского смс
	/**
	 * 1 for income, -1 for outcome and 0 when neither word list matched; correctTransactionSign
	 * and the income/outcome swap in evaluateTransactionValues may flip it after parsing.
	 */
	private int mSign; // Тип операции приход/расход

	private Pattern mIncomeSignPattern; // Условие прихода
	private Pattern mOutcomeSignPattern; // Условие расхода
	private Pattern mFailPattern; // Условие проваленной операции
	private Pattern mTransferPattern; // Условие перевода (без счета)
	private Pattern mNoBalancePattern; // Опция смс без баланса
	private Pattern mOnlyBalancePattern; // Опция распознавания только суммы баланса
	private boolean mIsTransfer;
	private boolean mNoBalancePossible; // Признак смс без валюты суммы/баланса
	private boolean mDetectCorrespondingAccount; // Искать ли корресподирующий счет в смс
	/**
	 * Assigned once from prepareSearchPatterns in the constructor; both public entry points skip
	 * parsing when it is false.
	 */
	private Boolean mIsPatternsPrepared; // Инициализированы ли паттерны поиска
	private Profile mProfile;
	/**
	 * Keyed by currency code; getCurrency stores whatever object the lookup produced, so each code
	 * is queried at most once per instance.
	 */
	private HashMap<String, Currency> mCachedCurrency; // Кэшированные валюты
	/**
	 * Account balance at the message time before this message; compared with the parsed balance to
	 * choose the balance item and commission and to derive rate and correction.
	 */
	private double mPrevBalance; // Предыдущий остаток на счете
	private SimpleMoneyParser mSimpleMoneyParser;
	private BZMoneyItems mMoneyItems;
	private boolean mCurrencyCanBeOmitted;
	private boolean mCurrencyLeftAligned;
	private String mDigitGroupsSeparators;
	/**
	 * Both positions are 1-based indexes into mMoneyItems as set by the tune; zero or negative
	 * disables them, and without a tune they are 0 and -1.
	 */
	private int mValuePosition;
	private int mBalancePosition;
	private boolean mIsBalanceComplex; // Есть доллар и цента?
	private Locale mDefaultLocale;
	/**
	 * Null until loadEvents assigns it; several branches test for null to tell the storing path
	 * (text-duplicate check, SMS-store lookup) from the preview path (connected notifications).
	 */
	private ParserEvents mParserEvents; // События

	private boolean mTestMode;
	private DoubleType mDoubleType; // Тип дубльгирования
	/**
	 * Read only on the preview path, where these texts are used in place of the companion message
	 * otherwise looked up in the SMS store.
	 */
	private ArrayList<String> mConnectedNotifications; // Список связанных пушей

	/**
	 * Why a message produced no new transaction: TEXT_EXISTS when the same body is already stored
	 * on the account within a minute, TEXT_FROM_ANOTHER_SOURCE_EXISTS when the same signed amount
	 * came from another source, AMOUNT_EXISTS when the correction shows the amount was already
	 * counted or the value is zero, CONNECTED_TRANSACTION_EXISTS when a linked transfer pair
	 * already covers it.
	 */
	public enum DoubleType {
		NONE,
		TEXT_EXISTS,
		TEXT_FROM_ANOTHER_SOURCE_EXISTS,
		AMOUNT_EXISTS,
		CONNECTED_TRANSACTION_EXISTS
	}

	/**
	 * Loads tunes, accounts and analytics patterns immediately, so accounts or tunes added later
	 * are seen only by a new instance, apart from the account reload after transfer detection.
	 */
	public SmsTransactionParser(Context context, boolean a_detectCorrespondingAccount, boolean a_useRingtones, boolean a_useEventsLog) {
		mContext = context;
		mPackageName = context.getPackageName();

		mMultiplyOperation = false;
		mTimestampMillis = 0L;
		mOriginalTimestampMillis = 0L;
		mFrom = "";
		mBody = "";
		mBodyLowerCase = "";
		mBodyForMoneyDetection = "";

		mUseRingtones = a_useRingtones;
		mUseEventsLog = a_useEventsLog;

		mDatabaseHelper = new DatabaseHelper(mContext);
		mTargetAccount = null;
		mSMSTunes = new SMSTunes();
		mAccounts = new Accounts();
		mAnalyticsParser = new AnalyticsParser(mDatabaseHelper, mUseEventsLog);
		// The callback reads mAccount at call time, so analytics matching uses the budget type of
		// whichever account the current parse has detected, or 0 before one is known.
		mAnalyticsParser.setObjectsMatcherListener(new AnalyticsParser.ObjectsMatcherListener() {
			@Override
			public long getCurrentBudgetTypeId() {
				if (mAccount != null) {
					return mAccount.getBudgetTypeId(mDatabaseHelper);
				} else {
					return 0;
				}
			}
		});

		// A fixed locale for lowercasing keeps case folding independent of the device language, so
		// stored words and message text fold the same way.
		mDefaultLocale = Locale.US;

		mIsTransfer = false;
		mNoBalancePossible = false;
		mDetectCorrespondingAccount = a_detectCorrespondingAccount;

		// Must run after mSMSTunes, mAccounts and mAnalyticsParser are created above, because it
		// fills all three.
		mIsPatternsPrepared = prepareSearchPatterns();
		mProfile = null;
		mCachedCurrency = new HashMap<String, Currency>();

		mTestMode = false;
		mDoubleType = DoubleType.NONE;
	}

	public void setTestMode(boolean a_test) {
		mTestMode = a_test;
	}

	/**
	 * Joins the number-word patterns of every account into one alternation; accounts whose number
	 * yields no words add nothing, so an empty string means no account has a usable number.
	 */
	private String getAccountsPattern(Accounts accounts) {
		StringBuilder pattern = new StringBuilder();

		for (BZObject account : accounts.getObjects()) {
			String accountNumberPattern = getPattern(((Account) account).getNumber(), "[,;]", true, true);

			if (!accountNumberPattern.isEmpty()) {
				if (pattern.length() > 0) {
					pattern.append("|");
				}

				pattern.append(accountNumberPattern);
			}
		}

		return pattern.toString().toLowerCase(mDefaultLocale);
	}

	/**
	 * Splits a delimited word list into regex alternatives, lowercased with the fixed locale. A
	 * word prefixed with "::" is used as a raw regex without escaping or boundaries; any other
	 * word is escaped by BZRegExp.preparePattern and given the requested \b boundaries. Each word
	 * becomes one parenthesised group joined by "|", so "cash;::\d+ card" yields a bounded escaped
	 * group for "cash" followed by "(\d+ card)". Raw expressions are lowercased too. Null or empty
	 * input returns "", and an empty delimiter falls back to comma or semicolon.
	 */
	private String getPattern(String wordsText, String delimiter, boolean useLeftBoundary, boolean useRightBoundary) {
		StringBuilder pattern = new StringBuilder();

		String leftBoundary = "";
		String rightBoundary = "";

		if (wordsText != null && !wordsText.isEmpty()) {
			if (useLeftBoundary) {
				leftBoundary = "\\b";
			}

			if (useRightBoundary) {
				rightBoundary = "\\b";
			}

			Scanner scanner = new Scanner(wordsText.toLowerCase(mDefaultLocale));
			scanner.useLocale(Locale.US);
			scanner.useDelimiter(delimiter.isEmpty() ? "[,;]" : delimiter);

			boolean isNoBoundaries;

			while (scanner.hasNext()) {
				String word = scanner.next().trim();
				isNoBoundaries = false;
				// The prefix is removed before use, so "::" itself does not end up in the pattern.
				if (word.startsWith("::")) {
					isNoBoundaries = true;
					word = word.substring(2);
				} else {
					word = BZRegExp.preparePattern(word);
				}

				// Skipping empty words keeps stray or trailing delimiters from adding an empty
				// group, which would match at every position.
				if (!word.isEmpty()) {
					if (pattern.length() > 0) {
						pattern.append("|");
					}

					pattern.append("(");					
					if (isNoBoundaries) {
						pattern.append(word);
					} else {
						pattern.append(BZRegExp.addBoundaries(word, leftBoundary, rightBoundary));
					}
					pattern.append(")");					
				}
			}

			scanner.close();
		}

		return pattern.toString();
	}

	/**
	 * Every writeEvent overload does nothing when the events log is disabled, so no text
	 * formatting or database write happens in that case.
	 */
	private void writeEvent(DatabaseHelper a_databaseHelper, String a_resultText, long a_eventType) {
		if (mUseEventsLog) {
			Event.write(a_databaseHelper, a_resultText, a_eventType);
		}
	}

	private void writeEvent(DatabaseHelper a_databaseHelper, int a_resultTextID, long a_eventType) {
		if (mUseEventsLog) {
			Event.write(a_databaseHelper, a_resultTextID, a_eventType);
		}
	}

	private void writeEvent(DatabaseHelper a_databaseHelper, int a_resultTextID, double a_value, Currency a_currency, long a_eventType) {
		if (mUseEventsLog) {
			// String.format without a locale uses the device default, so the decimal separator in
			// logged amounts follows the device settings.
			String result = mContext.getString(a_resultTextID) + " " + String.format("%.2f", a_value);

			if (a_currency != null) {
				result = result + " " + a_currency.getName();
			}

			Event.write(a_databaseHelper, result, a_eventType);
		}
	}

	private void writeEvent(DatabaseHelper a_databaseHelper, int a_resultTextID, String a_name, long a_eventType) {
		if (mUseEventsLog) {
			Event.write(a_databaseHelper, mContext.getString(a_resultTextID) + " " + a_name, a_eventType);
		}
	}

	private void writeEvent(DatabaseHelper a_databaseHelper, int a_resultTextID, int a_count, long a_eventType) {
		if (mUseEventsLog) {
			Event.write(a_databaseHelper, mContext.getString(a_resultTextID) + ": " + a_count, a_eventType);
		}
	}

	/**
	 * Callers treat a null result as no pattern configured and skip the corresponding search.
	 */
	private Pattern compilePattern(String value) {
		return BZRegExp.compilePattern(value, mDatabaseHelper, mUseEventsLog);
	}

	/**
	 * Loads the detected account's tune into the word patterns and parsing options; with no
	 * account it changes nothing, which is why prepareAccountsSpecific calls it again once an
	 * account is found in the text.
	 */
	private void prepareSignPatterns() {
		if (mAccount != null) {
			SMSTune tune = mAccount.getSMSTune();

			if (tune != null) {
				// The account may carry a tune object not yet read from the database, so its words
				// are loaded first.
				if (!tune.getSelectedFromDB()) {
					tune.selectID(mDatabaseHelper, tune.getID());
				}

				mIncomeSignPattern = compilePattern(getPattern(tune.getIncomeWords(), "[,;]", true, true));
				mOutcomeSignPattern = compilePattern(getPattern(tune.getOutcomeWords(), "[,;]", true, true));
				mFailPattern = compilePattern(getPattern(tune.getFailWords(), "[,;]", true, true));
				mTransferPattern = compilePattern(getPattern(tune.getTransferWords(), "[,;]", true, true));
				mNoBalancePattern = compilePattern(getPattern(tune.getNoBalanceWords(), "[,;]", true, true));
				mOnlyBalancePattern = compilePattern(getPattern(tune.getOnlyBalanceWords(), "[,;]", true, true));
				mValuePosition = tune.getValuePosition();
				mBalancePosition = tune.getBalancePosition();
				mIsBalanceComplex = tune.isBalanceComplex();
				mCurrencyCanBeOmitted = tune.getCurrencyMayBeOmitted();
				mCurrencyLeftAligned = tune.getCurrencyLeftAligned();

				// Stored as JSON text and converted to a plain string for
				// SimpleMoneyParser.setAllowedNumericSpaces; null when the tune leaves it empty.
				String c_digitGroupsSeparators = tune.getDigitGroupsSeparators();
				if (c_digitGroupsSeparators != null && !c_digitGroupsSeparators.isEmpty()) {
					mDigitGroupsSeparators = BZJson.toPlainString(c_digitGroupsSeparators);
				} else {
					mDigitGroupsSeparators = null;
				}

				writeEvent(mDatabaseHelper, R.string.events_sms_sms_tune, tune.getName(), EventTypes.EVENTTYPE_NOTIFICATION);
			} else {
				mIncomeSignPattern = null;
				mOutcomeSignPattern = null;
				mFailPattern = null;
				mTransferPattern = null;
				mNoBalancePattern = null;
				mOnlyBalancePattern = null;
				mValuePosition = 0;
				mBalancePosition = -1;
				mIsBalanceComplex = false;
				mCurrencyCanBeOmitted = false;
				mCurrencyLeftAligned = false;
				mDigitGroupsSeparators = null;

				writeEvent(mDatabaseHelper, R.string.events_sms_no_sms_tune, EventTypes.EVENTTYPE_NOTIFICATION);
			}
		}
	}

	/**
	 * Builds one pattern from all codes of the given objects and returns null, rather than
	 * compiling an empty pattern, when none of them yields a code.
	 */
	@SuppressWarnings("unused")
	private Pattern prepareAccountCodeSearchPattern(DatabaseHelper a_databaseHelper, BZCodedObjects a_codedObjects) {
		String objectPattern = a_codedObjects.getGroupedForRegexpCodes("", true, "[,;]", true);

		Pattern result = null;
		if (!objectPattern.isEmpty()) {
			result = compilePattern(objectPattern);
		}

		return result;
	}

	/**
	 * Loads only tunes with a non-empty sources list and accounts with a code or number, since
	 * those are the ones message text can match; the result is true in every case here.
	 */
	private Boolean prepareSearchPatterns() {
		Boolean result = true;

		mSMSTunes.getSimpleObjects(mDatabaseHelper, "S.SMSTunes_Sources <> ''");
		mAccounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Code <> '' OR A.Accounts_Number <> ''");
		mAnalyticsParser.preparePatterns();

		return result;
	}

	/**
	 * Resets every per-message result so nothing carries over from the previous message on this
	 * instance. mAccount starts as the target account, letting a preselected account skip
	 * detection, and its balance at the message time becomes the previous balance. Must run after
	 * setTimestampMillis, because the balance lookup uses that time.
	 */
	private void prepareParser() {
		mValue = 0.0D;
		mCurrencyValue = 0.0D;
		mRate = 0.0D;
		mCommissionRate = 0.0D;
		mBalance = 0.0D;
		mCommission = 0.0D;
		mCorrection = 0.0D;
		mPasswordSMSValue = 0.0D;
		mPasswordSMSCurrency = null;
		mSign = 0;
		mCurrency = null;
		mCommissionCurrency = null;

		mAnalyticsParser.prepareParser();

		mAccount = mTargetAccount;
		mIsTransfer = false;
		mNoBalancePossible = false;
		mCorrAccount = null;
		mDoubleType = DoubleType.NONE;

		prepareSignPatterns();

		if (mAccount != null) {
			mPrevBalance = mAccount.getBalance(mDatabaseHelper, mTimestampMillis);

			writeEvent(mDatabaseHelper, mContext.getText(R.string.events_account_detected).toString() + " " + mAccount.getName(), EventTypes.EVENTTYPE_NOTIFICATION);
		}
	}

	/**
	 * Returns true when any of the code words occurs in the text; the loop ends at the first
	 * match, and a null pattern gives false.
	 */
	private boolean textContainsCode(String text, String codeWords) {
		Pattern pattern = compilePattern(getPattern(codeWords, "[,;]", true, true));

		String findText = null;

		if (pattern != null) {
			Scanner scanner = new Scanner(text);
			scanner.useLocale(Locale.US);

			boolean result = false;

			do {
				findText = scanner.findWithinHorizon(pattern, 0);

				if (findText != null) {
					result = true;
				}
			} while ((findText != null) && (result == false));

			scanner.close();

			return result;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes the account from the database, recomputes the previous balance at the message time
	 * and loads the account's tune, so amount and sign parsing use that account's settings.
	 */
	private void prepareAccountsSpecific(Account account) {
		account.selectID(mDatabaseHelper, account.getID());
		mPrevBalance = account.getBalance(mDatabaseHelper, mTimestampMillis);

		writeEvent(mDatabaseHelper, mContext.getText(R.string.events_account_detected).toString() + " " + account.getName(), EventTypes.EVENTTYPE_NOTIFICATION);

		prepareSignPatterns();
	}

	/**
	 * Fallback that matches the sender address against account numbers; it does nothing when an
	 * account is already set.
	 */
	private void detectAccount(DatabaseHelper databaseHelper, Accounts accounts, String column) {
		if (mAccount == null) {
			mAccount = accounts.findByNumberIgnoreCase(column, mParserEvents);

			if (mAccount != null) {
				prepareAccountsSpecific(mAccount);
			}
		}
	}

	/**
	 * Resolves matched text to a coded object by its key phrase and reloads that object from the
	 * database; null or empty text returns null.
	 */
	private BZCodedObject detectCodedObject(DatabaseHelper a_databaseHelper, String text, BZCodedObjects codedObjects, int smsTuneId) {
		BZCodedObject codedObject = null;

		if (text != null) {
			if (!text.isEmpty()) {
				codedObject = codedObjects.findByCodeLowerCaseKeyPhrase(text, mDefaultLocale, true);

				if (codedObject != null) {
					codedObject.selectID(mDatabaseHelper, codedObject.getID());
				}
			}
		}

		return codedObject;
	}

	/**
	 * Updates the previous balance after a saved message: if the message carries a balance it
	 * becomes the new previous balance; otherwise the signed value is added, so 1000 with an
	 * outcome of 200 gives 800.
	 */
	private void evaluatePrevBalance() {
		int moneyItemsCount = mMoneyItems.size();

		if (mBalancePosition > 0 && mBalancePosition <= moneyItemsCount) {
			mPrevBalance = mBalance;
		} else {
			mPrevBalance += (mValue * mSign);
		}
	}

	/**
	 * A negative amount is read as an outcome: with sign 1 and value -50 the sign becomes -1, then
	 * the value is multiplied by the sign to become 50. With sign 0 a negative value is left
	 * unchanged.
	 */
	private void correctTransactionSign() {
		if (mSign > 0 && mCurrencyValue < 0.0) {
			mSign *= -1;
		}

		if (mSign < 0 && mCurrencyValue < 0.0) {
			mCurrencyValue *= mSign;
		}
	}

	/**
	 * Picks which money item is the balance. Each other item in the account currency is scored by
	 * its distance from the previous balance when within 0.01 of it, else from the previous
	 * balance plus the signed value; the lowest score wins, else defaultIndex. With previous
	 * balance 1000, outcome 200 and items [200, 800], item 800 scores |1000 - 200 - 800| = 0 and
	 * is chosen.
	 */
	private int getBalanceIndex(int valueIndex, int defaultIndex) {
		int moneyItemsCount = mMoneyItems.size();
		int result = -1;

		// Converts the signed transaction amount into the account currency so it can be compared
		// with balances.
		double rate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, mAccount);
		double value = (mSign * mCurrencyValue) * rate; // Сумма в валюте счета

		SparseArray<Double> differences = new SparseArray<Double>(); // Карта разниц между остатком и суммой валют
		int c_notDefaultCurrencyCount = getNotDefaultCurrencyCount(mMoneyItems, valueIndex);

		for (int i = 0; i < moneyItemsCount; i++) {
			if (i != valueIndex) {
				Currency c_currency = mMoneyItems.get(i).getCurrency();
				// Items without an explicit currency are considered only when at most one of the
				// other items has one.
				if (!mMoneyItems.get(i).getIsDefaultCurrencyUsed() || c_notDefaultCurrencyCount <= 1) { // Валюта назначена или используется только
																										// одна валюта
					if (c_currency == null) {
						// An item with no currency is taken to be in the account currency.
						c_currency = mAccount.getCurrency(mDatabaseHelper);
					}

					if (c_currency.equals(mAccount.getCurrency(mDatabaseHelper))) { // Это валюта счета?
						double c_balance = mMoneyItems.get(i).getValue();
						// For a complex balance the next item is added, so 1500 followed by 25 is
						// scored as 1525.
						if (mIsBalanceComplex) {
							int nextMoneyItemsIndex = (i + 1);
							if (nextMoneyItemsIndex < mMoneyItems.size()) {
								c_balance += mMoneyItems.get(nextMoneyItemsIndex).getValue();
							}
						}

						if (Math.abs(mPrevBalance - c_balance) < 0.01) {
							differences.put(i, Math.abs(mPrevBalance - c_balance));
						} else {
							differences.put(i, Math.abs((mPrevBalance + value) - c_balance));
						}
					}
				}
			}
		}

		// An item equal to another item minus the signed value looks like the balance before the
		// operation, the other being the balance after it, so it is excluded. With outcome 200
		// (value -200) and items 1000 and 800, 1000 - 800 - 200 = 0, so 1000 is dropped.
		ArrayList<Integer> removeIndices = new ArrayList<Integer>(); // Исключения
		for (int i = 0; i < differences.size(); i++) {
			for (int j = 0; j < differences.size(); j++) {
				if (i != j) {
					int index1 = differences.keyAt(i);
					int index2 = differences.keyAt(j);

					double c_diff = Math.abs((mMoneyItems.get(index1).getValue() - mMoneyItems.get(index2).getValue()) + value);
					if (c_diff < 0.001) {
						removeIndices.add(index1);
					}
				}
			}
		}

		// Starting best score; an item scoring 10,000,000 or more cannot win, which leaves the
		// default index.
		double diff = 10000000.0;

		for (int i = 0; i < differences.size(); i++) {
			int index = differences.keyAt(i);

			if (!removeIndices.contains(index)) {
				double c_diff = differences.valueAt(i);

				if (diff > c_diff) {
					diff = c_diff;
					result = index;
				}
			}
		}

		if (result < 0) {
			result = defaultIndex;
		}

		return result;
	}

	/**
	 * Factor converting an amount in the transaction currency to the account currency: the ratio
	 * of the two stored rates, or 1.0 when the currencies are equal or the account rate is zero.
	 * Rates 90 and 1 give 90.
	 */
	private double getCurrencyRateRelativelyToAccountCurrency(Currency transactionCurrency, Account a_account) {
		double result = 1.0;

		Currency c_accountCurrency = a_account.getCurrency(mDatabaseHelper);

		if (!transactionCurrency.equals(c_accountCurrency)) {
			double c_rate = transactionCurrency.getRate();
			double c_accountRate = c_accountCurrency.getRate();

			if (c_accountRate != 0.0) {
				result = c_rate / c_accountRate;
			}
		}

		return result;
	}

	/**
	 * Looks a currency up by code once and caches the object whether or not the lookup found a
	 * row.
	 */
	private Currency getCurrency(String a_currencyCode) {
		Currency currency = mCachedCurrency.get(a_currencyCode);

		if (currency == null) {
			currency = new Currency();
			currency.findByCode(mDatabaseHelper, a_currencyCode, true);
			mCachedCurrency.put(a_currencyCode, currency);
		}

		return currency;
	}

	/**
	 * Picks a commission among items that are neither value nor balance. A positive item in the
	 * account, transaction, USD or EUR currency qualifies when its ratio to the value is small:
	 * under 5%, or 25% for a whole number, when all is in the account currency, else under 15% or
	 * 45%. Its score is expected balance minus commission minus parsed balance: previous 1000,
	 * outcome 100, commission 1.5, balance 898.5 give 0 at ratio 0.015. Returns -1 when none
	 * qualifies.
	 */
	private int getComissionIndex(int valueIndex, int balanceIndex, int complexIndex) {
		int moneyItemsCount = mMoneyItems.size();
		int result = -1;

		double balanceValue = mMoneyItems.get(balanceIndex).getValue();

		if (complexIndex >= 0 && complexIndex < mMoneyItems.size()) {
			balanceValue += mMoneyItems.get(complexIndex).getValue();
		}

		double rate = getCurrencyRateRelativelyToAccountCurrency(mCurrency, mAccount);

		SparseArray<Double> positiveDifferences = new SparseArray<Double>(); // Карта разниц между остатком и суммой валют для возможной комиссии
		SparseArray<Double> differences = new SparseArray<Double>(); // Карта разниц между остатком и суммой валют для возможной комиссии
		double diff = 10000000.0;

		for (int i = 0; i < moneyItemsCount; i++) {
			if (i != valueIndex && i != balanceIndex && i != complexIndex) {
				double c_value = mMoneyItems.get(i).getValue();

				if (c_value > 0.0D) {
					Currency c_currency = mMoneyItems.get(i).getCurrency();

					if (c_currency.equals(mAccount.getCurrency(mDatabaseHelper)) ||
						c_currency.equals(mCurrency) ||
						c_currency.equals(getCurrency("USD")) ||
						c_currency.equals(getCurrency("EUR"))) { // Доступные валюты
						double c_commissionRate = getCurrencyRateRelativelyToAccountCurrency(c_currency, mAccount);

						double c_diff = (mPrevBalance + mSign * mCurrencyValue * rate) - (c_value * c_commissionRate) - balanceValue;

						double signRate = 1.0D;
						if (rate != 0.0 && mCurrencyValue != 0.0) {
							signRate = (c_value * c_commissionRate) / (mCurrencyValue * rate);
						}

						// Zero when the amount is a whole number, which allows the looser ratio
						// limits.
						double incRate = (double) Math.round(c_value) - c_value;

						if (c_currency.equals(mAccount.getCurrency(mDatabaseHelper)) && mCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) {
							if (c_diff >= 0.0 && (signRate < 0.05 || (signRate < 0.25 && incRate == 0.0))) {
								positiveDifferences.put(i, c_diff);
							}
						} else if (signRate < 0.15 || (signRate < 0.45 && incRate == 0.0)) {
							if (c_diff >= 0.0) {
								positiveDifferences.put(i, c_diff);
							} else {
								differences.put(i, Math.abs(c_diff));
							}
						}
					}
				}
			}
		}

		SparseArray<Double> commissionDifferences = null;
		// Candidates leaving a non-negative score are preferred; negative ones are used only when
		// no non-negative one exists, and the smallest score wins.
		if (positiveDifferences.size() != 0) {
			commissionDifferences = positiveDifferences;
		} else {
			commissionDifferences = differences;
		}

		for (int i = 0; i < commissionDifferences.size(); i++) {
			if (diff > commissionDifferences.valueAt(i)) {
				result = commissionDifferences.keyAt(i);
				diff = commissionDifferences.valueAt(i);
			}
		}

		return result;
	}

	/**
	 * Counts items with an explicit currency, skipping the item at a_excludeIndex; -1 skips none.
	 */
	private int getNotDefaultCurrencyCount(BZMoneyItems a_moneyItems, int a_excludeIndex) {
		int result = 0;

		// Ищем валюты
		for (BZMoneyItem moneyItem : a_moneyItems) {
			if (!moneyItem.getIsDefaultCurrencyUsed()) { // Валюта назначена явно
				if ((a_excludeIndex < 0) || (a_moneyItems.indexOf(moneyItem) != a_excludeIndex)) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * When amounts may lack a currency and enough items carry one, unlabelled items at the start
	 * and end are dropped while inner ones are kept. With a balance position, [5, 100 USD, 900
	 * USD, 3] has two labelled items, meeting the minimum of 2, so 5 and 3 are removed, leaving
	 * [100 USD, 900 USD]. Nothing is removed when there are no more items than the minimum.
	 */
	private void prepareMoneyItems() {
		if (mCurrencyCanBeOmitted) { // Валюта может быть опущена
			int moneyItemsCount = mMoneyItems.size();
			int minCount = 1;

			if (mBalancePosition > 0) { // Баланс совместно с суммой
				minCount = 2;
			}

			if (moneyItemsCount > minCount) { // Больше чем минимум
				int c_notDefaultCurrencyCount = getNotDefaultCurrencyCount(mMoneyItems, -1); // Валюты назначены явно

				if (c_notDefaultCurrencyCount >= minCount) { // Назначено больше или равно минимуму
					BZMoneyItems c_clearMoneyItems = new BZMoneyItems();

					for (int i = 0; i < moneyItemsCount; i++) { // От начала
						BZMoneyItem moneyItem = mMoneyItems.get(i);

						if (moneyItem.getIsDefaultCurrencyUsed()) { // Валюта не назначена
							c_clearMoneyItems.add(moneyItem);
						} else {
							break;
						}
					}

					for (int i = (moneyItemsCount - 1); i >= 0; i--) { // С конца
						BZMoneyItem moneyItem = mMoneyItems.get(i);

						if (moneyItem.getIsDefaultCurrencyUsed()) { // Валюта не назначена
							c_clearMoneyItems.add(moneyItem);
						} else {
							break;
						}
					}

					for (BZMoneyItem moneyItem : c_clearMoneyItems) {
						mMoneyItems.remove(moneyItem);
					}
				}
			}
		}
	}

	/**
	 * Fills value, currency, balance, commission, rate and correction from the money items. Runs
	 * only with a known account, at least one item and a value position inside the item list;
	 * otherwise the results keep the zeros set by prepareParser.
	 */
	private void evaluateTransactionValues() {
		prepareMoneyItems();

		int moneyItemsCount = mMoneyItems.size();

		if (mAccount != null) {
			if (moneyItemsCount > 0) {
				if (mValuePosition > 0 && mValuePosition <= moneyItemsCount) {
					mCommission = 0.0;
					mCorrection = 0.0;
					mCurrencyValue = mMoneyItems.get(mValuePosition - 1).getValue();
					mCurrency = mMoneyItems.get(mValuePosition - 1).getCurrency();

					correctTransactionSign();

					// Balance work needs at least two items, a balance position inside the list
					// and a message not flagged as lacking a balance; otherwise the amount is
					// taken as already in the account currency at rate 1.
					if (moneyItemsCount > 1 && mBalancePosition > 0 && mBalancePosition <= moneyItemsCount && !mNoBalancePossible) { // Есть сумма остатка

						boolean c_evaluateBalance = true;
						// A zero previous balance on an account without actual transactions gives
						// nothing to compare against, so the balance is taken from the configured
						// position without scoring and no commission is searched.
						if (mPrevBalance == 0.0) {
							c_evaluateBalance = mAccount.hasActualTransactions(mDatabaseHelper);
						}

						int balanceIndex = -1;
						int complexIndex = -1;
						int commissionIndex = -1;

						// Определяем остаток
						if (c_evaluateBalance) {
							balanceIndex = getBalanceIndex(mValuePosition - 1, mBalancePosition - 1);

							if (mIsBalanceComplex) {
								complexIndex = (balanceIndex + 1);
							}

							// The commission search needs a third amount besides value and
							// balance.
							if (moneyItemsCount > 2) {
								commissionIndex = getComissionIndex(mValuePosition - 1, balanceIndex, complexIndex); // Определяем комиссию
							}
						} else {
							balanceIndex = (mBalancePosition - 1);

							if (mIsBalanceComplex) {
								complexIndex = (balanceIndex + 1);
							}
						}

						// complexIndex can point past the list when the balance is the last item,
						// hence the bounds check.
						mBalance = mMoneyItems.get(balanceIndex).getValue();
						if (complexIndex >= 0 && complexIndex < mMoneyItems.size()) {
							mBalance += mMoneyItems.get(complexIndex).getValue();
						}

						Currency balanceCurrency = mMoneyItems.get(balanceIndex).getCurrency();
						int currencyFractionDigits = mCurrency.getFractionDigits();
						int accountCurrencyFractionDigits = mAccount.getCurrency(mDatabaseHelper).getFractionDigits();

						// Определяем комиссию
						double c_diff = 0.0D;

						// -1 means no commission was found.
						if (commissionIndex >= 0) {
							mCommission = mMoneyItems.get(commissionIndex).getValue();
							mCommissionCurrency = mMoneyItems.get(commissionIndex).getCurrency();

							writeEvent(	mDatabaseHelper, R.string.events_sms_transactions_commission, mCommission, mCommissionCurrency,
										EventTypes.EVENTTYPE_NOTIFICATION);
						} else if (mPasswordSMSCurrency != null && mPasswordSMSCurrency.equals(mCurrency)) {
							mCommission = c_diff = mCurrencyValue - mPasswordSMSValue;
							mCommission = BZMath.roundResult(c_diff, currencyFractionDigits);

							mCommissionCurrency = mPasswordSMSCurrency;
							mCurrencyValue -= mCommission;

							writeEvent(	mDatabaseHelper, R.string.events_sms_transactions_commission, mCommission, mCommissionCurrency,
										EventTypes.EVENTTYPE_NOTIFICATION);
						}

						writeEvent(mDatabaseHelper, R.string.events_sms_balance_found, mBalance, balanceCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
						writeEvent(mDatabaseHelper, R.string.events_sms_previous_balance, mPrevBalance, balanceCurrency, EventTypes.EVENTTYPE_NOTIFICATION);

						// Account-currency operation: the correction is the part of the balance
						// change not explained by value and commission, so previous balance 1000,
						// outcome 200 and balance 790 give (790 + 200) + 0 - 1000 = -10.
						if (mCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) {
							if (mCommissionCurrency != null && !mCommissionCurrency.equals(mCurrency) && mCommission != 0) {
								// The commission is in another currency, so its rate is inferred
								// from the unexplained balance decrease divided by the commission
								// amount, and no correction is recorded.
								mCommissionRate = (mPrevBalance - (mBalance - (mSign * mCurrencyValue))) / mCommission;
							} else {
								mCorrection = BZMath.roundResult(((mBalance - (mSign * mCurrencyValue)) + mCommission) - mPrevBalance, currencyFractionDigits);
								mCommissionRate = 1.0D;
							}

							mRate = 1.0D;
							mValue = mCurrencyValue;

							// A correction of exactly twice the signed value means income and
							// outcome may be swapped: previous 1000, parsed outcome 200 and
							// balance 1200 give correction 400, and 400 + 200 * 2 * -1 = 0. The
							// swap is applied only if the text also contains a word from the
							// opposite list.
							if (mCorrection != 0.0 && (mCorrection + mValue * 2 * mSign) == 0.0) { // Здесь возможно перепутаны приход и расход, если реквизиты прихода и расхода повторяли друг
																								   // друга
								if (isSMSMessageSignBidirectional(mBodyLowerCase)) { // Реквизиты прихода и расхода повторяют друг друга
									mCorrection = 0.0;
									mSign *= -1;
								}
							}

							if (mCorrection != 0) {
								writeEvent(mDatabaseHelper, R.string.events_sms_balance_correction, mCorrection, balanceCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
							}
						} else {
							if (mCommissionCurrency == null) {
								c_diff = mSign * (mBalance - mPrevBalance);

								mRate = BZMath.roundToSignificantDigits(c_diff / mCurrencyValue, BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS);
								mValue = BZMath.roundResult(c_diff, accountCurrencyFractionDigits);
							} else if (mCommissionCurrency.equals(mCurrency)) { // Процент
								c_diff = mSign * (mBalance - mPrevBalance);

								mRate = BZMath.roundToSignificantDigits(c_diff / (mCurrencyValue + mCommission), BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS);
								mValue = BZMath.roundResult(mCurrencyValue * mRate, accountCurrencyFractionDigits);

								mCommissionRate = mRate;
							} else if (mCommissionCurrency.equals(mAccount.getCurrency(mDatabaseHelper))) { // Транзитом
								c_diff = mSign * ((mBalance + mCommission) - mPrevBalance);

								mRate = BZMath.roundToSignificantDigits(c_diff / mCurrencyValue, BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS);
								mValue = BZMath.roundResult(c_diff, accountCurrencyFractionDigits);

								mCommissionRate = 1.0D;
							} else { // Комиссия в третьей валюте
								double fixedCurrencyRate = 1.0;

								if (mCurrency.getRate() != 0.0) {
									fixedCurrencyRate = mCommissionCurrency.getRate() / mCurrency.getRate();
								}

								c_diff = mSign * (mBalance - mPrevBalance);

								mRate = BZMath.roundToSignificantDigits(c_diff / (mCurrencyValue + mCommission * fixedCurrencyRate), BZAppPreferences.CURRENCY_RATE_SIGNIFICANT_DIGITS);

								mValue = BZMath.roundResult(mCurrencyValue * mRate, accountCurrencyFractionDigits);

								mCommissionRate = BZMath.roundResult((c_diff - mValue) / mCommission, 5);
							}

							writeEvent(mDatabaseHelper, R.string.events_sms_balance_deviation, c_diff, balanceCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
						}

						writeEvent(mDatabaseHelper, R.string.events_sms_transactions_rate, mRate, null, EventTypes.EVENTTYPE_NOTIFICATION);
					} else {
						mRate = 1.0D;
						mValue = mCurrencyValue;
					}
				}
			}
		}
	}

	/**
	 * Finds the account from the text. Tunes whose sources match the sender narrow the accounts to
	 * those tunes; when none match, filterAccountsBySMSTunes runs with its flag false over all
	 * tunes. Accounts whose number words occur in the body are then collected: one is taken
	 * directly, several are resolved by code, and none falls back to matching the sender against
	 * numbers.
	 */
	private void parseSMSMessageAccount(DatabaseHelper a_databaseHelper) {
		Accounts filteredAccounts;

		if (mSMSTunes.getCount() > 0) {
			SMSTunes c_tunes = mSMSTunes.filterBySourceLowerCaseKeyPhrase(mFrom.toLowerCase(mDefaultLocale), mDefaultLocale);

			if (c_tunes.getCount() > 0) { // Есть настройки разбора, соответствующие адреса
				filteredAccounts = mAccounts.filterAccountsBySMSTunes(a_databaseHelper, c_tunes, true);

				writeEvent(	mDatabaseHelper, R.string.events_sms_accounts_filtered_by_import_tunes_inclusive, c_tunes.getNames(-1),
							EventTypes.EVENTTYPE_NOTIFICATION);
			} else {
				filteredAccounts = mAccounts.filterAccountsBySMSTunes(a_databaseHelper, mSMSTunes, false);

				writeEvent(	mDatabaseHelper, R.string.events_sms_accounts_filtered_by_import_tunes_exclusive, mSMSTunes.getNames(-1),
							EventTypes.EVENTTYPE_NOTIFICATION);
			}
		} else {
			filteredAccounts = mAccounts;
		}

		Accounts c_accounts = new Accounts();
		filteredAccounts.findMatchedByNumber(mBodyLowerCase, "[,;]", true, c_accounts, mParserEvents);

		if (c_accounts.getCount() == 1) { // Единственный
			mAccount = (Account) c_accounts.getObject(0);

			prepareAccountsSpecific(mAccount);
		} else if (c_accounts.getCount() > 0) { // Неоднозначно, выберем по коду
			writeEvent(a_databaseHelper, R.string.events_more_than_one_account, c_accounts.getCount(), EventTypes.EVENTTYPE_NOTIFICATION);

			// Takes the first candidate whose code words do not occur in the body; if every
			// candidate's code occurs, no account is set and parseSMSMessage goes no further.
			for (BZObject account : c_accounts.getObjects()) {
				Account account_ = (Account) account;

				if (!textContainsCode(mBodyLowerCase, account_.getCode())) {
					mAccount = account_;

					prepareAccountsSpecific(mAccount);

					break;
				} else {
					writeEvent(a_databaseHelper, R.string.events_sms_message_contains_accounts_code, account_.getName(), EventTypes.EVENTTYPE_NOTIFICATION);
				}
			}
		} else {
			String c_fromLowerCase = mFrom.toLowerCase(mDefaultLocale);
			detectAccount(a_databaseHelper, filteredAccounts, c_fromLowerCase);
		}
	}

	/**
	 * Replaces the first match of the account number in the money text with "xNumber", so its
	 * digits are not read as an amount. The pattern is built with a different flag when the
	 * currency may be omitted.
	 */
	private void removeAccountNumberForMoneyDetectionBody(Account account, String delimiter, boolean isAuto) {
		String c_number = account.getNumber();
		String c_pattern;

		if (mCurrencyCanBeOmitted) {
			c_pattern = account.getGroupedForRegexpItem(c_number, delimiter, isAuto, false, false, true);
		} else {
			c_pattern = account.getGroupedForRegexpItem(c_number, delimiter, isAuto, false, true, true);
		}

		if (c_pattern != null && !c_pattern.isEmpty()) {
			mBodyForMoneyDetection = mBodyForMoneyDetection.replaceFirst(c_pattern, "xNumber");
		}
	}

	/**
	 * Requires mAccount to be set. Amounts without a detected currency get the account currency,
	 * and each amount is recorded as a parser event under the amount section.
	 */
	private BZMoneyItems parseSMSMessageMoney() {
		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(mParserEvents, R.string.section_sms_amount);

		// Only the digit-group separators are set per message; the other parser options are fixed
		// when the parser is created.
		SimpleMoneyParser moneyParser = getSimpleMoneyParserInstance();

		moneyParser.setAllowedNumericSpaces(mDigitGroupsSeparators);

		BZMoneyItems c_moneyItems = moneyParser.parseMoney(mBodyForMoneyDetection, mAccount.getCurrency());

		for (BZMoneyItem c_moneyItem : c_moneyItems) {
			if (c_moneyItem.getCurrency() == null) {
				c_moneyItem.setCurrency(mAccount.getCurrency());
			}

			ParserEvent.addMoneyItem(parserEvent, c_moneyItem.getSource(), c_moneyItem.getCurrency(), c_moneyItem.getValue());
		}

		ParserEvents.addEvent(mParserEvents, parserEvent);

		return c_moneyItems;
	}

	/**
	 * True when the text also contains a word from the list opposite to the detected sign, so the
	 * message mentions both directions; sign 0 gives false.
	 */
	private boolean isSMSMessageSignBidirectional(String message) {
		Scanner msgScanner = new Scanner(message);
		msgScanner.useLocale(Locale.US);

		String signMsg = null;

		if (mSign == 1) { // Исходно распознана - приход
			if (mOutcomeSignPattern != null) {
				signMsg = msgScanner.findWithinHorizon(mOutcomeSignPattern, 0);
			}
		} else if (mSign == -1) { // Исходно распознан - расход
			if (mIncomeSignPattern != null) {
				signMsg = msgScanner.findWithinHorizon(mIncomeSignPattern, 0);
			}
		}

		return (signMsg == null || signMsg.isEmpty()) ? false : true;
	}

	/**
	 * Income words are searched first and win; outcome words are searched only when none is found.
	 * A failed findWithinHorizon leaves the scanner position unchanged, so the outcome search
	 * still covers the whole text. Requires mAccount, whose tune labels the recorded event.
	 */
	private int parseSMSMessageSign(String message) {
		Scanner msgScanner = new Scanner(message);
		msgScanner.useLocale(Locale.US);

		int result = 0;

		String incomeSignMsg = null;
		String outcomeSignMsg = null;

		if (mIncomeSignPattern != null) {
			incomeSignMsg = msgScanner.findWithinHorizon(mIncomeSignPattern, 0);
		}

		if (incomeSignMsg == null || incomeSignMsg.isEmpty()) {
			if (mOutcomeSignPattern != null) {
				outcomeSignMsg = msgScanner.findWithinHorizon(mOutcomeSignPattern, 0);
			}
			if (outcomeSignMsg != null && !outcomeSignMsg.isEmpty()) {
				result = -1;

				ParserEvents.addParserCategoryEvent(mParserEvents, R.string.interface_outcome, mAccount.getSMSTune(), outcomeSignMsg);
			}
		} else {
			result = 1;

			ParserEvents.addParserCategoryEvent(mParserEvents, R.string.interface_income, mAccount.getSMSTune(), incomeSignMsg);
		}

		msgScanner.close();

		return result;
	}

	/**
	 * True when the pattern occurs anywhere in the message; a null pattern gives false. The match
	 * is recorded as a parser event for the given category only when an account is known.
	 */
	private boolean parseIsSMSMessageEqualsPattern(String message, Pattern pattern, int categoryParserEventId) {
		boolean result = false;

		if (pattern != null) {
			Scanner msgScanner = new Scanner(message);
			msgScanner.useLocale(Locale.US);

			String foundMsg = null;

			foundMsg = msgScanner.findWithinHorizon(pattern, 0);

			if (foundMsg != null && !foundMsg.isEmpty()) {
				if (mAccount != null) {
					ParserEvents.addParserCategoryEvent(mParserEvents, categoryParserEventId, mAccount.getSMSTune(), foundMsg);
				}

				result = true;
			}

			msgScanner.close();
		}

		return result;
	}

	/**
	 * Finds the first match of the pattern and resolves it to a coded object; null when the
	 * pattern is null or nothing matches.
	 */
	@SuppressWarnings("unused")
	private BZCodedObject parseCodedObjectFromText(DatabaseHelper a_databaseHelper, String message, Pattern pattern, BZCodedObjects codedObjects, int smsTuneId) {
		BZCodedObject codedObject = null;

		if (pattern != null) {
			Scanner msgScanner = new Scanner(message);
			msgScanner.useLocale(Locale.US);

			String codedObjectCode = null;

			codedObjectCode = msgScanner.findWithinHorizon(pattern, 0);

			if (codedObjectCode != null && !codedObjectCode.isEmpty()) {
				codedObject = detectCodedObject(a_databaseHelper, codedObjectCode, codedObjects, smsTuneId);
			}

			msgScanner.close();
		}

		return codedObject;
	}

	/**
	 * Compares the sender with three fixed application package names.
	 */
	boolean isDigitalPayment(String packageName) {
		return "com.google.android.apps.walletnfcrel".equals(packageName) || // Android Pay
			   "com.google.android.apps.nbu.paisa.user".equals(packageName) || // Google Pay
			   "com.samsung.android.spay".equals(packageName); // Samsung Pay
	}

	/**
	 * A message from one of these services that holds a single amount is treated as an outcome.
	 */
	private void parseSMSMessageAsDigitalPayment(DatabaseHelper a_databaseHelper) {
		if (isDigitalPayment(mFrom)) {
			writeEvent(mDatabaseHelper, R.string.events_sms_message_from_payment_service, EventTypes.EVENTTYPE_NOTIFICATION);

			if (mMoneyItems.size() == 1) {
				mSign = -1;
			}
		}
	}

	/**
	 * Core parse shared by both entry points. Order matters: the account must be known before its
	 * tune, balance and currency are used; the account number is blanked before amounts are read;
	 * the sign is read before the companion search, which depends on it; and the balance flags are
	 * set before evaluateTransactionValues reads them. A duplicate body or a fail word stops
	 * parsing with the results from prepareParser.
	 */
	private void parseSMSMessage(DatabaseHelper databaseHelper) {
		prepareParser();

		if (mAccount == null) {
			parseSMSMessageAccount(databaseHelper);
		}

		if (mAccount != null) {
			boolean isDouble = false;
			boolean isFailPattern = false;

			// The text-duplicate check searches 60 seconds either side of the message time for the
			// same body and runs only on the storing path.
			if (mParserEvents == null) {
				writeEvent(mDatabaseHelper, R.string.events_sms_message_doubles_checking, EventTypes.EVENTTYPE_NOTIFICATION);

				isDouble = mAccount.transactionExists(mDatabaseHelper, mTimestampMillis - 60000L, mTimestampMillis + 60000L, mBody, mUseEventsLog,
						EventTypes.EVENTTYPE_NOTIFICATION);
			}

			isFailPattern = parseIsSMSMessageEqualsPattern(mBodyLowerCase, mFailPattern, R.string.sms_fail_words);

			if (!isDouble && (!isFailPattern)) {
				removeAccountNumberForMoneyDetectionBody(mAccount, "[,;]", true);

				mMoneyItems = parseSMSMessageMoney();

				mSign = parseSMSMessageSign(mBodyLowerCase);

				String passwordSMSBody = null;
				if (mParserEvents == null) {
					// Any failure during the companion search is swallowed, so the message is
					// still parsed on its own.
					try {
						passwordSMSBody = getPasswordOrNotificationSMSBody(mSign);
					} catch (Exception e) {
						passwordSMSBody = null;
					}
				} else {
					// On the preview path, connected notifications joined with spaces are used in
					// place of the SMS-store search.
					if (mConnectedNotifications != null && mConnectedNotifications.size() > 0) {
						StringBuilder c_connectedNotifications = new StringBuilder();

						for (String connectedNotification : mConnectedNotifications) {
							if (c_connectedNotifications.length() > 0) {
								c_connectedNotifications.append(" ");
							}

							c_connectedNotifications.append(connectedNotification);
						}

						passwordSMSBody = c_connectedNotifications.toString();
					}
				}

				String c_bodyLowerCase = mBodyLowerCase;

				if (passwordSMSBody != null) {
					// Companion text is appended only when the running package differs from the
					// one named here and the text is not already part of the body; analytics then
					// see both texts.
					if (!mPackageName.equals("biz.velrilix.budgetfree") && (!c_bodyLowerCase.contains(passwordSMSBody))) {
						c_bodyLowerCase = c_bodyLowerCase.concat(" ").concat(passwordSMSBody);
					}
				}

				mAnalyticsParser.parse(c_bodyLowerCase, mParserEvents);

				// Transfer words are searched in the message body alone, not in the appended
				// companion text.
				mIsTransfer = parseIsSMSMessageEqualsPattern(mBodyLowerCase, mTransferPattern, R.string.interface_transfer);

				if (mDetectCorrespondingAccount) {
					if (mIsTransfer) { // Это перевод - ищем корр. счет
						// Removing the current account stops it being chosen as its own
						// corresponding account. The list is reloaded afterwards for later messages
						// on this instance.
						mAccounts.remove(mAccount);

						// The corresponding account is matched by code in the combined text, so a
						// code in the companion message also counts.
						mCorrAccount = (Account) mAccounts.getMatchedByCode(c_bodyLowerCase, "[,;]", true, mParserEvents);

						mAccounts = new Accounts();
						mAccounts.getSimpleObjects(mDatabaseHelper, "A.Accounts_Code <> '' OR A.Accounts_Number <> ''");

						if (mCorrAccount != null) {
							mCorrAccount.selectID(mDatabaseHelper, mCorrAccount.getID());
							writeEvent(	mDatabaseHelper, mContext.getString(R.string.events_corr_account_detected) + " " + mCorrAccount.getName(),
										EventTypes.EVENTTYPE_NOTIFICATION);
						} else {
							writeEvent(mDatabaseHelper, R.string.events_corr_account_not_detected, EventTypes.EVENTTYPE_NOTIFICATION);
						}
					} else {
						writeEvent(mDatabaseHelper, R.string.events_sms_has_no_transfer, mAccounts.getObjects().toString(), EventTypes.EVENTTYPE_NOTIFICATION);
					}
				} else {
					writeEvent(mDatabaseHelper, R.string.events_corr_account_search_is_off, EventTypes.EVENTTYPE_NOTIFICATION);
				}

				// Остатки
				mNoBalancePossible = parseIsSMSMessageEqualsPattern(mBodyLowerCase, mNoBalancePattern, R.string.sms_no_balance_words);

				if (!mNoBalancePossible && mOnlyBalancePattern != null) {
					mNoBalancePossible = !parseIsSMSMessageEqualsPattern(mBodyLowerCase, mOnlyBalancePattern, R.string.sms_only_balance_words);
				}

				evaluateTransactionValues();
			} else {
				if (isDouble) {
					writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, EventTypes.EVENTTYPE_NOTIFICATION);

					mDoubleType = DoubleType.TEXT_EXISTS;
				}

				if (isFailPattern) {
					writeEvent(mDatabaseHelper, R.string.events_sms_fail_pattern_exists, EventTypes.EVENTTYPE_NOTIFICATION);
				}
			}
		}
	}

	/**
	 * Created lazily once per instance with the currency flags of the tune loaded at that moment.
	 */
	private SimpleMoneyParser getSimpleMoneyParserInstance() {
		if (mSimpleMoneyParser == null) {
			mSimpleMoneyParser = new SimpleMoneyParser(mDatabaseHelper, true, mCurrencyCanBeOmitted, mCurrencyLeftAligned);
		}

		return mSimpleMoneyParser;
	}

	/**
	 * Decides whether a companion message concerns a known account: the whole text matches the
	 * pattern built from the sender for the current account, the sender matches any account
	 * number, or the text contains any account number. Line breaks become spaces first so
	 * multi-line text can match.
	 */
	private boolean isPasswordSMSContainsAccount(String text, String from) {
		boolean result = false;

		text = text.replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " "); // Замена эоловов строк на пробелы
		String c_fromLowerCase = mFrom.toLowerCase(mDefaultLocale);

		// От обычного смс-сообщения
		String fromRegexpPattern = mAccount.getGroupedForRegexpItem(c_fromLowerCase, "[,;]", true, true);

		if (!fromRegexpPattern.isEmpty()) {
			result = text.matches(fromRegexpPattern);
			if (!result) {
				if (mAccounts.findByNumberIgnoreCase(c_fromLowerCase, null) != null) {
					result = true;
				}
			}
		}

		// Платежные сервисы
		if (!result) {
			Accounts c_accounts = new Accounts();
			mAccounts.findMatchedByNumber(text, "[,;]", true, c_accounts, mParserEvents);
			if (c_accounts.getCount() > 0) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Accepts a companion message that refers to the same payment without being a transaction
	 * itself. One that concerns an account and has its own sign and enough amounts for a balance
	 * is rejected. Otherwise the first amount equal to the main value, or to the value plus a
	 * commission, is kept; for an outcome the text must also hold a PIN code, and that amount and
	 * currency are stored for the commission calculation.
	 */
	private boolean isPasswordOrNotificationSMS(String body, String from, int sign) {
		boolean result = false;
		int pushSign;

		if (isPasswordSMSContainsAccount(body, from)) {
			pushSign = parseSMSMessageSign(body);
		} else {
			pushSign = 0;

			writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_has_no_accont, EventTypes.EVENTTYPE_NOTIFICATION);
		}

		double pushValue = 0.0; // Сумма пуша
		Currency pushCurrency = null; // Валюта суммы пуша
		boolean containsPushValue = false;

		// Line breaks become " / " here, the same form setBody uses for the money text of the main
		// message.
		String paymentServiceBody = body.replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " / ");

		SimpleMoneyParser simpleMoneyParser = getSimpleMoneyParserInstance();
		BZMoneyItems paymentServiceMoneyItems = simpleMoneyParser.parseMoney(paymentServiceBody, mAccount.getCurrency());

		// A signed companion without enough amounts to reach the balance position is not counted
		// as a transaction.
		if (pushSign != 0 && mBalancePosition > paymentServiceMoneyItems.size()) // В пуше нет суммы остатка
		 {
			pushSign = 0; // Признак транзакции пуша не учитываем
		}

		if (pushSign == 0) { // Пуш не содержит транзакцию
			// Заменяем суммы, не совпадающие с суммой транзакции
			for (BZMoneyItem paymentServiceMoneyItem : paymentServiceMoneyItems) {
				// Zero amounts and amounts not matching the transaction are replaced with "x" in
				// the text later searched for a PIN code, so their digits are not left there.
				if (paymentServiceMoneyItem.getValue() == 0.0) {
					paymentServiceBody = paymentServiceBody.replace(paymentServiceMoneyItem.getSource(), "x");
					continue;
				}

				double moneyItemValue = 0.0; // Сумма распознанной транзакции

				// The main amount is the item at the value position when it lies in range, else
				// the first item; with no items it stays 0, which masks every companion amount.
				if (mMoneyItems.size() > 0) {
					if (mValuePosition > 0) {
						int c_valuePosition = mValuePosition - 1;

						if (c_valuePosition < mMoneyItems.size()) {
							moneyItemValue = mMoneyItems.get(mValuePosition - 1).getValue();
						} else {
							moneyItemValue = mMoneyItems.get(0).getValue();
						}
					} else {
						moneyItemValue = mMoneyItems.get(0).getValue();
					}
				}

				if (moneyItemValue == 0.0 ||
					(paymentServiceMoneyItem.getValue() != moneyItemValue &&
					!SimpleMoneyParser.isValueContainsComission(paymentServiceMoneyItem.getValue(), moneyItemValue))) { // Не сумма транзакции и не сумма
																														 // транзакции + комиссия
					paymentServiceBody = paymentServiceBody.replace(paymentServiceMoneyItem.getSource(), "x");
					continue;
				}

				pushValue = paymentServiceMoneyItem.getValue();
				pushCurrency = paymentServiceMoneyItem.getCurrency();

				if (pushCurrency == null) {
					pushCurrency = mAccount.getCurrency(mDatabaseHelper);
				}

				containsPushValue = true;

				break;
			}

			if (containsPushValue) {
				// Only outcomes need a PIN code and record the amount; an income or unsigned
				// companion is accepted with the stored amount cleared.
				if (sign < 0) {
					if (simpleMoneyParser.getPinCodeMatches(paymentServiceBody).size() > 0) {
						result = true;

						mPasswordSMSValue = pushValue;
						mPasswordSMSCurrency = pushCurrency;
					} else {
						result = false;

						writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_not_contains_pincode, EventTypes.EVENTTYPE_NOTIFICATION);
					}
				} else {
					result = true;

					mPasswordSMSValue = 0;
					mPasswordSMSCurrency = null;
				}
			} else {
				result = false;

				writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_amount_not_the_same, EventTypes.EVENTTYPE_NOTIFICATION);
			}
		} else {
			result = false;

			writeEvent(mDatabaseHelper, R.string.events_sms_suitable_password_sms_contains_transaction, EventTypes.EVENTTYPE_NOTIFICATION);
		}

		if (result && containsPushValue) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Searches the SMS store for messages from the same address within three hours either side of
	 * the original timestamp. The first one accepted by isPasswordOrNotificationSMS is appended to
	 * mBody, so it is saved with the transaction, and its lowercased text is returned; null when
	 * none qualifies. Single quotes in the address are doubled to keep the SQL literal intact.
	 */
	private String getPasswordOrNotificationSMSBody(int sign) {
		String whereCondition = "address = '" + String.valueOf(mFrom).replace("'", "''") + "'" + " AND " + "date BETWEEN " + String.valueOf(mOriginalTimestampMillis - 10800000) + " AND " +
			String.valueOf(mOriginalTimestampMillis + 10800000);
		ShortMessages shortMessages = new ShortMessages();
		shortMessages.setAddSections(false);
		shortMessages.getObjects(mDatabaseHelper, whereCondition);

		String message = String.format(mDatabaseHelper.getContext().getString(R.string.events_sms_suitable_password_sms), shortMessages.getCount());
		writeEvent(mDatabaseHelper, message, EventTypes.EVENTTYPE_NOTIFICATION);

		for (int i = 0; i < shortMessages.getCount(); i++) {
			ShortMessage shortMessage = (ShortMessage) shortMessages.getObject(i);

			String compare = shortMessage.getName();

			// An identical body is skipped, so the message cannot pair with itself.
			if (!compare.equals(mBody)) {
				compare = compare.toLowerCase(mDefaultLocale);
				if (isPasswordOrNotificationSMS(compare, mFrom, sign)) {
					mBody = mBody.concat("\n\n");
					mBody = mBody.concat(shortMessage.getName());

					writeEvent(mDatabaseHelper, "[=]: " + shortMessage.getName(), EventTypes.EVENTTYPE_NOTIFICATION);

					return compare;
				} else {
					writeEvent(mDatabaseHelper, "[X]: " + shortMessage.getName(), EventTypes.EVENTTYPE_NOTIFICATION);
				}
			} else {
				writeEvent(mDatabaseHelper, "[X]: " + shortMessage.getName(), EventTypes.EVENTTYPE_NOTIFICATION);
			}
		}

		return null;
	}

	/**
	 * For a message that is not a transaction, tries to attach it as extra detail to an earlier
	 * one. Amounts are read with the profile currency; if this body is not yet attached within
	 * three hours either side, the nearest transaction from the same sender matching any amount is
	 * taken, the body is appended to its stored message, analytics rerun over the combined text,
	 * and its contractor, budget item and other fields are updated.
	 */
	private void updatePreviousTransactions(DatabaseHelper databaseHelper) {
		boolean isUpdate = false;

		SimpleMoneyParser moneyParser = getSimpleMoneyParserInstance();

		Profile profile = new Profile(-1);
		Currency currency = new Currency();
		currency.selectID(databaseHelper, profile.getCurrencyId(databaseHelper));
		BZMoneyItems moneyItems = moneyParser.parseMoney(mBodyLowerCase, currency);

		if (!moneyItems.isEmpty()) {
			long transactionId = -1;

			writeEvent(mDatabaseHelper, R.string.events_sms_could_contain_additional_info, EventTypes.EVENTTYPE_NOTIFICATION);

			long minMillis = mOriginalTimestampMillis - 10800000; // Минус три часа
			long maxMillis = mOriginalTimestampMillis + 10800000; // Плюс три часа

			Transaction transaction = new Transaction(false);

			if (!transaction.existsShortMessage(databaseHelper, minMillis, maxMillis, mBody)) { // Такого смс еще нет среди привязанных
				String conditionCode = "T.Transactions_ShortMessageAddress = '" + String.valueOf(mFrom).replace("'", "''") + "'";

				for (BZMoneyItem item : moneyItems) {
					transactionId = transaction.getNearestTransaction(databaseHelper, minMillis, maxMillis, conditionCode, item.getValue());

					if (transactionId > 0) {
						isUpdate = true;

						writeEvent(mDatabaseHelper, R.string.events_sms_original_transaction_found, EventTypes.EVENTTYPE_NOTIFICATION);

						break;
					}
				}

				if (isUpdate) {
					transaction.selectID(databaseHelper, transactionId, true);

					String text = "";
					String oldMessage = transaction.getShortMessage();
					oldMessage = oldMessage.concat("\n\n").concat(mBody);
					transaction.setShortMessage(oldMessage);
					text = oldMessage.replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ");
					text = text.concat(" ").concat(mBody);
					text = text.toLowerCase(mDefaultLocale);

					mAnalyticsParser.parse(text);

					SMSTune c_tune = transaction.getAccount().getSMSTune();
					// Transfer status is re-detected with the tune of that transaction's account,
					// not the tune of the current parse.
					boolean isTransfer = c_tune != null && parseIsSMSMessageEqualsPattern(text, compilePattern(getPattern(c_tune.getTransferWords(), "[,;]", true, true)),
																		R.string.interface_transfer);

					updateTransaction(databaseHelper, transaction, isTransfer ? TransactionTypes.Transfer : TransactionTypes.Normal, mAnalyticsParser);

					// In test mode the updated amount and account are exposed through the getters.
					if (mTestMode) {
						mCurrencyValue = Math.abs(transaction.getCurrencyValue());
						mAccount = transaction.getAccount();
					}
				}
			}
		}
	}

	/**
	 * A message counts as a transaction when it has an account, a non-zero value, a non-zero sign
	 * and either no balance position, a balance position within the parsed amounts, or a
	 * no-balance flag. Otherwise each missing piece is logged and added to the parser event as an
	 * error.
	 */
	private Boolean isSMSContainsTransaction() {
		Boolean result = false;

		ParserEvent parserEvent = ParserEvents.instaniateParserEvent(mParserEvents, R.string.events_sms_has_no_transaction);
		int c_moneyItemsCount = 0;

		if (mMoneyItems != null) {
			c_moneyItemsCount = mMoneyItems.size();
		}

		if (mAccount != null) {
			if (mValue != 0 || mCurrencyValue != 0) {
				if ((mBalancePosition > 0 && (mBalancePosition <= c_moneyItemsCount || mNoBalancePossible)) || mBalancePosition <= 0) {
					if (mSign != 0) {
						result = true;
					}
				}
			}
		}

		// Для информации, что и как указано
		if (!result) {
			if (mAccount == null) {
				String c_description = mContext.getString(R.string.events_new_transaction_fail_no_account);

				writeEvent(mDatabaseHelper, c_description, EventTypes.EVENTTYPE_NOTIFICATION);

				ParserEvent.addErrorItem(parserEvent, c_description);
			}

			if (mValue == 0 && mCurrencyValue == 0) {
				String c_description = mContext.getString(R.string.events_new_transaction_fail_no_value);

				writeEvent(mDatabaseHelper, c_description, EventTypes.EVENTTYPE_NOTIFICATION);

				ParserEvent.addErrorItem(parserEvent, c_description);
			}

			if (mBalancePosition > 0 && (mBalancePosition > c_moneyItemsCount && !mNoBalancePossible)) {
				String c_description = mContext.getString(R.string.events_new_transaction_fail_no_balance);

				writeEvent(mDatabaseHelper, c_description, EventTypes.EVENTTYPE_NOTIFICATION);

				ParserEvent.addErrorItem(parserEvent, c_description);
			}

			if (mSign == 0) {
				String c_description = mContext.getString(R.string.events_new_transaction_fail_no_sign);

				writeEvent(mDatabaseHelper, c_description, EventTypes.EVENTTYPE_NOTIFICATION);

				ParserEvent.addErrorItem(parserEvent, c_description);
			}
		}

		ParserEvents.addEvent(mParserEvents, parserEvent);

		return result;
	}

	/**
	 * Cancels earlier automatic corrections instead of adding a new one. It loads the account's
	 * corrections from the previous seven days, found by the correction note or the correction
	 * budget item, and sums their values in query order; once the running sum plus sign times
	 * commission is within 0.05 of zero, that prefix is deleted. Corrections of +10 and +5
	 * followed by a new one of -15 give 15 - 15 = 0, so both are deleted.
	 */
	private boolean deletePreviousCorrections(DatabaseHelper databaseHelper, Date timestamp, Account account, int sign, double commission) {
		boolean result = false;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		BudgetItem budgetItem = account.getCorrectionBudgetItem();

		long emptyId = Profile.getEmptyObjectId(databaseHelper, budgetItem);

		String c_budgetItemCondition = "";
		// The budget-item condition is added only when the account's correction budget item is not
		// the profile's empty object.
		if (budgetItem.getID() != emptyId) {
			c_budgetItemCondition = " OR T.BudgetItems_ID = " + budgetItem.getID();
		}

		String note = mContext.getText(R.string.sms_note_autocorrection).toString();

		long c_timemillis = timestamp.getTime() - 604800000;

		String accountCondition = " (T.Transactions_Note = '" + note + "'" + c_budgetItemCondition + ") AND T.Accounts_ID = " + account.getID() +
			" AND T.Transactions_Time BETWEEN " + sdf.format(Long.valueOf(c_timemillis)) + " AND " + sdf.format(Long.valueOf(timestamp.getTime()));

		Transactions oldTransactions = new Transactions();

		oldTransactions.getSimpleObjects(databaseHelper, accountCondition);

		double summarizeValue = 0.0D;

		int deletedCount = 0;

		StringBuilder aggregatedID = new StringBuilder();
		// The list starts with "0" so it is a valid ID list before any real ID is appended.
		aggregatedID.append("0");

		for (int i = 0, l = oldTransactions.getCount(); i < l; i++) {
			Transaction transactionItem = (Transaction) oldTransactions.getObject(i);

			summarizeValue += transactionItem.getValue();

			deletedCount++;

			aggregatedID.append(",").append(transactionItem.getID());

			if (Math.abs(summarizeValue + (sign * commission)) < 0.05D) {
				result = oldTransactions.deleteObjects(databaseHelper, aggregatedID.toString(), deletedCount);

				break;
			}
		}

		return result;
	}

	/**
	 * True when both accounts share one tune with non-empty sources and a linked pair already
	 * exists for them in the second before the timestamp.
	 */
	private boolean connectedTransactionsExist(DatabaseHelper databaseHelper, Date timestamp, Account account, Account corrAccount, double value) {
		boolean result = false;

		SMSTune tune = account.getSMSTune();
		SMSTune corrTune = corrAccount.getSMSTune();

		if (tune != null && corrTune != null) {
			if (tune.equals(corrTune)) {
				if (!tune.getSources().isEmpty()) {
					long c_timemillis = timestamp.getTime();

					ConnectedTransaction connectedTransaction = new ConnectedTransaction();

					result = connectedTransaction.existTransactions(databaseHelper, c_timemillis - 1000, c_timemillis, account, corrAccount);
				}
			}
		}

		return result;
	}

	/**
	 * Checks for an already counted amount only when the correction exactly cancels the signed
	 * value, meaning the balance did not move: outcome 200 with correction +200 gives -200 + 200 =
	 * 0, and then the same signed amount is searched on the account over the previous two days.
	 */
	private boolean isTransactionExists(DatabaseHelper databaseHelper, long timemillis, Account a_account, int a_sign, double a_value, double a_correction) {
		boolean result = false;

		if (Math.abs((a_value * a_sign) + a_correction) <= 0.001) { // Были корректировки
			result = a_account.transactionExists(databaseHelper, timemillis - 172800000L, timemillis, (a_value * a_sign), mUseEventsLog,
					EventTypes.EVENTTYPE_NOTIFICATION);
		}

		return result;
	}

	/**
	 * Resolves the note resource, where 0 or less means no note.
	 */
	private void saveTransaction(DatabaseHelper a_databaseHelper, Date a_date, Account a_account, TransactionTypes a_type, int a_sign, double a_value, double a_rate,
			double a_currencyValue, Currency a_currency, int a_noteResID) {
		String c_note = "";

		if (a_noteResID > 0) {
			c_note = mContext.getText(a_noteResID).toString();
		}

		saveTransaction(a_databaseHelper, a_date, a_account, a_type, a_sign, a_value, a_rate, a_currencyValue, a_currency, c_note);
	}

	/**
	 * Re-derives contractor, project, budget item, unit and location from the given analyzer and
	 * saves the transaction with those fields and its short message marked modified. The sign
	 * comes from the stored amount, a zero amount counting as outcome.
	 */
	private void updateTransaction(DatabaseHelper databaseHelper, Transaction transaction, TransactionTypes type, AnalyticsParser analizer) {
		Account account = transaction.getAccount();

		int sign = (transaction.getCurrencyValue() > 0.0) ? 1 : -1;

		Contractor transactionContractor = transaction.getContractor();
		Contractor contractor = analizer.getContractor(account, type, sign);
		// The transaction's own related objects get the new IDs and are reloaded by name rather
		// than replaced.
		transactionContractor.setID(contractor.getID());
		transactionContractor.selectAsNamedObject(mDatabaseHelper, transactionContractor.getID());
		transaction.addModifiedField("mContractor");

		Project project = transaction.getProject();
		project.setID(analizer.getProject(account, contractor).getID());
		project.selectAsNamedObject(mDatabaseHelper, project.getID());
		transaction.addModifiedField("mProject");

		BudgetItem budgetItem = transaction.getBudgetItem();
		budgetItem.setID(analizer.getBudgetItem(account, type, contractor, sign).getID());
		budgetItem.selectAsNamedObject(mDatabaseHelper, budgetItem.getID());
		transaction.addModifiedField("mBudgetItem");

		Unit unit = transaction.getUnit();
		unit.setID(analizer.getUnit(account, contractor, sign).getID());
		unit.selectAsNamedObject(mDatabaseHelper, unit.getID());
		transaction.addModifiedField("mUnit");

		Location location = transaction.getLocation();
		location.setID(analizer.getLocation(mDatabaseHelper, transactionContractor, transaction.getDateTime().getTime()).getID());
		location.selectAsNamedObject(mDatabaseHelper, location.getID());
		transaction.addModifiedField("mLocation");

		transaction.addModifiedField("mShortMessage");

		transaction.save(databaseHelper, mMultiplyOperation);

		writeEvent(mDatabaseHelper, R.string.events_sms_original_transaction_updated, EventTypes.EVENTTYPE_NOTIFICATION);

		showNotification(transaction);
	}

	/**
	 * Shown only when the status-bar preference is on. Package id 1 opens ProActivity; otherwise
	 * the editor opens this transaction. The transaction ID serves as the request code and its
	 * negative as the notification ID, keeping each transaction's notification and intent
	 * separate.
	 */
	private void showNotification(Transaction a_transaction) {
		if (AppPreferences.getStatusBarAlertForNewTransaction(mContext)) {
			final String c_description = a_transaction.getNotificationSummary(mContext);

			final Intent c_intent;

			if (BZProfiles.getPackageId(mContext) == 1) {
				c_intent = new Intent(mContext, ProActivity.class);
			} else {
				c_intent = new Intent(mContext, ObjectEditorActivity.class);
				c_intent.putExtra("className", a_transaction.getClass().getName());
				c_intent.putExtra("objectID", a_transaction.getID());
				c_intent.putExtra("activityID", "edit");
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int) a_transaction.getID(), c_intent, PendingIntent.FLAG_UPDATE_CURRENT);

			BZNotifications.show(	mContext, -(int) a_transaction.getID(), mContext.getText(R.string.menu_transactions_new),
									c_description, R.drawable.ic_stat_bar_umbrella_grow, pendingIntent, true, null, null,
									BZNotifications.NOTIFY_NEW_TRANSACTION, BZNotifications.GROUP_NEW_TRANSACTION,
									R.drawable.ic_stat_bar_umbrella_grow_many);
		}
	}

	/**
	 * Builds a transaction without saving it, passing the parser-events sink so the chosen
	 * analytics are recorded for the preview; amounts are stored signed.
	 */
	private Transaction createTransaction(DatabaseHelper databaseHelper, Date date, Account account, TransactionTypes transactionType, int sign, double value, double rate,
			double currencyValue, Currency currency, String note) {
		Contractor contractor = mAnalyticsParser.getContractor(account, transactionType, sign, mParserEvents);
		Project project = mAnalyticsParser.getProject(account, contractor, mParserEvents);
		BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, transactionType, contractor, sign, mParserEvents);
		Unit unit = mAnalyticsParser.getUnit(account, contractor, sign, mParserEvents);
		Location location = mAnalyticsParser.getLocation(databaseHelper, contractor, date, mParserEvents);
		return new Transaction(date, account, budgetItem, project, contractor, unit, location, value * sign, rate, currencyValue * sign, currency, false, note, mBody, mFrom);
	}

	/**
	 * Saves a transaction with analytics chosen from the current parse and shows a notification. A
	 * correction whose budget item is a real one gets no note, since deletePreviousCorrections can
	 * find it by that budget item. The location is kept in mLocation for getLocationName.
	 */
	private Transaction saveTransaction(DatabaseHelper databaseHelper, Date date, Account account, TransactionTypes transactionType, int sign, double value, double rate,
			double currencyValue, Currency currency, String note) {
		Contractor contractor = mAnalyticsParser.getContractor(account, transactionType, sign);
		Project project = mAnalyticsParser.getProject(account, contractor);
		BudgetItem budgetItem = mAnalyticsParser.getBudgetItem(account, transactionType, contractor, sign);
		Unit unit = mAnalyticsParser.getUnit(account, contractor, sign);
		mLocation = mAnalyticsParser.getLocation(databaseHelper, contractor, date, mParserEvents);

		String c_note = (transactionType == TransactionTypes.Correction) &&
			(budgetItem.getID() != Profile.getEmptyObjectId(databaseHelper, budgetItem)) ? "" : note;

		Transaction transaction = new Transaction(date, account, budgetItem, project, contractor, unit, mLocation, value * sign, rate, currencyValue * sign, currency, false, c_note,
				mBody, mFrom);
		transaction.addModifiedField("mProject");
		transaction.addModifiedField("mBudgetItem");
		transaction.addModifiedField("mUnit");
		transaction.addModifiedField("mCurrencyValue");

		transaction.save(databaseHelper, mMultiplyOperation);

		showNotification(transaction);

		return transaction;
	}

	/**
	 * Played on a new thread so the caller does not wait for playback.
	 */
	private void playNotificationRingtone(Ringtone ringtone) {
		if (ringtone != null) {
			Runnable ringtonePlayRunnable = new Runnable() {
				public void run() {
					ringtone.play();
				}
			};

			new Thread(ringtonePlayRunnable).start();
		}
	}

	/**
	 * An empty or unparsable URI plays nothing.
	 */
	private void playNotificationRingtone(String uri) {
		Ringtone ringtone = null;

		if (!uri.isEmpty()) {
			Uri c_uri = null;

			try {
				c_uri = Uri.parse(uri);
			} catch (Exception e) {
			}

			if (c_uri != null) {
				ringtone = RingtoneManager.getRingtone(mContext, c_uri);
			}
		}

		playNotificationRingtone(ringtone);
	}

	/**
	 * Sign codes: 1 income, -1 outcome, 2 transfer, 0 anything else. The active profile is loaded
	 * on first use and kept for the instance's lifetime.
	 */
	private void playNotificationRingtone(int sign) {
		// Трансляция звуковых оповещений
		if (mUseRingtones) {
			if (mProfile == null) {
				mProfile = BZProfiles.getActiveProfile(mDatabaseHelper);
			}

			if (sign == 1 && mProfile.getUseIncomeRingtoneOnSMSPush()) { // Приход
				playNotificationRingtone(mProfile.getIncomeRingtonePathOnSMSPush());
			} else if (sign == -1 && mProfile.getUseOutcomeRingtoneOnSMSPush()) { // Расход
				playNotificationRingtone(mProfile.getOutcomeRingtonePathOnSMSPush());
			} else if (sign == 2 && mProfile.getUseTransferRingtoneOnSMSPush()) { // Перевод
				playNotificationRingtone(mProfile.getTransferRingtonePathOnSMSPush());
			} else if (sign == 0 && mProfile.getUseOtherRingtoneOnSMSPush()) { // Прочее
				playNotificationRingtone(mProfile.getOtherRingtonePathOnSMSPush());
			}
		}
	}

	/**
	 * Preview counterpart of saveTransactions: only the main transaction is built, without
	 * correction, commission or corresponding-account entries.
	 */
	private void previewTransactions(DatabaseHelper databaseHelper) {
		TransactionTypes type = TransactionTypes.Normal;

		if (mIsTransfer) {
			type = TransactionTypes.Transfer;
		}

		createTransaction(databaseHelper, new Date(mTimestampMillis), mAccount, type, mSign, mValue, mRate, mCurrencyValue, mCurrency, "");
	}

	/**
	 * Stores the parsed message in a fixed order: balance correction, main transaction, automatic
	 * link to an unconnected counterpart, commission, then the corresponding-account transfer.
	 * Returns false when the amount is judged a duplicate and true otherwise, except that a
	 * connected-pair duplicate returns whether a correction was already saved.
	 */
	private boolean saveTransactions(DatabaseHelper a_databaseHelper) {
		Transaction transaction = null;
		boolean isCorrectionSaved = false;

		Date timestamp = new Date(mTimestampMillis);

		TransactionTypes transactionType = TransactionTypes.Normal;
		if (mIsTransfer) {
			transactionType = TransactionTypes.Transfer;
		}

		// Корректировка
		if (mCorrection != 0.0) {
			// A correction that cancels the value means the balance already includes this amount;
			// with a matching earlier transaction the message is dropped as a duplicate.
			if (isTransactionExists(a_databaseHelper, mTimestampMillis, mAccount, mSign, mValue, mCorrection)) {
				writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, mCurrencyValue, mCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
				mValue = 0;
				mCurrencyValue = 0;

				mDoubleType = DoubleType.AMOUNT_EXISTS;

				return false;
			} else {
				// The correction is dated one second before the message so it precedes the main
				// transaction.
				Date c_requisiteDate = new Date(mTimestampMillis - 1000L);

				if (deletePreviousCorrections(a_databaseHelper, c_requisiteDate, mAccount, 1, mCorrection)) { // Смогли удалить предыдущие
					writeEvent(mDatabaseHelper, R.string.events_sms_del_correction_transacion, -mCorrection, mAccount.getCurrency(mDatabaseHelper),
							EventTypes.EVENTTYPE_NOTIFICATION);

					// When earlier corrections cancel this one they are deleted instead, and no
					// correction is stored.
					mCorrection = 0.0D;
				} else {
					saveTransaction(a_databaseHelper, c_requisiteDate, mAccount, TransactionTypes.Correction, 1, mCorrection, 1.0D, mCorrection, mAccount.getCurrency(mDatabaseHelper),
							R.string.sms_note_autocorrection);

					writeEvent(mDatabaseHelper, R.string.events_sms_new_correction_transacion, mCorrection, mAccount.getCurrency(mDatabaseHelper), EventTypes.EVENTTYPE_NOTIFICATION);

					isCorrectionSaved = true;
				}
			}
		} else {
			// With no correction, a zero value leaves nothing to store.
			if (mValue == 0) {
				writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, mCurrencyValue, mCurrency, EventTypes.EVENTTYPE_NOTIFICATION);

				mDoubleType = DoubleType.AMOUNT_EXISTS;

				return false;
			}
		}

		if (mCorrAccount != null) {
			if (mCorrAccount != mAccount) {
				if (mSign <= 0) {
					// Only outcomes and unsigned operations between two distinct accounts are
					// checked for an existing linked pair.
					if (connectedTransactionsExist(a_databaseHelper, timestamp, mAccount, mCorrAccount, (mSign * mCurrencyValue))) {
						writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, mCurrencyValue, mCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
						mValue = 0;
						mCurrencyValue = 0;

						mDoubleType = DoubleType.CONNECTED_TRANSACTION_EXISTS;

						return isCorrectionSaved;
					}
				}
			}
		}

		transaction = saveTransaction(a_databaseHelper, timestamp, mAccount, transactionType, mSign, mValue, mRate, mCurrencyValue, mCurrency, "");

		writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCurrencyValue, mCurrency, EventTypes.EVENTTYPE_NOTIFICATION);

		if (mCorrAccount == null) {
			long connectedTransactionID = transaction.findConnectedTransactionsIdForUnconnected(a_databaseHelper);

			if (connectedTransactionID > 0) {
				ConnectedTransaction connectedTransaction = null;

				// The outgoing side is passed first to ConnectedTransaction in both branches.
				if (mSign > 0) {
					connectedTransaction = new ConnectedTransaction(connectedTransactionID, transaction.getID());
				} else {
					connectedTransaction = new ConnectedTransaction(transaction.getID(), connectedTransactionID);
				}

				connectedTransaction.save(a_databaseHelper);

				// Linking makes the operation a transfer: both this transaction and its
				// counterpart are re-analysed with the transfer type.
				if (!mIsTransfer) {
					mIsTransfer = true;
					transactionType = TransactionTypes.Transfer;

					updateTransaction(a_databaseHelper, transaction, transactionType, mAnalyticsParser);

					final Transaction corrTransaction = new Transaction();
					corrTransaction.selectID(a_databaseHelper, connectedTransactionID, true);

					// The counterpart's stored message is flattened and lowercased as setBody
					// does, so its analysis sees the same form.
					String message = corrTransaction.getShortMessage().replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " ").toLowerCase(mDefaultLocale);

					// A separate analyzer, whose budget type follows the counterpart's account,
					// keeps mAnalyticsParser's results for the current message intact.
					AnalyticsParser analizer = new AnalyticsParser(a_databaseHelper, mUseEventsLog);
					analizer.setObjectsMatcherListener(new AnalyticsParser.ObjectsMatcherListener() {
						@Override
						public long getCurrentBudgetTypeId() {
							Account account = corrTransaction.getAccount();
							if (account != null) {
								return account.getBudgetTypeId(mDatabaseHelper);
							} else {
								return 0;
							}
						}
					});
					analizer.prepareParser();
					analizer.parse(message);

					updateTransaction(a_databaseHelper, corrTransaction, transactionType, analizer);
				}
			}
		}

		// Списание комиссии
		if (mCommission != 0.0D) {
			// Commission converted to the account currency and rounded to 2 decimals, so 1.5 at
			// rate 90 becomes 135.00; it is saved as a separate outcome.
			double c_commission = BZMath.roundResult(mCommission * mCommissionRate, 2);

			saveTransaction(a_databaseHelper, timestamp, mAccount, TransactionTypes.Commission, -1, c_commission, mCommissionRate, mCommission, mCommissionCurrency,
					R.string.sms_note_autocommission);

			writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCommission, mCommissionCurrency, EventTypes.EVENTTYPE_NOTIFICATION);
		}

		// Without a distinct corresponding account the sign selects the ringtone; otherwise a
		// counterpart transaction is saved and the transfer ringtone plays.
		if (mCorrAccount == null || mCorrAccount == null || (!(mCorrAccount != mAccount))) { // Трансляции нет или корр. счет не указан
			playNotificationRingtone(mSign);
		} else { // Сделан перевод на корр. счет
			// The counterpart has the opposite sign and mCurrencyValue at rate 1 in the
			// corresponding account's currency; the outgoing side is again passed first to
			// ConnectedTransaction.
			Transaction corrTransaction = saveTransaction(a_databaseHelper, timestamp, mCorrAccount, transactionType, -mSign, mCurrencyValue, 1.0,
					mCurrencyValue, mCorrAccount.getCurrency(mDatabaseHelper), "");

			ConnectedTransaction connectedTransaction = null;
			if (mSign > 0) {
				connectedTransaction = new ConnectedTransaction(corrTransaction.getID(), transaction.getID());
			} else {
				connectedTransaction = new ConnectedTransaction(transaction.getID(), corrTransaction.getID());
			}

			connectedTransaction.save(a_databaseHelper);

			playNotificationRingtone(2);

			writeEvent(mDatabaseHelper, R.string.events_new_transaction, mCurrencyValue, mCorrAccount.getCurrency(mDatabaseHelper), EventTypes.EVENTTYPE_NOTIFICATION);
		}

		return true;
	}

	/**
	 * Preview entry point: sets and clears the events sink, parses, and builds an unsaved
	 * transaction when the message qualifies. The sink stays assigned afterwards, so later parses
	 * on this instance also take the preview branches.
	 */
	public void loadEvents(ParserEvents parserEvents) {
		mParserEvents = parserEvents;

		if (mIsPatternsPrepared) {
			mParserEvents.clear();

			parseSMSMessage(mDatabaseHelper);

			if (isSMSContainsTransaction()) {
				previewTransactions(mDatabaseHelper);
			}
		}
	}

	/**
	 * Storing entry point: logs the raw input, parses, rejects amounts already stored from another
	 * source, then saves. After a successful save the previous balance is refreshed; an
	 * unrecognised message plays the ringtone for other messages and may be attached to an earlier
	 * transaction. The result reports recognition and stays true even when the save step finds a
	 * duplicate, which getDoubleType then reports.
	 */
	public boolean saveTransactions() throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

		// Пишем исходные данные смс в журнал событий
		writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_sms) + ": " + mBody, EventTypes.EVENTTYPE_NOTIFICATION);
		writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_sms) + ": " + mFrom, EventTypes.EVENTTYPE_NOTIFICATION);

		Date c_originalDate = new Date(mOriginalTimestampMillis);
		writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_sms) + ": " + sdf.format(c_originalDate), EventTypes.EVENTTYPE_NOTIFICATION);

		if (mOriginalTimestampMillis != mTimestampMillis) {
			Date c_inFactDate = new Date(mTimestampMillis);
			writeEvent(mDatabaseHelper, mContext.getString(R.string.events_new_sms) + ": " + sdf.format(c_inFactDate), EventTypes.EVENTTYPE_NOTIFICATION);
		}

		boolean result = false;

		if (mIsPatternsPrepared) {
			parseSMSMessage(mDatabaseHelper);

			result = isSMSContainsTransaction();

			if (result) {
				// Проверяем трансакции из других источников для случаев, когда транзакция идет напрямую
				if (!(mBalancePosition > 0 && !mNoBalancePossible)) {
					boolean isClone = mAccount.transactionExists(mDatabaseHelper, mTimestampMillis - 172800000L, mTimestampMillis + 14400000L, mSign * mValue, mTimestampMillis,
							mBody, mFrom, mUseEventsLog, EventTypes.EVENTTYPE_NOTIFICATION);

					if (isClone) {
						mValue = 0;
						mCurrencyValue = 0;

						mDoubleType = DoubleType.TEXT_FROM_ANOTHER_SOURCE_EXISTS;

						result = false;

						writeEvent(mDatabaseHelper, R.string.events_sms_transaction_exists, EventTypes.EVENTTYPE_NOTIFICATION);
					}
				}
			}

			if (result) {
				if (saveTransactions(mDatabaseHelper)) {
					evaluatePrevBalance();
				}
			} else {
				playNotificationRingtone(0);

				writeEvent(mDatabaseHelper, mContext.getString(R.string.events_sms_has_no_transaction), EventTypes.EVENTTYPE_NOTIFICATION);

				if (!mPackageName.equals("biz.velrilix.budgetfree")) { // Если версия не бесплатная
					updatePreviousTransactions(mDatabaseHelper); // Пробуем дополнить сведениями ранее сохраненные трансакции
				}
			}
		} else {
			playNotificationRingtone(0);

			writeEvent(mDatabaseHelper, mContext.getString(R.string.events_there_is_no_identifiers), EventTypes.EVENTTYPE_NOTIFICATION);
		}

		return result;
	}

	/**
	 * Reloads the account from the database when a different object is passed; targetAccount must
	 * not be null in that case because its ID is read.
	 */
	public void setTargetAccount(Account targetAccount) {
		if (mTargetAccount != targetAccount) {
			mTargetAccount = targetAccount;

			mTargetAccount.selectID(mDatabaseHelper, targetAccount.getID());
		}
	}

	/**
	 * Recomputes the target account's previous balance at the current message time, so the
	 * timestamp should be set first.
	 */
	public void refreshPrevBalance() {
		if (mTargetAccount != null) {
			mPrevBalance = mTargetAccount.getBalance(mDatabaseHelper, mTimestampMillis);
		}
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestampMillis(long timestamp) {
		// Future timestamps are clamped to now for recording while the raw value is kept for
		// searches; a message stamped an hour ahead is recorded at the current time.
		mTimestampMillis = timestamp;
		mOriginalTimestampMillis = timestamp;

		long currentTimemillis = new Date().getTime();
		if (mTimestampMillis > currentTimemillis) {
			mTimestampMillis = currentTimemillis;
		}
	}

	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		mFrom = from;
	}

	/**
	 * Wraps every occurrence of each non-empty part in square brackets: "pay 100" with part "100"
	 * becomes "pay [100]".
	 */
	private String applyTextParts(String body, ArrayList<String> textParts) {
		if (textParts != null) {
			for (String textPart : textParts) {
				if (!textPart.isEmpty()) {
					body = body.replace(textPart, "[" + textPart + "]");
				}
			}
		}

		return body;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		setBody(body, null);
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body, ArrayList<String> textParts) {
		// Must be called before parsing. Line breaks become single spaces in the matching text and
		// " / " in the money text, keeping a visible separator where lines ended.
		if (textParts != null) {
			body = applyTextParts(body, textParts);
		}

		mBody = body;

		String c_bodyLowerCase = mBody.toLowerCase(mDefaultLocale);
		mBodyLowerCase = c_bodyLowerCase.replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " "); // Замена эоловов строк на пробелы
		mBodyForMoneyDetection = c_bodyLowerCase.replaceAll("(\\r\\n)+|\\n+|\\r+|\t+", " / "); // Замена эоловов строк для поиска сумм
	}

	/**
	 * @param multipleOperation the multipleOperation to set
	 */
	public void setMultipleOperation(boolean multipleOperation) {
		mMultiplyOperation = multipleOperation;
	}

	/**
	 * @return the currencyValue
	 */
	public double getCurrencyValue() {
		return mCurrencyValue;
	}

	/**
	 * @return the balance
	 */
	public double getBalance() {
		return mBalance;
	}

	/**
	 * @return the commission
	 */
	public double getCommission() {
		return mCommission;
	}

	/**
	 * @return the correction
	 */
	public double getCorrection() {
		// Zero when earlier corrections were deleted in its place.
		return mCorrection;
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return mAccount;
	}

	/**
	 * @return the location name
	 */
	public String getLocationName() {
		// Reloads the location name on each call; empty until a transaction has been saved by this
		// instance.
		String result = "";
		if (mLocation != null) {
			mLocation.selectAsNamedObject(mDatabaseHelper, mLocation.getID());
			result = mLocation.getName();
		}

		return result;
	}

	public String getAccountName() {
		if (mAccount == null) {
			return "";
		} else {
			return mAccount.getName();
		}
	}

	public String getCorrAccountName() {
		if (mCorrAccount == null) {
			return "";
		} else {
			return mCorrAccount.getName();
		}
	}

	public int getSign() {
		return mSign;
	}

	public String getContractorName() {
		// Contractor, budget item and unit names are recomputed on each call with the normal
		// transaction type, even for transfers.
		return mAnalyticsParser.getContractor(mAccount, TransactionTypes.Normal, mSign).getName();
	}

	public String getBudgetItemName() {
		Contractor contractor = mAnalyticsParser.getContractor(mAccount, TransactionTypes.Normal, mSign);
		return mAnalyticsParser.getBudgetItem(mAccount, TransactionTypes.Normal, contractor, mSign).getName();
	}

	public String getUnitName() {
		Contractor contractor = mAnalyticsParser.getContractor(mAccount, TransactionTypes.Normal, mSign);
		return mAnalyticsParser.getUnit(mAccount, contractor, mSign).getName();
	}

	public void setConnectedNotifications(ArrayList<String> connectedNotifications) {
		// Read only on the preview path in parseSMSMessage.
		mConnectedNotifications = connectedNotifications;
	}

	public DoubleType getDoubleType() {
		// NONE after each prepareParser unless a duplicate was detected in that parse or the
		// following save.
		return mDoubleType;
	}
}
