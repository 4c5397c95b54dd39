// Stand-in for the magazine service (init, business, ids, purchase, log, page/download, url and share servers) on a loopback port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MagazineServer implements HttpHandler {

    private final HttpServer server;
    private final ExecutorService executor;
    private final MagazineData data;

    private MagazineServer(int port) throws Exception {
        data = new MagazineData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static MagazineServer start(int port) {
        try {
            return new MagazineServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("magazine server did not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last verify code the SMS gateway would have sent to this mobile, or null. */
    public String lastSmsCode(String mobile) {
        return data.lastSmsCode(mobile);
    }

    /** Feedback texts received, oldest first. */
    public List<String> feedbacks() {
        return data.feedbacks();
    }

    /** Uploaded usage logs, oldest first. */
    public List<String> logUploads() {
        return data.logUploads();
    }

    public static void main(String[] args) {
        MagazineServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.base());
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : base();

            if (path.startsWith("/page/") || path.startsWith("/download/")) {
                image(ex, path);
            } else if (path.startsWith("/html/")) {
                html(ex, path);
            } else if (path.equals("/share")) {
                share(ex, query);
            } else if (path.equals("/log/upload")) {
                json(ex, data.logUpload(new String(body, "UTF-8")));
            } else {
                JSONObject reply = api(path, query, body, base);
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                } else {
                    json(ex, reply);
                }
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private JSONObject api(String path, Map<String, String> q, byte[] body, String base) throws Exception {
        if (path.equals("/init/server")) {
            return data.initServer(base);
        } else if (path.equals("/magazine/years")) {
            return data.years();
        } else if (path.equals("/magazine/issues")) {
            return data.issuesOfYear(Integer.parseInt(q.get("year")));
        } else if (path.equals("/magazine/catalog")) {
            return data.catalog(Integer.parseInt(q.get("issueid")));
        } else if (path.equals("/purchase/buypackage/list")) {
            return data.payInfo();
        }
        JSONObject b = new JSONObject(new String(body, "UTF-8"));
        switch (path) {
            case "/init/init":
                return data.init(b, base);
            case "/login/mobile":
                return data.login(b);
            case "/register/verifycode":
                return data.verifyCode(b);
            case "/register/mobile":
                return data.registerMobile(b);
            case "/register/password":
                return data.password(b);
            case "/register/userinfo":
                return data.userinfo(b);
            case "/purchase/user/role":
                return data.role(b);
            case "/purchase/order/add":
                return data.addOrder(b);
            case "/purchase/payment/confirm":
                return data.confirm(b);
            case "/purchase/order/orders":
                return data.orders(b);
            case "/feedback/add":
                return data.feedback(b);
            default:
                return null;
        }
    }

    /** {page|download}/{path}/{magazineid}/{magazineid}-{issueid}/{cover_small|<filehash>_big|<filehash>_small}.mg */
    private void image(HttpExchange ex, String path) throws Exception {
        String[] s = path.split("/");
        int n = s.length;
        JSONObject issue = null;
        String magazineid = null;
        if (n >= 6) {
            magazineid = s[n - 3];
            String[] mi = s[n - 2].split("-");
            String issuePath = path.substring(path.indexOf('/', 1) + 1, path.lastIndexOf("/" + s[n - 3] + "/" + s[n - 2] + "/"));
            if (mi.length == 2 && mi[0].equals(magazineid) && mi[1].matches("\\d+")) {
                issue = data.issue(Integer.parseInt(mi[1]));
                if (issue != null && !issue.getString("path").equals(issuePath)) {
                    issue = null;
                }
            }
        }
        if (issue == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = s[n - 1];
        int color = 0x3080C0 + issue.getInt("issueid") * 7919 % 0x404040;
        if (name.equals("cover_small.mg")) {
            send(ex, 200, "image/png", PngImage.page(60, 80, color, 0));
            return;
        }
        boolean big = name.endsWith("_big.mg");
        if (!big && !name.endsWith("_small.mg")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int page = data.pageOfHash(issue, magazineid, name.substring(0, name.lastIndexOf('_')));
        if (page < 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int pageColor = (color + page * 0x1F2F3F) & 0xFFFFFF;
        send(ex, 200, "image/png", big ? PngImage.page(120, 160, pageColor, page) : PngImage.page(60, 80, pageColor, page));
    }

    private void html(HttpExchange ex, String path) throws IOException {
        String title;
        String text;
        if (path.matches("/html/about/about_\\d+\\.html")) {
            title = "关于" + data.magazineName();
            text = data.about();
        } else if (path.equals("/html/useragreement/index.html")) {
            title = "用户协议";
            text = data.agreement();
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    /** The shared pages: ?p1={magazineid}&p2={issueid}&p3={path}&p4={userid}&p5={deviceid}&d={pagehash,...} */
    private void share(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(data.magazineName()).append("</title></head><body>");
        String d = q.get("d");
        if (d != null && d.length() > 0) {
            for (String h : d.split(",")) {
                sb.append("<img src=\"/page/").append(q.get("p3")).append('/').append(q.get("p1")).append('/')
                        .append(q.get("p1")).append('-').append(q.get("p2")).append('/').append(h).append("_big.mg\"/>");
            }
        }
        sb.append("</body></html>");
        send(ex, 200, "text/html; charset=utf-8", sb.toString().getBytes("UTF-8"));
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
