/*
 * Runs as an Android service that registers the device over HTTP, keeps an MQTT connection open
 * with the stored installation ID and token, and turns incoming MessagePack payloads into
 * notifications, broadcasts and acknowledgements. Each start request is handed to a single-thread
 * worker, which either registers and then connects, or connects with saved credentials. Packets
 * enter through handleRawPacket, are decoded into a MessageBuffer and are routed by type. Type 1
 * is shown or broadcast and then acked, type 2 is only acked, and each ack is published to
 * /installationId. Errors lead to reconnect, which retries with a delay that grows in 10 s steps
 * up to 300 s.
 */
package ir.alletix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ir.alletix.PushObject;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.MessageBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import com.github.kevinsawicki.http.HttpRequest;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.msgpack.packer.Packer;
import org.msgpack.MessagePack;

public class NCenter extends Service {

	/**
	 * Service-level wake lock, created on first use by acquireServiceWakeLock.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Partial wake lock held only while one incoming packet is decoded and dispatched.
	 */
	private PowerManager.WakeLock messageWakeLock = null;
	private String wakeLockTag = "pushsvcwakelock";
	/**
	 * Auth token, loaded from preferences or set by registration and used as the MQTT password;
	 * being static, it is shared across instances in the process.
	 */
	private static String token = null;
	/**
	 * Server-assigned installation ID; serves as MQTT client ID, user name and ack topic.
	 */
	private String installationId = null;
	/**
	 * Milliseconds connect sleeps before trying; nextRetryDelay grows it.
	 */
	public long reconnectDelay = 0;
	/**
	 * Preferences holding TOKEN, INSTALLATION_ID, ALIAS and the app ID keyed by package name; null
	 * until getPrefs runs.
	 */
	public SharedPreferences prefs;
	/**
	 * Current MQTT client; connect disconnects it and then replaces it with a new one.
	 */
	private MqttAsyncClient connection;
	private MessagePack factory;
	/**
	 * Kept so the previous client's callback can be stopped before the next connection.
	 */
	private NCenterCallback callback;
	// Runs starts and reconnect retries one at a time, off the main thread.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Creates the MessagePack instance on first use and reuses it for all decoding and encoding.
	 */
	private MessagePack getFactory() {
		if (factory == null) {
			factory = new MessagePack();
		}
		return factory;
	}

	/**
	 * getResourceId throws when no drawable has this name; sendNotification swallows that.
	 */
	private Bitmap loadBitmap(String resName) {

		int resId = getResourceId(resName, "drawable");
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	/**
	 * Missing or unreadable keys become an empty string, so absent metadata fields do not abort
	 * parsing.
	 */
	private String getJsonString(JSONObject json, String key) {
		try {
			return json.getString(key);

		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Missing or non-numeric keys become 0, which processPush reads as the default show type.
	 */
	private int getJsonInt(JSONObject json, String key) {
		try {
			return json.getInt(key);

		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Subscribes at QoS 0 to /installationId/app/groupId/deviceId/alias only when an app ID is
	 * stored, installationId is loaded and the client is connected; otherwise it does nothing.
	 */
	private void subscribeGroup(int groupId, String deviceId) {
		String app = prefs.getString(getPackageName(), null);
		String alias = prefs.getString("ALIAS", null);
		if (app != null && installationId != null && connection.isConnected()) {
			try {
				String topic = String.format("/%s/%s/%d/%s/%s", installationId,
						app, groupId, String.valueOf(deviceId), alias);
				
				// Only a synchronous failure is logged here; GroupSubscribeListener receives the
				// asynchronous result.
				connection.subscribe(topic, 0).setActionCallback(new GroupSubscribeListener(this, app, groupId));
			} catch (Exception e) {
				Log.v("ir.alletix", "Add to group failed");
			}

		}

	}

	private void handleEvent(MqttEvent event) {

	}

	/**
	 * Shows the notification, then starts a ReconnectTask on a new thread, outside the single
	 * worker.
	 */
	private void notifyPush(PushObject pushObject) {

		sendNotification(pushObject);
		new Thread(new ReconnectTask(this)).start();

	}

	/**
	 * Builds a type-1 ack, fills a PushObject from the JSON metadata, shows or broadcasts it, and
	 * publishes the ack. parts is the topic split on '/', so /iid/app/... gives ["", "iid", "app",
	 * ...] and parts[2] is taken as the app ID. A topic with fewer segments throws here, so no ack
	 * is sent.
	 */
	private void processPush(MessageBuffer payload, String[] parts)
			throws MqttException, IOException {
		Log.v("ir.alletix", "PushNotification received... ");

		MessageAcks pr = new MessageAcks();

		pr.addPacket(new MessageAckPacket(payload.getUid(),
				installationId, parts[2], payload.getMsgItemId(),
				1));

		PushObject pushObject = new PushObject(payload.getUid(),
				payload.getTitle(), payload.getBody());
		// Starts at 1 so that unparsable metadata still gives a normal notification.
		int type = 1;
		try {
			JSONObject json = new JSONObject(payload.getMetadata());
			type = getJsonInt(json, "showtype");

			// A missing showtype (0) or a negative value falls back to 1.
			if (type <= 0)
				type = 1;

			String activityClazz = getJsonString(json, "activity");
			String pushiconSmall = getJsonString(json, "pushicon");
			String pushiconBig = getJsonString(json, "pushiconbig");
			String picture = getJsonString(json, "pushpic");
			int pushshowID = getJsonInt(json, "pushshowid");
			String pushsound = getJsonString(json, "pushsound");

			// A class name that cannot be loaded is ignored, leaving the notification without a
			// tap action.
			try {
				if (activityClazz != null && activityClazz.length() > 0) {
					ClassLoader cl = this.getClassLoader();
					Class<? extends Activity> clazz = (Class<? extends Activity>) cl
							.loadClass(activityClazz);
					pushObject.setActivityClass(clazz);

				}

			} catch (Exception e) {
			}

			// Each optional field is set in its own try, so one failing setter does not stop the
			// others.
			try {
				pushObject.setBigIcon(pushiconBig);
			} catch (Exception e) {
			}

			try {
				pushObject.setIcon(pushiconSmall);
			} catch (Exception e) {
			}

			try {
				pushObject.setPicture(picture);
			} catch (Exception e) {
			}

			try {
				pushObject.setSound(pushsound);
			} catch (Exception e) {
			}

			try {
				pushObject.setShowID(pushshowID);
			} catch (Exception e) {
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Type 1 posts a system notification, type 2 hands it to the host app as a broadcast, and
		// other values show nothing; the ack below is published in all three cases.
		switch (type) {
		case 1:
			notifyPush(pushObject);
			break;
		case 2:
			broadcastNotification(parts[2], pushObject);
			break;

		default:
			break;
		}

		// Encodes the ack batch and publishes it at QoS 0; a failure propagates to
		// dispatchMessage, which only prints it.
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		Packer out_data = getFactory().createPacker(ostream);
		out_data.write(pr);
		out_data.flush();

		MqttMessage msgg = new MqttMessage(
				ostream.toByteArray());

		msgg.setQos(0);

		connection.publish(String.format("/%s", installationId), msgg);

	}

	/**
	 * Sends <pack>.RECEIVE, limited to this package, with the PushObject as a Parcelable in a
	 * Bundle under "notify" and type 3, through a one-shot PendingIntent with request code 3.
	 */
	private void broadcastNotification(String pack, PushObject notify) {
		Intent intent = new Intent(pack + "." + "RECEIVE");
		intent.setPackage(getPackageName());

		Bundle bb = new Bundle();
		bb.putParcelable("notify", notify);
		intent.putExtra("notify", bb);
		intent.putExtra("type", Integer.valueOf(3));
		PendingIntent broadcast = PendingIntent.getBroadcast(this, 3,
				intent, PendingIntent.FLAG_ONE_SHOT);
		try {
			broadcast.send(this, 3, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes by payload type, 1 for a push and 2 for an ack-only message; exceptions from either
	 * path are caught and printed here, so one bad packet does not stop later ones.
	 */
	private void dispatchMessage(String topic, MessageBuffer payload) {
		String[] parts = topic.split("/");
		try {
			switch (payload.getType()) {
			case 1:
				processPush(payload, parts);
				break;
			case 2:
				acknowledgeBuffer(payload, parts);
				break;
			default:
				Log.e("pushsvc", "Unreconized Push Notification: "
						+ payload.getUid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the host app its registration ID through <pack>.REGISTRATION with type 1, via a
	 * one-shot PendingIntent with request code 1.
	 */
	private void broadcastRegistration(String pack, String registerID) {
		Intent intent = new Intent(pack + "." + "REGISTRATION");
		intent.setPackage(getPackageName());
		intent.putExtra("register_id", registerID);
		intent.putExtra("type", Integer.valueOf(1));
		PendingIntent broadcast = PendingIntent.getBroadcast(this, 1,
				intent, PendingIntent.FLAG_ONE_SHOT);
		try {
			broadcast.send(this, 1, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the message wake lock across decoding and dispatch; it is released on both the normal
	 * and the exception path, so a bad payload does not keep the CPU awake.
	 */
	public void handleRawPacket(String topic, MqttMessage message) {
		try {
			byte[] msg = message.getPayload();
			acquireMessageWakeLock();
			MessageBuffer payload = getFactory().read(msg, MessageBuffer.class);
			dispatchMessage(topic, payload);
			releaseMessageWakeLock();

		} catch (Exception e) {
			releaseMessageWakeLock();
			e.printStackTrace();
		}

	}

	// Logs the failure and tries to reconnect.
	public void handleError(Throwable cause) {

		// reconnect runs on this calling thread and may sleep here for the retry delay.
		cause.printStackTrace();
		reconnect();

	}

	/**
	 * Returns 0 when no raw resource matches; unlike getResourceId, it does not throw.
	 */
	private int getRawResourceId(String resName) {
		return getResources().getIdentifier(resName, "raw", getPackageName());

	}


	/**
	 * Turns off all StrictMode thread checks for the calling thread, so the worker may do network
	 * work; this applies only above Gingerbread.
	 */
	@SuppressLint("NewApi")
	private void permitAllThreadPolicy() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	/**
	 * Acknowledge the messageBuffer.
	 */
	private void acknowledgeBuffer(MessageBuffer p, String[] parts)
			throws MqttException, IOException {
		// Sends a single ack of type 2, where processPush sends type 1, to /installationId at QoS
		// 0; parts[2] is the app segment of the topic.
		MessageAcks pr = new MessageAcks();
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		Packer out_data = getFactory().createPacker(ostream);
		
		pr.addPacket(new MessageAckPacket(p.getUid(), installationId, parts[2], p.getMsgItemId(), 2));
		out_data.write(pr);
		out_data.flush();
		MqttMessage msgg = new MqttMessage(ostream.toByteArray());
		msgg.setQos(0);

		connection.publish(String.format("/%s", installationId), msgg);

	}


	/**
	 * As a side effect, loads installationId and token into the fields; both must be present, so a
	 * removed TOKEN forces registration on the next start or connect.
	 */
	private boolean hasRegistration() {
		getPrefs();

		installationId = prefs.getString("INSTALLATION_ID", null);
		token = prefs.getString("TOKEN", null);
		if (installationId == null || token == null) {
			return false;
		}
		return true;
	}

	/**
	 * Posts the app ID, package name, device and install IDs, optional alias and device details to
	 * the register endpoint. It saves and returns the token only when the reply has statusCode 200
	 * and a non-empty token. Otherwise it returns null, as it also does for a "wait" device ID, a
	 * non-200 HTTP code or any exception.
	 */
	private String registerDevice() {

		try {
			getPrefs();
			String packageName = getPackageName();
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);

			// An absent meta-data block leaves metaData null, and the outer catch then returns
			// null.
			String appId = ai.metaData
					.getString("ir.alletix.ncloud.v1.APP_ID");

			String deviceid = AlletixCloudService.getInstance(this)
					.getDeviceID();
			// A device ID equal to "wait", in any letter case, ends registration;
			// registerAndConnect then only logs a warning.
			if (deviceid.equalsIgnoreCase("wait"))
				return null;
			String installID = AlletixCloudService.getInstance(this)
					.getInstallId();

			String osVersion = String.valueOf(Build.VERSION.SDK_INT);
			String manuf = Build.MANUFACTURER;
			String model = Build.MODEL;

			java.net.URI uri = java.net.URI
					.create("http://api.notify-cloud.example/device/register");
			Map m = new HashMap();
			m.put("app", appId);
			m.put("appname", packageName);
			m.put("did", deviceid);
			m.put("iid", installID);

			// If reading the alias throws, registration goes on without it, and the host app gets
			// an EVENT broadcast of type 4 with ALIAS_ERROR and a fixed message.
			try {
				String alias = AlletixCloudService.getInstance(this).getAlias();
				if(alias != null)
					m.put("alias", alias);
			} catch (Exception ex) {
				Intent intent = new Intent("" + appId + "."
						+ "EVENT");
				intent.setPackage(getPackageName());
				intent.putExtra("type", 4);
				intent.putExtra("error", ErrorCodes.ALIAS_ERROR);
				String cause = "هنگام ثبت اسم مستعار مشکلی پیش آمد";
				intent.putExtra("error_cause", cause);
				PendingIntent aliasBroadcast = PendingIntent.getBroadcast(this, 4, intent,
						PendingIntent.FLAG_ONE_SHOT);
				try {
					aliasBroadcast.send(this, 4, intent);
				} catch (Exception e) {
				}

			}
			m.put("os", "1");
			m.put("osversion", osVersion);
			m.put("manufacturer", manuf);
			m.put("model", model);
			m.put("data", "NULL");
			// The map is appended to the URL as query parameters, encoded because of the true
			// flag; the call asks for JSON and allows 10 s to connect.
			HttpRequest request = HttpRequest
					.post(uri.toString(), m, true).acceptJson()
					.userAgent("android").connectTimeout(10000);
			if (request.code() != HttpURLConnection.HTTP_OK) {
				return null;

			} else {
				String response = request.body("UTF-8");
				JSONObject result = new JSONObject(response);
				int statusCode = result.getInt("statusCode");
				String registrationId = result.getString("regid");
				String authToken = result.getString("token");
				// An empty token is treated the same as having no token.
				if (authToken == null || authToken.length() < 1)
					authToken = null;

				if (statusCode == 200 && authToken != null) {
					Log.v("ir.alletix", "Device Registered: " + registrationId);
					installationId = registrationId;
					token = authToken;
					Editor edit = prefs.edit();
					edit.putString("TOKEN", authToken);
					edit.putString("INSTALLATION_ID", registrationId);
					edit.putString(packageName, appId);
					edit.commit();
					return authToken;
				}
				// A reply that is HTTP 200 but lacks success or a token is reported as a
				// REGISTRATION broadcast of type 4 with REGISTER_NOT_SUCCESSFULL and a fixed
				// message.
				Intent intent = new Intent("" + appId + "."
						+ "REGISTRATION");
				intent.setPackage(getPackageName());
				intent.putExtra("type", 4);
				intent.putExtra("error", ErrorCodes.REGISTER_NOT_SUCCESSFULL);
				String cause = "پارامتر های ارسالی مشکل دارند. لطفا نام پکیج برنامه را با اپ سرور چک کنید. ممکن است با هم همخوانی نداشته باشند.";
				intent.putExtra("error_cause", cause);
				PendingIntent errorBroadcast = PendingIntent.getBroadcast(this, 4, intent,
						PendingIntent.FLAG_ONE_SHOT);
				try {
					errorBroadcast.send(this, 4, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns at once if the client is connected. Otherwise it connects on this thread, sleeps for
	 * the next retry delay and, if still not connected, queues a ReconnectTask on the worker. A
	 * failed connect also bumps the delay, so one failed round adds 20 s: from 0, connect fails
	 * (10 s) and the sleep then waits 20 s.
	 */
	public void reconnect() {
		try {
			// Prepares a Looper when the calling thread has none.
			if (Looper.myLooper() == null)
				Looper.prepare();
			try {
				Log.v("ir.alletix", "Attempting to reconnect...");
				if (connection.isConnected()) {
					return;
				}
				reconnectNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(nextRetryDelay());
			} catch (Exception e) {
			}
			if (connection.isConnected()) {
				return;
			}
			worker.execute(new ReconnectTask(this));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * From 0, each call gives 10 000, 20 000, … 300 000 ms, and the delay then stays at 300 000.
	 */
	private long nextRetryDelay() {
		if (reconnectDelay < 300000) {
			reconnectDelay += 1000 * 10;
		}

		return reconnectDelay;
	}

	/**
	 * Registers first if no credentials are stored. Otherwise it waits reconnectDelay, tears down
	 * any previous client and builds a new one with installationId as client ID and user name and
	 * token as password. It then blocks until the connect attempt completes.
	 */
	private void connect() {
		try {
			if (!hasRegistration()) {
				registerAndConnect();
				return;
			}

			if (reconnectDelay > 0) {
				Thread.sleep(reconnectDelay);
			}

			Log.v("ir.alletix", "Prepare ...");
			ConnectActionListener conn_callback = new ConnectActionListener(this);
			MqttConnectOptions conn_opt = new MqttConnectOptions();
			// A clean session means the broker keeps no subscriptions from earlier connections.
			conn_opt.setCleanSession(true);
			conn_opt.setKeepAliveInterval(299);
			conn_opt.setUserName(installationId);
			conn_opt.setMaxInflight(1);
			conn_opt.setPassword(token.toCharArray());
			conn_opt.setConnectionTimeout(10 * 1000);
			// The old client is disconnected and its callback stopped before the new client
			// replaces it.
			disconnect();
			callback = new NCenterCallback(this);

			String connStr = "tcp://notify-cloud.example:4240";
			connection = new MqttAsyncClient(connStr, installationId,
					new MemoryPersistence(), callback);
			// ClientStatusListener is set as the client's MQTT callback, and ConnectActionListener
			// receives the connect result.
			ClientStatusListener statusCallback = new ClientStatusListener(this);
			connection.setCallback(statusCallback);
			// Connect to the server
			connection.connect(conn_opt, null, conn_callback).waitForCompletion();

			
		} catch (MqttSecurityException e) {
			// Rejected credentials are cleared, so hasRegistration becomes false and the next
			// start registers again.
			e.printStackTrace();
			clearCredentials();
		} catch (MqttException e) {
			// Other MQTT errors only lengthen the delay the next connect sleeps before trying.
			nextRetryDelay();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stop errors are only printed, so disconnect still goes on to close the client.
	 */
	private void resetCallback() {
		try {
			if (callback != null)
				callback.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local token shadows the static field, which registerDevice has already set. After
	 * connect returns, whether or not it succeeded, the installation ID is broadcast to the host
	 * app under its manifest app ID.
	 */
	private void registerAndConnect() throws NameNotFoundException {
		String token = registerDevice();
		if (token != null) {
			connect();
			String packageName = getPackageName();
			ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			String appId = ai.metaData
					.getString("ir.alletix.ncloud.v1.APP_ID");
			broadcastRegistration(appId, installationId);
			
			
		} else {
			Log.w("ir.alletix", "PUSHSVC is not registered properly....");
		}
	}

	/**
	 * Removing TOKEN is enough for hasRegistration to report false; commit writes it
	 * synchronously.
	 */
	private void clearCredentials() {
		prefs.edit().putString("DEVICE_ID", null).putString("TOKEN", null)
				.commit();

	}

	/**
	 * Wake locks count references by default, so each acquire needs its own release, and
	 * releaseMessageWakeLock undoes one acquire per call.
	 */
	private void acquireMessageWakeLock() {
		try {
			if (messageWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				messageWakeLock = pm
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								wakeLockTag);
			}
			messageWakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void releaseMessageWakeLock() {
		try {
			if (messageWakeLock != null && messageWakeLock.isHeld())
				messageWakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses a lock that turns the screen on bright when acquired; releaseServiceWakeLock undoes one
	 * acquire.
	 */
	final public void acquireServiceWakeLock() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "pushsvc");
			}
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	final public void releaseServiceWakeLock() {
		try {
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops the callback, then disconnects any existing client; the client reference is kept and
	 * failures are only printed.
	 */
	final public void disconnect() {
		try {
			resetCallback();
			if (connection != null) {
				connection.disconnect();
			}
			Log.v("ir.alletix", "Disonnected... ");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs "Reconnected." even after a failed attempt, since connect catches its own errors.
	 */
	private void reconnectNow() {
		Log.v("ir.alletix", "Reconnect... ");
		connect();
		Log.v("ir.alletix", "Reconnected.");
	}

	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = getSharedPreferences("SECURE_DB", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Throws ResourceNotFoundException when the lookup returns 0; callers here catch it to skip
	 * optional icons.
	 */
	public int getResourceId(String resName, String type) {
		int id = getApplicationContext().getResources().getIdentifier(resName,
				type, getApplicationContext().getPackageName());
		if (id == 0) {
			throw new ResourceNotFoundException();
		} else
			return id;
	}

	@Override
	public final IBinder onBind(Intent arg0) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder(NCenter.this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public final void onDestroy() {
		// shutdownNow interrupts a running start or retry before the client is disconnected.
		worker.shutdownNow();
		disconnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request queues one more start; START_REDELIVER_INTENT asks the system to
		// restart the service and redeliver the intent if the process is killed.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		return START_REDELIVER_INTENT;
	}

	/**
	 * Builds a big-text notification from the title and body with the ic_notification icon, then
	 * adds the optional large icon, small icon, raw sound and tap activity, skipping each one on
	 * its own failure. The show ID is the notification ID, so a later push with the same ID
	 * replaces the earlier one, and a missing pushshowid gives 0.
	 */
	public void sendNotification(PushObject pushObject) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext());


		try {
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
			bigText.bigText(pushObject.getBody());
			bigText.setSummaryText(pushObject.getTitle());
			mBuilder.setContentTitle(pushObject.getTitle())
					.setContentText(pushObject.getBody())
					.setSmallIcon(getResourceId("ic_notification", "drawable"))
					.setAutoCancel(true).setTicker(pushObject.getBody())

					.setWhen(System.currentTimeMillis()).setStyle(bigText);

			try {
				if (pushObject.getBigIcon() != null)
					mBuilder.setLargeIcon(loadBitmap(pushObject.getBigIcon()));
			} catch (Exception e) {
			}

			try {
				if (pushObject.getIcon() != null)
					mBuilder.setSmallIcon(getResourceId(pushObject.getIcon(),
							"drawable"));
			} catch (Exception e) {
			}

			try {
				if (pushObject.getSound() != null
						&& pushObject.getSound().length() > 0) {
					// A sound name with no match yields id 0 instead of an exception.
					int rawResourceId = getRawResourceId(pushObject.getSound());
					mBuilder.setSound(Uri.parse("android.resource://"
							+ getPackageName() + "/" + rawResourceId));
				}
			} catch (Exception e) {
			}

			try {
				if (pushObject.getActivityClass() != null) {
					Intent resultIntent = new Intent(this,
							pushObject.getActivityClass());

					// SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity
					// forward instead of stacking a new one; FLAG_CANCEL_CURRENT replaces an
					// earlier pending intent with request code 0.
					resultIntent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent resultPendingIntent = PendingIntent
							.getActivity(this, 0, resultIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

					mBuilder.setContentIntent(resultPendingIntent);
				}
			} catch (Exception e) {
				System.err.println("Error in activity clazz shower");
			}
		} catch (Exception e) {
			System.err.println("Error in activity clazz shower");
		}
		notificationManager.notify(pushObject.getShowID(), mBuilder.build());

	}

	/**
	 * Runs on the worker thread. With no stored credentials it registers and connects; otherwise
	 * it connects with the saved ones.
	 */
	public void start() {
		permitAllThreadPolicy();

		try {
			if (hasRegistration() == false) {
				registerAndConnect();
				return;
			}
			connect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
