/*
 * Supplies per-device identifiers from one application-wide instance: the ANDROID_ID setting, an
 * install id created on first use, and an alias. The install id and alias live in the private
 * "SECURE_DB" preferences, which NCenterTest also reads for TOKEN and INSTALLATION_ID.
 */
package ir.alletix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class AlletixCloudService {

	private static AlletixCloudService instance;
	private final Context context;

	private AlletixCloudService(Context context) {
		this.context = context;
	}

	public static synchronized AlletixCloudService getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The instance is rebuilt whenever getApplicationContext returns a different object than
		// the one held, so it never answers for an older application.
		if (instance == null || instance.context != app) {
			instance = new AlletixCloudService(app);
		}
		return instance;
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences("SECURE_DB", Context.MODE_PRIVATE);
	}

	/** The device's ANDROID_ID, or "wait" while it has none. */
	public String getDeviceID() {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "wait" : id;
	}

	/** A random id made once for this installation and kept. */
	public String getInstallId() {
		SharedPreferences prefs = getPrefs();
		String id = prefs.getString("INSTALL_ID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes to storage before returning, so the id is kept even if the process
			// ends right after.
			prefs.edit().putString("INSTALL_ID", id).commit();
		}
		return id;
	}

	public String getAlias() {
		return getPrefs().getString("ALIAS", null);
	}

}
