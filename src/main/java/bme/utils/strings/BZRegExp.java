package bme.utils.strings;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Builders for the regular expressions made from user words (SMS tunes, codes, keywords).
 */
public class BZRegExp {

    private static final String META_CHARACTERS = "\\^$.|?*+()[]{}";

    /**
     * Escapes every regex metacharacter with a backslash, so the text matches literally: "a.b(1)"
     * gives "a\.b\(1\)".
     */
    public static String escapePattern(String text) {
        StringBuilder result = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (META_CHARACTERS.indexOf(c) >= 0) result.append('\\');
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Turns a user word, phrase or separator into a literal pattern: metacharacters are escaped
     * and every run of whitespace matches any run of whitespace, so "card  payment" also finds
     * "card\npayment" and a space separator " " splits at "\s+".
     */
    public static String preparePattern(String text) {
        StringBuilder result = new StringBuilder(text.length() + 8);
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
                result.append("\\s+");
            } else {
                result.append(escapePattern(String.valueOf(text.charAt(i))));
                i++;
            }
        }
        return result.toString();
    }

    /**
     * Wraps a prepared pattern in boundaries. A boundary is added only next to a word character:
     * \b before or after a symbol such as "." or "$" would demand a letter beside it and make the
     * word unmatchable.
     */
    public static String addBoundaries(String pattern, String leftBoundary, String rightBoundary) {
        if (pattern == null || pattern.isEmpty()) return pattern;
        StringBuilder result = new StringBuilder();
        if (leftBoundary != null && isWordCharacter(pattern.charAt(0))) result.append(leftBoundary);
        result.append(pattern);
        if (rightBoundary != null && endsWithWordCharacter(pattern)) result.append(rightBoundary);
        return result.toString();
    }

    /**
     * Puts the boundary right after the first occurrence of prefix, e.g. "(-?(\d+))" with "\b"
     * after "-?" gives "(-?\b(\d+))", so an optional sign may precede the word boundary. Without
     * the prefix the boundary goes in front.
     */
    public static String addLeftBoundaryAfter(String pattern, String boundary, String prefix) {
        int index = pattern.indexOf(prefix);
        if (index < 0) return boundary + pattern;
        int end = index + prefix.length();
        return pattern.substring(0, end) + boundary + pattern.substring(end);
    }

    /**
     * Compiles with Unicode character classes, so \b and \w treat Cyrillic and other letters as
     * word characters, as Android's regex engine does. A bad pattern gives null; the error is
     * written to the events log when useEventsLog is set and a helper is given. An empty pattern
     * (no words given) also gives null, so it matches nothing rather than every text.
     */
    public static Pattern compilePattern(String pattern, DatabaseHelper databaseHelper, boolean useEventsLog) {
        if (pattern == null || pattern.isEmpty()) return null;
        try {
            return Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS);
        } catch (PatternSyntaxException e) {
            if (useEventsLog && databaseHelper != null) {
                Event.write(databaseHelper, e);
            } else {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * True when the text holds the word as a whole word, e.g. "Accounts,Transactions" holds
     * "Accounts" but not "Account".
     */
    public static boolean textContainsWord(String text, String word) {
        if (text == null || word == null || word.isEmpty()) return false;
        return Pattern.compile("(?<![\\w])" + Pattern.quote(word) + "(?![\\w])", Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(text).find();
    }

    /**
     * True for a number that reads as an amount, with a sign or a fraction: "-3", "12.50" / "12,50".
     * Plain digits such as a card number "5678" are not.
     */
    public static boolean isNumerical(String text) {
        return text != null && text.trim().matches("[-+]\\d+([.,]\\d+)?|[-+]?\\d*[.,]\\d+");
    }

    /**
     * Converts a SimpleDateFormat pattern to a regex that finds such a date in text: "dd.MM.yyyy"
     * gives (?<!\d)\d{2}\.\d{2}\.\d{4}(?!\d). A single numeric letter allows one or two digits, a
     * repeated one exactly that many; quoted text and other characters match literally. The digit
     * guards keep "dd.MM.yy" from matching the first part of "05.01.2020".
     */
    public static String dateFormatToPattern(String dateFormat) {
        StringBuilder result = new StringBuilder("(?<!\\d)");
        int i = 0;
        while (i < dateFormat.length()) {
            char c = dateFormat.charAt(i);
            if (c == '\'') {
                int end = dateFormat.indexOf('\'', i + 1);
                if (end < 0) end = dateFormat.length();
                String quoted = dateFormat.substring(i + 1, end);
                result.append(quoted.isEmpty() ? "'" : escapePattern(quoted));
                i = end + 1;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int count = 1;
                while (i + count < dateFormat.length() && dateFormat.charAt(i + count) == c) count++;
                if ("yMdHhKkmsS".indexOf(c) >= 0 && !(c == 'M' && count > 2)) {
                    result.append(count == 1 ? "\\d{1,2}" : "\\d{" + count + "}");
                } else {
                    result.append("\\p{L}+\\.?");
                }
                i += count;
            } else {
                result.append(escapePattern(String.valueOf(c)));
                i++;
            }
        }
        return result.append("(?!\\d)").toString();
    }

    private static boolean isWordCharacter(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean endsWithWordCharacter(String pattern) {
        int last = pattern.length() - 1;
        // an escaped last character ("\.") is a literal symbol, never a word character
        int backslashes = 0;
        while (last - backslashes > 0 && pattern.charAt(last - backslashes - 1) == '\\') backslashes++;
        return backslashes % 2 == 0 && isWordCharacter(pattern.charAt(last));
    }
}
