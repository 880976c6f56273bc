/*
 * Serves a transaction breakdown in one of three forms, chosen by request parameters. The hc form
 * returns Highcharts JSON rows built by HighChartsDataSetGenerator. The page form returns a page
 * definition whose graph fetches that JSON back from this same command. Otherwise it draws a
 * JFreeChart Gantt chart and returns it as a PNG. Both the JSON and the PNG walk the transaction's
 * children, and optionally its links, recursively down to a depth limit, where -1 means unlimited.
 * The transit and configuration services are injected through the bind methods.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.time.SimpleTimePeriod;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TransactionGanttChart extends PageContributorImpl {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit iTransit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Override
	protected void doCommand() throws Exception {
		// hc is tested first, so a request carrying both hc and page gets JSON.
		if (parameters.containsKey("hc")) {
			doHCCommand();
			return;
		}

		if (parameters.containsKey("page")) {
			doPage();
			return;
		}

		int depth = parameterOrDefault("depth", 2);
		boolean showLinks = parameterOrDefault("links", true);

		// A missing txn parameter becomes the text "null", which makes Long.valueOf throw. Here
		// depth defaults to 2 without consulting configuration.
		JFreeChart chart = createChart(createDataset(Long.valueOf(String.valueOf(parameters.get("txn"))), depth, showLinks), true);

		int width = parameterOrDefault("width", 1920);
		int height = parameterOrDefault("height", 1080);
		// The image is rendered at the requested size (1920x1080 by default) and encoded as PNG
		// bytes for the response.
		byte[] bytes = ChartUtilities.encodeAsPNG(chart.createBufferedImage(width, height));
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		setResponseContent(byteArrayInputStream, "image/png", "200 OK");
	}

	private void doPage() {
		PageBuilder pageBuilder = new PageBuilder("_T", "asd");

		// This anonymous subclass only adds type "gantt" to the section's JSON, on top of what the
		// base section produces.
		GraphSection overviewGraph = new GraphSection("_gantt_chart", "Transaction Breakdown") {
			@Override
			protected Map getJsonObject() {
				Map jsonObject = super.getJsonObject();
				jsonObject.put("type", "gantt");
				return jsonObject;
			}
		};

		pageBuilder.addSection(overviewGraph);

		overviewGraph.setType(GraphSection.Type.Full);
		Graph gantt = overviewGraph.addGraph("_gantt", Graph.Type.normal);

		Panel panel = new Panel("_gantt_panel");

		GraphSeries series = new GraphSeries("a");
		series.setType(GraphSeries.Type.frgantt);
		panel.addSeries(series);
		gantt.addPanel(panel);

		// The request parameter wins; otherwise the configured value is used, and 2 if that key is
		// absent.
		int depth = parameterOrDefault("depth", configuration.getIntValue("transaction.gantt.depth", 2));
		final long txn = Long.valueOf(String.valueOf(parameters.get("txn")));
		boolean showLinks = parameterOrDefault("links", true);
		// Points the client back at this command with the hc flag and the same settings. For
		// example, depth 3, txn 42 and links true give "&depth=3&hc&txn=42&links=true", which
		// doHCCommand handles.
		overviewGraph.setDataLocation(Link.reactorCommand("txnGantt", "&depth=" + depth + "&hc&txn=" + txn + "&links=" + showLinks));
		setPageString(pageBuilder.toJSONString());
	}

	private void doHCCommand() {
		final boolean showLinks = parameterOrDefault("links", true);
		final int depth = parameterOrDefault("depth", configuration.getIntValue("transaction.gantt.depth", 2));
		final long txn = Long.valueOf(String.valueOf(parameters.get("txn")));

		BaseTransaction transaction = iTransit.getTransaction(txn);
		if (transaction == null) {
			throw new RuntimeException("Cannot find transaction: " + txn);
		}
		HighChartsDataSetGenerator highChartsDataSetGenerator = new HighChartsDataSetGenerator(transaction, depth, showLinks);
		setPageString(SerializeJson.serialize(highChartsDataSetGenerator.createDataset()).toString());
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so text such as "yes" yields false;
	 * the default applies only when the parameter is absent.
	 */
	private boolean parameterOrDefault(String name, boolean defaultValue) {
		Object value = parameters.get(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Boolean.valueOf(String.valueOf(value));
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	/**
	 * Non-numeric text such as "abc" falls back to the default.
	 */
	private int parameterOrDefault(String name, int defaultValue) {
		Object value = parameters.get(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(String.valueOf(value));
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	/**
	 * Builds a single task series: the root transaction first, then its children and, when
	 * showLinks is set, its links. Any flavor starting with "uem-" is skipped along with
	 * everything beneath it.
	 */
	private IntervalCategoryDataset createDataset(long id, int depth, boolean showLinks) {
		BaseTransaction transaction = iTransit.getTransaction(id);
		if (transaction == null) {
			throw new RuntimeException("Cannot find transaction: " + id);
		}
		TaskSeries taskSeries = new TaskSeries("Transaction");
		TaskSeriesCollection taskSeriesCollection = new TaskSeriesCollection();
		// An end time of -1 is treated as still running and drawn up to the current time.
		Task task = new Task(transaction.getFlavor(),
				new SimpleTimePeriod(new Date(transaction.getStartTime()),
						new Date(transaction.getEndTime() == -1 ? System.currentTimeMillis() : transaction.getEndTime()))
		);
		taskSeries.add(task);
		taskSeriesCollection.add(taskSeries);
		List<BaseTransaction> allTxn = transaction.getDirectChildren();
		if (showLinks) {
			// Links are appended after the children, so they are plotted after them.
			allTxn.addAll(transaction.getDirectLinks());
		}
		for (BaseTransaction directChild : allTxn) {
			if (directChild.getFlavor().startsWith("uem-")) {
				continue;
			}
			taskSeries.add(new Task(directChild.getFlavor(), new SimpleTimePeriod(
					new Date(directChild.getStartTime()),
					new Date(directChild.getEndTime() == -1 ? System.currentTimeMillis() : directChild.getEndTime()))
			));
			// a depth of -1 means no limit
			if ((((depth - 1) <= 0) && (depth != -1))) {
				continue;
			}
			// Trace: depth 2 adds the children and recurses with 1; inside addDepth, 1-1=0 stops
			// further recursion, so children and grandchildren are shown. Depth 1 or 0 shows
			// children only, and -1 is passed down unchanged.
			addDepth(depth == -1 ? -1 : depth - 1, directChild, taskSeries, showLinks);
		}

		return taskSeriesCollection;
	}

	/**
	 * The depth here is already decremented by the caller; all tasks go into the one series passed
	 * in, in depth-first order.
	 */
	private void addDepth(int depth, BaseTransaction directChild, TaskSeries series, boolean showLinks) {
		List<BaseTransaction> allTxn = directChild.getDirectChildren();
		if (showLinks) {
			allTxn.addAll(directChild.getDirectLinks());
		}
		for (BaseTransaction baseTransaction : allTxn) {
			if (baseTransaction.getFlavor().startsWith("uem-")) {
				continue;
			}
			series.add(new Task(baseTransaction.getFlavor(), new SimpleTimePeriod(
					new Date(baseTransaction.getStartTime()),
					new Date(baseTransaction.getEndTime() == -1 ? System.currentTimeMillis() : baseTransaction.getEndTime()))
			));

			if ((((depth - 1) <= 0) && (depth != -1))) {
				continue;
			}
			addDepth(depth == -1 ? -1 : depth - 1, baseTransaction, series, showLinks);
		}
	}

	private JFreeChart createChart(IntervalCategoryDataset dataset, boolean showLabels) {
		// The chart has no title or axis labels, and has a legend but no tooltips or URLs.
		JFreeChart chart = ChartFactory.createGanttChart(
				null,
				null,
				null,
				dataset,
				true,
				false,
				false
		);

		Font verdana = new Font("Verdana", Font.PLAIN, 10);

		LegendTitle legend = chart.getLegend();
		legend.setItemFont(verdana);
		legend.setBorder(0, 0, 0, 0);
		// The legend is styled and then hidden, so it never appears in the image.
		legend.setVisible(false);

		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(Color.WHITE);
		// Alpha 0 makes the plot background fully transparent despite the white paint.
		plot.setBackgroundAlpha(0);
		plot.setDomainGridlinePaint(Color.BLACK);
		plot.setRangeGridlinePaint(Color.BLACK);
		plot.setOutlineVisible(false);

		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setTickLabelFont(verdana);
		domainAxis.setVisible(showLabels);

		ValueAxis rangeAxis = plot.getRangeAxis(0);
		rangeAxis.setAxisLineVisible(false);
		rangeAxis.setTickMarksVisible(false);

		rangeAxis.setLabelFont(verdana);
		rangeAxis.setTickLabelFont(verdana);
		BarRenderer renderer = (BarRenderer) plot.getRenderer(0);

		// Series 0 and the base setting get the same partly transparent colour (alpha 192 of 255),
		// so every bar looks the same whichever setting the renderer reads.
		renderer.setSeriesPaint(0, new Color(22, 140, 191, 192));
		renderer.setSeriesStroke(0, new BasicStroke(4));

		renderer.setBasePaint(new Color(22, 140, 191, 192));
		renderer.setBaseStroke(new BasicStroke(4));

		renderer.setBaseOutlinePaint(new Color(22, 140, 191, 192));
		renderer.setBaseOutlineStroke(new BasicStroke(10));

		renderer.setSeriesOutlinePaint(0, new Color(22, 140, 191, 192));
		renderer.setSeriesOutlineStroke(0, new BasicStroke(10));

		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardBarPainter());
		plot.setRenderer(renderer);

		// A Gantt chart's range axis is a date axis, which is why this cast holds; tick labels use
		// the shared time format.
		DateAxis axis = (DateAxis) plot.getRangeAxis();
		axis.setDateFormatOverride(Formatter.getTimeFormat());
		return chart;
	}

	protected String getPageUrlId() {
		// Matches the command name that doPage builds into its data link.
		return "txnGantt";
	}

	protected void bindITransit(ITransit iTransit) {
		this.iTransit = iTransit;
	}

	protected void unbindITransit(ITransit transit) {
		// The field is cleared only if the unbound service is the one held, so a replacement bound
		// earlier is kept.
		if (this.iTransit == transit) {
			this.iTransit = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	/**
	 * Turns a transaction tree into Highcharts point maps, each holding flavour, color, x (start),
	 * x2 (end) and a row index y. The id field is the next free row and is shared across the
	 * recursion. Because id is never reset, each instance serves one createDataset call, and
	 * doHCCommand creates a new one per request.
	 */
	final static class HighChartsDataSetGenerator {
		private final BaseTransaction transaction;
		private final int depth;
		private final boolean showLinks;
		private int id;

		HighChartsDataSetGenerator(BaseTransaction transaction, int depth, boolean showLinks) {

			this.transaction = transaction;
			this.depth = depth;
			this.showLinks = showLinks;
			this.id = 1;
		}

		Map<String, Object> createDataset() {
			List<Map<String, Object>> maps = new ArrayList<>();
			HashMap<String, Integer> flavourIndexMap = new LinkedHashMap<>();
			// Children are fetched separately from allTxn, so the colour test below can tell
			// direct children from links that were appended to allTxn.
			List<BaseTransaction> directChildren = transaction.getDirectChildren();
			final List<BaseTransaction> allTxn = transaction.getDirectChildren();
			if (showLinks) {
				allTxn.addAll(transaction.getDirectLinks());
			}

			Map<String, Object> parentMap = new LinkedHashMap<>();
			maps.add(parentMap);
			parentMap.put("flavour", transaction.getFlavor());
			parentMap.put("color", "#7CB5EC");
			// The root always takes row 0 before inversion, and its end time is passed through
			// raw, so -1 is not replaced.
			parentMap.put("x2", transaction.getEndTime());
			parentMap.put("y", 0);
			parentMap.put("x", transaction.getStartTime());

			for (BaseTransaction directChild : allTxn) {
				Map<String, Object> map = new LinkedHashMap<>();
				maps.add(map);
				final long startTime = directChild.getStartTime();
				final long endTime = directChild.getEndTime();
				final String flavor = directChild.getFlavor();
				map.put("flavour", flavor);
				// Direct children get the first colour and links get the second.
				map.put("color", directChildren.contains(directChild) ? "#7CB5EC" : "#19a825");
				map.put("x2", endTime);
				// Each flavor gets one row: the first occurrence claims id and later ones reuse
				// it. With children B, C, B, the rows are 1, 2, 1.
				final Integer index = flavourIndexMap.get(flavor);
				if (index == null) {
					flavourIndexMap.put(flavor, id);
					map.put("y", id++);
				} else {
					map.put("y", index);
				}
				map.put("x", startTime);
				if ((((depth - 1) <= 0) && (depth != -1))) {
					continue;
				}
				addDepth(depth == -1 ? -1 : depth - 1, directChild, maps, flavourIndexMap);
			}
			// Trace: root A with rows {B:1, C:2} gives [A, B, C], reversed to [C, B, A]. Inversion
			// then moves A to 2, B to 1 and C to 0, which matches these positions.
			final ArrayList<String> categories = new ArrayList<>(flavourIndexMap.keySet());
			categories.add(0, transaction.getFlavor());
			HashMap<String, Object> jsonData = new LinkedHashMap<>();
			Collections.reverse(categories);
			jsonData.put("data", invertYAxis(maps, categories.size()));
			jsonData.put("categories", categories);
			return jsonData;
		}

		private List<Map<String, Object>> invertYAxis(List<Map<String, Object>> maps, int length) {
			for (Map<String, Object> map : maps) {
				final int y = (int) map.get("y");
				// For example, with length 3, y 0 becomes 2 and y 2 becomes 0, which lines the
				// rows up with the reversed category list.
				map.put("y", length - 1 - y);
			}
			return maps;
		}

		/**
		 * Unlike the PNG path, this walk does not skip "uem-" flavors; the depth and link handling
		 * follow createDataset.
		 */
		private void addDepth(int depth, BaseTransaction txn, List<Map<String, Object>> maps, final HashMap<String, Integer> flavourIndexMap) {
			List<BaseTransaction> directChildren = txn.getDirectChildren();
			final List<BaseTransaction> allTxn = txn.getDirectChildren();
			if (showLinks) {
				allTxn.addAll(txn.getDirectLinks());
			}
			for (BaseTransaction directChild : allTxn) {
				Map<String, Object> map = new LinkedHashMap<>();
				maps.add(map);
				final long startTime = directChild.getStartTime();
				final long endTime = directChild.getEndTime();
				final String flavor = directChild.getFlavor();
				final Integer index = flavourIndexMap.get(flavor);
				map.put("flavour", directChild.getFlavor());
				map.put("color", directChildren.contains(directChild) ? "#7CB5EC" : "#19a825");
				map.put("x2", endTime);
				if (index == null) {
					flavourIndexMap.put(flavor, id);
					map.put("y", id++);
				} else {
					map.put("y", index);
				}
				map.put("x", startTime);
				if ((((depth - 1) <= 0) && (depth != -1))) {
					continue;
				}
				addDepth(depth == -1 ? -1 : depth - 1, directChild, maps, flavourIndexMap);
			}
		}
	}

}
