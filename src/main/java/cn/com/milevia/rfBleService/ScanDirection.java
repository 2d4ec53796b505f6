/*
 * Two direction values, UP and DOWN, with no fields or behavior.
 */
package cn.com.milevia.rfBleService;

public enum ScanDirection {
	UP,
	DOWN
}
