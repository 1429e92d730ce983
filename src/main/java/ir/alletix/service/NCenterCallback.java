/*
 * Serves as Paho's ping sender using a daemon java.util.Timer. start schedules the first check one
 * keep-alive interval out, and each later schedule call adds one more one-shot task that calls
 * checkForActivity on the client comms. init must run before start, since both start and the tasks
 * read comms.
 */
package ir.alletix.service;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/** Keeps the connection alive: checks it for activity whenever Paho asks, on a Timer. */
public class NCenterCallback implements MqttPingSender {

	private ClientComms comms;
	private Timer timer;

	public NCenterCallback(NCenter service) {
	}

	@Override
	public void init(ClientComms comms) {
		this.comms = comms;
	}

	@Override
	public void start() {
		// A daemon thread, so the timer alone does not keep the JVM running.
		timer = new Timer("NCenterPing", true);
		schedule(comms.getKeepAlive());
	}

	@Override
	public void stop() {
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void schedule(long delayInMilliseconds) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				comms.checkForActivity();
			}
		}, delayInMilliseconds);
	}

}
