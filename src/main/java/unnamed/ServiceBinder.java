package unnamed;

import android.os.Binder;
import ir.alletix.service.NCenter;

public class ServiceBinder extends Binder {

	private final NCenter service;

	public ServiceBinder(NCenter service) {
		this.service = service;
	}

	public NCenter getService() {
		return service;
	}

}
