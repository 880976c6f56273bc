/*
 * Builds the collapsible list row shown for one HTTP client transaction.
 * generateTransactionHistoryRow reads the transaction and the settings map and adds, in order, a
 * time cell, a status cell, application and thread cells, a description link and a duration cell.
 * It then lets TransitRendereringHelper attach actions, slow marking and the drill-down link.
 * getRow and getDetailedRow each build a fresh row the same way.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.httpclient;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;
import java.util.Map;

public class HttpClientRowRenderer implements ITransactionRenderer.ITransactionListEntry {

    private BaseTransaction transaction;
    private Map settings;

    public HttpClientRowRenderer(BaseTransaction transaction, Map settings) {
        this.transaction = transaction;
        this.settings = settings;
    }

    private CollapsibleRow generateTransactionHistoryRow() {

        // Rows are keyed by the per-flavor id, while the details link below uses the global
        // transaction id.
        final CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getPerFlavorTransactionId()));
        // With no useTime setting, the helper's default time cell is used; 'start' and 'end' each
        // pick a flag, and any other value adds no time cell at all.
        if (settings.get("useTime") == null)
            row.addCell(TransitRendereringHelper.generateTimeCell(transaction));
        else {
            String timeDefault = String.valueOf(settings.get("useTime"));
            if (timeDefault.equals("start")) {
                row.addCell(TransitRendereringHelper.generateTimeCell(transaction, false));
            } else if (timeDefault.equals("end")) {
                if (transaction.isFinished()) {
                    row.addCell(TransitRendereringHelper.generateTimeCell(transaction, true));
                } else {
                    // An unfinished transaction has no end time, so 'Still Open' is shown with the
                    // start time as extra text.
                    Cell cell = new Cell("Still Open");
                    cell.addExtra(Formatter.getTimeFormat().format(new Date(transaction.getStartTime())));
                    row.addCell(cell);
                }
            }
        }

        Cell cell;

        // Status codes are shown only when asList has put useStatusCode in the settings and the
        // transaction has finished; otherwise the generic status text is used.
        if (settings.containsKey("useStatusCode") && transaction.isFinished()) {
            // String.valueOf turns a missing property into the text 'null', which the equals test
            // below catches.
            String statusCode = String.valueOf(transaction.getPropertyUnsafe("StatusCode"));
            String classes;
            if (statusCode == null || statusCode.equals("null"))
                cell = new Cell(transaction.getStatus().toString());
            else {
                // The class follows the first digit: 503 gives ' error high', 404 gives ' warning
                // medium', 200 gives ' success', and 301 or any other value gives ' info'.
                if (statusCode.startsWith("5")) {
                    classes = " error high";
                } else if (statusCode.startsWith("4")) {
                    classes = " warning medium";
                } else if (statusCode.startsWith("2")) {
                    classes = " success";
                } else {
                    classes = " info";
                }

                cell = new Cell(statusCode);
                cell.setClassName(classes);
            }
        } else
            cell = new Cell(transaction.getStatus().toString());

        // The flavour and any untracked or guard markers are stacked as extras under the status,
        // whichever branch built the cell.
        cell.addExtra(Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString()));

        if (transaction._getInhibitExtendedMetrics())
            cell.addExtra("<span class='info low'>[Untracked]</span>");
        Object guardStatus = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "/_Guard/Status");
        if (null != guardStatus) {
            cell.addExtra(TransitRendereringHelper.setGuardStatusExtra(guardStatus));
        }
        row.addCell(cell);

        row.addCell(TransitRendereringHelper.generateAppTransCell(transaction));

        row.addCell(TransitRendereringHelper.generateThreadCell(transaction));

        String description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Description"));

        // Falls back to the lowercase key when the capitalized one is missing or empty.
        if (description == null || description.isEmpty())
            description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "description"));

        // The link text is the escaped description and points at reqDetails for this transaction
        // id.
        cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), description, "nostylehref"));

        // Optional extra text stored on the transaction is added under the link only when
        // non-empty, followed by the context summaries.
        String extras = (String) transaction.getInternalProperty("__txn_extra");
        if (extras != null && !extras.isEmpty())
            cell.addExtra(extras);

        cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));

        row.addCell(cell);

        row.addCell(TransitRendereringHelper.generateDurationCell(transaction));

        TransitRendereringHelper.addActions(row, transaction, settings);

        TransitRendereringHelper.checkSlow(transaction, row);

        // A toggle of 'active' maps to true; any other value goes through Boolean.valueOf, so only
        // 'true' in any letter case also yields true, and a missing toggle stays false. A present
        // toggle must be a String for the cast.
        String active = "false";
        if (settings != null && settings.containsKey("toggle")) {

            active = (String) settings.get("toggle");
            if (active.equals("active"))
                active = "true";
        }
        TransitRendereringHelper.addDrillableLink(transaction, row, Boolean.valueOf(active));

        return row;
    }

    @Override
    public Object getDetailedRow() {
        return generateTransactionHistoryRow();
    }

    @Override
    public CollapsibleRow getRow() {
        return generateTransactionHistoryRow();
    }
}
