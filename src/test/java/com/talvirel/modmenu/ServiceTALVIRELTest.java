/*
 * Robolectric tests that launch the overlay service the way a device does and check it through its
 * own fields, the shadow window manager, shared preferences under "mod_menu" and the "TALVIREL"
 * log. Every test begins with start(), which StartExample reuses, then acts through clicks,
 * synthetic touches or bar changes and checks which of icon, menu and settings panel is visible.
 * Preferences outlive a service within one test, and the restore test relies on that.
 */
package com.talvirel.modmenu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.Switch;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTALVIRELTest {

    /**
     * Robolectric's application for this test; the window manager, activity manager and
     * preferences are all fetched from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the system does on a launch: the launcher runs, then the service it asked for. */
    static ServiceController<ServiceTALVIREL> start() {
        // create() runs MainActivity.onCreate, so the activity must already be finishing and its
        // one startService intent must be waiting in the application shadow's queue.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(launcher.get().isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceTALVIREL.class.getName(), started.getComponent().getClassName());
        // The service is built from that very intent; startCommand(0, 1) passes no flags and start
        // id 1 after onCreate, in the order the system uses.
        ServiceController<ServiceTALVIREL> service =
                Robolectric.buildService(ServiceTALVIREL.class, started).create().startCommand(0, 1);
        // Runs work posted to the main thread so the overlay is added and laid out before any
        // caller asserts on it.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /**
     * Views currently added through the window manager; the casts hold only under Robolectric.
     */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) wm)).getViews();
    }

    /**
     * Down time and event time are both now and meta state is 0; dispatching goes through the
     * view's touch listeners, unlike performClick.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Any visibility other than VISIBLE, GONE or INVISIBLE alike, counts as hidden.
     */
    private static void assertShown(ServiceTALVIREL s, boolean icon, boolean menu, boolean settings) {
        assertEquals(icon, s.mCollapsed.getVisibility() == View.VISIBLE);
        assertEquals(menu, s.mExpandet.getVisibility() == View.VISIBLE);
        assertEquals(settings, s.settings.getVisibility() == View.VISIBLE);
    }

    /**
     * Throws ClassCastException if the background is not a plain colour drawable.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private void setImportance(int importance) {
        // One entry for this pid with the chosen importance replaces the shadow's process list, so
        // Util.isAppBackground, which reads this process's importance, follows the value given
        // here.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo();
        me.pid = Process.myPid();
        me.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
    }

    @Test
    public void startShowsCollapsedIconInOverlayWithDefaults() {
        ServiceTALVIREL s = start().get();
        // The overlay holds exactly one view, the floating root, placed as an application overlay
        // at x 0, y 100.
        assertEquals(Collections.singletonList(s.mFloatingView), overlays());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) s.mFloatingView.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertEquals(0, lp.x);
        assertEquals(100, lp.y);
        // The icon is 60 dp: 60 px at density 1, 120 px at density 2.
        int px = Math.round(60 * app.getResources().getDisplayMetrics().density);
        assertEquals(px, s.startimage.getLayoutParams().width);
        assertNotNull(s.startimage.getDrawable());
        assertShown(s, true, false, false);
        // nothing saved yet
        assertEquals(0xFF212121, background(s.mExpandet));
        assertEquals(1f, s.startimage.getAlpha(), 0f);
        // Defaults agree with each other: 0xFF212121 has alpha 0xFF = 255 and red 0x21 = 33, the
        // alpha and red bar positions, and icon step 10 gives alpha 1.
        assertEquals(10, s.seek_icon.getProgress());
        assertEquals(255, s.seek_alpha.getProgress());
        assertEquals(33, s.seek_red.getProgress());
        // The first log line under the tag must report the start.
        assertTrue(ShadowLog.getLogsForTag("TALVIREL").get(0).msg.contains("started"));
    }

    @Test
    public void clickOrShortTapOnIconExpandsMenu() {
        ServiceTALVIREL s = start().get();
        // A plain click on the icon expands; the title row's first child carries the menu heading.
        s.startimage.performClick();
        assertShown(s, false, true, false);
        assertEquals("MOD MENU", ((android.widget.TextView) s.mTitlle.getChildAt(0)).getText().toString());

        s.minimage.performClick();
        // After minimising, a touch that moves 9 px on each axis, (20,20) to (29,11), still counts
        // as a tap and expands.
        touch(s.startimage, MotionEvent.ACTION_DOWN, 20, 20);
        touch(s.startimage, MotionEvent.ACTION_UP, 29, 11);
        assertShown(s, false, true, false);
    }

    @Test
    public void dragMovesWindowAndLongReleaseIsNoTap() {
        ServiceTALVIREL s = start().get();
        // Dragging the root: the move adds (70-20, 5-20) = (50, -15) to the start position (0,
        // 100), giving (50, 85).
        touch(s.mFloatingView, MotionEvent.ACTION_DOWN, 20, 20);
        touch(s.mFloatingView, MotionEvent.ACTION_MOVE, 70, 5);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) s.mFloatingView.getLayoutParams();
        assertEquals(50, lp.x);
        assertEquals(85, lp.y);
        // Releasing after a drag must not expand.
        touch(s.mFloatingView, MotionEvent.ACTION_UP, 70, 5);
        assertShown(s, true, false, false);
        // 10 px away is no tap
        touch(s.startimage, MotionEvent.ACTION_DOWN, 20, 20);
        // With the 9 px tap above, this puts the tap threshold between 9 and 10 px of travel on
        // one axis.
        touch(s.startimage, MotionEvent.ACTION_UP, 20, 30);
        assertShown(s, true, false, false);
    }

    @Test
    public void minimiseShowsIconAgain() {
        ServiceTALVIREL s = start().get();
        s.startimage.performClick();
        s.minimage.performClick();
        assertShown(s, true, false, false);
    }

    @Test
    public void closeStopsServiceAndRemovesOverlay() {
        ServiceController<ServiceTALVIREL> c = start();
        // The close icon makes the service stop itself; the controller's destroy then runs
        // onDestroy, which must remove the overlay view.
        c.get().closeimage.performClick();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void switchesListNativeLabelsAndReachTheCore() {
        ServiceTALVIREL s = start().get();
        // Layout of the list: title first, button panel last, one switch per label between, so 3
        // labels give 5 children.
        int n = s.patches.getChildCount();
        assertEquals(s.mTitlle, s.patches.getChildAt(0));
        assertEquals(s.mButtonPanel, s.patches.getChildAt(n - 1));
        String[] labels = {"God Mode", "Unlimited Coins", "No Cooldown"};
        assertEquals(labels.length + 2, n);
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((Switch) s.patches.getChildAt(i + 1)).getText().toString());
        }
        Switch second = (Switch) s.patches.getChildAt(2);
        // Clearing first keeps the start message out, so exactly one line per toggle is left.
        ShadowLog.clear();
        // Each change of the second switch logs its label with on or off.
        second.setChecked(true);
        second.setChecked(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TALVIREL");
        assertEquals(2, logs.size());
        assertEquals("Unlimited Coins: on", logs.get(0).msg);
        assertEquals("Unlimited Coins: off", logs.get(1).msg);
    }

    @Test
    public void settingsIconShowsPanelAndItsMinimiseReturnsToMenu() {
        ServiceTALVIREL s = start().get();
        s.startimage.performClick();
        // The settings panel replaces the menu; its own close icon returns to the menu rather than
        // to the icon.
        s.mSettinsMenu.performClick();
        assertShown(s, false, false, true);
        s.closeimage_settings.performClick();
        assertShown(s, false, true, false);
    }

    @Test
    public void opacityBarSetsIconAlphaAndSavesIt() {
        ServiceTALVIREL s = start().get();
        // Step 3 becomes alpha 3 / 10f = 0.3, shown as text and saved under two keys; the -1
        // defaults make a missing key fail.
        s.seek_icon.setProgress(3);
        assertEquals(0.3f, s.startimage.getAlpha(), 1e-6f);
        assertEquals("Opacity:0.3", s.current_opacity_icon.getText().toString());
        SharedPreferences prefs = app.getSharedPreferences("mod_menu", Context.MODE_PRIVATE);
        assertEquals(0.3f, prefs.getFloat("current_background", -1), 1e-6f);
        assertEquals(3, prefs.getInt("current_progress_icon", -1));
        // Step 0 makes the icon fully transparent.
        s.seek_icon.setProgress(0);
        assertEquals(0f, s.startimage.getAlpha(), 0f);
    }

    @Test
    public void colourBarsColourMenuAndSettings() {
        ServiceTALVIREL s = start().get();
        // The four bars make one ARGB colour applied to both menu and settings panel and saved as
        // an int; each label shows its bar's value.
        s.seek_alpha.setProgress(128);
        s.seek_red.setProgress(200);
        s.seek_green.setProgress(10);
        s.seek_blue.setProgress(250);
        int argb = Color.argb(128, 200, 10, 250);
        assertEquals(argb, background(s.mExpandet));
        assertEquals(argb, background(s.settings));
        assertEquals("Alpha:128", s.alpha_text.getText().toString());
        assertEquals("Red:200", s.red_text.getText().toString());
        assertEquals("Green:10", s.green_text.getText().toString());
        assertEquals("Blue:250", s.blue_text.getText().toString());
        assertEquals(argb, app.getSharedPreferences("mod_menu", Context.MODE_PRIVATE).getInt("background_color", 0));
    }

    @Test
    public void newStartRestoresSavedColourOpacityAndBars() {
        ServiceController<ServiceTALVIREL> first = start();
        ServiceTALVIREL s = first.get();
        s.seek_icon.setProgress(4);
        s.seek_alpha.setProgress(200);
        s.seek_red.setProgress(180);
        s.seek_green.setProgress(150);
        s.seek_blue.setProgress(120);
        // Destroying the first service leaves the preferences in place; a fresh launch must
        // reapply colour and icon alpha and move every bar back, step 4 giving alpha 0.4.
        first.destroy();

        ServiceTALVIREL again = start().get();
        assertEquals(Color.argb(200, 180, 150, 120), background(again.mExpandet));
        assertEquals(Color.argb(200, 180, 150, 120), background(again.settings));
        assertEquals(0.4f, again.startimage.getAlpha(), 1e-6f);
        assertEquals(4, again.seek_icon.getProgress());
        assertEquals(200, again.seek_alpha.getProgress());
        assertEquals(180, again.seek_red.getProgress());
        assertEquals(150, again.seek_green.getProgress());
        assertEquals(120, again.seek_blue.getProgress());
    }

    @Test
    public void siteRowCollapsesMenuAndOpensSite() {
        ServiceTALVIREL s = start().get();
        s.startimage.performClick();
        // The site row collapses to the icon and starts a VIEW intent; NEW_TASK is set because the
        // start comes from a service, not an activity.
        s.sitename_with_icon.performClick();
        assertShown(s, true, false, false);
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://modsite.example"), site.getData());
        assertTrue((site.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void overlayHidesInBackgroundAndShowsInForeground() {
        ServiceTALVIREL s = start().get();
        // Advancing the main looper clock by one second lets the repeating foreground check run; a
        // cached process hides the root as INVISIBLE, and foreground shows it again.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, s.mFloatingView.getVisibility());
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, s.mFloatingView.getVisibility());
    }

    @Test
    public void removingTaskStopsServiceAndOverlayGoes() {
        ServiceController<ServiceTALVIREL> c = start();
        // Removing the app's task, as when the user swipes it away, must also make the service
        // stop itself.
        c.get().onTaskRemoved(new Intent(app, MainActivity.class));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(overlays().isEmpty());
    }
}
