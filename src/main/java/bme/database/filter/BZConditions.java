/*
 * Builds pieces of SQL WHERE clauses from operator strings and turns those operators into display
 * text and back. The constants are the operator texts; getShortPresentation and getPresentation
 * map them to a symbol or a localized resource string, and getCondition reverses the latter.
 * addCaseInsensitiveCondition assembles a bracketed group of terms from the quote and surround
 * helpers and the case variants of getCaseInsensitiveOptions, joining them with OR or AND
 * according to isPositive. getOpposite pairs operators with their counterparts, and no method
 * keeps state.
 */
package bme.database.filter;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.Locale;

public class BZConditions {

	/**
	 * Each value is both the operator text written into SQL between field and value and the key
	 * every method below compares against, so changing one changes the generated SQL and every
	 * mapping.
	 */
	public static String EQUAL = "=";
	public static String NOT_EQUAL = "<>";
	public static String GREATER = ">";
	public static String GREATER_OR_EQUAL = ">=";
	public static String LESS = "<";
	public static String LESS_OR_EQUAL = "<=";
	// The leading space tells the absolute-value comparisons apart from the plain ones
	public static String ABS_GREATER = " >";
	public static String ABS_GREATER_OR_EQUAL = " >=";
	public static String ABS_LESS = " <";
	public static String ABS_LESS_OR_EQUAL = " <=";
	public static String LIKE = "LIKE";
	public static String NOT_LIKE = "NOT LIKE";
	public static String IN = "IN";
	public static String NOT_IN = "NOT IN";
	public static String BETWEEN = "BETWEEN";
	public static String NOT_BETWEEN = "NOT BETWEEN";

	/**
	 * Maps an operator to a compact symbol; the four absolute-value operators get symbols distinct
	 * from the plain comparisons, and BETWEEN and NOT_BETWEEN get bracket pairs facing opposite
	 * ways. A null argument throws because equals is called on it.
	 */
	public static String getShortPresentation (String condition) {
		
		String presentation;
		
		if (condition.equals(EQUAL)) {
			presentation = "=";
			
		} else if (condition.equals(NOT_EQUAL)) {
			presentation = "\u2260";
		
		} else if (condition.equals(GREATER)) {
			presentation = ">";
			
		} else if (condition.equals(GREATER_OR_EQUAL)) {
			presentation = "\u2265";

		} else if (condition.equals(LESS)) {
			presentation = "<";
			
		} else if (condition.equals(LESS_OR_EQUAL)) {
			presentation = "\u2264";

		} else if (condition.equals(ABS_GREATER)) {
			presentation = "\u227b";
			
		} else if (condition.equals(ABS_GREATER_OR_EQUAL)) {
			presentation = "\u227d";

		} else if (condition.equals(ABS_LESS)) {
			presentation = "\u227a";
			
		} else if (condition.equals(ABS_LESS_OR_EQUAL)) {
			presentation = "\u227c";

		} else if (condition.equals(LIKE)) {
			presentation = "\u2248";
			
		} else if (condition.equals(NOT_LIKE)) {
			presentation = "\u2249";

		} else if (condition.equals(IN)) {
			presentation = "\u2286";
			
		} else if (condition.equals(NOT_IN)) {
			presentation = "\u2288";

		} else if (condition.equals(BETWEEN)) {
			presentation = "[\u2025]";
			
		} else if (condition.equals(NOT_BETWEEN)) {
			presentation = "]\u2025[";

		} else {
			// Text that matches no constant is shown as it is, so an unlisted operator still
			// displays.
			presentation = condition;
		}
		
		return presentation;	
	}

	/**
	 * Same branches as getShortPresentation, but each result is a localized resource string read
	 * through the Context; getCondition undoes this mapping.
	 */
	public static String getPresentation (Context context, String condition) {
		
		String presentation;
		
		if (condition.equals(EQUAL)) {
			presentation = context.getString(R.string.sql_condition_equal);
			
		} else if (condition.equals(NOT_EQUAL)) {
			presentation = context.getString(R.string.sql_condition_not_equal);
		
		} else if (condition.equals(GREATER)) {
			presentation = context.getString(R.string.sql_condition_greater);
			
		} else if (condition.equals(GREATER_OR_EQUAL)) {
			presentation = context.getString(R.string.sql_condition_greater_or_equal);

		} else if (condition.equals(LESS)) {
			presentation = context.getString(R.string.sql_condition_less);
			
		} else if (condition.equals(LESS_OR_EQUAL)) {
			presentation = context.getString(R.string.sql_condition_less_or_equal);

		} else if (condition.equals(ABS_GREATER)) {
			presentation = context.getString(R.string.sql_condition_abs_greater);
			
		} else if (condition.equals(ABS_GREATER_OR_EQUAL)) {
			presentation = context.getString(R.string.sql_condition_abs_greater_or_equal);

		} else if (condition.equals(ABS_LESS)) {
			presentation = context.getString(R.string.sql_condition_abs_less);
			
		} else if (condition.equals(ABS_LESS_OR_EQUAL)) {
			presentation = context.getString(R.string.sql_condition_abs_less_or_equal);

		} else if (condition.equals(LIKE)) {
			presentation = context.getString(R.string.sql_condition_like);
			
		} else if (condition.equals(NOT_LIKE)) {
			presentation = context.getString(R.string.sql_condition_not_like);

		} else if (condition.equals(IN)) {
			presentation = context.getString(R.string.sql_condition_in);
			
		} else if (condition.equals(NOT_IN)) {
			presentation = context.getString(R.string.sql_condition_not_in);

		} else if (condition.equals(BETWEEN)) {
			presentation = context.getString(R.string.sql_condition_between);
			
		} else if (condition.equals(NOT_BETWEEN)) {
			presentation = context.getString(R.string.sql_condition_not_between);

		} else {
			// Unknown operators pass through unchanged, keeping the round trip with getCondition
			// intact for them too.
			presentation = condition;
		}
		
		return presentation;	
	}

	/**
	 * Compares the text with each resource string in turn. Matches are exact, so branch order
	 * matters only if two resource strings are identical, and then the earlier branch wins. For
	 * every listed operator c, getCondition(context, getPresentation(context, c)) returns c as
	 * long as the resource strings all differ.
	 */
	public static String getCondition (Context context, String presentation) {
		
		String condition;
		
		if (presentation.equals(context.getString(R.string.sql_condition_equal))) {
			condition = EQUAL;

		} else if (presentation.equals(context.getString(R.string.sql_condition_not_equal))) {
			condition = NOT_EQUAL;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_greater_or_equal))) {
			condition = GREATER_OR_EQUAL;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_less_or_equal))) {
			condition = LESS_OR_EQUAL;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_greater))) {
			condition = GREATER;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_less))) {
			condition = LESS;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_abs_greater_or_equal))) {
			condition = ABS_GREATER_OR_EQUAL;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_abs_less_or_equal))) {
			condition = ABS_LESS_OR_EQUAL;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_abs_greater))) {
			condition = ABS_GREATER;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_abs_less))) {
			condition = ABS_LESS;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_like))) {
			condition = LIKE;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_not_like))) {
			condition = NOT_LIKE;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_in))) {
			condition = IN;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_not_in))) {
			condition = NOT_IN;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_between))) {
			condition = BETWEEN;
			
		} else if (presentation.equals(context.getString(R.string.sql_condition_not_between))) {
			condition = NOT_BETWEEN;
			
		} else {
			// Text matching no resource string is returned as the condition itself.
			condition = presentation;
		}
		
		return condition;	
	}

	/**
	 * Chooses the quote written on both sides of the value: a double quote by default, and nothing
	 * for IN and NOT_IN, whose value is bracketed by getConditionsFirstSurround instead.
	 * GREATER_OR_EQUAL and LESS_OR_EQUAL also get no quote, while GREATER and LESS do.
	 */
	public static String getConditionsQuote (String condition) {
		String result = "\"";
		if (condition.equals(IN)
				|| condition.equals(NOT_IN)
				|| condition.equals(GREATER_OR_EQUAL)
				|| condition.equals(LESS_OR_EQUAL)) {
			result = "";
		}
		return result;
	}

	/**
	 * Returns the text placed between the opening quote and the value: abs( for the absolute-value
	 * operators, % for LIKE and NOT_LIKE so the value may match anywhere in the field, ( for IN
	 * and NOT_IN, otherwise nothing. getConditionsLastSurround must give the matching closer for
	 * the same operator.
	 */
	public static String getConditionsFirstSurround (String condition) {
		String result = "";
		if (condition.equals(ABS_GREATER_OR_EQUAL)
				|| condition.equals(ABS_LESS_OR_EQUAL)
				|| condition.equals(ABS_GREATER)
				|| condition.equals(ABS_LESS)) {
			result = "abs" + "(";
		} else if (condition.equals(LIKE)
				|| condition.equals(NOT_LIKE)) {
			result = "%";
		} else if (condition.equals(IN)
				|| condition.equals(NOT_IN)) {
			result = "(";
		}
		return result;
	}

	/**
	 * Closes what getConditionsFirstSurround opened: ) for the absolute-value and IN operators, %
	 * for the LIKE pair, nothing for the rest.
	 */
	public static String getConditionsLastSurround (String condition) {
		String result = "";
		if (condition.equals(ABS_GREATER_OR_EQUAL)
				|| condition.equals(ABS_LESS_OR_EQUAL)
				|| condition.equals(ABS_GREATER)
				|| condition.equals(ABS_LESS)) {
			result = ")";
		} else if (condition.equals(LIKE)
				|| condition.equals(NOT_LIKE)) {
			result = "%";
		} else if (condition.equals(IN)
				|| condition.equals(NOT_IN)) {
			result = ")";
		}
		return result;
	}

	/**
	 * Wraps the field in abs( only for the four absolute-value operators, so the comparison runs
	 * on the column's magnitude.
	 */
	public static String getFieldsFirstSurround (String condition) {
		String result = "";
		if (condition.equals(ABS_GREATER_OR_EQUAL)
				|| condition.equals(ABS_LESS_OR_EQUAL)
				|| condition.equals(ABS_GREATER)
				|| condition.equals(ABS_LESS)) {
			result = "abs" + "(";
		}
		return result;
	}

	/**
	 * Closing half of getFieldsFirstSurround; both test the same operator list, so brackets always
	 * balance.
	 */
	public static String getFieldsLastSurround (String condition) {
		String result = "";
		if (condition.equals(ABS_GREATER_OR_EQUAL)
				|| condition.equals(ABS_LESS_OR_EQUAL)
				|| condition.equals(ABS_GREATER)
				|| condition.equals(ABS_LESS)) {
			result = ")";
		}
		return result;
	}

	/**
	 * Doubles double quotes, the quote getConditionsQuote puts around the value, so the text
	 * cannot end the quoted SQL literal early; a single quote stays as typed. Null input throws.
	 */
	private static String escapeQuotesInConstraint(String constraint) {
		if (constraint.length() > 0) {
			return constraint.replace("\"", "\"\"");
		} else {
			return constraint;
		}
	}

	/**
	 * Returns the casing variants that addCaseInsensitiveCondition tests, or null when the
	 * constraint is empty. Case is mapped with Locale.US, so results do not shift with the device
	 * locale.
	 */
	public static String [] getCaseInsensitiveOptions(String constraint) {
		constraint = escapeQuotesInConstraint(constraint);
		// Length is taken after escaping, so a lone double quote counts as two characters and
		// yields four variants.
		int length = constraint.length();
		String [] options = null;
		if (length > 0) {
			// One character has only two casings; longer text adds two variants that change only
			// the first character. For "aB" the result is "AB", "ab", "AB", "aB", with duplicates
			// kept.
			options = new String [length > 1 ? 4 : 2];
			options [0] = constraint.toUpperCase(Locale.US);
			options [1] = constraint.toLowerCase(Locale.US);
			if (length > 1) {
				options [2] = constraint.substring(0, 1).toUpperCase(Locale.US).concat(constraint.substring(1, length));
				options [3] = constraint.substring(0, 1).toLowerCase(Locale.US).concat(constraint.substring(1, length));
			}
		}
		return options;
	}

	/**
	 * Appends one bracketed group testing fieldName against every case variant of constraint,
	 * joined to any text already in query by joinHow; an empty constraint leaves query untouched.
	 * For query a = 1, joinHow AND, EQUAL, constraint x, empty tableName and field name, the
	 * result is a = 1 AND (name = "X" OR name = "x").
	 */
	public static void addCaseInsensitiveCondition (StringBuilder query, String constraint, String condition, String tableName, String fieldName, String joinHow) {
		String [] options = getCaseInsensitiveOptions(constraint);
		if (options != null) {
			// Only a non-empty query gets the joiner, so the first group starts the clause without
			// a dangling AND or OR.
			if (query.length() > 0) {
				query.append(" ");
				query.append(joinHow);
				query.append(" ");
			}
			query.append("(");
			int index = 0;
			for (String option : options) {
				// The first variant gets no joiner, so the group never opens with OR or AND.
				if (index > 0) {
					// Positive operators (EQUAL, IN, LIKE) join the variants with OR; every other
					// operator, NOT LIKE included, requires all of them. For "ab", LIKE, table "t" and field "name":
					// (t.name LIKE "%AB%" OR t.name LIKE "%ab%" OR t.name LIKE "%Ab%" OR t.name
					// LIKE "%ab%").
					if (isPositive(condition)) {
						query.append(" OR ");

					} else {
						query.append(" AND ");
					}
				}
				query.append(getFieldsFirstSurround(condition));
				// An empty tableName leaves the field unqualified; a null one throws.
				if (!tableName.isEmpty()) {
					query.append(tableName);
					query.append(".");
				}
				query.append(fieldName);
				query.append(getFieldsLastSurround(condition));
				query.append(" ");
				query.append(condition);
				query.append(" ");
				// Appends quote, opener, value, closer, quote in that order; for IN with the value
				// 1,2 there is no quote, giving name IN (1,2).
				query.append(getConditionsQuote(condition));
				query.append(getConditionsFirstSurround(condition));
				query.append(option);
				query.append(getConditionsLastSurround(condition));
				query.append(getConditionsQuote(condition));
				index++;
			}
			query.append(")");
		}
	}

	/**
	 * True only for EQUAL, IN and LIKE; comparing from the constant's side makes a null condition
	 * return false instead of throwing.
	 */
	public static boolean isPositive(String condition) {
		return BZConditions.EQUAL.equals(condition) ||
				BZConditions.IN.equals(condition) ||
				BZConditions.LIKE.equals(condition);
	}

	/**
	 * Comparisons swap direction and keep strictness: GREATER gives LESS and GREATER_OR_EQUAL
	 * gives LESS_OR_EQUAL, with the absolute-value forms paired the same way; EQUAL, IN and LIKE
	 * trade places with their NOT forms. Applying it twice gives back each mapped operator.
	 */
	public static String getOpposite(String condition) {
		if (BZConditions.EQUAL.equals(condition)) {
			return BZConditions.NOT_EQUAL;

		} else if (BZConditions.NOT_EQUAL.equals(condition)) {
			return BZConditions.EQUAL;

		} else if (BZConditions.IN.equals(condition)) {
			return BZConditions.NOT_IN;

		} else if (BZConditions.NOT_IN.equals(condition)) {
			return BZConditions.IN;

		} else if (BZConditions.LIKE.equals(condition)) {
			return BZConditions.NOT_LIKE;

		} else if (BZConditions.NOT_LIKE.equals(condition)) {
			return BZConditions.LIKE;

		} else if (BZConditions.GREATER.equals(condition)) {
			return BZConditions.LESS;

		} else if (BZConditions.LESS.equals(condition)) {
			return BZConditions.GREATER;

		} else if (BZConditions.GREATER_OR_EQUAL.equals(condition)) {
			return BZConditions.LESS_OR_EQUAL;

		} else if (BZConditions.LESS_OR_EQUAL.equals(condition)) {
			return BZConditions.GREATER_OR_EQUAL;

		} else if (BZConditions.ABS_GREATER.equals(condition)) {
			return BZConditions.ABS_LESS;

		} else if (BZConditions.ABS_LESS.equals(condition)) {
			return BZConditions.ABS_GREATER;

		} else if (BZConditions.ABS_GREATER_OR_EQUAL.equals(condition)) {
			return BZConditions.ABS_LESS_OR_EQUAL;

		} else if (BZConditions.ABS_LESS_OR_EQUAL.equals(condition)) {
			return BZConditions.ABS_GREATER_OR_EQUAL;

		}
		// BETWEEN, NOT_BETWEEN, unknown text and null match no branch and come back unchanged.
		return condition;
	}
}
