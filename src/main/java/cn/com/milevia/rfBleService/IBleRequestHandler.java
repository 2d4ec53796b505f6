/*
 * Declares per-address handlers for connecting and for characteristic notification, write, read
 * and notification release, each returning a boolean.
 */
package cn.com.milevia.rfBleService;

interface IBleRequestHandler {
	boolean connect(String address);

	boolean characteristicNotification(String address, BleCharacteristic characteristic);

	boolean writeCharacteristic(String address, BleCharacteristic characteristic);

	boolean readCharacteristic(String address, BleCharacteristic characteristic);

	boolean freeCharNotification(String address, BleCharacteristic characteristic);
}
