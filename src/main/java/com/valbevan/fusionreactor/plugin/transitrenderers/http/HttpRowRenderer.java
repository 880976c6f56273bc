package com.valbevan.fusionreactor.plugin.transitrenderers.http;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransactionRowHeadersRenderingHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;
import java.util.Map;

/**
 * Builds the summary row for one HTTP transaction. getRow and getDetailedRow both build a new row
 * on every call, so the expanded view shows the same cells as the summary.
 */
public class HttpRowRenderer implements ITransactionRenderer.ITransactionListEntry {

    private IConfiguration configuration;

    private BaseTransaction transaction;

    private Map settings;

    private IObfuscator obfuscator;

    public HttpRowRenderer(IConfiguration configuration, BaseTransaction transaction, Map settings, IObfuscator obfuscator) {
        this.configuration = configuration;
        this.transaction = transaction;
        this.settings = settings;
        this.obfuscator = obfuscator;
    }

    private CollapsibleRow generateTransactionHistoryRow() {
        // The row is keyed by the per-flavour id, but the description link below uses
        // getTransactionId, so the two ids can differ.
        CollapsibleRow row = new CollapsibleRow(String.valueOf(transaction.getPerFlavorTransactionId()));

		/*
         * Time column.
		 * 
		 * The caller may request the Start or End time via 'useTime'. If
		 * nothing is requested, the default time cell is used.
		 * 
		 * If the End time is requested and the transaction isn't finished yet,
		 * we show a special-case to say that the End time isn't available, and
		 * put the Start time underneath that.
		 */
        if (settings.get("useTime") == null) {
			row.addCell(TransitRendereringHelper.generateTimeCell(transaction));
        } else {
            // Any non-null value is compared as text. A value other than "start" or "end" adds no
            // time cell, so every later cell moves one column left.
            String timeDefault = String.valueOf(settings.get("useTime"));

            if (timeDefault.equals("start")) {
                row.addCell(TransitRendereringHelper.generateTimeCell(transaction, false));
            } else if (timeDefault.equals("end")) {
                if (transaction.isFinished()) {
                    row.addCell(TransitRendereringHelper.generateTimeCell(transaction, true));
                } else {
                    Cell cell = new Cell("Still Open");
                    cell.addExtra(Formatter.getTimeFormat().format(new Date(transaction.getStartTime())));
                    row.addCell(cell);
                }
            }
        }

		/*
         * Status column.
		 * 
		 * This adds the response status as an extra part. The response codes
		 * are bucketed into class names, but all values should still work.
		 */
        Cell cell;
        if (transaction.isFinished()) {
            // String.valueOf turns a missing property into the text "null", which the next check
            // treats as having no status.
            String statusCode = String.valueOf(transaction.getPropertyUnsafe("StatusCode"));
            if (statusCode == null || statusCode.equals("null")) {
				/*
				 * No status? So show the status as a text field.
				 */
                cell = new Cell(transaction.getStatus().toString());
            } else {
				/*
				 * We have a status. Show the status code as the primary, and the
				 * text as the secondary field, with the correct colours.
				 */
                String classes;
                // Only the first character is tested, so "503" maps to error and "404" to warning.
                // 1xx, 3xx and non-numeric codes all get " info".
                if (statusCode.startsWith("5"))
                    classes = " error high";
                else if (statusCode.startsWith("4"))
                    classes = " warning medium";
                else if (statusCode.startsWith("2"))
                    classes = " success";
                else
                    classes = " info";

                cell = new Cell(statusCode);
                cell.setClassName(classes);
            }
        } else {
			/*
			 * Unfinished? So show the status
			 */
            cell = new Cell(transaction.getStatus().toString());
        }

		/*
		 * Render the flavour, untracked marker and guard status as 'secondary'
		 * information using the Cell's addExtra method.
		 */
        cell.addExtra(Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString()));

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

		/*
         * Description / URL
		 */
        String description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Description"));
        // Falls back to the lowercase key when "Description" is missing or empty.
        if (description == null || description.isEmpty()) {
			/*
			 * Try looking for a lowercase one
			 */
            description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "description"));
        }

        cell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction.getTransactionId(), description, "nostylehref"));
        Object query = transaction.getPropertyUnsafe("QueryString");
        if (query != null) {
            cell.addExtra(Formatter.htmlEscape(TransitRendereringHelper.queryObfuscation(obfuscator, String.valueOf(query))));
        }

        String extras = (String) transaction.getInternalProperty("__txn_extra");
        if (extras != null && !extras.isEmpty()) {
            cell.addExtra(extras);
        }

        cell.addExtra(TransitRendereringHelper.putContextShorts(transaction));

        // The headers are added after the context extras, so they appear last in the description
        // cell.
        TransactionRowHeadersRenderingHelper.addHeadersToTransactionSummary(configuration, obfuscator, transaction, cell);
        row.addCell(cell);

		/*
         * Duration
		 */
        row.addCell(TransitRendereringHelper.generateDurationCell(transaction));

		/*
         * DB and API columns
		 */
        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getDatabaseTime()))));
        row.addCell(new Cell(Formatter.addCommas(String.valueOf(transaction.getApiTime()))));

		/*
         * Actions column
		 */
        TransitRendereringHelper.addActions(row, transaction, settings);

        TransitRendereringHelper.checkSlow(transaction, row);

        // Turns the "toggle" value into true only for "active", or for any casing of "true"
        // through Boolean.valueOf. Anything else gives false, and a non-String value throws
        // ClassCastException.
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

    @Override
    public Object getDetailedRow() {
        // Builds the same row as getRow.
        return generateTransactionHistoryRow();
    }

    @Override
    public CollapsibleRow getRow() {
        return generateTransactionHistoryRow();
    }

}
