// Stand-in for the host's API: the debug agent's view of threads.
package com.valbevan.fusionreactor.plugins.jvmti.api;

public interface IJvmtiThreadStatus {

	boolean hasSuspendSupport();

	boolean isPaused(long threadId);

	boolean canSuspendThread(long threadId);
}
