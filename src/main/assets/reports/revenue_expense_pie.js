// Pie chart report: PieChartView.exportData declares chart_header, chart_dataset (slices with
// value, item and color), table_dataset (the transactions behind the chart) and table_columns
// before this script runs.
webix.ready(function () {
    webix.ui({
        rows: [
            { type: "header", template: chart_header },
            { view: "chart", type: "pie", height: 400, value: "#value#", color: "#color#",
              label: "#item#", pieInnerText: "#value#", data: chart_dataset },
            { view: "datatable", columns: table_columns, data: table_dataset }
        ]
    });
});
