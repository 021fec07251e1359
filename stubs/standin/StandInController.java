// Stand-in for the keypad controller, the separate app on the device that starts the keypad app
// and talks to its engine by broadcast. It answers the info request with its version, sends its
// heartbeat and logs each change-ops request.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.quarirex.sonitrol.touchscreenandroidkeypad.R;

import java.util.ArrayList;
import java.util.List;

public class StandInController {
    private static final int HEARTBEAT_PERIOD_MS = 5000;
    public static final byte[] VERSION = {'0', '2', '0', '7'};
    public final List<String> opsRequests = new ArrayList<>();
    private final Context _context;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _heartbeat = new Runnable() {
        @Override
        public void run() {
            _context.sendBroadcast(new Intent(_context.getString(R.string.app_msg_heartbeat)));
            _handler.postDelayed(this, HEARTBEAT_PERIOD_MS);
        }
    };

    public StandInController(Context context) {
        _context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(_context.getString(R.string.ctl_msg_info_request));
        filter.addAction(_context.getString(R.string.ctl_msg_change_ops));
        _context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(_context.getString(R.string.ctl_msg_info_request))) {
                    Intent version = new Intent(_context.getString(R.string.action_sending_version_info));
                    version.putExtra(_context.getString(R.string.extra_version_info), VERSION);
                    _context.sendBroadcast(version);
                } else {
                    opsRequests.add(intent.getStringExtra(_context.getString(R.string.ctl_ops_type)));
                }
            }
        }, filter);
        _handler.post(_heartbeat);
    }

    /** Asks the keypad app to end, as the controller does before it replaces it. */
    public void Terminate() {
        _context.sendBroadcast(new Intent(_context.getString(R.string.terminate_keypad_app)));
    }
}
