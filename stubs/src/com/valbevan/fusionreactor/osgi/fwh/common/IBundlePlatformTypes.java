// Stand-in for the host's API: the licence platform types.
package com.valbevan.fusionreactor.osgi.fwh.common;

public interface IBundlePlatformTypes {

	enum EPlatformType {
		Standard, Enterprise;

		public boolean isEnterprise() {
			return this == Enterprise;
		}
	}
}
