/*
 * Has the panel push an APK that is built at test time. The keypad is then expected to show its
 * updating banner, hand an .apk file to SmdtManager, launch the package's launcher activity and
 * hide the banner again. Two variants have the sender restart a fragment or send a block with a
 * bad CRC. A fourth test checks the controller version kept in the keypad settings, and that a
 * terminate broadcast kills the process only when the controller permission is held.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.smdt.SmdtManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import standin.StandInController;

/** A package pushed by the panel is downloaded, installed and launched; the controller's own messages. */
@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {
    private static final String OTHER_PACKAGE = "com.example.fwpkg";
    private final KeypadHost host = new KeypadHost();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        // installed is a static list, so it is cleared before each test; the tests read from it
        // whether anything was installed.
        SmdtManager.installed.clear();
        assertTrue("the panel's state reaches the screen", host.StartAndReachPanel());
    }

    @After
    public void stop() {
        host.Stop();
    }

    /** An APK of the other package, made by aapt from a bare manifest and padded to span two fragments. */
    private File MakePackage() throws Exception {
        // The manifest names the other package with a single activity; aapt needs it to build the
        // APK.
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + OTHER_PACKAGE + "\"><application><activity android:name=\".Main\"/></application></manifest>").getBytes());
        File assets = folder.newFolder("assets");
        // 6000 random bytes seeded with 1, so every run builds the same file; "-0 bin" stores .bin
        // files uncompressed, so the padding keeps its full size in the APK.
        byte[] padding = new byte[6000];
        new java.util.Random(1).nextBytes(padding);
        Files.write(new File(assets, "padding.bin").toPath(), padding);
        File apk = new File(folder.getRoot(), "other.apk");
        // -I points at the framework resources that aapt links against; the test needs aapt on the
        // path and that file present, and it fails if aapt exits non-zero.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    @Test
    public void downloadedPackageIsInstalledAndLaunched() throws Exception {
        // Registers the package and its launcher activity with the shadow package manager, so that
        // the launch after install can resolve it.
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = OTHER_PACKAGE;
        launcher.activityInfo.name = OTHER_PACKAGE + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(OTHER_PACKAGE), launcher);

        host.panel.Command("download " + MakePackage().getPath());
        assertTrue(host.RunUntil(() -> null != host.Find("textViewKeypadUpdatingMessage"), 20000));
        assertTrue(host.RunUntil(() -> !SmdtManager.installed.isEmpty(), 5000));
        assertTrue(SmdtManager.installed.get(0).endsWith(".apk"));
        // The started activity is read from the shadow application, and its component must belong
        // to the downloaded package.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OTHER_PACKAGE, launched.getComponent().getPackageName());
        assertTrue("the engine's install-complete hides the banner", host.RunUntil(() -> null == host.Find("textViewKeypadUpdatingMessage"), 3000));
        assertTrue(host.panel.log.contains("download sent"));
    }

    @Test
    public void fragmentThatTheSenderRestartsIsJoinedOnce() throws Exception {
        // With "restart" the sender repeats a fragment; the install is still expected, within 25 s
        // rather than the 20 s allowed before.
        host.panel.Command("download " + MakePackage().getPath() + " restart");
        assertTrue(host.RunUntil(() -> !SmdtManager.installed.isEmpty(), 25000));
        assertTrue(host.panel.log.contains("download sent"));
    }

    @Test
    public void blockWithBadCrcIsRefused() throws Exception {
        host.panel.Command("download " + MakePackage().getPath() + " badcrc");
        // The refusal is logged at fragment 1; after 4000 ms more there must be no banner and
        // nothing installed.
        assertTrue(host.RunUntil(() -> host.panel.log.stream().anyMatch(l -> l.startsWith("download refused at fragment 1")), 20000));
        host.RunFor(4000);
        assertNull(host.Find("textViewKeypadUpdatingMessage"));
        assertTrue(SmdtManager.installed.isEmpty());
    }

    @Test
    public void controllerVersionIsKeptAndItsTerminateEndsTheApp() {
        byte[] saved = new KeypadConfiguration().GetSettings(host.Top(), "KEYPAD CONFIG", "CONTROLLER VERSION");
        assertArrayEquals(StandInController.VERSION, saved);
        assertTrue(host.panel.log.contains("power up"));
        // another app, without the controller's permission, can't end it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(KeypadEngineService.CONTROLLER_PERMISSION);
        host.Top().sendBroadcast(new Intent(host.Top().getString(R.string.terminate_keypad_app)));
        host.RunFor(200);
        // ShadowProcess records the kill instead of ending the JVM, so wasKilled can be checked.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeypadEngineService.CONTROLLER_PERMISSION);
        // Once the permission is granted, Terminate from host.controller is expected to kill the
        // process.
        host.controller.Terminate();
        host.RunFor(200);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
