// Stand-in for the host's API: the licence service. The host stand-in always answers Standard.
package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;

public interface IODLicenseService {

	IBundlePlatformTypes.EPlatformType getPlatformType();
}
