/*
 * Robolectric tests that run NCenter against NotifyCloud, a local registration server and MQTT
 * broker started once for the class with app "sampleapp" and package "ir.alletix". Each test
 * builds and creates a fresh service with ANDROID_ID "device-1", starts it, then polls for the
 * effects it expects: stored TOKEN and INSTALLATION_ID, broadcasts, posted notifications,
 * acknowledgements, or connections seen by the broker.
 */
package ir.alletix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import ir.alletix.PushObject;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import notifycloud.NotifyCloud;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NCenterTest {

	/**
	 * Shared by all tests, so its registrations, acks and connects grow across tests; helpers
	 * filter by registration id, and tests compare sizes before and after rather than absolute
	 * counts.
	 */
	private static NotifyCloud cloud;
	private Application app;
	private SharedPreferences prefs;
	private ServiceController<NCenter> service;

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = new NotifyCloud("sampleapp", "ir.alletix");
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	@Before
	public void createService() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("SECURE_DB", Context.MODE_PRIVATE);
		// Set before the service is built so every test starts with a device id;
		// noDeviceIdYetRegistersNothing overwrites it with null.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		service = Robolectric.buildService(NCenter.class).create();
	}

	@After
	public void destroyService() {
		// Destroying the service disconnects it from the broker, as
		// bindHandsOutTheServiceAndDestroyDisconnects checks, so one test's connection does not
		// carry into the next.
		service.destroy();
	}

	private String start() throws InterruptedException {
		service.startCommand(0, 1);
		// startCommand returns before registration ends; a stored TOKEN marks its end, and the
		// registration id is then read from INSTALLATION_ID.
		await(() -> prefs.getString("TOKEN", null) != null);
		return prefs.getString("INSTALLATION_ID", null);
	}

	private static long connects(String regid) {
		// The broker sees the registration id as the client id, so this counts that device's
		// accepted connections.
		return cloud.connects.stream().filter(regid::equals).count();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 150 times, about 15 s, then checks once more so a timeout fails
		// the assertion.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private StatusBarNotification[] shown() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	private Notification awaitShown(int id) throws InterruptedException {
		// The notification id comes from the metadata's pushshowid, 7 in
		// pushIsShownAndAcknowledged; pushes without it show as id 0.
		await(() -> shown().length > 0 && shown()[0].getId() == id);
		return shown()[0].getNotification();
	}

	private Intent broadcast(String action) {
		// toArray: the service adds broadcasts from its own threads
		return Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
				.filter(i -> action.equals(i.getAction()))
				.findFirst().orElse(null);
	}

	private static List<String> acks(String regid) {
		// Each ack is a decoded msgpack Value whose string form is JSON-like, so matching on the
		// registration id picks this device's acks.
		return cloud.acks.stream().map(Object::toString).filter(a -> a.contains(regid)).collect(Collectors.toList());
	}

	@Test
	public void startRegistersBroadcastsConnectsAndLaterReusesTheRegistration() throws Exception {
		String regid = start();
		assertEquals("device-1", cloud.registrations.get(regid).get("did"));
		assertEquals("sampleapp", cloud.registrations.get(regid).get("app"));
		await(() -> broadcast("sampleapp.REGISTRATION") != null);
		assertEquals(regid, broadcast("sampleapp.REGISTRATION").getStringExtra("register_id"));
		await(() -> cloud.subscribed.contains(regid));
		int registered = cloud.registrations.size();
		service.get().reconnectDelay = 3000; // as after a failed connect: the start waits off the main thread
		long called = System.currentTimeMillis();
		assertEquals(regid, start());
		// 1000 ms is well under the 3000 ms delay set above, so a start that waited on the
		// caller's thread would fail here.
		assertTrue(System.currentTimeMillis() - called < 1000);
		// Two connections for the same regid with an unchanged registration count show the stored
		// registration was reused rather than renewed.
		await(() -> connects(regid) == 2);
		assertEquals(registered, cloud.registrations.size());
	}

	@Test
	public void pushIsShownAndAcknowledged() throws Exception {
		String regid = start();
		// Metadata with showtype 1 and pushshowid 7 should post a notification with id 7.
		cloud.push(regid, 1, "u1", "Title", "Body", "{\"showtype\":1,\"pushshowid\":7}", "item1");
		Notification n = awaitShown(7);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		await(() -> acks(regid).size() == 1);
		// The ack has the form [3, [[uid, regid, app id, msgItemId, type]]]; the last element is
		// the pushed type, 1 here and 2 in type2MessageIsOnlyAcknowledged.
		assertEquals("[3,[[\"u1\",\"" + regid + "\",\"sampleapp\",\"item1\",1]]]", acks(regid).get(0));
	}

	@Test
	public void pushWithShowType2IsBroadcastToTheApp() throws Exception {
		String regid = start();
		cloud.push(regid, 1, "u1", "Title", "Body", "{\"showtype\":2}", "item1");
		await(() -> broadcast("sampleapp.RECEIVE") != null);
		// The broadcast is addressed to package "ir.alletix" only.
		assertEquals("ir.alletix", broadcast("sampleapp.RECEIVE").getPackage());
		// The PushObject travels as a Parcelable under key "notify" inside the bundle extra of the
		// same name.
		PushObject push = broadcast("sampleapp.RECEIVE").getBundleExtra("notify").getParcelable("notify");
		assertEquals("Title", push.getTitle());
		assertEquals("Body", push.getBody());
		// With showtype 2 the push goes to the app as a broadcast instead of a notification.
		assertEquals(0, shown().length);
	}

	@Test
	public void type2MessageIsOnlyAcknowledged() throws Exception {
		String regid = start();
		cloud.push(regid, 2, "u2", "Title", "Body", "{}", "item2");
		await(() -> acks(regid).size() == 1);
		assertEquals("[3,[[\"u2\",\"" + regid + "\",\"sampleapp\",\"item2\",2]]]", acks(regid).get(0));
		assertEquals(0, shown().length);
	}

	@Test
	public void unknownTypeIsNeitherShownNorAcknowledged() throws Exception {
		String regid = start();
		cloud.push(regid, 9, "u9", "Unknown", "Body", "{\"pushshowid\":9}", "item9");
		cloud.push(regid, 1, "u1", "Known", "Body", "{}", "item1");
		// Type 9 is sent first on the same connection, so once the later type-1 push shows as id 0
		// and is the only notification, the type-9 push has left nothing behind.
		assertEquals("Known", awaitShown(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1, shown().length);
		await(() -> acks(regid).size() == 1);
		assertTrue(acks(regid).get(0).contains("\"u1\""));
	}

	@Test
	public void metadataThatIsNoJsonIsShownWithDefaults() throws Exception {
		String regid = start();
		// Metadata that fails to parse falls back to defaults, seen here as notification id 0.
		cloud.push(regid, 1, "u1", "Plain", "Body", "not json", "item1");
		assertEquals("Plain", awaitShown(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void undecodablePayloadReleasesTheWakeLock() throws Exception {
		String regid = start();
		// The raw bytes are not a six-element MessageBuffer; the service must still release the
		// wake lock it took for the message.
		cloud.publish(regid, "not a message".getBytes());
		await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void droppedConnectionIsReconnected() throws Exception {
		String regid = start();
		await(() -> cloud.subscribed.contains(regid));
		// drop removes regid from subscribed, so the push below waits up to 10 s for the service
		// to reconnect and resubscribe.
		cloud.drop(regid);
		cloud.push(regid, 1, "u1", "Again", "Body", "{}", "item1");
		assertEquals("Again", awaitShown(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void refusedCredentialsAreClearedAndTheRetryRegistersAndConnectsOnce() throws Exception {
		String regid = start();
		await(() -> cloud.subscribed.contains(regid));
		// With its token revoked, the broker refuses the old credentials when the service
		// reconnects after the drop.
		cloud.revoke(regid);
		cloud.drop(regid);
		// TOKEN must first be cleared and then be stored again by a new registration.
		await(() -> prefs.getString("TOKEN", null) == null);
		await(() -> prefs.getString("TOKEN", null) != null);
		String again = prefs.getString("INSTALLATION_ID", null);
		assertNotEquals(regid, again);
		assertTrue(cloud.registrations.containsKey(again));
		await(() -> cloud.subscribed.contains(again));
		cloud.push(again, 1, "u1", "Back", "Body", "{}", "item1");
		assertEquals("Back", awaitShown(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Exactly one connection under the new id: the retry did not connect twice.
		assertEquals(1, connects(again));
	}

	@Test
	public void bindHandsOutTheServiceAndDestroyDisconnects() throws Exception {
		// onBind returns a ServiceBinder whose getService is this same instance.
		assertSame(service.get(), ((ServiceBinder) service.get().onBind(new Intent())).getService());
		String regid = start();
		await(() -> cloud.subscribed.contains(regid));
		service.destroy();
		await(() -> !cloud.subscribed.contains(regid));
	}

	@Test
	public void refusedRegistrationIsBroadcastAndNothingStored() throws Exception {
		// The cloud accepts only "sampleapp", so changing the manifest's APP_ID to "otherapp"
		// makes registration answer with status 400.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("ir.alletix").applicationInfo.metaData
				.putString("ir.alletix.ncloud.v1.APP_ID", "otherapp");
		int registered = cloud.registrations.size();
		service.startCommand(0, 1);
		await(() -> broadcast("otherapp.REGISTRATION") != null);
		Intent refused = broadcast("otherapp.REGISTRATION");
		assertEquals(4, refused.getIntExtra("type", 0));
		assertEquals(ErrorCodes.REGISTER_NOT_SUCCESSFULL, refused.getIntExtra("error", 0));
		assertNull(prefs.getString("TOKEN", null));
		assertEquals(registered, cloud.registrations.size());
	}

	@Test
	public void noDeviceIdYetRegistersNothing() throws Exception {
		// With no ANDROID_ID, AlletixCloudService.getDeviceID answers "wait"; the test waits for
		// the service's log line, then expects no registration and no broadcast at all.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		int registered = cloud.registrations.size();
		service.startCommand(0, 1);
		await(() -> ShadowLog.getLogsForTag("ir.alletix").stream().anyMatch(l -> l.msg.startsWith("PUSHSVC is not")));
		assertEquals(registered, cloud.registrations.size());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

}
