// Stand-in for the host's API: what the native debug agent offers.
package com.valbevan.fusionreactor.plugins.jvmti.api;

public interface IJvmtiFeatures {

	boolean isAgentInstaller();
}
