package ir.alletix.entities;

import java.io.Serializable;

import unnamed.FieldOrder;
import unnamed.Marshallable;

@Marshallable
public class MessageAckPacket implements Serializable {

	private static final long serialVersionUID = -4656093513413194854L;
	@unnamed.FieldOrder(index = 0)
	private String msgid;
	@unnamed.FieldOrder(index = 1)
	private String userid;
	@unnamed.FieldOrder(index = 2)
	private String appid;
    @unnamed.FieldOrder(index = 3)
	private String ackgroup;
    @unnamed.FieldOrder(index = 4)
	private int acktype;

	public MessageAckPacket() {}
	public MessageAckPacket(String msgid, String uid, String appid,
			String ackgroup, int acktype) {
		super();
		this.msgid = msgid;
		this.userid = uid;
		this.appid = appid;
        this.ackgroup = ackgroup;
        this.acktype = acktype;
	}

	public String getAckgroup() {
		return ackgroup;
	}

	public int getAcktype() {
		return acktype;
	}

	public String getAppid() {
		return appid;
	}

	public String getMsgid() {
		return msgid;
	}

	public String getUserid() {
		return userid;
	}

	@Override
	public int hashCode() {
		return 11 * ((msgid != null ? msgid.hashCode() : 0) + 55)
				+ (userid != null ? userid.hashCode() : 0);
	}

	@Override
	public String toString() {
		return String.format("Message ID: %s user: %s", msgid, userid);
	}

}
