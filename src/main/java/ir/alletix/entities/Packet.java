/*
 * A msgpack message holding a single value at index 0, the packet type byte.
 */
package ir.alletix.entities;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class Packet {

	@Index(0)
	private byte packetType;

	public void setPacketType(byte packetType) {
		this.packetType = packetType;
	}

}
