/*
 * Sends the app's requests through one shared AsyncHttpClient and turns each JSON reply into
 * models for a per-operation listener. Each public call builds a URL from the server addresses
 * kept in FusionField and passes an IReply to request, directly or through post for JSON bodies.
 * That reply parses the body and calls whichever listener is registered when the reply arrives.
 * doGetInitFromServer has to succeed first, since it stores the server addresses and the challenge
 * code that later URLs and the login user hash read.
 */
package com.raldavan.business;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.raldavan.kind.config.Constants;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind.db.RaldavanDPBuypackageUtil;
import com.raldavan.kind.db.RaldavanDPCatalogUtil;
import com.raldavan.kind.model.BuypackageItemModel;
import com.raldavan.kind.model.CatalogItemModel;
import com.raldavan.kind.model.CatalogModel;
import com.raldavan.kind.model.ConfirmItemModel;
import com.raldavan.kind.model.DeviceModel;
import com.raldavan.kind.model.InitModel;
import com.raldavan.kind.model.OrderItemModel;
import com.raldavan.kind.model.OrderRecordModel;
import com.raldavan.kind.model.PayChannelItemModel;
import com.raldavan.kind.model.PostFeedbackModel;
import com.raldavan.kind.model.UserModel;
import com.raldavan.kind.model.UserRoleItemModel;
import com.raldavan.kind.model.UserRoleModel;
import com.raldavan.kind.model.YearContextItemModel;
import com.raldavan.kind.model.YearContextResponeModel;
import com.raldavan.kind.model.YearItemModel;
import com.raldavan.kind.model.YearResponeModel;
import com.raldavan.util.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

/**
 * 网络请求：后台线程访问服务器，结果在主线程回调。
 * 服务器的应答为 {"status":1 成功 / 0 失败, "message":提示, "data":数据}
 */
public class RaldavanHttpUtil {

    private static final String TAG = RaldavanHttpUtil.class.getName();

    private static RaldavanHttpUtil mInstance = null;

    /**
     * A single client serves every request; each call creates its own handler and reply, so
     * overlapping requests of different kinds share no reply state.
     */
    private final AsyncHttpClient mClient = new AsyncHttpClient();

    /**
     * Each operation has exactly one listener slot: a setter replaces the previous listener, and a
     * reply goes to whatever sits in the slot when it arrives. Every slot name ends in "Callback",
     * which removeCallbacks relies on to find them.
     */
    private IRaldavanBusinessInterface.IHttpInitServerCallback mInitServerCallback = null;
    private IRaldavanBusinessInterface.IHttpInitCallback mInitCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mLogUploadCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mLoginCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mVerifyCodeCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mRegistCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mModifyCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mUserinfoCallback = null;
    private IRaldavanBusinessInterface.IHttpCallback mBuyRecordCallback = null;
    private IRaldavanBusinessInterface.IHttpUserRoleCallback mUserRoleCallback = null;
    private IRaldavanBusinessInterface.IHttpYearCallback mYearCallback = null;
    private IRaldavanBusinessInterface.IHttpYearContextCallback mYearContextCallback = null;
    private IRaldavanBusinessInterface.IHttpCatalogCallback mCatalogCallback = null;
    private IRaldavanBusinessInterface.IHttpPayInfoCallback mPayInfoCallback = null;
    private IRaldavanBusinessInterface.IHttpOrderCallback mOrderCallback = null;
    private IRaldavanBusinessInterface.IHttpConfirmCallback mConfirmCallback = null;
    private IRaldavanBusinessInterface.IHttpFeedbackCallback mFeedbackCallback = null;

    /**
     * Created lazily on first call; synchronized so that threads calling at the same time still
     * get one instance, and with it one set of listener slots.
     */
    public static synchronized RaldavanHttpUtil getInstance() {
        if (mInstance == null) {
            mInstance = new RaldavanHttpUtil();
        }
        return mInstance;
    }

    /* ---------------- 回调设置 ---------------- */

    public void setIHttpInitServerCallback(IRaldavanBusinessInterface.IHttpInitServerCallback callback) {
        mInitServerCallback = callback;
    }

    public void setHttpInitCallback(IRaldavanBusinessInterface.IHttpInitCallback callback) {
        mInitCallback = callback;
    }

    public void setHttpLogUploadCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mLogUploadCallback = callback;
    }

    public void setHttpLoginCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mLoginCallback = callback;
    }

    public void setHttpVerifyCodeCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mVerifyCodeCallback = callback;
    }

    public void setHttpRegistCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mRegistCallback = callback;
    }

    public void setHttpModifyCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mModifyCallback = callback;
    }

    public void setHttpUserinfoCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mUserinfoCallback = callback;
    }

    public void setHttpBuyRecordCallback(IRaldavanBusinessInterface.IHttpCallback callback) {
        mBuyRecordCallback = callback;
    }

    public void setHttpUserRoleCallback(IRaldavanBusinessInterface.IHttpUserRoleCallback callback) {
        mUserRoleCallback = callback;
    }

    public void setHttpYearCallback(IRaldavanBusinessInterface.IHttpYearCallback callback) {
        mYearCallback = callback;
    }

    public void setHttpYearContextCallback(IRaldavanBusinessInterface.IHttpYearContextCallback callback) {
        mYearContextCallback = callback;
    }

    public void setHttpCatalogCallback(IRaldavanBusinessInterface.IHttpCatalogCallback callback) {
        mCatalogCallback = callback;
    }

    public void setHttpPayInfoCallback(IRaldavanBusinessInterface.IHttpPayInfoCallback callback) {
        mPayInfoCallback = callback;
    }

    public void setHttpOrderCallback(IRaldavanBusinessInterface.IHttpOrderCallback callback) {
        mOrderCallback = callback;
    }

    public void setHttpConfirmCallback(IRaldavanBusinessInterface.IHttpConfirmCallback callback) {
        mConfirmCallback = callback;
    }

    public void setHttpFeedbackCallback(IRaldavanBusinessInterface.IHttpFeedbackCallback callback) {
        mFeedbackCallback = callback;
    }

    /** 页面销毁时调用：清除仍指向该页面的回调，已由新页面设置的不动 */
    public void removeCallbacks(Object owner) {
        // Scans all declared fields, but clears only those whose name ends in "Callback" and that
        // hold this exact object (identity, not equals). A listener that a newer page has already
        // installed stays. Example: page A sets the login and year listeners, and page B then
        // replaces the year one; A's removeCallbacks clears only the login slot.
        for (java.lang.reflect.Field f : RaldavanHttpUtil.class.getDeclaredFields()) {
            try {
                if (f.getName().endsWith("Callback") && f.get(this) == owner) {
                    f.set(this, null);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /* ---------------- init ---------------- */

    /** 向 init 服务器取各服务器地址、挑战码、服务器时间等，存入 FusionField */
    public void doGetInitFromServer() {
        // Only the init server address is known before this call, so the path is appended with its
        // own leading slash to a base that has none.
        request("GET", Constants.getInitServer() + "/init/server", null, null, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                // A reply with HTTP 200 whose status is not 1 is reported as -1, the same value as
                // an unreachable network, while other HTTP codes pass through. If "data" is
                // missing, getJSONObject throws and request re-delivers with a null body, so this
                // same branch turns the 200 into -1.
                if (code == HttpURLConnection.HTTP_OK && isOk(json)) {
                    InitModel m = parseInit(json.getJSONObject("data"));
                    // Later requests and the login user hash read these addresses and the
                    // challenge code, so they are written before the listener learns of success.
                    FusionField.setbusiness_server(m.business);
                    FusionField.setids_server(m.ids);
                    FusionField.setlog_server(m.log);
                    FusionField.setpage_server(m.page);
                    FusionField.setpurchase_server(m.purchase);
                    FusionField.setShare_server(m.share);
                    FusionField.setUrlServer(m.url);
                    FusionField.setdownload_server(m.download);
                    FusionField.setChallengcode(m.challengecode);
                    FusionField.setServerTime(m.servertime);
                    FusionField.setShare_page(m.sharepage);
                    FusionField.setDeviceId(m.deviceid);
                } else if (code == HttpURLConnection.HTTP_OK) {
                    code = -1;
                }
                if (mInitServerCallback != null) {
                    mInitServerCallback.onHttpInitServerCallback(code);
                }
            }
        });
    }

    public void postInitToServer(String url, JSONObject json) {
        post(url, json, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                // Unlike doGetInitFromServer, nothing is stored in FusionField here and the HTTP
                // code is passed on unchanged; the model stays null whenever status is not 1.
                InitModel m = null;
                if (isOk(json)) {
                    m = parseInit(json.getJSONObject("data"));
                }
                if (mInitCallback != null) {
                    mInitCallback.onHttpInitCallback(code, m);
                }
            }
        });
    }

    /** 上传日志文件 */
    public void commitLogToServer(String url, String filePath) {
        // A missing or unreadable file is sent as an empty body; because the array is not null,
        // request still issues a POST rather than a GET.
        byte[] body;
        try {
            body = Files.readAllBytes(new File(filePath).toPath());
        } catch (Exception e) {
            body = new byte[0];
        }
        // With no Result given, a successful upload reports status 1 with the server's message
        // string, not a parsed object.
        request("POST", url, "text/plain; charset=utf-8", body, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mLogUploadCallback;
            }
        }, null));
    }

    /* ---------------- 账户 ---------------- */

    public void postLoginToServer(String url, JSONObject json) {
        // On status 1 the listener gets a UserModel; otherwise it gets the message string, so it
        // must check the status before casting.
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mLoginCallback;
            }
        }, new Result() {
            @Override
            public Object parse(JSONObject reply) throws JSONException {
                JSONObject data = reply.getJSONObject("data");
                UserModel m = new UserModel();
                // userid is read with getInt, so a reply without it throws; request then
                // re-delivers with a null body and the listener sees status 0 with "服务器异常(200)".
                // The other fields fall back to an empty string or 0.
                m.userid = data.getInt("userid");
                m.username = data.optString("username");
                m.phonenum = data.optString("phonenum");
                m.nick = data.optString("nick");
                m.age = data.optString("age");
                m.email = data.optString("email");
                m.level = data.optString("level");
                m.assets = data.optString("assets");
                m.sex = data.optInt("sex");
                // The hash is computed locally from the returned name and the challenge code that
                // doGetInitFromServer stored, so its value depends on init having run first;
                // FusionField.getUserHash repeats the same computation from the saved user name.
                m.userhash = FusionField.gReshash.userhash(m.username, FusionField.getChallengcode());
                return m;
            }
        }));
    }

    /** 结果为 MD5("Raldavan"+验证码) */
    public void postVerifyToServer(String url, JSONObject json) {
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mVerifyCodeCallback;
            }
        }, new Result() {
            @Override
            public Object parse(JSONObject reply) throws JSONException {
                // getString throws when "data" is absent, which ends in status 0 through the
                // re-delivery in request.
                return reply.getString("data");
            }
        }));
    }

    public void postRegistToServer(String url, JSONObject json) {
        // Like postModifyToServer and postUserinfoToServer, this passes no Result, so success
        // reports status 1 with the server message.
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mRegistCallback;
            }
        }, null));
    }

    public void postModifyToServer(String url, JSONObject json) {
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mModifyCallback;
            }
        }, null));
    }

    public void postUserinfoToServer(String url, JSONObject json) {
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mUserinfoCallback;
            }
        }, null));
    }

    /** 结果为 List&lt;OrderRecordModel&gt; */
    public void postBuyRecordServer(String url, JSONObject json) {
        post(url, json, accountReply(new Getter() {
            @Override
            public IRaldavanBusinessInterface.IHttpCallback get() {
                return mBuyRecordCallback;
            }
        }, new Result() {
            @Override
            public Object parse(JSONObject reply) throws JSONException {
                // An item missing orderno, orderstatus or buypackageid throws and discards the
                // whole list, so the listener gets status 0 rather than a partial list; an empty
                // array gives an empty list with status 1.
                JSONArray a = reply.getJSONArray("data");
                List<OrderRecordModel> list = new ArrayList<OrderRecordModel>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    OrderRecordModel m = new OrderRecordModel();
                    m.orderno = o.getString("orderno");
                    m.orderstatus = o.getInt("orderstatus");
                    m.buypackageid = o.getInt("buypackageid");
                    m.packagename = o.optString("packagename");
                    m.ordertype = o.optInt("ordertype");
                    m.paychannel = o.optInt("paychannel");
                    m.fee_cny = o.optInt("fee_cny");
                    m.fee_md = o.optInt("fee_md");
                    m.fee_usd = o.optInt("fee_usd");
                    m.submitdate = o.optString("submitdate");
                    list.add(m);
                }
                return list;
            }
        }));
    }

    /** 当前登录用户的 VIP 到期日 */
    public void doGetUserRole() {
        // The body is built from stored login state. A JSONException is only logged, and the
        // request is still sent with whatever keys were added. If deviceJson is null, org.json's
        // put removes the "device" key instead of storing a null.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", FusionField.getUserID());
            json.put("userhash", FusionField.getUserHash());
            json.put("device", FusionField.deviceJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The purchase server address is joined here without a slash, so it has to end with one
        // itself, unlike the business server paths, which begin with "/".
        post(FusionField.getpurchase_server() + "user/role", json, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                UserRoleModel m = null;
                if (isOk(json)) {
                    m = new UserRoleModel();
                    JSONArray a = json.getJSONArray("data");
                    for (int i = 0; i < a.length(); i++) {
                        UserRoleItemModel item = new UserRoleItemModel();
                        item.magazineid = a.getJSONObject(i).getInt("magazineid");
                        item.enddate = a.getJSONObject(i).getInt("enddate");
                        m.data.add(item);
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 reply whose status is not 1 is turned into 403, so the listener sees a
                    // refusal code paired with a null model.
                    code = HttpURLConnection.HTTP_FORBIDDEN;
                }
                if (mUserRoleCallback != null) {
                    mUserRoleCallback.onHttpUserRoleCallback(code, m);
                }
            }
        });
    }

    /* ---------------- 内容 ---------------- */

    public void doGetYearFromServer(int magazineid) {
        request("GET", FusionField.getbusiness_server() + "/magazine/years?magazineid=" + magazineid, null, null, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                YearResponeModel m = null;
                if (isOk(json)) {
                    m = new YearResponeModel();
                    JSONArray a = json.getJSONArray("data");
                    for (int i = 0; i < a.length(); i++) {
                        YearItemModel item = new YearItemModel();
                        // year and count are both required for each item. A missing one makes the
                        // whole reply re-deliver with a null body, and the listener gets the HTTP
                        // code with a null model.
                        item.year = a.getJSONObject(i).getInt("year");
                        item.count = a.getJSONObject(i).getInt("count");
                        m.data.add(item);
                    }
                }
                if (mYearCallback != null) {
                    mYearCallback.onHttpYearCallback(code, m);
                }
            }
        });
    }

    public void doGetYearContextFromServer(int magazineid, int year) {
        request("GET", FusionField.getbusiness_server() + "/magazine/issues?magazineid=" + magazineid + "&year=" + year, null, null,
                new IReply() {
                    @Override
                    public void onReply(int code, JSONObject json) throws JSONException {
                        YearContextResponeModel m = null;
                        if (isOk(json)) {
                            m = new YearContextResponeModel();
                            JSONArray a = json.getJSONArray("data");
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.getJSONObject(i);
                                YearContextItemModel item = new YearContextItemModel();
                                // Only issueid is required; the other fields default to an empty
                                // string or 0 when absent, so a sparse item still produces a
                                // model.
                                item.issueid = o.getInt("issueid");
                                item.issuename = o.optString("issuename");
                                item.count = o.optInt("count");
                                item.start = o.optInt("start");
                                item.toll = o.optInt("toll");
                                item.price0 = o.optInt("price0");
                                item.price1 = o.optInt("price1");
                                item.guid = o.optString("guid");
                                item.path = o.optString("path");
                                m.data.add(item);
                            }
                        }
                        if (mYearContextCallback != null) {
                            mYearContextCallback.onHttpYearContextCallback(code, m);
                        }
                    }
                });
    }

    /** 目录，取得后存入本地 */
    public void doGetCatalogFromServer(int magazineid, final int issueid) {
        // issueid is final because the anonymous reply reads it to key the local catalog store.
        request("GET", FusionField.getbusiness_server() + "/magazine/catalog?magazineid=" + magazineid + "&issueid=" + issueid, null, null,
                new IReply() {
                    @Override
                    public void onReply(int code, JSONObject json) throws JSONException {
                        CatalogModel m = null;
                        if (isOk(json)) {
                            m = new CatalogModel();
                            JSONArray a = json.getJSONArray("data");
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.getJSONObject(i);
                                CatalogItemModel item = new CatalogItemModel();
                                item.title = o.optString("title");
                                item.page = o.optInt("page");
                                item.level = o.optInt("level");
                                m.data.add(item);
                            }
                            // The catalog is written to the local store before the listener runs,
                            // and only for a reply with status 1, so a failed request leaves any
                            // stored copy untouched.
                            RaldavanDPCatalogUtil.getInstance().DBInsertCatalog(String.valueOf(issueid), m);
                        }
                        if (mCatalogCallback != null) {
                            mCatalogCallback.onHttpCatalogCallback(code, m);
                        }
                    }
                });
    }

    /* ---------------- 购买 ---------------- */

    /** 套餐和支付渠道，套餐存入本地 */
    public void doGetPayInfoFromServer(String magazineid) {
        request("GET", FusionField.getpurchase_server() + "buypackage/list?magazineid=" + magazineid, null, null, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                // Both lists stay null unless status is 1, so the listener receives either two
                // lists or two nulls.
                List<BuypackageItemModel> packages = null;
                List<PayChannelItemModel> channels = null;
                if (isOk(json)) {
                    packages = new ArrayList<BuypackageItemModel>();
                    channels = new ArrayList<PayChannelItemModel>();
                    JSONArray a = json.getJSONObject("data").getJSONArray("buypackage");
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        BuypackageItemModel item = new BuypackageItemModel();
                        item.packageid = o.getInt("packageid");
                        item.name = o.optString("name");
                        item.packageinfo = o.optString("packageinfo");
                        item.packagesign = o.optString("packagesign");
                        item.duration = o.optInt("duration");
                        item.ordertype = o.optInt("ordertype");
                        item.fee_cny = o.optInt("fee_cny");
                        item.fee_md = o.optInt("fee_md");
                        item.fee_usd = o.optInt("fee_usd");
                        item.paperprice = o.optInt("paperprice");
                        packages.add(item);
                    }
                    // The paychannel array is parsed before the packages are stored, so if it is
                    // missing the exception skips the store too. Re-delivery with a null body then
                    // reports 500 with null lists.
                    a = json.getJSONObject("data").getJSONArray("paychannel");
                    for (int i = 0; i < a.length(); i++) {
                        PayChannelItemModel item = new PayChannelItemModel();
                        item.itemid = a.getJSONObject(i).getInt("itemid");
                        item.name = a.getJSONObject(i).optString("name");
                        channels.add(item);
                    }
                    // Only the packages are persisted; the channels reach the listener alone.
                    RaldavanDPBuypackageUtil.getInstance().DBInsertBuypackage(packages);
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 reply whose status is not 1 becomes 500 here, while doGetUserRole uses
                    // 403 and doGetInitFromServer uses -1 for the same case.
                    code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                if (mPayInfoCallback != null) {
                    mPayInfoCallback.onHttpPayInfoCallback(code, packages, channels);
                }
            }
        });
    }

    public void postOrderToServer(String url, JSONObject json) {
        post(url, json, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                OrderItemModel m = null;
                if (isOk(json)) {
                    m = new OrderItemModel();
                    m.orderno = json.getJSONObject("data").getString("orderno");
                }
                if (mOrderCallback != null) {
                    // The listener gets status and message instead of the HTTP code. For example,
                    // HTTP 200 with {"status":0,"message":"x"} gives 0 and "x". No response at all
                    // gives -1 and an empty message, and a 502 with an HTML body gives 0 and
                    // "服务器异常(502)".
                    mOrderCallback.onHttpOrderCallback(status(code, json), message(code, json), m);
                }
            }
        });
    }

    public void postConfirmToServer(String url, JSONObject json) {
        post(url, json, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                ConfirmItemModel m = null;
                if (isOk(json)) {
                    m = new ConfirmItemModel();
                    // orderno and orderstatus are both required; if either is missing, the confirm
                    // listener gets status 0 and a null model through re-delivery.
                    m.orderno = json.getJSONObject("data").getString("orderno");
                    m.orderstatus = json.getJSONObject("data").getInt("orderstatus");
                }
                if (mConfirmCallback != null) {
                    mConfirmCallback.onHttpConfirmCallback(status(code, json), message(code, json), m);
                }
            }
        });
    }

    /* ---------------- 意见反馈 ---------------- */

    public void doPostFeedbackToServer(PostFeedbackModel model) {
        // The model's fields are put as they are, and the device block is nested only when
        // present, so otherwise the body has no "device" key.
        JSONObject json = new JSONObject();
        try {
            json.put("content", model.content);
            json.put("orgid", model.orgid);
            json.put("userid", model.userid);
            json.put("userhash", model.userhash);
            DeviceModel d = model.device;
            if (d != null) {
                JSONObject device = new JSONObject();
                device.put("machinecode", d.machinecode);
                device.put("clientplatform", d.clientplatform);
                device.put("apptypeid", d.apptypeid);
                device.put("appversion", d.appversion);
                device.put("bundleid", d.bundleid);
                device.put("devicemodel", d.devicemodel);
                device.put("resolution", d.resolution);
                device.put("systemverion", d.systemverion);
                device.put("system", d.system);
                device.put("devicetoken_umeng", d.devicetoken_umeng);
                json.put("device", device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This onReply declares no JSONException, so the re-delivery path in request is never
        // taken for feedback.
        post(FusionField.getbusiness_server() + "/feedback/add", json, new IReply() {
            @Override
            public void onReply(int code, JSONObject json) {
                // Same mapping as status(); the listener receives both the HTTP code and this
                // 1/0/-1 value.
                int status = code == -1 ? -1 : (isOk(json) ? 1 : 0);
                if (mFeedbackCallback != null) {
                    mFeedbackCallback.onHttpFeedbackCallback(code, status);
                }
            }
        });
    }

    /* ---------------- 内部 ---------------- */

    /** 主线程上收到应答：code 为 HTTP 状态码，-1 表示网络不通；json 为应答（不是 JSON 时为 null） */
    private interface IReply {
        void onReply(int code, JSONObject json) throws JSONException;
    }

    /**
     * The getter reads a listener field when the reply arrives, not when the request starts, so a
     * listener replaced or cleared in between is honoured.
     */
    private interface Getter {
        IRaldavanBusinessInterface.IHttpCallback get();
    }

    /** 从成功的应答中取出结果 */
    private interface Result {
        /**
         * Called only when status is 1; a JSONException it throws is handled by the re-delivery in
         * request.
         */
        Object parse(JSONObject reply) throws JSONException;
    }

    private static boolean isOk(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric status, so only a status of 1 (number or
        // numeric string) counts as success.
        return json != null && json.optInt("status") == 1;
    }

    /** 1 成功，0 服务器拒绝，-1 网络不通 */
    private static int status(int code, JSONObject json) {
        // Example: HTTP 404 with no JSON body gives 0, not -1; only the -1 produced by onFailure
        // for a missing response means the network failed.
        return code == -1 ? -1 : (isOk(json) ? 1 : 0);
    }

    private static String message(int code, JSONObject json) {
        // A server message is used even when status is 1, so on success without a Result the
        // listener receives this text.
        if (json != null && json.has("message")) {
            return json.optString("message");
        }
        // Example: code 500 with a non-JSON body gives "服务器异常(500)", while no response gives an
        // empty string.
        return code == -1 ? "" : "服务器异常(" + code + ")";
    }

    /** 账户类应答：-1 网络不通，0 服务器提示，1 结果（无 parser 时为服务器提示） */
    private IReply accountReply(final Getter callback, final Result result) {
        return new IReply() {
            @Override
            public void onReply(int code, JSONObject json) throws JSONException {
                // obj starts as the message and is replaced only when status is 1 and a parser
                // exists, so in every other case the listener's second argument is a String.
                int status = status(code, json);
                Object obj = message(code, json);
                if (status == 1 && result != null) {
                    obj = result.parse(json);
                }
                // The getter is read again at delivery, so the call goes to the listener current
                // at that moment.
                if (callback.get() != null) {
                    callback.get().onHttpReturn(status, obj);
                }
            }
        };
    }

    private void post(String url, JSONObject json, IReply reply) {
        byte[] body;
        try {
            // If encoding fails, an empty body is sent, and it still goes as a POST.
            body = json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            body = new byte[0];
        }
        request("POST", url, "application/json; charset=utf-8", body, reply);
    }

    private void request(final String method, final String url, final String type, final byte[] body, final IReply reply) {
        Debug.print(TAG + " " + method + " " + url);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                deliver(code, bytes);
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] bytes, Throwable error) {
                Debug.print(TAG + " " + url + " : " + error);
                // Status 0 means no HTTP response arrived, and it is mapped to -1 so replies can
                // tell a network failure apart from any real status code.
                deliver(code == 0 ? -1 : code, bytes);
            }

            private void deliver(int code, byte[] bytes) {
                JSONObject json = null;
                try {
                    // A missing body, or one that is not a JSON object, becomes null rather than
                    // an error, so replies only ever see an object or null.
                    json = bytes == null ? null : new JSONObject(new String(bytes, "UTF-8"));
                } catch (Exception e) {
                    json = null;
                }
                try {
                    // If a reply throws while parsing, it is called a second time with a null
                    // body. In each reply here the throw happens before the listener call, so the
                    // listener still hears once, with the failure value for that HTTP code.
                    reply.onReply(code, json);
                } catch (JSONException e) {
                    Debug.print(TAG + " bad reply from " + url + " : " + e);
                    try {
                        reply.onReply(code, null);
                    } catch (JSONException ignored) {
                        // 无应答内容时不解析
                    }
                }
            }
        };
        // A null body selects GET; any non-null array, even an empty one, selects POST with the
        // given content type.
        if (body == null) {
            mClient.get(url, handler);
        } else {
            mClient.post(null, url, new ByteArrayEntity(body), type, handler);
        }
    }

    /**
     * Only optString and optInt are used, so this never throws; missing keys become empty strings,
     * and share_page becomes 0.
     */
    private static InitModel parseInit(JSONObject d) {
        InitModel m = new InitModel();
        m.business = d.optString("business_server");
        m.ids = d.optString("ids_server");
        m.log = d.optString("log_server");
        m.page = d.optString("page_server");
        m.purchase = d.optString("purchase_server");
        m.share = d.optString("share_server");
        m.url = d.optString("url_server");
        m.download = d.optString("download_server");
        m.challengecode = d.optString("challengecode");
        m.sharepage = d.optInt("share_page");
        m.deviceid = d.optString("deviceid");
        m.servertime = d.optString("servertime");
        return m;
    }
}
