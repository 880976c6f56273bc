package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class HeadersPage implements ITransactionRenderer.ITransactionPage {
    /**
     * Source of every property shown on the page, set once by the constructor and read by each
     * section builder.
     */
    protected BaseTransaction transaction;
    /**
     * Applied to the query string, header values and parameter values before they are escaped for
     * display.
     */
    protected IObfuscator obfuscator;

    /**
     * Request values read by getTransactionProperties; they stay null until it runs, so every
     * section builder depends on that call coming first.
     */
    private String authType_p;
    private String encoding_p;
    private String contentLength_p;
    private String contentType_p;
    private String contextPath_p;
    private String method_p;
    private String pathInfo_p;
    private String pathTranslated_p;
    private String protocol_p;
    private String queryString_p;
    private String requestedSessionId_p;
    private String requestURI_p;
    private String scheme_p;
    private String servletPath_p;
    private String isSecure_p;

    private Locale locale_p;
    /**
     * Held as Object because the attribute and header name lists may come back as an Enumeration,
     * a Vector or, for headers, a Set; the builders test the type at use.
     */
    private Object attributeName_p;
    private Object reqHeaderNames_p;
    protected Object resHeaderNames_p;
    private Map parameterMap_p;

    private String bufferSize_p;
    private String characterEncoding_p;
    private String committed_p;

    /**
     * Column proportions shared by every table on the page, so the label column keeps the same
     * width across sections; reset on each build.
     */
    protected double[] widths;
    /**
     * Shared container that each section builder fills; its emptiness after all builders run
     * decides whether it or the "not tracked" notice goes on the page.
     */
    protected ColumnSection cs;


    public HeadersPage(BaseTransaction transaction, IObfuscator obfuscator) {
        this.transaction=transaction;
        this.obfuscator = obfuscator;
    }

    /**
     * Each call builds a new TabPage with id "headers" and rebuilds cs and widths, so the page
     * reflects the transaction as it is at that moment.
     */
    public Object getPage(){
        TabPage page = new TabPage( "headers", "Headers");
        TabPageBuilder tpb = new TabPageBuilder(page);
        buildHeadersTab(transaction, tpb);
        return page;
    }

    protected void buildHeadersTab(BaseTransaction transaction, TabPageBuilder tpb){
        widths =new double[]{15,85};
        cs = new ColumnSection("columns", "");
        cs.setShowHeader(false);

        // Must run before the builders below, since they only read the cached fields.
        getTransactionProperties();
        buildRequestSection();
        buildLocaleSection();
        buildAttributesSection();
        // The truncation notice goes straight onto the page builder ahead of the column section,
        // rather than into cs.
        buildTruncatedHeadersMessage(tpb);
        // Request headers are built after the request, locale and attributes sections, so the
        // left-column test for response headers sees what those sections added.
        buildRequestHeadersSection();
        buildParametersSection();
        buildResponseSection();
        buildResponseHeadersSection();
        if(cs.isEmpty()){
            buildEmptyHeadersSection(tpb);
        }else{
            tpb.addSection(cs);
        }
    }


    private String arraysToString(String key, Object[] value){
        if (value == null || value.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        // String.valueOf turns a null element into the text "null" instead of failing.
        for (Object obj : value){
            if(first==false){
                sb.append(", ");
            }
            sb.append(Formatter.htmlEscape(obfuscator.obfuscate(key,  String.valueOf(obj))));
            first=false;
        }

        return sb.append("]").toString();
    }
    /**
     * Looks up each property by its "Request/..." or "Response/..." path; scalar values come back
     * as strings, while the locale, name lists and parameter map are fetched as objects and cast
     * where their type is fixed.
     */
    protected void getTransactionProperties(){
        this.authType_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/AuthType");
        this.encoding_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/CharacterEncoding");
        this.contentLength_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/ContentLength");
        this.contentType_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/ContentType");
        this.contextPath_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/ContextPath");
        this.method_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/Method");
        this.pathInfo_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/PathInfo");
        this.pathTranslated_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/PathTranslated");
        this.protocol_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/Protocol");
        this.queryString_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/QueryString");
        this.requestedSessionId_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/RequestedSessionId");
        this.requestURI_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/RequestURI");
        this.scheme_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/Scheme");
        this.servletPath_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Request/ServletPath");
        this.isSecure_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/Secure");

        this.locale_p = (Locale) TransitRendereringHelper.getPropertyObjectFromTransaction(transaction,"Request/Locale");
        this.attributeName_p = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction,"Request/AttributeNames");
        this.reqHeaderNames_p = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "Request/HeaderNames");
        this.resHeaderNames_p = TransitRendereringHelper.getPropertyObjectFromTransaction(transaction, "Response/HeaderNames");

        // The raw Map is read later with each value cast to Object[], one array of values per
        // parameter name.
        this.parameterMap_p =  (Map) TransitRendereringHelper.getPropertyObjectFromTransaction(transaction,"Request/ParameterMap");

        this.bufferSize_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Response/BufferSize");
        this.characterEncoding_p = TransitRendereringHelper.getPropertyFromTransaction(transaction,"Response/CharacterEncoding");
        this.committed_p = TransitRendereringHelper.getPropertyFromTransaction(transaction, "Response/Committed");
    }

    /**
     * Builds the request table in the left column; it is added only when at least one row was
     * written.
     */
    protected void buildRequestSection(){
        TableSectionBuilder requestTableBuilder = new TableSectionBuilder( new TableSection( "request_table", ""));
        requestTableBuilder.setHeaders( new String [] {"Request", ""}, widths);
        requestTableBuilder.setEmptyMessage("Not Available");

        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(authType_p), "Auth Type");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(encoding_p), "Character Encoding");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(contextPath_p), "Context Path");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(method_p), "Method");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(pathInfo_p), "Path Info");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(pathTranslated_p), "Path Translated");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(protocol_p), "Protocol");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(TransitRendereringHelper.queryObfuscation(obfuscator,queryString_p)), "Query String");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(requestedSessionId_p), "Requested SessionId");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(requestURI_p), "Request URI");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(scheme_p), "Scheme");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(servletPath_p), "Servlet Path");
        TransitRendereringHelper.addRow(requestTableBuilder,String.valueOf(isSecure_p), "isSecure");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(contentLength_p), "Content Length");
        TransitRendereringHelper.addRow(requestTableBuilder,Formatter.htmlEscape(contentType_p), "Content Type");

        TableSection requestTable = (TableSection) requestTableBuilder.getSection();
        if (requestTable.getRowCount() > 0) {
            cs.addLeftSection(requestTable);
        }
    }

    /**
     * The locale table is skipped when no Locale was recorded; otherwise it goes into the right
     * column with the locale's display country, language, name and variant.
     */
    private void buildLocaleSection(){
        if (locale_p != null) {
            TableSectionBuilder localeTable = new TableSectionBuilder( new TableSection( "locale_table", ""));
            localeTable.setHeaders( new String [] {"Request Locale", ""}, widths);
            cs.addRightSection(localeTable.getSection());
            TransitRendereringHelper.addRow(localeTable,Formatter.htmlEscape(locale_p.getDisplayCountry()), "Display Country");
            TransitRendereringHelper.addRow(localeTable,Formatter.htmlEscape(locale_p.getDisplayLanguage()), "Display Language");
            TransitRendereringHelper.addRow(localeTable,Formatter.htmlEscape(locale_p.getDisplayName()), "Display Name");
            TransitRendereringHelper.addRow(localeTable,Formatter.htmlEscape(locale_p.getDisplayVariant()), "Display Variant");
        }
    }

    /**
     * Accepts the attribute names as an Enumeration or as a Vector; any other type, including
     * null, leaves the table out.
     */
    private void buildAttributesSection(){
        Enumeration attributeName_p_e;
        if (attributeName_p instanceof Enumeration) {
            attributeName_p_e = (Enumeration) attributeName_p;
        } else if (attributeName_p instanceof Vector) {
            attributeName_p_e = ((Vector) attributeName_p).elements();
        } else {
            attributeName_p_e = null;
        }
        // Checking hasMoreElements first keeps an empty name list from producing a table with a
        // heading and no rows.
        if (attributeName_p_e != null && attributeName_p_e.hasMoreElements()) {
            TableSectionBuilder attributesTable = new TableSectionBuilder(new TableSection("attributes_table", ""));
            attributesTable.setHeaders(new String[]{"Request Attributes", ""}, widths);
            cs.addLeftSection(attributesTable.getSection());

            while (attributeName_p_e.hasMoreElements()) {
                String attribute = (String) attributeName_p_e.nextElement();
                // Each attribute value is fetched by its own path, for example name "user" reads
                // "Request/Attribute/user"; both name and value are escaped.
                TransitRendereringHelper.addRow(attributesTable,Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Request/Attribute/" + attribute)), Formatter.htmlEscape(attribute));
            }
        }
    }

    private void buildRequestHeadersSection(){
        buildHeadersSection("Request");
    }

    private void buildResponseHeadersSection(){
        buildHeadersSection("Response");
    }

    private void buildHeadersSection(String method){
        Object headerNames = method.equals("Request") ? this.reqHeaderNames_p:this.resHeaderNames_p;
        Enumeration headerNames_p_e;
        if (headerNames instanceof Enumeration) {
            headerNames_p_e = (Enumeration) headerNames;
        } else if (headerNames instanceof Vector) {
            headerNames_p_e = ((Vector) headerNames).elements();
        } else {
            headerNames_p_e = null;
        }
        if (headerNames_p_e != null && headerNames_p_e.hasMoreElements()) {
            TableSectionBuilder headersTable = new TableSectionBuilder(new TableSection("headers_table", ""));
            headersTable.setHeaders(new String[]{method+" Headers", ""}, widths);
            // Request headers always go left; response headers go left only when nothing has been
            // placed in the left column yet, otherwise right.
            if(method.equals("Request") || cs.getLeftSections().isEmpty()) {
                cs.addLeftSection(headersTable.getSection());
            }else{
                cs.addRightSection(headersTable.getSection());
            }
            // The loop drains the Enumeration, so it can be read only once per build.
            while (headerNames_p_e.hasMoreElements()) {
                String header = (String) headerNames_p_e.nextElement();
                String property = TransitRendereringHelper.obfuscateHeaderValue(obfuscator, transaction, method, header);
                TransitRendereringHelper.addRow(headersTable,Formatter.htmlEscape(property), Formatter.htmlEscape(header));
            }
        }else if(headerNames instanceof Set && !((Set)headerNames).isEmpty()){
            TableSectionBuilder headersTable = new TableSectionBuilder(new TableSection("headers_table", ""));
            headersTable.setHeaders(new String[]{method+" Headers", ""}, widths);
            if(method.equals("Request") || cs.getLeftSections().isEmpty()){
                cs.addLeftSection(headersTable.getSection());
            }else{
                cs.addRightSection(headersTable.getSection());
            }

            for (Object obj : ((Set)headerNames)) {
                String header = String.valueOf(obj);
                String property = TransitRendereringHelper.obfuscateHeaderValue(obfuscator,transaction,method,header);
                TransitRendereringHelper.addRow(headersTable,Formatter.htmlEscape(property),Formatter.htmlEscape(header));
            }
        }
    }

    /**
     * Shows how many headers were not tracked, one line per direction; for example 3 request and 0
     * response gives only "3 Request Headers have been truncated." The notice is added only if at
     * least one count is positive.
     */
    private void buildTruncatedHeadersMessage(TabPageBuilder tpb){
        Object untrackedReqProperty = transaction.getInternalProperty("Request/Header/UntrackedHeaders");
        Object untrackedResProperty = transaction.getInternalProperty("Response/Header/UntrackedHeaders");
        StringBuilder message = new StringBuilder();
        if(untrackedReqProperty != null && (Integer)untrackedReqProperty > 0){
            message.append(untrackedReqProperty + " Request Headers have been truncated.\n");
        }
        if(untrackedResProperty != null && (Integer)untrackedResProperty > 0){
            message.append(untrackedResProperty + " Response Headers have been truncated.\n");
        }
        if(message.length()>0){
            tpb.addTextSection("Headers have been truncated",message.toString()," alert alert-info").setShowHeader(false);
        }
    }

    /**
     * Parameters go into the right column; a null or empty map adds nothing.
     */
    private void buildParametersSection(){
        if( this.parameterMap_p != null && this.parameterMap_p.size() > 0){
            TableSectionBuilder parameterTable = new TableSectionBuilder(new TableSection("parameter_table", ""));
            parameterTable.setHeaders(new String[]{"Request Parameters",""},widths);
            cs.addRightSection(parameterTable.getSection());
            Set<String> keys = this.parameterMap_p.keySet();
            for(String key:keys){

                // The lookup uses the raw key before the key is escaped below, since an escaped
                // key would not match an entry whose name contains HTML-special characters.
                Object[] value = (Object[]) this.parameterMap_p.get(key);
                key = Formatter.htmlEscape(Formatter.nullSafeHTML(key));

                TransitRendereringHelper.addRow(parameterTable, arraysToString(key,value), key);

            }
        }
    }

    /**
     * Builds the response table for the right column from buffer size, encoding, content length,
     * content type and committed state; content length and content type are read here directly,
     * not taken from cached fields.
     */
    protected void buildResponseSection(){
        TableSectionBuilder responseTableBuilder = new TableSectionBuilder (new TableSection("response_table",""));
        responseTableBuilder.setHeaders(new String[]{"Response",""}, widths);
        responseTableBuilder.setEmptyMessage("Not Available");

        try {
            TransitRendereringHelper.addRow(responseTableBuilder,String.valueOf(bufferSize_p), "Buffer Size");
            TransitRendereringHelper.addRow(responseTableBuilder,Formatter.htmlEscape(characterEncoding_p), "Character Encoding");
            TransitRendereringHelper.addRow(responseTableBuilder,Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Response/ContentLength")), "Content Length");
            TransitRendereringHelper.addRow(responseTableBuilder,Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(transaction, "Response/ContentType")), "Content Type");
            TransitRendereringHelper.addRow(responseTableBuilder,String.valueOf(committed_p), "isCommitted");

            TableSection responseTable = (TableSection) responseTableBuilder.getSection();
            if (responseTable.getRowCount() > 0) {
                cs.addRightSection(responseTable);
            }
        }catch (Exception e){

        }

    }

    protected String obfuscateCookie(String cookie){
        return TransitRendereringHelper.obfuscateCookie(obfuscator, cookie);
    }

    /**
     * Used only when no section reached cs; the text section's header is hidden so only the
     * centered notice shows.
     */
    private void buildEmptyHeadersSection(TabPageBuilder tpb){
        tpb.addTextSection("Headers have not been tracked","No headers were tracked for this request.","" +
                " alert alert-info center").setShowHeader(false);
    }



}
