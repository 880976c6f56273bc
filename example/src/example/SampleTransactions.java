/*
 * Builds seven transactions with ids 1 to 7 and times offset from a single captured now. Each gets
 * its properties, internal properties, aggregates, contexts, errors and stack traces, the data the
 * renderers turn into rows and pages. The web request takes both JDBC statements as children and
 * the outgoing HTTP call as a link. The constructor runs every builder and then tracks only
 * webRequest, httpClientCall, mongoOperation and generic with the transit; the other three are
 * reached through the web request. The static map and gzip helpers build the nested property
 * values and are also used by callers outside this class.
 */
package example;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.host.TransitStandIn;
import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.JDBCTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/** The transactions that the example hands to the host: what an instrumented application would make. */
public final class SampleTransactions {

	/**
	 * These context type names become the ids of the context pages that the renderers add, and the
	 * tests look pages up by them.
	 */
	public static final String GENERIC_CONTEXT = "com.example.CartContext";
	public static final String AMF_CONTEXT = "com.valbevan.fusionreactor.plugin.amf.AMFContext";
	public static final String JSON_CONTEXT = "com.valbevan.fusionreactor.plugin.JSONContextRenderer";
	public static final String QUERY_PLAN_CONTEXT = "com.valbevan.fusionreactor.plugin.QueryPlanContext";
	public static final String MONGO_EXPLAIN_CONTEXT = "com.valbevan.fusionreactor.plugin.MongoQueryPlanContext";

	/**
	 * Every time below is an offset from this one reading, so durations are exact and callers can
	 * compute times such as now - 3000 themselves.
	 */
	public final long now = System.currentTimeMillis();
	/**
	 * Id 1 is the transaction that the txnGantt requests select with txn=1.
	 */
	public final BaseTransaction webRequest = new BaseTransaction(1, "WebRequest", "POST");
	public final JDBCTransaction finishedJdbc = new JDBCTransaction(2, "MySQL", "shopdb");
	public final JDBCTransaction runningJdbc = new JDBCTransaction(3, "MySQL", "shopdb");
	public final BaseTransaction outgoingHttp = new BaseTransaction(4, "HttpClient", "OkHttp");
	public final BaseTransaction httpClientCall = new BaseTransaction(5, "HTTPClient", null);
	public final BaseTransaction mongoOperation = new BaseTransaction(6, "MongoDB", "find");
	/**
	 * The flavour of this transaction has no dedicated renderer.
	 */
	public final BaseTransaction generic = new BaseTransaction(7, "Scheduler", "nightly");

	/**
	 * The builders run before any tracking, so each tracked transaction is complete when the
	 * transit sees it. buildWebRequest adds the JDBC objects as children before buildJdbc fills
	 * them in, which works because they are the same instances.
	 */
	public SampleTransactions(TransitStandIn transit) throws IOException {
		buildWebRequest();
		// The offsets are relative to now - 1500, the start of the web request, so this statement
		// runs from now - 1100 to now - 120, a duration of 980 ms.
		buildJdbc(finishedJdbc, "SELECT id, total FROM orders WHERE customer = 'bob' AND id > 42", 400, 1380);
		// These three aggregates supply the execution time, result time and row count cells of the
		// detailed JDBC row (80.0, 30.0 and 17).
		finishedJdbc.getAggregates().add(new Aggregate("jdbc.exec.time").add(80));
		finishedJdbc.getAggregates().add(new Aggregate("jdbc.result.time").add(30));
		finishedJdbc.getAggregates().add(new Aggregate("jdbc.row.count").add(17));
		finishedJdbc.setProperty("RowHighWatermark", "17");
		finishedJdbc.setProperty("TotalResultSetElapsedTime", "30");
		// A trapped throwable gives the statement an errors page.
		finishedJdbc.setTrappedThrowable(new java.sql.SQLWarning("Result set truncated to 17 rows"));
		finishedJdbc.getContexts().add(queryPlanContext());
		// An end offset of -1 leaves this statement open; it starts at now - 200.
		buildJdbc(runningJdbc, "UPDATE stock SET qty = qty - 1 WHERE sku = 'A1'", 1300, -1);
		buildOutgoingHttp();
		buildHttpClientCall();
		buildMongo();
		buildGeneric();
		transit.track(webRequest);
		transit.track(httpClientCall);
		transit.track(mongoOperation);
		transit.track(generic);
	}

	private void buildWebRequest() throws IOException {
		final BaseTransaction tx = webRequest;
		// The start and end are 1500 ms apart, which the row shows as 1,500.
		tx.setStartTime(now - 1500);
		tx.finish(now, ETransactionStatus.FINISHED);
		tx.setNames(new ApplicationName("shop", "servlet context"), new TransactionName("checkout", "url"));
		tx.setTrace("4bf92f3577b34da6a3ce929d0e0e4736", "00abbad3b4a0df1b", BaseTransaction.ESampledState.SAMPLED);
		tx.setThread(31, "http-nio-8080-exec-1");
		tx.setTransactionCPUTime(900);
		// The database and API times, 300 and 250, fill the database and API cells of the web
		// request row.
		tx.setDatabase(300, 2);
		tx.setApi(250, 4);
		// These 524288 bytes are what the web request memory list shows as 524,288.
		tx.setThreadMemorySnapshotDelta(new ThreadMemorySnapshot(524288));
		tx.setProperty("StatusCode", "200");
		tx.setProperty("ClientAddress", "127.0.0.1");
		tx.setProperty("UrlOrScriptName", "/shop/checkout");
		tx.setProperty("Url", "http://localhost:8080/shop/checkout");
		// The row extras show this query string with the password value replaced by asterisks.
		tx.setProperty("QueryString", "item=42&password=hunter2");
		tx.setProperty("ScriptName", "/shop/checkout");
		tx.setProperty("ServletPath", "/checkout");
		tx.setProperty("ContentType", "text/html");
		tx.setProperty("WasCompressed", "false");
		tx.setProperty("StreamData", "true");
		tx.setProperty("BytesTransffered", 20480L);
		tx.setProperty("BytesPerMillisecond", 2048.0);
		tx.setProperty("DtsFirstByte", now - 1480);
		tx.setProperty("DtsLastByte", now - 100);
		tx.setProperty("DtsOpenTime", now - 1490);
		tx.setProperty("DtsCloseTime", now - 50);
		tx.setProperty("FlushCount", 3L);
		// The guard status appears in the second extra of the status cell.
		tx.setProperty("_Guard", map("Status", ETransactionGuardStatus.GD_ACCEPTED));
		// The queue tracker sits three maps deep, and its entry time of now - 3000 becomes the
		// first cell of a queued row.
		tx.setProperty("FusionReactor", map("Protection", map("Queue", map("Tracker", new FRQueueElementTracker(now - 3000)))));

		final Map<String, Object> request = map("Method", "POST");
		request.put("Protocol", "HTTP/1.1");
		request.put("Scheme", "http");
		request.put("RequestURI", "/shop/checkout");
		request.put("QueryString", "item=42&password=hunter2");
		request.put("Locale", Locale.UK);
		// HeaderNames lists the keys of the Header map below, in the order they are expected to
		// appear.
		request.put("HeaderNames", new Vector<>(Arrays.asList("host", "cookie", "referer", "user-agent")));
		final Map<String, Object> requestHeaders = map("host", "localhost:8080");
		requestHeaders.put("cookie", "JSESSIONID=abc123;theme=dark");
		requestHeaders.put("referer", "http://localhost:8080/shop?token=xyz&page=2");
		requestHeaders.put("user-agent", "curl/8.5");
		request.put("Header", requestHeaders);
		request.put("Cookies", "JSESSIONID=abc123; theme=dark");
		// Each parameter maps to an array of values, because a name can occur more than once in a
		// request.
		final Map<String, Object> parameters = map("item", new Object[] { "42" });
		parameters.put("password", new Object[] { "hunter2" });
		request.put("ParameterMap", parameters);
		request.put("AttributeNames", new Vector<>(Collections.singletonList("cart")));
		request.put("Attribute", map("cart", "3 items"));
		tx.setProperty("Request", request);

		final Map<String, Object> response = map("BufferSize", "8192");
		response.put("CharacterEncoding", "UTF-8");
		response.put("Committed", "true");
		response.put("ContentType", "text/html");
		response.put("HeaderNames", new Vector<>(Arrays.asList("Content-Type", "X-Request-Id")));
		final Map<String, Object> responseHeaders = map("Content-Type", "text/html");
		responseHeaders.put("X-Request-Id", "req-77");
		response.put("Header", responseHeaders);
		tx.setProperty("Response", response);

		// This internal property selects slowest-first ordering for this flavour's children, which
		// the jdbc page titles SQL (Slowest First).
		tx.setInternalProperty("/storage/strategy/JDBCRequest", "SLOWEST");
		// Each aggregate collects three values; together they feed the JDBC summary and totals on
		// the web request's jdbc page.
		tx.getAggregates().add(new Aggregate("jdbc.exec.time", "JDBC execution time", "").add(80).add(120).add(40));
		tx.getAggregates().add(new Aggregate("jdbc.total.time", "JDBC total time", "").add(980).add(200).add(300));
		tx.getAggregates().add(new Aggregate("jdbc.result.time", "JDBC result time", "").add(30).add(20).add(10));
		tx.getAggregates().add(new Aggregate("jdbc.row.count", "JDBC row count", "").add(17).add(3).add(5));
		tx.getAggregates().add(new Aggregate("frsummary.HttpClient", "HttpClient", "").add(420));

		// The short decorations appear both in the row extras, joined by " | ", and on the context
		// page, while the nested map is shown as a tree in insertion order.
		tx.getContexts().add(new Context(GENERIC_CONTEXT, "Cart", new String[] { "3 items", "59.90 EUR" },
				map("items", 3, "total", 59.9, "lines", map("A1", 2, "B7", 1))));
		// Keys that map to null roll up on the page: a single-key map with a null value becomes
		// its key, so method becomes checkout, and numeric keys become numbers (42 and 1.5).
		tx.getContexts().add(new Context(AMF_CONTEXT, "AMF", new String[] { "CartService.checkout()" },
				map("method", map("checkout", null), "quantity", map("42", null), "price", map("1.5", null), "args",
						map("customer", "bob", "express", true))));
		// The JSON context carries gzip-compressed input and output, and the compress marker tells
		// the renderer to decompress them before showing them.
		final Map<String, Object> json = map("type", IJsonSerializer.Type.Json, "compress", IJsonSerializer.ECompression.GZIP);
		json.put("input_data", gzip("{\"cart\":[{\"sku\":\"A1\",\"qty\":2}]}"));
		json.put("input_type", "application/json");
		json.put("output_data", gzip("{\"order\":1001,\"status\":\"accepted\"}"));
		json.put("output_type", "application/json; charset=utf-8");
		json.put("output_source", "servlet");
		tx.getContexts().add(new Context(JSON_CONTEXT, "JSON", null, json));

		// The children form the second level of the Gantt and graph data; the link adds the
		// outgoing call to the chart categories.
		tx.addChild(finishedJdbc);
		tx.addChild(runningJdbc);
		tx.addLink(outgoingHttp);
	}

	/**
	 * startOffset and endOffset count from the web request's start; -1 as endOffset leaves the
	 * statement unfinished.
	 */
	private void buildJdbc(JDBCTransaction tx, String sql, long startOffset, long endOffset) {
		tx.setStartTime(now - 1500 + startOffset);
		if (endOffset != -1) {
			tx.finish(now - 1500 + endOffset, ETransactionStatus.FINISHED);
		}
		tx.setNames(new ApplicationName("shop", "servlet context"), new TransactionName("checkout", "url"));
		tx.setThread(31, "http-nio-8080-exec-1");
		tx.setThreadMemorySnapshotDelta(new ThreadMemorySnapshot(4096));
		tx.setProperty("description", sql);
		tx.setProperty("Statement", sql);
		tx.setProperty("OkToReformat", "false");
		// A second copy of the start time, stored as a decimal string property.
		tx.setProperty("StartTime", String.valueOf(tx.getStartTime()));
		// The host, protocol and database internal properties fill the data source table on the
		// statement's main page.
		tx.setInternalProperty("__txn_host", "localhost:3306");
		tx.setInternalProperty("__txn_protocol", "mysql");
		tx.setInternalProperty("__txn_db", "shopdb");
		// The first frame shows up in the detailed row's sub-rows as
		// OrderDao.findOrders(OrderDao.java:88).
		tx.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.example.shop.OrderDao", "findOrders", "OrderDao.java", 88),
				new StackTraceElement("com.example.shop.CheckoutServlet", "doPost", "CheckoutServlet.java", 41) });
	}

	private Context queryPlanContext() {
		final Map<String, Object> plan = map("sql", "SELECT id, total FROM orders WHERE customer = 'bob' AND id > 42");
		// Each table is a list of rows; table0 has a single column and table1 has a header row
		// that the page turns into Id, SelectType, Table and RowsExamined.
		plan.put("table0", Arrays.asList(Collections.singletonList("QUERY PLAN"),
				Collections.singletonList("Index Scan using orders_customer on orders  (cost=0.29..8.30 rows=17)")));
		plan.put("table1", Arrays.asList(Arrays.asList("id", "select type", "table", "rows examined"), Arrays.asList(1, "SIMPLE", "orders", 17)));
		return new Context(QUERY_PLAN_CONTEXT, "Query Plan", null, plan);
	}

	private void buildOutgoingHttp() {
		// This call is never tracked; the chart and pages reach it only through the web request's
		// link.
		final BaseTransaction tx = outgoingHttp;
		tx.setThread(31, "http-nio-8080-exec-1");
		tx.setStartTime(now - 1200);
		tx.finish(now - 780, ETransactionStatus.FINISHED);
		tx.setNames(new ApplicationName("shop", "servlet context"), new TransactionName("payment", "url"));
		// A 503 status gives the status cell the class " error high".
		tx.setProperty("StatusCode", "503");
		tx.setProperty("description", "POST http://localhost:9090/pay");
		// The token value is shown as asterisks in the row extras.
		tx.setProperty("QueryString", "order=1001&token=abc");
		tx.setProperty("Url", "http://localhost:9090/pay");
	}

	private void buildHttpClientCall() {
		final BaseTransaction tx = httpClientCall;
		tx.setThread(31, "http-nio-8080-exec-1");
		tx.setStartTime(now - 900);
		tx.finish(now - 600, ETransactionStatus.FINISHED);
		tx.setNames(new ApplicationName("shop", "servlet context"), new TransactionName("stock", "url"));
		// A 404 status gives the status cell the class " warning medium".
		tx.setProperty("StatusCode", "404");
		tx.setProperty("Description", "GET http://localhost:9090/api/stock/A1");
		tx.setProperty("Request", map("Method", "GET", "HeaderNames", new Vector<>(Collections.singletonList("accept")), "Header",
				map("accept", "application/json")));
		// The cookie header in the response is shown on the headers page with the session value
		// replaced by asterisks.
		tx.setProperty("Response", map("HeaderNames", new Vector<>(Arrays.asList("cookie", "content-type")), "Header",
				map("cookie", "session=s3cr3t;lang=en", "content-type", "application/json")));
	}

	private void buildMongo() {
		// This operation is never finished, so its row carries the actions for running
		// transactions, among them stop-tracking and one ending with this thread's id, 44.
		final BaseTransaction tx = mongoOperation;
		tx.setThread(44, "profile-loader");
		tx.setStartTime(now - 700);
		tx.setNames(new ApplicationName("shop", "servlet context"), new TransactionName("profile", "url"));
		tx.setThreadMemorySnapshotDelta(new ThreadMemorySnapshot(2048));
		tx.setProperty("description", "find users {\"name\": \"bob\", \"age\": 42}");
		tx.setProperty("readPreference", "primary");
		tx.setInternalProperty("__txn_coll_name", "users");
		tx.setInternalProperty("__txn_db", "shop");
		tx.setInternalProperty("__txn_host", "localhost:27017");
		tx.setInternalProperty("clusterType", "STANDALONE");
		// The explain page shows end minus start, 4500 - 1000 = 3500, as a duration in
		// nanoseconds.
		final Map<String, Object> explain = map("start", 1000L, "end", 4500L);
		explain.put("explainLevel", "queryPlanner");
		explain.put("collName", "users");
		explain.put("dbName", "shop");
		explain.put("connection", "localhost:27017");
		explain.put("query", map("name", "bob", "age", 42));
		explain.put("results", map("queryPlanner", map("winningPlan", map("stage", "COLLSCAN"))));
		tx.getContexts().add(new Context(MONGO_EXPLAIN_CONTEXT, "Mongo Explain", null, explain));
	}

	private void buildGeneric() {
		final BaseTransaction tx = generic;
		tx.setThread(12, "scheduler-1");
		// Runs for 11000 ms and ends 9000 ms before now.
		tx.setStartTime(now - 20000);
		tx.finish(now - 9000, ETransactionStatus.FINISHED);
		tx.setNames(new ApplicationName("batch", "config"), new TransactionName("nightly-report", "job"));
		tx.setProperty("description", "Nightly report <all regions>");
		tx.setProperty("region", "EU");
		// The errors page shows the wrapped IllegalStateException and its message, not only the
		// wrapper.
		tx.setTrappedThrowable(new InvocationTargetException(new IllegalStateException("report store unavailable")));
		tx.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.example.batch.Report", "run", "Report.java", 12) });
		// The aggregate's description is the text shown on the aggregates page.
		tx.getAggregates().add(new Aggregate("report.rows", "Report rows", "Rows written per region").add(1200).add(800));
		tx.getContexts().add(new Context(GENERIC_CONTEXT, "Run", null, map("regions", Arrays.asList("EU", "US"))));
	}

	/** An ordered map of key, value pairs. */
	public static Map<String, Object> map(Object... keysAndValues) {
		// Insertion order is kept, so serialized trees list keys in the order they were given; a
		// repeated key keeps its last value, and no arguments yield an empty map.
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys pass through String.valueOf, so a null key becomes "null"; an odd argument
			// count throws ArrayIndexOutOfBoundsException on the missing value.
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	public static byte[] gzip(String text) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream writes the trailer, so toByteArray must run after the try block
		// to get a complete archive.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
