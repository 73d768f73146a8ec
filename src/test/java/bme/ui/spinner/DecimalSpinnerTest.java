/*
 * Drives the DecimalSpinner calculator dialog through its on-screen keys, not by typing into the
 * expression field, then checks both the expression text and the value the spinner keeps. One test
 * covers a range, whose parts are shown comma-separated with a typographic minus; the other covers
 * a negative operand inside braces.
 */
package bme.ui.spinner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import biz.velrilix.budgetlib.R;

import bme.utils.math.BZDoubleRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DecimalSpinnerTest {

    /**
     * Finds a calculator key by its exact label and skips EditText, because the expression field
     * may show the same text; when the label view has no click listener, its parent is taken as
     * the key.
     */
    private static View key(View view, String label) {
        if (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())) {
            return view.hasOnClickListeners() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A range filter's calculator: "=" turns the parts into their sorted values and OK keeps them. */
    @Test
    public void rangeEqualsReplacesEveryPart() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DecimalSpinner spinner = new DecimalSpinner(activity, null);
        // The reversed range (10, -5) is shown as given, unsorted, so the first assertion sees
        // "10,−5" with U+2212 as the minus sign.
        spinner.setRange(new BZDoubleRange(10, -5));
        spinner.performClick();
        // idleFor moves the looper clock forward, so a delayed opening of the calculator dialog
        // has run before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog calculator = ShadowDialog.getLatestDialog();
        EditText expression = calculator.findViewById(R.id.editTextExpression);
        assertEquals("10,\u22125", expression.getText().toString());

        // "=" must sort the parts, putting −5 before 10.
        key(calculator.findViewById(R.id.tableLayout), "=").performClick();
        assertEquals("\u22125,10", expression.getText().toString());

        // Only the confirm action writes back to the spinner; the lower bound, the upper bound and
        // the shown text then all take the sorted order.
        calculator.findViewById(R.id.dialog_action).performClick();
        assertEquals(-5, spinner.getRange().getLower(), 0);
        assertEquals(10, spinner.getRange().getUpper(), 0);
        assertEquals("\u22125,10", spinner.getText().toString());
    }

    /** A minus typed after "(" starts a negative operand inside the brace. */
    @Test
    public void minusAfterLeftBraceKeepsBrace() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DecimalSpinner spinner = new DecimalSpinner(activity, null);
        spinner.setDouble(0);
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog calculator = ShadowDialog.getLatestDialog();
        EditText expression = calculator.findViewById(R.id.editTextExpression);

        // Keys are pressed in this order; the minus right after the left brace must start a
        // negative operand, not be dropped or replace the brace.
        for (String label : new String[] {"5", "\u00D7", "(", "\u2212", "2", ")"}) {
            key(calculator.findViewById(R.id.tableLayout), label).performClick();
        }
        assertEquals("5\u00D7(\u22122)", expression.getText().toString());
        // evaluateExpression reads the same symbols the display uses: 5 × (−2) = −10.
        assertEquals(-10, spinner.evaluateExpression(expression.getText().toString()), 0);
    }
}
