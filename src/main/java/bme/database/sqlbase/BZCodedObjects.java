/*
 * Keeps a list of records that each carry a name and a code, and builds the SQL to create and read
 * their table with id, name and code columns. Codes drive lookups: exact or whole-word matches,
 * comma-joined codes of checked items, and alternation regexes built from every code.
 * getMatchedByCode scores every object whose code pattern matches a text and returns the best one.
 * It also records the candidates and the choice in a ParserEvent. The code column name is only set
 * once setTableName has run.
 */
package bme.database.sqlbase;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCodedObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.virtualparserevents.ParserEvent;
import bme.database.virtualparserevents.ParserEvents;
import bme.utils.strings.BZRegExp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BZCodedObjects extends BZNamedObjects {
    public BZCodedObjects() {
        super();
    }

    public BZCodedObjects(String tableName) {
        super(tableName);
    }

    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZCodedObjectIndexes();
    }

    private String mCodeFieldName;

    @Override
    public String getCreateTableQuery() {
        // Column order here matches the SELECT in getSelectQuery: id, name, code.
        String fieldTypeAutoInc = mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
        String fieldTypeName = getNameFieldName() + " VARCHAR(150) NOT NULL";
        String fieldTypeCode = mCodeFieldName + " VARCHAR(50) NOT NULL ";
        String query = "CREATE TABLE `" + mTableName + "`" +
                "(" + fieldTypeAutoInc + ", " + fieldTypeName + ", " + fieldTypeCode + " )";
        return query;
    }

    @Override
    protected void setTableName(String tableName) {
        super.setTableName(tableName);
        // The code column name is derived from the table name, so table "Accounts" gives
        // "Accounts_Code".
        mCodeFieldName = tableName.concat("_Code");
    }

    @Override
    protected String getSelectQuery(DatabaseHelper helper, BZEditable editable, String queryPart, String whereClausePart) {
        String query = "SELECT " + mIdFieldName + ", " + getNameFieldName() + ", " + mCodeFieldName + " FROM " + mTableName;
        // A null or empty filter yields an unfiltered query; rows always come back sorted by name.
        if (whereClausePart != null && !whereClausePart.isEmpty())
            query += " WHERE " + whereClausePart;
        query += " ORDER BY " + getNameFieldName();
        return query;
    }

    public String getCodeFieldName() {
        return mCodeFieldName;
    }

    /**
     * Joins one regex alternative per code with "|", appended after initialContent. If
     * initialContent is non-empty, the first item is also preceded by "|". Items that come out
     * empty are skipped.
     */
    public String getGroupedForRegexpCodes(String initialContent,
                                           Boolean addParenthesesesToItems,
                                           String delimiterRegex, boolean wholeWords) {
        StringBuilder str = new StringBuilder();
        str.append(initialContent);
        for (BZObject object : mObjects) {
            String code = ((BZCodedObject) object).getCode();
            String item = addParenthesesesToItems ?
                    object.getGroupedForRegexpItem(code, delimiterRegex, wholeWords, false) :
                    "(" + BZRegExp.preparePattern(code) + ")";
            if (!item.isEmpty()) {
                if (str.length() > 0)
                    str.append("|");
                str.append(item);
            }
        }
        return str.toString();
    }

    /**
     * Returns the first object, in list order, whose lower-cased code contains the phrase as a
     * whole word, or null for a null or empty phrase or no hit.
     */
    public BZCodedObject findByCodeLowerCaseKeyPhrase(String name, Locale locale, boolean phraseIsLowerCase) {
        if (name != null && !name.isEmpty()) {
            String regExp;
            if (phraseIsLowerCase)
                regExp = ".*" + BZRegExp.addBoundaries(BZRegExp.preparePattern(name), "\\b", "\\b").toString() + ".*";
            else
                regExp = ".*\\b" + BZRegExp.escapePattern(name.toLowerCase(locale)) + "\\b.*" ;
            for(int i=0; i<getCount(); i++) {
                BZCodedObject object = (BZCodedObject) getObject(i);
                String code = object.getCode().toLowerCase(locale);
                // Empty codes are skipped so they never match.
                if (!code.isEmpty() && code.matches(regExp)) {
                    return object;
                }
            }
        }
        return null;
    }

    public BZObject getMatchedByCode(String text, String delimiterRegex, boolean wholeWords, ParserEvents parserEvents) {
        return getMatchedByCode(text, delimiterRegex, wholeWords, parserEvents, null);
    }

    /**
     * Matching works in two passes. A whole-text pattern decides whether an object qualifies, and
     * a grouped pattern run with find() measures how much of the text it covers. The listener,
     * when given, may replace each object's score.
     */
    public BZObject getMatchedByCode(String text, String delimiterRegex, boolean wholeWords, ParserEvents parserEvents, MatcherListener matcherListener) {
        ParserEvent parserEvent = ParserEvents.instaniateParserEvent(parserEvents, getTitleId());
        HashMap<BZObject, Double> objects = new HashMap<BZObject, Double>();

        for (BZObject object : mObjects) {
            BZCodedObject codedObject = (BZCodedObject) object;
            String code = codedObject.getCode();
            String patternString = object.getGroupedForRegexpItem(code, delimiterRegex, wholeWords, true);
            if (!patternString.isEmpty()) {
                boolean objectMatchesPattern;
                try {
                    // A pattern that throws, for example because it is malformed, counts as no
                    // match instead of aborting the scan.
                    objectMatchesPattern = text.matches(patternString);
                } catch (Exception e) {
                    e.printStackTrace();
                    objectMatchesPattern = false;
                }
                if (objectMatchesPattern) {
                    // Relevance: word count of the longest match (plus its length / 1000),
                    // with a tiny bonus for every matched group
                    double maxRelevance = 0;
                    double relevance = 0;
                    StringBuilder str = new StringBuilder();
                    String patternPairsString = object.getGroupedForRegexpItem(code, delimiterRegex, wholeWords, false);
                    Pattern pattern = Pattern.compile(patternPairsString);
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        for (int i = 1; i <= matcher.groupCount(); i++) {
                            if (matcher.group(i) != null) {
                                relevance++;
                                String matched = matcher.group(i);
                                String[] words = matched.split("\\s+");
                                if (words != null) {
                                    double wordsRelevance = words.length;
                                    if (maxRelevance < wordsRelevance)
                                        maxRelevance = wordsRelevance + (double)matched.length() / 1000.0;
                                }
                                if (matched != null && !matched.isEmpty()) {
                                    if (str.length() > 0)
                                        str.append(", ");
                                    str.append(matched);
                                }
                            }
                        }
                    }
                    // Worked example: if the longest group was "red apple" (2 words, 9 chars) and
                    // 3 groups matched in total, the score is 2.009 + 0.00003 = 2.00903.
                    double objectRelevance = maxRelevance + relevance / 100000.0;
                    if (matcherListener != null)
                        objectRelevance = matcherListener.getRelevance(object, objectRelevance);
                    objects.put(object, objectRelevance);
                    // The matched fragments are joined with ", " and logged as this object's
                    // candidate text.
                    ParserEvent.addItem(parserEvent, str.toString(), codedObject);
                }
            }
        }
        double relevance = 0.0;
        BZObject selectedItem = null;
        // Only scores above zero can be selected. Equal scores are decided by HashMap iteration
        // order, which is unspecified.
        for (Map.Entry<BZObject, Double> entry : objects.entrySet()) {
            if (entry.getValue() > relevance) {
                selectedItem = entry.getKey();
                relevance = entry.getValue();
            }
        }
        ParserEvent.setSelectedObject(parserEvent, selectedItem);
        ParserEvents.addEvent(parserEvents, parserEvent);
        return selectedItem;
    }

    public BZCodedObject getObjectByCode(String code) {
        for (BZObject object : mObjects) {
            BZCodedObject codedObject = (BZCodedObject) object;
            // The comparison is exact and case-sensitive, and the first equal code wins.
            if (codedObject.getCode().equals(code))
                return codedObject;
        }
        return null;
    }

    /**
     * Yields an empty string when nothing is checked. For example, two checked items with codes
     * "A" and "B" give "A,B".
     */
    public String getCheckedCodes() {
        StringBuilder codes = new StringBuilder();
        for (BZObject item : mObjects) {
            if (item.getChecked()) {
                if (codes.length() > 0)
                    codes.append(",");
                BZCodedObject codedObject = (BZCodedObject) item;
                codes.append(codedObject.getCode());
            }
        }
        return codes.toString();
    }

    /**
     * The value returned from getRelevance replaces the computed score for that object, so the
     * listener can boost or suppress candidates.
     */
    public interface MatcherListener {
        double getRelevance(BZObject codedObject, double matcherRelevance);
    }
}
