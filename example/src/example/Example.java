/*
 * Starts the host from the plugin jar named by the bundle.jar system property and lists which
 * request and response headers the renderers should show. It builds the sample transactions and
 * prints, through show, what each renderer produces for them: column headers and widths, the row
 * and detailed row as JSON, and optionally the detail pages. It then renders the web request as a
 * queued request and drives the txnGantt page contributor through its page, chart-data and image
 * requests, writing the image under target. Last, it prints the graph JSON for the web request.
 * Try-with-resources closes the host after all output, or when any step throws.
 */
package example;

import com.valbevan.apm.host.HostStandIn;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.BuildJsonForGraph;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the plugin in the host stand-in and asks it, as the host's UI would, for the rows, columns
 * and detail pages of a few transactions, then for the transaction Gantt chart.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		// A missing bundle.jar property passes null to the File constructor, which throws
		// NullPointerException before the host starts.
		try (HostStandIn host = HostStandIn.start(new File(System.getProperty("bundle.jar")))) {
			System.out.println("SCR activated " + host.activeComponentCount() + " of " + host.componentCount() + " components");
			// Both header lists are set before any transaction is rendered, so every row and page
			// below is produced with them in the configuration.
			host.getConfiguration().set("request.header.names", "host, user-agent");
			host.getConfiguration().set("response.header.names", "X-Request-Id");
			// The constructor tracks some of the transactions with the host's transit, so the host
			// must already be running.
			final SampleTransactions tx = new SampleTransactions(host.getTransit());

			show(host, "WebRequest", tx.webRequest, true);
			show(host, "JDBCRequest", tx.finishedJdbc, true);
			// runningJdbc has no end time, so show asks the renderer for its running column sets.
			show(host, "JDBCRequest", tx.runningJdbc, false);
			show(host, "HttpClient", tx.outgoingHttp, true);
			// This flavour differs from the one above only in letter case and is looked up as a
			// separate renderer.
			show(host, "HTTPClient", tx.httpClientCall, true);
			show(host, "MongoDB", tx.mongoOperation, true);
			// The generic transaction's flavour has no renderer of its own, so the lookup falls
			// back to the default renderer.
			show(host, tx.generic.getFlavor(), tx.generic, true);
			// From here on, renderer ids that are not transaction flavours select list renderers,
			// which are given existing sample transactions.
			show(host, "JDBCRequestRowCountRenderer", tx.finishedJdbc, false);
			show(host, "transactionMemoryRenderer", tx.generic, false);
			show(host, "WebRequestMemoryRenderer", tx.webRequest, false);
			show(host, "JDBCRequestMemoryRenderer", tx.finishedJdbc, false);
			show(host, "mongoMemoryRenderer", tx.mongoOperation, false);

			final Map<String, Object> queued = managerSettings();
			// Renders the row as queued with a 10000 ms limit: the tracker entered the queue 3000
			// ms before now, so the row shows at least 3000 ms in the queue and at most 7000 ms
			// left.
			queued.put("__fr__queued", "10000");
			// The slash path walks the nested maps that buildWebRequest stored, ending at the
			// tracker; the cast below depends on that value being present.
			final Object tracker = tx.webRequest.getProperty("FusionReactor/Protection/Queue/Tracker");
			System.out.println("\n== queued WebRequest " + tx.webRequest.getTransactionId() + ", in the queue since "
					+ ((FRQueueElementTracker) tracker).getQueueEntryTime());
			System.out.println("row: " + json(host.getTransit().getRenderer("WebRequest").asList(tx.webRequest, queued).getRow()));

			final PageContributorImpl gantt = host.getPageContributor("txnGantt");
			System.out.println("\n== txnGantt");
			// Three requests to one contributor: an empty page parameter yields the page JSON, hc
			// yields the chart data and width and height yield the PNG image.
			gantt.execute(params("txn", "1", "page", ""));
			System.out.println("page: " + gantt.getPageString());
			gantt.execute(params("txn", "1", "hc", ""));
			System.out.println("hc: " + gantt.getPageString());
			gantt.execute(params("txn", "1", "width", "1200", "height", "500"));
			final File png = new File("target/txnGantt-1.png");
			// Files.write throws if the target directory does not exist.
			Files.write(png.toPath(), gantt.getContent());
			System.out.println("chart: " + gantt.getStatus() + ", " + gantt.getContentType() + ", " + gantt.getContent().length
					+ " bytes written to " + png.getPath());

			System.out.println("\n== BuildJsonForGraph of WebRequest " + tx.webRequest.getTransactionId());
			System.out.println(json(new BuildJsonForGraph(tx.webRequest).getGraphJson()));
		}
	}

	/** What the host's UI shows for one transaction through the renderer of one flavour. */
	private static void show(HostStandIn host, String flavour, BaseTransaction transaction, boolean pages) {
		final ITransactionRenderer renderer = host.getTransit().getRenderer(flavour);
		// An open transaction has no end, so the running variants of both column sets are
		// requested.
		final boolean running = !transaction.isFinished();
		System.out.println("\n== " + flavour + " " + transaction.getTransactionId() + " (" + renderer.getClass().getSimpleName() + ")");
		final ITransactionRenderer.IColumns columns = renderer.getRowColumns(running);
		System.out.println("columns: " + Arrays.toString(columns.getHeaders()) + " " + Arrays.toString(columns.getWidths()));
		// Each asList and asPages call gets its own settings map, so values a renderer writes into
		// one call's map cannot reach the next call.
		System.out.println("row: " + json(renderer.asList(transaction, managerSettings()).getRow()));
		final ITransactionRenderer.IColumns detailed = renderer.getDetailedRowColumns(running);
		System.out.println("detailed columns: " + Arrays.toString(detailed.getHeaders()) + " " + Arrays.toString(detailed.getWidths()));
		System.out.println("detailed row: " + json(renderer.asList(transaction, managerSettings()).getDetailedRow()));
		if (pages) {
			for (ITransactionRenderer.ITransactionPage page : renderer.asPages(transaction, managerSettings())) {
				System.out.println("page: " + json(page.getPage()));
			}
		}
	}

	/** The settings that the host hands over for a manager's view; the renderers may write into them. */
	private static Map<String, Object> managerSettings() {
		// A mutable map is needed because main adds the queue limit to one of these.
		final Map<String, Object> settings = new HashMap<>();
		settings.put("_user", "manager");
		return settings;
	}

	private static Map<String, Object> params(String... keysAndValues) {
		// The cast hands the String array to map as the varargs array itself, so keys and values
		// alternate; an odd count throws ArrayIndexOutOfBoundsException inside map.
		return SampleTransactions.map((Object[]) keysAndValues);
	}

	private static String json(Object value) {
		// String.valueOf prints null as "null" instead of throwing.
		return String.valueOf(SerializeJson.serialize(value));
	}
}
