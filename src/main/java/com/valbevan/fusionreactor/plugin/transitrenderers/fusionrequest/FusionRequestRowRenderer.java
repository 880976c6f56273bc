/*
 * Builds one collapsible table row for a web-request transaction and serves it as both the summary
 * and the detailed row. The row uses one of two layouts. The queue layout applies only when
 * settings contain "__fr__queued" and the transaction carries a queue tracker property; otherwise
 * the row follows the normal timing layout. Each build also writes a "_CP" entry into the settings
 * map before handing that map to the action helper. isUserSufficient and UserLevel rank user roles
 * separately from row building.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.FRQueueElementTracker;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.formatting.Classes;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransactionRowHeadersRenderingHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "restriction", "rawtypes", "unchecked" })
public class FusionRequestRowRenderer implements ITransactionRenderer.ITransactionListEntry {

	private IConfiguration configuration;
	private BaseTransaction transaction;
	private Map settings;
	private IObfuscator obfuscator;

	public FusionRequestRowRenderer(IConfiguration configuration, BaseTransaction transaction, Map settings, IObfuscator obfuscator) {
		this.configuration = configuration;
		this.transaction = transaction;
		// A null map is replaced with an empty one, so the later containsKey, get and put calls
		// never fail. A non-null map is kept as is, so the caller sees the "_CP" entry written
		// into it.
		this.settings = settings == null ? new HashMap() : settings;
		this.obfuscator = obfuscator;
	}

	private CollapsibleRow generateTransactionRow() {

		CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getTransactionId()));

		boolean renderQueue = settings.containsKey("__fr__queued");
		FRQueueElementTracker transactionTracker = (FRQueueElementTracker) TransitRendereringHelper.getPropertyObjectFromTransaction(transaction,
				"/FusionReactor/Protection/Queue/Tracker");
		// Queue mode needs both the setting and a tracker; with the setting but no tracker the
		// normal layout is used.
		renderQueue = renderQueue && transactionTracker != null;

		Cell cell;

		// In queue mode the first cell shows when the request entered the queue rather than the
		// transaction start, with the date as an extra line.
		if (renderQueue) {
			cell = new Cell(Formatter.getTimeFormat().format(new Date(transactionTracker.getQueueEntryTime())));
			cell.addExtra(Formatter.getDateFormat().format(new Date(transactionTracker.getQueueEntryTime())));
			row.addCell(cell);
		} else {
			row.addCell(TransitRendereringHelper.generateTimeCell(transaction));
		}

		String code;
		String classes;

		// Finished rows are styled by the first digit of the status code: "503" gives error high,
		// "404" warning medium, "200" success, and anything else, such as "302", gives info.
		// Unfinished rows show Waiting for NASCENT transactions and Running otherwise.
		if (transaction.isFinished()) {
			code = TransitRendereringHelper.getPropertyFromTransaction(transaction, "StatusCode");
			if (code.startsWith("5")) {
				classes = (" error high");
			} else if (code.startsWith("4")) {
				classes = " warning medium";
			} else if (code.startsWith("2")) {
				classes = " success";
			} else {
				classes = " info";
			}
		} else if (transaction.getStatus() == ETransactionStatus.NASCENT) {
			code = "Waiting" ;
			classes = " info";
		} else {
			code = "Running";
			classes = " success";
		}
		String ip = TransitRendereringHelper.getPropertyFromTransaction(transaction, "ClientAddress");
		cell = new Cell(code);
		cell.setClassName(classes);
		// The extra line is the escaped client address, followed by "/" and the escaped
		// sub-flavour when one is set.
		cell.addExtra(Formatter.htmlEscape(ip) + (transaction.getSubFlavour() != null ? '/' + Formatter.htmlEscape(transaction.getSubFlavour()) : ""));
		if (transaction._getInhibitExtendedMetrics()) {
			cell.addExtra("<span class='info low'>[Untracked]</span>");
		}

		Object guardStatus = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "/_Guard/Status");

		if (guardStatus != null) {
			cell.addExtra(TransitRendereringHelper.setGuardStatusExtra(guardStatus));
		}

		row.addCell(cell);

		// The queue layout drops the App/Txn cell. Queue rows therefore have six cells (time,
		// status, thread, URL, time queued, time left), while normal rows have eight, matching the
		// column headers.
		if (!renderQueue) {
			row.addCell(TransitRendereringHelper.generateAppTransCell(transaction));
		}

		row.addCell(TransitRendereringHelper.generateThreadCell(transaction));

		String url = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "UrlOrScriptName"));
		// The link shows the HTML-escaped URL and opens reqDetails for this transaction id.
		cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), url, "nostylehref"));

		String queryString = TransitRendereringHelper.getPropertyFromTransaction(transaction, "QueryString");
		cell.addExtra(Formatter.htmlEscape(TransitRendereringHelper.queryObfuscation(obfuscator, queryString)));
		cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
		TransactionRowHeadersRenderingHelper.addHeadersToTransactionSummary(configuration, obfuscator, transaction, cell);
		row.addCell(cell);

		if (renderQueue) {
			long queueEntryTime = transactionTracker.getQueueEntryTime();
			long now = System.currentTimeMillis();

			// The timeout comes from the "__fr__queued" setting, which must be a numeric string.
			// With a timeout of 1000, the style thresholds are 250, 500 and 750. A request queued
			// for 600 ms shows 600 and 400 remaining; one queued for 1200 ms shows 1,200 and a
			// remaining time clamped to 0.
			long timeIn = (now - queueEntryTime);
			long timeOut = Long.valueOf((String) this.settings.get("__fr__queued"));
			classes = (" error" + Classes.determineClass(timeIn, timeOut * 0.25, timeOut * 0.5, timeOut * 0.75));
			cell = new Cell(Formatter.addCommas(String.valueOf(timeIn)));
			cell.setClassName(classes);
			row.addCell(cell);
			long time = timeOut - timeIn;
			cell = new Cell(Formatter.addCommas(String.valueOf(time < 0 ? 0 : time)));
			cell.setClassName(classes);
			row.addCell(cell);
		} else {
			row.addCell(TransitRendereringHelper.generateDurationCell(transaction, "metrics.slow_threshold"));
			row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getDatabaseTime()))));
			row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getApiTime()))));
		}

		String encoded = "";
		try {
			// This encodes the already HTML-escaped URL plus "?query" when a query string exists.
			// Java guarantees UTF-8 support, so the fallback of "<id>&_backup" is not expected to
			// run.
			encoded = URLEncoder.encode(url + ((queryString == null || queryString.equals("")) ? "" : "?" + queryString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = String.valueOf(transaction.getTransactionId()) + "&_backup";
		}

		// "_CP" is written into the shared settings before addActions receives the same map.
		this.settings.put("_CP", encoded);
		TransitRendereringHelper.addActions(row, transaction, settings);

		TransitRendereringHelper.checkSlow(transaction, row);
		// Only a toggle value of "active" is mapped to "true". Any other value is passed to
		// Boolean.valueOf, which gives true only for "true" in any case, so "TRUE" also enables
		// the link and a missing toggle disables it.
		String active = "false";
		if (settings != null && settings.containsKey("toggle")) {
			active = (String) settings.get("toggle");
			if (active.equals("active")) {
				active = "true";
			}
		}

		TransitRendereringHelper.addDrillableLink(transaction, row, Boolean.valueOf(active));

		return row;
	}

	// Both getters rebuild the row on every call, re-reading the transaction and rewriting "_CP".
	@Override
	public Object getDetailedRow() {
		return generateTransactionRow();
	}

	@Override
	public Object getRow() {
		return generateTransactionRow();
	}

	// A null or empty user is insufficient. Otherwise the name is lower-cased and looked up as a
	// UserLevel, which throws IllegalArgumentException for unknown names. For example, "Manager"
	// checked against observer compares 2 >= 1 and returns true.
	public static boolean isUserSufficient(UserLevel level, String currentUser) {
		if (currentUser == null || currentUser.length() == 0) {
			return false;
		}
		UserLevel userLevel = UserLevel.valueOf(currentUser.toLowerCase());
		return userLevel.level >= level.level;
	}

	// Higher numbers mean more privilege; isUserSufficient compares only these numbers, not the
	// declaration order.
	public enum UserLevel {
		administrator(3),
		manager(2),
		observer(1);
		private int level;

		UserLevel(int level) {
			this.level = level;
		}
	}

}
