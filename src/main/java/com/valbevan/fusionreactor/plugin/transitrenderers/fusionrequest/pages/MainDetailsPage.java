/*
 * Renders one transaction's main details tab as a two-column HTML page. getPage wraps a new
 * TabPage in a builder and hands it to buildMainTab. That method stacks table sections into a
 * single ColumnSection: request, application, stream and memory tables go on the left, and
 * execution time, flags, JDBC, API, database, thread and error tables go on the right. Each
 * table's values come from the transaction's getters and named properties, formatted with the
 * static Formatter helpers. Call order decides the vertical order of tables within each column, so
 * moving an add call moves that table on the page.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages;

import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.addCommas;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.getBFormatter;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.getFullDateTimeFormat;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.getMbFormatter;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.htmlEscape;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.nullSafeHTML;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.resultCodeToEnglish;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.round;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;
import java.util.Map;

public class MainDetailsPage implements ITransactionRenderer.ITransactionPage {

  /**
   * HTML snippets used as cell text or empty-table messages. The italic markup is rendered as is,
   * so these strings must stay valid HTML fragments.
   */
  private static final String DATA_INCOMPLETE_WARNING = "<i>[Note: Data is still streaming]</i>",
      NO_DATA_YET_WARNING = "<i>[No data has been streamed]</i>",
      NO_DATA_WARNING = "<i>[No stream data available]</i>",
      STREAM_NOT_OPEN_YET_WARNING = "<i>[Stream not yet open]</i>",
      ERROR_RETRIEVING_REQUEST_DETAILS = "Error retrieving request details",
      ERROR_RETRIEVING_APPLICATION_DETAILS = "Error retrieving application details";

  /**
   * Both fields are set once by the constructor and only read afterwards, so each getPage call
   * rebuilds the page from the same transaction.
   */
  private BaseTransaction transaction;
  private IObfuscator obfuscator;

  public MainDetailsPage(BaseTransaction tx, IObfuscator obfuscator) {
    this.transaction = tx;
    this.obfuscator = obfuscator;
  }

  /**
   * Creates a fresh page on every call. Nothing is cached, so a still-running transaction shows
   * its current values each time the page is built.
   */
  @Override
  public Object getPage() {
    TabPage page = new TabPage("main", "Main");
    TabPageBuilder tpb = new TabPageBuilder(page);

    buildMainTab(transaction, tpb);
    return page;
  }

  /**
   * Builds the main tab: request, execution time, flags, memory, JDBC, API, database, thread and error tables.
   */
  private void buildMainTab(final BaseTransaction transaction, final TabPageBuilder tpb) {
    TableSectionBuilder tableBuilder;
    String startTime, finishTime, executionTime, tableHeader = "";
    // Two equal columns for label and value. The JDBC, API, database and stream tables pass their
    // own widths instead.
    double[] tableWidths = new double[] { 50, 50 };

    // A single headerless column container holds every table. All sections below are attached to
    // it through addLeftSection or addRightSection.
    ColumnSection cs = new ColumnSection("columns", "");
    cs.setShowHeader(false);
    tpb.addSection(cs);

    tableHeader = "Request";

    boolean finished = transaction.isFinished();
    Object status = transaction.getStatus();

    // At most one of these flags is set, chosen by status. The values feed both the Status row and
    // the Flags table.
    boolean aborted = false, stopped = false, softKilled = false;
    if (status.equals(ETransactionStatus.REJECTED)) {
      aborted = true;
    } else if (status.equals(ETransactionStatus.KILLED)) {
      stopped = true;
    } else if (status.equals(ETransactionStatus.SOFT_KILLED)) {
      softKilled = true;
    }

    // Build the request details table.
    String url = nullSafeHTML(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Url"));
    // The value passed through nullSafeHTML is escaped before the query part is appended, and the
    // query part is escaped separately, so the literal '?' between them stays unescaped.
    url = htmlEscape(url);
    String querystring = TransitRendereringHelper.getPropertyFromTransaction(transaction, "QueryString");

    // A null or empty query string adds nothing, not even the '?'. For example, "a=1" gives url +
    // "?" + the escaped, transformed "a=1".
    if ((querystring != null) && (!querystring.equals(""))) {

      url += "?";
      url += htmlEscape(TransitRendereringHelper.queryObfuscation(obfuscator, querystring));

    }

    tableBuilder = new TableSectionBuilder(new TableSection("request_table", ""));
    cs.addLeftSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
    // A finished transaction always shows "Finished", even if it was rejected. An unfinished one
    // shows "Aborted" only when rejected; killed or soft-killed unfinished transactions show
    // "Running".
    TransitRendereringHelper.addRow(tableBuilder, finished ? "Finished" : (aborted ? "Aborted" : "Running"), "Status");

    // The row is omitted when the property is null or empty.
    String statusCode = TransitRendereringHelper.getPropertyFromTransaction(transaction, "StatusCode");
    if (statusCode != null && !statusCode.isEmpty()) {
      // Numeric codes are translated by resultCodeToEnglish. A non-numeric value such as "abc"
      // throws NumberFormatException and is shown unchanged instead.
      try {
        TransitRendereringHelper.addRow(tableBuilder, resultCodeToEnglish(Integer.valueOf(statusCode)), "Status Code");
      } catch (NumberFormatException nfe) {
        TransitRendereringHelper.addRow(tableBuilder, statusCode, "Status Code");
      }
    }

    TransitRendereringHelper.addRow(tableBuilder, String.valueOf(transaction.getTransactionId()), "Request ID");
    TransitRendereringHelper.addRow(tableBuilder, transaction.getTraceID(), "Trace ID");
    TransitRendereringHelper.addRow(tableBuilder, transaction.getSpanID(), "Span ID");
    // name() is read directly, so getSampledState must not return null here.
    TransitRendereringHelper.addRow(tableBuilder, transaction.getSampledState().name(), "Sampled State");
    TransitRendereringHelper.addRow(tableBuilder, getFullDateTimeFormat().format(new Date(transaction.getStartTime())), "Date");
    TransitRendereringHelper.addRow(tableBuilder,
        nullSafeHTML(TransitRendereringHelper.getPropertyFromTransaction(transaction, "ClientAddress")),
        "Client Address");
    TransitRendereringHelper.addRow(tableBuilder,
        htmlEscape(nullSafeHTML(TransitRendereringHelper.getPropertyFromTransaction(transaction, "ScriptName"))),
        "Script Name");
    TransitRendereringHelper.addRow(tableBuilder,
        htmlEscape(nullSafeHTML(TransitRendereringHelper.getPropertyFromTransaction(transaction, "ServletPath"))),
        "Servlet Path");
    TransitRendereringHelper.addRow(tableBuilder, url, "URL");
    TransitRendereringHelper.addRow(tableBuilder,
        htmlEscape(nullSafeHTML(TransitRendereringHelper.getPropertyFromTransaction(transaction, "ContentType"))),
        "Content type");

    // Duration is rendered with thousands separators. For example, 12345 becomes "12,345 ms" if
    // addCommas groups by thousands.
    executionTime = addCommas(String.valueOf(transaction.getDuration())) + " ms";
    startTime = getFullDateTimeFormat().format(new Date(transaction.getStartTime()));
    // An end time of -1 maps to "Unknown". The value is only displayed when the transaction is
    // finished (see below).
    finishTime = (transaction.getEndTime() == -1) ? "Unknown" : (getFullDateTimeFormat().format(new Date(transaction.getEndTime())));

    // Build the execution time table.
    tableHeader = "Execution Time";
    tableBuilder = new TableSectionBuilder(new TableSection("execution_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
    TransitRendereringHelper.addRow(tableBuilder, executionTime, "Execution Time");
    TransitRendereringHelper.addRow(tableBuilder, startTime, "Start Time");

    if (transaction.isFinished()) {
      TransitRendereringHelper.addRow(tableBuilder, finishTime, "Finished Time");
    }

    // The application table is built entirely by the helper and placed under the request table in
    // the left column.
    TableSectionBuilder appTransTable = TransitRendereringHelper.buildAppTransTable(transaction);
    cs.addLeftSection(appTransTable.getSection());

    // The stream table is added to the left column here, so it sits between the application and
    // memory tables.
    doStreamData(transaction, cs);

    // Build the flags table.
    tableHeader = "Flags";
    tableBuilder = new TableSectionBuilder(new TableSection("flags_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);

    TransitRendereringHelper.addRow(tableBuilder, String.valueOf(aborted), "Was Rejected");

    TransitRendereringHelper.addRow(tableBuilder, String.valueOf(stopped), "Stopped");
    TransitRendereringHelper.addRow(tableBuilder, String.valueOf(softKilled), "Soft Kill Active");

    // Reports the transaction's _getInhibitExtendedMetrics value as the "CP Exclusion" flag.
    TransitRendereringHelper.addRow(tableBuilder, String.valueOf(transaction._getInhibitExtendedMetrics()), "CP Exclusion");

    String wasCompressed = TransitRendereringHelper.getPropertyFromTransaction(transaction, "WasCompressed");
    // The raw property string is passed straight to addRow, including a null when the property is
    // absent.
    TransitRendereringHelper.addRow(tableBuilder, wasCompressed, "Compressed");

    // Memory figures come from the heap snapshot taken when the transaction started, not when it
    // ended.
    MemorySnapshot memorySnapshot = transaction.getGlobalHeapStart();
    String bytes = "bytes";

    // Get memory metrics at the start of the txn
    tableHeader = "Memory";
    tableBuilder = new TableSectionBuilder(new TableSection("memory_table", ""));
    cs.addLeftSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
    // A zero used or zero max value is treated as tracking being off, and every memory row then
    // reads "Disabled".
    boolean trackingDisabled = (memorySnapshot.getUsed() == 0) || (memorySnapshot.getMax() == 0);

    TransitRendereringHelper
        .addRow(tableBuilder, trackingDisabled ? "Disabled" : addCommas(Long.toString(memorySnapshot.getUsed())) + " " + bytes + " ("
            + memorySnapshot.getUsedPercent() + "%)", "Used Memory");
    TransitRendereringHelper.addRow(tableBuilder,
        trackingDisabled ? "Disabled" : addCommas(Long.toString(memorySnapshot.getMax())) + " " + bytes, "Max Memory");
    // Free memory is derived as max minus used. For example, max 1,000 and used 400 show "600
    // bytes".
    TransitRendereringHelper.addRow(tableBuilder,
        trackingDisabled ? "Disabled" : addCommas(Long.toString(memorySnapshot.getMax() - memorySnapshot.getUsed())) + " " + bytes,
        "Total Free Memory");
    TransitRendereringHelper.addRow(tableBuilder,
        trackingDisabled ? "Disabled" : addCommas(Long.toString(memorySnapshot.getTotal())) + " " + bytes, "Allocated Memory");
    TransitRendereringHelper.addRow(tableBuilder,
        trackingDisabled ? "Disabled" : addCommas(Long.toString(memorySnapshot.getFree())) + " " + bytes, "Free Memory");

    ThreadMemorySnapshot tmsDelta = transaction.getThreadMemorySnapshotDelta();
    // A null delta or a negative allocation count hides the row entirely, while exactly zero shows
    // "Disabled".
    if (tmsDelta != null && (tmsDelta.getAllocatedBytes() >= 0)) {
      TransitRendereringHelper.addRow(tableBuilder,
          (tmsDelta.getAllocatedBytes() == 0) ? "Disabled" : addCommas(Long.toString(tmsDelta.getAllocatedBytes())) + " " + bytes,
          "Transaction Allocated Memory");
    }

    // Build JDBC table.
    tableHeader = "JDBC";
    tableBuilder = new TableSectionBuilder(new TableSection("jdbc_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, new double[] { 45, 55 });
    // Either aggregate may be null when no JDBC work was recorded. Every row below then
    // substitutes 0 instead of dereferencing it.
    Aggregate execTime = transaction.getAggregate("jdbc.exec.time");
    Aggregate totalTime = transaction.getAggregate("jdbc.total.time");
    // Only for a running transaction: if the deepest active child has the JDBCRequest flavor, its
    // duration so far is shown as an extra first row.
    if (!transaction.isFinished()) {
      BaseTransaction activeChild = transaction.getDeepestActiveChild();
      if ((activeChild != null) && ("JDBCRequest".equals(activeChild.getFlavor()))) {
        tableBuilder.addRow(new String[] { "Active JDBC Duration", addCommas(String.valueOf(activeChild.getDuration())) + " ms" });
      }
    }
    tableBuilder.addRow(new String[] { "Number of Queries", addCommas(String.valueOf((execTime == null) ? 0 : execTime.getCount())) });
    tableBuilder.addRow(new String[] { "Average Query Execution Time",
        addCommas(round(String.valueOf((execTime == null) ? 0 : execTime.getMean()))) + " ms" });
    tableBuilder.addRow(new String[] { "Total Query Execution Time", addCommas(String.valueOf((execTime == null) ? 0 : execTime.getSum())) + " ms" });
    tableBuilder.addRow(new String[] { "Average Query Total Time",
        addCommas(round(String.valueOf((totalTime == null) ? 0 : totalTime.getMean()))) + " ms" });
    tableBuilder.addRow(new String[] { "Total Query Total Time", addCommas(String.valueOf((totalTime == null) ? 0 : totalTime.getSum())) + " ms" });

    // Build API table.
    tableHeader = "API";
    tableBuilder = new TableSectionBuilder(new TableSection("api_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, new double[] { 45, 55 });
    long apiTime = transaction.getApiTime();
    int apiTxnCount = transaction.getApiTxnCount();
    // The float cast forces fractional division, so 250 ms over 4 calls gives 62.5 rather than 62.
    // A zero count short-circuits to 0 to avoid dividing by zero.
    double avgApiTime = (apiTxnCount == 0) ? 0 : ((float) apiTime) / apiTxnCount;
    tableBuilder.addRow(new String[] { "Number of API Transactions", addCommas(String.valueOf(apiTxnCount)) });
    tableBuilder.addRow(new String[] { "Average API Transaction Duration", addCommas(round(String.valueOf(avgApiTime))) + " ms" });
    tableBuilder.addRow(new String[] { "Total API Transaction Duration", addCommas(String.valueOf(apiTime)) + " ms" });

    // Build Database table.
    tableHeader = "Database";
    tableBuilder = new TableSectionBuilder(new TableSection("db_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, new double[] { 45, 55 });
    long dbTime = transaction.getDatabaseTime();
    int dbTxnCount = transaction.getDatabaseTxnCount();
    // Same average rule as the API table. For example, 100 ms over 3 database calls gives about
    // 33.33 before rounding.
    double avgDbTime = (dbTxnCount == 0) ? 0 : ((float) dbTime) / dbTxnCount;
    tableBuilder.addRow(new String[] { "Number of Database Transactions", addCommas(String.valueOf(dbTxnCount)) });
    tableBuilder.addRow(new String[] { "Average Database Transaction Duration", addCommas(round(String.valueOf(avgDbTime))) + " ms" });
    tableBuilder.addRow(new String[] { "Total Database Transaction Duration", addCommas(String.valueOf(dbTime)) + " ms" });

    tableHeader = "Thread";
    tableBuilder = new TableSectionBuilder(new TableSection("thread_table", ""));
    cs.addRightSection(tableBuilder.getSection());

    tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
    tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);
    // A CPU time of 0 hides the row, and -1 shows "Disabled". Any other value is printed in
    // milliseconds with separators.
    if ((transaction.getTransactionCPUTime() != 0)) {
      TransitRendereringHelper.addRow(tableBuilder,
          transaction.getTransactionCPUTime() == -1 ? "Disabled" : addCommas(String.valueOf(transaction.getTransactionCPUTime())) + "ms",
          "Thread CPU Time");
    }
    // Both thread rows link to the same traceThread target with the thread id. The first row
    // displays the id and the second displays the thread name.
    TransitRendereringHelper.addRow(tableBuilder,
        TransitRendereringHelper.generateLink(String.valueOf(transaction.getThreadId()), "traceThread", "&id=",
            String.valueOf(transaction.getThreadId()), "frNavigate"),
        "Thread ID");
    TransitRendereringHelper.addRow(tableBuilder,
        TransitRendereringHelper.generateLink(String.valueOf(transaction.getThreadId()), "traceThread", "&id=", transaction.getThreadName(),
            "frNavigate"),
        "Thread Name");

    Map<String, Object> errorResponse = transaction.getErrorResponse();

    // The error table is created only when the error map is non-empty, so most successful
    // transactions show no Error section.
    if (errorResponse != null && !errorResponse.isEmpty()) {
      tableHeader = "Error";
      tableBuilder = new TableSectionBuilder(new TableSection("error_table", ""));
      cs.addRightSection(tableBuilder.getSection());

      tableBuilder.setEmptyMessage(ERROR_RETRIEVING_REQUEST_DETAILS);
      tableBuilder.setHeaders(new String[] { tableHeader, "" }, tableWidths);

      // Rows follow the map's own iteration order. Entries with null values are skipped, and the
      // remaining values are stringified and escaped, with the map key used as the row label.
      for (Map.Entry<String, Object> entry : errorResponse.entrySet()) {
        Object value = entry.getValue();

        if (value == null) {
          continue;
        }

        TransitRendereringHelper.addRow(tableBuilder, htmlEscape(value.toString()), entry.getKey());
      }
    }
  }

  /**
   * Fills the stream metrics table from transaction properties. Absent numeric properties read as
   * 0, except the data rate, which reads as -1. The casts assume the properties hold boxed Long,
   * or Double for the rate, and a different type throws ClassCastException.
   */
  private void doStreamData(final BaseTransaction transaction, final ColumnSection cs) {
    TableSectionBuilder streamTable = new TableSectionBuilder(new TableSection("stream_metrics", ""));
    streamTable.setHeaders(new String[] { "Stream Metrics", "" }, new double[] { 25, 75 });
    // The table is attached before its rows are added, so its position in the left column is fixed
    // at this point.
    cs.addLeftSection(streamTable.getSection());
    streamTable.setEmptyMessage("Error retrieving Stream Data");
    final Object sd = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "StreamData");
    Object fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "BytesTransffered");
    final long bytesTransffered = (fromTran == null) ? 0 : (Long) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "BytesPerMillisecond");
    final double bytesPerMillisecond = (fromTran == null) ? -1 : (Double) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "DtsFirstByte");
    final long dtsFirstByte = (fromTran == null) ? 0 : (Long) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "DtsLastByte");
    final long dtsLastByte = (fromTran == null) ? 0 : (Long) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "DtsOpenTime");
    final long dtsOpenTime = (fromTran == null) ? 0 : (Long) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "DtsCloseTime");
    final long dtsCloseTime = (fromTran == null) ? 0 : (Long) fromTran;
    fromTran = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "FlushCount");
    final long flushCount = (fromTran == null) ? 0 : (Long) fromTran;
    final long startTime = transaction.getStartTime();
    final boolean hasFinished = transaction.isFinished();
    String txt;
    // Without a StreamData property, the table shows one warning cell spanning both columns. None
    // of the numeric values read above are used in that case.
    if (sd == null) {
      streamTable.addRow(new String[] { NO_DATA_WARNING }, new int[] { 2 });
    } else {
      TransitRendereringHelper.addRow(streamTable, getBFormatter().format(bytesTransffered), "Bytes Sent");

      // A rate of -1, including an absent property, shows an HTML entity in place of a computed
      // KBytes/s figure.
      if (bytesPerMillisecond == -1) {
        TransitRendereringHelper.addRow(streamTable, "&#x221E; KBytes/s", "Data Rate");
      } else {
        // Converts bytes per millisecond to megabytes per second: divide by 1024, multiply by 1000
        // ms, and divide by 1024 again. For example, 2048 gives about 1.95, which is shown
        // truncated as "1 MBytes/s".
        double rate = bytesPerMillisecond / 1024 * 1000 / 1024;

        if (rate > 1) {
          TransitRendereringHelper.addRow(streamTable, getMbFormatter().format(((long) rate)) + " MBytes/s", "Data Rate");
        } else {
          // Below 1 MB/s the code falls back to kilobytes per second. For example, 100 bytes/ms
          // gives about 97.66, which is shown as "97 KBytes/s".
          rate = (bytesPerMillisecond / 1024 * 1000);
          if (rate >= 1) {
            TransitRendereringHelper.addRow(streamTable, getBFormatter().format(((long) rate)) + " KBytes/s", "Data Rate");
          } else {
            // Below 1 KB/s the rate is shown in bytes per second. For example, 0.5 bytes/ms
            // becomes "500 Bytes/s".
            rate = (bytesPerMillisecond * 1000);
            TransitRendereringHelper.addRow(streamTable, getBFormatter().format(((long) rate)) + " Bytes/s", "Data Rate");
          }
        }
      }

      // -1 marks a timestamp that has not occurred yet. Other values are shown as an offset from
      // the transaction start plus the absolute date: start 1,000 and first byte 1,250 give
      // "+250ms (...)".
      if (dtsFirstByte == -1) {
        TransitRendereringHelper.addRow(streamTable, NO_DATA_YET_WARNING, "Time To First Byte");
      } else {
        txt = "+" + (getBFormatter().format(dtsFirstByte - startTime)) + "ms ("
            + (getFullDateTimeFormat().format(new Date(dtsFirstByte))) + ")";
        TransitRendereringHelper.addRow(streamTable, txt, "Time To First Byte");
      }

      if (dtsLastByte == -1) {
        TransitRendereringHelper.addRow(streamTable, NO_DATA_YET_WARNING, "Time To Last Byte");
      } else {
        txt = "+" + (getBFormatter().format(dtsLastByte - startTime)) + "ms ("
            + (getFullDateTimeFormat().format(new Date(dtsLastByte))) + ")";
        // A last-byte time on a running transaction may still move, so the incomplete-data note is
        // appended to it.
        if (!hasFinished) {
          txt += " " + DATA_INCOMPLETE_WARNING;
        }
        TransitRendereringHelper.addRow(streamTable, txt, "Time To Last Byte");
      }

      if (dtsOpenTime == -1) {
        TransitRendereringHelper.addRow(streamTable, STREAM_NOT_OPEN_YET_WARNING, "Stream Opened");
      } else {
        txt = "+" + (getBFormatter().format(dtsOpenTime - startTime)) + "ms ("
            + (getFullDateTimeFormat().format(new Date(dtsOpenTime))) + ")";
        TransitRendereringHelper.addRow(streamTable, txt, "Stream Opened");
      }

      // An unset close time shows the still-streaming note rather than the not-open warning used
      // for the open time.
      if (dtsCloseTime == -1) {
        TransitRendereringHelper.addRow(streamTable, DATA_INCOMPLETE_WARNING, "Stream Closed");
      } else {
        txt = "+" + (getBFormatter().format(dtsCloseTime - startTime)) + "ms ("
            + (getFullDateTimeFormat().format(new Date(dtsCloseTime))) + ")";
        TransitRendereringHelper.addRow(streamTable, txt, "Stream Closed");
      }
      // The flush count is printed without separators, unlike the other numeric rows.
      TransitRendereringHelper.addRow(streamTable, String.valueOf(flushCount), "Flushes");
    }
  }
}
