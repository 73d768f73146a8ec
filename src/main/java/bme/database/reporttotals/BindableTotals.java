/*
 * Collects record IDs, then fills a subclass's double fields with report sums by reflection.
 * bindFromQuery takes SQL from the runtime class's BindableSQLQuery annotation, appends the ID
 * list, queries the app content provider and overwrites each TotalSQLField-annotated field from
 * the first row. accumulateFromCursor instead adds each CumulativeSQLField-annotated column of the
 * current row to its field, keeps only values whose sign passes the field's filter, and raises
 * mMaximum to the largest absolute value added. Cumulative annotation values are cached per
 * instance between rows.
 */
package bme.database.reporttotals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.FastTotalSQLField;
import bme.database.binding.TotalSQLField;
import bme.utils.annotations.FastAnnotationsReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class BindableTotals {

    /**
     * Largest absolute value accepted by accumulateFromCursor so far; it only grows and is never
     * reset in this class.
     */
    public double  mMaximum;
    /**
     * IDs put into the query's list; duplicates are kept and appear twice there.
     */
    private ArrayList<Long>  mSelectedIDs = new ArrayList<>();
    /**
     * Per-field cache of index and sign filter, created on the first accumulation; fields without
     * the annotation are not stored and are checked again each row.
     */
    private HashMap<Field,CumulativeSQLFieldValue> mCumulativeAnnotations;

    private class CumulativeSQLFieldValue {

        public int mIndex;
        public int mSignFilter;
    }

    public void addSelection(ArrayList<Long> fromList)
    {
        mSelectedIDs.addAll(fromList);
    }

    public void addSelection(long fromID)
    {
        mSelectedIDs.add(fromID);
    }

    public void removeSelection(ArrayList<Long> removeList)
    {
        mSelectedIDs.removeAll(removeList);
    }

    public void removeSelection(long removeID)
    {
        // Boxing selects remove(Object), so the first entry equal to the ID is dropped, not an
        // element at that position.
        mSelectedIDs.remove(Long.valueOf(removeID));
    }

    private Cursor getCursor(Context appContext, String selectionCond, String[] selectionArgs)
    {
        // The query goes to the provider's base content URI with a null projection and empty sort
        // order, passing the built selection unchanged.
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "");
        return appContext.getContentResolver().query(uri, null, selectionCond, selectionArgs, "");
    }

    public void bindFromQuery(DatabaseHelper databaseHelper)
    {
        // With no IDs nothing is queried and the fields keep their values.
        if (mSelectedIDs.size() > 0) {
            // getClass() finds the annotation on the concrete subclass, so each totals type
            // supplies its own query.
            BindableSQLQuery sqlQuery = this.getClass().getAnnotation(BindableSQLQuery.class);
            if (sqlQuery != null) {
                String query = sqlQuery.query();
                String listIDs = TextUtils.join(",", mSelectedIDs);
                // The IDs are appended in parentheses, e.g. IDs 3 and 7 give the query text
                // followed by "(3,7)".
                String selection = query.concat("(").concat(listIDs).concat(")");
                Cursor ratesCursor = getCursor(databaseHelper.getContext(), selection, new String[0]);
                if (ratesCursor != null) {
                    // Only the first row is bound; an empty result leaves the fields unchanged.
                    if (ratesCursor.moveToFirst()) {
                        bindFromCursor(ratesCursor);
                    }
                    ratesCursor.close();
                }
            }
        }
    }

    private void initCumulativeAnnotationsCache()
    {
        if (mCumulativeAnnotations == null) {
            mCumulativeAnnotations = new HashMap<>();
        }
    }

    private CumulativeSQLFieldValue getAnnotationValue(CumulativeSQLField annotation)
    {
        CumulativeSQLFieldValue result;
        result = new CumulativeSQLFieldValue();
        try {
            // Up to Android P the element values are read through FastAnnotationsReader by the
            // keys index and signFilter; later versions call the annotation methods directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                HashMap<String,Object> allFieldValues = FastAnnotationsReader.getElements(annotation);
                result.mIndex = (Integer)allFieldValues.get("index");
                result.mSignFilter = (Integer)allFieldValues.get("signFilter");
            }
            else {
                result.mIndex = annotation.index();
                result.mSignFilter = annotation.signFilter();
            }
        } catch (Exception e) {
            // A missing key or wrong type makes the unboxing cast throw, and the direct annotation
            // calls are used instead.
            e.printStackTrace();
            // В случае ошибки можем работать и медленно
            result.mIndex = annotation.index();
            result.mSignFilter = annotation.signFilter();
        }
        return result;
    }

    public void accumulateFromCursor(Cursor sourceCursor)
    {
        // Only fields declared by the runtime class itself are scanned, not inherited ones.
        Field[] fields = this.getClass().getDeclaredFields();
        initCumulativeAnnotationsCache();
        if (fields != null) {
            if (fields.length > 0) {
                for(Field field : fields) {
                    CumulativeSQLFieldValue annotationValue = mCumulativeAnnotations.get(field);
                    if (annotationValue == null) {
                        // Проверим, есть ли у нас аннотация
                        CumulativeSQLField annotation = field.getAnnotation(CumulativeSQLField.class);
                        if (annotation != null) {
                            annotationValue = getAnnotationValue(annotation);
                            mCumulativeAnnotations.put(field, annotationValue);
                        }
                    }
                    if (annotationValue != null) {
                        double value = sourceCursor.getDouble(annotationValue.mIndex);
                        // A negative filter keeps only negative values, a positive one only
                        // positive values, and zero keeps all; e.g. filter -1 adds -5, raising
                        // mMaximum to at least 5, but skips 3 and 0.
                        if (((annotationValue.mSignFilter < 0) && (value < 0.0)) ||
                                ((annotationValue.mSignFilter > 0) && (value > 0.0)) ||
                                (annotationValue.mSignFilter == 0)) {
                            mMaximum = Math.max(mMaximum, Math.abs(value));
                            double prevValue = 0.0;
                            try {
                                prevValue = field.getDouble(this);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            // The value is added to the field's current content, so sums carry
                            // over across calls until the field is set otherwise.
                            prevValue += value;
                            try {
                                field.setDouble(this, prevValue);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private void bindFromCursor(Cursor sourceCursor)
    {
        Field[] fields = this.getClass().getDeclaredFields();
        if (fields != null) {
            if (fields.length > 0) {
                for(Field field : fields) {
                    // Проверим, есть ли у нас аннотация
                    TotalSQLField annotation = field.getAnnotation(TotalSQLField.class);
                    if (annotation != null) {
                        // Unlike the cumulative path there is no cache: the annotation is wrapped
                        // and read again for every field on each bind, and the column value
                        // replaces the field.
                        FastTotalSQLField fastAnnotation = new FastTotalSQLField(annotation);
                        double value = sourceCursor.getDouble(fastAnnotation.index());
                        try {
                            field.setDouble(this, value);
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public int size()
    {
        return mSelectedIDs.size();
    }
}
