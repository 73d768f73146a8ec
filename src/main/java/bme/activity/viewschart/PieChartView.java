/*
 * Shows report turnovers grouped by budget items as an MPAndroidChart pie. Slices can be drilled
 * into, and the view can be switched between income and outcome. The income/outcome mode in mMode
 * is read from the value filters on load, apply and set, and setMode writes it back into those
 * filters; the radio buttons then trigger an async refresh. mExpandedReportItem holds the
 * drill-down level. Slice taps, the expand-less button and the back key move it, setEntries reads
 * it to redraw the chart, getJSON reads it to export, and a fresh data selection resets it. The
 * export writes the current level plus matching transactions into a webix HTML report.
 */
package bme.activity.viewschart;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.FileReadyDialog;
import bme.activity.viewschartbase.TunableChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.PieValueFormatter;
import bme.database.basereports.ExpandableReportItem;
import bme.database.basereports.ExpandableReportItems;
import bme.database.chartsmp.BZPieEntry;
import bme.database.chartsreports.ChartTurnover;
import bme.database.chartsreports.ChartTurnovers;
import bme.database.chartsreports.PieChartTurnovers;
import bme.database.colors.MaterialColors;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;
import bme.utils.io.BZDropbox;
import bme.web.js.ReportProducer;
import bme.web.models.Transactions;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PieChartView extends TunableChartPagerView {
  private ImageButton mExpandLessButton;
  /**
   * Null at the top level; otherwise the item whose children are currently drawn as slices.
   */
  private BZExpandableItem mExpandedReportItem;
  private PieValueFormatter mValueFormatter = new PieValueFormatter();

  private RadioButton mIncomeRadio;
  private RadioButton mOutcomeRadio;
  private static int MODE_INCOME = 1;
  public static int MODE_OUTCOME = 2;

  /**
   * Stays 0 until filters or a radio click set it, and while it is 0 neither radio button is
   * checked.
   */
  private int mMode;

  public PieChartView(Context context) {
    super(context);
  }

  /**
   * The mCurrencyValue filter wins over mValue when both exist, and the active flag is not checked
   * here. GREATER or GREATER_OR_EQUAL selects income, LESS or LESS_OR_EQUAL selects outcome. Any
   * other condition keeps the previous mode, though the radios are still re-synced whenever a
   * condition was found.
   */
  private void updateSettings(BZFilters filters) {
    if (filters != null) {
      BZFilter filterValue = filters.getFilter("mValue");
      BZFilter filterCurrencyValue = filters.getFilter("mCurrencyValue");
      String condition = null;
      if (filterCurrencyValue == null) {
        if (filterValue != null) {
          condition = filterValue.getCondition();
        }
      } else {
        condition = filterCurrencyValue.getCondition();
      }
      if (condition != null) {
        if (condition.equals(BZConditions.GREATER) || condition.equals(BZConditions.GREATER_OR_EQUAL)) {
          mMode = MODE_INCOME;
        } else if (condition.equals(BZConditions.LESS) || condition.equals(BZConditions.LESS_OR_EQUAL)) {
          mMode = MODE_OUTCOME;
        }
        updateModeButtons();
      }
    }
  }

  @Override
  public void loadSettings(DatabaseHelper databaseHelper, ListViewSetting listViewSetting, BZFilters filters, JSONObject tableSettings, Sortings sortings) {
    // The base class must load the filters first so that the mode can be derived from them
    // afterwards.
    super.loadSettings(databaseHelper, listViewSetting, filters, tableSettings, sortings);
    updateSettings(filters);
  }

  @Override
  public void applyInitialFilters(boolean reNewData) {
    super.applyInitialFilters(reNewData);
    // Re-derives the mode because applying the initial filters may replace their conditions.
    updateSettings(getFilters());
  }

  @Override
  protected ExpandableReportItems createReportItems() {
    // Groups by budget items with currency shown and folders kept, so folder slices can have
    // children for the drill-down.
    ChartTurnovers expandableReportItems = new PieChartTurnovers();
    expandableReportItems.setMode(R.string.bz_budget_items);
    expandableReportItems.setChildrensMode(-1);
    expandableReportItems.setChildrensModeActive(false);
    expandableReportItems.setCurrencyActive(true);
    expandableReportItems.setShowFolders(true);
    return expandableReportItems;
  }

  /**
   * Percent labels are computed against the absolute deviation of the level being shown. The
   * centre shows the whole-report total only when drilled in and stays 0 at the top level. For
   * example, with a report deviation of -500 and an expanded item of -200, slices are shares of
   * 200 and the centre shows the formatted 500.
   */
  private void setEntries(final Chart chart, final List<PieEntry> chartEntries) {
    ChartTurnovers expandableReportItems = (ChartTurnovers) getExpandableReportItems();

    final PieDataSet dataSet;
    double centerValue = 0;

    if (mExpandedReportItem != null) {
      mValueFormatter.setTotal(Math.abs(((ChartTurnover)mExpandedReportItem).getDeviationValue()));
      centerValue = Math.abs(expandableReportItems.getDeviationValue());
    } else {
      mValueFormatter.setTotal(Math.abs(expandableReportItems.getDeviationValue()));
    }

    dataSet = new PieDataSet(chartEntries, "");
    // Alpha 102 of 255 draws every slice at 40% opacity.
    dataSet.setColors(MaterialColors.COLORS, 102);

    PieData pieData = new PieData(dataSet);
    PieChart pieChart = (PieChart)chart;
    if (pieChart != null) {
      pieChart.setCenterText(mValueFormatter.getTotalFormattedValue(centerValue));
      pieChart.setCenterTextSize(18);
      pieChart.setCenterTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
      pieData.setValueFormatter(mValueFormatter);
      pieData.setValueTextSize(16);
      pieData.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
      pieChart.setData(pieData);
    }
  }

  @Override
  public void setFilters(BZFilters filters) {
    super.setFilters(filters);
    BZFilter filterOperation = filters.getFilter("mCurrencyValue");
    if (filterOperation != null && filterOperation.getActive()) {
      if (BZConditions.GREATER.equals(filterOperation.getCondition())) {
        mMode = MODE_INCOME;
      } else {
        mMode = MODE_OUTCOME;
      }
    }
  }

    public int getMode() {
        return mMode;
    }

  /**
   * Does nothing when the mode is unchanged. Otherwise it rewrites the filter to "> 0" for income
   * or "< 0" for outcome, preferring mCurrencyValue and switching mValue off so that only one
   * value filter applies. An unknown mode changes mMode but leaves the filters alone. No data is
   * reloaded here, so callers must refresh afterwards.
   */
  public void setMode(int mode) {
    if (mMode != mode) {
      mMode = mode;
      BZFilters filters = getFilters();
      String newCondition = null;
      if (mMode == MODE_INCOME) {
        newCondition = BZConditions.GREATER;
      } else if (mMode == MODE_OUTCOME) {
        newCondition = BZConditions.LESS;
      }
      if (newCondition != null) {
        BZFilter filterValue = filters.getFilter("mValue");
        BZFilter filterCurrencyValue = filters.getFilter("mCurrencyValue");
        if (filterCurrencyValue == null) {
          if (filterValue != null) {
            filterValue.setActive(true);
            filterValue.setCondition(newCondition);
            filterValue.setValue(0);
          }
        } else {
          filterCurrencyValue.setActive(true);
          filterCurrencyValue.setCondition(newCondition);
          filterCurrencyValue.setValue(0);
          if (filterValue != null) {
            filterValue.setActive(false);
          }
        }
      }
    }
  }

  private void updateModeButtons() {
    if (mIncomeRadio != null) {
      mIncomeRadio.setChecked(mMode == MODE_INCOME);
    }
    if (mOutcomeRadio != null) {
      mOutcomeRadio.setChecked(mMode == MODE_OUTCOME);
    }
  }

  private void updateExpandButtons() {
    // The button only makes sense while drilled in, so it is hidden at the top level.
    if (mExpandLessButton != null) {
      if (mExpandedReportItem != null) {
        mExpandLessButton.setVisibility(View.VISIBLE);
      } else {
        mExpandLessButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void loadEntries(Chart chart, List chartEntries) {
    setEntries(chart, chartEntries);
  }

  @Override
  protected void beforeSelectChartData(Chart chart) {
    // A new data selection rebuilds the report items, so any old drill-down reference is dropped
    // and drawing restarts at the top level.
    super.beforeSelectChartData(chart);
    mExpandedReportItem = null;
  }

  @Override
  protected void afterSelectChartData() {
    // Runs after the data is loaded, so the button matches the reset level.
    updateExpandButtons();
  }

  @Override
  protected Chart createChartView(final View contentView) {
    final PieChart pieChart = (PieChart) super.createChartView(contentView);
    pieChart.getLegend().setEnabled(false);
    pieChart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());
    pieChart.setDescription(null);
    pieChart.setEntryLabelColor(BZAppColors.SECONDARY_TEXT_COLOR);
    pieChart.setEntryLabelTextSize(14);
    pieChart.setHoleColor(BZAppColors.WINDOW_BACKGROUND_COLOR);
    pieChart.setRotationAngle(45);
    // A tap on a slice that has children redraws the pie with those children and animates it. A
    // tap on a leaf is handed to the collection that holds it, for its own click handling.
    pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
      @Override
      public void onValueSelected(Entry e, Highlight h) {
        BZPieEntry pieEntry = (BZPieEntry)e;
        ExpandableReportItem expandableReportItem = pieEntry.getExpandableReportItem();
        if (expandableReportItem.hasChildren()) {
          ChartTurnovers itms = (ChartTurnovers)expandableReportItem.getChildren();
          List<PieEntry> chartEntries = itms.getChartEntries(getContext());
          if (chartEntries != null) {
            // The level only changes once child entries exist, so a null list leaves the chart as
            // it was.
            mExpandedReportItem = expandableReportItem;
            setEntries(pieChart, chartEntries);
            invalidateChart(Easing.EasingOption.EaseOutCirc);
            updateExpandButtons();
          }
        } else {
          ExpandableReportItems expandableReportItems = getExpandableReportItems();
          BZExpandableItem level = expandableReportItem.getExpandableParentOfLevel();

          ChartTurnovers itms;
          // A null parent-of-level means the leaf sits in the top-level collection.
          if (level == null) {
            itms = (ChartTurnovers)getExpandableReportItems();
          } else {
            itms = (ChartTurnovers)level.getChildren();
          }
          itms.onChildClick((Activity)getContext(), null, getFilters(), getCustomCondition(), expandableReportItems, level, expandableReportItem);
          // Clears the selection so the leaf slice does not stay pulled out after its click is
          // handled.
          pieChart.highlightValues(null);
        }
      }

      @Override
      public void onNothingSelected() {

      }
    });
    pieChart.setOnChartGestureListener(new OnChartGestureListener() {
      @Override
      public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}
      @Override
      public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}
      @Override
      public void onChartLongPressed(MotionEvent me) {
        try {
          // Hit-tests the long-press point to find the slice under the finger, if there is one.
          Highlight highlight = pieChart.getHighlightByTouchPoint(me.getX(), me.getY());
          Entry e = pieChart.getEntryForHighlight(highlight);
          if (highlight != null) {
            BZPieEntry pieEntry = (BZPieEntry) e;
            ExpandableReportItem expandableReportItem = pieEntry.getExpandableReportItem();
            ExpandableReportItems expandableReportItems = getExpandableReportItems();
            BZExpandableItem level = expandableReportItem.getExpandableParentOfLevel();

            ChartTurnovers itms;
            // из самого верхнего уровня
            if (level == null) {
              itms = (ChartTurnovers) expandableReportItems;
            } else {
              itms = (ChartTurnovers) level.getChildren();
            }
            // invisible anchor view at the touch point for the context popup
            View fakeView = new View(getContext());
            // A 1x1 transparent view is placed at the touch point as the anchor for the item's
            // long-click UI. It is removed straight after onChildLongClick returns.
            fakeView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            fakeView.setBackgroundColor(0);
            ((ViewGroup)getContentView()).addView(fakeView);
            fakeView.setX(me.getX());
            fakeView.setY(me.getY());
            itms.onChildLongClick((Activity) getContext(), fakeView, getFilters(), getCustomCondition(), expandableReportItems, level, expandableReportItem);
            ((ViewGroup)getContentView()).removeView(fakeView);
          }
        } catch (NullPointerException ex) {
          // A NullPointerException anywhere in the lookup is printed and the press is ignored.
          ex.printStackTrace();
        }
      }

      @Override
      public void onChartDoubleTapped(MotionEvent me) {}

      @Override
      public void onChartSingleTapped(MotionEvent me) {}

      @Override
      public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

      @Override
      public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

      @Override
      public void onChartTranslate(MotionEvent me, float dX, float dY) {}
    });

    Context context = getContext();
    mExpandLessButton = (ImageButton) contentView.findViewById(R.id.bn_expand_less);
    BZTheme.setImage(mExpandLessButton, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
    mExpandLessButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mExpandedReportItem != null) {
          // Moves up one level; a null parent means the top-level report is shown again.
          mExpandedReportItem = mExpandedReportItem.getExpandableParent();

          ChartTurnovers itms;
          if (mExpandedReportItem == null) {
            itms = (ChartTurnovers)getExpandableReportItems();
          } else {
            itms = (ChartTurnovers)mExpandedReportItem.getChildren();
          }
          if (itms != null) {
            List<PieEntry> chartEntries = itms.getChartEntries(getContext());
            if (chartEntries != null) {
              setEntries(pieChart, chartEntries);
              invalidateChart(Easing.EasingOption.EaseOutCirc);
              updateExpandButtons();
            }
          }
        }
      }
    });

    mIncomeRadio = (RadioButton) contentView.findViewById(R.id.radio_set_income_filter);
    mIncomeRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // setMode only rewrites the filters, so the data is refreshed here with the bottom-sheet
        // progress bar.
        setMode(MODE_INCOME);
        ProgressBar bar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
        refreshDataAsync(bar);
      }
    });
    mOutcomeRadio = (RadioButton) contentView.findViewById(R.id.radio_set_outcome_filter);
    mOutcomeRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same sequence as for income, with the opposite sign condition.
        setMode(MODE_OUTCOME);
        ProgressBar bar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
        refreshDataAsync(bar);
      }
    });
    // Syncs the new radios with a mode that settings loading may already have set.
    updateModeButtons();
    return pieChart;
  }

  @Override
  protected int getContentResource(Context context) {
    return R.layout.chart_mp_view_date_range_pie;
  }

  @Override
  protected void exportData(Context context) {
    ReportProducer dataProducer = new ReportProducer();
    // Builds a JavaScript report. The header sets webix date handling, chart_dataset holds the
    // currently shown pie level, and table_dataset holds the transactions matching the current
    // filter conditions.
    String formatWebix = dataProducer.translateFormatToWebix("");

    dataProducer.putJSHeader();
    dataProducer.putFun("webix.i18n.fullDateFormat = \"" + formatWebix + "\"");
    dataProducer.putFun("webix.i18n.setLocale()");
    dataProducer.putVar("dateTimeParser", "webix.Date.strToDate(\"%Y-%n-%d %H:%i:%s\")");
    dataProducer.putVar("chart_header", "''");
    dataProducer.putVar("chart_dataset", getJSON());

    DatabaseHelper databaseHelper = new DatabaseHelper(context);
    Transactions transactions = new Transactions();
    // Selects only the transactions whose master id equals this view's id.
    transactions.setMasterId(getId());

    String orderByString = "";
    String json;
    try {
      json = transactions.Select(databaseHelper, orderByString, getFiltersConditions());
    } finally {
      // The helper is closed even if the select throws.
      databaseHelper.close();
    }
    if (json == null) {
      // With no transaction data, the dialog is shown with a null file and nothing is saved.
      FileReadyDialog.showAtBottom(context, null, R.string.menu_objects_export_to_html);
      return;
    }
    dataProducer.putVar("table_dataset", json);

    String columnsSet = transactions.getFieldsMap(context);
    dataProducer.putVar("table_columns", columnsSet);
    dataProducer.putJSFooter();

    // Saves the assembled report under the base name revenue_expense_pie, and the returned file is
    // offered in the dialog.
    File filePath = dataProducer.saveToFile(context, "revenue_expense_pie");

    FileReadyDialog.showAtBottom(context, filePath, R.string.menu_objects_export_to_html);
  }

  private String getJSON() {
    // Produces a JavaScript array literal with unquoted keys and a trailing semicolon, not strict
    // JSON. It uses the same level choice as the chart: top-level items, or the children of the
    // expanded item.
    StringBuilder json = new StringBuilder(4096);

    json.append("[");
    ExpandableReportItems expandableReportItems = getExpandableReportItems();
    List<PieEntry> entries;
    ChartTurnovers itms;
    if (mExpandedReportItem == null) {
      itms = (ChartTurnovers) expandableReportItems;
    } else {
      itms = (ChartTurnovers)mExpandedReportItem.getChildren();
    }
    entries = itms.getChartEntries(getContext());
    if (entries != null) {
      int i = 0;
      // Each entry becomes an object of the form { value: 120.5, item: "Food", color: "#112233" },
      // with ", " placed before every entry except the first.
      for (PieEntry pie : entries) {
        double value = pie.getValue();
        String label = pie.getLabel();
        if (i != 0) {
          json.append(", ");
        }
        json.append("{ ");
        json.append("value").append(": ");
        json.append(value);
        json.append(", item").append(": ");
        json.append(JSONObject.quote(label));
        // Masks off the alpha byte and prints six hex digits, so a colour 0xFF112233 becomes
        // "#112233". Colours are picked by entry index.
        String color = String.format("#%06X", (0xFFFFFF & MaterialColors.getColor(i)));
        json.append(", color").append(": ");
        json.append("\"").append(color).append("\"");
        json.append("}");

        ++i;
      }
    }
    json.append("];");
    String result = json.toString();
    return result;
  }

  /**
   * Uploads a prepared report to Dropbox on a background thread, then reports the outcome on the
   * UI thread.
   */
  private class DropboxFileWriter extends AsyncTask<Void, Void, Void> {

    /**
     * Written in doInBackground and read in onPostExecute. It stays false when no token is
     * obtained or the upload fails.
     */
    boolean mResult = false;
    private final ReportProducer mDataProducer;

    public DropboxFileWriter(ReportProducer dataProducer) {
      mDataProducer = dataProducer;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // If this returns null, no upload is attempted and the failure toast is shown.
      String token = BZDropbox.getAccessTokenOrAuth(getContext());
      if (token != null) {
        mResult = mDataProducer.saveToDropbox(getContext(), token, "revenue_expense_pie");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // The context must be a RetainActivity. Messages 3 and 4 are posted to its handler before
      // the toast is shown.
      RetainActivity retainActivity = (RetainActivity) getContext();
      retainActivity.getHandler().obtainMessage(3, 0).sendToTarget();
      retainActivity.getHandler().obtainMessage(4, 0).sendToTarget();
      if (mResult) {
        Toast toast = Toast.makeText(getContext(), R.string.message_export_report_dropbox_done, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      } else {
        Toast toast = Toast.makeText(getContext(), R.string.message_export_report_dropbox_not_done, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    // Returns false when the key was consumed by moving up one level and redrawing. Returns true
    // at the top level, or when the new level yields no items or entries. In that case
    // mExpandedReportItem has still moved up, but the chart and button are not redrawn.
    if(mExpandedReportItem != null) {
      mExpandedReportItem = mExpandedReportItem.getExpandableParent();

      ChartTurnovers itms;
      if (mExpandedReportItem == null) {
        itms = (ChartTurnovers)getExpandableReportItems();
      }
      else {
        itms = (ChartTurnovers)mExpandedReportItem.getChildren();
      }
      if (itms != null) {
        List<PieEntry> chartEntries = itms.getChartEntries(getContext());
        if (chartEntries != null) {
          View contentView = getContentView();
          // The chart is looked up by id because the back key arrives outside the createChartView
          // closures that hold the PieChart.
          Chart chart = (Chart)contentView.findViewById(R.id.chart);
          setEntries(chart, chartEntries);
          invalidateChart(Easing.EasingOption.EaseOutCirc);
          updateExpandButtons();
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

}
