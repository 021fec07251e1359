/*
 * Installs an APK described by an InstallationDescriptor and, unless it is this app's own package,
 * launches it and reports the outcome. InstallPackageAndLaunch runs a silent install through
 * SmdtManager on the calling thread, then LaunchTask starts the package's launcher activity. The
 * result is broadcast on the local "ACTION KEYPAD ENGINE" action as a boolean extra keyed by a
 * success or failure message. The nested task class follows the same install, launch and broadcast
 * sequence, but installs with "pm install -r" off the main thread.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class InstallationUtils {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created eagerly when the class loads; the private constructor keeps this the single
     * instance.
     */
    private static final InstallationUtils ourInstance = new InstallationUtils();

    public static InstallationUtils getInstance() {
        return ourInstance;
    }

    private InstallationUtils() {
    }

    public boolean InstallPackageAndLaunch(InstallationDescriptor descriptor, Context context)
    {
        boolean retValue = false;

        File pkgFile = descriptor.get_apkFile();
        // A file that does not exist is logged and the method returns false.
        if (pkgFile != null && pkgFile.exists()) {
            // Reinstalling this app's own package is not followed by a launch or a broadcast, and
            // a failure here returns false straight away.
            if( context.getPackageName().equals(descriptor.get_packageName()))
            {
                // If Installing a new keypad app, don't try to open it after installation
                try {
                    SmdtManager.create(context).smdtSilentInstall(pkgFile.toString(), context);
                }

                catch(Exception ex) {

                    Log.e(TAG, "InstallPackageAndLaunch: Installation failed!"+ ex.toString());
                    ex.printStackTrace();
                    return( retValue);
                }
            }
            else {

                // The failure key is the default and is replaced only when both the install and
                // the launch succeed.
                String message = "MSG PKG INSTALLATION FAILED";

                try {

                    SmdtManager.create(context).smdtSilentInstall(pkgFile.toString(), context);

                    if (LaunchTask(context, descriptor.get_packageName())) {
                        // Send a message to the activity
                        message = "MSG PKG INSTALLATION SUCCEEDED";
                    } else {
                        Log.e(TAG, "InstallPackageAndLaunch: Package Manager could not find a startable package!");
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "InstallPackageAndLaunch: " + String.format("smdtSilentInstall(%s) FAILED", pkgFile.toString()));
                }

                // Send Message to Keypad Engine
                Intent intent = new Intent("ACTION KEYPAD ENGINE");
                intent.putExtra(message, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }

            // For any other package the result is true even when installation or launch failed;
            // that outcome reaches listeners only through the broadcast.
            retValue = true;

        } else {

            Log.e(TAG, "InstallPackageAndLaunch: File " + pkgFile.toString() + " does not exist!");
        }

        return( retValue);
    }

    private boolean LaunchTask(Context context, String packageName)
    {
        boolean retValue = false;

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, in which case nothing starts and the result is false.
        Intent i = context.getPackageManager().getLaunchIntentForPackage( packageName);
        if( i != null)
        {
            Log.i(TAG, String.format("Attempting to start package %s", packageName));
            context.startActivity(i);
            Log.i(TAG, "Package started");
            retValue = true;
        }
        return(retValue);
    }

    // Installs a package through "pm install" and launches it afterwards
    private class InstallAndLaunchTask extends AsyncTask<InstallationDescriptor, String, Integer> {

        // Data Members
        private String _packageName;
        /**
         * Shadows the outer TAG, so messages from this task carry the nested class name.
         */
        private final String TAG = this.getClass().getSimpleName();
        private Context _context;

        public InstallAndLaunchTask(Context context) {
            _context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(InstallationDescriptor... params) {
            // Stays -1 when no descriptor is passed or any step throws; 0 means only that waitFor
            // returned, since the process exit code is not read.
            Integer RetValue = -1;
            try {
                if (params.length > 0)  {
                    File pkgFile = params[0].get_apkFile();
                    _packageName = params[0].get_packageName();
                    String installCmd = "pm install -r " + pkgFile.toString();
                    // Progress strings go to onProgressUpdate, which does nothing beyond the base
                    // call, so they are not shown or logged.
                    publishProgress(new String[]{TAG + " doInBackground: " + String.format("Set install cmd to: '%s'", installCmd)});
                    java.lang.Process process = Runtime.getRuntime().exec(installCmd);
                    publishProgress(new String[]{TAG + " doInBackground: Launched process to execute install command. Waiting for completion..."});
                    // waitFor blocks this background thread until the install process ends.
                    process.waitFor();
                    publishProgress(new String[]{"doInBackground: Install command has finished"});
                    RetValue = 0;
                }
            } catch (Exception ex) {
                publishProgress( new String[]{TAG + " doInBackground: Installation failed!"});
                ex.printStackTrace();
            }

            return RetValue;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            String message = "MSG PKG INSTALLATION FAILED";

            if (0 == result) {
                // Calls the outer instance's LaunchTask, which this non-static inner class can
                // reach.
                if( LaunchTask(_context, _packageName)) {
                    // Send a message to the activity
                    message = "MSG PKG INSTALLATION SUCCEEDED";
                } else {
                    Log.e(TAG, "onPostExecute: Package Manager could not find a startable package!");
                }
            } else {
                Log.e(TAG, "onPostExecute: Installation process returned a non-zero value: "+result);
            }

            // Send Message to Keypad Engine
            Intent intent = new Intent("ACTION KEYPAD ENGINE");
            intent.putExtra( message, true);
            LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
        }
    }

}
