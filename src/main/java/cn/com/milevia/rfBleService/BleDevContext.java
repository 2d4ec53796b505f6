/*
 * Plain record of one seen BLE device: name, address, signal strength, MAC bytes and a time value,
 * all public and filled by the constructor.
 */
package cn.com.milevia.rfBleService;

public class BleDevContext {
	public String name;
	public String address;
	public int rssi;
	public byte[] mac;
	public long time;

	public BleDevContext(String name, String address, int rssi, byte[] mac, long time) {
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.mac = mac;
		this.time = time;
	}
}
