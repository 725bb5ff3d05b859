/*
 * Holds one lazily created helper instance and a static check of whether a runtime permission is
 * granted to the SDK's context.
 */
package com.zendalia.ssp.base.core.render;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zendalia.ssp.base.util.SdkUtil;

/**
 * 检查Android 6.0动态权限申请情况
 *
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class PermissionHelper {

	private static PermissionHelper instance = null;

	private PermissionHelper() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PermissionHelper getInstance() {
		if (null == instance) {
			instance = new PermissionHelper();
			return instance;
		}
		return instance;
	}

	/**
	 * 检查某权限是否被赋予，Android 6.0 以下视为已赋予
	 * 
	 * @param permission
	 *            动态申请的权限: "android.permission.READ_PHONE_STATE"...
	 * @return true: 权限被赋予，false: 没有被赋予
	 */
	public final static boolean checkPermission(String permission) {
		// checkSelfPermission is consulted only from API 23 on, using the context taken from
		// SdkUtil.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (SdkUtil.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

}
