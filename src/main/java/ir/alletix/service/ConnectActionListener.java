/*
 * Reacts to the result of a connect attempt. On success it zeroes NCenter's reconnectDelay and
 * subscribes at QoS 0; on failure it only logs a warning.
 */
package ir.alletix.service;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/** Once connected, subscribes to the app's topic: /<installationId>/<appId>. */
public class ConnectActionListener implements IMqttActionListener {

	private final NCenter service;

	public ConnectActionListener(NCenter service) {
		this.service = service;
	}

	@Override
	public void onSuccess(IMqttToken token) {
		service.reconnectDelay = 0;
		String app = service.prefs.getString(service.getPackageName(), null);
		IMqttAsyncClient client = token.getClient();
		try {
			// The app id is read from NCenter's prefs under the package name; if none is stored,
			// String.format writes "null", giving for example "/abc/null".
			client.subscribe(String.format("/%s/%s", client.getClientId(), app), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(IMqttToken token, Throwable cause) {
		Log.w("ir.alletix", "Connect failed: " + cause);
	}

}
