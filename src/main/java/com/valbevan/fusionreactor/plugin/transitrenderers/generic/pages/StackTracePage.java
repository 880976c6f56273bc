/*
 * Builds a "Trace" tab page showing a transaction's captured stack trace, with two boolean flags
 * from the settings map passed to the section builder.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

import java.util.Map;

public class StackTracePage implements ITransactionRenderer.ITransactionPage {
    private BaseTransaction tx;
    private Map settings;

    public StackTracePage(BaseTransaction tx, Map settings) {
        this.tx = tx;
        this.settings = settings;
    }

    @Override
    public Object getPage() {
        TabPage page = new TabPage("stack_trace", "Trace");

        TabPageBuilder tpb = new TabPageBuilder(page);

        StackTraceElement[] frames = tx.getStackTrace();
        // With no frames, the tab is still returned, just empty.
        if(frames != null) {
            // A missing key gives null, which parseBoolean reads as false; values must be Strings
            // or the cast fails.
            tpb.addStackTraceSection(frames, Boolean.parseBoolean((String)settings.get("debuggerAvailable")),
                    Boolean.parseBoolean((String)settings.get("showDecompileLinks")));
        }

        return page;
    }

    /**
     * Appends each frame followed by "<br/>", so two frames give two breaks; null frames give an
     * empty string.
     */
    private String getStackTrace(BaseTransaction transaction) {
        StringBuilder framesString = new StringBuilder();
        StackTraceElement[] frames = transaction.getStackTrace();
        if(frames != null) {
            for(StackTraceElement frame : frames) {
                framesString.append(frame).append("<br/>");
            }
        }

        return framesString.toString();
    }

}
