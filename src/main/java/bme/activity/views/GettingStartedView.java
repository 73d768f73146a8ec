/*
 * Builds the getting-started page from the empty-summaries layout and wires its buttons to the
 * budget, account and transaction directories, the CSV, OFX and SMS importers, help and settings.
 * It returns an empty filter set, so the filterable pager has nothing to narrow here.
 */
package bme.activity.views;

import android.content.Context;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjectsgroups.AccountGroups;
import bme.database.sqlobjectsgroups.BudgetGroups;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuImport;

public class GettingStartedView extends FilterablePagerView {
    public GettingStartedView(Context context) {
        super(context);
    }

    @Override
    protected void setupContentView(View contentView) {
        super.setupContentView(contentView);

        // setup buttons
        MenuDirectories.setupButton(getContext(), contentView, R.id.buttonBudgets, BudgetGroups.class);
        MenuDirectories.setupButton(getContext(), contentView, R.id.buttonAccounts, AccountGroups.class);
        MenuDirectories.setupButton(getContext(), contentView, R.id.buttonTransactions, Transactions.class);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonCSVImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonOFXImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonSMSTunesImport);
        MenuImport.setupButton(getContext(), contentView, R.id.buttonSMSImport);
        MenuHelp.setupButton(getContext(), contentView, R.id.buttonHelp);
        MenuDirectories.setupButton(getContext(), contentView, R.id.buttonSettings);
    }

    @Override
    public BZFilters getFilters() {
        // A new, empty filter collection is built on every call, so nothing is shared between
        // calls.
        return new BZFilters();
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.report_summaries_empty;
    }
}
