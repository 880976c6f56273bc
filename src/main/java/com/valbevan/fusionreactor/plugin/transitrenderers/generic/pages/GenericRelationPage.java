package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleTable;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GenericRelationPage implements ITransactionRenderer.ITransactionPage {

    private final BaseTransaction transaction;
    private final ITransit transit;
    private final IConfiguration configuration;
    private final Map settings;

    public GenericRelationPage(BaseTransaction transaction, ITransit transit, IConfiguration configuration, Map settings) {
        this.transaction = transaction;
        this.transit = transit;
        this.configuration = configuration;
        this.settings = settings;
    }

    /**
     * Builds a new list holding ids that start with "frsummary." and do not contain "JDBCRequest",
     * plus the exact id "jdbc.total.time", then sorts it by display name. For example,
     * "frsummary.WebRequest" is kept and "frsummary.JDBCRequest" is dropped.
     */
    private static List<Aggregate> filterAndSort(List<Aggregate> aggregates) {
        List<Aggregate> aggs = new ArrayList<Aggregate>();
        for (Aggregate aggregate : aggregates) {
            if (((aggregate.getId().startsWith("frsummary.") && !aggregate.getId().contains("JDBCRequest"))
                    || aggregate.getId().equals("jdbc.total.time"))) {
                aggs.add(aggregate);
            }
        }
        Collections.sort(aggs, new Comparator<Aggregate>() {
            @Override
            public int compare(Aggregate o1, Aggregate o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return aggs;
    }

    /**
     * All six cells are right-aligned, and the callers pass values already formatted as strings.
     */
    private void addRow(TableSectionBuilder aggs, String name, String count, String sum, String min, String max, String mean) {
        Cell nameCell = new Cell(name);
        nameCell.setClassName("text-right");
        Cell countCell = new Cell(count);
        countCell.setClassName("text-right");
        Cell sumCell = new Cell(sum);
        sumCell.setClassName("text-right");
        Cell minCell = new Cell(min);
        minCell.setClassName("text-right");
        Cell maxCell = new Cell(max);
        maxCell.setClassName("text-right");
        Cell meanCell = new Cell(mean);
        meanCell.setClassName("text-right");
        RowBuilder rowBuilder = aggs.addRow();
        rowBuilder.addCells(new Cell[]{nameCell, countCell, sumCell, minCell, maxCell, meanCell});
    }

    /**
     * Depth-first recursion. It renders directChild with the shared renderer and attaches the
     * result as a sub-row of entryRow. It then recurses into the child's children with link false
     * and its linked transactions with link true, so every descendant nests under its own row. The
     * count is incremented once per rendered row.
     */
    private void addDepth(BaseTransaction actual, BaseTransaction directChild, CollapsibleRow entryRow, ITransactionRenderer parentRenderer, Map<String, String> rendererSettings,
                          AtomicLong count, boolean link) {
        count.incrementAndGet();
        ITransactionRenderer.ITransactionListEntry entry = parentRenderer.asList(directChild, rendererSettings);
        CollapsibleRow childRow = (CollapsibleRow) entry.getRow();
        // The flag marks rows reached through a link rather than a parent-child relation.
        childRow.setLink(link);
        // Identity comparison: only the very transaction the page is about gets the highlight
        // class.
        if (actual == directChild) {
            childRow.addRowClass("highlight");
        }
        entryRow.addSubRow(childRow);
        if (directChild.hasChildren()) {
            List<BaseTransaction> directChildren = directChild.getDirectChildren();
            for (BaseTransaction child : directChildren) {
                addDepth(actual, child, childRow, parentRenderer, rendererSettings, count, false);
            }
        }
        List<BaseTransaction> directLinks = directChild.getDirectLinks();
        if (!directLinks.isEmpty()) {
            for (BaseTransaction directLink : directLinks) {
                addDepth(actual, directLink, childRow, parentRenderer, rendererSettings, count, true);
            }
        }
    }

    /**
     * Walks up the parent chain at most i steps and stops early at a root. With t→p→g→r, goUp(2,
     * t) returns g. If p has no parent, goUp(2, t) returns p. goUp(0, t) returns t itself.
     */
    private BaseTransaction goUp(int i, BaseTransaction transaction) {
        BaseTransaction baseTransaction = transaction.getParent() == null ? transaction : transaction.getParent();
        if (transaction == baseTransaction || i == 0) {
            return transaction;
        }
        return goUp(i - 1, baseTransaction);
    }

    @Override
    public Object getPage() {
        TabPage page = new TabPage("relations", "Relations");
        TabPageBuilder tpb = new TabPageBuilder(page);

        // Gantt Graph
        GraphSection overviewGraph = new GraphSection("_gantt_chart", "Transaction Breakdown") {
            @Override
            protected Map getJsonObject() {
                Map jsonObject = super.getJsonObject();
                jsonObject.put("type", "gantt");
                return jsonObject;
            }
        };
        page.addSection(overviewGraph);
        overviewGraph.setType(GraphSection.Type.Full);

        Graph gantt = overviewGraph.addGraph("_gantt", Graph.Type.normal);

        Panel panel = new Panel("_gantt_panel");
        GraphSeries series = new GraphSeries("a");
        series.setType(GraphSeries.Type.frgantt);
        panel.addSeries(series);
        gantt.addPanel(panel);
        // The chart fetches its data separately from the txnGantt command. For example, id 42
        // gives the parameters "&hc&txn=42".
        overviewGraph.setDataLocation(Link.reactorCommand("txnGantt", "&hc&txn=" + transaction.getTransactionId()));

        // The "transaction.gantt.depth" setting defaults to 2. Here it is used only in the
        // informational text under the chart.
        int depth = configuration.getIntValue("transaction.gantt.depth", 2);
        TextSection infoGanttSec = new TextSection("_info_gantt_sec", "The above chart is limited to display to a depth of " + depth + " sub transactions.", "", " center");
        tpb.addSection(infoGanttSec);


        // Aggregates
        List<Aggregate> aggregates = filterAndSort(transaction.getAggregates());

        // The summary table is left out entirely when no aggregate passes filterAndSort.
        if (aggregates.size() > 0) {
            TableSectionBuilder aggs = tpb.addTableSection("_agg_table", "Summary of Sub Transactions");
            aggs.addClass("text-right");

            aggs.setHeaders(new String[]{"Type", "Number of Transactions", "Total Duration", "Minimum Duration", "Maximum Duration", "Average Duration"}, new double[]{15, 15, 15, 15, 20, 20});
            // The total aggregate accumulates each row through update. Only its count is shown,
            // and the other columns show "-".
            Aggregate total = new Aggregate("__total__");
            for (Aggregate aggregate : aggregates) {
                total.update(aggregate);
                if (aggregate.getId().equals("jdbc.total.time")) {
                    // "jdbc.total.time" is shown under the label "JDBCRequest". The (int) casts
                    // truncate all but the mean, which Formatter.round rounds.
                    addRow(aggs, "JDBCRequest", String.valueOf((int) aggregate.getCount()), String.valueOf((int) aggregate.getSum()), String.valueOf((int) aggregate.getMin()), String.valueOf((int) aggregate.getMax()), Formatter.round(String.valueOf(aggregate.getMean())));
                } else {
                    addRow(aggs, aggregate.getName(), String.valueOf((int) aggregate.getCount()), String.valueOf((int) aggregate.getSum()), String.valueOf((int) aggregate.getMin()), String.valueOf((int) aggregate.getMax()), Formatter.round(String.valueOf(aggregate.getMean())));
                }
            }
            addRow(aggs, "Total", String.valueOf(total.getCount()), "-", "-", "-", "-");
        }

        // These entries are written into the shared settings map, so every row rendered below gets
        // useTime "end". For GenericRowRenderer rows this means an end-time column, or "Still
        // Open" for unfinished transactions.
        settings.put("useTime", "end");
        settings.put("jdbc.txn.obfuscate", configuration.getStringValue("jdbc.txn.obfuscate"));


        // master transaction
        BaseTransaction masterTransaction = transaction.getMasterTransaction();
        // The master section appears only when a master exists and is a different object from this
        // transaction.
        if (masterTransaction != null && transaction != masterTransaction) {

            TableSectionBuilder masterTxnTable = tpb.addTableSection("_master_txn", "Master Transaction");
            ITransactionRenderer masterRenderer = transit.getRenderer(masterTransaction);

            ITransactionRenderer.ITransactionListEntry listEntry = masterRenderer.asList(masterTransaction, settings);
            // Both the columns and the row come from the master's own renderer. The running flag
            // is the negation of isFinished.
            ITransactionRenderer.IColumns rowColumns = masterRenderer.getRowColumns(!masterTransaction.isFinished());

            masterTxnTable.setHeaders(rowColumns.getHeaders(), rowColumns.getWidths());

            masterTxnTable.addRow((Row) listEntry.getRow());
        }


        // The tree root is the transaction's grandparent, its parent, or itself, depending on how
        // many ancestors exist.
        BaseTransaction parent = goUp(2, transaction);
        // tree
        TableSectionBuilder tree = tpb.addCollapsibleTableSection("_tree", "Transaction Hierarchy");
        CollapsibleTable section = (CollapsibleTable) tree.getSection();
        section.setExpanded(true);

        // The eight headers follow GenericRowRenderer's cell order, and the widths 10, 10, 10, 10,
        // 40, 10, 5 and 5 sum to 100.
        tree.setHeaders(new String[]{"Finished", "Status/Type", "App/Txn", "ID /Thread", "Description", "Time (ms)", "DB (ms)", "API (ms)"}, new double[]{10, 10, 10, 10, 40, 10, 5, 5});
        // This one renderer, looked up with the string "null", renders every tree row, whatever
        // each transaction's flavor.
        ITransactionRenderer parentRenderer = transit.getRenderer("null");
        ITransactionRenderer.ITransactionListEntry entry = parentRenderer.asList(parent, settings);
        CollapsibleRow entryRow = (CollapsibleRow) entry.getRow();
        // The root is highlighted when the viewed transaction is itself the root, for example when
        // it has no parent.
        if (transaction == parent) {
            entryRow.addRowClass("highlight");
        }
        tree.addRow(entryRow);

        // An AtomicLong serves as a mutable counter shared by every recursive addDepth call.
        AtomicLong count = new AtomicLong(0);
        List<BaseTransaction> directChildren = parent.getDirectChildren();
        for (BaseTransaction directChild : directChildren) {
            addDepth(transaction, directChild, entryRow, parentRenderer, settings, count, false);
        }

        // The root's linked transactions are added after its children and flagged as links.
        List<BaseTransaction> directLinks = parent.getDirectLinks();
        if (!directLinks.isEmpty()) {
            for (BaseTransaction directLink : directLinks) {
                addDepth(transaction, directLink, entryRow, parentRenderer, settings, count, true);
            }
        }

        return page;
    }

    /**
     * Returns a page only when there is a filtered aggregate, a child, a parent or a link to show.
     * Otherwise it returns null, which callers must check for.
     */
    public static GenericRelationPage needed(BaseTransaction tx, ITransit transit, IConfiguration configuration, Map settings) {
        List<Aggregate> aggregates = filterAndSort(tx.getAggregates());
        if (aggregates.size() != 0 || tx.hasChildren() || tx.hasParent() || tx.hasLinks()) {
            return new GenericRelationPage(tx, transit, configuration, settings);
        }
        return null;
    }
}
