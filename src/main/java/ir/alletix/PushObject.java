/*
 * Carries one push between components as a Parcelable. The public constructor sets uid, title and
 * body, and the setters fill the optional display fields. writeToParcel flattens all nine fields,
 * and CREATOR rebuilds them through the private Parcel constructor. NCenterTest reads an instance
 * back from a broadcast's "notify" bundle.
 */
package ir.alletix;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

public class PushObject implements Parcelable {

	private String uid;
	private String title;
	private String body;
	private Class<? extends Activity> activityClass;
	private String icon;
	private String bigIcon;
	private String picture;
	private String sound;
	private int showID;

	public PushObject(String uid, String title, String body) {
		this.uid = uid;
		this.title = title;
		this.body = body;
	}

	@SuppressWarnings("unchecked")
	private PushObject(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, and uid, title and body
		// come first because they feed the public constructor. Reordering either side shifts every
		// later field, so an icon would be read as bigIcon and so on.
		this(in.readString(), in.readString(), in.readString());
		// A Class is Serializable, so the chosen Activity class travels as a serialized object;
		// readSerializable returns Serializable, hence the unchecked cast.
		activityClass = (Class<? extends Activity>) in.readSerializable();
		icon = in.readString();
		bigIcon = in.readString();
		picture = in.readString();
		sound = in.readString();
		showID = in.readInt();
	}

	public static final Parcelable.Creator<PushObject> CREATOR = new Parcelable.Creator<PushObject>() {
		public PushObject createFromParcel(Parcel in) {
			return new PushObject(in);
		}

		public PushObject[] newArray(int size) {
			return new PushObject[size];
		}
	};

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uid);
		out.writeString(title);
		out.writeString(body);
		out.writeSerializable(activityClass);
		out.writeString(icon);
		out.writeString(bigIcon);
		out.writeString(picture);
		out.writeString(sound);
		out.writeInt(showID);
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public Class<? extends Activity> getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(Class<? extends Activity> activityClass) {
		this.activityClass = activityClass;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getBigIcon() {
		return bigIcon;
	}

	public void setBigIcon(String bigIcon) {
		this.bigIcon = bigIcon;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public int getShowID() {
		return showID;
	}

	public void setShowID(int showID) {
		this.showID = showID;
	}

}
