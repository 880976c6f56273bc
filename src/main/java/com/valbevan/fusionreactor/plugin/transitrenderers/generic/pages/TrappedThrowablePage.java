/*
 * Builds the Error Details tab for a transaction's trapped throwable, keeping the transaction and
 * render settings from construction until getPage runs.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

import java.util.Map;

public class TrappedThrowablePage implements ITransactionRenderer.ITransactionPage {
  private final BaseTransaction transaction;
  private final Map settings;

  public TrappedThrowablePage(BaseTransaction transaction, Map settings) {
    this.transaction = transaction;
    this.settings = settings;
  }

  @Override
  public Object getPage() {
    // create a tab page
    TabPage page = new TabPage("errors", "Error Details");
    TabPageBuilder tpb = new TabPageBuilder(page);

    // This guard repeats the renderers' own check, so a transaction without a throwable still
    // yields an empty Error Details tab instead of failing.
    if (transaction.getTrappedThrowable() != null) {
      Throwable throwable = transaction.getTrappedThrowable();
      // Each flag is read from a String setting: Boolean.parseBoolean gives true only for "true"
      // in any letter case, so a missing key means false. settings itself must be non-null, and a
      // non-String value fails the cast.
      tpb.addStackTraceSection(throwable,
          Boolean.parseBoolean((String) settings.get("debuggerAvailable")),
          Boolean.parseBoolean((String) settings.get("debuggerExceptionEnabled")),
          Boolean.parseBoolean((String) settings.get("showDecompileLinks")));
    }

    return page;
  }
}
