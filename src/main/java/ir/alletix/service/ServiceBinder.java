/*
 * The binder NCenter.onBind returns, handing a local client the NCenter instance itself.
 */
package ir.alletix.service;

import android.os.Binder;

public class ServiceBinder extends Binder {

	private final NCenter service;

	public ServiceBinder(NCenter service) {
		this.service = service;
	}

	public NCenter getService() {
		return service;
	}

}
