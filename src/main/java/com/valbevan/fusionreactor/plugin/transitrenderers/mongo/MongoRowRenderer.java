package com.valbevan.fusionreactor.plugin.transitrenderers.mongo;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.FusionRequestRowRenderer;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.Map;

/**
 * Holds the transaction, request settings and configuration given at construction, and reads them
 * lazily when a row is asked for.
 */
public class MongoRowRenderer implements ITransactionRenderer.ITransactionListEntry {

	private final IConfiguration configuration;
	private final BaseTransaction tx;
	private final Map settings;

	/** Row for a Mongo transaction
	 * 
	 * @param tx the transaction
	 * @param settings the settings
	 * @param configuration the {@link IConfiguration} */
	public MongoRowRenderer(BaseTransaction tx, Map settings,
		IConfiguration configuration) {
		this.tx = tx;
		this.settings = settings;
		this.configuration = configuration;
	}

	private CollapsibleRow generateTransactionHistoryRow() {
		// The row key is the per-flavor transaction id, while the links and commands below use
		// getTransactionId.
		CollapsibleRow row = new CollapsibleRow(String.valueOf(tx.getPerFlavorTransactionId()));

		// Cells are added in the order of the headers from MongoTransactionRenderer.getRowColumns,
		// so adding, removing or reordering a cell here also needs the header and width arrays
		// there changed.
		row.addCell(TransitRendereringHelper.generateTimeCell(tx));
		Cell cell;
		// The status cell stacks extras under the status: the flavour, an "[Untracked]" marker
		// when _getInhibitExtendedMetrics is true, and a guard badge only when a "/_Guard/Status"
		// property exists.
		cell = new Cell( tx.getStatus().toString());
		cell.addExtra( tx.getCompleteTransactionFlavour().toString());
		if (tx._getInhibitExtendedMetrics()) {
			cell.addExtra( "<span class='info low'>[Untracked]</span>");
		}
		Object guardStatus = TransitRendereringHelper.getPropertyObjectFromTransaction(tx, "/_Guard/Status");
		if(guardStatus != null){
			cell.addExtra(TransitRendereringHelper.setGuardStatusExtra(guardStatus));
		}
		row.addCell( cell);

        row.addCell(TransitRendereringHelper.generateAppTransCell(tx));
        row.addCell(TransitRendereringHelper.generateThreadCell(tx));

		String description = "";
		if(configuration.getBooleanValue("mongo.obfuscation")) {
			description = Formatter.htmlEscape( tx.getSecureDescription());
		}
		else {
			description = Formatter.htmlEscape(TransitRendereringHelper.getPropertyFromTransaction(tx, "description"));
		}
		cell = new Cell( Link.reactorCommandHref( "reqDetails", "&id=" + tx.getTransactionId(), description, "nostylehref"));
        cell.addExtra(TransitRendereringHelper.putContextShorts(tx));
		row.addCell(cell);

		row.addCell( TransitRendereringHelper.generateDurationCell(tx));

		row.addCell( new Cell( Formatter.addCommas( String.valueOf( tx.getDatabaseTime()))));

		row.addCell( new Cell( Formatter.addCommas( String.valueOf( tx.getApiTime()))));

        // A running transaction gets live controls built here, while a finished one gets its
        // actions from the helper in the else branch.
        if (!tx.isFinished()) {
            ButtonControl stackTrace = new ButtonControl("stackTrace_button", "StackTrace",
                Link.reactorCommand("traceThread",
                    "&id=" + tx.getThreadId() + "&transaction="
                        + tx.getTransactionId()), IControl.Icon.alignLeft);
            stackTrace.setShowLabel(false);
            row.addAction(stackTrace);

            // Kill and Stop Tracking are added only when the "_user" setting passes the
            // manager-level check. Both send their command through "backgroundCmd" rather than a
            // page link.
            boolean isManager = FusionRequestRowRenderer
                .isUserSufficient(FusionRequestRowRenderer.UserLevel.manager, (String) settings.get("_user"));
            if (isManager) {
                ButtonControl kill = new ButtonControl("kill_button", "Kill", "",
                    IControl.Icon.remove);
                kill.setEventFunction("backgroundCmd",
                    new String[]{Link.reactorCommand("killThread",
                        "&mode=fruid&id=" + tx
                            .getTransactionId())});
                kill.setShowLabel(false);
                row.addAction(kill);

                ButtonControl stopTracking = new ButtonControl(
					"stopTracking_button", "Stop Tracking", "",
					IControl.Icon.alignLeft);
                stopTracking.setEventFunction("backgroundCmd",
                    new String[]{Link.reactorCommand("command",
                        "&cmd=stopTracking&id=" + tx.getTransactionId())});
                stopTracking.setShowLabel(false);
				stopTracking.setIcon("icon-warning-sign");
                row.addAction(stopTracking);
            }

            // Only one profiling button is shown, chosen by the profiler's current state: stop
            // (danger style) while this transaction is being profiled, otherwise start. It is
            // skipped when no profiler is in the settings.
            IProfiler profiler = (IProfiler)settings.get("_profiler");
            if(profiler != null) {
                if (profiler.isProfilingTransaction(tx)) {
                    ButtonControl stopProfile = new ButtonControl(
                        "profile", "Stop Profiling Transaction",
                        Link.reactorCommand("profileTxn",
                            "&op=stop&id=" + tx.getTransactionId()), IControl.Icon.stop, "backgroundCmdAndRefresh");
                    stopProfile.setShowLabel(false);
                    stopProfile.setClassNames(" btn-danger");
                    row.addAction(stopProfile);
                } else {
                    ButtonControl startProfile = new ButtonControl(
                        "profile", "Start Profiling Transaction",
                        Link.reactorCommand("profileTxn",
                            "&op=start&id=" + tx.getTransactionId()), IControl.Icon.clock, "backgroundCmdAndRefresh");
                    startProfile.setShowLabel(false);
                    row.addAction(startProfile);
                }
            }

            IJvmtiFeatures debugFeatures = (IJvmtiFeatures) settings.get("_debugFeatures");
            IJvmtiThreadStatus debugThreadStatus = (IJvmtiThreadStatus) settings
                .get("_debugThreadStatus");
            // Picks one Pause/Debug button: no features means "debugUnavailable"; features without
            // the agent installer means "debugNotInstalled"; a status with suspend support gives
            // Debug for a paused thread, else a Pause that is disabled when the thread can't be
            // suspended; a status without support gives "debugOutOfDate". With features installed
            // but no status object, no debug button is added.
            if (debugFeatures == null) {
                ButtonControl notAvailable = new ButtonControl(
                    "debug" + tx.getThreadId(),
                    "Pause Thread", Link.reactorCommand("debugUnavailable"),
                    IControl.Icon.pause);
                notAvailable.setShowLabel(false);
                row.addAction(notAvailable);
            } else if (!debugFeatures.isAgentInstaller()) {
                ButtonControl suspendThreadButton = new ButtonControl(
                    "debug" + tx.getThreadId(),
                    "Pause Thread", Link.reactorCommand("debugNotInstalled"),
                    IControl.Icon.pause);
                suspendThreadButton.setShowLabel(false);
                row.addAction(suspendThreadButton);
            } else if (debugThreadStatus != null && debugThreadStatus.hasSuspendSupport()) {
                if (debugThreadStatus.isPaused(tx.getThreadId())) {
                    ButtonControl debugThreadButton =
                        new ButtonControl("debug" + tx.getThreadId(), "Debug",
                            Link.reactorCommand("debugDebugger",
                                "&details&thread=" + tx.getThreadId()), IControl.Icon.bug);
                    debugThreadButton.setShowLabel(false);
                    debugThreadButton.setClassNames(" btn-warning");
                    row.addAction(debugThreadButton);
                } else {
                    ButtonControl suspendThreadButton = new ButtonControl(
                        "debug" + tx.getThreadId(),
                        "Pause Thread", Link.reactorCommand("debugSuspend",
                                "&tid=" + tx.getThreadId()),
                        IControl.Icon.pause, "backgroundCmdAndRefresh");
                    suspendThreadButton.setShowLabel(false);
                    suspendThreadButton
                        .setDisabled(!debugThreadStatus.canSuspendThread(tx.getThreadId()));
                    row.addAction(suspendThreadButton);
                }
            } else if (debugThreadStatus != null && !debugThreadStatus.hasSuspendSupport()) {
                ButtonControl suspendThreadButton = new ButtonControl(
                    "debug" + tx.getThreadId(),
                    "Pause Thread", Link.reactorCommand("debugOutOfDate"), IControl.Icon.pause);
                suspendThreadButton.setShowLabel(false);
                row.addAction(suspendThreadButton);
            }
        } else {
			TransitRendereringHelper.addActions(row, tx, settings);
        }

        // Slow marking runs for both running and finished transactions, after all actions are
        // attached.
        TransitRendereringHelper.checkSlow(tx, row);

		// Turns the "toggle" setting into the flag for the drillable link. For example, "active"
		// becomes "true" and gives true; "inactive" or a missing key gives false; "TRUE" also
		// gives true, because Boolean.valueOf ignores case.
		String active = "false";
		if (settings != null && settings.containsKey("toggle")) {
			active = (String) settings.get("toggle");
			if(active.equals("active")) {
				active = "true";
			}
		}

		TransitRendereringHelper.addDrillableLink(tx, row, Boolean.valueOf(active));

		return row;
	}


	@Override
	/** @see com.valbevan.apm.transit.api.ITransactionRenderer.ITransactionListEntry#getDetailedRow()  */
	public Object getDetailedRow() {
		return this.generateTransactionHistoryRow();
	}

	@Override
	/** @see com.valbevan.apm.transit.api.ITransactionRenderer.ITransactionListEntry#getRow() */
	public CollapsibleRow getRow() {
		return this.generateTransactionHistoryRow();
	}
}
