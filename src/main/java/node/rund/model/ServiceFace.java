/*
 * Wraps a single Service in a mutable holder, so a table row can keep its object while the Service
 * inside it is swapped. It also has a factory for a new watch-folder service and a converter that
 * wraps whole arrays.
 */
package node.rund.model;

import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;

public class ServiceFace {
	public static Service createWatchFolderdService() {
		
		// Builds a service of type WATCHFOLDERD whose RunAs is built from two empty strings; every
		// other field is left to the builders.
		return Service.builder()
				.withConfiguration(Configuration.builder()
						.withType(ServiceType.WATCHFOLDERD)
						.withRunAs(new RunAs("", ""))
						.build())
				.build();
	}
	
	/**
	 * A null array yields null. Every element, null ones included, gets its own wrapper at the
	 * same index.
	 */
	public static ServiceFace[] toServiceFaces(Service[] pServices) {
		if(pServices == null)
			return null;
		ServiceFace result[] = new ServiceFace[pServices.length];
		for(int i = 0; i < pServices.length; i++) {
			result[i] = new ServiceFace(pServices[i]);
		}
		return result;
	}
	private Service mService;
	public ServiceFace() {
		this(null);
	}
	public ServiceFace(Service pService) {
		setService(pService);
	}
	public Service getService() {
		return mService;
	}
	public void setService(Service pService) {
		this.mService = pService;
	}
	
}
