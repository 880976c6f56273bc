package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.formatting.Classes;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.FusionRequestRowRenderer;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;
import com.valbevan.fusionreactor.toolkit.ExceptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * An immediate component with configuration ignored; the runtime only uses it to inject services
 * into the static fields below.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public final class TransitRendereringHelper {

	/**
	 * Read by putContextShorts, the threshold-key duration overload and checkSlow; after unbind it
	 * is null, and those calls would throw NullPointerException.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindConfig",
			unbind = "unbindConfig" )
	private static IConfiguration configuration;

	/**
	 * When null, isStandardLicense answers true, so names render as plain text rather than links.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindLicensing",
			unbind = "unbindLicensing" )
	private static IODLicenseService odl;

	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindTransit",
			unbind = "unbindTransit" )
	private static ITransit transit;

	/**
	 * An instance callback that writes a static field, so every static helper sees the newly bound
	 * service.
	 */
	public void bindLicensing( IODLicenseService licenseService ) {
		odl = licenseService;
	}

	protected void unbindLicensing( IODLicenseService licenseService ) {
		odl = null;
	}

	public void bindConfig( IConfiguration configuration ) {
		TransitRendereringHelper.configuration = configuration;
	}

	protected void unbindConfig( IConfiguration configuration ) {
		TransitRendereringHelper.configuration = null;
	}

	protected void bindTransit( ITransit transit ) {
		TransitRendereringHelper.transit = transit;
	}

	protected void unbindTransit( ITransit transit ) {
		TransitRendereringHelper.transit = null;
	}

	/**
	 * Divisor applied to the snapshot's used and max values, e.g. 2,097,152 becomes "2,048".
	 */
	public static final long MEMORY_DENOMINATOR = 1024;

	/**
	 * Each context adds a reqDetails link selecting that context, then its short decorations, each
	 * followed by " | ". Contexts A (decoration x) and B give "A | x | B | ", and the final trim
	 * leaves "A | x | B".
	 */
	public static String putContextShorts( BaseTransaction transaction ) {
		String shorts = "";

		final List<Context> contexts = transaction.getContexts();
		// A null context list returns "" at once, so a trapped throwable is not shown either.
		if ( contexts == null ) {
			return "";
		}

		for ( Context context : contexts ) {
			shorts += Link.reactorCommandHref( "reqDetails", "&id=" + transaction.getTransactionId() + "&selected=" + context.getId(), context.getName(), "frNavigate" ) + " | ";
			if ( context.getShortDecoration() == null ) {
				continue;
			}
			for ( String shortDec : context.getShortDecoration() ) {
				shorts += shortDec + " | ";
			}
		}

		Throwable t = transaction.getTrappedThrowable();
		if ( t != null ) {
			// No separator is added before the Error link because every earlier entry already ends
			// with " | ".
			shorts += Link.reactorCommandHref( "reqDetails", "&id=" + transaction.getTransactionId() + "&selected=errors", "Error", "frNavigate error" );
			// The setting is a comma-separated filter list, e.g. "a,b" becomes ["a","b"]; entries
			// are not trimmed.
			final String unwrap = configuration.getStringValue( "transaction.unwrap.exceptions" );
			if ( unwrap != null ) {
				List<String> filters = Arrays.asList( unwrap.split( "," ) );
				t = ExceptionUtils.unwrap( t, filters );
			}
			// If unwrapping yields null, only the Error link is kept, without a class name.
			if ( t != null ) {
				shorts += ( " " + t.getClass().getName() );
			}
		}

		// trim the last | out
		if ( shorts.endsWith( " | " ) ) {
			// Only reached when no error link was appended, since that branch never ends with the
			// separator.
			return shorts.substring( 0, shorts.length() - " | ".length() );
		}
		return shorts;
	}

	/**
	 * Both branches put a formatted time in the main text and a formatted date in the extra; the
	 * flag only picks end time over start time.
	 */
	public static Cell generateTimeCell( BaseTransaction transaction, boolean renderAsFinished ) {
		long end = transaction.getEndTime();
		long start = transaction.getStartTime();

		Cell cell;
		if ( renderAsFinished ) {
			cell = new Cell( Formatter.getTimeFormat().format( new Date( end ) ) );
			cell.addExtra( Formatter.getDateFormat().format( new Date( end ) ) );
		} else {
			cell = new Cell( Formatter.getTimeFormat().format( new Date( start ) ) );
			cell.addExtra( Formatter.getDateFormat().format( new Date( start ) ) );
		}
		return cell;
	}

	public static Cell generateTimeCell( BaseTransaction transaction ) {
		// Only FINISHED counts as finished here; states such as KILLED or TIMED_OUT_FINISHED still
		// show the start time.
		return generateTimeCell( transaction, transaction.getStatus() == ETransactionStatus.FINISHED );
	}

	public static Cell generateDurationCell( BaseTransaction transaction ) {
		// A fixed threshold of 8000, matching the keyed overload's seconds-times-1000 scale for a
		// setting of 8.
		return generateDurationCell( transaction, 8000 );
	}

	public static Cell generateDurationCell( BaseTransaction transaction, String thresholdKey ) {
		// The setting is read as seconds and scaled by 1000, e.g. 5 gives a threshold of 5000.
		final long slowThreshold = configuration.getIntValue( thresholdKey ) * 1000;
		return generateDurationCell( transaction, slowThreshold );
	}

	/**
	 * Derives the medium and high bands from the slow threshold, e.g. 8000 gives 10000 and 14000.
	 * Only durations above the threshold get " error" plus the class from Classes.determineClass;
	 * the CPU time goes in the extra.
	 */
	private static Cell generateDurationCell( BaseTransaction transaction, long slowThreshold ) {
		double medThres = slowThreshold * 1.25;
		double highThres = slowThreshold * 1.75;

		long duration = transaction.getDuration();
		final Cell cell = new Cell( Formatter.addCommas( String.valueOf( duration ) ) );

		if ( duration > slowThreshold ) {
			cell.setClassName( " error" + Classes.determineClass( duration, slowThreshold, medThres, highThres ) );
		}
		long cpuTime = transaction.getTransactionCPUTime();
		// A CPU time of zero or less renders as an empty extra rather than a number.
		cell.addExtra( String.valueOf( cpuTime <=0 ? "" : cpuTime ) );
		return cell;
	}

	/**
	 * Pops cells off the end of the list; it stops early when the list empties, and a zero or
	 * negative count removes nothing.
	 */
	public static void removeTimeDurationCells( List<Cell> rowCells, int numToRemove ) {
		for ( int i = 0; i < numToRemove && rowCells.size() > 0; i++ ) {
			rowCells.remove( rowCells.size() - 1 );
		}
	}

	public static Cell generateMemoryCell( MemorySnapshot memorySnapshot ) {
		// A null snapshot still yields a cell, so the row keeps its column.
		if ( memorySnapshot == null ) {
			return new Cell( "" );
		}
		// The main text is "Curr(p%) used" and the extra is the max, both divided by
		// MEMORY_DENOMINATOR and comma-formatted.
		final Cell cell = new Cell( "Curr(" + memorySnapshot.getUsedPercent() + "%) " + Formatter.addCommas( String.valueOf( memorySnapshot.getUsed() / MEMORY_DENOMINATOR ) ) );
		cell.addExtra( Formatter.addCommas( String.valueOf( memorySnapshot.getMax() / MEMORY_DENOMINATOR ) ) );
		return cell;
	}

	/**
	 * Adds icon-only buttons in a fixed order: Details always, then Add to CP, then the thread
	 * actions for unfinished transactions. The settings map supplies "_user", "_CP", "_profiler",
	 * "_debugFeatures" and "_debugThreadStatus", and each value is cast to the type it is expected
	 * to hold.
	 */
	public static void addActions( CollapsibleRow row, BaseTransaction transaction, Map settings ) {
		ButtonControl details = new ButtonControl( "details_button", "Details", Link.reactorCommand( "reqDetails", "&id=" + transaction.getTransactionId() ), IControl.Icon.log );
		details.setShowLabel( false );
		row.addAction( details );

		boolean isManager =
				FusionRequestRowRenderer.isUserSufficient( FusionRequestRowRenderer.UserLevel.manager, (String) settings
						.get( "_user" ) );

		final String encoding = (String) settings.get( "_CP" );
		// Add to CP needs both manager level and a non-empty "_CP" value, which is sent as the id
		// of the cpRestrictions add command.
		if ( isManager &&
				encoding != null &&
				!encoding.isEmpty() ) {

			ButtonControl cp =
					new ButtonControl( "cp_button", "Add to CP", "", IControl.Icon.log );
			cp.setEventFunction( "backgroundCmd", new String[] { Link.reactorCommand( "cpRestrictions", "&cmd=add&id=" + encoding ) } );
			cp.setIcon( "icon-ban-circle" );
			cp.setShowLabel( false );
			row.addAction( cp );
		}

		// Stack trace, kill, stop tracking, profiling and debug buttons only make sense while the
		// transaction runs, so finished rows get only Details and possibly Add to CP.
		if ( !transaction.isFinished() ) {
			ButtonControl stackTrace =
					new ButtonControl( "stackTrace_button", "StackTrace",
							Link.reactorCommand( "traceThread",
									"&id=" + transaction.getThreadId() + "&transaction=" + transaction.getTransactionId() ),
							IControl.Icon.alignLeft );
			stackTrace.setShowLabel( false );
			row.addAction( stackTrace );

			if ( isManager ) {
				ButtonControl kill =
						new ButtonControl( "kill_button", "Kill", "", IControl.Icon.remove );
				kill.setEventFunction( "backgroundCmd", new String[] { Link.reactorCommand( "killThread", "&mode=fruid&id=" + transaction.getTransactionId() ) } );
				kill.setShowLabel( false );
				row.addAction( kill );


				ButtonControl stopTracking =
						new ButtonControl( "stopTracking_button", "Stop Tracking", "", IControl.Icon.alignLeft );
				stopTracking.setEventFunction( "backgroundCmd", new String[] { Link.reactorCommand( "command", "&cmd=stopTracking&id=" + transaction.getTransactionId() ) } );
				stopTracking.setShowLabel( false );
				stopTracking.setIcon( "icon-warning-sign" );
				row.addAction( stopTracking );
			}

			// With no profiler in the settings, no profiling button is added; otherwise the button
			// toggles with the current profiling state, and both variants share the id "profile".
			IProfiler profiler = (IProfiler) settings.get( "_profiler" );
			if ( profiler != null ) {
				if ( profiler.isProfilingTransaction( transaction ) ) {
					ButtonControl stopProfile = new ButtonControl( "profile",
							"Stop Profiling Transaction",
							Link.reactorCommand( "profileTxn", "&op=stop&id=" + transaction.getTransactionId() ),
							IControl.Icon.stop, "backgroundCmdAndRefresh" );

					stopProfile.setShowLabel( false );
					stopProfile.setClassNames( " btn-danger" );
					row.addAction( stopProfile );
				} else {
					ButtonControl startProfile = new ButtonControl( "profile",
							"Start Profiling Transaction",
							Link.reactorCommand( "profileTxn", "&op=start&id=" + transaction.getTransactionId() ),
							IControl.Icon.clock, "backgroundCmdAndRefresh" );
					startProfile.setShowLabel( false );
					row.addAction( startProfile );
				}
			}

			IJvmtiFeatures debugFeatures = (IJvmtiFeatures) settings.get( "_debugFeatures" );
			IJvmtiThreadStatus debugThreadStatus = (IJvmtiThreadStatus) settings.get( "_debugThreadStatus" );

			// if debug isn't supported
			if ( debugFeatures == null ) {
				ButtonControl notAvailable = new ButtonControl( "debug" + transaction.getThreadId(),
						"Pause Thread",
						Link.reactorCommand( "debugUnavailable" ),
						IControl.Icon.pause );
				notAvailable.setShowLabel( false );
				row.addAction( notAvailable );
			} else if ( !debugFeatures.isAgentInstaller() ) {
				ButtonControl suspendThreadButton = new ButtonControl( "debug" + transaction.getThreadId(),
						"Pause Thread",
						Link.reactorCommand( "debugNotInstalled" ),
						IControl.Icon.pause );
				suspendThreadButton.setShowLabel( false );
				row.addAction( suspendThreadButton );
			} else if ( debugThreadStatus != null && debugThreadStatus.hasSuspendSupport() ) {
				if ( debugThreadStatus.isPaused( transaction.getThreadId() ) ) {
					ButtonControl debugThreadButton = new ButtonControl( "debug" + transaction.getThreadId(),
							"Debug",
							Link.reactorCommand( "debugDebugger", "&details&thread=" + transaction.getThreadId() ),
							IControl.Icon.bug );
					debugThreadButton.setShowLabel( false );
					debugThreadButton.setClassNames( " btn-warning" );
					row.addAction( debugThreadButton );
				} else if ( isManager ) {
					ButtonControl suspendThreadButton = new ButtonControl( "debug" + transaction.getThreadId(),
							"Pause Thread",
							Link.reactorCommand( "debugSuspend", "&tid=" + transaction.getThreadId() ),
							IControl.Icon.pause, "backgroundCmdAndRefresh" );

					suspendThreadButton.setShowLabel( false );
					suspendThreadButton.setDisabled( !debugThreadStatus.canSuspendThread( transaction.getThreadId() ) );
					row.addAction( suspendThreadButton );
				}
			} else if ( debugThreadStatus != null && !debugThreadStatus.hasSuspendSupport() ) {
				ButtonControl suspendThreadButton = new ButtonControl( "debug" + transaction.getThreadId(),
						"Pause Thread",
						Link.reactorCommand( "debugOutOfDate" ),
						IControl.Icon.pause );
				suspendThreadButton.setShowLabel( false );
				row.addAction( suspendThreadButton );
			}
		}
	}

	/**
	 * Returns "" for a null property or a PathException. Any other Throwable is turned into a
	 * readable error message instead of being propagated.
	 */
	public static String getPropertyFromTransaction( BaseTransaction transaction,
																									 String path ) {
		try {
			final Object property = transaction.getProperty( path );
			if ( property == null ) {
				return "";
			}
			return property.toString();
		} catch ( BaseTransaction.PathException e ) {
			return "";
		} catch ( Throwable t ) {
			return "Error getting transaction property (" + path + "): " + t.getMessage();
		}
	}

	/**
	 * Unlike the string variant, a null property is returned as null, and failures come back as
	 * String values, so callers must not assume the property's own type.
	 */
	public static Object getPropertyObjectFromTransaction( BaseTransaction transaction,
																												 String path ) {
		try {
			return transaction.getProperty( path );
		} catch ( BaseTransaction.PathException e ) {
			return "";
		} catch ( Throwable t ) {
			return "Error getting transaction object property (" + path + "): " + t.getMessage();
		}
	}

	public static Cell generateThreadCell( BaseTransaction transaction ) {
		// The main text is the per-flavor id, and the extra links the thread name to the
		// traceThread command for that thread id.
		final Cell cell = new Cell( String.valueOf( transaction.getPerFlavorTransactionId() ) );
		cell.addExtra( Link.reactorCommandHref( "traceThread", "&id=" + transaction.getThreadId(), transaction.getThreadName(), "frNavigate" ) );
		return cell;
	}

	public static String generateLink( String source, String page, String params, String text, String className ) {
		// The source is appended after params to form the query, and the link text is made
		// null-safe and HTML-escaped.
		return Link.reactorCommandHref( page, params + source, Formatter.htmlEscape( Formatter.nullSafeHTML( text ) ), className );
	}

	public static void addRow( TableSectionBuilder tsb, String value, String header ) {
		// Null or empty values add no row, so the detail tables omit blank fields instead of
		// showing empty lines.
		if ( value == null || value.equals( "" ) ) {
			return;
		}
		RowBuilder row = tsb.addRow( header, value );
		row.setRowClass( "thin" );

	}

	public static String getFlavourShort( String transactionFlavor ) {
		// Splits on '.', backslash or '/' and keeps the last segment, e.g. "a.b/c" gives "c".
		// Trailing separators are dropped by split, so "a.b." gives "b".
		String[] split = transactionFlavor.split( "\\.|\\\\|/" );
		return split[split.length - 1];
	}

	/**
	 * Collects descendants level by level within each branch: a node's direct children first, then
	 * each child's own descendants. For a root with children A and B, where A has A1, the result
	 * is [A, B, A1]; recursion depth equals the tree depth.
	 */
	public static List<BaseTransaction> getAllChildren( BaseTransaction transaction ) {
		List<BaseTransaction> allChildren = new ArrayList<BaseTransaction>();
		allChildren.addAll( transaction.getDirectChildren() );
		for ( BaseTransaction kid : transaction.getDirectChildren() ) {
			allChildren.addAll( getAllChildren( kid ) );
		}
		return allChildren;
	}

	public static List<BaseTransaction> getAllChildrenAndSelf( BaseTransaction transaction ) {
		List<BaseTransaction> transactions = getAllChildren( transaction );
		// The transaction itself is appended after all of its descendants.
		transactions.add( transaction );
		return transactions;
	}

	public static void checkSlow( BaseTransaction transaction, CollapsibleRow row ) {
		// The setting is in seconds and is multiplied as a long, e.g. 3 marks durations above 3000
		// as slow.
		if ( transaction.getDuration() > configuration.getIntValue( "metrics.slow_threshold" ) * 1000L ) {
			row.addRowClass( "slow" );
		}
	}


	/**
	 * The returned columns hand back the very arrays passed in, so later changes to them show
	 * through.
	 */
	public static ITransactionRenderer.IColumns newColumns( final String[] header, final double[] width ) {
		return new ITransactionRenderer.IColumns() {
			public String[] getHeaders() {
				return header;
			}

			public double[] getWidths() {
				return width;
			}
		};
	}

	public static void addDrillableLink( BaseTransaction transaction, CollapsibleRow row, boolean active ) {
		// Only rows with children or a leading link get a drill-down, and the active flag travels
		// in the kidsOf command.
		if ( transaction.hasChildren() || transaction.isLeadingLink() ) {
			row.setDrillable( Link.reactorCommand( "kidsOf", "&id=" + transaction.getTransactionId() +
					"&active=" + active ) );
		}
	}

	public static String getClassForStatus( ETransactionStatus status ) {
		// A null status makes the enum switch throw NullPointerException; statuses not listed fall
		// through to " info low".
		switch ( status ) {
			case NASCENT:
				return " info low";
			case OPEN:
				return " success low";
			case OPENING:
				return " info low";
			case REJECTED:
				return " warning low";
			case TIMED_OUT_FINISHED:
				return " warning low";
			case FINISHED:
				return " success low";
			case KILL_PENDING:
				return " warning low";
			case KILL_FAILED:
				return " error low";
			case KILLED:
				return " info low";
			case CASCADE_FORCED_FINISHED:
				return " warning low";
		}
		return " info low";
	}

	/**
	 * Non-enum input keeps the " error low" class and is rendered with String.valueOf, so null
	 * shows as "null".
	 */
	public static String setGuardStatusExtra( Object guardStatus ) {
		String classes = " error low";
		String value = String.valueOf( guardStatus );

		if ( guardStatus instanceof ETransactionGuardStatus ) {
			switch ( (ETransactionGuardStatus) guardStatus ) {
				case GD_ACCEPTED:
					classes = " success low";
					break;
				case GD_REJECTED_BOUNCED:
					classes = " warning low";
					break;
				case GD_CANCELLED:
					classes = " info low";
					break;
				case GD_MANUAL_KILL_ATTEMPTED:
					classes = " error low";
					break;
				case GD_MANUAL_KILL:
					classes = " warning low";
					break;
				case GD_APIKILL:
					classes = " warning low";
					break;
				case GD_TIMEDOUT_ABORTED_RULE:
					classes = " warning low";
					break;
				case GD_ENQUEUED:
					classes = " info low";
					break;
				case GD_ACCEPTED_NOTIFY:
					classes = " info low";
					break;
				case GD_REJECTED_QUEUED:
					classes = " error low";
					break;
			}

			value = guardStatus.toString();
		}

		return "<span class='" + classes + "'>" + value + "</span>";
	}

	/**
	 * With a standard license, or with no licensing service bound, the application name is plain
	 * escaped text; otherwise it links to the hit counts. The flavor parameter uses the
	 * ApplicationName object's string form, not getName.
	 */
	public static Cell generateAppTransCell( BaseTransaction transaction ) {
		final String appName = transaction.getApplicationName().getName();
		final String transName = transaction.getTransactionName().getName();
		Cell cell;
		if ( isStandardLicense() ) {
			cell = new Cell( Formatter
					.htmlEscape( appName ) );

		} else {
			cell = new Cell( Link.reactorCommandHref( "_hit_counts",
					"&__toc=requests&flavor=" + transaction.getApplicationName(),
					Formatter.htmlEscape( appName ),
					"frNavigate" ) );
		}
		cell.addExtra( Formatter.htmlEscape( transName ) );
		return cell;

	}

	/**
	 * Builds a two-column 25/75 table whose rows go through addRow, so empty values are skipped;
	 * when nothing is added, the empty message is shown instead.
	 */
	public static TableSectionBuilder buildAppTransTable( BaseTransaction transaction ) {
		TableSectionBuilder appTransTable =
				new TableSectionBuilder( new TableSection( "application_table ", "" ) );
		appTransTable.setEmptyMessage( "Error retrieving application details" );

		appTransTable.setHeaders( new String[] { "Application", "" }, new double[] { 25, 75 } );

		ApplicationName applicationName = transaction.getApplicationName();
		if ( applicationName != null ) {
			if ( isStandardLicense() ) {
				addRow( appTransTable,
						Formatter
								.htmlEscape( applicationName.getName() ),
						"Application Name" );
				addRow( appTransTable,
						applicationName.getSource()
								.toString(),
						"Application Name Source" );
			} else {
				addRow( appTransTable,
						Link.reactorCommandHref( "_hit_counts",
								"&__toc=requests&flavor=" + transaction.getApplicationName() + "&app=undefined",
								Formatter.htmlEscape( applicationName.getName() ),
								"frNavigate" ),
						"Application Name" );
				addRow( appTransTable,
						applicationName.getSource()
								.toString(),
						"Application Name Source" );
			}
		}

		TransactionName transactionName = transaction.getTransactionName();
		if ( transactionName != null ) {
			addRow( appTransTable,
					Formatter
							.htmlEscape( transactionName.getName() ),
					"Transaction Name" );
			addRow( appTransTable,
					transactionName.getSource()
							.toString(),
					"Transaction Name Source" );
		}

		return appTransTable;
	}

	public static String queryObfuscation( IObfuscator obfuscator, String convert ) {
		StringBuilder sb = new StringBuilder();
		String[] split = convert.split( "[&]" );
		boolean first = true;

		for ( String value : split ) {
			if ( !first ) {
				sb.append( "&" );
			}
			first = false;
			String[] secondSplit = value.split( "=" );
			if ( secondSplit.length == 1 ) {
				sb.append( secondSplit[0] );
			} else if ( secondSplit.length == 2 ) {
				sb.append( secondSplit[0] ).append( "=" ).append( obfuscator.obfuscate( secondSplit[0],
						secondSplit[1] ) );
			}
		}

		return sb.toString();
	}

	public static String obfuscateCookie( IObfuscator obfuscator, String cookie ) {
		StringBuilder sb = new StringBuilder();
		// Each segment is handled separately, and empty segments are kept as a bare ";".
		String[] cookies = cookie.split( "[;]" );

		for ( String cookieData : cookies ) {
			if ( cookieData.isEmpty() ) {
				sb.append( cookieData );
				sb.append( ";" );
			} else {
				int posEquals = cookieData.indexOf( "=" );
				if ( posEquals == -1 ) {
					// invalid cookie - can't identify if it's a secret or not, so
					// if enabled, remove it - be safe not sorry
					if ( obfuscator.isEnabled() ) {
						sb.append( "?<invalid cookie>?" );
					} else {
						sb.append( cookieData ).append( ";" );
					}
				} else {
					String key = cookieData.substring( 0, posEquals );
					String value = obfuscator.obfuscate( key, cookieData.substring( posEquals + 1, cookieData.length() ) );
					// obfuscate twice with the same key
					value = obfuscator.obfuscate( key, value );
					sb.append( key ).append( "=" ).append( value ).append( ";" );
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A missing licensing service counts as standard, so callers fall back to plain, unlinked
	 * output.
	 */
	private static boolean isStandardLicense() {
		if ( odl != null ) {
			return ( IBundlePlatformTypes.EPlatformType.Standard == odl.getPlatformType() );
		}
		return true;
	}

	/**
	 * Each string is HTML-escaped and added as an extra in list order.
	 */
	public static void addListToCellAsExtra( Cell cell, List<String> list ) {
		for ( String str : list ) {
			cell.addExtra( Formatter.htmlEscape( str ) );
		}
	}

	public static String obfuscateHeaderValue( final IObfuscator obfuscator, final BaseTransaction transaction, final String method, final String header ) {
		// Reads the header property at method + "/Header/" + header, e.g. "m/Header/cookie", which
		// is "" when absent or unreadable.
		String property = getPropertyFromTransaction( transaction, method + "/Header/" + header );

		if ( header.equals( "cookie" ) ) {
			property = obfuscateCookie( obfuscator, property );
		} else if ( header.equals( "referer" ) ) {
			property = queryObfuscation( obfuscator, property );
		}

		return property;
	}

}
