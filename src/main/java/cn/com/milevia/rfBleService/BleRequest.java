/*
 * Describes one BLE GATT operation as a request type and a device address, plus a characteristic
 * and a string value where the type needs them.
 */
package cn.com.milevia.rfBleService;

class BleRequest {

	public enum RequestType {
		CONNECT_GATT, DISCOVER_SERVICE, CHARACTERISTIC_NOTIFICATION, CHARACTERISTIC_INDICATION, CHARACTERISTIC_STOP_NOTIFICATION, READ_CHARACTERISTIC, WRITE_CHARACTERISTIC
	}

	public RequestType type;
	public String address;
	public BleCharacteristic characteristic;
	public String value;

	public BleRequest(RequestType type, String address) {
		this(type, address, null, null);
	}

	public BleRequest(RequestType type, String address, BleCharacteristic characteristic) {
		this(type, address, characteristic, null);
	}

	/**
	 * Both shorter constructors delegate here, passing null for the characteristic and value they
	 * leave out.
	 */
	public BleRequest(RequestType type, String address, BleCharacteristic characteristic, String value) {
		this.type = type;
		this.address = address;
		this.characteristic = characteristic;
		this.value = value;
	}
}
