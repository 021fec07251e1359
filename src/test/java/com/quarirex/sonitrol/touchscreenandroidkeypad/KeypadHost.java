/*
 * Stands in for Android around the app under Robolectric, on a 1024x600 dp screen with native
 * graphics so that frames are really drawn. Start creates the panel and controller and builds
 * MainActivity; activities and requestCodes then form a back stack that Pump changes as the app
 * starts services, starts activities or finishes them. RunUntil is the heartbeat: each pass moves
 * the main looper's clock by the real time elapsed, pumps, draws and then checks its condition, so
 * timers and posted tasks fire at real moments. Find, Tap, Text, EnterPin and Screen look at the
 * top activity's windows, with dialogs and popups searched first. Start must come before any other
 * call and Stop at the end; the start test reads commands from standard input.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.smdt.SmdtManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInController;
import standin.StandInPanel;

/**
 * The app's host here, as Android would be on the device: it starts the stand-in panel and
 * controller, launches MainActivity, creates the engine service when the app starts it, starts
 * and finishes activities, and runs the main looper in real time. Run as the start command, it
 * reads tap, type, back, wait, panel, controller, shot and quit from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeypadHost {
    /**
     * Created in Start and closed last in Stop.
     */
    StandInPanel panel;
    StandInController controller;
    /**
     * Null until the app starts KeypadEngineService; after that it holds the single instance Pump
     * created.
     */
    ServiceController<KeypadEngineService> service;
    /**
     * The back stack, bottom first; requestCodes has one entry per activity, the code it was
     * started with, or -1 when no result is wanted.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Intents without a component, which no activity here can take, kept so that tests can check
     * what the app asked the device to open.
     */
    final List<Intent> deviceIntents = new ArrayList<>();
    /**
     * Wall-clock time up to which the looper has been run, so each pass advances it by exactly the
     * time elapsed since.
     */
    private long lastIdle;
    /**
     * How many entries of SmdtManager.installed have already been printed, so each install is
     * reported once.
     */
    private int installsShown;
    /**
     * Reused between draws and re-created only when the screen's size changes.
     */
    private Bitmap frame;
    /**
     * The finishing activity that Pump has already paused; Stop must not pause it a second time,
     * and Pump destroys it on the next pass.
     */
    private Activity pausedToFinish;

    public void Start() throws Exception {
        // A value passed on the command line is kept; only a missing one becomes 127.0.0.1.
        System.setProperty("ppc.panel.ip", System.getProperty("ppc.panel.ip", "127.0.0.1"));
        // frames come as the clock reaches them, as on the device, not a frame ahead of it each time one is asked for
        ShadowChoreographer.setPaused(true);
        panel = new StandInPanel();
        // the controller app holds the permission that the engine asks of its senders
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KeypadEngineService.CONTROLLER_PERMISSION);
        controller = new StandInController(RuntimeEnvironment.getApplication());
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        // MainActivity is the root and has no request code, so it never receives a result.
        requestCodes.add(-1);
        lastIdle = System.currentTimeMillis();
        // Pumping at once takes up any service or activity that MainActivity started while it was
        // set up.
        Pump();
    }

    /** Starts, then waits until the screen shows the panel's state. */
    public boolean StartAndReachPanel() throws Exception {
        Start();
        // Gives the app up to 15 s to reach the panel and show its state.
        return RunUntil(() -> "Disarmed".equals(Text("toggleArmText")), 15000);
    }

    public void Stop() {
        while (!activities.isEmpty()) {
            // Activities are popped from the top, so each is destroyed before the one beneath it.
            ActivityController<? extends Activity> activity = activities.remove(activities.size() - 1);
            if (activity.get() != pausedToFinish) {
                activity.pause();
            }
            activity.stop().destroy();
        }
        if (null != service) {
            service.destroy();
        }
        // The panel closes only after the app and its service are gone.
        panel.Close();
    }

    public Activity Top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Does what Android does with the services and activities that the app started or finished. */
    void Pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Each new entry in the installed list is printed once, as the device reporting an
        // install.
        while (installsShown < SmdtManager.installed.size()) {
            System.out.println("the device installs " + SmdtManager.installed.get(installsShown++));
        }
        Intent started;
        // Drains every service start. Only the first start of KeypadEngineService creates the
        // service, and other intents are dropped. The service is also listed as running with the
        // ActivityManager, so app code that asks which services run finds it.
        while (null != (started = shadowOf(app).getNextStartedService())) {
            if (null == service && started.getComponent().getClassName().equals(KeypadEngineService.class.getName())) {
                service = Robolectric.buildService(KeypadEngineService.class, started).create();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, KeypadEngineService.class);
                shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
            }
        }
        ShadowActivity top = shadowOf(Top());
        // One change per pass: a newly started activity takes priority over a finishing top, and
        // the other is handled by the next RunUntil pass.
        ShadowActivity.IntentForResult forResult = top.getNextStartedActivityForResult();
        if (null != forResult) {
            Start(forResult.intent, forResult.requestCode);
        } else if (Top().isFinishing() && activities.size() > 1) {
            if (pausedToFinish != Top()) {
                // as on the device, the activity below resumes in a later pass, after what the finishing one's onPause posted
                activities.get(activities.size() - 1).pause();
                pausedToFinish = Top();
                return;
            }
            int resultCode = top.getResultCode();
            Intent resultData = top.getResultIntent();
            // A result is delivered only for a non-negative request code; a plain startActivity
            // records -1, so its caller gets none.
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            Intent request = Top().getIntent();
            activities.remove(activities.size() - 1).stop().destroy();
            if (requestCode >= 0) {
                shadowOf(Top()).receiveResult(request, resultCode, resultData);
            }
            // Restart, start and resume, the order Android uses to bring a stopped activity back.
            activities.get(activities.size() - 1).restart().start().resume();
        }
    }

    private void Start(Intent intent, int requestCode) {
        // An intent without a component is not launched; it is printed and recorded in
        // deviceIntents.
        if (null == intent.getComponent()) {
            System.out.println("the device opens " + intent.getAction());
            deviceIntents.add(intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        // With CLEAR_TOP, the lowest activity of that class is searched for. Every activity above
        // it is destroyed and its request code dropped, and it gets the new intent and resumes.
        // For example, with the stack Main, A, B and a CLEAR_TOP to Main, B and then A are
        // destroyed and Main resumes. Without a match, a new activity is started as usual.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < activities.size(); i++) {
                if (activities.get(i).get().getClass().getName().equals(name)) {
                    while (activities.size() > i + 1) {
                        activities.remove(activities.size() - 1).pause().stop().destroy();
                        requestCodes.remove(requestCodes.size() - 1);
                    }
                    activities.get(i).newIntent(intent).restart().start().resume();
                    return;
                }
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
            // The activity below is paused and stopped before the new one is set up, as when a
            // full-screen activity covers it.
            activities.get(activities.size() - 1).pause().stop();
            activities.add(Robolectric.buildActivity(activityClass, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            // An unknown class is only reported; the stack stays as it is.
            System.out.println("cannot start " + name);
        }
    }

    /** Runs the main looper for the given real time, moving Robolectric's clock with the real one. */
    public void RunFor(long ms) {
        RunUntil(() -> false, ms);
    }

    public boolean RunUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked at least once, even with a timeout of 0, and each pass sleeps
        // 10 ms, so RunFor(500) makes about 50 passes. Returns false when time runs out or the
        // thread is interrupted.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            // idleFor runs whatever is due within that span, so postDelayed tasks and timers fire
            // at real-time moments.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastIdle));
            lastIdle = now;
            Pump();
            Draw();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The windows on the screen: the top activity's, then each showing dialog's, then each showing popup's. */
    List<View> Windows() {
        List<View> windows = new ArrayList<>();
        windows.add(Top().getWindow().getDecorView());
        // Only DialogFragments whose dialog is showing add a window.
        if (Top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) Top()).getSupportFragmentManager().getFragments()) {
                Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (null != dialog && dialog.isShowing()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
        }
        // Only attached views whose type lies in the sub-window range are added, in the window
        // manager's order.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(Top().getWindowManager())).getViews()) {
            // a spinner's drop-down list is a popup window, a sub-window of the one it drops from
            int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
            if (v.isAttachedToWindow() && type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                windows.add(v);
            }
        }
        return windows;
    }

    /** A visible view by its id name, its text or its tag, the last window first. */
    public View Find(String key) {
        // Windows are searched from the last one, the topmost, down. In each, an id name is tried
        // first, then a clickable button's text, then any text, then a tag, and text matches
        // ignore case. So "bypassButton" resolves as an id, while a label such as the Back string
        // is found by its text.
        List<View> windows = Windows();
        Collections.reverse(windows);
        for (View window : windows) {
            // The identifier is 0 when no id of that name exists, and the id step is then skipped.
            int id = Top().getResources().getIdentifier(key, "id", Top().getPackageName());
            View v = id != 0 ? window.findViewById(id) : null;
            if (null != v && v.isShown()) {
                return v;
            }
            v = FindText(window, key, true);
            if (null == v) {
                v = FindText(window, key, false);
            }
            if (null == v) {
                v = window.findViewWithTag(key);
            }
            if (null != v && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** A view with that text: clickable buttons only, or any. */
    private View FindText(View v, String text, boolean buttonsOnly) {
        // A hidden view and everything under it are skipped, and the search is depth-first in
        // child order.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && (!buttonsOnly || v instanceof Button && v.isClickable())
                && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = FindText(((ViewGroup) v).getChildAt(i), text, buttonsOnly);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger on the view's middle: the touch goes to what lies on top there. */
    public boolean Tap(String key) {
        View v = Find(key);
        // Nothing is touched when no visible view matches, and the caller gets false.
        if (null == v) {
            return false;
        }
        Touch(v, v.getWidth() / 2f);
        return true;
    }

    private void Touch(View v, float x) {
        // a view that just appeared is touched where its first frame puts it
        RunUntil(v::isLaidOut, 1000);
        // scrolled into sight first, as a user does
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        // Window coordinates match the root view, which is where the events are dispatched.
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up share the same time at the same point; x is an offset from the view's left
        // edge, while y is always its vertical middle.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + v.getHeight() / 2f, 0);
            v.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the app react to the tap before the caller goes on.
        RunFor(100);
    }

    /** Moves a seek bar to the progress as a finger does: a touch at that place on the bar. */
    public void Slide(SeekBar bar, int progress) {
        // For example, a 300 px bar with 10 px padding on each side leaves 280; with min 0 and max
        // 100, progress 25 touches at 10 + 280*25/100 = 80.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        Touch(bar, bar.getPaddingLeft() + width * (progress - bar.getMin()) / (float) (bar.getMax() - bar.getMin()));
    }

    /** The text of a visible view, or null. */
    public String Text(String key) {
        View v = Find(key);
        // Null both when no view matches and when the match is not a TextView.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Types a PIN on the number pad and presses Enter. */
    public void EnterPin(String pin) {
        for (char c : pin.toCharArray()) {
            // Digit keys are found by their id names numberpadKey_0 to numberpadKey_9.
            Tap("numberpadKey_" + c);
        }
        Tap("numberpadKeyEnter");
    }

    /** The messages of the message boxes on the screen. */
    public List<String> Messages() {
        List<String> messages = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) Top()).getSupportFragmentManager().getFragments()) {
            // Only boxes on the top activity that are visible count.
            if (f instanceof ModalMessageBox && f.isVisible()) {
                messages.add(((ModalMessageBox) f).get_dialog_Message());
            }
        }
        return messages;
    }

    public boolean WaitForMessage(int stringId, long timeoutMs) {
        // Compares the message with the string resource as the top activity resolves it.
        return RunUntil(() -> Messages().contains(Top().getString(stringId)), timeoutMs);
    }

    /** What the screen shows: the activity, then each visible view of it and its dialogs. */
    public String Screen() {
        StringBuilder sb = new StringBuilder("== " + Top().getClass().getSimpleName() + "\n");
        for (View window : Windows()) {
            Describe(window, sb);
        }
        return sb.toString();
    }

    private void Describe(View v, StringBuilder sb) {
        // A view that is GONE or INVISIBLE is left out together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // Framework and generated ids have no entry name here, and such a lookup throws.
            id = v.getId() != View.NO_ID ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (Exception e) {
            // a framework or generated id
        }
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView tv = (TextView) v;
            // as drawn: capitals on buttons, dots for a PIN
            CharSequence shown = null == tv.getTransformationMethod() ? tv.getText() : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
            line.append(" \"").append(shown.toString()).append('"');
        }
        if (v instanceof CompoundButton) {
            line.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        }
        if (v instanceof SeekBar) {
            line.append(" progress=").append(((SeekBar) v).getProgress());
        }
        if (v instanceof ImageView && null != ((ImageView) v).getDrawable()) {
            line.append(" image=").append(ResourceName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
        }
        // a background that the app set from its own drawables
        int background = null == v.getBackground() ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
        // Only backgrounds from the app's own drawables are listed, so framework backgrounds add
        // no noise.
        if (background > 0 && v.getResources().getResourceTypeName(background).equals("drawable")
                && v.getResources().getResourcePackageName(background).equals(v.getContext().getPackageName())) {
            line.append(" background=").append(ResourceName(background));
        }
        // Each line is two spaces, the id name or "-", the class name, then its details and "
        // disabled". Ids starting with "action_" and the "content" id are printed only when they
        // have details.
        if ((!id.isEmpty() && !id.startsWith("action_") && !id.equals("content")) || line.length() > 0) {
            sb.append("  ").append(id.isEmpty() ? "-" : id).append(' ').append(v.getClass().getSimpleName())
                    .append(line).append(v.isEnabled() ? "" : " disabled").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Describe(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private String ResourceName(int resId) {
        try {
            return Top().getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            // "?" stands for an id without a resource name.
            return "?";
        }
    }

    /** Draws the screen's windows as the device's frames do, so that scrolls and animations move on. */
    Bitmap Draw() {
        View root = Top().getWindow().getDecorView();
        // The bitmap is re-created only when the root's size changes; Math.max(1, ...) is needed
        // because createBitmap rejects a width or height of 0, as before the first layout.
        if (null == frame || frame.getWidth() != Math.max(1, root.getWidth()) || frame.getHeight() != Math.max(1, root.getHeight())) {
            frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        Canvas canvas = new Canvas(frame);
        for (View window : Windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            // Popups are drawn at their window position. Dialogs are centred on the root, so a
            // 600x400 dialog on a 1024x600 root moves by (212, 100). The activity's own window is
            // drawn at the origin.
            if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW) {
                canvas.translate(params.x, params.y);
            } else if (window != root) {
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            canvas.restore();
        }
        return frame;
    }

    public void Shot(String file) throws Exception {
        Bitmap bitmap = Draw();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG the quality argument has no effect, since the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The start command: reads one command a line from standard input. */
    @Test
    public void start() throws Exception {
        Start();
        System.out.println(Screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input or the line "quit" ends the session, and Stop then runs in either case.
        while (null != (line = in.readLine()) && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String reply;
            try {
                reply = Do(line.trim());
            } catch (Exception e) {
                reply = "cannot do that: " + e;
            }
            // Gives the command's effects 100 ms to show before the screen is printed.
            RunFor(100);
            if (!reply.isEmpty()) {
                System.out.println(reply);
            }
            // When the app has killed its own process, nothing more is printed or pumped and the
            // session stops.
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("the app's process has ended");
                break;
            }
            System.out.println(Screen());
        }
        Stop();
    }

    private String Do(String line) throws Exception {
        // The line splits into at most three words, and rest is everything after the command.
        // "panel violate 1" gives the rest "violate 1", and "type pinText 1234" gives the id
        // pinText and the text 1234.
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap":
                return Tap(rest) ? "" : "no such view: " + rest;
            case "type": {
                View v = Find(w[1]);
                // A seek bar is moved by a touch at the place for that progress; any other view
                // has its text set directly, without key events, and a missing third word sets
                // empty text.
                if (v instanceof SeekBar) {
                    Slide((SeekBar) v, Integer.parseInt(w[2]));
                } else {
                    ((TextView) v).setText(w.length > 2 ? w[2] : "");
                }
                return "";
            }
            case "back":
                Top().onBackPressed();
                return "";
            case "wait":
                // Seconds may be fractional, so "wait 1.5" runs for 1500 ms.
                RunFor((long) (Double.parseDouble(w[1]) * 1000));
                return "";
            case "panel":
                return panel.Command(rest.isEmpty() ? "help" : rest);
            case "controller":
                if (rest.equals("terminate")) {
                    controller.Terminate();
                    return "terminate sent";
                }
                // Anything other than terminate prints the controller's recorded requests, one to
                // a line.
                return String.join("\n", controller.opsRequests);
            case "shot":
                Shot(w[1]);
                return "wrote " + w[1];
            default:
                // An unknown word prints this list of commands.
                return "commands: tap <id, text or tag>, type <id> <text or progress>, back, wait <s>, panel <command>, "
                        + "controller terminate|log, shot <file.png>, quit";
        }
    }
}
