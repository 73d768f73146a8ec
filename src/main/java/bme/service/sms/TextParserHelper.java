/*
 * Builds regular-expression text and compiled patterns from lists of codes. getPattern splits a
 * delimited string into codes and joins each processed code as a parenthesised alternative. The
 * other two methods load coded objects from the database under a non-empty-code filter. The second
 * of them also compiles the objects' grouped codes into a Pattern.
 */
package bme.service.sms;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.utils.strings.BZRegExp;

import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class TextParserHelper
{
    public static String getPattern(String text, String delimiters,
                                    boolean matchEntireWordAtStartOfString,
                                    boolean matchEntireWordAtEndOfString,
                                    Locale locale) {
        StringBuilder result = new StringBuilder();

        // Null or empty text yields an empty string, not a pattern that matches everything.
        if (text != null && !text.isEmpty()) {
            String hardBoundary = "\\b";

            String wholeWordStart = matchEntireWordAtStartOfString ? hardBoundary : "";
            String wholeWordEnd = matchEntireWordAtEndOfString ? hardBoundary : "";

            Scanner codeScanner = new Scanner(text.toLowerCase(locale));
            // Scanner's locale affects only number parsing; next() splits purely on the delimiter.
            codeScanner.useLocale(Locale.US);
            // delimiters is itself a regex; with none given, "ATM; Cash ,," gives two groups built
            // from "atm" and "cash", joined by "|", because blank pieces are skipped.
            String regex = delimiters.isEmpty() ? "[,;]" : delimiters;
            codeScanner.useDelimiter(regex);
            while (codeScanner.hasNext()) {
                String codeStr = codeScanner.next().trim();
                if (!codeStr.isEmpty()) {
                    if (result.length() > 0) {
                        result.append("|");
                    }
                    codeStr = BZRegExp.preparePattern(codeStr);
                    result.append("(");
                    result.append(BZRegExp.addBoundaries(codeStr, wholeWordStart, wholeWordEnd));
                    result.append(")");
                }
            }
            codeScanner.close();
        }

        return result.toString();
    }

    public static void prepareCodedObjects(DatabaseHelper dbh, BZCodedObjects codedObjects, boolean includeEmptyCodes)
    {
        // True filters on the alias, the table name and "_Code <> ''"; false passes an empty
        // selection.
        String selection = includeEmptyCodes ? codedObjects.getAlias("") + "." + codedObjects.getTableName() + "_Code <> ''" : "";
        codedObjects.getSimpleObjects(dbh, selection);
    }



    public static Pattern prepareCodedObjectSearchPattern(DatabaseHelper dbh, BZCodedObjects codedObjects, boolean compileFlag)
    {
        String selection = codedObjects.getAlias("") + "." + codedObjects.getTableName() + "_Code <> ''";
        codedObjects.getSimpleObjects(dbh, selection);

        Pattern result = null;
        String patternStr = codedObjects.getGroupedForRegexpCodes("", true, "[,;]", true);
        // Returns null when no object has a code, so callers must handle a null Pattern.
        if (!patternStr.isEmpty()) {
            result = BZRegExp.compilePattern(patternStr, dbh, compileFlag);
        }

        return result;
    }


}
