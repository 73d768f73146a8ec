/*
 * Calculator-style number input: tapping the view opens a bottom-sheet dialog with a 5×5 keypad,
 * an editable expression and a live result preview. Confirming the dialog evaluates the expression
 * and writes the value back into the view and its stored fields, then calls the ready listener.
 * Every key press goes through doOnNumericButtonClick, which edits mExpression around the cursor,
 * then reapplies highlight spans and recomputes the preview with evaluateExpression, a two-stack
 * operator-precedence evaluator. In range mode the text holds several parts joined by
 * EXPRESSION_DELIMITER, and each edit touches only the part under the cursor. initialize must run
 * before getContentView or evaluation, because it builds the formats, the token pattern and the
 * keypad labels.
 */
package bme.ui.spinner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.formats.csv.SimpleMoneyParser;
import bme.ui.chipgroup.NumericChip;
import bme.ui.spans.RoundedBackgroundSpan;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZTheme;
import bme.utils.math.BZDoubleRange;
import bme.utils.math.BZMath;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.ChipGroup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds its value in one of three forms: mDoubleValue, mIntegerValue or, in range mode, the list
 * mDoubleValues. Confirming the dialog updates mDoubleValues in range mode; otherwise it updates
 * whichever of mDoubleValue and mIntegerValue is already non-null, checked in that order.
 */
public class DecimalSpinner extends TextViewSpinner {    
	/**
	 * Separates range parts both in the expression and in the displayed text. It is also passed to
	 * String.split and Pattern.compile as a regular expression, so it must stay a character with
	 * no regex meaning.
	 */
	private static String EXPRESSION_DELIMITER = ",";
	
	/**
	 * Same character as OPERATOR_MINUS, so a sign typed with the plus-minus key and a subtraction
	 * are one symbol in the expression text.
	 */
	private static char NUMERIC_MINUS = '\u2212';
	private static char NUMERIC_ROUND = '~';
	private static CharSequence NUMERIC_MINUS_STRING = "\u2212";
	
	/**
	 * Key labels double as commands: doOnNumericButtonClick compares the tapped cell's text
	 * against these constants, so changing a label changes which branch runs.
	 */
	private static CharSequence NUMERIC_CLEAR = "\u0421";
	private static CharSequence NUMERIC_BACKSPACE = "\u2190";
	private static CharSequence NUMERIC_REMOVE_WHOLE = "CE";

	/**
	 * The caret labels are drawn with the icon font picked in getTypeface; the START and END
	 * variants include their spaces, and those spaces must match in getTypeface and in the
	 * dispatch.
	 */
	private static CharSequence NUMERIC_CARET_LEFT = "\uf0d9";
	private static CharSequence NUMERIC_CARET_RIGHT = "\uf0da";
	private static CharSequence NUMERIC_CARET_START = " \uf100 ";
	private static CharSequence NUMERIC_CARET_END = " \uf101 ";
	
	/**
	 * Not placed on the keypad by initializeDecimalItems, but still handled by
	 * doOnNumericButtonClick, where it closes the dialog.
	 */
	private static CharSequence NUMERIC_ENTER = "\u23ce";
	public static CharSequence NUMERIC_PLUSMINUS = "\u00B1";
	/**
	 * Used only as the long-tap label of the plus-minus key in range mode, where it flips the sign
	 * of every part at once.
	 */
	public static CharSequence NUMERIC_PLUSMINUS_RANGE = NUMERIC_PLUSMINUS + "\u2025";
	private static CharSequence NUMERIC_POINT = ".";
	
	/**
	 * Reassigned from mIntegerFormat each time initializeDecimalItems runs, so the values written
	 * last are shared by every instance; NUMERIC_TRIPLE_ZERO is never reassigned.
	 */
	private static CharSequence NUMERIC_POSITIVE_ZERO = "0";
	private static CharSequence NUMERIC_DOUBLE_ZERO = "00";
	private static CharSequence NUMERIC_TRIPLE_ZERO = "000";
	private static CharSequence NUMERIC_NEGATIVE_ZERO = NUMERIC_MINUS_STRING + "0";

	/**
	 * These characters must match mExpressionPattern, the operator pattern in
	 * applyExpressionSpans, the split classes in getNumberCount and getLastNumber, and the
	 * operatorGuide keys in evaluateExpression.
	 */
	private static CharSequence OPERATOR_PLUS = "+";
	private static CharSequence OPERATOR_MINUS = NUMERIC_MINUS_STRING;
	private static CharSequence OPERATOR_PERCENT = "%";
	private static CharSequence OPERATOR_EQUAL = "=";
	private static CharSequence OPERATOR_DIVIDE = "\u00F7";
	private static CharSequence OPERATOR_MULTIPLY = "\u00D7";
 	private static CharSequence OPERATOR_LEFTBRACE = "(";
	private static CharSequence OPERATOR_RIGHTBRACE = ")";
	
	/**
	 * OPERATOR_ROUND is the prefix written into the expression; OPERATOR_ROUND_TEXT is only the
	 * long-tap label of the point key that inserts or removes it.
	 */
	private static CharSequence OPERATOR_ROUND = "~";
	private static CharSequence OPERATOR_ROUND_TEXT = "5/4";

	/**
	 * Keypad labels in row-major order, read by getContentView as rows of five cells, so the list
	 * needs at least rows × columns entries.
	 */
	private ArrayList<CharSequence> mDecimalItems = new ArrayList<CharSequence>();
	/**
	 * Maps a key label to a second label shown in the same cell and sent on long press.
	 */
	private HashMap<CharSequence, CharSequence> mLongTapDecimalItems = new HashMap<CharSequence, CharSequence>();
	/**
	 * Range values, kept sorted by evaluateExpressions and by setRangeMode.
	 */
	private ArrayList<Double> mDoubleValues = new ArrayList<Double>();
	private Double mDoubleValue;
	private Integer mIntegerValue;
	private ArrayList<Double> mHints;
	private boolean mRangeMode;
	private DecimalFormat mDecimalFormat;
	private DecimalSpinnerListener mDecimalSpinnerListener;
	private DecimalSpinnerFocusListener mDecimalSpinnerFocusListener;
	private DecimalSpinnerHintsListener mDecimalSpinnerHintsListener;
	/**
	 * When true, each keypad cell vibrates for 25 ms on touch down.
	 */
	boolean mVibration;
	private TextWatcher mTextWatherListener;
	/**
	 * Null until the first dialog is built; previewResult does nothing until then.
	 */
	private TextView mCalculatorResultView;
	private View mContentView = null;
	/**
	 * Reset to false when a dialog opens; the first digit typed afterwards first resets the part
	 * at the cursor to zero, so typing replaces the starting value.
	 */
	private boolean mModified = false;
	private Typeface mMathTypeface;
	private DecimalFormat mIntegerFormat;
	private DecimalFormat mTwoDigitsIntegerFormat;
	private BaseBottomSheetDialog mDialog;
	
	private SimpleMoneyParser mSimpleMoneyParser;

	/**
	 * Compiled lazily in initialize; evaluateExpression passes it to Scanner.findWithinHorizon, so
	 * initialize must have run before any evaluation.
	 */
	private Pattern mExpressionPattern;
	private EditText mExpression;
	
	private PopupWindow mPopupWindow;
	private String mCaption;
	
	/**
	 * Created on first use; used only to read numbers pasted from the clipboard.
	 */
	private SimpleMoneyParser simpleMoneyParser() {
		if (mSimpleMoneyParser == null) {
			mSimpleMoneyParser = new SimpleMoneyParser(null, false, false, false);
		}
		return mSimpleMoneyParser;
	}

	public DecimalSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeListeners();
	}
	
	/**
	 * Display format: point as decimal separator, NUMERIC_MINUS as minus sign, a space between
	 * groups of three and up to 15 fraction digits, so 1234567.5 shows as "1 234 567.5". It also
	 * parses number tokens in evaluateExpression and getLastDouble.
	 */
	public static DecimalFormat getDecimalFormat() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(NUMERIC_POINT.charAt(0));
		symbols.setMinusSign(NUMERIC_MINUS_STRING.charAt(0));
		symbols.setGroupingSeparator(' ');
        
		return new DecimalFormat("###,###,###,###.###############", symbols);
	}

	/**
	 * Lazy, so setDouble and setRange can format text before any dialog has called initialize.
	 */
	private void initializeDecimalFormat() {
		if (mDecimalFormat == null) {
			mDecimalFormat = getDecimalFormat();
		}
	}
	
	/**
	 * Pattern "0" gives whole numbers with no grouping; it produces the digit key labels and the
	 * text written by setInteger.
	 */
	private void initializeIntegerFormat() {
		if (mIntegerFormat == null) {
			mIntegerFormat = new DecimalFormat("0");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	private void initialize() {
		if (mExpressionPattern == null) {
	        // Each match is one token: a run of digits, whitespace and points is a number, and
	        // every other alternative is a single operator or brace character; characters outside
	        // the pattern are skipped by the search.
	        mExpressionPattern = Pattern.compile("([\\d\\s\\.]+)|(\\+)|(\\-)|(\\u2212)|(%)|(\\u00F7)|(\\u00D7)|(\\()|(\\))|(~)");
			initializeIntegerFormat();
			mTwoDigitsIntegerFormat = new DecimalFormat("00");
			
			initializeDecimalFormat();
		}
		// Runs outside the guard, so the keypad is rebuilt on every call and the range-only
		// long-tap of the plus-minus key follows the current mRangeMode.
		initializeDecimalItems(mDecimalItems);
	}

	private String convertToString(int i, DecimalFormat decimalFormat) {
		return decimalFormat.format(i);
	}

	private String convertToString(int i) {
		return mIntegerFormat.format(i);
	}

	/**
	 * Both the list and the long-tap map are cleared first, so repeated calls leave exactly one
	 * keypad layout.
	 */
	private void initializeDecimalItems(ArrayList<CharSequence> decimalItems) {
		decimalItems.clear();
		mLongTapDecimalItems.clear();

		NUMERIC_POSITIVE_ZERO = convertToString(0);
		NUMERIC_NEGATIVE_ZERO = NUMERIC_MINUS_STRING.toString() + NUMERIC_POSITIVE_ZERO;
		NUMERIC_DOUBLE_ZERO = convertToString(0, mTwoDigitsIntegerFormat);
				
		// Rows of five: NUMERIC_CLEAR, both braces, percent, NUMERIC_BACKSPACE; 7 8 9, divide,
		// NUMERIC_CARET_LEFT; 4 5 6, multiply, NUMERIC_CARET_RIGHT; 1 2 3, minus, plus-minus; 0,
		// 00, point, plus, equals.
		decimalItems.add(NUMERIC_CLEAR);
		decimalItems.add(OPERATOR_LEFTBRACE);
		decimalItems.add(OPERATOR_RIGHTBRACE);
		decimalItems.add(OPERATOR_PERCENT);
		
		decimalItems.add(NUMERIC_BACKSPACE);
		mLongTapDecimalItems.put(NUMERIC_BACKSPACE, NUMERIC_REMOVE_WHOLE);
		decimalItems.add(convertToString(7));
		decimalItems.add(convertToString(8));
		decimalItems.add(convertToString(9));
		decimalItems.add(OPERATOR_DIVIDE);

		decimalItems.add(NUMERIC_CARET_LEFT);
		mLongTapDecimalItems.put(NUMERIC_CARET_LEFT, NUMERIC_CARET_START);
		decimalItems.add(convertToString(4));
		decimalItems.add(convertToString(5));
		decimalItems.add(convertToString(6));
		decimalItems.add(OPERATOR_MULTIPLY);

		decimalItems.add(NUMERIC_CARET_RIGHT);
		mLongTapDecimalItems.put(NUMERIC_CARET_RIGHT, NUMERIC_CARET_END);
		decimalItems.add(convertToString(1));
		decimalItems.add(convertToString(2));
		decimalItems.add(convertToString(3));
		decimalItems.add(OPERATOR_MINUS);

		decimalItems.add(NUMERIC_PLUSMINUS);
		if (mRangeMode) mLongTapDecimalItems.put(NUMERIC_PLUSMINUS, NUMERIC_PLUSMINUS_RANGE);
		decimalItems.add(NUMERIC_POSITIVE_ZERO);
		decimalItems.add(NUMERIC_DOUBLE_ZERO);
		decimalItems.add(NUMERIC_POINT);
		decimalItems.add(OPERATOR_PLUS);
		decimalItems.add(OPERATOR_EQUAL);

		// Long tap on the point toggles the rounding prefix; long tap on the double zero types
		// three zeros.
		mLongTapDecimalItems.put(NUMERIC_POINT, OPERATOR_ROUND_TEXT);
		mLongTapDecimalItems.put(NUMERIC_DOUBLE_ZERO, NUMERIC_TRIPLE_ZERO);
	}
	
	/**
	 * Cached after the first load; the icon font below is created again on every call.
	 */
	private Typeface getMathTypeface() {
		if (mMathTypeface == null) {
			mMathTypeface = BZAssetManager.createTypeface(getRootContext(), "fonts/DejaVuSans.ttf");
		}
		return mMathTypeface;
	}

	private Typeface getAwesomeTypeface() {
		return BZAssetManager.createTypeface(getRootContext(), "fonts/fontawesome-webfont.ttf");
	}

	/**
	 * Works on the part at the cursor in range mode, or on the whole text otherwise.
	 */
	private void insertExpressionOperator(String operator) {
		insertExpressionOperator(
				operator,
				mExpression.getSelectionEnd());
	}
	
	/**
	 * Wraps the part in braces as needed and puts the operator in front, so it applies to the
	 * whole compound part. Trace for "2+3": the brace counts are equal, so "(" goes to 0 and gives
	 * "(2+3"; the recount finds one "(" and no ")", so ")" is appended at end to give "(2+3)"; the
	 * operator then goes to start, giving "−(2+3)".
	 */
	private void insertExpressionOperator(String operator, int cursor) {
		Editable editable = mExpression.getText();
		int start, end;
		
		if (mRangeMode) {
			start = getExpressionStart(editable.toString(), cursor);
			end = getExpressionEnd(editable.toString(), cursor);
		}
		else {
			start = 0;
			end = editable.length();
		}
		
		int leftBraces = getSymbolCount(OPERATOR_LEFTBRACE, cursor);
		int rightBraces = getSymbolCount(OPERATOR_RIGHTBRACE, cursor);
		
		if (leftBraces == rightBraces) {
			editable.insert(start, String.valueOf(OPERATOR_LEFTBRACE.charAt(0)));
			end++;
		} else if (editable.charAt(start) == OPERATOR_LEFTBRACE.charAt(0) && leftBraces == rightBraces) {
		} else if (leftBraces != rightBraces) {
			if (leftBraces < rightBraces) {

				for (int i = 0; i <= (rightBraces - leftBraces); i++) {
					editable.insert(start, String.valueOf(OPERATOR_LEFTBRACE.charAt(0)));
					end++;
				}
			}
		}
		leftBraces = getSymbolCount(OPERATOR_LEFTBRACE, cursor);
		rightBraces = getSymbolCount(OPERATOR_RIGHTBRACE, cursor);
		// end was advanced for each inserted "(", so end-1 is still the last character of the
		// part.
		char lastChar = editable.charAt(end-1);
		
		// Close the expression unless it already ends with a balanced closing brace
		if (lastChar == OPERATOR_RIGHTBRACE.charAt(0) && leftBraces == rightBraces) {
		} else {
			if (leftBraces == rightBraces) {
				editable.insert(end, OPERATOR_RIGHTBRACE);
			} else if (leftBraces > rightBraces) {

				for (int i = 0; i < (leftBraces - rightBraces); i++) {
					
					editable.insert(end, OPERATOR_RIGHTBRACE);
				}
			}
		}

		editable.insert(start, operator);
		applyExpressionSpans();
		previewResult();
	}
	

	private void removeExpressionOperator(String operator) {
		removeExpressionOperator(
				operator,
				mExpression.getSelectionEnd());
	}
	
	/**
	 * Inverse of insertExpressionOperator. Trace for "−(2+3)": deleting the operator gives "(2+3)"
	 * and end becomes 5; the first character is "(" and the one at end-1 is ")", so the closing
	 * brace is deleted before the opening one, leaving "2+3". Deleting the later index first keeps
	 * the earlier index valid.
	 */
	private void removeExpressionOperator(String operator, int cursor) {
		Editable editable = mExpression.getText();
		int start;
		int end;
		
		if (mRangeMode) {
			start = getExpressionStart(editable.toString(), cursor);
			end = getExpressionEnd(editable.toString(), cursor);
		}
		else {
			start = 0;
			end = editable.length();
		}
		
		editable.delete(start, start + operator.length());

		end = end - operator.length();
		// Drop the enclosing braces that were added together with the operator
		if (editable.charAt(start) == '(' && editable.length() >= end && editable.charAt(end-1) == ')') {
			editable.delete(end-1, end);
			editable.delete(start, start+1);
		}
		
		applyExpressionSpans();
		previewResult();
	}
	
	private void removeSymbolAtExpressionStart() {
		removeSymbolAtExpressionStart(mExpression.getSelectionEnd());
	}

	/**
	 * Drops the first character of the part; used to remove a sign or rounding prefix from a part
	 * that holds a single number.
	 */
	private void removeSymbolAtExpressionStart(int cursor) {
		Editable editable = mExpression.getText();
		int start;
		
		if (mRangeMode) {
			start = getExpressionStart(editable.toString(), cursor);
		}
		else {
			start = 0;
		}
		
		editable.delete(start, start + 1);

		applyExpressionSpans();
		previewResult();
	}

	private void insertSymbolAtExpressionStart(char symbol) {
		insertSymbolAtExpressionStart(symbol, mExpression.getSelectionEnd());
	}

	/**
	 * Adds a prefix character at the part start without braces; used when the part holds at most
	 * one number.
	 */
	private void insertSymbolAtExpressionStart(char symbol, int cursor) {
		Editable editable = mExpression.getText();
		int start;
		
		if (mRangeMode) {
			start = getExpressionStart(editable.toString(), cursor);
		}
		else {
			start = 0;
		}
		
		editable.insert(start, String.valueOf(symbol));
		applyExpressionSpans();
		previewResult();
	}
	
	/**
	 * A negative selection end means the field has no cursor, so the symbol is appended instead.
	 */
	private void addExpressionSymbolAfterCursor(String symbol) {
		Editable editable = mExpression.getText();
		int cursor = mExpression.getSelectionEnd();
		
		if (cursor >= 0) {
			editable.insert(cursor, symbol);
		}
		else {
			editable.append(symbol);
		}
		applyExpressionSpans();
		previewResult();
	}

	/**
	 * Overwrites as many characters before the cursor as the symbol has, so an operator typed
	 * after another swaps it: "5+" then the multiply key gives "5×".
	 */
	private void replaceExpressionBeforeCursor(CharSequence symbol) {
		Editable editable = mExpression.getText();
		int cursor = mExpression.getSelectionEnd();
		
		if (cursor >= 0) {
			editable.replace(cursor - symbol.length(), cursor, symbol);
		}
		else {
			editable.insert(0, symbol);
		}
		applyExpressionSpans();
		previewResult();
	}

	/**
	 * Does nothing with the cursor at 0, so the caller need not check for an empty text before the
	 * cursor.
	 */
	private void deleteExpressionSymbolsBeforeCursor(int length) {
		Editable editable = mExpression.getText();
		int cursor = mExpression.getSelectionEnd();
		
		if (cursor > 0) {
			editable.delete(cursor - length, cursor);
			applyExpressionSpans();
			previewResult();
		}
	}
	
	private void setExpression(ArrayList<Double> values) {
		// The list holds every part, so it replaces the whole text, not only the part at the cursor.
		mExpression.getText().clear();
		setExpressionAtCursor(formatExpression(values));
	}

	/**
	 * Replaces only the part at the cursor, unlike the list overload above.
	 */
	private void setExpression(double value) {
		setExpressionAtCursor(formatExpression(value));
	}
	
	/**
	 * Returns the index just after the last delimiter before the cursor, or 0 if there is none.
	 * For "−5,10" with the cursor at 4 the delimiter is at 2, so the part starts at 3.
	 */
	private int getExpressionStart(String s, int cursor) {
		return s.substring(0, cursor).lastIndexOf(EXPRESSION_DELIMITER) + 1;
	}
	
	/**
	 * Returns the index of the next delimiter at or after the cursor, or the text length. For
	 * "−5,10" with the cursor at 1 the delimiter is at 2, so the first part spans 0 to 2.
	 */
	private int getExpressionEnd(String s, int cursor) {
		int index = s.substring(cursor, s.length()).indexOf(EXPRESSION_DELIMITER);
		
		return index < 0 ? s.length() : index + cursor;
	}
	
	/**
	 * In range mode both bounds get the same text, so the clear key gives "0,0" and the part count
	 * stays two.
	 */
	private void setAllExpressions(CharSequence expression) {
		Editable editable = mExpression.getText();

		editable.clear();
		editable.append(expression);
		if (mRangeMode) {
			editable.append(EXPRESSION_DELIMITER);
			editable.append(expression);
		}
		applyExpressionSpans();
		previewResult();
	}

	/**
	 * In range mode only the part under the cursor is replaced and the cursor is put just after
	 * it; otherwise the whole text is replaced and the cursor goes to the end.
	 */
	private void setExpressionAtCursor(CharSequence expression) {
		Editable editable = mExpression.getText();

		if (mRangeMode) {
			int cursor = mExpression.getSelectionEnd();
			int start = getExpressionStart(editable.toString(), cursor);
			int end = getExpressionEnd(editable.toString(), cursor);
			
			editable.replace(start, end, expression);
			mExpression.setSelection(start + expression.length());
		}
		else {
			editable.clear();
			editable.append(expression);
			mExpression.setSelection(mExpression.getText().length());
		}
		applyExpressionSpans();
		previewResult();
	}
	
	private String getExpression() {
		return mExpression.getText().toString();
	}
	
	private String getExpressionAtCursor() {
		return getExpressionAtCursor(mExpression.getSelectionEnd());
	}
	
	/**
	 * The cursor argument lets callers such as the plus-minus range branch inspect a part other
	 * than the one the selection is in.
	 */
	private String getExpressionAtCursor(int cursor) {
		
		if (mRangeMode) {
			String s = mExpression.getText().toString();
			int start = getExpressionStart(s, cursor);
			int end = getExpressionEnd(s, cursor);
			
			return s.substring(start, end);
		}
		else {
			return mExpression.getText().toString();
		}
	}

	/**
	 * Lets backspace step over a delimiter instead of deleting it, so a range keeps its number of
	 * parts.
	 */
	private boolean isExpressionDelimiterBeforeCursor() {
		Editable editable = mExpression.getText();
		int cursor = mExpression.getSelectionEnd();
		
		if (cursor > 0) {
			return editable.subSequence(cursor - 1, cursor).toString().equals(EXPRESSION_DELIMITER);
		}
		return false;
	}
	
	/**
	 * Returns the text from the part start up to the cursor, or "" when the field has no cursor.
	 */
	private String getExpressionBeforeCursor() {
		Editable editable = mExpression.getText();
		int cursor = mExpression.getSelectionEnd();
		
		if (cursor >= 0) {
			if (mRangeMode) {
				return editable.subSequence(getExpressionStart(editable.toString(), cursor), cursor).toString();
			}
			else {
				return editable.subSequence(0, cursor).toString();
			}
		}
		return "";
	}
	
	/**
	 * Writes the view's own text with the delimiter highlighted.
	 */
	private void setSpinnerText(ArrayList<Double> values) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(format(values));
		
		applyRangeSpans(stringBuilder);
		setText(stringBuilder);
	}

	private void setSpinnerText(double value) {
		setText(format(value));
	}

	/**
	 * Relies on the EditText's Editable being a SpannableStringBuilder. Existing rounded spans are
	 * removed first so repeated calls do not stack them; then operators, braces, digit-group
	 * markers and, in range mode, delimiters get fresh spans.
	 */
	private void applyExpressionSpans() {
		SpannableStringBuilder editable = (SpannableStringBuilder)mExpression.getText();
		
		RoundedBackgroundSpan []spans = editable.getSpans(0, editable.length(), RoundedBackgroundSpan.class);
		
		for (int i = 0; i < spans.length; i++) {
			editable.removeSpan(spans[i]);
		}
		Matcher matcherOp = Pattern.compile("[\\+\\-\\u2212%\\u00F7\\u00D7~]").matcher(editable);
		int matchStart;
		int matchEnd;
		
		while (matcherOp.find()) {
			matchStart = matcherOp.start();
			matchEnd = matcherOp.end();
			
			editable.setSpan(new RoundedBackgroundSpan(
					Color.WHITE,
					BZAppColors.CALCULATOR_OPERATOR_COLOR,
					8,
					8,
					0, 0
					),
					matchStart,
					matchEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		String patternBrace = "["+OPERATOR_LEFTBRACE+OPERATOR_RIGHTBRACE +"]";
		Matcher matcherBrace = Pattern.compile(patternBrace).matcher(editable);
		
		while (matcherBrace.find()) {
			matchStart = matcherBrace.start();
			matchEnd = matcherBrace.end();
			
			editable.setSpan(new RoundedBackgroundSpan(
					Color.WHITE,
					BZAppColors.CALCULATOR_OPERATOR_PLUSMINUS,
					2,
					2,
					0, 0
					),
					matchStart,
					matchEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		
		// Matches digit runs; a run that starts with a point is a fraction and is left unmarked.
		Matcher matcherNum = Pattern.compile("\\.?\\d+").matcher(editable);
		int digitCount;
		
		while (matcherNum.find()) {
			matchStart = matcherNum.start();
			matchEnd = matcherNum.end();
			
			// Mark the digit before every group of three, counting from the right of the integer part
			if ((matchEnd - matchStart) > 3 && editable.charAt(matchStart) != '.') {
				// For "1234567" the count reaches 4 at the digits "4" and "1", so those two are
				// marked, showing the groups as 1|234|567 without changing the text.
				digitCount = 0;
				for (int j = matchEnd - 1; j >= matchStart; j--) {
					if (++digitCount == 4) {
						editable.setSpan(new RoundedBackgroundSpan(
								Color.WHITE,
								BZAppColors.PRIMARY_TEXT_COLOR,
								0,
								8,
								0, 0
								),
								j,
								j+1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						digitCount = 1;
					}
				}
			}
		}
		if (mRangeMode) {
			applyRangeSpans(editable);
		}
	}
	
	/**
	 * Used on both the expression field and the plain view text, so both show the delimiter the
	 * same way.
	 */
	private void applyRangeSpans(SpannableStringBuilder stringBuilder) {
		Matcher matcherRange = Pattern.compile(EXPRESSION_DELIMITER).matcher(stringBuilder);
		while (matcherRange.find()) {
			int matchStart = matcherRange.start();
			int matchEnd = matcherRange.end();
			
			stringBuilder.setSpan(new RoundedBackgroundSpan(
					Color.WHITE,
					BZAppColors.PRIMARY_TEXT_COLOR,
					0,
					16,
					0, 0
					),
					matchStart,
					matchEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Colours each part by the sign of its value; each span runs from the previous end through the
	 * delimiter, and the last part, which has no delimiter after it, is coloured after the loop.
	 * For values [−5, 10] and text "−5,10", 0–3 gets the outcome colour and 3–5 the income colour;
	 * zero counts as income here.
	 */
	private void applyColorSpans(SpannableStringBuilder stringBuilder, ArrayList<Double> values) {
		Matcher matcherRange = Pattern.compile(",").matcher(stringBuilder);
		int start = 0;
		int end;
		int i = 0;
		while (matcherRange.find()) {
			end = matcherRange.end();
			int color;
				
			if (values.get(i++) < 0) {
				color = BZAppColors.OUTCOME_TEXT_COLOR;
			}
			else {
				color = BZAppColors.INCOME_TEXT_COLOR;
			}
			stringBuilder.setSpan(
					new ForegroundColorSpan(color),
					start,
					end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = end;
		}
		if (i < values.size()) {
			int color;
			end = stringBuilder.length();
			
			if (values.get(i) < 0) {
				color = BZAppColors.OUTCOME_TEXT_COLOR;
			}
			else {
				color = BZAppColors.INCOME_TEXT_COLOR;
			}

			stringBuilder.setSpan(
					new ForegroundColorSpan(color),
					start,
					end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Range mode evaluates every part and shows them sorted, so "10,−5" previews as "−5,10";
	 * single mode colours a zero result with the primary text colour instead.
	 */
	private void previewResult() {
		if (mCalculatorResultView != null) {

			if (mRangeMode) {

				ArrayList<Double> values = evaluateExpressions(getExpression());
				SpannableStringBuilder stringBuilder = new SpannableStringBuilder(format(values));
				
				applyRangeSpans(stringBuilder);
				applyColorSpans(stringBuilder, values);
				mCalculatorResultView.setText(stringBuilder);
			}
			else {

				double value = evaluateExpression(getExpression());
				mCalculatorResultView.setText(format(value));
				
				if (value > 0) {
					mCalculatorResultView.setTextColor(BZAppColors.INCOME_TEXT_COLOR);
				}
				else if (value < 0) {
					mCalculatorResultView.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);
				}
				else {
					mCalculatorResultView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
				}
				
			}
		}
	}

	/**
	 * No grouping spaces, so the output can be typed on and evaluated again by evaluateExpression.
	 */
	private String formatExpression(ArrayList<Double> from) {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (Iterator<Double> iterator = from.iterator(); iterator.hasNext();) {
			double value = iterator.next();
			
			if (stringBuilder.length() > 0) {
				stringBuilder.append(EXPRESSION_DELIMITER);
			}
			stringBuilder.append(formatExpression(value));
		}
		return stringBuilder.toString();
	}

	/**
	 * Same separators as getDecimalFormat but without grouping. Non-zero values pass through
	 * BZMath.roundToSignificantDigits with 10 before formatting; zero skips that call.
	 */
	private String formatExpression(double value) {
		DecimalFormat pretypeDecimalFormat;
		String pattern = "############.###############";

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(NUMERIC_POINT.charAt(0));
		symbols.setMinusSign(NUMERIC_MINUS_STRING.charAt(0));
		
		pretypeDecimalFormat = new DecimalFormat(pattern, symbols);
		
		if (value == 0) {
			return pretypeDecimalFormat.format(value);
		} else if (value == -0) {
			return pretypeDecimalFormat.format(value);
		}
		else {
			value = BZMath.roundToSignificantDigits(value, 10);
		}
		
		return pretypeDecimalFormat.format(value);
	}

	/**
	 * Display forms built on mDecimalFormat, which must already exist; setDouble, setRange and
	 * initialize create it.
	 */
	private String format(ArrayList<Double> from) {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (Iterator<Double> iterator = from.iterator(); iterator.hasNext();) {
			double value = iterator.next();
			
			if (stringBuilder.length() > 0) {
				stringBuilder.append(EXPRESSION_DELIMITER);
			}
			stringBuilder.append(format(value));
		}
		return stringBuilder.toString();
	}

	private String format(double value) {
		if (value == 0) {
			return mDecimalFormat.format(value);
		} else if (value == -0) {
			return mDecimalFormat.format(value);
		}
		else {
			value = BZMath.roundToSignificantDigits(value, 10);
		}
		
		return mDecimalFormat.format(value);
	}
	
	/**
	 * Copies only the result of the part at the cursor, formatted for display with grouping
	 * spaces; the raw part becomes the clip label and the result is also shown in a toast.
	 */
	protected void copyResultToClipboard() {
		final String text = format(evaluateExpression(getExpressionAtCursor()));
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getExpressionAtCursor(), text);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        
        Toast.makeText(getRootContext(), text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The clipboard text is read by SimpleMoneyParser, rewritten with formatExpression and
	 * inserted at the cursor. Nothing is inserted when the clipboard has no clip or no text.
	 */
	protected void pasteResultFromClipboard() {
		final CharSequence text;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            text = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
            
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getRootContext().getSystemService(Context.CLIPBOARD_SERVICE);
            text = clipboard.hasText() ? clipboard.getText() : null;
            
        }
        
        if (text != null) {
        	addExpressionSymbolAfterCursor(formatExpression(simpleMoneyParser().parseDouble(text.toString(), null)));
        }
	}
	
	/**
	 * Keeps every part non-empty after deletions: an empty part becomes "0" and a lone minus
	 * becomes "−0".
	 */
	private void setZeroTextForEmptyExpressionAtCursor() {
		String expressionAtCursor = getExpressionAtCursor();
		
		if (expressionAtCursor.isEmpty()) {
			setExpressionAtCursor(NUMERIC_POSITIVE_ZERO);
		}
		else if (expressionAtCursor.equals(NUMERIC_MINUS_STRING)) {
			setExpressionAtCursor(NUMERIC_NEGATIVE_ZERO);
		}
	}
	
	/**
	 * Each chip shows the display form but sends the expression form, so a hint of 1500 labelled
	 * "1 500" types "1500". The text enters doOnNumericButtonClick's digit branch, so on an
	 * unmodified "0" it replaces the zero.
	 */
	protected void setupHints(Context context, ChipGroup mHintsGroup, ArrayList<Double> hints) {
		mHintsGroup.removeAllViews();
		if (hints != null) {
			for (Iterator<Double> iterator = hints.iterator(); iterator.hasNext();) {
				final NumericChip chip = new NumericChip(context);
	    		
				Double hint = iterator.next();
				chip.setText(format(hint));
				chip.setValue(hint);
				chip.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String text = formatExpression(chip.getValue());

						doOnNumericButtonClick(text);
					}
				});
				
				mHintsGroup.addView(chip);
			}
		}

	}

	protected void doOnNumericButtonClick(TextView textView) {
		doOnNumericButtonClick(textView.getText().toString());
	}
	
	/**
	 * Dispatches on the label text; any string that matches no command is treated as digits to
	 * type.
	 */
	protected void doOnNumericButtonClick(String s) {
		String identifier = s;

		// Resets every part to zero; in range mode this gives "0,0".
		if (identifier.equals(NUMERIC_CLEAR)) {
			setAllExpressions(NUMERIC_POSITIVE_ZERO);
		}
		else if (identifier.equals(NUMERIC_CARET_LEFT)) {
			if (mExpression.getSelectionEnd() > 0) 
				mExpression.setSelection(mExpression.getSelectionEnd() - 1);
		}
		else if (identifier.equals(NUMERIC_CARET_RIGHT)) {
			if (mExpression.getSelectionEnd() < mExpression.length())
				mExpression.setSelection(mExpression.getSelectionEnd() + 1);
		}
		else if (identifier.equals(NUMERIC_CARET_START)) {
			mExpression.setSelection(0);
		}
		else if (identifier.equals(NUMERIC_CARET_END)) {
			mExpression.setSelection(mExpression.length());
		}
		else if (identifier.equals(NUMERIC_BACKSPACE)) {
			// Deletes one character inside the part; at the part start it only moves the cursor
			// over the delimiter, then refills an emptied part with zero.
			if (!getExpressionBeforeCursor().isEmpty()) { 
				deleteExpressionSymbolsBeforeCursor(1);
			}
			else if (isExpressionDelimiterBeforeCursor()) {
				mExpression.setSelection(mExpression.getSelectionEnd() - 1);
			}
			setZeroTextForEmptyExpressionAtCursor();
		}
		else if (identifier.equals(NUMERIC_REMOVE_WHOLE)) {
			// Removes the last number before the cursor, or, when the text there ends in
			// operators, the whole trailing operator run: "12+345" becomes "12+", then "12".
			String expression = getExpressionBeforeCursor();
			if (!expression.isEmpty()) { 
				String s2 = getLastNumber(expression, "", true);
				
				if (s2.isEmpty()) s2 = getLastOperator(expression, "");				
				if (!s2.isEmpty()) {
					deleteExpressionSymbolsBeforeCursor(s2.length());
				}
			}
			setZeroTextForEmptyExpressionAtCursor();
		}

		else if (identifier.equals(NUMERIC_ENTER)) {
			dismiss();
		}
		
		else if (identifier.equals(NUMERIC_PLUSMINUS)) {
			// One number toggles a leading minus ("5" to "−5"); several numbers wrap or unwrap the
			// part as "−(...)" so the sign applies to the whole part.
			String expressionAtCursor = getExpressionAtCursor();
			
			if (!expressionAtCursor.isEmpty()) {
				int numCount = getNumberCount(expressionAtCursor);
				char firstChar = expressionAtCursor.charAt(0);
				
				if (numCount <= 1) {
					if (firstChar == NUMERIC_MINUS) {
						removeSymbolAtExpressionStart();
					}
					else {
						insertSymbolAtExpressionStart(NUMERIC_MINUS);
					}
				}
				else if (numCount > 1) {
					if (expressionAtCursor.startsWith(NUMERIC_MINUS + "(")) {
						removeExpressionOperator(String.valueOf(NUMERIC_MINUS));
					}
					else {
						insertExpressionOperator(String.valueOf(NUMERIC_MINUS));
					}
				}
			}

		} 
		else if (identifier.equals(NUMERIC_PLUSMINUS_RANGE)) {
			// Visits every part from the start: cursor is placed inside each part and then jumps
			// just past the next delimiter; indexOf returns −1 after the last part, which ends the
			// loop. For "5,10" this gives "−5,10" and then "−5,−10".
			int cursor = 1;
			
			while (cursor < mExpression.length() && cursor > 0) {
				String expressionAtCursor = getExpressionAtCursor(cursor);
				
				if (!expressionAtCursor.isEmpty()) {
					int numCount = getNumberCount(expressionAtCursor);
					char firstChar = expressionAtCursor.charAt(0);
					
					if (numCount <= 1) {
						if (firstChar == NUMERIC_MINUS) {
							removeSymbolAtExpressionStart(cursor);
						}
						else {
							insertSymbolAtExpressionStart(NUMERIC_MINUS, cursor);
						}
					}
					else if (numCount > 1) {
						if (expressionAtCursor.startsWith(NUMERIC_MINUS + "(")) {
							removeExpressionOperator(String.valueOf(NUMERIC_MINUS), cursor);
						}
						else {
							insertExpressionOperator(String.valueOf(NUMERIC_MINUS), cursor);
						}
					}
				}

				// Searched again in the text just edited, so characters added to an earlier part
				// do not throw the cursor off.
				cursor = mExpression.getText().toString().indexOf( EXPRESSION_DELIMITER, cursor);
				if (cursor > 0) {
					cursor++;
				}
			}

		}
		else if (identifier.equals(OPERATOR_ROUND_TEXT)) {
			// Toggles the "~" prefix, wrapping the part in braces when it holds several numbers,
			// so the rounding covers the whole part.
			String expressionAtCursor = getExpressionAtCursor();
			
			if (!expressionAtCursor.isEmpty()) {
				int numCount = getNumberCount(expressionAtCursor);
				char firstChar = expressionAtCursor.charAt(0);
				
				if (firstChar == NUMERIC_ROUND) {
					if (numCount > 1) {
						removeExpressionOperator(String.valueOf(NUMERIC_ROUND));
					}
					else {
						removeSymbolAtExpressionStart();
					}
				}
				else {
					if (numCount > 1) {
						insertExpressionOperator(String.valueOf(NUMERIC_ROUND));
					}
					else {
						insertSymbolAtExpressionStart(NUMERIC_ROUND);
					}
				}
			}

		} 

		else if (identifier.equals(NUMERIC_POINT)) {
			// Adds "." only to a number that has none; after an operator it adds "0." ("5+"
			// becomes "5+0."), and a second point in "5.2" is ignored.
			String expression = getExpressionBeforeCursor();
			String lastNumber = getLastNumber(expression, "", true);
			
			if (lastNumber.contains(NUMERIC_POINT) || lastNumber.isEmpty()) {
				String lastOperator = getLastOperator(expression, "");

				if (!(lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE))) {
					addExpressionSymbolAfterCursor("0" + identifier);
				}
			}
			else {
				addExpressionSymbolAfterCursor(identifier);
			}
		}
		
		// An operator typed right after another operator replaces it, except a minus after "(",
		// which is added to start a negative operand
		else if (identifier.equals(OPERATOR_PLUS)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			// An empty last operator means the text ends with a number; after ")" a new operator
			// is added as well, otherwise it replaces the one before the cursor.
			if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE) ) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else {
				replaceExpressionBeforeCursor(identifier);
			}
		}
		else if (identifier.equals(OPERATOR_MINUS)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			// Also accepted right after "(", so "5×(" followed by minus gives "5×(−" for a
			// negative operand.
			if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE) || lastOperator.endsWith(OPERATOR_LEFTBRACE.toString()) ) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else {
				replaceExpressionBeforeCursor(identifier);
			}
		}
		else if (identifier.equals(OPERATOR_PERCENT)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE) ) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else {
				replaceExpressionBeforeCursor(identifier);
			}
		}
		else if (identifier.equals(OPERATOR_MULTIPLY)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE) ) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else {
				replaceExpressionBeforeCursor(identifier);
			}
		}
		else if (identifier.equals(OPERATOR_DIVIDE)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			if (lastOperator.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE) ) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else {
				replaceExpressionBeforeCursor(identifier);
			}
		}
		
		else if (identifier.equals(OPERATOR_LEFTBRACE)) {
			String expression = getExpressionBeforeCursor();
			String lastOperator = getLastOperator(expression, "");
			
			// When the last number is zero it is replaced, so the starting "0" becomes "(" and
			// "5+0" becomes "5+("; otherwise the brace is added unless the text ends with ")".
			if (getLastDouble(expression, -1) == 0) {
				if (!identifier.equals(NUMERIC_DOUBLE_ZERO)) {
					replaceExpressionBeforeCursor(identifier);
				}
			}
			else if (!lastOperator.contains(OPERATOR_RIGHTBRACE)) {
				addExpressionSymbolAfterCursor(identifier);
			}
		}
		else if (identifier.equals(OPERATOR_RIGHTBRACE)) {
			// Example: "(5+3" has one open brace and ends with a number, so ")" is added; "5+3"
			// has no open brace and the key does nothing.
			String expression = getExpressionBeforeCursor();
			String lastNumber = getLastNumber(expression, "", true);
			String lastOperator = getLastOperator(expression, "");
			
			// Close a brace only after a number or another closing brace, and only while one is open
			if ((!lastNumber.isEmpty() || lastOperator.contains(OPERATOR_RIGHTBRACE))	&& 
					(getSymbolCount(OPERATOR_LEFTBRACE)-1 >= getSymbolCount(OPERATOR_RIGHTBRACE))) {
				addExpressionSymbolAfterCursor(identifier);
			}
		}

		else if (identifier.equals(OPERATOR_EQUAL)) {
			// Replaces the text with its result; in range mode the whole text is replaced by the
			// sorted values.
			if (mRangeMode) {
				setExpression(evaluateExpressions(getExpression()));
			}
			else {
				setExpression(evaluateExpression(getExpression()));
			}
		}
		else {
			String expression = getExpressionBeforeCursor();
			
			// The first digit typed replaces the initial value
			if (!mModified) {
            	// A part that starts negative keeps its sign when reset, so an opening "−12"
            	// followed by 5 becomes "−0" and then "−5".
            	if (expression.startsWith(NUMERIC_MINUS_STRING.toString())) {
                	setExpressionAtCursor(NUMERIC_NEGATIVE_ZERO);
            	}
            	else {
                	setExpressionAtCursor(NUMERIC_POSITIVE_ZERO);
            	}
			}			
			// Read again because the reset above may have rewritten the part.
			expression = getExpressionBeforeCursor();
			String expressionAtCursor = getExpressionAtCursor();
			
			if (expression.isEmpty()) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else if (getLastNumber(expression, "", true).contains(NUMERIC_POINT)) {
				addExpressionSymbolAfterCursor(identifier);
			}
			else if (getLastDouble(expression, 0) == 0  && getLastDouble(expressionAtCursor, 0) == 0 &&
					getLastOperator(expression, "").isEmpty()) {
				// A leading zero is replaced by the typed digit
				if (!identifier.equals(NUMERIC_DOUBLE_ZERO)) {
					// The last character, the zero, is swapped for the typed text: "0" with 7
					// gives "7", and "−0" with 5 gives "−5"; the double-zero key leaves a lone
					// zero as is.
					setExpressionAtCursor( (!expression.isEmpty() ? expression.substring(0, expression.length() - 1) : expression) + identifier);
				}
			}
			else {
				// Any other case appends, so "7" followed by 8 gives "78".
				addExpressionSymbolAfterCursor(identifier);
			}
        }
		// Set after every key, including caret moves, so only the first key of a dialog can
		// trigger the reset in the digit branch.
		mModified = true;
	}
	
	private Typeface getTypeface(final CharSequence identifier) {
		return (identifier.equals(NUMERIC_CARET_LEFT) || identifier.equals(NUMERIC_CARET_RIGHT) ||
				identifier.equals(NUMERIC_CARET_START) || identifier.equals(NUMERIC_CARET_END)) ?
						getAwesomeTypeface() : getMathTypeface();
	}
	
	/**
	 * 0 means "keep the layout's colour"; callers skip setTextColor when they get it.
	 */
	private int getTextColor(final CharSequence identifier) {
		int textColor = 0;
		
		if (identifier.equals(NUMERIC_CLEAR) || identifier.equals(NUMERIC_BACKSPACE) || identifier.equals(NUMERIC_REMOVE_WHOLE)) {
			textColor = BZAppColors.CALCULATOR_ERASE;
		}
		else if (identifier.equals(OPERATOR_PLUS) || identifier.equals(OPERATOR_MINUS) || identifier.equals(OPERATOR_PERCENT) || identifier.equals(OPERATOR_MULTIPLY)
				|| identifier.equals(OPERATOR_DIVIDE) ) {
			textColor = BZAppColors.CALCULATOR_OPERATOR_COLOR;
		}
		else if (identifier.equals(OPERATOR_LEFTBRACE) || identifier.equals(OPERATOR_RIGHTBRACE)) {
			textColor = BZAppColors.CALCULATOR_OPERATOR_PLUSMINUS;
		}
		else if (identifier.equals(NUMERIC_PLUSMINUS)) {
			textColor = BZAppColors.CALCULATOR_OPERATOR_PLUSMINUS;
		}
		
		return textColor;
	}
	
	/**
	 * Inflates a new view on every call and replaces mExpression and mCalculatorResultView with
	 * its widgets, so every handler acts on the latest dialog.
	 */
	private View getContentView(int rowsCount, int columnsCount) {
		final Context context = getContext();
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mContentView = inflater.inflate(R.layout.popup_decimal, null);

        final IconTextView caption = (IconTextView) mContentView.findViewById(R.id.spinner_caption);
    	if (mCaption != null) {
    		caption.setText(mCaption);
    		caption.setVisibility(View.VISIBLE);
    	}
    	else {
    		caption.setVisibility(View.GONE);
    	}

		final ChipGroup mHintsGroup = (ChipGroup) mContentView.findViewById(R.id.calculator_hints);
		
		// The hints listener fills a fresh list before every dialog build; without a listener the
		// chip group is left as inflated.
		if (mDecimalSpinnerHintsListener != null) {
			ArrayList<Double> hints = new ArrayList<Double>();
			
			mDecimalSpinnerHintsListener.onPrepareHints(hints);
			setupHints(context, mHintsGroup, hints);
		}
		
	    mExpression = (EditText)mContentView.findViewById(R.id.editTextExpression);
	    
	    CharSequence value;
	    
	    // The starting text comes from the range list, then mDoubleValue, then mIntegerValue, and
	    // finally the view's current text.
	    if (mRangeMode) {
	    	value = formatExpression(mDoubleValues);
		}
	    else {
		    if (mDoubleValue != null) {
			    value = formatExpression(mDoubleValue);
		    }
		    else if (mIntegerValue != null) {
			    value = formatExpression(mIntegerValue);
		    }
		    else {
			    value = getText();
		    }
	    }
	    mExpression.setText(new SpannableString(value));
	    // Places the cursor at the end of the first part, which is the end of the text in single
	    // mode.
	    mExpression.setSelection(getExpressionEnd(mExpression.getText().toString(), 0));
	    
        applyExpressionSpans();

        // Keep the soft keyboard hidden, the calculator has its own keys
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	mExpression.setShowSoftInputOnFocus(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mExpression.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mExpression.setTextIsSelectable(true);
        } else {
        	mExpression.setRawInputType(InputType.TYPE_NULL);
        	mExpression.setFocusable(true);
        }
	    
	    mCalculatorResultView = (TextView)mContentView.findViewById(R.id.calculator_result);
	    
	    ImageButton bnCopyToClipboard = (ImageButton)mContentView.findViewById(R.id.bn_copy_to_clipboard);
	    BZTheme.setImage(bnCopyToClipboard, context, R.attr.ic_action_content_content_copy, R.drawable.ic_action_content_content_copy);
	    bnCopyToClipboard.setOnClickListener(new OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		copyResultToClipboard();
	    	}
	    });
	    
	    ImageButton bnPasteFromClipboard = (ImageButton)mContentView.findViewById(R.id.bn_paste_from_clipboard);
	    BZTheme.setImage(bnPasteFromClipboard, context, R.attr.ic_action_content_content_paste, R.drawable.ic_action_content_content_paste);
	    bnPasteFromClipboard.setOnClickListener(new OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		pasteResultFromClipboard();
	    	}
	    });

	    previewResult();

		TextView decimalItem;
		TextView decimalItemAddition;
		View cellView;
		CharSequence item;
		CharSequence longTapItem;
		Typeface typeface;

		final LinearLayout tableLayout = (LinearLayout) mContentView.findViewById(R.id.tableLayout);
		
		// Makes the keypad at least as wide as the screen.
		tableLayout.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		
		for (int i = 0; i < rowsCount; i++) {
			final LinearLayout rowItems = new LinearLayout(context);
			rowItems.setOrientation(LinearLayout.HORIZONTAL);
		    rowItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		    for(int j = 0; j < columnsCount; j++) {
		        // Index i × columnsCount + j reads the labels row by row, matching the order built
		        // in initializeDecimalItems.
		        item = mDecimalItems.get(i * columnsCount + j);
		        longTapItem = mLongTapDecimalItems.get(item);

		        typeface = getTypeface(item);

		        // Cells without a long-tap label use a single TextView; the others use a layout
		        // holding both labels.
		        if (longTapItem == null) {

		    		decimalItem = (TextView) inflater.inflate(R.layout.popup_decimal_cell, rowItems, false);

		    		// A cell with an empty label gets no handlers.
		    		if (item.length() > 0) {
		    			if (mVibration) {
		    				decimalItem.setOnTouchListener(new OnTouchListener() {

		    					@Override
		    					public boolean onTouch(View v, MotionEvent event) {
		    						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    							vibrate(25);
		    						}
		    						// Returning false lets the click listener still receive the
		    						// touch.
		    						return false;
		    					}
		    				});
		    			}
		    			decimalItem.setOnClickListener(new OnClickListener() {

		    				@Override
		    				public void onClick(View v) {
		    					doOnNumericButtonClick((TextView) v);
		    				}
		    			});
		    		}
		    		cellView = decimalItem;
		        }
		        else {
		        	cellView = inflater.inflate(R.layout.popup_decimal_cell_long_tap, rowItems, false);
		        	decimalItem = (TextView) cellView.findViewById(R.id.decimal_item);
		    		decimalItemAddition = (TextView) cellView.findViewById(R.id.decimal_item_long_tap);

		    		decimalItemAddition.setTypeface(typeface);
		    		decimalItemAddition.setText(longTapItem);
		    		
		    		int textColor = getTextColor(longTapItem);
		    		
		    		if (textColor != 0) {
		    			decimalItemAddition.setTextColor(textColor);
		    		}

		    		if (item != null && item.length() > 0) {
		    			if (mVibration) {
		    				cellView.setOnTouchListener(new OnTouchListener() {

		    					@Override
		    					public boolean onTouch(View v, MotionEvent event) {
		    						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    							vibrate(25);
		    						}
		    						return false;
		    					}
		    				});
		    			}
		    			// Both handlers read the label from the tapped view, so the text shown is
		    			// the command sent to doOnNumericButtonClick.
		    			cellView.setOnClickListener(new OnClickListener() {

		    				@Override
		    				public void onClick(View v) {
		    					TextView textView = (TextView) v.findViewById(R.id.decimal_item);
		    					doOnNumericButtonClick(textView);
		    				}
		    			});
		    		}
		    		cellView.setOnLongClickListener(new OnLongClickListener() {

		    			@Override
		    			public boolean onLongClick(View v) {
		    				TextView textView = (TextView) v.findViewById(R.id.decimal_item_long_tap);
		    				doOnNumericButtonClick(textView);
		    				// Returning true consumes the long press, so the normal click does not
		    				// fire as well.
		    				return true;
		    			}
		    		});
		        }

		        decimalItem.setTypeface(typeface);
		        decimalItem.setText(item);

		        int textColor = getTextColor(item);
		        
		        if (textColor != 0) {
		        	decimalItem.setTextColor(textColor);
		        }
		        
		        rowItems.addView(cellView);
		    }
		    tableLayout.addView(rowItems);
		}
		return mContentView;
	}


	/**
	 * Tapping the view hides the soft keyboard and then opens the calculator dialog.
	 */
	private void initializeListeners() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				hideKeyboard(getRootContext(), v);

				// The popup is shown at once only when the parent reports it has no focus
				if (mDecimalSpinnerFocusListener == null || mDecimalSpinnerFocusListener.hasParentFocus()) {
				    // The handler is created in the click callback on the UI thread, so showPopup
				    // runs there 500 ms later.
				    Handler h = new Handler();
				    h.postDelayed(new Runnable() {
				        public void run() {
				    		showPopup(v, 0, 0);
				        }
				    }, 500);
				}
				else {
					showPopup(v, 0, 0);
				}
			}
		});

	}
	
	/**
	 * Order matters: initialize builds the formats, pattern and keypad that getContentView and the
	 * preview use, and mModified is reset so the first digit replaces the starting value.
	 */
	private void showBottomDialog(View popup) {
			initialize();

            mModified = false;
            previewResult();
			View view = getContentView(5, 5);


			mDialog = new BaseBottomSheetDialog(getContext());
	        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					((BaseBottomSheetDialog)dialog).setState(BottomSheetBehavior.STATE_EXPANDED);
					if (mExpression != null) {
						mExpression.postDelayed(new Runnable() {
						    public void run() {
								mExpression.requestFocus();
						    }
						}, 100);
					}
				}
	        });
	        
	        final DecimalSpinner curSpinner = this;
		    mDialog.setOnButtonClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Evaluates the whole text, writes the normalised result back into the field
					// and the view, then stores it; range values come back sorted.
					if (mRangeMode) {
						ArrayList<Double> value = evaluateExpressions(getExpression());
						setExpression(value);
						setSpinnerText(value);

						mDoubleValues = value;
					}
					else {
						double value = evaluateExpression(getExpression());
						setExpression(value);
						String formatted = format(value);
						setText(formatted);
	
						// Only a field that is already set is updated; an integer value is
						// truncated by the cast, so 2.7 becomes 2.
						if (mDoubleValue != null) {
							mDoubleValue = value;
						}
						else if (mIntegerValue != null) {
							mIntegerValue = (int) value;
						}
					}
					
					if (mDecimalSpinnerListener != null) {
						mDecimalSpinnerListener.onReady(curSpinner);
					}
				}
			});

		    mDialog.setCancelable(true);
			mDialog.setContentView(view);
			mDialog.show();
	}

	private void showPopup(View popup, int x, int y) {
		showBottomDialog(popup);
	}

	public TextWatcher getTextWatherListener() {
		return mTextWatherListener;
	}

	public void setTextWatherListener(TextWatcher listener) {
		this.mTextWatherListener = listener;
	}

	public DecimalSpinnerListener getOnReadyListener() {
		return mDecimalSpinnerListener;
	}

	public void setOnReadyListener(DecimalSpinnerListener listener) {
		this.mDecimalSpinnerListener = listener;
	}
	

	public void setDecimalSpinnerFocusListener(DecimalSpinnerFocusListener listener) {
		this.mDecimalSpinnerFocusListener = listener;
	}

	public void setDecimalSpinnerHintsListener(DecimalSpinnerHintsListener listener) {
		this.mDecimalSpinnerHintsListener = listener;
	}

	/**
	 * Counts within the part at the cursor, or in the whole text, comparing one character at a
	 * time, so only single-character symbols can match: "(2+(3" has two "(".
	 */
	public int getSymbolCount(CharSequence symbol) {
		return getSymbolCount(symbol, mExpression.getSelectionEnd());
	}
	
	public int getSymbolCount(CharSequence symbol, int cursor) {
		int count = 0;
		String expressionAtCursor = getExpressionAtCursor(cursor);
		
		for (int i = 0; i < expressionAtCursor.length(); i++) {
			if (expressionAtCursor
					.substring(i, i+1)
					.equals(symbol)
					) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Splits on digits and points, keeping trailing empty pieces, and returns the last piece: the
	 * run of non-number characters after the last number. "12+(" gives "+(" and "12" gives "".
	 */
	public String getLastOperator(String expression, String broken) {
		String []elements = expression.split("[\\d\\.]", -1);
		
		return elements.length > 0 ? elements[elements.length-1] : broken;
	}

	/**
	 * Splits on operator and brace characters, including an ASCII hyphen, and counts the non-empty
	 * pieces: "−5" and "~7" count 1, "−(2+3)" counts 2.
	 */
	public int getNumberCount(String expression) {
		String []elements = expression.split("[\\"+OPERATOR_PLUS+NUMERIC_MINUS_STRING+OPERATOR_PERCENT+
				OPERATOR_DIVIDE+OPERATOR_MULTIPLY +
				OPERATOR_LEFTBRACE+OPERATOR_RIGHTBRACE+
				OPERATOR_ROUND+"\\-"+"]", -1);

		int count = 0;

		for (int i = 0; i < elements.length; i++) {
			if (!elements[i].isEmpty()) count++;
		}
		return count;
	}

	/**
	 * With allowBlanks the last piece is returned even if empty, so "5+" gives ""; without it
	 * empty pieces are skipped backwards, so "5+" gives "5" and "(3)" gives "3".
	 */
	public String getLastNumber(String expression, String broken, boolean allowBlanks) {
		String []elements = expression.split("["+OPERATOR_PLUS+NUMERIC_MINUS_STRING+OPERATOR_PERCENT+
				OPERATOR_DIVIDE+OPERATOR_MULTIPLY +
				OPERATOR_LEFTBRACE+OPERATOR_RIGHTBRACE+
				OPERATOR_ROUND+"\\-"+"]", -1);
		
		String result = broken;
		
		if (elements.length > 0) {
			int i = 1;
			String element;
			
			do {
				element = elements[elements.length - i];

				i++;
			}
			while (!allowBlanks && element.isEmpty() && i <= elements.length);

			result = element;
		}
		return result;

	}
	
	/**
	 * Stores lower then upper, writes the view text, and only then turns range mode on; the
	 * plus-minus range key appears after the next initialize.
	 */
	public void setRange(BZDoubleRange range) {
		
		mDoubleValues.clear();
		mDoubleValues.add(range.getLower());
		mDoubleValues.add(range.getUpper());
		initializeDecimalFormat();
		setSpinnerText(mDoubleValues);
		
		if (!mRangeMode) {
			mRangeMode = true;
		}
	}
	
	/**
	 * Two stored values take priority, and setRangeMode(false) does not clear them. Otherwise a
	 * single double becomes a range with 0 on the other side: 5 gives (0, 5) and −3 gives (−3, 0).
	 */
	public BZDoubleRange getRange() {
		if (mDoubleValues.size() > 1) {
			return new BZDoubleRange(mDoubleValues.get(0), mDoubleValues.get(1));
		}
		
		if (mDoubleValue != null) {
			if (mDoubleValue > 0) {
				return new BZDoubleRange(0, mDoubleValue);
			}
			else {
				return new BZDoubleRange(mDoubleValue, 0);
			}
		}
		
		return new BZDoubleRange(0, 0);
	}
	
	/**
	 * Unboxes mDoubleValue, so setDouble must have run first or a NullPointerException is thrown.
	 */
	public double getDouble() {
		return mDoubleValue;
	}

	/**
	 * Parses the last non-empty number before the text's end with the display format; returns
	 * broken when there is none and 0 when parsing fails. mDecimalFormat must already exist.
	 */
	public double getLastDouble(String expression, double broken) {
		String element = getLastNumber(expression, "", false);
		double result = broken;
		
		if (!element.isEmpty()) {
			try {
				result = mDecimalFormat.parse(element).doubleValue();
			} catch (ParseException e) {
				result = 0;
			}
		}

		return result;
	}

	public int getInteger() {
		// Unboxes mIntegerValue, so setInteger must have run first.
		return mIntegerValue;
	}
	
	/**
	 * Leaves range mode without clearing mDoubleValues.
	 */
	public void setDouble(double value) {
		initializeDecimalFormat();
		
		String formatted = format(value);
		
		setText(formatted);
		mDoubleValue = value;
		if (mRangeMode) {
			mRangeMode = false;
		}
	}

	public void setInteger(int value) {
		initializeIntegerFormat();
		
		String formatted = mIntegerFormat.format(value);		
		setText(formatted);
		mIntegerValue = value;
		if (mRangeMode) {
			mRangeMode = false;
		}
	}
	
	/**
	 * Lets malformed input evaluate instead of throwing: an operand missing from the stack counts
	 * as defaultValue.
	 */
	private double popFromStack(Stack<Double> stack, double defaultValue) {
		return stack.size() > 0 ? stack.pop() : defaultValue;
	}
	
	/**
	 * String.split drops trailing empty strings, so "5," yields one value; results are sorted
	 * ascending, so "10,−5" gives [−5, 10].
	 */
	public ArrayList<Double> evaluateExpressions(String expression) {
		ArrayList<Double> resultDoubles = new ArrayList<Double>();
		String []expressions = expression.split(EXPRESSION_DELIMITER);
		
		for (int i = 0; i < expressions.length; i++) {
			double evaluateExpression = evaluateExpression(expressions[i]);
			resultDoubles.add(evaluateExpression);
		}
		
		Collections.sort(resultDoubles);
		
		return resultDoubles;
	}
	
	public double evaluateExpression(String control) {
		// Maps operator symbols to their precedence.
		TreeMap<String, Integer> operatorGuide = new TreeMap<String, Integer>();
		
		// Minus ranks above plus, so in "1+2−3+4" the subtraction resolves first: 2−3 = −1, then
		// 1+(−1) = 0, then 0+4 = 4.
		operatorGuide.put("(", 0);
		operatorGuide.put(")", 0);
		operatorGuide.put(OPERATOR_ROUND.toString(), 1);
		operatorGuide.put(OPERATOR_PLUS.toString(), 3);
		operatorGuide.put(OPERATOR_MINUS.toString(), 4);
		operatorGuide.put(OPERATOR_MULTIPLY.toString(), 5);
		operatorGuide.put(OPERATOR_DIVIDE.toString(), 5);
		operatorGuide.put(OPERATOR_PERCENT.toString(), 6);

		// Set up two stacks: one for operators and one for operands.
		Stack<String> op_stack = new Stack<String>();
		Stack<Double> operand_stack = new Stack<Double>();
		
		// Horizon 0 lets each search scan the whole remaining input, so each pass returns the next
		// token and null once none is left.
		Scanner in = new Scanner(control);
		in.useLocale(Locale.US);
		        String token;
		        String previousToken = null;

		        tokens:
		        do {
		            token = in.findWithinHorizon(mExpressionPattern, 0);
		            if (token == null) break;
		            // A minus right after "(" gets a 0 left operand inside the brace, as a leading
		            // minus does, so "5×(−2)" gives −10.
		            if (token.equals(OPERATOR_MINUS.toString()) && "(".equals(previousToken)) operand_stack.push(0.0);
		            previousToken = token;

		            // If the symbol just read is an operator, resolve all outstanding
		            // operations that bind at least as tightly as this operator does.
		            if (operatorGuide.containsKey(token)) {
		                // "(" never pops and is simply pushed. ")" has precedence 0, so it pops
		                // every pending operator down to the nearest "(", and the labelled
		                // continue then drops both braces without pushing ")".
		                while (!op_stack.isEmpty() && !token.equals("(")
		                        && operatorGuide.get(token) <= operatorGuide.get(op_stack.peek())) {

		                    String operator = op_stack.pop();

		                    // A left parenthesis closes the group - the symbol just read
		                    // is thrown away together with it.
		                    if ( operator.equals("(") ) {
		                        continue tokens;

		                    // Otherwise, we'll resolve the expression.
		                    } else {
		        				// A missing left operand becomes 0: "−5+3" pops the minus with
		        				// only 5 on the stack, giving 0−5 = −5, and then −5+3 = −2.
		        				double lastOperand = popFromStack(operand_stack, 0);
		        				
		                        operand_stack.push(
		                        		evaluateOperator(operator,
		                        				 popFromStack(operand_stack, 0),
		                        				lastOperand));
		                    }
		                }

		                // After that, add the operator just read to op_stack.
		                op_stack.push(token);

		            // If the symbol read is not an operator, it must be an operand.
		            // Record it as a double.
		            } else {
		            	double value = 0;
		        		try {
		        			// A token that fails to parse becomes 0.
		        			value = mDecimalFormat.parse(token).doubleValue();
		        		} catch (ParseException e) {
		        		}
		                operand_stack.push(value);
		            }
		        } while (token != null);

		        // Resolve any outstanding operations.
		        if (operand_stack.size() > 1) {
		        	// The remaining operators are applied from the top of the stacks, so later
		        	// operators resolve first.
		        	while (!op_stack.isEmpty()) {
		        		String operator = op_stack.pop();
		        		
		        		double lastOperand = popFromStack(operand_stack, 0);
		        		double firstOperand = popFromStack(operand_stack, 0);
		        		
		        		// The base of a percentage stays on the stack
		        		if (operator.equals(OPERATOR_PERCENT.toString())) {
		        			operand_stack.push(firstOperand);
		        		}
		        		// For "200+10%" the percent pops 10 and 200, pushes 200 back and then 20,
		        		// and the pending plus gives 200+20 = 220.
		        		operand_stack.push(
		        				evaluateOperator(operator,
		        						firstOperand,
		        						lastOperand));
		        	}
	        	} else if (operand_stack.size() == 1) {
		        	// With a single operand the pending operators act as prefixes: "−(2+3)" leaves
		        	// 5 and a minus, giving −5.
		        	while (!op_stack.isEmpty()) {
		        		String operator = op_stack.pop();
		        		
		        		double lastOperand = popFromStack(operand_stack, 0);

		        		operand_stack.push(evaluateOperator(operator, lastOperand));
		        	}
	        	}
		        
		        in.close();
		        
		        // An empty or unrecognised expression yields 0.
		        if (operand_stack.isEmpty()) {
		        	return 0;
		        }
		        else {
		            return operand_stack.pop();
		        }
	}
	
	/**
	 * Percent takes the right operand as a share of the left; rounding adds both operands before
	 * rounding; any other operator gives 0. Division by zero follows double arithmetic and gives
	 * an infinity or NaN.
	 */
	private double evaluateOperator(String operator, double leftOperand, double rightOperand) {
		double result = 0;
		
		if (operator.equals(OPERATOR_PLUS.toString())) {
			result = leftOperand + rightOperand;
		} else if (operator.equals(OPERATOR_MINUS.toString())) {
			result = leftOperand - rightOperand;
        } else if (operator.equals(OPERATOR_DIVIDE.toString())) {
        	result = leftOperand / rightOperand;
        } else if (operator.equals(OPERATOR_MULTIPLY.toString())) {
        	result = leftOperand * rightOperand;
        } else if (operator.equals(OPERATOR_PERCENT.toString())) {
        	result = leftOperand * rightOperand / 100;
        } else if (operator.equals(OPERATOR_ROUND.toString())) {
        	result = Math.round(leftOperand+rightOperand);
        }
		
		return result;
	}

	/**
	 * Prefix form: plus keeps the value, minus negates it and rounding uses Math.round, so 2.5
	 * gives 3 and −2.5 gives −2; other operators give 0.
	 */
	private double evaluateOperator(String operator, double value) {
		double result = 0;
		
		if (operator.equals(OPERATOR_PLUS.toString())) {
			result = value;
		} else if (operator.equals(OPERATOR_MINUS.toString())) {
			result = -value;
        } else if (operator.equals(OPERATOR_ROUND.toString())) {
        	result = Math.round(value);
        }
		
		return result;
	}

	public boolean getVibration() {
		return mVibration;
	}

	public void setVibration(boolean value) {
		mVibration = value;
	}

	/**
	 * Uses the single-argument vibrate, deprecated on newer Android; the app needs the VIBRATE
	 * permission for it to take effect.
	 */
	@SuppressWarnings("deprecation")
	private void vibrate(int milliseconds) {
        Vibrator v = (Vibrator) getRootContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
			v.vibrate(milliseconds);
        }
	}

	/**
	 * Closes whichever of the popup or the dialog is set, checking the popup first.
	 */
	private void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		else if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	/**
	 * Entering range mode pairs the current single value with 0 and sorts them, so 5 gives [0, 5]
	 * and −3 gives [−3, 0]; this requires mDoubleValue to be set. Leaving takes the lower bound as
	 * the single value.
	 */
	public void setRangeMode(boolean rangeMode) {
		
		if (mRangeMode != rangeMode) {
			if (rangeMode) {
				mDoubleValues.clear();
				mDoubleValues.add(mDoubleValue);
				mDoubleValues.add(0.0);
				Collections.sort(mDoubleValues);
				setSpinnerText(mDoubleValues);
			}
			else {
				if (mDoubleValues.size() > 0) {
					mDoubleValue = mDoubleValues.get(0);
				}
				setSpinnerText(mDoubleValue);
			}
		}
		
		mRangeMode = rangeMode;
	}
	
	public boolean getRangetMode() {
		return mRangeMode;
	}
	
    /**
     * Decides whether the dialog opens after a 500 ms delay (true) or at once (false).
     */
    public interface DecimalSpinnerFocusListener {
        boolean hasParentFocus();
    }
    
    /**
     * Fills the list with values shown as quick-entry chips each time a dialog is built.
     */
    public interface DecimalSpinnerHintsListener {
        void onPrepareHints(ArrayList<Double> hints);
    }

    /**
     * Called after the dialog's confirm button has stored the evaluated value.
     */
    public interface DecimalSpinnerListener {
        void onReady(DecimalSpinner spinner);
    }

	
}
