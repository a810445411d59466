package nxd.util;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Points of a report chart, written as a JSON array of [label, value] pairs, e.g.
 * [["00:00",12],["01:00",0]]. A value that is a whole number is written as a number.
 */
public class ChartBuilder {
	private final List<Object> points = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public void add(String label, String value) {
		JSONArray point = new JSONArray();
		point.add(CommonUtil.toStr(label));
		// Only an optional minus and digits count as a whole number, so "1.5" stays a JSON string.
		// Surrounding spaces are trimmed before parsing.
		point.add(CommonUtil.isNumeric(value) ? (Object) Long.valueOf(value.trim()) : CommonUtil.toStr(value));
		points.add(point);
	}

	/**
	 * Same as add().
	 */
	public void addPoint(String label, String value) { add(label, value); }

	@Override
	public String toString() {
		return JSONArray.toJSONString(points);
	}
}
