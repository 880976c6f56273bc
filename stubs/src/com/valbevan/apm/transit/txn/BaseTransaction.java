// Stand-in for the host's API: one tracked transaction, filled by the host's part.
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseTransaction {

	public enum ESampledState {
		SAMPLED, NOT_SAMPLED
	}

	/** Thrown when a property path runs into a value that is not a map. */
	public static class PathException extends Exception {
		public PathException(String message) {
			super(message);
		}
	}

	private final long transactionId;
	private final String flavor;
	private final String subFlavour;
	private final long perFlavorTransactionId;
	private String traceId = "";
	private String spanId = "";
	private ESampledState sampledState = ESampledState.NOT_SAMPLED;
	private long startTime = System.currentTimeMillis();
	private long endTime = -1;
	private long cpuTime;
	private long databaseTime;
	private int databaseTxnCount;
	private long apiTime;
	private int apiTxnCount;
	private ETransactionStatus status = ETransactionStatus.OPEN;
	private boolean inhibitExtendedMetrics;
	private long threadId = Thread.currentThread().getId();
	private String threadName = Thread.currentThread().getName();
	private ApplicationName applicationName = new ApplicationName("", "");
	private TransactionName transactionName = new TransactionName("", "");
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final Map<String, Object> internalProperties = new LinkedHashMap<>();
	private final List<Context> contexts = new ArrayList<>();
	private final List<Aggregate> aggregates = new ArrayList<>();
	private Map<String, Object> errorResponse;
	private Throwable trappedThrowable;
	private StackTraceElement[] stackTrace;
	private final MemorySnapshot globalHeapStart = MemorySnapshot.take();
	private ThreadMemorySnapshot threadMemorySnapshotDelta;
	private BaseTransaction parent;
	private final List<BaseTransaction> children = new ArrayList<>();
	private final List<BaseTransaction> links = new ArrayList<>();

	public BaseTransaction(long transactionId, String flavor, String subFlavour) {
		this.transactionId = transactionId;
		this.perFlavorTransactionId = transactionId;
		this.flavor = flavor;
		this.subFlavour = subFlavour;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public long getPerFlavorTransactionId() {
		return perFlavorTransactionId;
	}

	public String getTraceID() {
		return traceId;
	}

	public String getSpanID() {
		return spanId;
	}

	public void setTrace(String traceId, String spanId, ESampledState sampledState) {
		this.traceId = traceId;
		this.spanId = spanId;
		this.sampledState = sampledState;
	}

	public ESampledState getSampledState() {
		return sampledState;
	}

	public String getFlavor() {
		return flavor;
	}

	public String getSubFlavour() {
		return subFlavour;
	}

	/** The flavor, followed by "/" and the sub-flavour when there is one. */
	public Object getCompleteTransactionFlavour() {
		return subFlavour == null ? flavor : flavor + "/" + subFlavour;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** -1 while the transaction is open. */
	public long getEndTime() {
		return endTime;
	}

	/** Ends the transaction at the given time. */
	public void finish(long endTime, ETransactionStatus status) {
		this.endTime = endTime;
		this.status = status;
	}

	public long getDuration() {
		return (endTime == -1 ? System.currentTimeMillis() : endTime) - startTime;
	}

	public long getTransactionCPUTime() {
		return cpuTime;
	}

	public void setTransactionCPUTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}

	public long getDatabaseTime() {
		return databaseTime;
	}

	public int getDatabaseTxnCount() {
		return databaseTxnCount;
	}

	public void setDatabase(long databaseTime, int databaseTxnCount) {
		this.databaseTime = databaseTime;
		this.databaseTxnCount = databaseTxnCount;
	}

	public long getApiTime() {
		return apiTime;
	}

	public int getApiTxnCount() {
		return apiTxnCount;
	}

	public void setApi(long apiTime, int apiTxnCount) {
		this.apiTime = apiTime;
		this.apiTxnCount = apiTxnCount;
	}

	public ETransactionStatus getStatus() {
		return status;
	}

	public void setStatus(ETransactionStatus status) {
		this.status = status;
	}

	public boolean isFinished() {
		return endTime != -1;
	}

	public boolean _getInhibitExtendedMetrics() {
		return inhibitExtendedMetrics;
	}

	public void setInhibitExtendedMetrics(boolean inhibitExtendedMetrics) {
		this.inhibitExtendedMetrics = inhibitExtendedMetrics;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThread(long threadId, String threadName) {
		this.threadId = threadId;
		this.threadName = threadName;
	}

	/**
	 * Walks a path such as "Request/Header/host" through nested maps; empty segments are skipped.
	 * An absent step gives null; a step into a value that is not a map cannot be walked.
	 */
	public Object getProperty(String path) throws PathException {
		Object current = properties;
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (current == null) {
				return null;
			}
			if (!(current instanceof Map)) {
				throw new PathException("Cannot walk " + path + " at " + segment);
			}
			current = ((Map) current).get(segment);
		}
		return current;
	}

	/** As getProperty, with null for a path that cannot be walked. */
	public Object getPropertyUnsafe(String path) {
		try {
			return getProperty(path);
		} catch (PathException e) {
			return null;
		}
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getInternalProperty(String key) {
		return internalProperties.get(key);
	}

	public void setInternalProperty(String key, Object value) {
		internalProperties.put(key, value);
	}

	public String getDescription() {
		final Object description = properties.get("description");
		return description == null ? null : description.toString();
	}

	/** The description with its quoted and numeric literals replaced by "?". */
	public String getSecureDescription() {
		final String description = getDescription();
		if (description == null) {
			return null;
		}
		return description.replaceAll("'[^']*'|\"[^\"]*\"", "?").replaceAll("\\b\\d+(\\.\\d+)?\\b", "?");
	}

	public ApplicationName getApplicationName() {
		return applicationName;
	}

	public TransactionName getTransactionName() {
		return transactionName;
	}

	public void setNames(ApplicationName applicationName, TransactionName transactionName) {
		this.applicationName = applicationName;
		this.transactionName = transactionName;
	}

	public List<Context> getContexts() {
		return contexts;
	}

	public Context getContext(String id) {
		for (Context context : contexts) {
			if (context.getId().equals(id)) {
				return context;
			}
		}
		return null;
	}

	public Throwable getTrappedThrowable() {
		return trappedThrowable;
	}

	public void setTrappedThrowable(Throwable trappedThrowable) {
		this.trappedThrowable = trappedThrowable;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public boolean hasStackTrace() {
		return stackTrace != null && stackTrace.length > 0;
	}

	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	public List<Aggregate> getAggregates() {
		return aggregates;
	}

	public Aggregate getAggregate(String id) {
		for (Aggregate aggregate : aggregates) {
			if (aggregate.getId().equals(id)) {
				return aggregate;
			}
		}
		return null;
	}

	public Map<String, Object> getErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(Map<String, Object> errorResponse) {
		this.errorResponse = errorResponse;
	}

	public MemorySnapshot getGlobalHeapStart() {
		return globalHeapStart;
	}

	public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
		return threadMemorySnapshotDelta;
	}

	public void setThreadMemorySnapshotDelta(ThreadMemorySnapshot threadMemorySnapshotDelta) {
		this.threadMemorySnapshotDelta = threadMemorySnapshotDelta;
	}

	public BaseTransaction getParent() {
		return parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public boolean hasLinks() {
		return !links.isEmpty();
	}

	/** A transaction that links on to others leads those links. */
	public boolean isLeadingLink() {
		return !links.isEmpty();
	}

	public void addChild(BaseTransaction child) {
		child.parent = this;
		children.add(child);
	}

	public void addLink(BaseTransaction link) {
		links.add(link);
	}

	/** The root of the parent chain; a root is its own master. */
	public BaseTransaction getMasterTransaction() {
		return parent == null ? this : parent.getMasterTransaction();
	}

	/** The root of the parent chain, or null for a root. */
	public BaseTransaction _getMasterTransaction() {
		return parent == null ? null : parent.getMasterTransaction();
	}

	/** The innermost unfinished descendant, or null when no child is open. */
	public BaseTransaction getDeepestActiveChild() {
		for (int i = children.size() - 1; i >= 0; i--) {
			final BaseTransaction child = children.get(i);
			if (!child.isFinished()) {
				final BaseTransaction deeper = child.getDeepestActiveChild();
				return deeper == null ? child : deeper;
			}
		}
		return null;
	}

	/** A new list on every call. */
	public List<BaseTransaction> getDirectChildren() {
		return new ArrayList<>(children);
	}

	/** A new list on every call. */
	public List<BaseTransaction> getDirectLinks() {
		return new ArrayList<>(links);
	}
}
