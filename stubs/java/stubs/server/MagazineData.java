// Stand-in for the magazine service's state: content, accounts, VIP dates, orders, SMS codes, feedback and logs.
package stubs.server;

import com.raldavan.apputils.resHash.hashjni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class MagazineData {

    private final Random random = new Random();
    private final hashjni hash = new hashjni();

    final String challengeCode;
    private final JSONObject magazine;
    private final List<JSONObject> issues = new ArrayList<JSONObject>();
    private final List<JSONObject> packages = new ArrayList<JSONObject>();
    private final JSONArray payChannels;
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();

    private final Map<String, String> smsLast = new HashMap<String, String>();
    private final Map<String, String> verifyCodes = new HashMap<String, String>(); // "phone/reason" -> code
    private final List<String> feedbacks = new ArrayList<String>();
    private final List<String> logUploads = new ArrayList<String>();
    private int nextUserId = 1;
    private int nextDeviceId = 1;
    private int orderSeq = 1;

    public MagazineData() throws Exception {
        InputStream in = MagazineData.class.getResourceAsStream("/stubs/magazine.json");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        magazine = new JSONObject(buf.toString("UTF-8"));
        addAll(issues, magazine.getJSONArray("issues"));
        addAll(packages, magazine.getJSONArray("packages"));
        payChannels = magazine.getJSONArray("paychannels");
        addAll(users, magazine.getJSONArray("users"));
        addAll(orders, magazine.getJSONArray("orders"));
        for (JSONObject u : users) {
            nextUserId = Math.max(nextUserId, u.getInt("userid") + 1);
        }
        for (JSONObject o : orders) {
            o.put("magazineid", new JSONArray().put(magazine.getInt("magazineid")));
        }
        challengeCode = String.format("%08x", random.nextInt());
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    // ---------------------------------------------------------------- replies

    static JSONObject ok(Object data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", 1);
        o.put("message", "成功");
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    static JSONObject fail(String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", 0);
        o.put("message", message);
        return o;
    }

    // ---------------------------------------------------------------- init

    synchronized JSONObject initServer(String base) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("business_server", base);
        d.put("ids_server", base);
        d.put("log_server", base);
        d.put("url_server", base);
        d.put("share_server", base + "/share");
        d.put("page_server", base + "/page/");
        d.put("download_server", base + "/download/");
        d.put("purchase_server", base + "/purchase/");
        d.put("challengecode", challengeCode);
        d.put("servertime", now("yyyyMMddHHmmss"));
        d.put("share_page", magazine.getInt("sharepage"));
        d.put("deviceid", nextDeviceId++);
        return ok(d);
    }

    /** The business server's init: the device registers and gets the same addresses and codes. */
    synchronized JSONObject init(JSONObject body, String base) throws JSONException {
        if (body.optJSONObject("device") == null) {
            return fail("缺少设备信息");
        }
        return initServer(base);
    }

    // ---------------------------------------------------------------- content

    synchronized JSONObject years() throws JSONException {
        TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (JSONObject i : issues) {
            Integer c = counts.get(i.getInt("year"));
            counts.put(i.getInt("year"), c == null ? 1 : c + 1);
        }
        JSONArray a = new JSONArray();
        for (Integer y : counts.descendingKeySet()) {
            a.put(new JSONObject().put("year", y).put("count", counts.get(y)));
        }
        return ok(a);
    }

    synchronized JSONObject issuesOfYear(int year) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject i : issues) {
            if (i.getInt("year") == year) {
                JSONObject o = new JSONObject();
                for (String k : new String[] {"issueid", "issuename", "count", "start", "toll", "price0", "price1", "guid", "path"}) {
                    o.put(k, i.get(k));
                }
                a.put(o);
            }
        }
        return ok(a);
    }

    synchronized JSONObject issue(int issueid) {
        for (JSONObject i : issues) {
            if (i.optInt("issueid") == issueid) {
                return i;
            }
        }
        return null;
    }

    synchronized JSONObject catalog(int issueid) throws JSONException {
        JSONObject i = issue(issueid);
        if (i == null) {
            return fail("没有这一期");
        }
        return ok(i.getJSONArray("catalog"));
    }

    /** The page number whose name the app made with the hashjni stand-in, or -1. */
    int pageOfHash(JSONObject issue, String magazineid, String fileHash) throws JSONException {
        String issueid = String.valueOf(issue.getInt("issueid"));
        for (int p = 1; p <= issue.getInt("count"); p++) {
            if (fileHash.equals(hash.filehash(issueid, magazineid, p, challengeCode))) {
                return p;
            }
        }
        return -1;
    }

    String magazineName() {
        return magazine.optString("magazinename");
    }

    String about() {
        return magazine.optString("about");
    }

    String agreement() {
        return magazine.optString("agreement");
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject userByName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        for (JSONObject u : users) {
            if (name.equals(u.optString("username")) || name.equals(u.optString("phonenum"))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject userById(String userid) {
        for (JSONObject u : users) {
            if (String.valueOf(u.optInt("userid")).equals(userid)) {
                return u;
            }
        }
        return null;
    }

    private boolean hashOf(String name, String userhash) {
        return name != null && name.length() > 0 && hash.userhash(name, challengeCode).equals(userhash);
    }

    /** The user hash the app sends is made from the account name or the mobile it logged in with. */
    private boolean hashOfUser(JSONObject user, String userhash) {
        return hashOf(user.optString("username"), userhash) || hashOf(user.optString("phonenum"), userhash);
    }

    /** The user a purchase or account request names by id and proves by hash, or null. */
    private JSONObject checkedUser(JSONObject body) {
        JSONObject u = userById(body.optString("userid"));
        if (u == null || !hashOfUser(u, body.optString("userhash"))) {
            return null;
        }
        return u;
    }

    private static JSONObject userReply(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"userid", "username", "phonenum", "nick", "sex", "age", "email", "level", "assets"}) {
            o.put(k, u.get(k));
        }
        return o;
    }

    synchronized JSONObject login(JSONObject body) throws JSONException {
        String name = body.optString("username");
        if (!hashOf(name, body.optString("userhash"))) {
            return fail("用户校验失败，请重新启动应用");
        }
        JSONObject u = userByName(name);
        if (u == null || !u.optString("password").equals(body.optString("password"))) {
            return fail("用户名或密码错误");
        }
        return ok(userReply(u));
    }

    synchronized JSONObject verifyCode(JSONObject body) throws JSONException {
        String phone = body.optString("phonenum");
        String reason = body.optString("reason");
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号格式不正确");
        }
        if (!hashOf(phone, body.optString("userhash"))) {
            return fail("用户校验失败，请重新启动应用");
        }
        boolean used = userByName(phone) != null;
        if ("register".equals(reason) || "bundle".equals(reason)) {
            if (used) {
                return fail("该手机号已注册");
            }
        } else if ("reset".equals(reason)) {
            if (!used) {
                return fail("该手机号尚未注册");
            }
        } else {
            return fail("未知的验证类型");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsLast.put(phone, code); // the SMS gateway would send this text to the phone
        verifyCodes.put(phone + "/" + reason, code);
        return ok(md5("Raldavan" + code));
    }

    /** Checks and uses up the verify code issued to this phone for this reason. */
    private boolean takeVerifyCode(String phone, String reason, String sent) {
        String code = verifyCodes.get(phone + "/" + reason);
        if (code == null || !md5("Raldavan" + code).equals(sent)) {
            return false;
        }
        verifyCodes.remove(phone + "/" + reason);
        return true;
    }

    /** Register with a mobile (password given) or bind a mobile to an account (userid given). */
    synchronized JSONObject registerMobile(JSONObject body) throws JSONException {
        String phone = body.optString("phonenum");
        if (!hashOf(phone, body.optString("userhash"))) {
            return fail("用户校验失败，请重新启动应用");
        }
        boolean register = body.has("password");
        JSONObject bindUser = null;
        if (register) {
            if (body.optString("password").length() == 0) {
                return fail("密码不能为空");
            }
        } else {
            bindUser = userById(body.optString("userid"));
            if (bindUser == null) {
                return fail("用户不存在");
            }
        }
        if (userByName(phone) != null) {
            return fail("该手机号已注册");
        }
        if (!takeVerifyCode(phone, register ? "register" : "bundle", body.optString("verifycode"))) {
            return fail("验证码错误");
        }
        if (register) {
            JSONObject u = new JSONObject();
            u.put("userid", nextUserId++);
            u.put("username", phone);
            u.put("password", body.optString("password"));
            u.put("phonenum", phone);
            u.put("nick", "");
            u.put("sex", 0);
            u.put("age", "");
            u.put("email", "");
            u.put("level", "0");
            u.put("assets", "0");
            u.put("vip", new JSONObject());
            users.add(u);
            return ok(userReply(u));
        }
        bindUser.put("phonenum", phone);
        return ok(userReply(bindUser));
    }

    synchronized JSONObject password(JSONObject body) throws JSONException {
        String reason = body.optString("reason");
        String password = body.optString("password");
        if (password.length() == 0) {
            return fail("密码不能为空");
        }
        if ("reset".equals(reason)) {
            String phone = body.optString("phonenum");
            JSONObject u = userByName(phone);
            if (u == null || !phone.equals(u.optString("phonenum"))) {
                return fail("该手机号尚未注册");
            }
            if (!hashOf(phone, body.optString("userhash"))) {
                return fail("用户校验失败，请重新启动应用");
            }
            if (!takeVerifyCode(phone, "reset", body.optString("verifycode"))) {
                return fail("验证码错误");
            }
            u.put("password", password);
            return ok(null);
        } else if ("change".equals(reason)) {
            JSONObject u = userByName(body.optString("phonenum"));
            if (u == null) {
                for (JSONObject each : users) {
                    if (hashOfUser(each, body.optString("userhash"))) {
                        u = each;
                    }
                }
            }
            if (u == null || !hashOfUser(u, body.optString("userhash"))) {
                return fail("用户校验失败，请重新登录");
            }
            if (!u.optString("password").equals(body.optString("oldpassword"))) {
                return fail("原密码错误");
            }
            u.put("password", password);
            return ok(null);
        }
        return fail("未知的操作");
    }

    synchronized JSONObject userinfo(JSONObject body) throws JSONException {
        JSONObject info = body.optJSONObject("userinfo");
        JSONObject u = info == null ? null : checkedUser(info);
        if (u == null) {
            return fail("用户校验失败，请重新登录");
        }
        String email = info.optString("email");
        if (email.length() > 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("邮箱格式不正确");
        }
        u.put("nick", info.optString("nickname"));
        u.put("email", email);
        int sex = info.optInt("sex", 0);
        if (sex == 1 || sex == 2) {
            u.put("sex", sex);
        }
        return ok(userReply(u));
    }

    // ---------------------------------------------------------------- VIP and store

    synchronized JSONObject role(JSONObject body) throws JSONException {
        JSONObject u = checkedUser(body);
        if (u == null) {
            return fail("用户校验失败，请重新登录");
        }
        JSONArray a = new JSONArray();
        JSONObject vip = u.getJSONObject("vip");
        for (java.util.Iterator<String> it = vip.keys(); it.hasNext(); ) {
            String m = it.next();
            a.put(new JSONObject().put("magazineid", Integer.parseInt(m)).put("enddate", vip.getInt(m)));
        }
        return ok(a);
    }

    synchronized JSONObject payInfo() throws JSONException {
        JSONObject d = new JSONObject();
        d.put("buypackage", new JSONArray(packages));
        d.put("paychannel", payChannels);
        return ok(d);
    }

    private JSONObject packageById(int id) {
        for (JSONObject p : packages) {
            if (p.optInt("packageid") == id) {
                return p;
            }
        }
        return null;
    }

    private JSONObject order(String orderno, JSONObject user) {
        for (JSONObject o : orders) {
            if (o.optString("orderno").equals(orderno) && o.optInt("userid") == user.optInt("userid")) {
                return o;
            }
        }
        return null;
    }

    private JSONObject orderReply(JSONObject o) throws JSONException {
        JSONObject p = packageById(o.getInt("buypackageid"));
        JSONObject r = new JSONObject();
        r.put("orderno", o.getString("orderno"));
        r.put("buypackageid", o.getInt("buypackageid"));
        r.put("packagename", p.getString("name"));
        r.put("ordertype", p.getInt("ordertype"));
        r.put("fee_cny", p.getInt("fee_cny"));
        r.put("fee_md", p.getInt("fee_md"));
        r.put("fee_usd", p.getInt("fee_usd"));
        r.put("money", p.getInt("fee_cny"));
        r.put("paychannel", o.getInt("paychannel"));
        r.put("orderstatus", o.getInt("orderstatus"));
        r.put("submitdate", o.getString("submitdate"));
        return r;
    }

    synchronized JSONObject addOrder(JSONObject body) throws JSONException {
        JSONObject u = checkedUser(body);
        if (u == null) {
            return fail("用户校验失败，请重新登录");
        }
        JSONObject p = packageById(body.optInt("buypackageid"));
        if (p == null) {
            return fail("套餐不存在");
        }
        if (body.optInt("money") != p.getInt("fee_cny")) {
            return fail("订单金额不符");
        }
        JSONArray magazines = body.optJSONArray("magazineid");
        if (magazines == null || magazines.length() == 0) {
            return fail("缺少杂志");
        }
        String cancel = body.optString("cancelorderno");
        if (cancel.length() > 0) {
            JSONObject old = order(cancel, u);
            if (old != null && old.getInt("orderstatus") == 0) {
                old.put("orderstatus", 3);
            }
        }
        JSONObject o = new JSONObject();
        o.put("orderno", "KD" + now("yyyyMMdd") + String.format("%04d", orderSeq++));
        o.put("userid", u.getInt("userid"));
        o.put("buypackageid", p.getInt("packageid"));
        o.put("paychannel", body.optInt("paychannel", 1));
        o.put("orderstatus", 0);
        o.put("submitdate", now("yyyy-MM-dd HH:mm:ss"));
        o.put("magazineid", magazines);
        orders.add(o);
        return ok(orderReply(o));
    }

    synchronized JSONObject confirm(JSONObject body) throws JSONException {
        JSONObject u = checkedUser(body);
        if (u == null) {
            return fail("用户校验失败，请重新登录");
        }
        JSONObject o = order(body.optString("orderno"), u);
        if (o == null) {
            return fail("订单不存在");
        }
        int paystatus = body.optInt("paystatus");
        if (paystatus == 1) {
            if (o.getInt("orderstatus") != 1) {
                o.put("orderstatus", 1);
                int days = packageById(o.getInt("buypackageid")).getInt("duration");
                JSONArray m = o.getJSONArray("magazineid");
                JSONObject vip = u.getJSONObject("vip");
                for (int i = 0; i < m.length(); i++) {
                    String key = String.valueOf(m.getInt(i));
                    vip.put(key, extend(vip.optInt(key, 0), days));
                }
            }
        } else if (paystatus == 2) {
            if (o.getInt("orderstatus") == 0) {
                o.put("orderstatus", 2);
            }
        } else {
            return fail("支付未完成");
        }
        JSONObject r = orderReply(o);
        JSONArray m = o.getJSONArray("magazineid");
        r.put("enddate", u.getJSONObject("vip").optInt(String.valueOf(m.getInt(0)), 0));
        return ok(r);
    }

    synchronized JSONObject orders(JSONObject body) throws JSONException {
        JSONObject u = checkedUser(body);
        if (u == null) {
            return fail("用户校验失败，请重新登录");
        }
        JSONArray a = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (o.getInt("userid") == u.getInt("userid")) {
                a.put(orderReply(o));
            }
        }
        return ok(a);
    }

    // ---------------------------------------------------------------- feedback and logs

    synchronized JSONObject feedback(JSONObject body) throws JSONException {
        String content = body.optString("content").trim();
        if (content.length() == 0) {
            return fail("反馈内容不能为空");
        }
        feedbacks.add(content);
        return ok(null);
    }

    synchronized JSONObject logUpload(String text) throws JSONException {
        logUploads.add(text);
        return ok(null);
    }

    synchronized String lastSmsCode(String mobile) {
        return smsLast.get(mobile);
    }

    synchronized List<String> feedbacks() {
        return new ArrayList<String>(feedbacks);
    }

    synchronized List<String> logUploads() {
        return new ArrayList<String>(logUploads);
    }

    // ---------------------------------------------------------------- helpers

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** yyyyMMdd: the later of today and the old end date, plus the given days. */
    private static int extend(int enddate, int days) {
        int today = Integer.parseInt(now("yyyyMMdd"));
        int from = Math.max(today, enddate);
        Calendar c = Calendar.getInstance();
        c.set(from / 10000, from / 100 % 100 - 1, from % 100);
        c.add(Calendar.DAY_OF_MONTH, days);
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
