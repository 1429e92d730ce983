/*
 * Paho's callback for the client: a lost connection and each arriving message go straight to
 * NCenter's handleError and handleRawPacket, called on Paho's callback thread. Delivery completion
 * is ignored.
 */
package ir.alletix.service;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** Hands the broker's events to NCenter: a lost connection and each message. */
public class ClientStatusListener implements MqttCallback {

	private final NCenter service;

	public ClientStatusListener(NCenter service) {
		this.service = service;
	}

	@Override
	public void connectionLost(Throwable cause) {
		service.handleError(cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		service.handleRawPacket(topic, message);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

}
