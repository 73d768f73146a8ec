/*
 * Wraps one parsed OFXTransaction as a list item so imported statement lines can be previewed in a
 * FlexibleAdapter list before import. createViewHolder prepares the view with setupContentView and
 * then builds the inner ViewHolder, which looks up the views of the shared transactions header
 * layout. bindViewHolder then fills those views from the wrapped transaction and leaves unused
 * ones without text. The wrapped transaction is shared state: setChecked writes the tick through
 * to it, and OFXTransactions reads that flag to decide what to import. filter searches the
 * transaction's text fields for quick search.
 */
package bme.formats.ofx;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.flexibleadapter.BZNamedViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

public class OFXPreviewTransaction extends BZNamedObject {

    /**
     * The wrapped transaction, which every display, filter and check call reads or writes; the
     * constructor stores it unchecked, so it must be non-null before the item is bound.
     */
    OFXTransaction mOFXTransaction;

    public OFXPreviewTransaction(OFXTransaction ofxTransaction) {
        mOFXTransaction = ofxTransaction;
    }


    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The base class's setupContentView runs on the view before the holder is constructed on
        // that same view.
        setupContentView(view, adapter);
        return new OFXPreviewTransaction.ViewHolder(view, adapter);
    }

    @Override
    public String getFlexLongName(Context context) {
        // Builds a comma-separated subtitle from the formatted date and the section name, skipping
        // either one when it is empty; a transaction with a null date and no section gives "".
        StringBuilder sb = new StringBuilder();
        String date = mOFXTransaction.getDateString(context);
        if (!date.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(date);
        }
        String sectionName = mOFXTransaction.getSectionName();
        // The section name stays null until setSectionName is called, so null is checked before
        // isEmpty.
        if (sectionName != null && !mOFXTransaction.getSectionName().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(sectionName);
        }
        return sb.toString();
    }

    /**
     * Only the budget item (NAME), payee name and memo carry text. Project, person and location
     * get null. Node and permanent type are hidden.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // The money format comes from the adapter, so this cast requires the item to be shown in a
        // BZFlexibleAdapter; any other adapter throws ClassCastException here.
        DecimalFormat formatter = ((BZFlexibleAdapter) adapter).getMoneyFormat();

        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.getContentView();

        // Every text field uses the secondary text colour; only the amount below is given the
        // outcome and income colours.
        int transactionColor = BZAppColors.SECONDARY_TEXT_COLOR;
        ViewsHelper.setTextOrGone(viewHolder.mBudgetItem, mOFXTransaction.mName, transactionColor);
        // PAYEE is optional in OFX, so a missing payee passes null to the contractor view, as the
        // unused project, person and location views do.
        ViewsHelper.setTextOrGone(viewHolder.mContractor, mOFXTransaction.mPayee != null ? mOFXTransaction.mPayee.getName() : null, transactionColor);
        ViewsHelper.setTextOrGone(viewHolder.mProject, null, transactionColor);
        ViewsHelper.setTextOrGone(viewHolder.mPerson, null, transactionColor);
        ViewsHelper.setTextOrGone(viewHolder.mLocation, null, transactionColor);
        ViewsHelper.setTextOrGone(viewHolder.mNote, mOFXTransaction.mDescription, transactionColor);
        viewHolder.mNode.setVisibility(View.GONE);
        viewHolder.mPermanentType.setVisibility(View.GONE);

        // Without a CURRENCY element the rate stays 1 and no code is shown; with code EUR at rate
        // 1.1, the currency view shows EUR and the total view shows 1.1 in the money format.
        double currencyRate = 1;
        String currencyCode = null;
        if (mOFXTransaction.mCurrency != null) {
            currencyRate = mOFXTransaction.mCurrency.getRate();
            currencyCode = mOFXTransaction.mCurrency.getCode();
        }
        ViewsHelper.setTextOrGone(viewHolder.mCurrency, currencyCode, transactionColor);

        ViewsHelper.setTextOrGone(viewHolder.mTotal, formatter.format(currencyRate), transactionColor);

        // The raw TRNAMT amount is passed with the money format and both the outcome and income
        // colours to the numeric overload.
        ViewsHelper.setTextOrGone(viewHolder.mValue, mOFXTransaction.mValue,
                formatter, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);

    }

    /**
     * Null-safe substring test that lower-cases only the field, not the constraint, so "Coffee
     * Shop" matches "coffee" but not "Coffee".
     */
    private boolean contains(String s, String charSequence) {
        return s != null && s.toLowerCase().contains(charSequence);
    }

    @Override
    public boolean filter(Serializable constraint) {
        // A null constraint means there is no search, so every item passes.
        if (constraint == null) {
            return true;
        }
        String charSequence = constraint.toString();

        // Matches on name, section name, extended name or memo; the payee name is not searched.
        boolean contains = contains(mOFXTransaction.mName, charSequence)
                || contains(mOFXTransaction.getSectionName(), charSequence)
                || contains(mOFXTransaction.mExtendedName, charSequence)
                || contains(mOFXTransaction.mDescription, charSequence);
        return contains;
    }

    @Override
    public void setChecked(Boolean value) {
        // Keeps the list item's tick and the wrapped transaction's flag in step, because the
        // import reads only the transaction's flag; a null Boolean throws NullPointerException
        // when it is unboxed for that call.
        super.setChecked(value);
        mOFXTransaction.setChecked(value);
    }

    @Override
    public int getFlexLayoutResource() {
        // Reuses the transactions header layout, whose view ids the ViewHolder looks up.
        return R.layout.flex_transactions_header;
    }


    /**
     * Holds the header layout's views in public fields so bindViewHolder can fill them directly.
     */
    static class ViewHolder extends BZNamedViewHolder {
        public BarsLinearLayout mBarsLayout;
        public TextView mNote;
        public IconTextView mContractor;
        public IconTextView mBudgetItem;
        public IconTextView mProject;
        public IconTextView mPerson;
        public IconTextView mLocation;
        public IconTextView mPermanentType;
        public IconTextView mNode;
        public TextView mValue;
        public TextView mCurrency;
        public TextView mTotal;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            mBarsLayout = (BarsLinearLayout) view.findViewById(R.id.bars_layout);
            mBarsLayout.setBar(true);
            mBarsLayout.setBarAlpha(BZAppColors.BACKGROUND_BAR_AlPHA);

            mNote = (TextView) view.findViewById(R.id.item_note);
            mContractor = (IconTextView) view.findViewById(R.id.item_contractor);
            mBudgetItem = (IconTextView) view.findViewById(R.id.item_budgetitem);
            mProject = (IconTextView) view.findViewById(R.id.item_project);
            mPerson = (IconTextView) view.findViewById(R.id.item_person);
            mLocation = (IconTextView) view.findViewById(R.id.item_location);
            mPermanentType = (IconTextView) view.findViewById(R.id.item_permanent_type);

            mNode = (IconTextView) view.findViewById(R.id.item_node);
            mValue = (TextView) view.findViewById(R.id.item_value);
            mCurrency = (TextView) view.findViewById(R.id.item_currency);
            mTotal = (TextView) view.findViewById(R.id.item_total);

        }

    }

}
