package ir.alletix.entities;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/** A message as it arrives from the broker: type 1 is a push, type 2 is acknowledged only. */
@Message
public class MessageBuffer {

	@Index(0)
	private int type;
	@Index(1)
	private String uid;
	@Index(2)
	private String title;
	@Index(3)
	private String body;
	@Index(4)
	private String metadata;
	@Index(5)
	private String msgItemId;

	public int getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getMetadata() {
		return metadata;
	}

	public String getMsgItemId() {
		return msgItemId;
	}

}
