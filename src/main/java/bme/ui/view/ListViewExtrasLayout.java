/*
 * Linear layout that inflates a list view's extras layout and ties report-option controls to
 * values in a JSON object. The controls are two group levels, a level swap button, a subgroup
 * toggle, a currency, a rate calculation and a currency toggle. Callers set the setting, the
 * extras JSON and the key before setupContentView, which reads mExtras and expects it to be set.
 * Initial control states come from the JSON, with defaults for missing keys. Each later user
 * change is written back through putExtras, which hands the whole JSON text and the key to the
 * listener. Each control is looked up by id and skipped when the inflated layout lacks it.
 */
package bme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.RateCalculations;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.ui.buttons.CheckableImageButton;
import bme.ui.objectview.ObjectSpinner;
import bme.utils.android.BZTheme;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewExtrasLayout extends LinearLayout {

    /**
     * Supplies the list view whose extras layout id decides what, if anything, is inflated.
     */
    private ListViewSetting mListViewSetting;
    private ListViewExtrasLayoutListener mListViewExtrasLayoutListener;
    /**
     * Extras being edited; every putExtras call changes this same object, and the whole object is
     * serialized for each notification.
     */
    private JSONObject mExtras;
    /**
     * Passed back unchanged with each change notification; it is null if setKey was never called.
     */
    private String mKey;

    public ListViewExtrasLayout(Context context) {
        super(context);
    }

    public ListViewExtrasLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewExtrasLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setObject(ListViewSetting listViewSetting) {
        mListViewSetting = listViewSetting;
    }

    public void setExtras(String jsonText) {
        mExtras = getJSONExtras(jsonText);
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Text that does not parse gives an empty object, so every later opt read falls back to its
     * default.
     */
    private JSONObject getJSONExtras(String jsonText) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void setupReportGroup(DatabaseHelper database, ReportGroup reportGroup, int stableId, boolean showFolders) {
        // The stored value is a stable id. Only a positive resource id loads the group; otherwise
        // the group stays as newly constructed.
        int groupId = BZStableIds.getResourceId(stableId);
        if (groupId > 0) {
            reportGroup.selectAsNamedObject(database, groupId);
            reportGroup.setFoldersOn(showFolders);
        }
    }

    /**
     * Puts the value, then reports the full JSON text and mKey to the listener if one is set; on a
     * JSONException nothing is reported. The three overloads differ only in the value type.
     */
    private void putExtras(String name, int value) {
        try {
            mExtras.put(name, value);
            if (mListViewExtrasLayoutListener != null)
                mListViewExtrasLayoutListener.onChange(mExtras.toString(), mKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void putExtras(String name, boolean value) {
        try {
            mExtras.put(name, value);
            if (mListViewExtrasLayoutListener != null)
                mListViewExtrasLayoutListener.onChange(mExtras.toString(), mKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Used for ids from getID, which are passed here as long.
     */
    private void putExtras(String name, long value) {
        try {
            mExtras.put(name, value);
            if (mListViewExtrasLayoutListener != null)
                mListViewExtrasLayoutListener.onChange(mExtras.toString(), mKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void setupContentView(Context context, final DatabaseHelper database) {
        // Nothing is inflated when there is no setting, no list view, or the extras layout id is 0
        // or less.
        if (mListViewSetting != null && mListViewSetting.getListView() != null) {
            int extrasLayoutId = mListViewSetting.getListView().getExtrasLayoutId();
            if (extrasLayoutId > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);

                // Attaching the inflated views to this layout lets the findViewById calls below
                // find them.
                inflater.inflate(extrasLayoutId, this, true);

                final ReportGroup reportGroup = new ReportGroup();
                // Missing keys read as group id 0 with folders on.
                setupReportGroup(database, reportGroup,
                        mExtras.optInt("activeGroup"),
                        mExtras.optBoolean("activeGroupShowFolders", true));

                final ReportGroup reportInnerGroup = new ReportGroup();
                setupReportGroup(database, reportInnerGroup,
                        mExtras.optInt("activeSubgroup"),
                        mExtras.optBoolean("activeSubgroupShowFolders", true));

                String currencyKey = "reportCurrency";
                Currency currency = new Currency();
                long reportCurrencyId = mExtras.optLong("reportCurrency");
                if (reportCurrencyId == 0) {
                    // fall back to the older key and keep writing under it
                    reportCurrencyId = mExtras.optLong("activeCurrency");
                    if (reportCurrencyId > 0) {
                        currencyKey = "activeCurrency";
                    }
                }
                // Copied to a final local so the currency listener below can capture it.
                final String finalCurrencyKey = currencyKey;
                // When neither key holds a positive id, the currency of the profile built with -1
                // is shown. Nothing is written until the user picks a currency.
                if (reportCurrencyId > 0) {
                    currency.selectAsNamedObject(database, reportCurrencyId);
                } else {
                    Profile activeProfile = new Profile(-1);
                    reportCurrencyId = activeProfile.getCurrencyId(database);
                    currency.selectAsNamedObject(database, reportCurrencyId);
                }

                final RateCalculation rateCalculation = new RateCalculation();
                long reportRateCalculationId = mExtras.optLong("reportCurrencyRateCalculation");
                // Without a stored positive id, the current-rate calculation is shown, again
                // without writing it.
                if (reportRateCalculationId > 0) {
                    rateCalculation.selectAsNamedObject(database, reportRateCalculationId);
                } else {
                    rateCalculation.selectAsNamedObject(database, RateCalculations.CURRENT_RATE);
                }

                // Defaults differ: currency conversion starts off, while the subgroup starts on.
                boolean isCurrencyActive = mExtras.optBoolean("reportCurrencyIsOn", false);
                boolean isSubgroupActive = mExtras.optBoolean("activeSubgroupIsOn", true);

                ObjectSpinner firstLevelGroupSpinner;
                ObjectSpinner secondLevelGroupSpinner = null;
                final CheckableImageButton secondLevelGroupActiveCheckableImageButton;
                ObjectSpinner currencyRateSpinner = null;
                final CheckableImageButton currencyRateActiveCheckableImageButton;

                IconTextView firstLevelGroupIconTextView = findViewById(R.id.reportFirstLevelGroupIcon);
                if (firstLevelGroupIconTextView != null) {
                    // Text " " gives the icon followed by two spaces, with spans over the icon
                    // only.
                    firstLevelGroupIconTextView.setIconText("\uf0ca", BZAppColors.SECONDARY_TEXT_COLOR, -1, " ");
                }

                IconTextView secondLevelGroupIconTextView = findViewById(R.id.reportSecondLevelIcon);
                if (secondLevelGroupIconTextView != null) {
                    secondLevelGroupIconTextView.setIconText("\uf0ca", BZAppColors.SECONDARY_TEXT_COLOR, -1, " ");
                }

                // setupSpinner returns null when the layout has no such id, and the listener is
                // then skipped.
                firstLevelGroupSpinner = setupSpinner(R.id.reportFirstLevelGroup, reportGroup);
                if (firstLevelGroupSpinner != null) {
                    firstLevelGroupSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                        @Override
                        public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
                            // The object id is cast to int and turned back into a stable id, the
                            // reverse of setupReportGroup. Each selection calls putExtras twice,
                            // so the listener fires twice.
                            putExtras("activeGroup", BZStableIds.getStableId((int) object.getID()));
                            putExtras("activeGroupShowFolders", ((ReportGroup) object).getFoldersOn());
                        }
                    });
                }

                secondLevelGroupSpinner = setupSpinner(R.id.reportSecondLevelGroup, reportInnerGroup);
                if (secondLevelGroupSpinner != null) {
                    secondLevelGroupSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                        @Override
                        public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
                            putExtras("activeSubgroup", BZStableIds.getStableId((int) object.getID()));
                            putExtras("activeSubgroupShowFolders", ((ReportGroup) object).getFoldersOn());
                        }
                    });
                }

                ImageButton swapGroupButton = (ImageButton) findViewById(R.id.reportGroupLevelsSwap);
                if (swapGroupButton != null) {
                    BZTheme.setImage(swapGroupButton, getContext(), R.attr.ic_action_low_priority, R.drawable.ic_action_low_priority);

                    // Final copies for the click listener. The handler uses both, so a layout with
                    // the swap button is expected to contain both group spinners.
                    final ObjectSpinner groupSpinner = firstLevelGroupSpinner;
                    final ObjectSpinner subgroupSpinner = secondLevelGroupSpinner;
                    // Swaps the text, id, name and folders flag held by the two spinners' own
                    // objects, not the objects themselves. Example: the first spinner shows group
                    // 5 with folders on and the second shows group 9 with folders off; after a
                    // click the first holds 9 off and the second holds 5 on.
                    swapGroupButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // save first group
                            CharSequence text = groupSpinner.getText();
                            String groupName = groupSpinner.getObject().getName();
                            long groupId = groupSpinner.getObject().getID();
                            boolean groupFolder = ((ReportGroup) groupSpinner.getObject()).getFoldersOn();

                            // now swap second group to first
                            groupSpinner.setText(subgroupSpinner.getText());
                            groupSpinner.getObject().setID(subgroupSpinner.getObject().getID());
                            groupSpinner.getObject().setName(subgroupSpinner.getObject().getName());
                            ((ReportGroup) groupSpinner.getObject()).setFoldersOn(((ReportGroup) subgroupSpinner.getObject()).getFoldersOn());

                            // put saved first group to second group
                            subgroupSpinner.setText(text);
                            subgroupSpinner.getObject().setID(groupId);
                            subgroupSpinner.getObject().setName(groupName);
                            ((ReportGroup) subgroupSpinner.getObject()).setFoldersOn(groupFolder);

                            // All four keys are rewritten, so the listener is notified four times
                            // per swap.
                            putExtras("activeGroup", BZStableIds.getStableId((int) groupSpinner.getObject().getID()));
                            putExtras("activeSubgroup", BZStableIds.getStableId((int) subgroupSpinner.getObject().getID()));
                            putExtras("activeGroupShowFolders", ((ReportGroup) groupSpinner.getObject()).getFoldersOn());
                            putExtras("activeSubgroupShowFolders", ((ReportGroup) subgroupSpinner.getObject()).getFoldersOn());
                        }
                    });
                }

                secondLevelGroupActiveCheckableImageButton = (CheckableImageButton) findViewById(R.id.reportSecondLevelGroupActive);
                if (secondLevelGroupActiveCheckableImageButton != null) {
                    // Reflects the stored value, which defaults to on.
                    secondLevelGroupActiveCheckableImageButton.setChecked(isSubgroupActive);

                    final CheckableImageButton subgroupActiveButton = secondLevelGroupActiveCheckableImageButton;
                    secondLevelGroupActiveCheckableImageButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Stores the button's checked state as read at click time; unlike the
                            // currency toggle, it enables or disables no other control.
                            putExtras("activeSubgroupIsOn", subgroupActiveButton.isChecked());
                        }
                    });
                }

                currencyRateActiveCheckableImageButton = (CheckableImageButton) findViewById(R.id.reportCurrencyActive);
                currencyRateSpinner = (ObjectSpinner) findViewById(R.id.spinnerRateCalculation);
                if (currencyRateSpinner != null) {
                    currencyRateSpinner.setFixedIcon("\uf1ec");
                    currencyRateSpinner.setObject(rateCalculation);

                    // The spinner's enabled state is tied to the toggle only when the layout has
                    // the toggle; otherwise it keeps its default state.
                    if (currencyRateActiveCheckableImageButton != null) {
                        currencyRateSpinner.setEnabled(isCurrencyActive);
                    }

                    currencyRateSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                        @Override
                        public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
                            // Stored as a long id, unlike group ids, which go through stable ids.
                            putExtras("reportCurrencyRateCalculation", object.getID());
                        }
                    });
                }

                if (currencyRateActiveCheckableImageButton != null) {
                    currencyRateActiveCheckableImageButton.setChecked(isCurrencyActive);

                    final CheckableImageButton currencyActiveButton = currencyRateActiveCheckableImageButton;
                    // The click handler enables or disables this spinner to match the toggle, so
                    // the rate spinner is expected to be present as well.
                    final ObjectSpinner rateCalculationSpinner = currencyRateSpinner;
                    currencyRateActiveCheckableImageButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            rateCalculationSpinner.setEnabled(currencyActiveButton.isChecked());
                            putExtras("reportCurrencyIsOn", currencyActiveButton.isChecked());
                        }
                    });
                }

                ObjectSpinner currencySpinner = (ObjectSpinner) findViewById(R.id.spinnerCurrency);
                if (currencySpinner != null) {
                    currencySpinner.setObject(currency);

                    // Either may be null when the layout lacks it; the selection handler checks
                    // both.
                    final CheckableImageButton currencyActiveButton = currencyRateActiveCheckableImageButton;
                    final ObjectSpinner rateSpinner = currencyRateSpinner;
                    currencySpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                        @Override
                        public void onItemSelected(ObjectSpinner spinner, BZNamedObject object) {
                            // Picking a currency switches conversion on, so reportCurrencyIsOn is
                            // stored as true.
                            if (currencyActiveButton != null) {
                                currencyActiveButton.setChecked(true);
                            }
                            if (rateSpinner != null) {
                                rateSpinner.setEnabled(true);
                            }
                            // Written under the key the stored currency was read from, so a value
                            // under the older key is updated in place rather than duplicated under
                            // a second key.
                            putExtras(finalCurrencyKey, object.getID());
                            putExtras("reportCurrencyIsOn", true);
                        }
                    });
                }

            }
        }
    }

    /**
     * Binds a group object to the spinner with the given id and returns the spinner, or null when
     * that id is not in the inflated layout. The popup hook casts the popup list to ReportGroups
     * to turn folders on, so the spinner must hold report groups.
     */
    protected ObjectSpinner setupSpinner(int spinnerId, BZNamedObject object) {
        ObjectSpinner spinner = (ObjectSpinner) findViewById(spinnerId);
        if (spinner != null) {
            spinner.setObject(object);
            spinner.setUsePersistedPopupObjects(true);
            spinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
                @Override
                public void onPreparePopupAdapter(BZNamedObjects popupObjects) {
                    ((ReportGroups) popupObjects).setFoldersSupported(true);
                }

                @Override
                public BZFilters onSetParentFilters() {
                    return null;
                }

                @Override
                public BZFilters onGetOriginalParentFilters() {
                    return null;
                }
            });
        }

        return spinner;
    }

    public void setListViewExtrasLayoutListener(ListViewExtrasLayoutListener listViewExtrasLayoutListener) {
        mListViewExtrasLayoutListener = listViewExtrasLayoutListener;
    }

    /**
     * jsonText is the whole serialized extras object after the change, not just the changed entry.
     */
    public interface ListViewExtrasLayoutListener {
        void onChange(String jsonText, String key);
    }
}
