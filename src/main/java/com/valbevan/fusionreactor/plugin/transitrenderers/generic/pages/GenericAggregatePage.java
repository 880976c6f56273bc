/*
 * Renders a transaction's aggregates as a tab page holding one table. getPage delegates to
 * renderPage, which sets six column headers and then adds two rows per aggregate: its figures,
 * then its description. Names and descriptions are HTML-escaped, and numbers get commas added.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.List;

/**
 * Renderer for the details of the aggregates on a transaction
 */
public class GenericAggregatePage implements ITransactionRenderer.ITransactionPage {
    private BaseTransaction transaction;

    public GenericAggregatePage(BaseTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public Object getPage() {
        return renderPage();
    }

    /**
     * Builds the page with a row of figures and a description row for each aggregate.
     *
     * @return the page to render
     */
    private Object renderPage() {
        TabPageBuilder builder = new TabPageBuilder("__aggregats", "Aggregates");

        TableSectionBuilder tsb = builder.addTableSection("_aggs");
        // The column weights add up to 100, and the Name column takes half.
        tsb.setHeaders(new String[]{"Name", "Count", "Min", "Max", "Sum", "Mean"}, new double[]{50, 10, 10, 10, 10, 10});

        // With an empty list the loop adds no rows, leaving only the headers set above.
        List<Aggregate> aggregates = transaction.getAggregates();
        for (Aggregate aggregate : aggregates) {
            // Each aggregate adds two rows, so three aggregates give six rows, alternating figures
            // and description.
            tsb.addRow(new String[]{Formatter.htmlEscape(aggregate.getName()),
                    Formatter.addCommas(String.valueOf(aggregate.getCount())),
                    Formatter.addCommas(String.valueOf(aggregate.getMin())),
                    Formatter.addCommas(String.valueOf(aggregate.getMax())),
                    Formatter.addCommas(String.valueOf(aggregate.getSum())),
                    Formatter.addCommas(String.valueOf(aggregate.getMean()))
            });
            RowBuilder rowBuilder = tsb.addRow(new String[]{Formatter.htmlEscape(aggregate.getDescription())});
            // A single span of six makes the description fill the whole row instead of only the
            // Name cell.
            rowBuilder.getRow().setColSpan(new int[]{6});

        }
        return builder.getPage();
    }
}
