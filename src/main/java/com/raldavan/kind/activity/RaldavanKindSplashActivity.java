/*
 * Runs the splash screen's startup sequence. It first asks the server for initial settings, and on
 * any status other than 200 it opens the main activity. On a 200 reply it sends a device
 * description to the business server's init endpoint, and that reply decides the next screen. It
 * then reads stored log records from the local database, writes them to the file at
 * Constants.LOG_SAVE_PATH and uploads it through the handler. After the upload the file is
 * removed, and the database records are cleared only on code 1.
 */
package com.raldavan.kind.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.raldavan.base.BaseActivity;
import com.raldavan.business.IRaldavanBusinessInterface;
import com.raldavan.business.RaldavanHttpUtil;
import com.raldavan.kind.config.AppHelper;
import com.raldavan.kind.config.Constants;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.IDBCallBackInterface;
import com.raldavan.kind.db.RaldavanDPLogUtil;
import com.raldavan.kind.model.DeviceModel;
import com.raldavan.kind.model.InitModel;
import com.raldavan.kind.model.LogModel;
import com.raldavan.kind84_15.R;
import com.raldavan.util.DateTimeUtil;
import com.raldavan.util.Debug;
import com.raldavan.util.FileTools;
import com.raldavan.util.LogUtil;
import com.raldavan.util.PreferenceUtils;
import com.raldavan.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash
 * [引导页面]
 *
 */
public final class RaldavanKindSplashActivity extends BaseActivity implements IRaldavanBusinessInterface.IHttpInitCallback,
        IDBCallBackInterface.IDBLogCallback, IRaldavanBusinessInterface.IHttpCallback,
        IRaldavanBusinessInterface.IHttpInitServerCallback {

    /**
     * Used both as the debug print prefix and as the page name reported to MobclickAgent.
     */
    public static final String TAG = RaldavanKindSplashActivity.class.getName();
    // 跳转前的延迟（毫秒）
    private static final long TIME_DELAY = 10L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();
        // initDatas starts the network chain, so it runs after the layout is set.
        initDatas();
    }

    /**
     * Left empty: the welcome layout has nothing to bind.
     */
    @Override
    public void initViews() {

    }

    @Override
    public void initDatas() {
        Debug.print(TAG + ",initDatas");
        // The callback is registered before the request so the reply can reach
        // onHttpInitServerCallback.
        RaldavanHttpUtil.getInstance().setIHttpInitServerCallback(this);
        // Marks the start time whose span is printed as "time 1" in onHttpInitServerCallback.
        DateTimeUtil.setCurrentTime();
        RaldavanHttpUtil.getInstance().doGetInitFromServer();
    }

    public void initParams() {
        Debug.print(TAG + ",initParams");
        // Final so the posted Runnable can read it. The fields are filled at once on the calling
        // thread, while the JSON is built later when the Handler runs the Runnable.
        final DeviceModel deviceModel = new DeviceModel();
        // 机器码
        deviceModel.machinecode = AppHelper.getMachineCode(this);
        // 客户端平台
        deviceModel.clientplatform = AppHelper.getClientPlatform(this);
        // 应用编号
        deviceModel.apptypeid = AppHelper.getAppTypeId();
        // 应用内部版本号
        deviceModel.appversion = AppHelper.getVersionCode();
        // 应用包名
        deviceModel.bundleid = AppHelper.getBundleId();
        // 设备型号
        deviceModel.devicemodel = AppHelper.getDevicemodel();
        // 手机屏幕分辨率
        deviceModel.resolution = AppHelper.getResolution(this);
        // 手机的系统版本号
        deviceModel.systemverion = AppHelper.getOSVersionName();
        // 系统名称
        deviceModel.system = AppHelper.getOSName();
        // 友盟推送注册 id
        deviceModel.devicetoken_umeng = UmengRegistrar.getRegistrationId(this);

        // A Handler created here uses the current thread's looper, so the JSON building and
        // requests run on a later pass of that looper instead of inline.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                JSONObject initJsonObject = new JSONObject();
                JSONObject deviceJson = new JSONObject();
                JSONObject mapdateJson = new JSONObject();
                JSONObject gpsJson = new JSONObject();
                try {
                    /** device **/
                    deviceJson.put("machinecode", deviceModel.machinecode);
                    deviceJson.put("clientplatform", deviceModel.clientplatform);
                    deviceJson.put("apptypeid", deviceModel.apptypeid);
                    deviceJson.put("appversion", deviceModel.appversion);
                    deviceJson.put("bundleid", deviceModel.bundleid);
                    deviceJson.put("devicemodel", deviceModel.devicemodel);
                    deviceJson.put("resolution", deviceModel.resolution);
                    deviceJson.put("systemverion", deviceModel.systemverion);
                    deviceJson.put("system", deviceModel.system);
                    deviceJson.put("devicetoken_umeng", deviceModel.devicetoken_umeng);
                    // Kept in a static field so other code can reuse the device block after this
                    // screen closes.
                    FusionField.deviceJson = deviceJson;
                    /** mapdate **/
                    mapdateJson.put("date", 0);
                    mapdateJson.put("doings", 0);
                    mapdateJson.put("level", 0);
                    mapdateJson.put("buypackage", 0);
                    mapdateJson.put("pay", 0);
                    mapdateJson.put("server", 0);
                    /** Json put **/
                    initJsonObject.put("device", deviceJson);
                    initJsonObject.put("mapdate", mapdateJson);
                    initJsonObject.put("gps", gpsJson);
                    // Registered before the post so the init reply reaches onHttpInitCallback.
                    RaldavanHttpUtil.getInstance().setHttpInitCallback(RaldavanKindSplashActivity.this);
                    RaldavanHttpUtil.getInstance().postInitToServer("{businessServer}/init/init"
                                    .replace("{businessServer}", FusionField.getbusiness_server()),
                            initJsonObject);
                    // The log callback is set before DBGetLog for the same reason, so the records
                    // arrive in onDBLogCallback.
                    RaldavanDPLogUtil.getInstance().setLogCallBack(RaldavanKindSplashActivity.this);
                    RaldavanDPLogUtil.getInstance().DBGetLog();
                } catch (JSONException e) {
                    // If any put throws, the remaining lines in the try are skipped, so neither
                    // the init post nor the log read happens.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume so the analytics page time covers the visible
        // period. The "Out" record mirrors "In".
        MobclickAgent.onPageEnd(TAG); // 统计页面
        MobclickAgent.onPause(this);
        LogUtil.record(1, "Out", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        LogUtil.record(1, "In", "");
    }

    @Override
    public void onHttpInitCallback(int status, InitModel initModel) {
        Debug.print(TAG +
                ",onHttpInitServerCallback initserver time 2 =" + String.valueOf(DateTimeUtil.getSpanTime()));
        // A -1 status only adds a toast; the navigation below still runs.
        if (status == -1) {
            showToast(getString(R.string.net_error));
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	/**
            	 * 只要FusionField的isLogined是true就走登陆的逻辑流程
            	 */

                if (FusionField.getIsLogined()) {
                    if (!StringUtil.isEmpty(PreferenceUtils.getString("phonenum", ""))) {
                        startActivity(RaldavanKindActivity.class, null);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("userbehaviour", 8);
                        bundle.putString("userName", PreferenceUtils.getString("userName", ""));
                        startActivity(RaldavanKindRegisterActivity.class, bundle);
                    }
                } else {
                    startActivity(RaldavanKindActivity.class, null);
                }
                // Removes the splash so Back does not return to it.
                finish();
            }
        }, TIME_DELAY);
    }

    /**
     * 数据库
     */
    @Override
    public void onDBLogCallback(int error, List<LogModel> modelList) {
        // Builds one line per record separated by CRLF. An empty list writes an empty string and
        // still triggers the upload.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < modelList.size(); i++) {
            System.err.println("model:" + i + "|" + modelList.get(i).toString());
            sb.append(modelList.get(i).toString()).append("\r\n");
        }
        FileTools.writeStringToSD(Constants.LOG_SAVE_PATH, sb.toString());
        // Message 1 hands the upload to the handler below.
        handler.sendMessage(handler.obtainMessage(1));
    }

    @Override
    public void onHttpReturn(int ErrorCode, Object obj) {
        // The file is deleted whatever the result code. Only code 1 also clears the database, so
        // with other codes the records stay stored.
        File file = new File(Constants.LOG_SAVE_PATH);
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        if (ErrorCode == 1) {
            RaldavanDPLogUtil.getInstance().DBDeleteLogAll();
        }
    }

    /**
     * 处理从网络获取init接口的请求
     *
     */
    @Override
    public void onHttpInitServerCallback(int status) {
        Debug.print(TAG +
                ",onHttpInitServerCallback initserver time 1 =" + String.valueOf(DateTimeUtil.getSpanTime()));
        Debug.print(TAG + ",onHttpInitServerCallback status=" + status);
        // Only 200 continues to the init post; any other status goes straight to the main activity
        // after TIME_DELAY.
        if (status != 200) {
            showToast(getString(R.string.net_error));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(RaldavanKindActivity.class, null);
                    finish();
                }
            }, TIME_DELAY);
        } else {
            // Restarts the timer so "time 2" in onHttpInitCallback measures the init post alone.
            DateTimeUtil.setCurrentTime();
            initParams();
        }
    }

    /**
     * 日志信息上传
     * 用来将消息上传到服务器，然后返回后将本地数据信息删除
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Only what == 1 is handled. This activity is registered as the upload callback before the
        // file at LOG_SAVE_PATH is sent to the log server.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                RaldavanHttpUtil.getInstance().setHttpLogUploadCallback(RaldavanKindSplashActivity.this);
                RaldavanHttpUtil.getInstance()
                        .commitLogToServer(
                                "{logServer}/log/upload"
                                        .replace("{logServer}", FusionField.getlog_server()),
                                Constants.LOG_SAVE_PATH);
            }

        }
    };
}
