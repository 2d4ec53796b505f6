/*
 * Scans through the pre-API-21 adapter callback and passes every non-null result to
 * BleService.bleDeviceFound, tagged as a scan source; connection and GATT work stay in the
 * superclass.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

// API 18-20: BleGattManager's GATT handling, scanning through BluetoothAdapter.startLeScan
// (BluetoothLeScanner only exists from API 21). BleService filters the scan records itself.
class LegacyBleManager extends BleGattManager {
	private final BleService bleService;
	/**
	 * One callback instance is kept for the manager's lifetime, so stopLeScan receives the same
	 * object that startLeScan registered.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device != null) {
				bleService.bleDeviceFound(device, rssi, scanRecord, BleService.DEVICE_SOURCE_SCAN);
			}
		}
	};

	public LegacyBleManager(BleService bleService) {
		super(bleService);
		this.bleService = bleService;
	}

	@Override
	public synchronized void setScanning(boolean scanning) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return;
		}
		if (scanning) {
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
}
