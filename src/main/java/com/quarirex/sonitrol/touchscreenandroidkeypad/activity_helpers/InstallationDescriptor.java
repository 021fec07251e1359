/*
 * Describes an APK file to install together with its download type. The constructor asks the
 * PackageManager to parse the archive and keeps the package name it reports, so a descriptor only
 * exists for a file that parses as a package. toString labels the file by download type, and
 * GetKeyID gives the constant key for passing the descriptor as an intent extra.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.FirmwareDownloadBlock;

import java.io.File;

public class InstallationDescriptor implements KeyProviderForExtras {

    public static final String MSG_INSTALL_PACKAGE = "MSG INSTALL PACKET";

    File _apkFile;
    String _packageName;
    int _downloadType;

    public InstallationDescriptor(File apkFile,
                                  int downloadType,
                                  Context context)
    {
        _apkFile = apkFile;
        _downloadType = downloadType;

        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(),0);
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK, and
        // construction then fails with IllegalArgumentException instead of leaving the package
        // name null.
        if (packageInfo == null)
        {
            throw new IllegalArgumentException(String.format("Could not find a package name in file %s", apkFile.toString()));
        }
        _packageName = packageInfo.packageName;
    }

    public File get_apkFile() {
        return _apkFile;
    }

    public String get_packageName() { return _packageName; }

    @Override
    public String toString()
    {
        String retValue="";
        if( FirmwareDownloadBlock.PROCESSOR_NUM_APK_APPLICATION == _downloadType)
        {
            retValue = "Keypad App";
        }
        else if( FirmwareDownloadBlock.PROCESSOR_NUM_APK_CONTROLLER == _downloadType)
        {
            retValue = "Keypad Controller";
        }

        // A known type gives, for example, "Keypad App:" followed by the file path; any other type
        // falls back to its number, as in "5:" plus the path.
        if( 0 == retValue.length())
        {
            retValue = String.format("%d:%s", _downloadType, _apkFile.toString());
        }
        else
        {
            retValue = String.format("%s:%s", retValue, _apkFile.toString());
        }

        return( retValue);
    }

    @Override
    public String GetKeyID() { return MSG_INSTALL_PACKAGE;}

}
