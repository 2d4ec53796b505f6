/*
 * Callback reporting a device MAC and the return code of a password write.
 */
package cn.com.milevia.rfBleService;

public interface OnPasswordWriteListener {
	void OnPasswordWrite(byte[] mac, int retCode);
}
