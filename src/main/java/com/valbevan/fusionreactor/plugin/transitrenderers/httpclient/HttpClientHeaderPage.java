/*
 * Builds the headers tab for HTTP client transactions by reusing the base headers page but
 * replacing its request and response sections with a single response-headers table.
 * getTransactionProperties reads the header-name list into resHeaderNames_p, and buildHeadersTab
 * later walks that list, looks up each header's value on the transaction, rewrites cookie and
 * referer values, and adds escaped rows to the right-hand side of cs.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.HeadersPage;

import java.util.Enumeration;
import java.util.Vector;

public class HttpClientHeaderPage extends HeadersPage {
    HttpClientHeaderPage(BaseTransaction transaction, IObfuscator obfuscator) {
        super(transaction, obfuscator);
    }

    /**
     * Left empty, so this hook adds nothing for this page; response headers are added by
     * buildResponseHeadersSection instead.
     */
    @Override
    protected void buildRequestSection() {
        // Intentionally Left Blank
    }

    @Override
    protected void buildResponseSection() {
        // Intentionally Left Blank
    }

    @Override
    protected void getTransactionProperties() {
        // The base properties load first so that the header-name list assigned next is the one
        // this page uses.
        super.getTransactionProperties();
        this.resHeaderNames_p = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "Response/HeaderNames");
    }

    @Override
    protected void buildHeadersTab(BaseTransaction transaction, TabPageBuilder tpb) {
        // The base tab is built before the response table is added to it.
        super.buildHeadersTab(transaction, tpb);
        buildResponseHeadersSection();
    }

    private void buildResponseHeadersSection() {
        // The name list may be stored as an Enumeration or a Vector, and anything else, including
        // null, leaves no section. A stored Enumeration can be walked only once, so a later render
        // finds it empty, while a Vector yields fresh elements each time.
        Enumeration headerNames_p_e;
        if (this.resHeaderNames_p instanceof Enumeration)
            headerNames_p_e = (Enumeration) this.resHeaderNames_p;
        else if (this.resHeaderNames_p instanceof Vector)
            headerNames_p_e = ((Vector) this.resHeaderNames_p).elements();
        else
            headerNames_p_e = null;

        // An empty list adds no table, not even the header row.
        if (null != headerNames_p_e && (headerNames_p_e.hasMoreElements())) {
            final TableSectionBuilder headersTable = new TableSectionBuilder(new TableSection("headers_table", ""));
            headersTable.setHeaders(new String[]{"Response Headers", ""}, widths);
            cs.addRightSection(headersTable.getSection());

            while (headerNames_p_e.hasMoreElements()) {
                // Each name must be a String for this cast; the matches below are case-sensitive,
                // so only names that are exactly 'cookie' or 'referer' are rewritten.
                final String header = (String) headerNames_p_e.nextElement();
                String property = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Response/Header/" + header);

                if (header.equals("cookie")) {
                    property = obfuscateCookie(property);
                } else if (header.equals("referer")) {
                    property = TransitRendereringHelper.queryObfuscation(obfuscator, property);
                }
                // The value is passed before the name, and both are HTML-escaped after any
                // rewriting.
                TransitRendereringHelper.addRow(headersTable, Formatter.htmlEscape(property), Formatter.htmlEscape(header));
            }

        }
    }
}
