package notifycloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

/**
 * Stand-in for the notify-cloud servers, which can't be had here, made for one app: the
 * registration API (HTTP on 127.0.0.1:80, also {@code /push} for sending a push by hand) and the
 * MQTT broker (Moquette on 127.0.0.1:4240), which lets in only the ids it registered, with their
 * tokens, and keeps and prints each acknowledgement published on {@code /<regid>}.
 */
public class NotifyCloud {

	/** The parameters of each accepted registration, by registration id. */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	/** Each acknowledgement received, decoded. */
	public final List<Value> acks = new CopyOnWriteArrayList<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The registration ids whose device has subscribed and not disconnected since. */
	public final Set<String> subscribed = ConcurrentHashMap.newKeySet();
	/** The client id of each connection the broker accepted, in order. */
	public final List<String> connects = new CopyOnWriteArrayList<>();
	private final String appId;
	private final String packageName;
	private final MessagePack msgpack = new MessagePack();
	private final HttpServer http;
	private final Server broker = new Server();

	public NotifyCloud(String appId, String packageName) throws IOException {
		this.appId = appId;
		this.packageName = packageName;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/device/register", ex -> answer(ex, register(query(ex))));
		http.createContext("/push", ex -> {
			Map<String, String> q = query(ex);
			push(q.get("to"), Integer.parseInt(q.getOrDefault("type", "1")),
					q.getOrDefault("uid", UUID.randomUUID().toString()), q.get("title"), q.get("body"),
					q.getOrDefault("meta", "{}"), q.getOrDefault("item", "1"));
			answer(ex, "{\"statusCode\":200}");
		});
		http.start();
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", "4240");
		config.setProperty("allow_anonymous", "false");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		broker.startServer(new MemoryConfig(config), Collections.singletonList(new Interceptor()), null,
				(clientId, user, password) -> user != null && password != null
						&& new String(password, UTF_8).equals(tokens.get(user)), null);
	}

	private String register(Map<String, String> params) {
		if (!appId.equals(params.get("app")) || !packageName.equals(params.get("appname")))
			return "{\"statusCode\":400,\"regid\":\"\",\"token\":\"\"}";
		// 20 characters: MQTT 3.1, which Paho falls back to when refused, takes client ids of 23 at most
		String regid = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
		String token = UUID.randomUUID().toString();
		tokens.put(regid, token);
		registrations.put(regid, params);
		System.out.println("notify-cloud: registered " + regid + " " + params);
		return String.format("{\"statusCode\":200,\"regid\":\"%s\",\"token\":\"%s\"}", regid, token);
	}

	/** Publishes a MessageBuffer on /<regid>/<appId>, once the device has subscribed (10 s at most). */
	public void push(String regid, int type, String uid, String title, String body, String metadata,
			String msgItemId) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer packer = msgpack.createPacker(out);
		packer.writeArrayBegin(6);
		packer.write(type).write(uid).write(title).write(body).write(metadata).write(msgItemId);
		packer.writeArrayEnd();
		packer.flush();
		publish(regid, out.toByteArray());
	}

	/** Publishes payload on /<regid>/<appId>, once the device has subscribed (10 s at most). */
	public void publish(String regid, byte[] payload) {
		for (int i = 0; i < 100 && !subscribed.contains(regid); i++)
			sleep(100);
		broker.internalPublish(MqttMessageBuilders.publish().topicName("/" + regid + "/" + appId)
				.qos(MqttQoS.AT_MOST_ONCE).retained(false)
				.payload(Unpooled.wrappedBuffer(payload)).build(), "notify-cloud");
	}

	/** Forgets the token of regid: the broker refuses it from now on. */
	public void revoke(String regid) {
		tokens.remove(regid);
	}

	/** Drops the connection of regid. */
	public void drop(String regid) {
		subscribed.remove(regid);
		broker.disconnectClient(regid);
	}

	public void stop() {
		http.stop(0);
		broker.stopServer();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return params;
	}

	private static void answer(HttpExchange ex, String json) throws IOException {
		byte[] bytes = json.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private class Interceptor extends AbstractInterceptHandler {

		@Override
		public String getID() {
			return "notify-cloud";
		}

		@Override
		public void onConnect(InterceptConnectMessage msg) {
			connects.add(msg.getClientID());
		}

		@Override
		public void onSubscribe(InterceptSubscribeMessage msg) {
			subscribed.add(msg.getClientID());
		}

		@Override
		public void onDisconnect(InterceptDisconnectMessage msg) {
			subscribed.remove(msg.getClientID());
		}

		@Override
		public void onPublish(InterceptPublishMessage msg) {
			if (!msg.getTopicName().equals("/" + msg.getClientID()))
				return;
			try {
				Value ack = msgpack.read(ByteBufUtil.getBytes(msg.getPayload()));
				acks.add(ack);
				System.out.println("notify-cloud: acknowledged by " + msg.getClientID() + ": " + ack);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSessionLoopError(Throwable error) {
			error.printStackTrace();
		}

	}

}
