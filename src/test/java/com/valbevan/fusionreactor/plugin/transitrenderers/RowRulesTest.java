/*
 * Checks the cells, CSS classes and action buttons of transaction list rows, which the fixture's
 * row helper builds and reads back by cell index. Tests that change shared host configuration (the
 * slow threshold, the exception unwrap list, the header name lists) restore it in finally, so the
 * other tests keep the usual values. The last test uses two threads so that a second row is
 * rendered in the middle of the first row's headers summary. It then checks that each row keeps
 * its own headers.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.HOST;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.actionIds;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.className;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.extras;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.finished;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.json;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.manager;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.open;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.row;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.settings;
import static com.valbevan.fusionreactor.plugin.transitrenderers.HostFixture.value;
import static example.SampleTransactions.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.JDBCTransaction;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** The rules that the list rows rest on. */
public class RowRulesTest {

	/**
	 * One timestamp for the class, so offsets from it give exact durations however long the tests
	 * take.
	 */
	private static final long NOW = System.currentTimeMillis();

	@Test
	public void statusCodeClassesGoByTheFirstDigit() {
		// Cell 1 holds the status code, classed by its first digit: 5xx error high, 4xx warning
		// medium, 2xx success, 3xx info. The code is passed as the assertion message so a failure
		// names its case.
		final String[][] cases = { { "503", " error high" }, { "404", " warning medium" }, { "201", " success" }, { "302", " info" } };
		for (String[] c : cases) {
			final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
			tx.setProperty("StatusCode", c[0]);
			final Map row = row("WebRequest", tx, manager());
			assertEquals(c[0], value(row, 1));
			assertEquals(c[0], c[1], className(row, 1));
		}
		// A running transaction shows Running instead of a code, and one set back to NASCENT shows
		// Waiting.
		final BaseTransaction running = open("WebRequest", NOW - 100);
		assertEquals("Running", value(row("WebRequest", running, manager()), 1));
		running.setStatus(ETransactionStatus.NASCENT);
		assertEquals("Waiting", value(row("WebRequest", running, manager()), 1));
	}

	@Test
	public void durationBandsAboveTheDefaultThreshold() {
		// Under the 8 second threshold that the next test restores, 8000 ms gives no class on the
		// duration cell (index 5) and no slow row class. 9000, 12000 and 15000 ms fall into the
		// low, medium and high bands, and only those rows get "slow".
		final Object[][] cases = { { 8000L, null }, { 9000L, " error low" }, { 12000L, " error medium" }, { 15000L, " error high" } };
		for (Object[] c : cases) {
			final Map row = row("Scheduler", finished("Scheduler", NOW - (Long) c[0], NOW), manager());
			assertEquals(String.valueOf(c[0]), c[1], className(row, 5));
			assertEquals("", extras(row, 5).get(0));
			assertEquals(String.valueOf(c[0]), c[1] != null, ((List) row.get("rowClasses")).contains("slow"));
		}
	}

	@Test
	public void durationThresholdKeyIsReadInSeconds() {
		// The value is read as seconds. At 5, exactly 5000 ms is not slow, while 6000, 7000 and
		// 9000 ms give low, medium and high.
		HOST.getConfiguration().set("metrics.slow_threshold", "5");
		try {
			assertNull(className(row("WebRequest", finished("WebRequest", NOW - 5000, NOW), manager()), 5));
			final Map slow = row("WebRequest", finished("WebRequest", NOW - 6000, NOW), manager());
			assertEquals(" error low", className(slow, 5));
			assertEquals(Arrays.asList("slow"), slow.get("rowClasses"));
			assertEquals(" error medium", className(row("WebRequest", finished("WebRequest", NOW - 7000, NOW), manager()), 5));
			assertEquals(" error high", className(row("WebRequest", finished("WebRequest", NOW - 9000, NOW), manager()), 5));
		} finally {
			// Restored to 8 so later rows use the usual threshold.
			HOST.getConfiguration().set("metrics.slow_threshold", "8");
		}
		// Even with the general threshold back at 8 s, the test expects a 4000 ms JDBC row to be
		// error medium.
		final JDBCTransaction jdbc = new JDBCTransaction(HostFixture.nextId(), "H2", "db");
		jdbc.setStartTime(NOW - 4000);
		jdbc.finish(NOW, ETransactionStatus.FINISHED);
		assertEquals(" error medium", className(row("JDBCRequest", jdbc, manager()), 5));
	}

	@Test
	public void userLevelsDecideTheManagerActions() {
		final BaseTransaction tx = open("Scheduler", NOW - 100);
		tx.setThread(7, "worker");
		assertEquals(Arrays.asList("details_button", "stackTrace_button", "kill_button", "stopTracking_button", "debug7"),
				actionIds(row("Scheduler", tx, settings("_user", "Administrator"))));
		assertEquals(Arrays.asList("details_button", "stackTrace_button", "debug7"), actionIds(row("Scheduler", tx, settings("_user", "observer"))));
		assertEquals(Arrays.asList("details_button", "stackTrace_button", "debug7"), actionIds(row("Scheduler", tx, settings("_user", ""))));
		try {
			row("Scheduler", tx, settings("_user", "guest"));
			fail("an unknown user level is refused");
		} catch (IllegalArgumentException expected) {
			// the level must be one of administrator, manager and observer
		}
	}

	@Test
	public void addToCpNeedsAManagerAndAnEncoding() {
		final BaseTransaction tx = finished("Scheduler", NOW - 100, NOW);
		// cp_button is expected only for a manager whose settings carry _CP; neither a manager
		// without _CP nor an observer with it gets one.
		assertEquals(Arrays.asList("details_button"), actionIds(row("Scheduler", tx, manager())));
		assertEquals(Arrays.asList("details_button", "cp_button"), actionIds(row("Scheduler", tx, settings("_user", "manager", "_CP", "x"))));
		assertEquals(Arrays.asList("details_button"), actionIds(row("Scheduler", tx, settings("_user", "observer", "_CP", "x"))));
	}

	@Test
	public void profilingAndDebugActionsOfRunningTransactions() {
		final BaseTransaction tx = open("Scheduler", NOW - 100);
		tx.setThread(9, "worker");
		final IProfiler profiling = t -> true;
		final IJvmtiFeatures installer = () -> true;
		// First pass: the profiler answers true and the debug features report not installed, so
		// the row must offer to stop profiling and link to the not-installed page.
		final Map<String, Object> settings = settings("_user", "manager", "_profiler", profiling, "_debugFeatures", (IJvmtiFeatures) () -> false);
		String row = json(row("Scheduler", tx, settings));
		assertTrue(row.contains("Stop Profiling Transaction"));
		assertTrue(row.contains("/debugNotInstalled"));
		// The profiler now answers false and debugging is installed with full thread support, so
		// the row must offer to start profiling and link to the debugger for thread 9.
		settings.put("_profiler", (IProfiler) t -> false);
		settings.put("_debugFeatures", installer);
		settings.put("_debugThreadStatus", status(true, true, true));
		row = json(row("Scheduler", tx, settings));
		assertTrue(row.contains("Start Profiling Transaction"));
		assertTrue(row.contains("/debugDebugger?details&thread=9"));
		// Suspend is supported but not allowed for the thread, so the suspend link must be
		// disabled.
		settings.put("_debugThreadStatus", status(true, false, false));
		row = json(row("Scheduler", tx, settings));
		assertTrue(row.contains("/debugSuspend?tid=9") && row.contains("\"disabled\":true"));
		// Without suspend support the row must point to the out-of-date page.
		settings.put("_debugThreadStatus", status(false, false, true));
		assertTrue(json(row("Scheduler", tx, settings)).contains("/debugOutOfDate"));
	}

	/**
	 * A thread status with fixed answers that ignore the thread id, so one object serves every
	 * thread asked about.
	 */
	private static IJvmtiThreadStatus status(boolean suspendSupport, boolean paused, boolean canSuspend) {
		return new IJvmtiThreadStatus() {
			public boolean hasSuspendSupport() {
				return suspendSupport;
			}

			public boolean isPaused(long threadId) {
				return paused;
			}

			public boolean canSuspendThread(long threadId) {
				return canSuspend;
			}
		};
	}

	@Test
	public void queueTimeLeftNeverDropsBelowZero() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		// The tracker time is NOW - 20000 and the __fr__queued setting is 10000. The time-left
		// cell (index 5) must stay at 0 rather than go negative, and cells 4 and 5 must be error
		// high.
		tx.setProperty("FusionReactor", map("Protection", map("Queue", map("Tracker", new FRQueueElementTracker(NOW - 20000)))));
		final Map row = row("WebRequest", tx, settings("_user", "manager", "__fr__queued", "10000"));
		assertEquals("0", value(row, 5));
		assertEquals(" error high", className(row, 4));
		assertEquals(" error high", className(row, 5));
		// With plain manager settings the same transaction is expected to give an 8-cell row.
		assertEquals(8, HostFixture.cells(row("WebRequest", tx, manager())).size());
	}

	@Test
	public void guardStatusAndUntrackedMarkers() {
		final BaseTransaction tx = finished("Scheduler", NOW - 100, NOW);
		// Inhibited extended metrics must show an [Untracked] span in cell 1. The guard status
		// CUSTOM, which is no ETransactionGuardStatus name, must show as its own text in error
		// low.
		tx.setInhibitExtendedMetrics(true);
		tx.setProperty("_Guard", map("Status", "CUSTOM"));
		final List<String> extras = extras(row("Scheduler", tx, manager()), 1);
		assertTrue(extras.contains("<span class='info low'>[Untracked]</span>"));
		assertTrue(extras.contains("<span class=' error low'>CUSTOM</span>"));
	}

	@Test
	public void contextShortsAndTheUnwrappedError() {
		final BaseTransaction tx = finished("Scheduler", NOW - 100, NOW);
		// Without an error, cell 4 starts empty. The trapped InvocationTargetException is in the
		// unwrap list that the finally block restores, so its cause's class is expected after the
		// Error link.
		assertEquals("", extras(row("Scheduler", tx, manager()), 4).get(0));
		tx.setTrappedThrowable(new InvocationTargetException(new IllegalStateException("x")));
		assertTrue(extras(row("Scheduler", tx, manager()), 4).get(0).endsWith("Error</a> java.lang.IllegalStateException"));
		// With IllegalStateException also in the list, the expected text ends at the Error link
		// with no class name.
		HOST.getConfiguration().set("transaction.unwrap.exceptions", "java.lang.reflect.InvocationTargetException, java.lang.IllegalStateException");
		try {
			assertTrue(extras(row("Scheduler", tx, manager()), 4).get(0).endsWith("Error</a>"));
		} finally {
			HOST.getConfiguration().set("transaction.unwrap.exceptions", "java.lang.reflect.InvocationTargetException");
		}
	}

	@Test
	public void queryStringValuesOfSecretKeysAreHidden() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		// In "a=1&password=x&flag" the password value must be masked and the key-only flag kept,
		// with '&' HTML-escaped.
		tx.setProperty("QueryString", "a=1&password=x&flag");
		assertEquals("a=1&amp;password=********&amp;flag", extras(row("WebRequest", tx, manager()), 4).get(0));
	}

	@Test
	public void configuredHeadersSummary() {
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		tx.setProperty("Request", map("HeaderNames", new Vector<>(Arrays.asList("Host", "Accept", "x-id", "cookie")), "Header",
				map("Host", "shop", "Accept", "text/html", "x-id", "7", "cookie", "token=t1;a=b")));
		tx.setProperty("Response", map("HeaderNames", new LinkedHashSet<>(Collections.singletonList("Server")), "Header", map("Server", "jetty")));
		// The list "Accept, X-Id;;Host;cookie" mixes commas, semicolons and an empty item. The
		// expected summary follows the transaction's header order (Host, Accept, cookie) rather
		// than the list order, and leaves out x-id. The first two extras are skipped because they
		// come before the headers summary.
		HOST.getConfiguration().set("request.header.names", "Accept, X-Id;;Host;cookie");
		HOST.getConfiguration().set("response.header.names", "Server");
		try {
			final List<String> extras = extras(row("WebRequest", tx, manager()), 4);
			assertEquals(Arrays.asList("<strong>Request Headers:</strong>", "Host = shop", "Accept = text/html", "cookie = token=********;a=b;",
					"<strong>Response Headers:</strong>", "Server = jetty"), extras.subList(2, extras.size()));
		} finally {
			HOST.getConfiguration().set("request.header.names", "");
			HOST.getConfiguration().set("response.header.names", "");
		}
		// With both lists emptied again, the row must have no headers summary.
		assertFalse(extras(row("WebRequest", tx, manager()), 4).contains("<strong>Request Headers:</strong>"));
	}

	@Test
	public void headersSummaryOfRowsRenderedOnTwoThreadsAtOnce() throws InterruptedException {
		final BaseTransaction other = finished("WebRequest", NOW - 100, NOW);
		other.setProperty("Request", map("HeaderNames", new Vector<>(Collections.singletonList("Host")), "Header", map("Host", "other")));
		// A Vector, whose methods are synchronized, because it is filled on the other thread and
		// read here after join.
		final List<String> otherExtras = new Vector<>();
		final Thread otherThread = new Thread(() -> otherExtras.addAll(extras(row("WebRequest", other, manager()), 4)));
		// The other row is rendered while this row's header names are read; it either runs to its
		// end or waits for this row's headers summary.
		final Enumeration<String> names = new Enumeration<String>() {
			private boolean more = true;

			@Override
			public boolean hasMoreElements() {
				return more;
			}

			@Override
			public String nextElement() {
				more = false;
				// Starting the other thread here lets it render its row while this row is part-way
				// through reading its header names. The loop then yields until that thread has
				// finished or is blocked with TransactionRowHeadersRenderingHelper as its top
				// stack frame, so blocking anywhere else does not end the wait.
				otherThread.start();
				while (otherThread.getState() != Thread.State.TERMINATED && !(otherThread.getState() == Thread.State.BLOCKED
						&& otherThread.getStackTrace()[0].getClassName().endsWith("TransactionRowHeadersRenderingHelper"))) {
					Thread.yield();
				}
				return "Host";
			}
		};
		final BaseTransaction tx = finished("WebRequest", NOW - 100, NOW);
		tx.setProperty("Request", map("HeaderNames", names, "Header", map("Host", "shop")));
		HOST.getConfiguration().set("request.header.names", "Host");
		try {
			final List<String> extras = extras(row("WebRequest", tx, manager()), 4);
			// Joined before comparing so otherExtras is complete. Each row must list only its own
			// Host value.
			otherThread.join();
			assertEquals(Arrays.asList("<strong>Request Headers:</strong>", "Host = shop"), extras.subList(2, extras.size()));
			assertEquals(Arrays.asList("<strong>Request Headers:</strong>", "Host = other"), otherExtras.subList(2, otherExtras.size()));
		} finally {
			HOST.getConfiguration().set("request.header.names", "");
		}
	}
}
