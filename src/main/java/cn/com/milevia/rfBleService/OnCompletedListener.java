/*
 * Callback receiving a device MAC, a status code and a battery value that may be null.
 */
package cn.com.milevia.rfBleService;

public interface OnCompletedListener {
	void OnCompleted(byte[] mac, int status, Integer battery);
}
