/*
 * Finds money amounts, bare numbers and 4 to 8 digit codes in free text, and turns amounts into
 * signed doubles paired with a currency. When a database helper is given, the constructor loads
 * currencies and builds one money regex from per-currency patterns placed before or after a
 * number. parseMoney first replaces date and time shapes with a placeholder and currency sign
 * characters with lowercase codes. It then scans the matches and resolves each one through
 * getSignFromPostfix, parseCurrency and parseDouble. parseDouble runs detectDecimalPoint,
 * getNumericSpace and correctNumericString in that order, then parses with a DecimalFormat;
 * setAllowedNumericSpaces changes that correction step on later calls.
 */
package bme.formats.csv;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.Currency;
import bme.service.sms.TextParserHelper;
import bme.utils.math.BZMath;
import bme.utils.strings.BZRegExp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleMoneyParser {

    /**
     * Optional minus sign, then a digit run that may hold spaces, commas, dots or apostrophes and
     * must end in a digit; used by parseNumerics and parseDouble.
     */
    private Pattern mNumericGeneralPattern;
    /**
     * A run of 4 to 8 digits between word boundaries.
     */
    private Pattern mPinCodePattern;
    /**
     * Stays null when no database helper is given or no right-side currency pattern was built;
     * parseMoney then returns an empty result.
     */
    private Pattern mMoneyPattern;

    /**
     * Alternations of per-currency patterns for text before and after a number; both stay null
     * without a database helper, and detectCurrency skips a null pattern.
     */
    private String mLeftCurrenciesPattern;
    private String mRightCurrenciesPattern;

    private boolean mUseEventsLog;

    private DatabaseHelper mDatabaseHelper;

    private Locale mDefaultLocale;

    private Currencies mCurrencies;

    /**
     * Characters that detectDecimalPoint may take as the decimal point.
     */
    private String mAvailableNumericPoints;

    /**
     * Candidate group separators; "\\s" is a regex token and only works inside the bracket class
     * built by getNumericSpacesPattern.
     */
    private String[] mAvailableNumericSpaces;

    /**
     * Null lets correctNumericString treat any detected separator as grouping; otherwise a
     * separator not listed here makes it keep only the text after that separator's last
     * occurrence.
     */
    private String mAllowedNumericSpaces;

    /**
     * Postfix letters after an amount: getSignFromPostfix turns a debit letter into a negative
     * sign.
     */
    private String mDebitSymbols;
    private String mCreditSymbols;

    /**
     * Longest digit group that correctNumericString accepts between separators.
     */
    private int mGroupingSize;

    /**
     * Maps currency sign characters to lowercase codes so that patterns built from currency codes
     * can match them after replaceCurrencySymbols.
     */
    private HashMap<String, String> mCurrencySigns;


    public SimpleMoneyParser(DatabaseHelper databaseHelper, boolean useEventsLog, boolean isCurrencyOptional,
                             boolean isCurrencyBeforeMoney) {
        mDatabaseHelper = databaseHelper;
        mUseEventsLog = useEventsLog;

        mAvailableNumericPoints = ",.";

        mAvailableNumericSpaces = new String[]{"\\s", ",", ".", "'"};

        mCurrencies = new Currencies();

        mDefaultLocale = Locale.US;

        mDebitSymbols = "d";
        mCreditSymbols = "c";

        // Optional trailing credit or debit letter, allowed after whitespace; it is appended only
        // to the money pattern, not to the general numeric one.
        String creditDebitPattern = "(\\s*[" + mCreditSymbols + mDebitSymbols + "])?";

        // Matches forms such as "1 234,56", "-15" or "100d"; a number that contains separators
        // needs at least two digits.
        String numericPattern = "(-?(\\d+[\\d\\s,\\.']*[,\\.]?\\d+|\\d+)" + creditDebitPattern + ")";

        mNumericGeneralPattern = compilePattern("(-?(\\d+[\\d\\s,\\.']*[,\\.]?\\d+|\\d+)" + ")");

        mPinCodePattern = compilePattern("\\b[\\d]{4,8}\\b");

        // Reads the group size from the default locale and falls back to 4 when that size is 1 or
        // less.
        mGroupingSize = getGroupingSize(4);

        // Currency patterns come from the database, so without a helper only parseNumerics,
        // parseDouble and getPinCodeMatches produce results.
        if (mDatabaseHelper != null) {
            prepareSearchPatterns(numericPattern, isCurrencyOptional, isCurrencyBeforeMoney);
        }

        // Filled after the patterns are built; it is read only at parse time by
        // replaceCurrencySymbols.
        mCurrencySigns = new HashMap<String, String>();

        mCurrencySigns.put("\u20bd", "rur"); // RUB - currency special character
        mCurrencySigns.put("\u20ac", "eur"); // euro
        mCurrencySigns.put("\u20a9", "krw"); // won
        mCurrencySigns.put("\u20aa", "ils"); // new shekel
        mCurrencySigns.put("\u20ab", "vnd"); // dong
        mCurrencySigns.put("\u20ad", "lak"); // kip
        mCurrencySigns.put("\u20ae", "mnt"); // tugrik
        mCurrencySigns.put("\u20b2", "pyg"); // guarani
        mCurrencySigns.put("\u20b4", "uah"); // hryvnia
        mCurrencySigns.put("\u20b8", "kzt"); // tenge
        mCurrencySigns.put("\u20b9", "inr"); // indian rupee
        mCurrencySigns.put("\u20ba", "try"); // turkish lira
        mCurrencySigns.put("\u20bc", "azn"); // azeri manat
        mCurrencySigns.put("\u20be", "gel"); // lari
    }

    /**
     * Loads the currency list through the helper, then builds the right-side (currency after
     * number) and left-side (currency before number) alternations. Only an empty right-side
     * alternation disables mMoneyPattern. The separator class lets whitespace, colons, semicolons,
     * brackets, "=", "-", "," and "." sit between currency and number.
     */
    private void prepareSearchPatterns(String numericPattern, boolean isCurrencyOptional,
                                       boolean isCurrencyBeforeMoney) {

        mCurrencies.getObjects(mDatabaseHelper);

        mRightCurrenciesPattern = getCurrenciesPattern(mCurrencies, false, true);

        mLeftCurrenciesPattern = getCurrenciesPattern(mCurrencies, true, false);

        if (!mRightCurrenciesPattern.isEmpty()) {
            String leftBoundedNumericPattern = BZRegExp.addLeftBoundaryAfter(numericPattern, "\\b", "-?");
            // A trailing word boundary keeps a match from ending inside a longer run of letters or
            // digits.
            String boundedNumericPattern = numericPattern + "\\b";

            // Makes only the currency after the number optional, so the number-first alternative
            // can also match a bare number.
            String optionalPostfix = isCurrencyOptional ? "?" : "";
            // In currency-before mode only the currency-then-number form is accepted; otherwise
            // number-then-currency is tried first, then currency-then-number.
            String patternString = isCurrencyBeforeMoney ? "(" + mLeftCurrenciesPattern + ')'
                    + "[\\s:;\\(\\)\\[\\]=\\-,.]*" + boundedNumericPattern :
                    leftBoundedNumericPattern + "[\\s:;\\(\\)\\[\\]=\\-,.]*" +
                            '(' + mRightCurrenciesPattern + ')' + optionalPostfix + '|'
                            + '(' + mLeftCurrenciesPattern + ')'
                            + "[\\s:;\\(\\)\\[\\]=\\-,.]*" + boundedNumericPattern;

            mMoneyPattern = compilePattern(patternString);
        } else {
            mMoneyPattern = null;
        }

    }

    private String getCurrencyPattern(Currency currency, boolean isOnlyBefore, boolean isOnlyAfter) {
        return TextParserHelper.getPattern(currency.getCode(), "[ ,;]",
                isOnlyBefore, isOnlyAfter, mDefaultLocale);
    }

    /**
     * Joins the non-empty per-currency patterns with "|"; returns an empty string when none are
     * produced.
     */
    private String getCurrenciesPattern(Currencies currencyList, boolean isOnlyBefore, boolean isOnlyAfter) {
        StringBuilder mPattern = new StringBuilder();
        for (BZObject aCurrency : currencyList.getObjects()) {
            String currencyPattern = getCurrencyPattern((Currency) aCurrency, isOnlyBefore, isOnlyAfter);
            if (!currencyPattern.isEmpty()) {
                if (mPattern.length() > 0){
                    mPattern.append("|");
                }
                mPattern.append(currencyPattern);
            }
        }
        return mPattern.toString();
    }

    /**
     * Builds the contents of a regex class from every candidate separator that exceptPart does not
     * contain; for example, decimal point "," leaves "\\s.'".
     */
    private String getNumericSpacesExcept(String[] availableSpaces, String exceptPart) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < availableSpaces.length; i++) {
            if (!exceptPart.contains(availableSpaces[i])) {
                result.append(availableSpaces[i]);
            }
        }

        return result.toString();
    }

    /**
     * Returns the last separator occurrence that ends at least two characters before the end of
     * the string, or null if there is none. For "1 234,56" with decimal point ",", the space at
     * index 1 ends at 2, which is below 7, so " " is returned.
     */
    private String getNumericSpace(String numericPart, String[] availableSpaces, String exceptPart) {
        String numericSpace = null;

        Pattern pattern = Pattern.compile(getNumericSpacesPattern(availableSpaces, exceptPart));
        Matcher matcher = pattern.matcher(numericPart);

        int numericPartLength = numericPart.length();

        while (matcher.find()) {
            // A separator followed by only one final character is not taken as a group separator.
            if (matcher.end() < numericPartLength - 1) {
                numericSpace = numericPart.substring(matcher.start(), matcher.end());
            }
        }

        return numericSpace;
    }

    private String getNumericSpacesPattern(String[] availableSpaces, String exceptPart) {
        return "[".concat(getNumericSpacesExcept(availableSpaces, exceptPart)).concat("]");
    }

    private Pattern compilePattern(String patternString) {
        return BZRegExp.compilePattern(patternString, mDatabaseHelper, mUseEventsLog);
    }

    /**
     * A null currency is treated as having fractions, with 2 digits by default.
     */
    private boolean hasCurrencyDecimalFractions(Currency currency) {
        return currency == null || currency.hasFractionDigits();
    }

    private int getCurrencyDecimalFractions(Currency currency) {
        return currency == null ? 2 : currency.getFractionDigits();
    }

    /**
     * Takes the last "," or "." as the candidate point and counts how often it occurs. If it
     * appears more than once, each earlier piece longer than the last piece lowers the count, and
     * a count still above 1 means there is no decimal point. For "1,234,567" the pieces "1", "234"
     * and "567" are never longer than 3, so the count stays 2 and "" is returned. A currency then
     * rejects a point followed by more digits than it allows.
     */
    private String detectDecimalPoint(String numericPart, Currency currency) {
        String currentDecimalPoint = "";
        String finalDecimalPoint = null;
        int finalDecimalPointNumber = 0;
        for (int i = 0; i < numericPart.length(); i++) {
            String item = numericPart.substring(i, i + 1);

            if (mAvailableNumericPoints.contains(item)) {
                currentDecimalPoint = item;
                finalDecimalPoint = currentDecimalPoint;
                finalDecimalPointNumber = i;
            }
        }

        if (finalDecimalPoint == null) {
            currentDecimalPoint = "";
        } else {
            int pointsNumber = 0;
            for (int i = 0; i < numericPart.length(); i++) {
                String item = numericPart.substring(i, i + 1);
                if (currentDecimalPoint.equals(item)) {
                    pointsNumber += 1;
                }
            }

            currentDecimalPoint = finalDecimalPoint;

            if (pointsNumber != 1) {
                String[] numericSubstrings = numericPart.split(BZRegExp.preparePattern(currentDecimalPoint));

                if (numericSubstrings.length > 1) {
                    String lastSubString = numericSubstrings[numericSubstrings.length - 1];
                    int lastSubStringLength = lastSubString.length();
                    for (int i = 0; i < numericSubstrings.length - 1; i++) {
                        String currentSub = numericSubstrings[i];
                        // Pieces are trimmed because they may include whitespace separators.
                        if (currentSub.trim().length() > lastSubStringLength) {
                            pointsNumber -= 1;
                        }
                    }
                }

                if (pointsNumber > 1) {
                    currentDecimalPoint = "";
                }
            }
        }

        if (currentDecimalPoint != null && !currentDecimalPoint.isEmpty()) {
            // will be accepted only 2 groups, or groups with 3 symbols
            if (!hasCurrencyDecimalFractions(currency)) {
                // The length minus the index counts the point itself, so more than two characters
                // after the point rejects it; "1.234" gives 5 - 1 = 4 and is read as grouping.
                if (numericPart.length() - finalDecimalPointNumber > 3) {
                    currentDecimalPoint = "";
                }
            } else {
                if (currency != null) {
                    // With 2 fraction digits, "1.234" has 3 digits after the point, so the point
                    // is dropped.
                    if (numericPart.length() - finalDecimalPointNumber - 1 > getCurrencyDecimalFractions(currency)) {
                        currentDecimalPoint = "";
                    }
                }
            }
        }

        return currentDecimalPoint;
    }

    /**
     * Index of the first occurrence of the decimal point, or the whole length when there is none.
     */
    private int getLengthOfIntegerPart(String numericPart, String decimalPoint) {
        int decimalPointIndex = -1;
        if (!decimalPoint.isEmpty()) {
            decimalPointIndex = numericPart.indexOf(decimalPoint);
        }
        return decimalPointIndex < 0 ? numericPart.length() : decimalPointIndex;
    }

    /**
     * Last token after splitting on separators; "" when the split yields no tokens.
     */
    private String getLastPart(String numericPart) {
        String[] words = numericPart.split("[\\s,\\.']");
        String lastPart = "";
        if (words.length > 0) {
            lastPart = words[words.length - 1];
        }
        return lastPart;
    }

    /**
     * Uses the JVM default locale, not mDefaultLocale, so results can differ between machines.
     */
    private int getGroupingSize(int defaultGroupingSize) {
        int groupingSize = 0;

        NumberFormat numberFormat = DecimalFormat.getInstance(Locale.getDefault());
        if (numberFormat instanceof DecimalFormat) {
            groupingSize = ((DecimalFormat) numberFormat).getGroupingSize();
        }

        if (groupingSize <= 1) {
            groupingSize = defaultGroupingSize;
        }

        return groupingSize;
    }

    /**
     * Splits on the separator and treats the last piece as holding the decimal part. Earlier
     * groups are joined only while each fits the grouping size and is no longer than the last
     * piece's integer digits; a rejected group restarts the build. With group size 3, "1 234,56"
     * gives "1234,56", while "12 3" gives "3" because "12" is longer than the final integer part.
     */
    private String correctNumericString(String numericPart, String decimalPoint, String numericSpace) {
        String correctedPart = numericPart;

        if (numericSpace != null && !numericSpace.isEmpty()) {

            // A separator outside the allowed set is not treated as grouping.
            if (mAllowedNumericSpaces == null || mAllowedNumericSpaces.contains(numericSpace)) {
                String[] numericSubstrings = correctedPart.split(BZRegExp.preparePattern(numericSpace));

                String endWord = "";
                if (numericSubstrings.length > 1) {
                    String partBeforeDecimalSeparator = numericSubstrings[numericSubstrings.length - 1];

                    int decimalSeparatorIndex = getLengthOfIntegerPart(partBeforeDecimalSeparator, decimalPoint);

                    boolean isFirstGroupHasPrefix = false;

                    // A final integer part longer than the group size means the earlier pieces are
                    // not groups, so only the last piece is kept.
                    if (decimalSeparatorIndex > mGroupingSize) {
                        endWord = "";
                    } else {
                        for (int i = 0; i < numericSubstrings.length - 1; i++) {
                            // A group starting with "0" is accepted only after a group has already
                            // been joined.
                            if (!numericSubstrings[i].startsWith("0") || !endWord.isEmpty()) {
                                boolean isGroupAccepted = false;
                                // a non-digit group may only start the number
                                if (numericSubstrings[i].matches("\\d+") || endWord.isEmpty()) {
                                    if (!numericSubstrings[i].matches("\\d+")) {
                                        if (numericSubstrings[i].matches("[+-]\\d+")) {
                                            isFirstGroupHasPrefix = true;
                                        } else {
                                            numericSubstrings[i] = getLastPart(numericSubstrings[i]);
                                        }
                                    }
                                    // A first group with a sign prefix may be one character
                                    // longer, to allow for the sign.
                                    isGroupAccepted = (numericSubstrings[i].length() <= mGroupingSize
                                            && numericSubstrings[i].length() <= decimalSeparatorIndex)
                                            || endWord.isEmpty() && isFirstGroupHasPrefix
                                            && numericSubstrings[i].length() <= mGroupingSize + 1
                                            && numericSubstrings[i].length() <= decimalSeparatorIndex + 1;
                                }
                                if (isGroupAccepted) {
                                    endWord = endWord.concat(numericSubstrings[i]);
                                } else {
                                    endWord = "";
                                }
                            } else {
                                endWord = "";
                            }
                        }
                    }

                    endWord = endWord.concat(numericSubstrings[numericSubstrings.length - 1]);
                }

                // Keeps the input unchanged when no joined text was produced.
                if (!endWord.isEmpty()) {
                    correctedPart = endWord;
                }
            } else {
                int lastIndex = correctedPart.lastIndexOf(numericSpace);
                // Skips exactly one character, which assumes a single-character separator.
                correctedPart = correctedPart.substring(lastIndex + 1);
            }
        }

        return correctedPart;
    }

    /**
     * Up to ten fraction digits; only the decimal separator is overridden, and other symbols come
     * from the default locale.
     */
    private DecimalFormat getDecimalFormat(String decimalPoint) {
        DecimalFormatSymbols customDecimalFormatSymbols = new DecimalFormatSymbols();
        boolean useDecimalFormatSymbols = false;
        if (!decimalPoint.isEmpty()) {
            customDecimalFormatSymbols.setDecimalSeparator(decimalPoint.charAt(0));
            useDecimalFormatSymbols = true;
        }

        DecimalFormat decimalFormat;
        if (useDecimalFormatSymbols) {
            decimalFormat = new DecimalFormat("#.##########", customDecimalFormatSymbols);
        } else {
            decimalFormat = new DecimalFormat("#.##########");
        }

        return decimalFormat;
    }

    /**
     * A horizon of 0 lets findWithinHorizon search the whole remaining input while ignoring
     * delimiters; each call moves past its match, and the loop ends on the first null.
     */
    public ArrayList<BZMatchedItem> getPinCodeMatches(String text) {
        ArrayList<BZMatchedItem> items = new ArrayList<>();

        if (mPinCodePattern != null) {

            String item;

            Scanner scanner = new Scanner(text);
            scanner.useLocale(mDefaultLocale);

            do {
                item = scanner.findWithinHorizon(mPinCodePattern, 0);
                if (item != null) {
                    items.add(new BZMatchedItem(item));
                }
            } while (item != null);

            scanner.close();
        }

        return items;
    }

    private void addDateTimeFormat(StringBuilder formatPattern, String dateTimePatternFormat) {
        if (formatPattern.length() > 0) {
            formatPattern.append("|");
        }
        formatPattern.append("(").append("\\b").append(dateTimePatternFormat).append("\\b)");
    }

    /**
     * Replaces date and time shapes with a digit-free placeholder so that parseMoney does not read
     * them as amounts. Longer forms come before their shorter prefixes in the alternation, so
     * "12/05/21" is consumed whole instead of leaving "21".
     */
    private String removeDateTime(String text) {
        StringBuilder dateTimeFormats = new StringBuilder();

        addDateTimeFormat(dateTimeFormats, "\\d{2}\\/\\d{2}\\/\\d{2}");
        addDateTimeFormat(dateTimeFormats, "\\d{2}\\/\\d{2}");

        addDateTimeFormat(dateTimeFormats, "\\d{2}:\\d{2}:\\d{2}");
        addDateTimeFormat(dateTimeFormats, "\\d{2}:\\d{2}");

        addDateTimeFormat(dateTimeFormats, "\\d{4}-\\d{2}-\\d{2}");
        addDateTimeFormat(dateTimeFormats, "\\d{2}-\\d{2}-\\d{4}");

        addDateTimeFormat(dateTimeFormats, "\\d{4}\\.\\d{2}\\.\\d{2}");
        addDateTimeFormat(dateTimeFormats, "\\d{2}\\.\\d{2}\\.\\d{4}");

        addDateTimeFormat(dateTimeFormats, "\\d{2}\\.\\d{2}-\\d{2}\\.\\d{2}");

        return text.replaceAll(dateTimeFormats.toString(), "date_time_replaced");
    }

    /**
     * Replaces every occurrence of each known sign with its code, e.g. a euro sign becomes "eur".
     */
    private String replaceCurrencySymbols(String messageBody) {

        Set<Map.Entry<String, String>> currencyConditions = mCurrencySigns.entrySet();
        for (Map.Entry<String, String> currencyEntry : currencyConditions) {
            if (messageBody.contains(currencyEntry.getKey())) {
                messageBody = messageBody.replace(currencyEntry.getKey(), currencyEntry.getValue());
            }
        }

        return messageBody;
    }

    private String prepareStringForMoneyParser(String text) {
        return replaceCurrencySymbols(removeDateTime(text));
    }

    /**
     * Each match keeps its currency text, so parseDouble reads the first numeric run inside it.
     * When no currency is found, the passed default, which may be null, is used and the item is
     * flagged.
     */
    public BZMoneyItems parseMoney(String text, Currency defaultCurrency) {
        BZMoneyItems items = new BZMoneyItems();

        if(mMoneyPattern != null) {

            String preparedText = prepareStringForMoneyParser(text);

            String item;
            int sign;
            Currency currency;
            BZMoneyItem moneyItem;

            Scanner scanner = new Scanner(preparedText);
            scanner.useLocale(mDefaultLocale);

            do {
                item = scanner.findWithinHorizon(mMoneyPattern, 0);
                if (item != null) {
                    sign = getSignFromPostfix(item);

                    currency = parseCurrency(item);

                    boolean defaultCurrencyUsed = false;
                    if (currency == null) {
                        currency = defaultCurrency;
                        defaultCurrencyUsed = true;
                    }

                    moneyItem = new BZMoneyItem(item, sign * parseDouble(item, currency), currency);
                    moneyItem.setIsDefaultCurrencyUsed(defaultCurrencyUsed);
                    items.add(moneyItem);
                }
            } while (item != null);

            scanner.close();
        }

        return items;
    }

    /**
     * Unlike parseMoney, this does not remove dates, replace currency signs or read postfix signs;
     * every numeric run is parsed with the given currency.
     */
    public BZMoneyItems parseNumerics(String text, Currency currency) {
        BZMoneyItems items = new BZMoneyItems();

        if(mNumericGeneralPattern != null) {

            String item;
            BZMoneyItem moneyItem;

            Scanner scanner = new Scanner(text);
            scanner.useLocale(mDefaultLocale);

            do {
                item = scanner.findWithinHorizon(mNumericGeneralPattern, 0);
                if (item != null) {
                    moneyItem = new BZMoneyItem(item, parseDouble(item, currency), currency);
                    items.add(moneyItem);
                }
            } while (item != null);

            scanner.close();
        }

        return items;
    }

    /**
     * Returns -1 only when a debit letter directly follows a digit and ends a word, e.g. "100d";
     * "100 d" keeps +1.
     */
    private int getSignFromPostfix(String item) {
        int sign = 1;
        if (item.matches(".*\\d+[" + mDebitSymbols + "]\\b.*")) {
            sign = -1;
        } else if (item.matches(".*\\d+[" + mCreditSymbols + "]\\b.*")) {
            sign = 1;
        }

        return sign;
    }

    /**
     * Parses only the first numeric run in the text; returns 0 for null or empty text, for no
     * match, or after a ParseException.
     */
    public double parseDouble(String text, Currency currency) {
        double result = 0;

        if (text != null && !text.isEmpty() && mNumericGeneralPattern != null) {
            Scanner scanner = new Scanner(text);
            scanner.useLocale(mDefaultLocale);

            String numericItem = scanner.findWithinHorizon(mNumericGeneralPattern, 0);
            if (numericItem != null) {
                String decimalPoint = detectDecimalPoint(numericItem, currency);

                String numericSpace = getNumericSpace(numericItem, mAvailableNumericSpaces, decimalPoint);

                numericItem = correctNumericString(numericItem, decimalPoint, numericSpace);

                DecimalFormat decimalFormat = getDecimalFormat(decimalPoint);

                try {
                    result = decimalFormat.parse(numericItem).doubleValue();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            scanner.close();
        }
        return result;
    }

    private Currency detectCurrency(DatabaseHelper databaseHelper, String text, String currencyPattern) {
        Currency currency = null;

        if (text != null && !text.isEmpty() && currencyPattern != null) {
            Scanner scanner = new Scanner(text);
            scanner.useLocale(mDefaultLocale);

            // Only the first currency match in the text is looked up.
            String sign = scanner.findWithinHorizon(currencyPattern, 0);
            if (sign != null) {
                currency = (Currency) mCurrencies.findByCodeLowerCaseKeyPhrase(sign, Locale.US, true);
            }

            scanner.close();
        }

        return currency;
    }

    /**
     * Lowercases with the US locale before matching; right-side patterns are tried first, then
     * left-side ones.
     */
    public Currency parseCurrency(String text) {
        text = text.toLowerCase(mDefaultLocale);
        Currency currency = detectCurrency(mDatabaseHelper, text, mRightCurrenciesPattern);
        if (currency == null) {
            currency = detectCurrency(mDatabaseHelper, text, mLeftCurrenciesPattern);
        }

        return currency;
    }

    /**
     * True when largeValue exceeds smallValue by at most 50 thousandths and that excess, after
     * BZMath.roundResult with 1, is a whole number. For 100 and 101.5 the excess is about 15,
     * which passes; 100 and 106 give 60, which fails.
     */
    public static boolean isValueContainsComission(double smallValue, double largeValue) {

        boolean isCorrect = false;
        if (smallValue < largeValue) {
            double proportion = largeValue / smallValue;
            final double comission = BZMath.roundResult(proportion * 1000 - 1000, 1);

            isCorrect = comission <= 50 && comission == (int)comission;
        }

        return isCorrect;
    }

    /**
     * Read on each parseDouble call through correctNumericString; null restores the default of
     * accepting any separator.
     */
    public void setAllowedNumericSpaces(String allowedNumericSpaces) {
        mAllowedNumericSpaces = allowedNumericSpaces;
    }

}
