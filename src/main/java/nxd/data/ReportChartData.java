package nxd.data;

/**
 * Two charts of a report, as ChartBuilder writes them; "[]" is a chart with no points.
 */
public class ReportChartData {
	/**
	 * "[]" is the default, so a report without data still renders an empty chart.
	 */
	public String chart1 = "[]";
	public String chart2 = "[]";
}
