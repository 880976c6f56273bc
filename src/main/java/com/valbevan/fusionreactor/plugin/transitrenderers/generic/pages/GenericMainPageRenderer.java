/*
 * Builds the "Main" tab page for one transaction as a two-column layout of label/value tables. The
 * left column gets the transaction table, the app/txn table, and the memory table when a heap
 * snapshot at start exists. The right column gets the execution table and the thread table.
 * Sections stack in the order they are added to each side, so the sequence of addLeftSection and
 * addRightSection calls sets the vertical layout.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Date;

public class GenericMainPageRenderer implements ITransactionRenderer.ITransactionPage {

    /**
     * The field is protected so that subclasses can read the same transaction when extending the
     * page.
     */
    protected BaseTransaction transaction;

    public GenericMainPageRenderer(BaseTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public TabPage getPage() {
        TabPage page = new TabPage("main", "Main");
        TabPageBuilder tpb = new TabPageBuilder(page);

        // One column section holds every table, and its own header is hidden so only the tables'
        // headers show.
        ColumnSection columnSection = new ColumnSection("_column", "");

        columnSection.setShowHeader(false);
        tpb.addSection(columnSection);

        // General Table
        TableSectionBuilder tableBuilder = new TableSectionBuilder(new TableSection("transaction_table", ""));

        // Each table has a two-cell header with widths 25/75. The first header names the table,
        // and every row after it is a label followed by a value.
        tableBuilder.setHeaders(new String[]{"Transaction", ""}, new double[]{25, 75});
        tableBuilder.addRow(new String[]{"Status", transaction.getStatus().toString()});
        tableBuilder.addRow(new String[]{"Transaction ID", String.valueOf(transaction.getTransactionId())});
        tableBuilder.addRow(new String[]{"Trace ID", transaction.getTraceID()});
        tableBuilder.addRow(new String[]{"Span ID", transaction.getSpanID()});
        tableBuilder.addRow(new String[]{"Sampled State", transaction.getSampledState().name()});
        // The flavour passes through htmlEscape before it is placed in the table.
        tableBuilder.addRow(new String[]{"Type", Formatter.htmlEscape(transaction.getCompleteTransactionFlavour().toString())});
        columnSection.addLeftSection(tableBuilder.getSection());
        // Time Table
        tableBuilder = new TableSectionBuilder(new TableSection("exe_table", ""));
        tableBuilder.setHeaders(new String[]{"Execution", ""}, new double[]{25, 75});
        // Times are epoch milliseconds wrapped in Date and printed with the full date-time format.
        tableBuilder.addRow(new String[]{"Start Time", Formatter.getFullDateTimeFormat().format(new Date(transaction.getStartTime()))});

        // The end-time row appears only for finished transactions. A running one shows only its
        // start time and execution time.
        if (transaction.isFinished())
            tableBuilder.addRow(new String[]{"End Time", Formatter.getFullDateTimeFormat().format(new Date(transaction.getEndTime()))});
        tableBuilder.addRow(new String[]{"Execution time", Formatter.addCommas(String.valueOf(transaction.getDuration()))});

        columnSection.addRightSection(tableBuilder.getSection());

        // App/Transaction Table
        TableSectionBuilder appTransTable = TransitRendereringHelper.buildAppTransTable(transaction);

        columnSection.addLeftSection(appTransTable.getSection());

        // The memory table is built only when a global heap snapshot at start exists. All four
        // heap rows read that start snapshot, not an end one.
        if (transaction.getGlobalHeapStart() != null) {
            // memory Table
            tableBuilder = new TableSectionBuilder(new TableSection("memory_table", ""));
            tableBuilder.setHeaders(new String[]{"Memory", ""}, new double[]{25, 75});

            tableBuilder.addRow(new String[]{"Used Memory",
                    Formatter.addCommas(String.valueOf(transaction.getGlobalHeapStart().getUsed())) + " bytes (" + transaction.getGlobalHeapStart().getUsedPercent() + "%)"});
            tableBuilder.addRow(new String[]{"Max Memory",
                    Formatter.addCommas(String.valueOf(transaction.getGlobalHeapStart().getMax())) + " bytes"});
            tableBuilder.addRow(new String[]{"Allocated Memory",
                    Formatter.addCommas(String.valueOf(transaction.getGlobalHeapStart().getTotal())) + " bytes"});
            tableBuilder.addRow(new String[]{"Free Memory",
                    Formatter.addCommas(String.valueOf(transaction.getGlobalHeapStart().getFree())) + " bytes"});

            ThreadMemorySnapshot tmsDelta = transaction.getThreadMemorySnapshotDelta();
            // The per-transaction allocation row is added only when a thread-memory delta exists
            // with non-negative allocated bytes. The value is passed before the label to this
            // helper.
            if (tmsDelta != null && tmsDelta.getAllocatedBytes() >= 0) {
                TransitRendereringHelper.addRow(tableBuilder, Formatter.addCommas((Long.toString(tmsDelta.getAllocatedBytes()))) + " bytes", "Transaction Allocated Memory");
            }

            columnSection.addLeftSection(tableBuilder.getSection());
        }

        tableBuilder = new TableSectionBuilder(new TableSection("thread_table", ""));
        tableBuilder.setHeaders(new String[]{"Thread", ""}, new double[]{25, 75});
        // Both thread rows link to the traceThread command with the thread id. The first shows the
        // thread name as its text, and the second shows the id.
        tableBuilder.addRow(new String[]{"Thread Name",
                TransitRendereringHelper.generateLink(String.valueOf(transaction.getThreadId()), "traceThread", "&id=", transaction.getThreadName(),
                        "frNavigate")});
        tableBuilder.addRow(new String[]{"Thread ID",
                TransitRendereringHelper.generateLink(String.valueOf(transaction.getThreadId()), "traceThread", "&id=",
                        String.valueOf(transaction.getThreadId()), "frNavigate")});

        columnSection.addRightSection(tableBuilder.getSection());

        return page;
    }


}
