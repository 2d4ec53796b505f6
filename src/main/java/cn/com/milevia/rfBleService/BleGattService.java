/*
 * Wraps a platform GATT service: it exposes the service UUID and returns its characteristics
 * wrapped as BleCharacteristic.
 */
package cn.com.milevia.rfBleService;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

class BleGattService {
	private String serviceName;
	private BluetoothGattService gattService;

    public BleGattService(BluetoothGattService gattService) {
		this.gattService = gattService;

		initName();
	}

	private void initName() {
		this.serviceName = "Unknown Service";
	}

    public BleCharacteristic findCharacteristic(UUID uuid){
    	// Returns null when the service has no characteristic with this UUID, so callers must
    	// check before use.
    	BluetoothGattCharacteristic characteristic = this.gattService.getCharacteristic(uuid);

    	if(characteristic != null){
    		return new BleCharacteristic(characteristic);
    	}

    	return null;
    }

    public UUID getUuid() {
    	return this.gattService.getUuid();
    }
}
