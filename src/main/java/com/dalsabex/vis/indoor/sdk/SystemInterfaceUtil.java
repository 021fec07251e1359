/*
 * Wraps two system-level actions as stateless static calls. One installs an APK without user
 * prompts by reaching the hidden PackageManager.installPackage method through reflection. The
 * other turns on USB debugging by writing the USB configuration system property. Neither reports
 * success: the install prints any failure and returns, and the property write returns nothing.
 */
package com.dalsabex.vis.indoor.sdk;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.io.File;
import java.lang.reflect.Method;

public class SystemInterfaceUtil {

    /**
     * Install flags are ORed together below, giving 0x00000042.
     */
    public static final int INSTALL_REPLACE_EXISTING = 0x00000002;
    public static final int INSTALL_ALL_USERS = 0x00000040;
    public static final int APP_INSTALLED = 2;

    /**
     * 通过Java 反射机制调用Android系统API隐藏的接口，静默安装APP
     * @param context
     * @param apkPath  apk路径
     */
    public static void installSilentWithReflection(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // With no package manager there is nothing to call, so the install silently does nothing.
        if (pm == null) {
            return;
        }

        // These types must match the hidden method's signature exactly, or getMethod throws and
        // the catch below handles it.
        Class<?>[] parameterTypes = {Uri.class, IPackageInstallObserver.class, int.class, String.class};
        Uri uri = Uri.fromFile(new File( apkPath ));
        try {
            Method method = pm.getClass().getMethod("installPackage", parameterTypes);
            // The observer ignores its result, so the caller learns nothing about success. The
            // install replaces the app if it is already installed.
            method.invoke(pm, uri, new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int status) throws RemoteException {
                }
            }, INSTALL_REPLACE_EXISTING | INSTALL_ALL_USERS, null);
        } catch (Exception e) {
            // Any failure, such as a missing method or an exception inside the call, is only
            // printed.
            e.printStackTrace();
        }
    }

    public static void openAdbService() {
        String usbConfig = "persist.sys.usb.config";
        // Replaces the whole property value, so adb becomes the only USB function listed.
        SystemProperties.set(usbConfig, "adb");
    }
}
