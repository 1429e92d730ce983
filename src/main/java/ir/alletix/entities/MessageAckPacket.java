/*
 * Carries one acknowledgement for a received message: the message ID, installation ID, app ID, ack
 * group and ack type. The @Message and @Index annotations let MessagePack write the fields by
 * index, 0 to 4, so these indices fix the wire order.
 */
package ir.alletix.entities;

import java.io.Serializable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessageAckPacket implements Serializable {

	private static final long serialVersionUID = -4656093513413194854L;
	@Index(0)
	private String msgid;
	@Index(1)
	private String userid;
	@Index(2)
	private String appid;
    @Index(3)
	private String ackgroup;
    @Index(4)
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
		// Uses only msgid and userid, with null counted as 0; for example, hashes 3 and 2 give 11
		// * (3 + 55) + 2 = 640.
		return 11 * ((msgid != null ? msgid.hashCode() : 0) + 55)
				+ (userid != null ? userid.hashCode() : 0);
	}

	@Override
	public String toString() {
		return String.format("Message ID: %s user: %s", msgid, userid);
	}

}
