/*
 * Builds one collapsible table row for a single transaction, in the cell order time, status/type,
 * app/txn, ID/thread, description, duration, DB time and API time. getRow and getDetailedRow both
 * call generateTransactionHistoryRow, so each call builds a fresh row rather than reusing one. The
 * settings map steers the row: "useTime" picks the time cell, "toggle" sets whether the drill-down
 * link is active, and the map is also handed to the action helper.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;
import java.util.Map;

public class GenericRowRenderer implements ITransactionRenderer.ITransactionListEntry {
    private BaseTransaction transaction;
    /**
     * The settings map is read for the "useTime" and "toggle" keys and passed whole to addActions.
     */
    private Map settings;

    /**
     * Constructor.
     *
     * @param transaction the transaction to render
     * @param settings    the render settings
     */
    public GenericRowRenderer(BaseTransaction transaction, Map settings) {
        super();
        this.transaction = transaction;
        this.settings = settings;
    }

    /**
     * Generates a CollapsibleRow using the data from the private transaction history.
     *
     * @return {@link CollapsibleRow} with all the data from the private transaction.
     */
    private CollapsibleRow generateTransactionHistoryRow() {
        // The row is keyed by the per-flavor transaction id, not the global transaction id.
        CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getPerFlavorTransactionId()));
        // With no "useTime" the helper's default time cell is used. "start" shows the start time,
        // and "end" shows the end time or "Still Open". Any other value adds no time cell, which
        // moves every later cell one column left.
        if (settings.get("useTime") == null) {
            row.addCell(TransitRendereringHelper.generateTimeCell(transaction));
        } else {
            String timeDefault = String.valueOf(settings.get("useTime"));
            if (timeDefault.equals("start")) {
                row.addCell(TransitRendereringHelper.generateTimeCell(transaction, false));
            } else if (timeDefault.equals("end")) {
                if (transaction.isFinished()) {
                    row.addCell(TransitRendereringHelper.generateTimeCell(transaction, true));
                } else {
                    // An unfinished transaction has no end time, so its start time is formatted as
                    // the extra text instead.
                    Cell cell = new Cell("Still Open");
                    cell.addExtra(Formatter.getTimeFormat().format(new Date(transaction.getStartTime())));
                    row.addCell(cell);
                }
            }
        }

        // One cell carries the status, and its extras stack the escaped flavour, an "[Untracked]"
        // marker when extended metrics are inhibited, and the guard status if one is set.
        Cell cell = new Cell(transaction.getStatus().toString());
        cell.addExtra(Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString()));
        if (transaction._getInhibitExtendedMetrics()) {
            cell.addExtra("<span class='info low'>[Untracked]</span>");
        }

        // The guard status extra is added only when the "/_Guard/Status" property exists on the
        // transaction.
        Object guardStatus = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "/_Guard/Status");
        if (guardStatus != null) {
            cell.addExtra(TransitRendereringHelper.setGuardStatusExtra(guardStatus));
        }

        row.addCell(cell);

        row.addCell(TransitRendereringHelper.generateAppTransCell(transaction));
        row.addCell(TransitRendereringHelper.generateThreadCell(transaction));

        // The "Description" property is preferred. When it is null or empty the cell falls back to
        // the transaction's own description.
        String description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Description"));
        if (description == null || description.isEmpty()) {
            description = Formatter.htmlEscape(transaction.getDescription());
        }
        // The description becomes a link to the reqDetails command. For example, transaction id 42
        // passes the parameter "&id=42".
        cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), description, "nostylehref"));

        // Extra markup is taken from the internal "__txn_extra" property and added only when it is
        // present and non-empty.
        String extras = (String) transaction.getInternalProperty("__txn_extra");
        if (extras != null && !extras.isEmpty()) {
            cell.addExtra(extras);
        }

        cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
        row.addCell(cell);
        // The duration cell comes before the DB and API time cells, matching the column order the
        // renderers above expect.
        row.addCell(TransitRendereringHelper.generateDurationCell(transaction));

        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getDatabaseTime()))));
        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getApiTime()))));

        TransitRendereringHelper.addActions(row, transaction, settings);

        TransitRendereringHelper.checkSlow(transaction, row);

        // The drill-down flag defaults to "false". A "toggle" value of "active" is mapped to
        // "true". Any other value goes straight to Boolean.valueOf, so only "true" in any letter
        // case enables the link. A missing key or null settings leaves it false.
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

    @Override
    public Object getDetailedRow() {
        // This builds a new row from the transaction on every call, the same as getRow.
        return generateTransactionHistoryRow();
    }

    @Override
    public CollapsibleRow getRow() {
        return generateTransactionHistoryRow();
    }
}
