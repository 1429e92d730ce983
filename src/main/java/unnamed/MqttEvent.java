package unnamed;

/** The type of NCenter.handleEvent's parameter. */
public class MqttEvent {
}
