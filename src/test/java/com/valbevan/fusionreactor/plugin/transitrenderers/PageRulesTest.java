/*
 * Checks what the renderers put into transaction detail pages, context tabs, the Gantt chart and
 * the graph data, using the shared host fixture. Each test builds transactions timed against the
 * one NOW, renders them with a settings map (mostly the manager user) and searches the page
 * serialised to JSON for expected substrings. The JDBC tests share the jdbc helper, which hangs
 * timed statements under a parent request. The cookie header test switches value masking off on
 * the shared host and turns it back on in a finally block, so later tests still see masked values.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.HOST;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.finished;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.json;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.manager;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.nextId;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.page;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.pages;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.settings;
import static example.SampleTransactions.AMF_CONTEXT;
import static example.SampleTransactions.JSON_CONTEXT;
import static example.SampleTransactions.QUERY_PLAN_CONTEXT;
import static example.SampleTransactions.gzip;
import static example.SampleTransactions.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.JDBCTransaction;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.BuildJsonForGraph;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** The rules that the detail pages, context tabs and charts rest on. */
public class PageRulesTest {

	/**
	 * One timestamp for the whole class, so times set relative to it give exact durations whatever
	 * the test run takes: finished(..., NOW - 100, NOW) lasts 100 ms.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * Renders a context's tab as the host would: the transit registry picks the renderer for the
	 * context, that renderer builds the tab page for a manager, and the page comes back as JSON
	 * text.
	 */
	private static String tab(Context context) {
		return json(HOST.getTransit().getRenderer(context).getTabPage(context, manager()).getPage());
	}

	@Test
	public void mainDetailsListTheErrorResponseWithoutNullValues() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		// Before any error response is set, the main page must have no error table; afterwards the
		// Message entry must show and the Cause entry, whose value is null, must be dropped.
		assertFalse(page(pages("WebRequest", tx, manager()), "main").contains("error_table"));
		tx.setErrorResponse(map("Message", "Service Unavailable", "Cause", null));
		final String main = page(pages("WebRequest", tx, manager()), "main");
		assertTrue(main.contains("error_table") && main.contains("Service Unavailable"));
		assertFalse(main.contains("Cause"));
	}

	@Test
	public void rawCookieHeaderIsSplitIntoCookies() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		// With no Request property at all, the cookies page shows its empty message instead of a
		// table.
		assertTrue(page(pages("WebRequest", tx, manager()), "cookies").contains("This transaction has no Cookies."));
		// The raw header "a=1; b=x=y; <i>c=2" is expected to split on ';' and then at the first
		// '=' only, so b keeps "x=y". Names are HTML-escaped, and each cookie's id is its name
		// plus "_id".
		tx.setProperty("Request", map("Cookies", "a=1; b=x=y; <i>c=2"));
		final String cookies = page(pages("WebRequest", tx, manager()), "cookies");
		assertTrue(cookies.contains("\"id\":\"a_id\"") && cookies.contains("\"value\":\"1\""));
		assertTrue(cookies.contains("\"id\":\"b_id\"") && cookies.contains("\"value\":\"x=y\""));
		assertTrue(cookies.contains("\"id\":\"&lt;i&gt;c_id\",\"title\":\"&lt;i&gt;c\"") && !cookies.contains("<i>"));
	}

	@Test
	public void cookieHeaderObfuscationAndTruncatedHeaders() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		// One cookie header is given through HeaderNames and Header, and the internal count of 3
		// untracked headers must appear as a truncation note.
		tx.setProperty("Request", map("HeaderNames", new Vector<>(Arrays.asList("cookie")), "Header", map("cookie", "JSESSIONID=abc;novalue;theme=dark")));
		tx.setInternalProperty("Request/Header/UntrackedHeaders", 3);
		String headers = page(pages("WebRequest", tx, manager()), "headers");
		// With masking on, the JSESSIONID value becomes asterisks and the name-only part "novalue"
		// becomes an escaped invalid-cookie marker. Every kept pair ends with ';'.
		assertTrue(headers.contains("JSESSIONID=********;?&lt;invalid cookie&gt;?theme=dark;"));
		assertTrue(headers.contains("3 Request Headers have been truncated."));
		// Masking is switched off on the shared host, so the finally block must switch it on
		// again. Otherwise later tests that expect hidden values would fail.
		HOST.getObfuscator().setEnabled(false);
		try {
			headers = page(pages("WebRequest", tx, manager()), "headers");
			assertTrue(headers.contains("JSESSIONID=abc;novalue;theme=dark;"));
		} finally {
			HOST.getObfuscator().setEnabled(true);
		}
	}

	@Test
	public void jsonTabFallsBackToRawDataAndSkipsPointcutOutput() throws Exception {
		// The payload claims GZIP but input_data is plain text, so the tab must fall back to the
		// raw input with a decompression failure note. The output, the exception message and the
		// pointcut source are also in this payload.
		final Map<String, Object> payload = map("type", IJsonSerializer.Type.Json, "compress", IJsonSerializer.ECompression.GZIP);
		payload.put("input_data", "{not gzip}".getBytes(StandardCharsets.UTF_8));
		payload.put("input_type", "application/json");
		payload.put("output_data", "{\"plain\":true}".getBytes(StandardCharsets.UTF_8));
		payload.put("output_type", "application/json");
		payload.put("output_source", "pointcut");
		payload.put("exception", new IllegalStateException("serializer broke"));
		String tab = tab(new Context(JSON_CONTEXT, "JSON", null, payload));
		assertTrue(tab.contains("Json Raw Input Data"));
		assertTrue(tab.contains("Failed to decompress Json input stream."));
		assertTrue(tab.contains("{not gzip}"));
		// The output is expected pretty printed; its quotes appear escaped because the page text
		// is itself a JSON string.
		assertTrue(tab.contains("Json Output Data") && tab.contains("\\\"plain\\\": true"));
		assertTrue(tab.contains("serializer broke"));
		// Second pass: the type becomes Smile, the exception is removed and the input is valid
		// gzip of "{}". The tab must then show neither the input nor the output data heading.
		payload.put("type", IJsonSerializer.Type.Smile);
		payload.remove("exception");
		payload.put("input_data", gzip("{}"));
		tab = tab(new Context(JSON_CONTEXT, "JSON", null, payload));
		assertFalse(tab.contains("Json Input Data") || tab.contains("Json Output Data"));
	}

	@Test
	public void amfTabWithNothingToShowPointsToTheSettings() {
		// An empty payload map is enough for the AMF tab to show its no-methods message.
		assertTrue(tab(new Context(AMF_CONTEXT, "AMF", null, map())).contains("There are no AMF Methods on this request"));
	}

	@Test
	public void queryPlanTabShowsOnlyTheError() {
		// When the payload holds an exception, only that message is shown, HTML-escaped and styled
		// as an error alert; the SQL text is left out.
		final String tab = tab(new Context(QUERY_PLAN_CONTEXT, "Query Plan", null, map("exception", "EXPLAIN not allowed for <anonymous>", "sql", "SELECT 1")));
		assertTrue(tab.contains("\"content\":\"EXPLAIN not allowed for &lt;anonymous&gt;\"") && tab.contains(" alert alert-error"));
		assertFalse(tab.contains("SELECT 1"));
	}

	/**
	 * Builds a finished JDBC child of parent that starts 1000 ms before NOW and lasts duration ms.
	 * The statement, start time and result-set time are set as string properties, and a
	 * jdbc.exec.time aggregate holds half the duration in whole ms. For example, duration 100
	 * gives end NOW - 900 and exec time 50.
	 */
	private static JDBCTransaction jdbc(BaseTransaction parent, String sql, long duration, long resultTime) {
		final JDBCTransaction tx = new JDBCTransaction(nextId(), "H2", "db");
		tx.setStartTime(NOW - 1000);
		tx.finish(NOW - 1000 + duration, ETransactionStatus.FINISHED);
		tx.setProperty("Statement", sql);
		tx.setProperty("StartTime", String.valueOf(NOW - 1000));
		tx.setProperty("TotalResultSetElapsedTime", String.valueOf(resultTime));
		tx.getAggregates().add(new Aggregate("jdbc.exec.time").add(duration / 2));
		parent.addChild(tx);
		return tx;
	}

	@Test
	public void jdbcTabPrunedRowAndSlowestFirstOrder() {
		final BaseTransaction request = finished("WebRequest", NOW - 2000, NOW);
		jdbc(request, "SELECT fast", 100, 10);
		jdbc(request, "SELECT slow", 200, 50);
		// The parent's jdbc.exec.time aggregate gets four values while only two statements are
		// recorded, so the page must report 4 - 2 = 2 as pruned.
		request.getAggregates().add(new Aggregate("jdbc.exec.time").add(50).add(100).add(20).add(30));
		request.getAggregates().add(new Aggregate("jdbc.total.time").add(100).add(200).add(250).add(350));
		String tab = page(pages("WebRequest", request, manager()), "jdbc");
		// With no storage strategy, fast, added first, is expected before slow.
		assertTrue(tab.indexOf("SELECT fast") < tab.indexOf("SELECT slow"));
		assertTrue(tab.contains("\"headers\":[\"SQL\","));
		assertTrue(tab.contains("An additional 2 have been pruned."));
		assertTrue(tab.contains("\"value\":\"600.0\"") && tab.contains("\"value\":\"50.0\""));
		// The SLOWER strategy for JDBCRequest must put the 200 ms statement first and add
		// "(Slowest First)" to the SQL header.
		request.setInternalProperty("/storage/strategy/JDBCRequest", "SLOWER");
		tab = page(pages("WebRequest", request, manager()), "jdbc");
		assertTrue(tab.indexOf("SELECT slow") < tab.indexOf("SELECT fast"));
		assertTrue(tab.contains("SQL (Slowest First)"));
		// Replacing the first aggregate, jdbc.exec.time, with two values matches the two recorded
		// statements, so the pruned note must disappear.
		request.getAggregates().set(0, new Aggregate("jdbc.exec.time").add(50).add(100));
		assertFalse(page(pages("WebRequest", request, manager()), "jdbc").contains("pruned"));
	}

	@Test
	public void jdbcTabOfACloudTunnelRequestGetsATrailingEmptyColumn() {
		final BaseTransaction request = finished("WebRequest", NOW - 2000, NOW);
		jdbc(request, "SELECT tunnelled", 100, 10);
		// The cloud tunnel setting must add an empty eighth header after Row Count and an empty
		// last cell to each row.
		final Map<String, Object> settings = settings("_user", "manager", "x-fusionreactor-cloud-tunnel", "true");
		final String tab = page(pages("WebRequest", request, settings), "jdbc");
		assertTrue(tab.contains("\"headers\":[\"SQL\",\"Data Source\",\"Start Time\",\"Total Time (ms)\",\"DB Time (ms)\",\"Result Time (ms)\",\"Row Count\",\"\"]"));
		assertTrue(tab.contains("{\"value\":\"\",\"extras\":[],\"className\":null}],\"colSpan\":null,\"rowClass\":null,\"id\":\""));
	}

	@Test
	public void jdbcDetailedRowWithoutTimingsOrRowCount() {
		final JDBCTransaction tx = jdbc(finished("WebRequest", NOW - 2000, NOW), "SELECT bare", 100, 0);
		// With no aggregates the DB Time cell (index 4) must read Incomplete. Result time 0 and a
		// RowHighWatermark of -1 must render as "-" in the Result Time and Row Count cells (5 and
		// 6).
		tx.getAggregates().clear();
		tx.setProperty("RowHighWatermark", "-1");
		final Map row = HostFixture.detailedRow("JDBCRequest", tx, manager());
		assertEquals(Arrays.asList("Incomplete", "-", "-"), Arrays.asList(HostFixture.value(row, 4), HostFixture.value(row, 5), HostFixture.value(row, 6)));
	}

	@Test
	public void relationsTreeStartsTwoLevelsUpAndSummarisesSubTransactions() {
		final BaseTransaction a = finished("Chain", NOW - 400, NOW);
		final BaseTransaction b = finished("Chain", NOW - 300, NOW);
		final BaseTransaction c = finished("Chain", NOW - 200, NOW);
		final BaseTransaction d = finished("Chain", NOW - 100, NOW);
		// Chain a→b→c→d. Viewing d, the tree is expected to start two levels above it at b, so a
		// is absent and d's row carries the highlight class.
		a.addChild(b);
		b.addChild(c);
		c.addChild(d);
		// Summary rows come from aggregates named with the frsummary. prefix. The test expects
		// MongoDB before JDBCRequest and a Total cell of 3.
		d.getAggregates().add(new Aggregate("frsummary.JDBCRequest", "JDBCRequest", "").add(5));
		d.getAggregates().add(new Aggregate("frsummary.MongoDB", "MongoDB", "").add(7).add(9));
		d.getAggregates().add(new Aggregate("jdbc.total.time", "zz", "").add(4));
		final String relations = page(pages("Chain", d, manager()), "relations");
		// Only the text from the "_tree" key on is searched, so ids elsewhere on the page cannot
		// satisfy the checks.
		final String tree = relations.substring(relations.indexOf("\"_tree\""));
		assertTrue(tree.contains("\"id\":\"" + b.getPerFlavorTransactionId() + "\""));
		assertFalse(tree.contains("\"id\":\"" + a.getPerFlavorTransactionId() + "\""));
		assertTrue(tree.contains("\"id\":\"" + d.getPerFlavorTransactionId() + "\",\"actions\""));
		assertTrue(tree.contains("\"rowClasses\":[\"highlight\"]"));
		assertTrue(relations.contains("Master Transaction"));
		// The summary table is cut out between the _agg_table and _master_txn markers, so the
		// order check sees only that table.
		final String summary = relations.substring(relations.indexOf("_agg_table"), relations.indexOf("_master_txn"));
		assertTrue(summary.indexOf("MongoDB") < summary.indexOf("JDBCRequest"));
		assertTrue(summary.contains("{\"value\":\"Total\",\"extras\":[],\"className\":\"text-right\"},{\"value\":\"3\""));
	}

	@Test
	public void ganttDepthAndLinkColours() throws Exception {
		final BaseTransaction root = finished("Root", NOW - 500, NOW);
		final BaseTransaction child = finished("Child", NOW - 400, NOW - 100);
		final BaseTransaction grandChild = finished("GrandChild", NOW - 300, NOW - 200);
		final BaseTransaction greatGrandChild = finished("GreatGrandChild", NOW - 250, NOW - 220);
		final BaseTransaction link = finished("Link", NOW - 50, NOW);
		root.addChild(child);
		child.addChild(grandChild);
		grandChild.addChild(greatGrandChild);
		root.addLink(link);
		final PageContributorImpl gantt = HOST.getPageContributor("txnGantt");
		final String txn = String.valueOf(root.getTransactionId());
		// Categories run from the deepest row back up to Root, with the link first. Depth 1 keeps
		// only Root's direct child plus the link.
		gantt.execute(settings("txn", txn, "hc", "", "depth", "1"));
		assertEquals("[\"Link\",\"Child\",\"Root\"]", categories(gantt.getPageString()));
		// Child rows and link rows are expected to carry different colours.
		assertTrue(gantt.getPageString().contains("{\"flavour\":\"Child\",\"color\":\"#7CB5EC\""));
		assertTrue(gantt.getPageString().contains("{\"flavour\":\"Link\",\"color\":\"#19a825\""));
		// Without a depth setting the chart is expected to reach GrandChild, two levels down, and
		// still show the link.
		gantt.execute(settings("txn", txn, "hc", ""));
		assertEquals("[\"Link\",\"GrandChild\",\"Child\",\"Root\"]", categories(gantt.getPageString()));
		// Depth -1 must show every level down to GreatGrandChild, and links false must drop the
		// Link row.
		gantt.execute(settings("txn", txn, "hc", "", "depth", "-1", "links", "false"));
		assertEquals("[\"GreatGrandChild\",\"GrandChild\",\"Child\",\"Root\"]", categories(gantt.getPageString()));
	}

	private static String categories(String dataSet) {
		// Skips past the "categories": key, which is 13 characters long, and stops before the last
		// character. This relies on the categories array being the last value before the closing
		// brace.
		return dataSet.substring(dataSet.indexOf("\"categories\":") + 13, dataSet.length() - 1);
	}

	@Test
	public void graphDataSeriesFollowTheLevelsAndRunningEndsNow() {
		final BaseTransaction root = finished("Root", NOW - 500, NOW);
		final BaseTransaction first = finished("Child", NOW - 400, NOW - 300);
		final BaseTransaction second = finished("Child", NOW - 300, NOW - 200);
		final BaseTransaction grandChild = HostFixture.open("GrandChild", NOW - 250);
		root.addChild(first);
		root.addChild(second);
		second.addChild(grandChild);
		// Read before building, so the end of the still-open grandChild, taken at build time, can
		// be bounded from below.
		final long before = System.currentTimeMillis();
		final Map graph = new BuildJsonForGraph(root).getGraphJson();
		// Root has two children and one grandchild. The test expects a count of 2, four entries in
		// series2 and the grandchild under key 1 in series3.
		assertEquals(2, graph.get("count"));
		assertEquals(4, ((Map) graph.get("series2")).size());
		final Map series3 = (Map) graph.get("series3");
		assertEquals(grandChild.getStartTime(), series3.get("1Start"));
		// A running transaction's end is expected to be the current time, so it is at least the
		// time read just before the build.
		assertTrue((Long) series3.get("1End") >= before);
		assertEquals(4, graph.size());
	}

	@Test
	public void aggregatesTabIsLeftOutWhenJdbcAggregatesArePresent() {
		final BaseTransaction tx = finished("HttpClient", NOW - 100, NOW);
		tx.getAggregates().add(new Aggregate("retries").add(2));
		// A plain aggregate gives the page list an __aggregats page; once a jdbc.row.count
		// aggregate is added, that page must be gone.
		assertTrue(HostFixture.pageIds(pages("HttpClient", tx, manager())).contains("__aggregats"));
		tx.getAggregates().add(new Aggregate("jdbc.row.count").add(2));
		assertFalse(HostFixture.pageIds(pages("HttpClient", tx, manager())).contains("__aggregats"));
	}
}
