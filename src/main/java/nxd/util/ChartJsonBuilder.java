package nxd.util;

/**
 * The name the top-list reports use for ChartBuilder.
 */
public class ChartJsonBuilder extends ChartBuilder {
}
