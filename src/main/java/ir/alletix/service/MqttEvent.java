package ir.alletix.service;

/** The type of NCenter.handleEvent's parameter. */
public class MqttEvent {
}
