package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.host.HostStandIn;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import example.SampleTransactions;

/**
 * The host, started once for the whole run by the example's start-up class, and the ways its UI
 * reaches the plugin: through the renderers that SCR registered.
 */
final class HostFixture {

	static final HostStandIn HOST;
	static final SampleTransactions SAMPLE;
	private static final AtomicLong IDS = new AtomicLong(1000);

	static {
		try {
			HOST = HostStandIn.start(new File(System.getProperty("bundle.jar")));
			SAMPLE = new SampleTransactions(HOST.getTransit());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				HOST.close();
			} catch (Exception ignored) {
				// the run is over
			}
		}));
	}

	private HostFixture() {
	}

	/** A new finished transaction of the flavour, from start to end (epoch ms), tracked by the host. */
	static BaseTransaction finished(String flavor, long start, long end) {
		final BaseTransaction tx = open(flavor, start);
		tx.finish(end, ETransactionStatus.FINISHED);
		return tx;
	}

	/** A new open transaction of the flavour, tracked by the host. */
	static BaseTransaction open(String flavor, long start) {
		final BaseTransaction tx = new BaseTransaction(IDS.incrementAndGet(), flavor, null);
		tx.setStartTime(start);
		tx.setNames(new ApplicationName("app", "test"), new TransactionName("txn", "test"));
		HOST.getTransit().track(tx);
		return tx;
	}

	static long nextId() {
		return IDS.incrementAndGet();
	}

	static ITransactionRenderer renderer(String flavour) {
		return HOST.getTransit().getRenderer(flavour);
	}

	/** Settings as the host hands them over: a mutable map of the given pairs. */
	static Map<String, Object> settings(Object... keysAndValues) {
		return new HashMap<>(SampleTransactions.map(keysAndValues));
	}

	static Map<String, Object> manager() {
		return settings("_user", "manager");
	}

	/** The row of the transaction, as the JSON the host's UI gets. */
	static Map row(String flavour, BaseTransaction tx, Map<String, Object> settings) {
		return (Map) SerializeJson.serialize(renderer(flavour).asList(tx, settings).getRow());
	}

	static Map detailedRow(String flavour, BaseTransaction tx, Map<String, Object> settings) {
		return (Map) SerializeJson.serialize(renderer(flavour).asList(tx, settings).getDetailedRow());
	}

	static List<Map> cells(Map row) {
		return (List<Map>) row.get("cells");
	}

	static String value(Map row, int cell) {
		return (String) cells(row).get(cell).get("value");
	}

	static String className(Map row, int cell) {
		return (String) cells(row).get(cell).get("className");
	}

	static List<String> extras(Map row, int cell) {
		return (List<String>) cells(row).get(cell).get("extras");
	}

	static List<String> actionIds(Map row) {
		final List<String> ids = new ArrayList<>();
		for (Object action : (List) row.get("actions")) {
			ids.add((String) ((Map) action).get("id"));
		}
		return ids;
	}

	/** Every detail page of the transaction, as JSON maps. */
	static List<Map> pages(String flavour, BaseTransaction tx, Map<String, Object> settings) {
		final List<Map> pages = new ArrayList<>();
		for (ITransactionRenderer.ITransactionPage page : renderer(flavour).asPages(tx, settings)) {
			pages.add((Map) SerializeJson.serialize(page.getPage()));
		}
		return pages;
	}

	static List<String> pageIds(List<Map> pages) {
		final List<String> ids = new ArrayList<>();
		for (Map page : pages) {
			ids.add((String) page.get("id"));
		}
		return ids;
	}

	static String page(List<Map> pages, String id) {
		for (Map page : pages) {
			if (id.equals(page.get("id"))) {
				return page.toString();
			}
		}
		throw new AssertionError("no page " + id + " in " + pageIds(pages));
	}

	static String json(Object value) {
		return String.valueOf(SerializeJson.serialize(value));
	}
}
