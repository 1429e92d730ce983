/*
 * Logs at verbose level under the tag "ir.alletix" whether subscribing to a group of an app
 * succeeded. Each line names the app and the group id, and on failure also the cause.
 */
package ir.alletix.service;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/** Logs the result of a group subscription. */
public class GroupSubscribeListener implements IMqttActionListener {

	private final String app;
	private final int groupId;

	public GroupSubscribeListener(NCenter service, String app, int groupId) {
		this.app = app;
		this.groupId = groupId;
	}

	@Override
	public void onSuccess(IMqttToken token) {
		Log.v("ir.alletix", "Added to group " + groupId + " of " + app);
	}

	@Override
	public void onFailure(IMqttToken token, Throwable cause) {
		Log.v("ir.alletix", "Add to group " + groupId + " of " + app + " failed: " + cause);
	}

}
