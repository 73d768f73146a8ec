/*
 * Builds the first import step, where the user picks a file, its text encoding and a default
 * budget, and chooses which related items the import may create. setFileFormat must be called with
 * "CSV" or "OFX" before the content view is set up, because the title, help link and visible
 * options all depend on it. The Next button stays hidden until the file spinner reports an
 * existing regular file. Tapping Next notifies the listener, which then reads getFile, getEncoding
 * and getImportOptions from the current widgets. A storage permission request from the file
 * spinner is routed back to that spinner through a one-shot PermissionListener.
 */
package bme.activity.views;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsbase.PagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Budget;
import bme.database.virtualobjects.Encoding;
import bme.database.virtualobjects.Encodings;
import bme.ui.chipgroup.ActionChip;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.spinner.FileSpinner;
import bme.ui.spinner.PermissionListener;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import java.io.File;

public class ImportFileSettingsView extends PagerView {
    private String mFileFormat;
    private ImportFilesSettingsViewListenner mViewListenner;
    /**
     * Set when the file spinner asks for a permission and cleared after the first result, so each
     * answer reaches only the spinner that asked.
     */
    PermissionListener mPermissionListener;

    //region initialization
    public ImportFileSettingsView(Context context) {
        super(context);
    }
    //endregion

    //region UI helpers
    private void prepareObjectSpinner(final ObjectSpinner view, DatabaseHelper databaseHelper, BZNamedObject item, int textID) {
        // Runs findByCondition with the condition " 1 = 1", which holds for every row, before the
        // item becomes the spinner's shown object.
        item.findByCondition(databaseHelper, " 1 = 1");

        view.setCaption(getContext().getText(textID));
        view.setObject(item);
    }



    private void setVisibility(View rootView, int id, int visibility) {
        // The id must exist under rootView, since findViewById returns null otherwise and the call
        // would throw.
        rootView.findViewById(id).setVisibility(visibility);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Cleared after forwarding so a later, unrelated permission result is not passed to the
        // spinner again.
        if(mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }

    }

    private int getHelpResourceId() {
        // Maps "CSV" and "OFX" to their help-link strings and any other format to 0, which
        // getHelpLink treats as no link.
        return mFileFormat.equals("CSV") ?
            R.string.helplink_format_csv :
            mFileFormat.equals("OFX") ?
                R.string.helplink_format_ofx :
                0;
    }

    public String getHelpLink() {
        int resourceID = getHelpResourceId();

        String result = null;

        if(resourceID > 0) {
            Resources resources = getContext().getResources();
            String link = resources.getString(resourceID);
            String description = resources.getString(R.string.context_menu_group_help);

            // Builds an HTML anchor whose target is the help link and whose text is the help group
            // label padded with spaces. Without a resource, the result stays null.
            result = "<a href='".concat(link).concat("'> ").concat(description).concat(" </a>");
        }

        return result;
    }

    private void setHelpLink(TextView textView) {
        String result = getHelpLink();

        if(result != null) {
            // LinkMovementMethod makes the anchor span clickable inside the TextView.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            Spanned link;

            // The flag-taking fromHtml overload exists only from API 24 (N), so older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                link = Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                link = Html.fromHtml(result);
            }

            // Appends to the current text rather than replacing it: a title T becomes T, a space,
            // then the clickable link.
            textView.setText(TextUtils.concat(
                TextUtils.concat(
                    textView.getText(),
                    " "
                ),
                link
            ));
        }
    }
    //endregion

    //region overrides
    @Override
    protected void setupContentView(final View contentView) {
        super.setupContentView(contentView);

        // section new elements
        prepareSection(contentView, R.id.textViewSectionNew);

        // section default values
        prepareSection(contentView, R.id.textViewSectionDefaultValues);

        // file
        final String dialogTitle = String.format(getContext().getResources().getString(R.string.dialog_file_open_format), mFileFormat);

        IconTextView textFile = (IconTextView)contentView.findViewById(R.id.textViewFile);
        textFile.setText(dialogTitle);

        setHelpLink(textFile);

        final FileSpinner spinnerFile = (FileSpinner)contentView.findViewById(R.id.spinnerFile);
        spinnerFile.setFileFormat(mFileFormat);
        spinnerFile.setTitle(dialogTitle);
        spinnerFile.setFileSpinnerOnReadyListener(new FileSpinner.FileSpinnerOnReadyListener() {
            @Override
            public void onReady(FileSpinner spinner, File file) {
                // Next is shown only for an existing regular file. Any other pick, including null,
                // hides it again.
                if(file != null && file.isFile() && file.exists()) {
                    setVisibility(contentView, R.id.bn_next_step, View.VISIBLE);
                } else {
                    setVisibility(contentView, R.id.bn_next_step, View.GONE);
                }
            }

            @Override
            public boolean onRequirePermission(final FileSpinner spinner) {
                // Stored so onRequestPermissionsResult can hand the outcome back to this spinner.
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        spinner.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                };

                // The context must be a PermissionableActivity for this cast. Request code 1 is
                // used, and the returned boolean is given back to the spinner.
                return ((PermissionableActivity)getContext()).requestPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        1);
            }
        });

        // encoding
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());

        // For OFX, the budget-item, project, unit and location boxes and both encoding controls
        // are hidden. Every other format keeps them and gets an encoding choice.
        if (mFileFormat.equals("OFX")) {
            setVisibility(contentView, R.id.checkBoxImportBudgetItems, View.GONE);
            setVisibility(contentView, R.id.checkBoxImportProjects, View.GONE);
            setVisibility(contentView, R.id.checkBoxImportUnits, View.GONE);
            setVisibility(contentView, R.id.checkBoxImportLocations, View.GONE);

            setVisibility(contentView, R.id.textViewEncoding, View.GONE);
            setVisibility(contentView, R.id.spinnerEncoding, View.GONE);
        } else {
            ObjectSpinner dbSpinnerEncoding = (ObjectSpinner)contentView.findViewById(R.id.spinnerEncoding);

            // try to detect best encoding
            Encodings encodings = new Encodings();

            encodings.getSimpleObjects(dbHelper, "");
            // UTF-8 is preferred. If the list lacks it, the first listed encoding is used. If the
            // list is empty, a new UTF-8 Encoding with a fixed id is made so the spinner still has
            // a value.
            Encoding utf8 = (Encoding)encodings.getObjectByName("UTF-8");

            if(utf8 == null) {
                if(encodings.getCount() > 0) {
                    utf8 = (Encoding)encodings.getObject(0);
                } else {
                    utf8 = new Encoding("UTF-8");
                    utf8.setID(9999999L);
                }
            }

            prepareObjectSpinner(dbSpinnerEncoding, dbHelper, utf8, R.string.dialog_file_open_encoding);
        }

        // portfolio
        ObjectSpinner spinnerPortfolio = (ObjectSpinner)contentView.findViewById(R.id.spinnerPortfolio);
        // The budget spinner starts from a new Budget filled by the same lookup. Its object's id
        // becomes the default budget in getImportOptions.
        prepareObjectSpinner(spinnerPortfolio, dbHelper, new Budget(), R.string.bz_budget);

        //  next step button
        ActionChip buttonNextStep = (ActionChip)contentView.findViewById(R.id.bn_next_step);
        buttonNextStep.setText(R.string.next);
        // Hidden at setup. Only the file spinner's onReady callback makes it visible.
        buttonNextStep.setVisibility(View.GONE);
        buttonNextStep.setChipIconResource(
            BZTheme.getResourceId(
                getContext(),
                R.attr.ic_action_navigation_chevron_right,
                R.drawable.ic_action_navigation_chevron_right
            )
        );

        buttonNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap with no listener set is ignored.
                if (mViewListenner != null) {
                    mViewListenner.onNextStepSelected(ImportFileSettingsView.this);
                }
            }
        });
   }

    private void prepareSection(View view, int viewId) {
    }


    @Override
    protected int getContentResource(Context context) {
        return R.layout.view_import_file;
    }
    //endregion

    public void setFileFormat(String fileFormat) {
        mFileFormat = fileFormat;
    }

    public void setViewListenner(ImportFilesSettingsViewListenner viewListenner) {
        mViewListenner = viewListenner;
    }

    public File getFile() {
        // Read from the live spinner on each call, so it reflects the latest pick.
        return ((FileSpinner)getContentView().findViewById(R.id.spinnerFile)).getFile();
    }

    public String getEncoding() {
        // The spinner's displayed text is taken as the encoding name. Empty text falls back to
        // "UTF-8".
        String encoding = ((ObjectSpinner)getContentView().findViewById(R.id.spinnerEncoding)).getText().toString();

        if(encoding.isEmpty())
            encoding = "UTF-8";

        return encoding;
    }

    private boolean getChecked(int viewID) {
        CheckBox checkBox = (CheckBox)getContentView().findViewById(viewID);

        // A checkbox missing from the layout counts as unchecked.
        return checkBox != null ? checkBox.isChecked() : false;
    }

    private long getID(int viewID) {
        ObjectSpinner objectSpinner = (ObjectSpinner)getContentView().findViewById(viewID);

        // Returns -1 when the spinner is absent from the layout.
        return objectSpinner != null ? objectSpinner.getObject().getID() : -1;
    }

    public ImportOptions getImportOptions() {
        // Arguments are positional and must follow the constructor's parameter order exactly.
        // Seven of them are booleans, so a swap would still compile.
        return new ImportOptions(
            getChecked(R.id.checkBoxEventLog),
            getChecked(R.id.checkBoxImportAccounts),
            getChecked(R.id.checkBoxImportBudgetItems),
            getChecked(R.id.checkBoxImportProjects),
            getChecked(R.id.checkBoxImportContractors),
            getChecked(R.id.checkBoxImportUnits),
            getChecked(R.id.checkBoxImportLocations),
            getID(R.id.spinnerPortfolio)
        );
    }

    /**
     * Snapshot of the settings taken when getImportOptions is called; every field is final. The
     * writer threads receive it through setImportOptions. Being a non-static inner class, each
     * instance also holds a reference to its view.
     */
    public class ImportOptions {
        private final boolean mUseEventsLog;
        private final boolean mCreateAccounts;
        private final boolean mCreateLocations;
        private final boolean mCreateBudgetItems;
        private final boolean mCreateProjects;
        private final boolean mCreateContractors;
        private final boolean mCreateUnits;

        /**
         * Id of the object in the portfolio spinner, or -1 when that spinner was absent.
         */
        private final long mDefaultBudget;

        public ImportOptions(
            boolean useEventsLog,
            boolean createAccounts,
            boolean createBudgetItems,
            boolean createProjects,
            boolean createContractors,
            boolean createUnits,
            boolean createLocations,
            long defaultBudget) {

            mUseEventsLog = useEventsLog;
            mCreateAccounts = createAccounts;
            mCreateLocations = createLocations;
            mCreateBudgetItems = createBudgetItems;
            mCreateProjects = createProjects;
            mCreateContractors = createContractors;
            mCreateUnits = createUnits;

            mDefaultBudget = defaultBudget;
        }

        //region BudgetItems
        public boolean getCreateBudgetItems() {
            return mCreateBudgetItems;
        }
        //endregion

        //region Projects
        public boolean getCreateProjects() {
            return mCreateProjects;
        }
        //endregion

        //region Contractors
        public boolean getCreateContractors() {
            return mCreateContractors;
        }
        //endregion

        //region Units
        public boolean getCreateUnits() {
            return mCreateUnits;
        }
        //endregion

        //region DefaultBudget
        public long getDefaultBudget() {
            return mDefaultBudget;
        }
        //endregion

        //region Locations
        public boolean getCreateLocations() {
            return mCreateLocations;
        }
        //endregion

        //region Accounts
        public boolean getCreateAccounts() {
            return mCreateAccounts;
        }
        //endregion

        //region EventsLog
        public boolean getUseEventsLog() {
            return mUseEventsLog;
        }
        //endregion
    }

    //region listeners
    public interface ImportFilesSettingsViewListenner {
        public void onNextStepSelected(ImportFileSettingsView importFilesSettingsView);
    }
    //endregion
}
