/*
 * Builds the main tab page for a MongoDB transaction: it takes the page from the generic renderer,
 * casts that page's first section to a column section, and adds a data-source table to its right
 * side. The table's host, collection, database and optional cluster type come from the
 * transaction's internal properties.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.mongo.pages;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericMainPageRenderer;

public class MongoMainPage extends GenericMainPageRenderer {

  public MongoMainPage(BaseTransaction txn) {
    super(txn);
  }

  @Override
  public TabPage getPage() {
    TabPage page = super.getPage();
    // Requires the inherited page's first section to be a ColumnSection: an empty section list or
    // another section type throws here.
    ColumnSection columnSection = (ColumnSection) page.getSections().get(0);

    TableSectionBuilder dataSourceTable = new TableSectionBuilder("data_source_table");
    dataSourceTable.setEmptyMessage("No information available.");
    // Two columns with relative widths 30 and 70.
    dataSourceTable.setHeaders(new String[]{"DataSource", ""}, new double[]{30D, 70D});

    Object txnCollection = this.transaction.getInternalProperty("__txn_coll_name");
    Object txnDb = this.transaction.getInternalProperty("__txn_db");
    Object txnHost = this.transaction.getInternalProperty("__txn_host");
    Object clusterType = this.transaction.getInternalProperty("clusterType");

    // Rows appear in the order added; each value passes through nullSafeHTML and then htmlEscape.
    TransitRendereringHelper.addRow(dataSourceTable, Formatter.htmlEscape(Formatter.nullSafeHTML(txnHost)),
        "HostName");
    TransitRendereringHelper.addRow(dataSourceTable, "MongoDB",
        "Protocol");
    TransitRendereringHelper
        .addRow(dataSourceTable, Formatter.htmlEscape(Formatter.nullSafeHTML(txnCollection)),
            "Collection");
    TransitRendereringHelper
        .addRow(dataSourceTable, Formatter.htmlEscape(Formatter.nullSafeHTML(txnDb)), "DataBase");
    // Unlike host, collection and database, which always get a row, cluster type is shown only
    // when the property exists.
    if (clusterType != null) {
      TransitRendereringHelper
          .addRow(dataSourceTable, Formatter.htmlEscape(Formatter.nullSafeHTML(clusterType)),
              "ClusterType");
    }

    columnSection.addRightSection(dataSourceTable.getSection());

    return page;
  }
}
