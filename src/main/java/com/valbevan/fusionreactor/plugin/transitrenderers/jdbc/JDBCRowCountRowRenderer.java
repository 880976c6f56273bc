package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Map;

/**
 * This row renderer is the same as {@link JDBCRowRenderer} But it reports the
 * number of records returned rather than the db and api time.
 *
 */
public class JDBCRowCountRowRenderer extends JDBCRowRenderer implements ITransactionRenderer.ITransactionListEntry {
    /**
     * @param transaction
     *        The transaction to render
     * @param settings
     *        The settings Map
     * @param iodLicenseService
     *        The service used for discovering enterprise license
     */
    public JDBCRowCountRowRenderer(final BaseTransaction transaction, final Map settings, final IODLicenseService iodLicenseService) {
        super(transaction, settings, iodLicenseService);
    }

    /**
     * Same layout as JDBCRowRenderer.generateRow, except that one row-count cell replaces the DB
     * and API time cells. That gives seven cells instead of eight. The headers must match this.
     */
    @Override
    protected CollapsibleRow generateRow() {

        // Keyed by getTransactionId, the same id used in the details link.
        CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getTransactionId()));

        // add the start time
        row.addCell(TransitRendereringHelper.generateTimeCell(transaction));

        // add the info cell
        ETransactionStatus status = transaction.getStatus();
        Cell cell = new Cell(status.toString());
        cell.setClassName(TransitRendereringHelper.getClassForStatus(status));
        // Links to the JDBC history view, filtered to this transaction's sub-flavour.
        cell.addExtra(Link.reactorCommandHref("history", "&__toc=transit&flavor=JDBCRequest&app=All&subFlavor=" + transaction.getSubFlavour(), Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString()),
                                              "frNavigate"));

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

        // The transaction must implement IDatabaseTransaction. The cast below throws
        // ClassCastException otherwise.
        cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), getSqlStatement(), "nostylehref"));

        // the datasource information to the right of the sql
        cell.addExtra(asLinkToDatabase(((IDatabaseTransaction) transaction).getSourceName()));

        // this is the first stack trace frame to the right of that
        final String firstStackFrame = getFirstStackFrame(transaction);
        // The frame is empty when there is no stack trace, so no blank extra is added.
        if (!firstStackFrame.isEmpty()) {
            cell.addExtra(firstStackFrame);
        }

        // this is the context information - to the right of everything
        String contextShorts = TransitRendereringHelper.putContextShorts(transaction);
        // Skipped when there is no context text.
        if (!contextShorts.equals("")) {
            cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
        }

        // add a note if we truncated the sql
        addExtraIfSqlTruncated(cell);

        row.addCell(cell);

        // duration, measured against the JDBC slow threshold
        row.addCell(TransitRendereringHelper.generateDurationCell(transaction, "jdbc.slow.threshold"));
        // A missing value or "-1" shows "-". Otherwise the high watermark of rows read is shown
        // with thousands separators.
        String rc = TransitRendereringHelper.getPropertyFromTransaction(transaction, "RowHighWatermark");
        if (rc != null && !rc.equals("-1")) {
            row.addCell(new Cell(Formatter.addCommas(rc)));
        } else {
            row.addCell(new Cell("-"));
        }

        TransitRendereringHelper.addActions(row, transaction, settings);

        TransitRendereringHelper.checkSlow(transaction, row);

        // Only "active", or any casing of "true", enables the drillable link. A non-String value
        // throws ClassCastException.
        String active = "false";
        if (settings != null) {
            if (settings.containsKey("toggle")) {
                active = (String) settings.get("toggle");
                if (active.equals("active")) {
                    active = "true";
                }
            }
        }

        TransitRendereringHelper.addDrillableLink(transaction, row, Boolean.valueOf(active));

        return row;
    }
}
