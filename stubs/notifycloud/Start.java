/*
 * Unlike Android, nothing here puts a notification on a screen: Robolectric only keeps it in its
 * NotificationManager, and this loop finds new notifications and broadcasts by polling every 500
 * ms.
 */
package notifycloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import ir.alletix.PushObject;
import ir.alletix.service.NCenter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, playing Android's part: runs the notify-cloud stand-in for the manifest's app, starts
 * NCenter and prints each notification posted and each broadcast sent, for -Drun.seconds (60).
 * mvn -q test -Dtest=Start -Drun.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("ir.alletix.ncloud.v1.APP_ID");
		NotifyCloud cloud = new NotifyCloud(appId, app.getPackageName());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
		ServiceController<NCenter> service = Robolectric.buildService(NCenter.class).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Notification> shown = new HashSet<>();
		int sent = 0;
		long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
		while (System.currentTimeMillis() < end) {
			for (StatusBarNotification n : notifications.getActiveNotifications()) {
				if (shown.add(n.getNotification()))
					System.out.printf("notification %d: %s | %s%n", n.getId(),
							n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE),
							n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			List<Intent> broadcasts = new ArrayList<>(shadowOf(app).getBroadcastIntents());
			for (; sent < broadcasts.size(); sent++) {
				Intent intent = broadcasts.get(sent);
				Bundle notify = intent.getBundleExtra("notify");
				PushObject push = notify == null ? null : (PushObject) notify.getParcelable("notify");
				System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras()
						+ (push == null ? "" : " push: " + push.getTitle() + " | " + push.getBody()));
			}
			Thread.sleep(500);
		}
		service.destroy();
		cloud.stop();
	}

}
