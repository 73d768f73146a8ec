/*
 * Settings page for importing messages into one chosen account. The account spinner is limited by
 * a parent filter to accounts whose number is not empty. Picking an account reloads the shared
 * mAccount and asks the listener how many items match it. That count decides whether the next-step
 * chip is shown with the number or hidden. The description resource must be set before
 * setupContentView runs, and the checkbox getters work only after it has run.
 */
package bme.activity.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Account;
import bme.database.virtualobjects.TextFiles;
import bme.ui.chipgroup.ActionChip;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

public class ImportSMSSettingsView extends PagerView
{
    /**
     * onAccountSelected returns a count that drives the next-step chip; onNextStepSelected fires
     * when that chip is tapped.
     */
    public interface ImportSMSSettingsViewListenner
    {
        void onNextStepSelected(ImportSMSSettingsView view);
        int onAccountSelected(ImportSMSSettingsView view, Account account);
    }

    private CheckBox mCreateCorrespondentTransactions;
    private CheckBox mClearTransaction;

    /**
     * Zero leaves the layout's own description text in place; the value is read only inside
     * setupContentView.
     */
    private int mDescriptionResourceID;

    /**
     * One Account instance serves as the spinner's object and is reloaded in place on each
     * selection, so getAccount returns this same object.
     */
    private Account mAccount = new Account();

    private ActionChip mNextStepButton;

    private ImportSMSSettingsViewListenner mViewListenner;

    /**
     * Created in the constructor and used only to load the selected account row by ID.
     */
    private DatabaseHelper mDatabaseHelper;


    @Override
    protected int getContentResource(Context context)
    {
        return R.layout.view_import_sms;
    }

    public ImportSMSSettingsView(Context context)
    {
        super(context);
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void setDescriptionResourceID(int resourceID)
    {
        mDescriptionResourceID = resourceID;
    }

    @Override
    protected void setupContentView(final View rootView)
    {
        super.setupContentView(rootView);

        if(mDescriptionResourceID > 0)
        {
            ((IconTextView) rootView.findViewById(R.id.sms_import_desc)).setText(mDescriptionResourceID);
        }
        ObjectSpinner spinnerAccount = (ObjectSpinner) rootView.findViewById(R.id.spinnerAccount);
        spinnerAccount.setCaption(getContext().getText(R.string.activity_sms_import_account));

        // init data
        spinnerAccount.setObject(mAccount);
        // only accounts with a number are offered
        spinnerAccount.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener()
        {
            @Override
            public void onPreparePopupAdapter(BZNamedObjects objects)
            {
            }

            @Override
            public BZFilters onGetOriginalParentFilters()
            {
                return null;
            }

            @Override
            public BZFilters onSetParentFilters()
            {
                BZFilters parentFilters = new BZFilters();
                parentFilters.addFilter("mNumber", "", "Accounts_Number", "A", true, BZConditions.NOT_EQUAL, "");
                return parentFilters;
            }
        });

        spinnerAccount.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener()
        {
            @Override
            public void onItemSelected(ObjectSpinner objectSpinner, BZNamedObject selectedObject)
            {
                // Stays 0 when no listener is set, which hides the chip.
                int count = 0;


                // The account is loaded before the listener runs, so the listener receives filled
                // fields rather than the previous selection.
                mAccount.selectID(mDatabaseHelper, selectedObject.getID());
                if(mViewListenner != null)
                {
                    count = mViewListenner.onAccountSelected(ImportSMSSettingsView.this, mAccount);
                }

                // If the listener returns 3, the chip text is the formatted string with 3 and the
                // chip is shown; a return of 0 or a negative value hides it.
                if(count > 0)
                {
                    mNextStepButton.setText(String.format(getContext().getString(R.string.activity_sms_import_notifications_selected), count));
                    mNextStepButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    mNextStepButton.setVisibility(View.GONE);
                }
            }
        });
        // init fields
        mCreateCorrespondentTransactions = (CheckBox) rootView.findViewById(R.id.checkBoxCreateCorrTransactions);
        mClearTransaction = (CheckBox) rootView.findViewById(R.id.checkBoxClearTransactions);

        // The selection listener above reads this field when it fires, not when it is installed,
        // so the chip must be assigned before the first selection event.
        mNextStepButton = (ActionChip) rootView.findViewById(R.id.bn_next_step);
        // Hidden until a selection yields a positive count.
        mNextStepButton.setVisibility(View.GONE);
        mNextStepButton.setChipIconResource(BZTheme.getResourceId(getContext(), R.attr.ic_action_navigation_chevron_right, R.drawable.ic_action_navigation_chevron_right));

        mNextStepButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(mViewListenner != null)
                {
                    mViewListenner.onNextStepSelected(ImportSMSSettingsView.this);
                }
            }
        });
    }

    public ImportSMSSettingsViewListenner getViewListenner()
    {
        return mViewListenner;
    }

    public void setViewListenner(ImportSMSSettingsViewListenner viewListenner)
    {
        mViewListenner = viewListenner;
    }

    /**
     * Both checkbox fields stay null until setupContentView has run, so these getters must be
     * called after it.
     */
    public boolean getCreateCorrespondentTransactions()
    {
        return mCreateCorrespondentTransactions.isChecked();
    }

    public boolean getClearTransaction()
    {
        return mClearTransaction.isChecked();
    }

    /**
     * A TextFiles class or any subclass gets the text-files description; every other class gets
     * the general one. This has an effect only if it is called before setupContentView.
     */
    public void setDescriptionResource(Class<? extends BZNamedObjects> object)
    {
        if(TextFiles.class.isAssignableFrom(object))
        {
            mDescriptionResourceID = R.string.activity_sms_import_text_files_description;
        }
        else
        {
            mDescriptionResourceID = R.string.activity_sms_import_description;
        }
    }

    public Account getAccount()
    {
        return mAccount;
    }
}
