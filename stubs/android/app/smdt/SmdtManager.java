// Stand-in for the device vendor's framework class android.app.smdt.SmdtManager, which only the
// keypad's own board ships. It records the package path that it is asked to install and
// installs nothing.
package android.app.smdt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SmdtManager {
    public static final List<String> installed = new ArrayList<>();

    public static SmdtManager create(Context context) {
        return new SmdtManager();
    }

    public void smdtSilentInstall(String apkPath, Context context) {
        installed.add(apkPath);
    }
}
