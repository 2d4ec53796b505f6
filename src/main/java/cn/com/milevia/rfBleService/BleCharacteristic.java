/*
 * Wraps a platform GATT characteristic for the rest of the package and gives it a fixed
 * placeholder name.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothGattCharacteristic;

class BleCharacteristic {
	private String bleName;
	private BluetoothGattCharacteristic characteristic;

	public BleCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.setCharacteristic(characteristic);

		initName();
	}

	private void initName() {
		bleName = "Unknown characteristic";
	}

	protected BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	protected void setCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public boolean writeValue(byte[] value) {
		// Stores the bytes on the characteristic object only. Nothing reaches the device until a
		// GATT write of this characteristic runs.
		return this.getCharacteristic().setValue(value);
	}

}
