package bme.utils.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class BZRegExpTest {

    @Test
    public void preparedWordsMatchLiterallyWithAnySpacing() {
        assertEquals("a\\.b\\(1\\)\\*", BZRegExp.escapePattern("a.b(1)*"));
        String pattern = BZRegExp.preparePattern("card  pay.");
        assertEquals("card\\s+pay\\.", pattern);
        assertTrue("card\npay.".matches(pattern));
        assertFalse("cardXpay.".matches(pattern));
        // a space used as a digit group separator still splits
        assertEquals(2, "1 234".split(BZRegExp.preparePattern(" ")).length);
    }

    @Test
    public void boundariesAreAddedOnlyNextToWordCharacters() {
        assertEquals("\\bsalary\\b", BZRegExp.addBoundaries("salary", "\\b", "\\b"));
        // "р." ends with an escaped dot: a right \b would need a letter after the dot
        String rub = BZRegExp.addBoundaries(BZRegExp.preparePattern("р."), "\\b", "\\b");
        assertEquals("\\bр\\.", rub);
        assertTrue(BZRegExp.compilePattern(rub, null, false).matcher("100 р. 00").find());
        assertEquals("\\$", BZRegExp.addBoundaries("\\$", "\\b", "\\b"));
        assertEquals("(-?\\b(\\d+))", BZRegExp.addLeftBoundaryAfter("(-?(\\d+))", "\\b", "-?"));
        assertEquals("\\bx", BZRegExp.addLeftBoundaryAfter("x", "\\b", "-?"));
    }

    @Test
    public void compiledPatternsTreatCyrillicAsWordsAndBadOnesGiveNull() {
        Pattern pattern = BZRegExp.compilePattern("\\bоплата\\b", null, false);
        assertTrue(pattern.matcher("оплата товара").find());
        assertFalse(pattern.matcher("предоплата").find());
        assertNull(BZRegExp.compilePattern("(unclosed", null, false));
    }

    @Test
    public void textContainsWholeWordsOnly() {
        assertTrue(BZRegExp.textContainsWord("Accounts,Transactions", "Transactions"));
        assertFalse(BZRegExp.textContainsWord("Accounts,TransactionDetails", "Transactions"));
        assertFalse(BZRegExp.textContainsWord("Accounts", "Account"));
    }

    @Test
    public void dateFormatsBecomeDigitPatternsGuardedAgainstLongerNumbers() {
        String pattern = BZRegExp.dateFormatToPattern("dd.MM.yy HH:mm");
        assertEquals("(?<!\\d)\\d{2}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}(?!\\d)", pattern);
        assertTrue(Pattern.compile(pattern).matcher("on 05.01.20 10:30 paid").find());
        // the year 2020 must not pass for yy
        assertFalse(Pattern.compile(BZRegExp.dateFormatToPattern("dd.MM.yy")).matcher("05.01.2020").find());
        assertTrue(Pattern.compile(BZRegExp.dateFormatToPattern("d.M.yyyy")).matcher("5.1.2020").find());
    }
}
