/*
 * Batches acknowledgement packets into one MessagePack message of packet type 0x03, with the list
 * written at index 1.
 */
package ir.alletix.entities;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessageAcks extends Packet {

	@Index(1)
	private List packets = new ArrayList();
	
	public MessageAcks() {
		setPacketType((byte)0x03);
	}
	
	public void addPacket(MessageAckPacket packet) {
		this.packets.add(packet);
	}

	public List getPackets() {
		return packets;
	}

	public void setPackets(List packets) {
		this.packets = packets;
	}

}
