/*
 * Describes one SMS parsing profile. It holds word lists for income, outcome, failed, transfer,
 * no-balance and only-balance messages as delimited strings, along with the decimal and
 * digit-group separators, the value and balance positions, currency flags and a list of sources.
 * initDBFieldsMap ties each field to a column of the SMSTunes table, and getSelectQuery loads one
 * row by ID. initFields and initSections supply the edit-form labels and headings. The editor
 * calls afterViewCreate once and then afterFieldChanged on each edit. Both hooks run
 * setFieldsVisibility, which shows or hides the two balance word fields. The Simple XML
 * annotations let the same fields be read from and written to XML.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.DigitGroupsSeparator;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class SMSTune extends BZNamedObject
{

	/**
	 * mExternID and mExternVersion are set by none of the constructors, so they start at 0. Both
	 * are mapped to columns, but only mExternID has a setter.
	 */
	@Attribute(required = false)
	private long mExternID;

	@Attribute(required = false)
	private int mExternVersion;

	@Element(required = false)
	private String mIncomeWords;					// Сл. дохода через разделитель

	@Element(required = false)
	private String mOutcomeWords;					// Сл. расхода через разделитель

	@Element(required = false)
	private String mFailWords;						// Сл. обломавшихся операций через разделитель

	@Element(required = false)
	private String mTransferWords;					// Сл. перевода через разделитель

	@Element(required = false)
	private String mNoBalanceWords;					// Сл. смс без баланса через разделитель

	@Element(required = false)
	private String mOnlyBalanceWords;				// Сл. смс только с балансом через разделитель

	@Element(required = false)
	private String mDecimalSeparator;				// Разделитель десятичной части

	@Element(required = false)
	private String mDigitGroupsSeparators;			// Разделитель триад числа через разделитель

	/**
	 * The no-arg constructor gives the value position 1 and the balance position 2. These match
	 * the column defaults in the CREATE TABLE statement built by SMSTunes.
	 */
	@Element(required = false)
	private int mValuePosition;						// Позиция значения операции

	@Element(required = false)
	private int mBalancePosition;					// Позиция значения баланса

	/**
	 * The three flags are boxed Booleans, and every constructor sets them to false.
	 * isBalanceComplex unboxes mIsBalanceComplex, so that field must not be null when it is
	 * called.
	 */
	@Element(required = false)
	private Boolean mCurrencyMayBeOmitted;			// Может не указываться

	@Element(required = false)
	private Boolean mCurrencyLeftAligned;			// Выровнено слева

	@Element(required = false)
	private Boolean mIsBalanceComplex;				// Сложное сообщение с балансом

	@Element(required = false)
	private String mSources;						// Ссылки на источники

	// Constructor(s):
	public SMSTune()
	{
		// Every string field gets a non-null value, and the decimal separator starts as ".".
		// setFieldsVisibility depends on this because it calls isEmpty on the two balance word
		// fields without a null check.
		super();
		setTableName("SMSTunes");
		mIncomeWords = "";
		mOutcomeWords = "";
		mFailWords = "";
		mTransferWords = "";
		mNoBalanceWords = "";
		mOnlyBalanceWords = "";
		mDecimalSeparator = ".";
		mDigitGroupsSeparators = "";
		mValuePosition = 1;
		mBalancePosition = 2;
		mCurrencyMayBeOmitted = false;
		mCurrencyLeftAligned = false;
		mIsBalanceComplex = false;
		mSources = "";
	}

	/**
	 * Only the name, income and outcome words and the two positions come from the caller. Every
	 * other field takes the same default as in the no-arg constructor.
	 */
	public SMSTune(String aName, String aIncomeWords, String aOutcomeWords, int aValuePosition, int aBalancePosition)
	{
		super(aName);
		setTableName("SMSTunes");
		mIncomeWords = aIncomeWords;
		mOutcomeWords = aOutcomeWords;
		mFailWords = "";
		mTransferWords = "";
		mNoBalanceWords = "";
		mOnlyBalanceWords = "";
		mDecimalSeparator = ".";
		mDigitGroupsSeparators = "";
		mValuePosition = aValuePosition;
		mBalancePosition = aBalancePosition;
		mCurrencyMayBeOmitted = false;
		mCurrencyLeftAligned = false;
		mIsBalanceComplex = false;
		mSources = "";
	}

	/**
	 * Same as the five-argument form, except that the failed-operation words are supplied here
	 * instead of left empty.
	 */
	public SMSTune(String aName, String aIncomeWords, String aOutcomeWords, String aFailWords, int aValuePosition, int aBalancePosition)
	{
		super(aName);
		setTableName("SMSTunes");
		mIncomeWords = aIncomeWords;
		mOutcomeWords = aOutcomeWords;
		mFailWords = aFailWords;
		mTransferWords = "";
		mNoBalanceWords = "";
		mOnlyBalanceWords = "";
		mDecimalSeparator = ".";
		mDigitGroupsSeparators = "";
		mValuePosition = aValuePosition;
		mBalancePosition = aBalancePosition;
		mCurrencyMayBeOmitted = false;
		mCurrencyLeftAligned = false;
		mIsBalanceComplex = false;
		mSources = "";
	}

	/**
	 * Also takes the no-balance words, the decimal separator and whether the currency may be
	 * omitted. Only the transfer words, only-balance words and digit-group separators stay empty.
	 */
	public SMSTune(String aName, String aIncomeWords, String aOutcomeWords, String aFailWords, int  aValuePosition, int aBalancePosition,
				   String aNoBalanceWords, String aDecimalSeparator, boolean aCurrencyMayBeOmitted)
	{
		super(aName);
		setTableName("SMSTunes");
		mIncomeWords = aIncomeWords;
		mOutcomeWords = aOutcomeWords;
		mFailWords = aFailWords;
		mTransferWords = "";
		mNoBalanceWords = aNoBalanceWords;
		mOnlyBalanceWords = "";
		mDecimalSeparator = aDecimalSeparator;
		mDigitGroupsSeparators = "";
		mValuePosition = aValuePosition;
		mBalancePosition = aBalancePosition;
		mCurrencyMayBeOmitted = aCurrencyMayBeOmitted;
		mCurrencyLeftAligned = false;
		mIsBalanceComplex = false;
		mSources = "";
	}

	/**
	 * The parameter order differs from the six- and nine-argument forms: the transfer words come
	 * before the fail words here. Callers that switch overloads must reorder their arguments.
	 */
	public SMSTune(String aName, String aIncomeWords, String aOutcomeWords, String aTransferWords, String aFailWords, int aValuePosition,
				   int aBalancePosition, String aNoBalanceWords, String aDecimalSeparator, boolean aCurrencyMayBeOmitted)
	{
		super(aName);
		setTableName("SMSTunes");

		mIncomeWords = aIncomeWords;
		mOutcomeWords = aOutcomeWords;
		mTransferWords = aTransferWords;
		mFailWords = aFailWords;
		mNoBalanceWords = aNoBalanceWords;
		mOnlyBalanceWords = "";
		mDecimalSeparator = aDecimalSeparator;
		mDigitGroupsSeparators = "";
		mValuePosition = aValuePosition;
		mBalancePosition = aBalancePosition;
		mCurrencyMayBeOmitted = aCurrencyMayBeOmitted;
		mCurrencyLeftAligned = false;
		mIsBalanceComplex = false;
		mSources = "";
	}

	// Методы чтения:
	@Override
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap)
	{
		// The base-class entries are added first, then this type's entries. Each key is a Java
		// field name and each value its column name. Because the map is a LinkedHashMap, this
		// insertion order is kept.
		super.initDBFieldsMap(fieldsMap);
		fieldsMap.put("mIncomeWords", "SMSTunes_IncomeWords");
		fieldsMap.put("mOutcomeWords", "SMSTunes_OutcomeWords");
		fieldsMap.put("mFailWords", "SMSTunes_FailWords");
		fieldsMap.put("mTransferWords", "SMSTunes_TransferWords");
		fieldsMap.put("mNoBalanceWords", "SMSTunes_NoBalanceWords");
		fieldsMap.put("mOnlyBalanceWords", "SMSTunes_OnlyBalanceWords");
		fieldsMap.put("mDecimalSeparator", "SMSTunes_DecimalSeparator");
		fieldsMap.put("mDigitGroupsSeparators", "SMSTunes_DigitGroupsSeparators");
		fieldsMap.put("mValuePosition", "SMSTunes_ValuePosition");
		fieldsMap.put("mBalancePosition", "SMSTunes_BalancePosition");
		fieldsMap.put("mIsBalanceComplex", "SMSTunes_IsBalanceComplex");
		fieldsMap.put("mCurrencyMayBeOmitted", "SMSTunes_CurrencyMayBeOmitted");
		fieldsMap.put("mCurrencyLeftAligned", "SMSTunes_CurrencyLeftAligned");
		fieldsMap.put("mSources", "SMSTunes_Sources");
		fieldsMap.put("mExternID", "SMSTunes_ExternID");
		fieldsMap.put("mExternVersion", "SMSTunes_ExternVersion");
	}

	@Override
	protected void initFields(Context context, String viewMode, LinkedHashMap<String, String> fieldsMap)
	{
		// The "edit" and "editObjects" modes get identical labels, and any other mode keeps only
		// the base-class entries. mDecimalSeparator, mExternID and mExternVersion get no label in
		// either mode.
		super.initFields(context, viewMode, fieldsMap);
		if(viewMode.equals("edit"))
		{
			fieldsMap.put("mIncomeWords", context.getString(R.string.interface_income));
			fieldsMap.put("mOutcomeWords", context.getString(R.string.interface_outcome));
			fieldsMap.put("mTransferWords", context.getString(R.string.interface_transfer));
			fieldsMap.put("mNoBalanceWords", context.getString(R.string.sms_no_balance_words));
			fieldsMap.put("mOnlyBalanceWords", context.getString(R.string.sms_only_balance_words));
			fieldsMap.put("mFailWords", context.getString(R.string.sms_fail_words));
			fieldsMap.put("mValuePosition", context.getString(R.string.sms_value_position));
			fieldsMap.put("mBalancePosition", context.getString(R.string.sms_balance_position));
			fieldsMap.put("mIsBalanceComplex", context.getString(R.string.sms_balance_is_complex));
			fieldsMap.put("mCurrencyLeftAligned", context.getString(R.string.sms_currency_left_aligned));
			fieldsMap.put("mCurrencyMayBeOmitted", context.getString(R.string.sms_currency_may_be_omitted));
			fieldsMap.put("mDigitGroupsSeparators", context.getString(R.string.sms_digit_groups_separators));
			fieldsMap.put("mSources", context.getString(R.string.sms_sources));
		}
		else if(viewMode.equals("editObjects"))
		{
			fieldsMap.put("mIncomeWords", context.getString(R.string.interface_income));
			fieldsMap.put("mOutcomeWords", context.getString(R.string.interface_outcome));
			fieldsMap.put("mTransferWords", context.getString(R.string.interface_transfer));
			fieldsMap.put("mNoBalanceWords", context.getString(R.string.sms_no_balance_words));
			fieldsMap.put("mOnlyBalanceWords", context.getString(R.string.sms_only_balance_words));
			fieldsMap.put("mFailWords", context.getString(R.string.sms_fail_words));
			fieldsMap.put("mValuePosition", context.getString(R.string.sms_value_position));
			fieldsMap.put("mBalancePosition", context.getString(R.string.sms_balance_position));
			fieldsMap.put("mIsBalanceComplex", context.getString(R.string.sms_balance_is_complex));
			fieldsMap.put("mCurrencyLeftAligned", context.getString(R.string.sms_currency_left_aligned));
			fieldsMap.put("mCurrencyMayBeOmitted", context.getString(R.string.sms_currency_may_be_omitted));
			fieldsMap.put("mDigitGroupsSeparators", context.getString(R.string.sms_digit_groups_separators));
			fieldsMap.put("mSources", context.getString(R.string.sms_sources));
		}
	}

	@Override
	protected void initSections(Context context, String viewMode, LinkedHashMap<String, String> sectionsMap)
	{
		// Unlike initFields, this does not call super and ignores viewMode, so the same three
		// sections apply in every view mode. The keys are the fields that open the keywords,
		// exceptions and amount groups.
		sectionsMap.put("mIncomeWords", context.getString(R.string.section_sms_keywords));
		sectionsMap.put("mNoBalanceWords", context.getString(R.string.section_sms_exceptions));
		sectionsMap.put("mValuePosition", context.getString(R.string.section_sms_amount));
	}

	@Override
	protected String getSelectQuery(long aObjectID)
	{
		// Reads the same columns, in the same order, as the list query in SMSTunes.getSelectQuery.
		// The tabs and spaces inside the fragments are ignored by SQL. aObjectID is a long and is
		// concatenated as a number, so ID 5 gives "WHERE S.<id column> = 5".
		String sql = "SELECT S.SMSTunes_ID, " +
				" S.SMSTunes_UUID, " +
				" S.SMSTunes_Name," +
				" S.SMSTunes_IncomeWords," +
				"     S.SMSTunes_OutcomeWords," +
				"    S.SMSTunes_FailWords," +
				"   \t  S.SMSTunes_TransferWords," +
				"   S.SMSTunes_NoBalanceWords," +
				"  \t S.SMSTunes_OnlyBalanceWords," +
				" \t S.SMSTunes_DecimalSeparator," +
				"   S.SMSTunes_DigitGroupsSeparators," +
				"   S.SMSTunes_ValuePosition," +
				"   S.SMSTunes_BalancePosition," +
				"  S.SMSTunes_IsBalanceComplex," +
				"  S.SMSTunes_CurrencyMayBeOmitted," +
				"  S.SMSTunes_CurrencyLeftAligned," +
				"  S.SMSTunes_Sources," +
				" \t S.SMSTunes_ExternID," +
				"  S.SMSTunes_ExternVersion " +
				" FROM SMSTunes S " +
				" WHERE S." + mIdFieldName + " = " + aObjectID;
		return  sql;
	}

	// Методы записи:
	public void setIncomeWords(String aIncomeWords) { mIncomeWords=aIncomeWords; }
	public void setOutcomeWords(String aOutcomeWords) { mOutcomeWords=aOutcomeWords; }
	public void setBalancePosition(int aBalancePosition) { mBalancePosition=aBalancePosition; }
	public void setValuePosition(int aValuePosition) { mValuePosition =aValuePosition; }
	public void setNoBalanceWords(String aNoBalanceWords) { mNoBalanceWords =aNoBalanceWords; }
	public void setOnlyBalanceWords(String aOnlyBalanceWords) { mOnlyBalanceWords =aOnlyBalanceWords; }

	// Методы чтения:
	public String getIncomeWords(){ return mIncomeWords; }
	public String getOutcomeWords(){ return mOutcomeWords; }
	public int getBalancePosition(){ return  mBalancePosition; }
	public int getValuePosition(){ return  mValuePosition; }

	public String getNoBalanceWords(){ return mNoBalanceWords; }
	public String getOnlyBalanceWords(){ return mOnlyBalanceWords; }
	public String getDecimalSeparator(){ return  mDecimalSeparator; }
	public Boolean getCurrencyMayBeOmitted(){ return mCurrencyMayBeOmitted;}
	public void setCurrencyMayBeOmitted(Boolean aCurrencyMayBeOmitted) { mCurrencyMayBeOmitted = aCurrencyMayBeOmitted; }
	public Boolean getCurrencyLeftAligned(){ return mCurrencyLeftAligned;}
	public void setCurrencyLeftAligned(Boolean aCurrencyLeftAligned) { mCurrencyLeftAligned = aCurrencyLeftAligned; }
	public String getSources() { return mSources;}
	public void setSources(String aSources) { mSources = aSources; }

	public String getFailWords() { return mFailWords; }
	public void setFailWords(String aFailWords) { mFailWords = aFailWords; }
	public String getTransferWords() { return mTransferWords; }
	public void setTransferWords(String aTransferWords) { mTransferWords = aTransferWords; }
	/**
	 * mExternVersion has a getter but no setter here. Its value comes from storage or XML.
	 */
	public int getExternVersion() { return mExternVersion; }
	public long getExternID(){ return mExternID; }
	public void setExternID(long aExternID){ mExternID = aExternID; }

	/**
	 * The digit-group separators have a getter but no setter. They are edited as text objects,
	 * through isTextObjectsField and getTextObject.
	 */
	public String getDigitGroupsSeparators() { return mDigitGroupsSeparators; }

	// Виртуальные методы:
	@Override
	public boolean isTaggedField (String aFieldName)
	{
		// Seven fields are edited as tag lists: the six word lists and the sources. The
		// digit-group separators are handled as text objects instead, and the decimal separator is
		// neither.
		return (aFieldName.equals("mIncomeWords")||aFieldName.equals("mOutcomeWords")||aFieldName.equals("mFailWords")||
				aFieldName.equals("mTransferWords")||aFieldName.equals("mNoBalanceWords")||aFieldName.equals("mOnlyBalanceWords")
				||aFieldName.equals("mSources"));
	}

	@Override
	public String getCustomTaggedSpinnerText(String aFieldName, DatabaseHelper helper)
	{
		// Only mSources gets custom text. On each call it loads every AppPackages row through the
		// helper and returns getNames(-1). Every other field gets null.
		String result = null;
		if(aFieldName.equals("mSources"))
		{
			AppPackages packages = new AppPackages();
			packages.getObjects(helper);
			result = packages.getNames(-1);
		}
		return result;
	}


	private void setFieldsVisibility(BZEditableAdapter adapter)
	{
		// Since && binds tighter than ||, the first branch covers both lists filled or both empty,
		// and then both fields are shown. For example, no-balance "x" with only-balance "" reaches
		// the second branch, which hides the only-balance field. The three branches together cover
		// all four combinations, so each call sets both fields.
		if(!mNoBalanceWords.isEmpty() && !mOnlyBalanceWords.isEmpty()||mNoBalanceWords.isEmpty() && mOnlyBalanceWords.isEmpty())
		{
			adapter.setVisibility("mNoBalanceWords", View.VISIBLE);
			adapter.setVisibility("mOnlyBalanceWords", View.VISIBLE);
		}
		else if(!mNoBalanceWords.isEmpty() && mOnlyBalanceWords.isEmpty())
		{
			adapter.setVisibility("mNoBalanceWords", View.VISIBLE);
			adapter.setVisibility("mOnlyBalanceWords", View.GONE);
		}
		else if(mNoBalanceWords.isEmpty() && !mOnlyBalanceWords.isEmpty())
		{
			adapter.setVisibility("mNoBalanceWords", View.GONE);
			adapter.setVisibility("mOnlyBalanceWords", View.VISIBLE);
		}
	}

	@Override
	public void afterViewCreate(BZEditableAdapter aAdapter)
	{
		// The base setup runs first, then the initial visibility is applied from the loaded
		// values.
		super.afterViewCreate(aAdapter);
		setFieldsVisibility(aAdapter);
	}

	@Override
	public void afterFieldChanged(BZEditableAdapter aAdapter, String aFieldName)
	{
		// Only edits to the two balance word lists recompute visibility, so clearing one field
		// shows the other again. Super is not called here.
		if(aFieldName.equals("mNoBalanceWords") || aFieldName.equals("mOnlyBalanceWords"))
		{
			setFieldsVisibility(aAdapter);
		}
	}

	public boolean isBalanceComplex()
	{
		// Auto-unboxing throws NullPointerException if mIsBalanceComplex is null.
		return mIsBalanceComplex;
	}

	@Override
	public String getTagDelimiterV2(String aFieldName)
	{
		// Returns the V1 delimiter for every field, whatever aFieldName is.
		return BZEditable.TAGS_DELIMITER_V1;
	}

	@Override
	public boolean isTextObjectsField(String fieldName)
	{
		// Only mDigitGroupsSeparators is a text-objects field, so getTextObject below can ignore
		// fieldName.
		return (fieldName.equals("mDigitGroupsSeparators"));
	}

	@Override
	public BZNamedObject getTextObject(String fieldName)
	{
		// A new DigitGroupsSeparator is created on each call, whatever the field name.
		return new DigitGroupsSeparator();
	}

	@Override
	public int	getTypeTitleId() { return R.string.bz_sms_tune; }
}
