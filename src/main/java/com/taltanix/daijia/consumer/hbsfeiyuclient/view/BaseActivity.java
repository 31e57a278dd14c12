/*
 * Base activity that screens extend to get loading, messaging and push-dialog behaviour. onStart
 * registers seven broadcast receivers under BROADCAST_PERMISSION, and onStop unregisters the same
 * seven, so only a started screen reacts to broadcasts. Each receiver reads title and message
 * extras from the intent and shows an alert dialog. Its buttons route to agreement, login,
 * message, running-order, payment, order-list or review screens, depending on stored login flags
 * and the name that Utils.getCurrentActivityName reports. It also offers a reusable loading HUD, a
 * snackbar, a shared preferences file, a translucent status bar and a runtime permission flow.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.hbsfeiyuclient.R;
import com.taltanix.daijia.consumer.hbsfeiyuclient.adapter.AppManager;
import com.taltanix.daijia.consumer.hbsfeiyuclient.app.Api;
import com.taltanix.daijia.consumer.hbsfeiyuclient.app.App;
import com.taltanix.daijia.consumer.hbsfeiyuclient.app.Application;
import com.taltanix.daijia.consumer.hbsfeiyuclient.data.ShenBuOrder;
import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.hbsfeiyuclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.hbsfeiyuclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.hbsfeiyuclient.utils.Utils;
import com.taltanix.daijia.consumer.hbsfeiyuclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.hbsfeiyuclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Implements BaseViewInterface through showLoading, hideLoading, showMessage and finishActivity.
 * It is also the click listener for the snackbars built in snackBarShow.
 */
public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener {

    /**
     * Set in onCreate by casting Application.getContext(), so it is null until onCreate has run.
     */
    protected Application mApp;
    /**
     * Created lazily by the first showLoading and reused after that. onDestroy dismisses it if it
     * is still showing.
     */
    ProgressHUD dialog;
    /**
     * Holds only the most recent snackbar from snackBarShow, which is what onMessageClick clears
     * and hides.
     */
    SnackBar snackBar;
    String message = "";
    /**
     * The last dialog shown by the accept, arrive, confirm or pay-complete receivers. Each of
     * those dismisses it before showing a new one, so only one such order dialog is up at a time.
     * The notice, activity and cancel dialogs are never stored here, so they can pile up.
     */
    AlertDialog alertDialog;

    /**
     * Each action string is the IntentFilter action of exactly one receiver in onStart. A sender
     * must use the identical string and hold BROADCAST_PERMISSION to reach it.
     */
    public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.NEW_NOTICE_ARRIVED";
    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.NEW_ACTIVITY_ARRIVED";
    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.ORDER_ACCEPT";
    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.ORDER_ARRIVE";
    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.ORDER_CONFIRM";
    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.ORDER_CANCEL";
    public static final String ORDER_FINISHED = "com.taltanix.daijia.consumer.hbsfeiyuclient.view.activity.ORDER_FINISHED";
    //只有本应用(同签名)发送的广播才会被接收
    public static final String BROADCAST_PERMISSION = "com.taltanix.daijia.consumer.hbsfeiyuclient.permission.BROADCAST";
    //广播接收
    protected NewNoticeBroadcastReceiver newNoticeReceiver;
    protected NewActivityBroadcastReceiver newActivityReceiver;
    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
    protected OrderArriveBroadcastReceiver orderArriveReceiver;
    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    protected OrderPayCompleteReceiver orderPayCompleteReceiver;
    /**
     * Filled only by the success callback in findOne, together with the order type that chose the
     * endpoint.
     */
    private ShenBuOrder mOder;


    /**
     * Passes this activity as the click listener, so tapping the snackbar calls onMessageClick.
     * The field is overwritten on each call, so only the latest snackbar can be cleared from
     * there.
     */
    public void snackBarShow(String message) {
        snackBar = new SnackBar.Builder(this)
                .withOnClickListener(this)
                .withMessage(message)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withDuration((short) 2000)
                .show();
    }


    //设置透明状态栏
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStateBar() {
        // Once the status bar is translucent, content draws beneath it, so the first child of the
        // content frame is told to fit system windows to get its padding back. Call this after
        // setContentView; before that the frame has no child and the padding step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);// 注意有多个子View的,可以给根布局设置
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy. Subclasses overriding either method must call
        // super to keep AppManager's list accurate.
        AppManager.getAppManager().addActivity(this);

        mApp = (Application) Application.getContext();

        // The shown code keeps no reference to the created handler; its constructor receives the
        // application object.
        new CrashHandler(mApp);
    }

    @Override
    protected void onStart() {
        // Registration happens here and unregistration in onStop, so broadcasts are delivered only
        // while this screen is started. With several screens in the stack, only the visible one
        // shows the dialogs.
        super.onStart();

        //注册广播接收器(代码实现)
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        // A fresh receiver is created on each onStart, so the field always holds the instance that
        // onStop must unregister. The null scheduler makes onReceive run on the main thread, which
        // lets the receivers build dialogs directly.
        IntentFilter newNoticeFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
        registerReceiver(newNoticeReceiver, newNoticeFilter, BROADCAST_PERMISSION, null);

        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newActivityFilter = new IntentFilter(NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newActivityFilter, BROADCAST_PERMISSION, null);

        //订单接受
        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFilter = new IntentFilter(ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFilter, BROADCAST_PERMISSION, null);

        //司机到达执行
        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter orderArriveFilter = new IntentFilter(ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, orderArriveFilter, BROADCAST_PERMISSION, null);

        //订单确认广播
        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFilter = new IntentFilter(ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFilter, BROADCAST_PERMISSION, null);

        //司机取消订单
        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFilter = new IntentFilter(ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFilter, BROADCAST_PERMISSION, null);

        //支付完成
        orderPayCompleteReceiver = new OrderPayCompleteReceiver();
        IntentFilter orderPayFilter = new IntentFilter(ORDER_FINISHED);
        registerReceiver(orderPayCompleteReceiver, orderPayFilter, BROADCAST_PERMISSION, null);
    }

    //根据订单类型判断地址
    private void findOnOrder(long orderId, final int type) {
        // Maps type 0 to 3 onto one of four endpoints; any other type makes no request and shows
        // no loading. For example, type 2 uses the findByOrderId endpoint, while the others use a
        // findOne endpoint.
        if (type == 0) {
            findOne("http://service.example/api/daijia/findOne?", orderId, type);
        } else if (type == 1) {
            findOne("http://service.example/api/zhuanche/findOne?", orderId, type);
        } else if (type == 2) {
            findOne("http://service.example/api/freight/findByOrderId?", orderId, type);
        } else if (type == 3) {
            findOne("http://service.example/api/errand/v2/orders/findOne?", orderId, type);
        }
    }

    /**
     * Shows the loading HUD before the request starts, then hands a callback to Api.findOne.
     */
    private void findOne(String urlHost, long orderId, final int type) {
        showLoading(this);
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                Gson gson = new Gson();
                // Gson parses the JSON element straight into ShenBuOrder, and the result replaces
                // whatever mOder held before.
                mOder = gson.fromJson(data, ShenBuOrder.class);
                // Stores on the parsed order the type that selected the endpoint in findOnOrder.
                mOder.setType(type);
            }

            @Override
            public void doError(String message) {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = message;
            }

            @Override
            public void connErr() {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = getResources().getString(R.string.conn_error);
            }
        });
    }

    //System  data  sp
    public SharedPreferences getMyPreferences() {
        // Every screen shares the private "em" file. The notice and activity receivers read the
        // "login" and "isAgreed" keys from it.
        return getSharedPreferences("em", MODE_PRIVATE);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor() {
        // Each call returns a new editor, and nothing here commits it, so the caller must call
        // apply or commit. The lint suppression exists because that commit is left to the caller.
        return getMyPreferences().edit();
    }


    @Override
    public void showLoading(Context context) {
        // Skipped while the activity is finishing, so a dialog window is not attached to a screen
        // that is going away. The context argument is used only when the HUD is first created;
        // later calls just re-show the same HUD.
        if (!isFinishing()) {
            if (dialog == null) {
                dialog = ProgressHUD.show(context, getResources().getString(R.string.please_wait), false, true, null);
            } else {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void hideLoading(Context context) {
        // The context argument is ignored. When the activity is already finishing, nothing is
        // dismissed here, and onDestroy dismisses the HUD instead.
        if (dialog != null) {
            if (dialog.isShowing()) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void showMessage(Context context, String msg) {
        ToastUtil.showMessage(context, msg);

    }

    @Override
    public void finishActivity() {
        finish();
    }


    @Override
    public void onMessageClick(Parcelable token) {
        // The token is ignored. The null check covers a click listener invoked before any
        // snackBarShow call.
        if (snackBar != null) {
            snackBar.clear();
            snackBar.hide();
        }
    }

    @Override
    protected void onStop() {
        // Must mirror onStart exactly: each of the seven receivers registered there is
        // unregistered here, and unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered.
        super.onStop();
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
        unregisterReceiver(orderPayCompleteReceiver);
    }

    @Override
    protected void onDestroy() {
        // The HUD is dismissed before super.onDestroy so its window does not outlive the activity.
        AppManager.getAppManager().removeActivity(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    //the back button action method
    public void backAction(View view) {
        // The View parameter gives this the signature needed for android:onClick in layout XML.
        finish();
    }

    //广播接收
    class NewNoticeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The OK button checks agreement first, then login. Not agreed opens
            // AgreementActivity; agreed but logged out opens LoginActivity; agreed and logged in
            // opens MessageNotifiActionActivity with "message" set to true.
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            intent.putExtra("message", true);
                            startActivity(intent);
                        } else {
                            Intent intent_pre_login = new Intent();
                            intent_pre_login.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent_pre_login);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }


    class NewActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same routing as the notice receiver, except that MessageNotifiActionActivity gets
            // "message" set to false, which is the only difference between the two.
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            intent.putExtra("message", false);
                            startActivity(intent);
                        } else {
                            Intent intent_pre_login = new Intent();
                            intent_pre_login.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent_pre_login);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    class OrderAcceptBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes any earlier order dialog so a newer status replaces it instead of stacking on
            // top.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // Missing extras fall back to 0 for both the order id and the order type.
            final Long orderID = intent.getLongExtra("orderId", 0l);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If OrderDetailRunning is already the current screen, this activity finishes
                    // before starting a new OrderDetailRunning with the new id and type. If not, a
                    // new one is simply started on top.
                    String name = Utils.getCurrentActivityName(context);
                    if (!name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    class OrderArriveBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // Behaves exactly like the accept receiver: same extras, same defaults and same
            // routing to OrderDetailRunning.
            final Long orderId = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String name = Utils.getCurrentActivityName(context);
                    if (!name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderId);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        Intent orderAcceptIntent = new Intent();
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderId);
                        orderAcceptIntent.putExtra("orderType", type);
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }


    class OrderConfirmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final long orderId = intent.getLongExtra("orderId", 0);
            final int orderType = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Because the dialog cannot be cancelled, the user must press one of its two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens PostPaid unless it is already current, then finishes this activity
                    // when OrderDetailRunning is current. For example, on OrderDetailRunning,
                    // PostPaid starts and the running screen closes; on PostPaid, nothing starts
                    // and nothing finishes.
                    String currentActivityName = Utils.getCurrentActivityName(context);
                    if (!currentActivityName.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.PostPaid")) {
                        Intent intent = new Intent(context, PostPaid.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("orderType", orderType);
                        startActivity(intent);
                    }
                    if (currentActivityName.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });

            // Cancelling opens nothing, but still closes the running-order screen if it is
            // current.
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String name = Utils.getCurrentActivityName(context);
                    if (name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            alertDialog = builder.show();
        }
    }


    class OrderCancelBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            // serviceType is passed through unchanged as a string to MyOrderActivity. This dialog
            // is not stored in alertDialog, so later order dialogs do not dismiss it.
            final String serviceType = intent.getStringExtra("serviceType");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String name = Utils.getCurrentActivityName(context);
                    // Here the check is an instanceof test on this activity rather than the name
                    // lookup. If this screen is MyOrderActivity, its onRefresh reloads the list in
                    // place instead of starting another copy.
                    if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent cancle = new Intent(context, MyOrderActivity.class);
                        cancle.putExtra("serviceType", serviceType);
                        startActivity(cancle);
                    } else {
                        MyOrderActivity myOrderActivity = (MyOrderActivity) BaseActivity.this;
                        myOrderActivity.onRefresh();
                    }
                    // Checked after the order list is opened or refreshed, so the running-order
                    // screen closes once the list is handled.
                    if (name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }


    class OrderPayCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // The id defaults to 0 when the extra is missing and is captured by the click listener
            // below.
            Long orderId = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String name = Utils.getCurrentActivityName(context);
                    // Opens OrderDetailReview only when neither OrderDetailReview nor PostPaid is
                    // the current screen; on those two, the OK button just closes the dialog.
                    if (name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.OrderDetailReview") || name.equals("com.taltanix.daijia.consumer.hbsfeiyuclient.view.PostPaid")) {
                        return;
                    }
                    Intent orderAcceptIntent = new Intent();
                    orderAcceptIntent.setClass(BaseActivity.this, OrderDetailReview.class);
                    orderAcceptIntent.putExtra("orderId", orderId);
                    orderAcceptIntent.putExtra("orderType", type);
                    startActivity(orderAcceptIntent);
                }
            });
            alertDialog = builder.show();
        }
    }


    /**
     * perAccept is called synchronously by myCheckPermission, and only when every requested
     * permission is already granted. The outcome of a request it makes arrives through the
     * activity's permission-result callback, not through this interface.
     */
    public interface PermissionCallback {
        void perAccept();
    }


    /**
     * permission check
     *
     * @param permissions        request permissions
     * @param shouldShowStr      the rationale should be shown
     * @param deniedMesg         the refuse prompt
     * @param requestCode        the request code
     * @param rootView           the root view which is the parent view of the caller view
     * @param permissionCallback the permission callback when the permission is accepted
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr, String deniedMesg,
                                     final int requestCode, View rootView, final PermissionCallback permissionCallback) {
        //是否需要显示提示弹出框
        int[] permissionInt = new int[permissions.length];
        // The non-short-circuit & still checks every permission into permissionInt. For example,
        // with two permissions where only the first is granted, canNext ends false. An empty array
        // leaves canNext true and runs the callback.
        boolean canNext = true;
        for (int i = 0; i < permissions.length; i++) {
            permissionInt[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            canNext = canNext & (permissionInt[i] == PackageManager.PERMISSION_GRANTED);
        }

        if (canNext) {
            permissionCallback.perAccept();
        } else {
            //是否显示提示
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            Log.e("shouldShow", shouldShow + "");
            // When the rationale should be shown, a snackbar explains why, and its action button
            // requests all permissions again with the same request code.
            if (shouldShow) {
                //snackBar 提示
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                    }
                }).show();

            } else {
                // This flag lives in App.me()'s preferences, not in the "em" file. It is keyed per
                // request code, so request code 3 uses "notFirstLocPer3".
                SharedPreferences sharedPreferences = App.me().getSharedPreferences();
                SharedPreferences.Editor edit = sharedPreferences.edit();
                //是否已经显示过
                boolean notFirstShow = sharedPreferences.getBoolean("notFirstLocPer" + requestCode, false);
                // Without a rationale: if the flag is set, an earlier request has already been
                // made, so the user is pointed to system settings. Otherwise this is the first
                // ask, so the permissions are requested and the flag is stored.
                if (notFirstShow) {
                    //被拒绝了
                    Snackbar.make(rootView, deniedMesg, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 将用户引导到系统设置页面
                            PackageManager pm = getPackageManager();
                            //设置都需要package
                            String packageName = "";
                            // If the package lookup fails, packageName stays empty and the
                            // settings URI becomes just "package:".
                            try {
                                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                                packageName = pi.packageName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // This calls the framework's API 23 requestPermissions, which is why the
                    // method carries TargetApi M. The flag is written with apply, so it is saved
                    // asynchronously.
                    requestPermissions(permissions, requestCode);
                    edit.putBoolean("notFirstLocPer" + requestCode, true);
                    edit.apply();
                }

            }
        }
    }

}
