/*
 * Compares the build manufacturer case-insensitively against two makers and returns a matching
 * system tag, or the generic tag for any other maker.
 */
package cn.com.milevia.rfBleService.util;

import android.os.Build;

public class RomUtils {

	public static String getSystem() {
		if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
			return "sys_oppo";
		}
		if ("vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
			return "sys_vivo";
		}
		return "sys_other";
	}
}
