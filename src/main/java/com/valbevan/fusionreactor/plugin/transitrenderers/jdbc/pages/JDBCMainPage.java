/*
 * Builds the "Main" tab shown for a single JDBC transaction. getPage creates one header-less
 * two-column section and fills it with label/value tables. The left column gets request identity,
 * application transaction, memory and data-source tables. The right column gets execution timing,
 * JDBC query aggregates and thread details. Every value is read from the one BaseTransaction given
 * to the constructor. The license service decides only whether the data-source name is rendered as
 * a navigation link.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc.pages;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;

public class JDBCMainPage implements ITransactionRenderer.ITransactionPage {
	/**
	 * Read only by isStandardLicense, so it must be non-null before getPage reaches the
	 * data-source table.
	 */
	private IODLicenseService	licenseService;

	/**
	 * Read throughout getPage; it must also implement IDatabaseTransaction, because the
	 * data-source table casts it to get the source name.
	 */
	private BaseTransaction		transaction;

	/**
	 * Both arguments are only stored, so the page reflects the transaction's state at the time
	 * getPage runs, not at construction.
	 */
	public JDBCMainPage(BaseTransaction transaction, IODLicenseService licenseService) {
		this.transaction = transaction;
		this.licenseService = licenseService;
	}

	/**
	 * Produces a fresh page on each call, adding sections in a fixed sequence. Left: request, app
	 * transaction, memory, data source. Right: execution time, JDBC, thread.
	 */
	@Override
	public Object getPage() {
		// Shared by every table on the page, giving each a 30% label column and a 70% value
		// column.
		double[] tableWidths = new double[] { 30, 70 };
		// build page with 2 column section
		TabPage page = new TabPage("main", "Main");
		TabPageBuilder tpb = new TabPageBuilder(page);
		ColumnSection columnSection = new ColumnSection("_column", "");
		// Only the inner tables carry visible headers; the wrapping column section stays
		// headerless.
		columnSection.setShowHeader(false);
		tpb.addSection(columnSection);

		// first column
		// request overview table
		String tableHeader = "Request";
		String flavour = Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString());
		String requestId = String.valueOf(transaction.getTransactionId());
		String date = Formatter.getFullDateTimeFormat().format(new Date(transaction.getStartTime()));
		TableSectionBuilder tableBuilder = new TableSectionBuilder("request_table");
		tableBuilder.setEmptyMessage("Error retrieving request details");
		tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
		// The flavor value is a link to the history view, filtered to JDBC requests of this
		// transaction's sub-flavour; the visible text is the HTML-escaped flavour.
		TransitRendereringHelper.addRow(tableBuilder, Link.reactorCommandHref("history",
				"&__toc=transit&flavor=JDBCRequest&app=All&subFlavor=" + transaction.getSubFlavour(), flavour,
				"frNavigate"), "Flavor");
		TransitRendereringHelper.addRow(tableBuilder, requestId, "Request ID");
		TransitRendereringHelper.addRow(tableBuilder, transaction.getTraceID(), "Trace ID");
		TransitRendereringHelper.addRow(tableBuilder, transaction.getSpanID(), "Span ID");
		TransitRendereringHelper.addRow(tableBuilder, transaction.getSampledState().name(), "Sampled State");
		// Shows the same start timestamp that the execution table repeats as "Start Time".
		TransitRendereringHelper.addRow(tableBuilder, date, "Date");
		columnSection.addLeftSection(tableBuilder.getSection());

		String executionTime = Formatter.addCommas(String.valueOf(transaction.getDuration()))
				+ " ms";
		String startTime = Formatter.getFullDateTimeFormat()
				.format(new Date(transaction.getStartTime()));
		// An end time of -1 marks a transaction that has no finish time, and it is shown as
		// "Unknown" rather than being formatted as a real date.
		String finishTime = (transaction.getEndTime() == -1)
				? "Unknown"
				: Formatter.getFullDateTimeFormat()
						.format(new Date(transaction.getEndTime()));
		tableHeader = "Execution Time";
		tableBuilder = new TableSectionBuilder("execution_table");
		tableBuilder.setEmptyMessage("Error retrieving request details");
		tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);

		TransitRendereringHelper.addRow(tableBuilder, executionTime, "Execution Time");
		TransitRendereringHelper.addRow(tableBuilder, startTime, "Start Time");
		TransitRendereringHelper.addRow(tableBuilder, finishTime, "Finished Time");
		columnSection.addRightSection(tableBuilder.getSection());

		// application transaction table
		TableSectionBuilder appTransTable = TransitRendereringHelper.buildAppTransTable(transaction);
		columnSection.addLeftSection(appTransTable.getSection());

		// memory summary table
		MemorySnapshot memorySnapshot = transaction.getGlobalHeapStart();
		// A used or max value of zero is taken to mean heap tracking is off, and then all five
		// memory rows show "Disabled". Otherwise total free is max minus used; for example, max
		// 1000 and used 400 give 600 bytes.
		boolean trackingDisabled = ((memorySnapshot.getUsed() == 0L) || (memorySnapshot.getMax() == 0L));
		String usedMemory = (trackingDisabled)
				? "Disabled"
				: Formatter.addCommas(Long.toString(memorySnapshot.getUsed()))
						+ " bytes (" + memorySnapshot.getUsedPercent() + "%)";
		String maxMemory = (trackingDisabled)
				? "Disabled"
				: Formatter.addCommas(Long.toString(memorySnapshot.getMax()))
						+ " bytes";
		String totalFreeMemory = (trackingDisabled)
				? "Disabled"
				: Formatter.addCommas(
						Long.toString(memorySnapshot.getMax() - memorySnapshot.getUsed()))
						+ " bytes";
		String allocatedMemory = (trackingDisabled)
				? "Disabled"
				: Formatter.addCommas(Long.toString(memorySnapshot.getTotal()))
						+ " bytes";
		String freeMemory = (trackingDisabled)
				? "Disabled"
				: Formatter.addCommas(Long.toString(memorySnapshot.getFree()))
						+ " bytes";
		tableHeader = "Memory";
		tableBuilder = new TableSectionBuilder("memory_table");
		tableBuilder.setEmptyMessage("Error retrieving request details");
		tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
		TransitRendereringHelper.addRow(tableBuilder, usedMemory, "Used Memory");
		TransitRendereringHelper.addRow(tableBuilder, maxMemory, "Max Memory");
		TransitRendereringHelper.addRow(tableBuilder, totalFreeMemory, "Total Free Memory");
		TransitRendereringHelper.addRow(tableBuilder, allocatedMemory, "Allocated Memory");
		TransitRendereringHelper.addRow(tableBuilder, freeMemory, "Free Memory");

		// The per-transaction allocation row has three cases. With no delta or a negative count,
		// the row is left out. With 0, it reads "Disabled". With any positive count, it shows the
		// count in bytes.
		ThreadMemorySnapshot tmsDelta = transaction.getThreadMemorySnapshotDelta();
		if (tmsDelta != null && tmsDelta.getAllocatedBytes() >= 0L) {
			TransitRendereringHelper.addRow(tableBuilder, (tmsDelta.getAllocatedBytes() == 0)
					? "Disabled"
					: Formatter.addCommas(Long.toString(tmsDelta.getAllocatedBytes()))
							+ " bytes", "Transaction Allocated Memory");
		}

		columnSection.addLeftSection(tableBuilder.getSection());
		tableHeader = "JDBC";
		tableBuilder = new TableSectionBuilder("jdbc_table");
		tableBuilder.setEmptyMessage("Error retrieving request details");
		tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
		// These aggregates are looked up by name and may be absent. A missing one is shown as a
		// zero count or as 0.0 ms, not as an error. The exec time and total time aggregates feed
		// separate rows.
		Aggregate execTime = transaction.getAggregate("jdbc.exec.time");
		Aggregate totalTime = transaction.getAggregate("jdbc.total.time");
		tableBuilder.addRow(new String[] { "Number of Queries",
				Formatter.addCommas(String.valueOf(execTime == null
						? 0
						: execTime.getCount())) });
		tableBuilder.addRow(new String[] { "Average Query Execution Time",
				Formatter.addCommas(String.valueOf(execTime == null
						? 0d
						: execTime.getMean())) + "ms" });
		tableBuilder.addRow(new String[] { "Total Query Execution Time",
				Formatter.addCommas(String.valueOf(execTime == null
						? 0d
						: execTime.getSum())) + "ms" });
		tableBuilder.addRow(new String[] { "Average Query Total Time",
				Formatter.addCommas(String.valueOf(totalTime == null
						? 0d
						: totalTime.getMean())) + "ms" });
		tableBuilder.addRow(new String[] { "Total Query Total Time",
				Formatter.addCommas(String.valueOf(totalTime == null
						? 0d
						: totalTime.getSum())) + "ms" });

		columnSection.addRightSection(tableBuilder.getSection());

		// Thread details

		tableHeader = "Thread";
		tableBuilder = new TableSectionBuilder("thread_table");
		tableBuilder.setEmptyMessage("Error retrieving request details");
		tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
		// A CPU time of 0 omits the row entirely, -1 shows "Disabled", and any other value is
		// shown in milliseconds.
		if (transaction.getTransactionCPUTime() != 0L) {
			TransitRendereringHelper.addRow(tableBuilder, (transaction.getTransactionCPUTime() == -1L)
					? "Disabled"
					: Formatter.addCommas(String.valueOf(transaction.getTransactionCPUTime()))
							+ "ms", "Thread CPU Time");
		}

		// Both the thread ID and thread name cells link to the thread trace view by thread id.
		// Null values are passed through nullSafeHTML before being escaped.
		TransitRendereringHelper.addRow(tableBuilder, Link.reactorCommandHref("traceThread",
				"&id=" + transaction.getThreadId(),
				Formatter.htmlEscape(Formatter.nullSafeHTML(transaction.getThreadId())),
				"frNavigate"), "Thread ID");
		TransitRendereringHelper.addRow(tableBuilder, Link.reactorCommandHref("traceThread",
				"&id=" + transaction.getThreadId(),
				Formatter.htmlEscape(Formatter.nullSafeHTML(transaction.getThreadName())),
				"frNavigate"), "Thread Name");

		columnSection.addRightSection(tableBuilder.getSection());

		TableSectionBuilder dataSourceTable = new TableSectionBuilder("data_source_table");
		dataSourceTable.setEmptyMessage("No information available.");
		dataSourceTable.setHeaders(new String[] { "DataSource", "" }, tableWidths);

		// These internal properties are read as plain Objects and may be null. Host, protocol and
		// database go through nullSafeHTML, while the two CF values are used only when a query
		// name exists.
		Object txnCfQueryName = transaction.getInternalProperty("__txn_cf_query_name");
		Object txnCfDsn = transaction.getInternalProperty("__txn_cf_dsn");
		Object txnProtocol = transaction.getInternalProperty("__txn_protocol");
		Object txnDb = transaction.getInternalProperty("__txn_db");
		Object txnHost = transaction.getInternalProperty("__txn_host");
		// This cast throws ClassCastException if the transaction is not an IDatabaseTransaction.
		String sourceName = ((IDatabaseTransaction) transaction).getSourceName();
		// On the Standard platform the source name is plain escaped text. On other platforms it
		// links to the database hit-count view for that source.
		if (isStandardLicense()) {
			TransitRendereringHelper.addRow(dataSourceTable,
					Formatter.htmlEscape(Formatter.nullSafeHTML(sourceName)), "Name");
		} else {
			TransitRendereringHelper.addRow(dataSourceTable, Link.reactorCommandHref("_hit_counts_db",
					"&__toc=jdbc&flavor=" + sourceName + "&app=undefined",
					Formatter.htmlEscape(Formatter.nullSafeHTML(sourceName)), "frNavigate"),
					"Name");
		}

		TransitRendereringHelper.addRow(dataSourceTable,
				Formatter.htmlEscape(Formatter.nullSafeHTML(txnHost)), "HostName");
		TransitRendereringHelper.addRow(dataSourceTable,
				Formatter.htmlEscape(Formatter.nullSafeHTML(txnProtocol)), "Protocol");
		TransitRendereringHelper.addRow(dataSourceTable,
				Formatter.htmlEscape(Formatter.nullSafeHTML(txnDb)), "DataBase");
		// The CF DSN row is added only alongside a query name, so both rows appear together or
		// neither does.
		if (txnCfQueryName != null) {
			TransitRendereringHelper.addRow(dataSourceTable,
					Formatter.htmlEscape(String.valueOf(txnCfQueryName)), "QueryName");
			TransitRendereringHelper.addRow(dataSourceTable,
					Formatter.htmlEscape(String.valueOf(txnCfDsn)), "CF DSN");
		}
		columnSection.addLeftSection(dataSourceTable.getSection());

		return page;
	}

	/**
	 * Compares against the Standard platform type only; every other platform type counts as
	 * non-standard.
	 */
	private boolean isStandardLicense()
	{
		return licenseService.getPlatformType() == IBundlePlatformTypes.EPlatformType.Standard;
	}
}
