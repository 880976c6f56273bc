package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

import java.util.HashMap;
import java.util.Map;

public class GenericPropertiesPage implements ITransactionRenderer.ITransactionPage {
    private BaseTransaction transaction;

    /**
     * A page renderer to render all the properties on a transaction.
     *
     * @param transaction the transaction for which the properties should be built up.
     */
    public GenericPropertiesPage(BaseTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public Object getPage() {
        // we are building a tab page.
        TabPage page = new TabPage("properties", "Properties");
        TabPageBuilder tpb = new TabPageBuilder(page);

        // transaction properties table
        TableSectionBuilder tsb = tpb.addTableSection("tranx_props", "Transaction Properties");
        tsb.setEmptyMessage("There are no properties on this transaction.");
        // Both header titles are null, so the columns carry no titles.
        tsb.setHeaders(new String[2], new double[]{25, 75});

        // copy the properties map and remove the description field
        Map<String, Object> properties = new HashMap<>(transaction.getProperties());
        properties.remove("description");

        // add the properties to the table
        for (String key : properties.keySet()) {
            String value = String.valueOf(properties.get(key));
            tsb.addRow(new String[]{Formatter.htmlEscape(key), Formatter.htmlEscape(value)});
        }

        return page;
    }
}
