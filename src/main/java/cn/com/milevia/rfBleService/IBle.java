/*
 * Declares the BLE operations the service offers: adapter power control, scanning, connecting and
 * disconnecting by address, GATT service discovery and lookup, and requests to read, write,
 * notify, indicate or stop notifying on a characteristic. A device address string identifies the
 * device in every per-device call.
 */
package cn.com.milevia.rfBleService;

import java.util.ArrayList;
import java.util.UUID;

interface IBle {
	boolean adapterEnabled();

	boolean requestConnect(String address);

	boolean requestConnect(String address, boolean autoConnect);

	void startScan();

	void stopScan();

	boolean getIsChangeAdapterToEnable();

	boolean disable();

	boolean enable();

	void disconnect(String address);

	boolean discoverServices(String address);

	ArrayList<BleGattService> getServices(String address);

	BleGattService getService(String address, UUID uuid);

	boolean requestIndication(String address, BleCharacteristic characteristic);

	boolean requestWriteCharacteristic(String address, BleCharacteristic characteristic, String value);

	boolean requestCharacteristicNotification(String address, BleCharacteristic characteristic);

	boolean requestReadCharacteristic(String address, BleCharacteristic characteristic);

	boolean requestStopNotification(String address, BleCharacteristic characteristic);

	String getBTAdapterMacAddr();

	boolean isExistDevice(String address);
}
