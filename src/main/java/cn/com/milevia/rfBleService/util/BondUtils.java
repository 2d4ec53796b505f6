package cn.com.milevia.rfBleService.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BondUtils {

	// BluetoothDevice.removeBond() is hidden, so it is called through reflection.
	public static boolean removeBond(Class<BluetoothDevice> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(btDevice);
	}
}
