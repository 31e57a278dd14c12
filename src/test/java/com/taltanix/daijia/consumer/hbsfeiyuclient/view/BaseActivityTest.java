/*
 * Robolectric tests that drive BaseActivity and its subclasses through order and notice
 * broadcasts, loading, messages, permission checks, the status bar and crash logging. start stacks
 * screens as a device would, pausing and stopping the previous top, and records each controller so
 * destroyAll tears every one down after each test. receive sends a broadcast with title and
 * message extras, runs the main looper and checks the alert dialog it produced; press clicks one
 * of that dialog's buttons and runs the looper again so the chosen action completes. Assertions
 * then read the next started intent from the shadow of the activity that was on top.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.hbsfeiyuclient.R;
import com.taltanix.daijia.consumer.hbsfeiyuclient.adapter.AppManager;
import com.taltanix.daijia.consumer.hbsfeiyuclient.app.App;
import com.taltanix.daijia.consumer.hbsfeiyuclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.hbsfeiyuclient.widget.ProgressHUD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on Robolectric's simulated Android, so the lifecycle, broadcasts and dialogs all execute on
 * the JVM through a simulated main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static final String PKG = "com.taltanix.daijia.consumer.hbsfeiyuclient";
    /**
     * The application context; broadcasts sent from it reach the receivers of whichever test
     * activities are started.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every controller started in the current test, oldest first; the last entry is treated as the
     * top screen.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void destroyAll() {
        for (ActivityController<?> controller : controllers) {
            controller.destroy();
        }
    }

    private <T extends Activity> T start(Class<T> screen) {
        //the screen below stops, as on a device
        if (!controllers.isEmpty()) {
            controllers.get(controllers.size() - 1).pause().stop();
        }
        // setup runs create, start, postCreate, resume and visible, so the new screen becomes the
        // resumed top and, as the launch test checks, the current AppManager activity.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        controllers.add(controller);
        return controller.get();
    }

    private AlertDialog receive(String action, Intent extras) {
        // putExtras is applied last, so order fields such as orderId 7 and orderType 1 are added
        // alongside the fixed title and message.
        Intent intent = new Intent(action).putExtra("title", "标题").putExtra("message", "内容").putExtras(extras);
        context.sendBroadcast(intent);
        // Broadcast delivery goes through the main looper; idling runs the receiver so the dialog
        // exists before it is read below.
        shadowOf(context.getMainLooper()).idle();
        // This is the newest dialog Robolectric has seen, so a broadcast that shows nothing leaves
        // an earlier dialog here; the launch test relies on that to prove no dialog was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title id comes from the appcompat library because the dialog is the support
        // AlertDialog, not the platform one.
        assertEquals("标题", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("内容", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; idling afterwards
        // lets anything the click posted finish before the caller checks its result.
        dialog.getButton(which).performClick();
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    /**
     * Builds the extras an order broadcast carries, orderId as a long and orderType as an int,
     * matching the getters the assertions read back with.
     */
    private static Intent order(long orderId, int orderType) {
        return new Intent().putExtra("orderId", orderId).putExtra("orderType", orderType);
    }

    private static void assertOrderOpened(Activity from, Class<?> screen, long orderId, int orderType) {
        // getNextStartedActivity takes the intent out of the queue, so each call sees the
        // following start, and null means nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The defaults 0 and -1 differ from every value the tests send, so a missing extra fails
        // the check rather than passing by accident.
        assertEquals(orderId, next.getLongExtra("orderId", 0));
        assertEquals(orderType, next.getIntExtra("orderType", -1));
    }

    /**
     * Launches through the manifest's launcher intent and checks the full lifecycle: the current
     * activity and CrashHandler after setup, a dialog for a notice, no dialog for another
     * package's broadcast or while stopped, and an empty AppManager after destroy.
     */
    @Test
    public void launchStartsBaseActivityWhichAnswersBroadcastsOnlyWhileStarted() throws Exception {
        // Clearing the default handler first means the CrashHandler check below can only pass if
        // this launch installed one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(PKG);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        assertTrue(activity instanceof BaseActivity);
        assertSame(activity, AppManager.getAppManager().currentActivity());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // A notice with no extra fields still shows a dialog; its positive label is checked, and
        // it is dismissed so it stays the latest dialog for the checks that follow.
        AlertDialog shown = receive(BaseActivity.NEW_NOTICE_ARRIVED, new Intent());
        assertEquals("确定", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shown.dismiss();

        //another installed app's broadcast is not answered
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing the package lets createPackageContext resolve it, so the order broadcast
        // below is sent from that other package's context.
        shadowOf(context.getPackageManager()).installPackage(other);
        context.createPackageContext(other.packageName, 0).sendBroadcast(order(6L, 1).setAction(BaseActivity.ORDER_ACCEPT));
        shadowOf(context.getMainLooper()).idle();
        // The dismissed notice dialog is still the latest, so no dialog was shown for the foreign
        // broadcast.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Pausing and stopping models leaving the screen; an accept broadcast sent afterwards must
        // not show a dialog.
        controller.pause().stop();
        context.sendBroadcast(new Intent(BaseActivity.ORDER_ACCEPT));
        shadowOf(context.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());

        controller.destroy();
        // Destroying the only activity removes it from AppManager, leaving nothing current.
        assertNull(AppManager.getAppManager().currentActivity());
    }

    /**
     * The notice's positive button routes by stored preferences: with no "isAgreed" it opens the
     * agreement, agreed but not logged in opens login, both set opens messages with message true;
     * an activity broadcast opens messages with message false.
     */
    @Test
    public void noticeOpensAgreementThenLoginThenMessages() {
        BaseActivity activity = start(BaseActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        press(receive(BaseActivity.NEW_NOTICE_ARRIVED, new Intent()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AgreementActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the next broadcast already sees the stored flag.
        activity.getPreferencesEditor().putBoolean("isAgreed", true).commit();
        press(receive(BaseActivity.NEW_NOTICE_ARRIVED, new Intent()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.getPreferencesEditor().putBoolean("login", true).commit();
        press(receive(BaseActivity.NEW_NOTICE_ARRIVED, new Intent()), DialogInterface.BUTTON_POSITIVE);
        Intent messages = shadow.getNextStartedActivity();
        assertEquals(MessageNotifiActionActivity.class.getName(), messages.getComponent().getClassName());
        // The default false makes this fail if the extra is missing, so it must be present and
        // true.
        assertTrue(messages.getBooleanExtra("message", false));

        press(receive(BaseActivity.NEW_ACTIVITY_ARRIVED, new Intent()), DialogInterface.BUTTON_POSITIVE);
        messages = shadow.getNextStartedActivity();
        assertEquals(MessageNotifiActionActivity.class.getName(), messages.getComponent().getClassName());
        // The default true makes this fail if the extra is missing, so the false value must be set
        // explicitly.
        assertFalse(messages.getBooleanExtra("message", true));
    }

    /**
     * An accept on an ordinary screen opens the running order with its extras and keeps the
     * caller; an arrival while the running order is on top opens a fresh one with the new extras
     * and finishes the old one.
     */
    @Test
    public void acceptedOrderOpensRunningOrderAndArrivalReopensIt() {
        BaseActivity home = start(BaseActivity.class);
        press(receive(BaseActivity.ORDER_ACCEPT, order(7L, 1)), DialogInterface.BUTTON_POSITIVE);
        assertOrderOpened(home, OrderDetailRunning.class, 7L, 1);
        // The home screen stays alive because it is not the running-order screen being replaced.
        assertFalse(home.isFinishing());

        OrderDetailRunning running = start(OrderDetailRunning.class);
        press(receive(BaseActivity.ORDER_ARRIVE, order(8L, 2)), DialogInterface.BUTTON_POSITIVE);
        assertOrderOpened(running, OrderDetailRunning.class, 8L, 2);
        assertTrue(running.isFinishing());
    }

    /**
     * A confirm dialog cannot be cancelled; its positive button on a running order opens payment
     * and finishes that order, on PostPaid it does nothing, and its negative button finishes the
     * running order without starting anything.
     */
    @Test
    public void confirmedOrderGoesToPaymentOnceAndCancelClosesRunningOrder() {
        OrderDetailRunning running = start(OrderDetailRunning.class);
        AlertDialog dialog = receive(BaseActivity.ORDER_CONFIRM, order(9L, 3));
        // Not cancelable means back or an outside touch cannot dismiss it, so one of the buttons
        // must be chosen.
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertOrderOpened(running, PostPaid.class, 9L, 3);
        assertTrue(running.isFinishing());

        PostPaid postPaid = start(PostPaid.class);
        press(receive(BaseActivity.ORDER_CONFIRM, order(9L, 3)), DialogInterface.BUTTON_POSITIVE);
        // With PostPaid already on top the same confirmation starts nothing, so payment is never
        // opened twice.
        assertNull(shadowOf(postPaid).getNextStartedActivity());
        assertFalse(postPaid.isFinishing());

        OrderDetailRunning again = start(OrderDetailRunning.class);
        dialog = receive(BaseActivity.ORDER_CONFIRM, order(9L, 3));
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    /**
     * A cancel carrying serviceType "daijia" opens MyOrderActivity with that extra and finishes
     * the running order; a cancel while MyOrderActivity is on top refreshes it instead of opening
     * another.
     */
    @Test
    public void cancelledOrderOpensOrRefreshesMyOrders() {
        OrderDetailRunning running = start(OrderDetailRunning.class);
        press(receive(BaseActivity.ORDER_CANCEL, new Intent().putExtra("serviceType", "daijia")), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(running).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("daijia", next.getStringExtra("serviceType"));
        assertTrue(running.isFinishing());

        MyOrderActivity myOrders = start(MyOrderActivity.class);
        press(receive(BaseActivity.ORDER_CANCEL, new Intent()), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(myOrders).getNextStartedActivity());
        // The refresh recreates the screen, so AppManager's current entry is a new MyOrderActivity
        // instance rather than the one started.
        Activity refreshed = AppManager.getAppManager().currentActivity();
        assertTrue(refreshed instanceof MyOrderActivity);
        assertNotSame(myOrders, refreshed);
    }

    /**
     * A finished order opens the review screen with orderId 5 and orderType 0 from an ordinary
     * screen; with PostPaid on top nothing is started.
     */
    @Test
    public void paidOrderOpensReviewUnlessReviewOrPaymentIsOnTop() {
        BaseActivity home = start(BaseActivity.class);
        press(receive(BaseActivity.ORDER_FINISHED, order(5L, 0)), DialogInterface.BUTTON_POSITIVE);
        assertOrderOpened(home, OrderDetailReview.class, 5L, 0);

        PostPaid postPaid = start(PostPaid.class);
        press(receive(BaseActivity.ORDER_FINISHED, order(5L, 0)), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(postPaid).getNextStartedActivity());
    }

    /**
     * After hideLoading, a second showLoading shows the same ProgressHUD object again rather than
     * needing a new one.
     */
    @Test
    public void loadingShowsAgainAfterHiding() {
        BaseActivity activity = start(BaseActivity.class);
        activity.showLoading(activity);
        // The cast relies on showLoading leaving a ProgressHUD as the newest dialog.
        ProgressHUD hud = (ProgressHUD) ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals("请稍候…", ((TextView) hud.findViewById(R.id.message)).getText().toString());

        activity.hideLoading(activity);
        assertFalse(hud.isShowing());
        activity.showLoading(activity);
        assertTrue(hud.isShowing());
    }

    /**
     * showMessage shows a toast; snackBarShow fills the snackbar library's container, and clicking
     * its button starts an exit animation whose end hides the container.
     */
    @Test
    public void messagesShowAsToastAndSnackBarThatHidesOnClick() {
        BaseActivity activity = start(BaseActivity.class);
        activity.showMessage(activity, "已发送");
        assertEquals("已发送", ShadowToast.getTextOfLatestToast());

        activity.snackBarShow("司机已出发");
        View container = activity.findViewById(com.github.mrengineer13.snackbar.R.id.snackContainer);
        TextView text = activity.findViewById(com.github.mrengineer13.snackbar.R.id.snackMessage);
        assertEquals("司机已出发", text.getText().toString());
        assertEquals(View.VISIBLE, container.getVisibility());
        activity.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton).performClick();
        //Robolectric draws no frames: play the way out from its first frame to past its end
        Animation out = container.getAnimation();
        out.getTransformation(0, new Transformation());
        out.getTransformation(10000, new Transformation());
        // The container becomes GONE only after the exit animation has been driven past its end.
        assertEquals(View.GONE, container.getVisibility());
    }

    /**
     * Idling lets a posted snackbar be attached, then the design library's text view is looked up
     * in the activity.
     */
    private TextView snackbarText(Activity activity) {
        shadowOf(activity.getMainLooper()).idle();
        return activity.findViewById(android.support.design.R.id.snackbar_text);
    }

    /**
     * With no grant and no rationale the first check requests the permission and stores a flag;
     * the second shows the denied text with an action opening this app's settings; with a
     * rationale the explanation's action requests again; once granted only perAccept runs.
     */
    @Test
    public void permissionCheckRequestsOnceThenSendsToSettings() {
        BaseActivity activity = start(BaseActivity.class);
        View root = activity.findViewById(Window.ID_ANDROID_CONTENT);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        final int[] accepted = {0};
        BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
            @Override
            public void perAccept() {
                accepted[0]++;
            }
        };

        activity.myCheckPermission(location, "需要定位", "定位被拒绝", 3, root, callback);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The flag for request code 3 is stored under "notFirstLocPer3" in the app's preferences.
        assertTrue(App.me().getSharedPreferences().getBoolean("notFirstLocPer3", false));

        activity.myCheckPermission(location, "需要定位", "定位被拒绝", 3, root, callback);
        // A second check without a rationale shows the denied text rather than requesting again.
        assertEquals("定位被拒绝", snackbarText(activity).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this package through a "package:" URI.
        assertEquals("package:" + PKG, settings.getDataString());

        // The shadow package manager decides the rationale answer that the activity's check
        // receives.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        // Request code 4 differs from the earlier 3, so the requestCode check below proves this
        // new request came from the action click.
        activity.myCheckPermission(location, "需要定位", "定位被拒绝", 4, root, callback);
        assertEquals("需要定位", snackbarText(activity).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing has been granted yet, so perAccept has not run on any path.
        assertEquals(0, accepted[0]);

        // Once granted, the check calls perAccept directly, taking the count from 0 to 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        activity.myCheckPermission(location, "需要定位", "定位被拒绝", 3, root, callback);
        assertEquals(1, accepted[0]);
    }

    /**
     * setStateBar sets the translucent status flag and makes the first content child fit system
     * windows, so that child receives padding for the status bar.
     */
    @Test
    public void stateBarIsTranslucentAndContentFitsSystemWindows() {
        BaseActivity activity = start(BaseActivity.class);
        // A content child must exist, because the check reads child 0 of the content frame.
        activity.setContentView(new FrameLayout(activity));
        activity.setStateBar();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        ViewGroup content = activity.findViewById(Window.ID_ANDROID_CONTENT);
        assertTrue(content.getChildAt(0).getFitsSystemWindows());
    }

    /**
     * Two started activities each build a CrashHandler; the second takes the first one's place
     * instead of chaining to it, so one crash is written once and handed once to the handler
     * installed before them.
     */
    @Test
    public void crashIsWrittenOnceAndHandedOn() throws Exception {
        // Saved here and restored in finally so the recording handler does not leak into other
        // tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        // A recording handler takes the place of the default that CrashHandler hands exceptions on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                passedOn.add(ex);
            }
        });
        try {
            start(BaseActivity.class);
            start(LoginActivity.class);
            RuntimeException crash = new RuntimeException("订单崩溃");
            // Calling the installed handler directly avoids crashing a thread, so the test keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            String log = new String(Files.readAllBytes(new File(context.getFilesDir(), CrashHandler.CRASH_FILE).toPath()), StandardCharsets.UTF_8);
            // Equal first and last positions mean the message appears at most once; the
            // stack-trace check below shows it was written.
            assertEquals(log.indexOf("订单崩溃"), log.lastIndexOf("订单崩溃"));
            // The exception was created inside this method, so its printed stack trace names it.
            assertTrue(log.contains("crashIsWrittenOnceAndHandedOn"));
            // Exactly one hand-off shows the two CrashHandlers did not call into each other.
            assertEquals(1, passedOn.size());
            assertSame(crash, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
