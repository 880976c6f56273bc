/*
 * Each test renders what the host's UI would ask for: rows, detailed rows and pages of the shared
 * sample transactions, serialized to JSON maps through HostFixture's helpers. It then checks cell
 * values, class names, extras, action ids, page ids and page content. The host and samples are
 * created once for the whole run and shared by every test, so the one test that changes the host
 * configuration restores it in a finally block. The same sample objects are rendered by many
 * tests, which expect rendering to leave them unchanged. The last two tests drive the Gantt page
 * contributor and the graph builder directly.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.HOST;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.SAMPLE;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.actionIds;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.cells;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.className;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.detailedRow;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.extras;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.json;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.manager;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.page;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.pageIds;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.pages;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.renderer;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.row;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.settings;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.value;
import static example.SampleTransactions.AMF_CONTEXT;
import static example.SampleTransactions.GENERIC_CONTEXT;
import static example.SampleTransactions.JSON_CONTEXT;
import static example.SampleTransactions.MONGO_EXPLAIN_CONTEXT;
import static example.SampleTransactions.QUERY_PLAN_CONTEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer.IColumns;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.BuildJsonForGraph;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/** One test a job of the plugin, reached as the host reaches it. */
public class JobsTest {

	@Test
	public void scrActivatesAllComponents() {
		// The bundle declares 18 components, and all of them must be active.
		assertEquals(18, HOST.componentCount());
		assertEquals(18, HOST.activeComponentCount());
	}

	@Test
	public void genericRendererIsTheFallbackWithRowColumnsAndPages() {
		// assertSame proves the lookup of an unknown flavour returns the default renderer instance
		// itself.
		assertSame(renderer("Default"), renderer(SAMPLE.generic.getFlavor()));
		final Map row = row("Scheduler", SAMPLE.generic, manager());
		assertEquals(8, cells(row).size());
		assertEquals("FINISHED", value(row, 1));
		assertEquals("Scheduler/nightly", extras(row, 1).get(0));
		// The angle brackets in the description come back as HTML entities.
		assertTrue(value(row, 4).contains("Nightly report &lt;all regions&gt;"));
		final List<Map> pages = pages("Scheduler", SAMPLE.generic, manager());
		// The list fixes both which pages exist and their order.
		assertEquals(Arrays.asList("main", "properties", GENERIC_CONTEXT, "errors", "stack_trace", "__aggregats"), pageIds(pages));
		assertTrue(page(pages, "properties").contains("region"));
		assertTrue(page(pages, "errors").contains("IllegalStateException: report store unavailable"));
		assertTrue(page(pages, "__aggregats").contains("Rows written per region"));
	}

	@Test
	public void webRequestRowAndPages() {
		final Map row = row("WebRequest", SAMPLE.webRequest, manager());
		assertEquals("200", value(row, 1));
		// Class names carry a leading space, so the expected string keeps it.
		assertEquals(" success", className(row, 1));
		// The first extra joins the client address and the HTTP method with a slash.
		assertEquals("127.0.0.1/POST", extras(row, 1).get(0));
		assertTrue(extras(row, 1).get(1).contains("GD_ACCEPTED"));
		assertTrue(value(row, 4).contains("/shop/checkout"));
		final List<String> urlExtras = extras(row, 4);
		// & is escaped as &amp; and the password value is replaced by asterisks.
		assertEquals("item=42&amp;password=********", urlExtras.get(0));
		assertTrue(urlExtras.get(1).contains(">Cart</a> | 3 items | 59.90 EUR"));
		assertEquals("1,500", value(row, 5));
		assertEquals("300", value(row, 6));
		assertEquals("250", value(row, 7));
		final List<Map> pages = pages("WebRequest", SAMPLE.webRequest, manager());
		assertEquals(Arrays.asList("main", "headers", "cookies", "jdbc", "properties", "relations", GENERIC_CONTEXT, AMF_CONTEXT,
				JSON_CONTEXT), pageIds(pages));
		final String main = page(pages, "main");
		for (String table : new String[] { "request_table", "stream_metrics", "memory_table", "jdbc_table", "api_table", "db_table",
				"thread_table" }) {
			assertTrue(table, main.contains(table));
		}
		assertTrue(main.contains("200 OK"));
		assertTrue(page(pages, "headers").contains("Request Headers"));
		assertTrue(page(pages, "cookies").contains("JSESSIONID"));
		assertTrue(page(pages, "jdbc").contains("JDBC Details"));
	}

	@Test
	public void queuedWebRequestShowsQueueTimes() {
		final Map<String, Object> settings = manager();
		// A one-day limit keeps the time left positive however long the run takes.
		settings.put("__fr__queued", "86400000");
		final Map row = row("WebRequest", SAMPLE.webRequest, settings);
		final long entry = SAMPLE.now - 3000;
		assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(entry)), value(row, 0));
		// A queued row has 6 cells instead of the usual set.
		assertEquals(6, cells(row).size());
		final long inQueue = Long.parseLong(value(row, 4).replace(",", ""));
		final long left = Long.parseLong(value(row, 5).replace(",", ""));
		// The tracker entered the queue 3000 ms before the samples' now, so at least 3000 ms have
		// passed, and time in the queue plus time left always adds up to the limit.
		assertTrue(inQueue >= 3000);
		assertEquals(86400000, inQueue + left);
		// The time-in-queue cell gets the error class.
		assertEquals(" error", className(row, 4));
	}

	@Test
	public void rowActionsFollowUserLevelAndState() {
		assertEquals(Arrays.asList("details_button", "cp_button"), actionIds(row("WebRequest", SAMPLE.webRequest, manager())));
		// The observer user gets only the details action, without the cp_button that the manager
		// gets.
		assertEquals(Arrays.asList("details_button"), actionIds(row("WebRequest", SAMPLE.webRequest, settings("_user", "observer"))));
		// A running statement adds the stack trace, kill and stop-tracking actions, and the last
		// action id ends with the thread id 31 set by buildJdbc.
		assertEquals(Arrays.asList("details_button", "stackTrace_button", "kill_button", "stopTracking_button", "debug31"),
				actionIds(row("JDBCRequest", SAMPLE.runningJdbc, manager())));
		assertEquals(Arrays.asList("stackTrace_button", "kill_button", "stopTracking_button", "debug44"),
				actionIds(row("MongoDB", SAMPLE.mongoOperation, manager())));
	}

	@Test
	public void outgoingHttpCallRowAndPages() {
		final Map row = row("HttpClient", SAMPLE.outgoingHttp, manager());
		assertEquals("503", value(row, 1));
		assertEquals(" error high", className(row, 1));
		assertTrue(value(row, 4).contains("POST http://localhost:9090/pay"));
		assertEquals("order=1001&amp;token=********", extras(row, 4).get(0));
		// All three client flavours resolve to the same renderer instance.
		for (String flavour : new String[] { "OkHttp", "Micronaut", "Vertx" }) {
			assertSame(renderer("HttpClient"), renderer(flavour));
		}
		assertEquals(Arrays.asList("main", "headers", "cookies", "properties"), pageIds(pages("HttpClient", SAMPLE.outgoingHttp, manager())));
	}

	@Test
	public void httpClientCallRowAndHeadersTab() {
		final Map row = row("HTTPClient", SAMPLE.httpClientCall, manager());
		assertEquals("404", value(row, 1));
		assertEquals(" warning medium", className(row, 1));
		// This flavour renders 6 cells.
		assertEquals(6, cells(row).size());
		final List<Map> pages = pages("HTTPClient", SAMPLE.httpClientCall, manager());
		assertEquals(Arrays.asList("main", "headers", "cookies", "properties"), pageIds(pages));
		final String headers = page(pages, "headers");
		assertTrue(headers.contains("Response Headers"));
		// Only the session cookie's value is starred; lang keeps its value, and each pair is
		// followed by ';'.
		assertTrue(headers.contains("session=********;lang=en;"));
		assertTrue(!headers.contains("request_table") && !headers.contains("response_table"));
	}

	@Test
	public void jdbcStatementRowsAndPages() {
		final Map row = row("JDBCRequest", SAMPLE.finishedJdbc, manager());
		// Single quotes in the SQL are escaped as &#39;.
		assertTrue(value(row, 4).contains("SELECT id, total FROM orders WHERE customer = &#39;bob&#39;"));
		assertEquals("shopdb", extras(row, 4).get(0));
		final Map detailed = detailedRow("JDBCRequest", SAMPLE.finishedJdbc, manager());
		assertEquals(7, cells(detailed).size());
		assertTrue(json(detailed.get("subRows")).contains("OrderDao.findOrders(OrderDao.java:88)"));
		assertEquals("shopdb", value(detailed, 1));
		// 980.0 is the statement's duration, 1380 - 400 ms after the web request start.
		assertEquals("980.0", value(detailed, 3));
		assertEquals("80.0", value(detailed, 4));
		assertEquals("30.0", value(detailed, 5));
		assertEquals("17", value(detailed, 6));
		// The detailed row carries only the query-plan action.
		assertEquals(Arrays.asList("_plan"), actionIds(detailed));
		final List<Map> pages = pages("JDBCRequest", SAMPLE.finishedJdbc, manager());
		assertEquals(Arrays.asList("main", "stack_trace", "jdbc", "relations", "errors", QUERY_PLAN_CONTEXT), pageIds(pages));
		assertTrue(page(pages, "main").contains("data_source_table"));
		assertTrue(page(pages, "main").contains("localhost:3306"));
		// The JDBC summary page belongs to the parent web request, not to the statement.
		final String jdbcTab = page(pages("WebRequest", SAMPLE.webRequest, manager()), "jdbc");
		assertTrue(jdbcTab.contains("JDBC Summary"));
		assertTrue(jdbcTab.contains("Running JDBC"));
		assertTrue(jdbcTab.contains("SQL (Slowest First)"));
		assertTrue(jdbcTab.contains("An additional 2 have been pruned."));
		assertTrue(jdbcTab.contains("Totals"));
	}

	@Test
	public void jdbcListByRowCount() {
		final ITransactionRenderer renderer = renderer("JDBCRequestRowCountRenderer");
		assertEquals("Row Count", renderer.getRowColumns(false).getHeaders()[6]);
		final Map row = row("JDBCRequestRowCountRenderer", SAMPLE.finishedJdbc, manager());
		// The row-count list has 7 cells, the row count being the last one.
		assertEquals(7, cells(row).size());
		assertEquals("17", value(row, 6));
	}

	@Test
	public void memoryListsShowAllocatedBytes() {
		// The generic transaction has no memory snapshot, so its cell reads Disabled; the others
		// show the byte counts set in SampleTransactions with grouping commas.
		final Object[][] lists = { { "transactionMemoryRenderer", SAMPLE.generic, "Disabled" },
				{ "WebRequestMemoryRenderer", SAMPLE.webRequest, "524,288" }, { "JDBCRequestMemoryRenderer", SAMPLE.finishedJdbc, "4,096" },
				{ "mongoMemoryRenderer", SAMPLE.mongoOperation, "2,048" } };
		for (Object[] list : lists) {
			final String flavour = (String) list[0];
			final IColumns columns = renderer(flavour).getRowColumns(false);
			assertEquals(flavour, "Mem Allocated (B)", columns.getHeaders()[5]);
			final Map row = row(flavour, (com.valbevan.apm.transit.txn.BaseTransaction) list[1], manager());
			// Every memory list renders exactly as many cells as it has headers.
			assertEquals(flavour, columns.getHeaders().length, cells(row).size());
			assertEquals(flavour, list[2], value(row, 5));
		}
	}

	@Test
	public void mongoOperationRowAndPages() {
		assertTrue(value(row("MongoDB", SAMPLE.mongoOperation, manager()), 4).contains("find users {&quot;name&quot;: &quot;bob&quot;"));
		// The configuration belongs to the shared host, so the finally block restores it even when
		// the assertion fails.
		HOST.getConfiguration().set("mongo.obfuscation", "true");
		try {
			assertTrue(value(row("MongoDB", SAMPLE.mongoOperation, manager()), 4).contains("find users {?: ?, ?: ?}"));
		} finally {
			HOST.getConfiguration().set("mongo.obfuscation", "false");
		}
		final List<Map> pages = pages("MongoDB", SAMPLE.mongoOperation, manager());
		assertEquals(Arrays.asList("main", "properties", MONGO_EXPLAIN_CONTEXT), pageIds(pages));
		final String main = page(pages, "main");
		assertTrue(main.contains("data_source_table"));
		assertTrue(main.contains("localhost:27017") && main.contains("STANDALONE"));
	}

	@Test
	public void genericContextTab() {
		final String tab = page(pages("WebRequest", SAMPLE.webRequest, manager()), GENERIC_CONTEXT);
		assertTrue(tab.contains("Short Decorations"));
		assertTrue(tab.contains("3 items<br/>59.90 EUR<br/>"));
		// The tree keeps the insertion order that SampleTransactions.map preserves.
		assertTrue(tab.contains("\"tree\":{\"items\":3,\"total\":59.9,\"lines\":{\"A1\":2,\"B7\":1}}"));
	}

	@Test
	public void amfContextTabRollsUpThePayload() {
		final String tab = page(pages("WebRequest", SAMPLE.webRequest, manager()), AMF_CONTEXT);
		assertTrue(tab.contains("AMF Methods"));
		assertTrue(tab.contains("CartService.checkout()<br/>"));
		assertTrue(tab.contains("\"tree\":{\"method\":\"checkout\",\"quantity\":42,\"price\":1.5,\"args\":{\"customer\":\"bob\",\"express\":true}}"));
	}

	@Test
	public void jsonContextTabDecompressesInputAndOutput() {
		final String tab = page(pages("WebRequest", SAMPLE.webRequest, manager()), JSON_CONTEXT);
		assertTrue(tab.contains("Json Input Data"));
		// The decompressed payload is pretty-printed and embedded as a string in the page JSON,
		// which is why its quotes appear escaped.
		assertTrue(tab.contains("\\\"sku\\\": \\\"A1\\\""));
		assertTrue(tab.contains("Json Output Data"));
		assertTrue(tab.contains("\\\"status\\\": \\\"accepted\\\""));
	}

	@Test
	public void queryPlanTabShowsSqlAndPlans() {
		final String tab = page(pages("JDBCRequest", SAMPLE.finishedJdbc, manager()), QUERY_PLAN_CONTEXT);
		assertTrue(tab.contains("\"content\":\"SELECT id, total FROM orders WHERE customer = &#39;bob&#39; AND id &gt; 42\""));
		// Spaces in plan rows are rendered as &nbsp;.
		assertTrue(tab.contains("Index&nbsp;Scan&nbsp;using&nbsp;orders_customer"));
		assertTrue(tab.contains("\"headers\":[\"Id\",\"SelectType\",\"Table\",\"RowsExamined\"]"));
	}

	@Test
	public void mongoExplainTab() {
		final String tab = page(pages("MongoDB", SAMPLE.mongoOperation, manager()), MONGO_EXPLAIN_CONTEXT);
		assertTrue(tab.contains("Duration (Nanos)"));
		// 3500 is the explain's end minus its start, 4500 - 1000.
		assertTrue(tab.contains("\"3500\""));
		assertTrue(tab.contains("\"queryPlanner\"") && tab.contains("\"users\"") && tab.contains("\"shop\""));
		assertTrue(tab.contains("\\\"stage\\\": \\\"COLLSCAN\\\""));
		assertTrue(tab.contains("\\\"name\\\": \\\"bob\\\""));
	}

	@Test
	public void ganttChartPageDataSetAndPng() throws Exception {
		final PageContributorImpl gantt = HOST.getPageContributor("txnGantt");
		gantt.execute(settings("txn", "1", "page", ""));
		// The page request only points at the data URL; the chart data itself comes from the hc
		// request.
		assertTrue(gantt.getPageString().contains("\"dataLocation\":\"/txnGantt?depth=2&hc&txn=1&links=true\""));
		gantt.execute(settings("txn", "1", "hc", ""));
		// The categories are the flavours of the web request, its JDBC children and its linked
		// outgoing call.
		assertTrue(gantt.getPageString().contains("\"categories\":[\"HttpClient\",\"JDBCRequest\",\"WebRequest\"]"));
		gantt.execute(settings("txn", "1", "width", "640", "height", "300"));
		assertEquals("image/png", gantt.getContentType());
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(gantt.getContent()));
		// The image size follows the width and height parameters of the request.
		assertEquals(640, image.getWidth());
		assertEquals(300, image.getHeight());
	}

	@Test
	public void graphDataHasOneSeriesPerLevel() {
		final Map graph = new BuildJsonForGraph(SAMPLE.webRequest).getGraphJson();
		// Two levels: the web request itself and its JDBC children.
		assertEquals(2, graph.get("count"));
		assertEquals(SAMPLE.webRequest.getStartTime(), ((Map) graph.get("series1")).get("1Start"));
		// Series entries are numbered in the order the children were added, so finishedJdbc is 1
		// and runningJdbc is 2.
		assertEquals(SAMPLE.finishedJdbc.getEndTime(), ((Map) graph.get("series2")).get("1End"));
		assertEquals(SAMPLE.runningJdbc.getStartTime(), ((Map) graph.get("series2")).get("2Start"));
	}
}
