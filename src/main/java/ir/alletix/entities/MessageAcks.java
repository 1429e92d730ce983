package ir.alletix.entities;

import java.util.ArrayList;
import java.util.List;

import unnamed.FieldOrder;
import unnamed.Marshallable;

@Marshallable
public class MessageAcks extends Packet {

	@FieldOrder(index = 1)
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
