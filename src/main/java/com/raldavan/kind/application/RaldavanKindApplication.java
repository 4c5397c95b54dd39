/*
 * Runs application-wide startup: on process creation it records the context, package name, debug
 * flag and screen metrics into static fields of AppHelper, draws a fresh random session id,
 * configures analytics, and registers push handlers. An incoming push notification is saved to the
 * message database and raises FusionField's new-message flags before it is built, so other screens
 * can show a badge by reading those flags. Screen metrics are read once here. getScreenHeight also
 * stores the display density as a side effect, so it must run before anything reads
 * AppHelper.mDisplay.
 */
package com.raldavan.kind.application;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raldavan.base.BaseApplication;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDPMessageUtil;
import com.raldavan.kind.model.MessageModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DateTimeUtil;
import com.raldavan.util.Debug;
import com.raldavan.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Field;
import java.util.Random;

public final class RaldavanKindApplication extends BaseApplication {
    /**
     * Created in onCreate, where both the message handler and the click handler are attached to
     * it.
     */
    private PushAgent mPushAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.appContext = getApplicationContext();
        AppHelper.appPackageName = getPackageName();
        // The package's debug flag also sets the push agent's debug mode just below.
        DEBUG = AppHelper.isApkDebugable(AppHelper.appContext);
        // getScreenHeight also writes the density into AppHelper.mDisplay, so this call must stay
        // ahead of any reader of that field.
        AppHelper.setmScreenHeight(getScreenHeight());
        AppHelper.setmScreenWidth(getScreenWidth());
        AppHelper.setmStatusHeight(getStatusBarHeight());
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(DEBUG);

        // A new id is drawn on every process start, so a session id never carries over an app
        // restart.
        long sessionId = new Random().nextLong();

        if (PreferenceUtils.isContainKey("sessionid")) {
            PreferenceUtils.removeKey("sessionid");
        }
        // The preference keeps the signed value while FusionField holds its absolute value, so the
        // two can differ in sign: -42 is stored as "-42" but exposed as "42". Math.abs of
        // Long.MIN_VALUE stays negative.
        PreferenceUtils.commitString("sessionid", String.valueOf(sessionId));
        //更新session id
        FusionField.sessionId = String.valueOf(Math.abs(sessionId));

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);//禁止默认的页面统计方式
        MobclickAgent.updateOnlineConfig(this);

        PreferenceUtils.init(this);
        Debug.print("RaldavanApplication,[onCreate],启动app ok");

        // Handles pushed payloads: a custom message becomes a toast, and a normal notification is
        // logged to the local database before it is displayed.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // Posted to the main looper so the click tracking and the toast run on the UI
                // thread, whatever thread calls this method.
                new Handler(getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);

                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {

                // Each pushed message is stored as unread (status 0) with the current time before
                // the notification is built, so the message list has it even if the user never
                // taps the notification.
                MessageModel item = new MessageModel();
                item.context = msg.text;
                item.title = msg.title;
                item.status = 0;
                item.datetime = DateTimeUtil.getStringDate();
                RaldavanDPMessageUtil.getInstance().DBInsertMessage(item);
                FusionField.setNewMessageFlag(true);            //有新消息
                FusionField.setMessageMain(true);

                Notification notification;
                // builder_id 1 selects the app's own notification layout with title, text and both
                // icons. Any other id falls back to the SDK's default notification.
                switch (msg.builder_id) {
                    case 1:
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon, getSmallIconId(context, msg));
                        builder.setContent(myNotificationView);
                        notification = builder.build();
                        notification.contentView = myNotificationView;
                        break;
                    default:

                        notification = super.getNotification(context, msg);
                        break;
                }
                return notification;
            }
        };
        mPushAgent.setMessageHandler(messageHandler);
        // Launch, URL and activity clicks delegate to the SDK defaults and then only log. A custom
        // action does not call super and shows the message's custom text as a toast.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                Debug.print(" launchApp ");
            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                super.openUrl(context, msg);
                Debug.print(" openUrl ");
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
                Debug.print(" openActivity ");
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                Debug.print(" dealWithCustomAction ");
            }
        };
        //使用自定义的NotificationHandler，来结合友盟统计处理消息通知
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 获取屏幕高度
     */
    public int getScreenHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Side effect: this caches the density for other code, and getScreenWidth does not do the
        // same.
        AppHelper.mDisplay = dm.density;
        return dm.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            // Reads the platform's internal status_bar_height resource id by reflection. The field
            // is static, so the created instance only serves as the argument to Field.get.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
            result = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        }
        return result;
    }
}
