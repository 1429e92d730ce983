/*
 * Lets NCenter.reconnect be run as a Runnable by whatever executes it.
 */
package ir.alletix.service;

public class ReconnectTask implements Runnable {

	private final NCenter service;

	public ReconnectTask(NCenter service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.reconnect();
	}

}
