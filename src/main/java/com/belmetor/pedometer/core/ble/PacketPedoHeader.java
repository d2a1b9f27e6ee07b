package com.belmetor.pedometer.core.ble;

// A request that is its header byte alone.
public class PacketPedoHeader extends BlePacket {
}
