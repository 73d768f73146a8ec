package bme.utils.math;

import java.io.Serializable;

/**
 * A closed range of doubles used as a filter value for BETWEEN and NOT BETWEEN. The bounds keep
 * the order they were given in.
 */
public class BZDoubleRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double mLower;
    private final double mUpper;

    public BZDoubleRange(double lower, double upper) {
        mLower = lower;
        mUpper = upper;
    }

    public double getLower() {
        return mLower;
    }

    public double getUpper() {
        return mUpper;
    }

    /**
     * The operand of BETWEEN, e.g. "-5.0 AND 10.5". The smaller bound always goes first, because
     * SQLite's BETWEEN matches nothing when the bounds are reversed.
     */
    public String toSQLCondition() {
        return Math.min(mLower, mUpper) + " AND " + Math.max(mLower, mUpper);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof BZDoubleRange)) return false;
        BZDoubleRange range = (BZDoubleRange) object;
        return Double.compare(mLower, range.mLower) == 0 && Double.compare(mUpper, range.mUpper) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(mLower) + Double.hashCode(mUpper);
    }

    @Override
    public String toString() {
        return "[" + mLower + "; " + mUpper + "]";
    }
}
