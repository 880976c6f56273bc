package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;
import java.util.Map;

/**
 * Builds the summary and expanded rows for a JDBC transaction. The transaction must implement
 * IDatabaseTransaction because of the casts to it.
 */
public class JDBCRowRenderer implements ITransactionRenderer.ITransactionListEntry {
    protected BaseTransaction transaction;

    protected Map settings;

    final boolean debuggerAvailable;
    final boolean showDecompileLink;

    protected final IODLicenseService iodLicenseService;

    /**
     * Create the renderer and parse relevant settings.
     * @param transaction
     *        the transaction to render
     * @param settings
     *        the settings map
     * @param iodLicenseService
     *        the service for getting current status of IOD
     */
    public JDBCRowRenderer(BaseTransaction transaction, Map settings, IODLicenseService iodLicenseService) {
        this.transaction = transaction;
        this.settings = settings;
        // settings must be non-null here. A missing key parses as false, and a non-String value
        // throws ClassCastException.
        this.debuggerAvailable = Boolean.parseBoolean((String) settings.get("debuggerAvailable"));
        this.showDecompileLink = Boolean.parseBoolean((String) settings.get("showDecompileLinks"));
        this.iodLicenseService = iodLicenseService;
    }

    /**
     * Subclasses override this to change the summary layout. getRow always delegates here.
     */
    protected CollapsibleRow generateRow() {

        CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getTransactionId()));

        // add the start time
        row.addCell(TransitRendereringHelper.generateTimeCell(transaction));

        // add the info cell
        ETransactionStatus status = transaction.getStatus();
        Cell cell = new Cell(status.toString());
        cell.setClassName(TransitRendereringHelper.getClassForStatus(status));
        cell.addExtra(Link.reactorCommandHref("history", "&__toc=transit&flavor=JDBCRequest&app=All&subFlavor=" + transaction.getSubFlavour(), Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString()),
                                              "frNavigate"));

        // Marks transactions that have extended metrics inhibited.
        if (transaction._getInhibitExtendedMetrics()) {
            cell.addExtra("<span class='info low'>[Untracked]</span>");
        }

        Object guardStatus = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "/_Guard/Status");
        if (guardStatus != null) {
            cell.addExtra(TransitRendereringHelper.setGuardStatusExtra(guardStatus));
        }

        row.addCell(cell);

		/*
         * Application / Transition column
		 */
        row.addCell(TransitRendereringHelper.generateAppTransCell(transaction));

		/*
         * Thread
		 */
        row.addCell(TransitRendereringHelper.generateThreadCell(transaction));

        cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), getSqlStatement(), "nostylehref"));

        // the datasource information to the right of the sql
        cell.addExtra(asLinkToDatabase(((IDatabaseTransaction) transaction).getSourceName()));

        // this is the first stack trace frame to the right of that
        final String firstStackFrame = getFirstStackFrame(transaction);
        if (!firstStackFrame.isEmpty()) {
            cell.addExtra(firstStackFrame);
        }

        // this is the context information - to the right of everything
        String contextShorts = TransitRendereringHelper.putContextShorts(transaction);
        // Skipped when there is no context text, so no empty extra is added.
        if (!contextShorts.equals("")) {
            cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
        }

        // add a note if we truncated the sql
        addExtraIfSqlTruncated(cell);

        row.addCell(cell);

        // duration, measured against the JDBC slow threshold
        row.addCell(TransitRendereringHelper.generateDurationCell(transaction, "jdbc.slow.threshold"));
        // DB time and API time, in that order, fill the last two columns.
        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getDatabaseTime()))));
        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getApiTime()))));

        TransitRendereringHelper.addActions(row, transaction, settings);

        TransitRendereringHelper.checkSlow(transaction, row);

        String active = "false";
        if (settings != null) {
            if (settings.containsKey("toggle")) {
                active = (String) settings.get("toggle");
                if (active.equals("active")) {
                    active = "true";
                }
            }
        }

        // Only "active", or any casing of "true", enables the drillable link. A non-String value
        // throws ClassCastException.
        TransitRendereringHelper.addDrillableLink(transaction, row, Boolean.valueOf(active));

        return row;
    }


    @Override
    public Object getRow() {
        // Goes through generateRow so that subclass overrides take effect.
        return generateRow();
    }

    /**
     * Get the details for this row.
     * @return the row details
     */
    @Override
    public Object getDetailedRow() {
        return generateDetailedRow();
    }

    /**
     * Generate the expanded row.
     * @return the generated container
     */
    protected Object generateDetailedRow() {
        // create the container
        CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getTransactionId()));

        // The stack trace sub-row is added only when there is at least one frame.
        if (transaction.getStackTrace() != null && transaction.getStackTrace().length != 0) {
            // sub row holding the stack trace
            CollapsibleRow subRow = new CollapsibleRow();
            // add the stack trace cell
            subRow.addCell(new Cell("<div id='stackTrace'><span class='trace' style='font-size: 13px; line-height: 20px;'>"
                    + Formatter.stackTraceToFormattedHtml(transaction.getStackTrace(), debuggerAvailable, showDecompileLink)
                    + "</span></div>"));

            // add to the container
            row.addSubRow(subRow);
        }


        // add the sql statement used

        Cell cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), getSqlStatement(), "nostylehref"));
        // Unlike the summary row, this adds the first frame even when it is empty.
        cell.addExtra(getFirstStackFrame(transaction));

        // add a note if we truncated the sql
        addExtraIfSqlTruncated(cell);

        row.addCell(cell);

        // see if we can do some timing nicely
        Aggregate executionAggregate = transaction.getAggregate("jdbc.exec.time");
        Aggregate resultSetAggregate = transaction.getAggregate("jdbc.result.time");

        // -1 marks a missing aggregate. Execution time is the sum over executions, while
        // result-set time is the largest single value.
        double qExe = executionAggregate == null ? -1 : executionAggregate.getSum();
        double qRs = resultSetAggregate == null ? -1 : resultSetAggregate.getMax();
        double qTotal = transaction.getDuration();

        // StartTime must be a numeric string of epoch milliseconds. Long.valueOf throws
        // NumberFormatException otherwise.
        long start = Long.valueOf(TransitRendereringHelper.getPropertyFromTransaction(transaction, "StartTime"));

        String time = Formatter.formatTime(new Date(start));
        String date = Formatter.formatDate(new Date(start));
        // Values above -1 print as doubles, so a duration of 250 shows as "250.0". -1 shows
        // "Incomplete".
        String total = qTotal > -1 ? String.valueOf(qTotal) : "Incomplete";
        String db = qExe > -1 ? String.valueOf(qExe) : "Incomplete";
        String rst = qRs > -1 ? String.valueOf(qRs) : "Incomplete";

        String rc = TransitRendereringHelper.getPropertyFromTransaction(transaction, "RowHighWatermark");

        row.addCell(new Cell(asLinkToDatabase(((IDatabaseTransaction) transaction).getSourceName())));
        cell = new Cell(time);
        cell.addExtra(date);
        row.addCell(cell);
        row.addCell(new Cell(Formatter.addCommas(total)));
        row.addCell(new Cell(Formatter.addCommas(db)));
        // Result-set time is shown only together with a row count. Both become "-" otherwise, so
        // the column count stays fixed.
        if (rc != null && !rc.equals("-1")) {
            row.addCell(new Cell(Formatter.addCommas(rst)));
            row.addCell(new Cell(Formatter.addCommas(rc)));
        } else {
            row.addCell(new Cell("-"));
            row.addCell(new Cell("-"));
        }

        // The Query Plan button appears only when that context is attached to the transaction.
        Context context = transaction.getContext("com.valbevan.fusionreactor.plugin.QueryPlanContext");
        if (context != null) {
            row.addAction(new ButtonControl("_plan", "Query Plan", Link.reactorCommand("reqDetails", "&selected=com.valbevan.fusionreactor.plugin.QueryPlanContext&id=" + transaction.getTransactionId())));
        }

        return row;

    }

    /**
     * Returns null or empty input unchanged. The database becomes a link only on an enterprise
     * platform; with no license service bound it stays plain text.
     */
    protected String asLinkToDatabase(final String source) {
        if (source == null || source.isEmpty()) {
            return source;
        }
        if (iodLicenseService != null && iodLicenseService.getPlatformType().isEnterprise()) {
            return Link.reactorCommandHref("_hit_counts_db", "&flavor=" + source, source, "frNavigate");
        }
        return source;
    }


    /**
     * Cleanly calculate the first stack frame from a JDBCRequest transaction.
     * @param transaction
     *        the instance to get the stack from
     * @return the first stack element as a String, or an empty String if there is none
     */
    public static String getFirstStackFrame(BaseTransaction transaction) {
        // Returns "" when the stack is null or empty, never null.
        StringBuilder framesString = new StringBuilder();

        StackTraceElement[] frames = transaction.getStackTrace();
        if ((frames != null) && (frames.length > 0)) {
            framesString.append(frames[0].toString());
        }

        return framesString.toString();
    }


    /**
     * Gets the statement text. This method will return a String with statement
     * text bearing the following in mind:
     * <ul>
     * <li>When the 'OkToReformat' property on the transaction is 'true' and
     * the transaction is not a batch, the 'PrintableStatement' text is used;
     * otherwise the 'Statement' text is used.</li>
     * <li>When obfuscation is enabled in the settings, the secure description
     * of the transaction is used instead.</li>
     * </ul>
     * This method will always return HTML escaped text.
     * @return the escaped SQL statement
     */
    public String getSqlStatement() {
        String sql = "";
        // Batch statements always use the "Statement" text, even when reformatting is allowed.
        if (TransitRendereringHelper.getPropertyFromTransaction(transaction, "OkToReformat").equals("true") && transaction.getPropertyUnsafe("/jdbc/batch") == null) {
            /*
             * If we are doing sensitizing then we have to use the
             * 'PrintableStatement' version of the statement text.
             */
            sql = TransitRendereringHelper.getPropertyFromTransaction(transaction, "PrintableStatement");
        } else {
            sql = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Statement");
        }

        if (Boolean.valueOf(String.valueOf(settings.get("jdbc.txn.obfuscate")))) {
            sql = transaction.getSecureDescription();
        }

        return Formatter.htmlEscape(sql);
    }


    public void addExtraIfSqlTruncated(Cell cell) {
        // Builds the statement again and tests the escaped text. Any statement that ends in "..."
        // triggers the note.
        if (getSqlStatement().endsWith("...")) {
            cell.addExtra("This JDBC Query has been truncated. To see the full query, you can adjust " + Link.reactorCommandHref("jdbcSettings", "", "Statement Text Limiting within the JDBC settings", ""));
        }
    }

}
