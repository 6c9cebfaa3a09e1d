// Stand-in for the maker's backend, which can't be had here: the PHP pages on buddyclub.example,
// app-vendor.example, soccer-app.example and matchstats.example that the app posts to (session
// check, push tokens, registration with Google Play or card, login, cancelling and revoking
// subscriptions). A small working replacement with its state in memory; the card gateway and Google
// Play's checks are not rebuilt: it answers unpaid. Only the card numbers (digits only) and Google Play
// purchase tokens named after the four settings pay; any other card registers with its payment failed,
// any other purchase token is refused.
// Run: java stubs/Backend.java KEYSTORE.p12 PASSWORD [price] [special price] [direct pay 1|0] [lb_access 0|1]
//      [card number or purchase token that pays ...]
// It serves HTTPS on 127.0.0.1:443; the build's hosts file points the app's hosts here.

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final long DAY = 24L * 60 * 60 * 1000;

    static class Account {
        int id;
        String email, firstName, lastName, password, kind, product, token, link = "";
        String status = "active";
        long end;

        /** Active, or cancelled but still running until its end date. */
        boolean running() {
            return status.equals("active") || (status.equals("cancelled") && end > System.currentTimeMillis());
        }

        boolean ended() {
            return status.equals("ended") || (status.equals("cancelled") && end <= System.currentTimeMillis());
        }
    }

    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, Account> sessions = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Set<String> paid = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static String price = "7.99", specialPrice = "3.49";
    static boolean directPay = true, lbAccess = false;

    public static void main(String[] args) throws Exception {
        if (args.length > 2) price = args[2];
        if (args.length > 3) specialPrice = args[3];
        if (args.length > 4) directPay = args[4].equals("1");
        if (args.length > 5) lbAccess = args[5].equals("1");
        for (int i = 6; i < args.length; i++) paid.add(args[i]);
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        System.out.println("Backend stand-in ready on https://127.0.0.1:443");
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> serve(socket));
        }
    }

    /** One HTTP/1.1 request a connection: the headers are written as PHP writes them (Set-Cookie). */
    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int i = line.indexOf(':');
                headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            List<String> extra = new ArrayList<>();
            String answer;
            int status = 200;
            try {
                answer = handle(headers, request[1].replaceAll("\\?.*", ""), body, extra);
                if (answer == null) {
                    status = 404;
                    answer = "Not found";
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = "Server error";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
            head.append(status == 200 ? "Content-Type: application/json; charset=utf-8" : "Content-Type: text/plain").append("\r\n");
            for (String h : extra) head.append(h).append("\r\n");
            head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("Connection failed: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static String handle(Map<String, String> headers, String path, String body, List<String> extra) {
        String type = headers.get("content-type");
        Map<String, String> in = type != null && type.contains("json") ? parseJson(body) : parseForm(body);
        String page = headers.getOrDefault("host", "").replaceAll(":.*", "") + path;
        Account session = sessions.get(cookie(headers.get("cookie")));
        Map<String, Object> out;
        switch (page) {
            case "buddyclub.example/vipclub/buddy_android_app.php": out = appStart(in, session); break;
            case "soccer-app.example/ajax/buddy_firebase_token_changed.php": out = tokenChanged(in); break;
            case "app-vendor.example/ajax/buddy_google_reg_ajax.php": out = register(in, false); break;
            case "app-vendor.example/ajax/buddy_stripe_reg_ajax.php": out = register(in, true); break;
            case "buddyclub.example/vipclub/buddy_login.php": out = login(in, extra); break;
            case "buddyclub.example/ajax/buddy_unsubscribe_direct.php":
                out = cancelDirect(checkPassword(in.get("email"), in.get("pswd")), "Wrong e-mail or password.");
                break;
            case "matchstats.example/ajax/buddy_google_actions.php": out = googleAction(in); break;
            case "matchstats.example/ajax/buddy_subscription_ajax.php":
                out = cancelDirect(session, "You are not logged in.");
                break;
            default: return null;
        }
        return toJson(out);
    }

    /** Session check at the app's start: prices, payment options and the session's subscription. */
    static Map<String, Object> appStart(Map<String, String> in, Account session) {
        if (in.containsKey("device_token") && !in.get("device_token").isEmpty()) tokens.add(in.get("device_token"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("contract_price", price);
        out.put("contract_price_special", specialPrice);
        out.put("direct_pay", directPay ? 1 : 0);
        out.put("lb_access", lbAccess ? 1 : 0);
        out.put("is_logged_in", session != null ? 1 : 0);
        subscription(out, session);
        return out;
    }

    static void subscription(Map<String, Object> out, Account a) {
        boolean running = a != null && a.running();
        out.put("sub_google", running && a.kind.equals("google") ? 1 : 0);
        out.put("sub_direct", running && a.kind.equals("direct") ? 1 : 0);
        out.put("sub_direct_link", running && a.kind.equals("direct") ? a.link : "");
    }

    static Map<String, Object> tokenChanged(Map<String, String> in) {
        tokens.remove(in.getOrDefault("old_token", ""));
        tokens.add(in.get("new_token"));
        System.out.println("Push tokens: " + tokens);
        return result(0);
    }

    /** Stage 1 checks the data and whether the e-mail is known; stage 2 creates the subscription. */
    static Map<String, Object> register(Map<String, String> in, boolean card) {
        List<String> errors = new ArrayList<>();
        String email = in.getOrDefault("email", "").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) errors.add("The e-mail address is not valid.");
        if (!in.getOrDefault("firstname", "").matches("(?U)\\p{L}{3,}.*")) errors.add("The first name must have at least 3 letters.");
        if (in.getOrDefault("lastname", "").isBlank()) errors.add("The last name is missing.");
        String p1 = in.getOrDefault("p1", "");
        if (p1.length() < 8) errors.add("The password must have at least 8 characters.");
        if (!p1.equals(in.get("p2"))) errors.add("The passwords do not match.");
        String number = in.getOrDefault("number", "").replace(" ", "");
        if (card) checkCard(number, in.getOrDefault("expire", ""), in.getOrDefault("code", ""), errors);
        boolean stage1 = "1".equals(in.get("stage"));
        if (!card && !stage1) {
            if (in.getOrDefault("subscriptionId", "").isEmpty() || in.getOrDefault("purchaseToken", "").isEmpty())
                errors.add("The Google Play purchase is missing.");
            else if (!paid.contains(in.get("purchaseToken")))
                errors.add("The Google Play purchase could not be verified.");
        }
        if (!errors.isEmpty()) {
            Map<String, Object> out = result(1);
            out.put("error_msg", errors);
            return out;
        }
        Account known = accounts.get(email);
        if (stage1) {
            Map<String, Object> out = result(0);
            out.put("user_exists", known == null ? 0 : 1);
            out.put("user_banned", known != null && known.ended() ? 1 : 0);
            return out;
        }
        Account a = new Account();
        a.id = known != null ? known.id : accounts.size() + 1;
        a.email = email;
        a.firstName = in.get("firstname");
        a.lastName = in.get("lastname");
        a.password = p1;
        a.end = System.currentTimeMillis() + 7 * DAY;
        Map<String, Object> out = result(0);
        if (card) {
            a.kind = "direct";
            a.product = "1".equals(in.get("special")) ? "soccerbuddy_special_subscription" : "soccerbuddy_premium_week";
            a.link = "https://buddyclub.example/vipclub/manage_subscription.php?id=" + a.id;
            if (!paid.contains(number)) a.status = "payment_failed";
            out.put("sub_direct_link", a.link);
        } else {
            a.kind = "google";
            a.product = in.get("subscriptionId");
            a.token = in.get("purchaseToken");
        }
        accounts.put(email, a);
        out.put("msg", "Welcome, " + a.firstName + "! Your subscription runs until " + date(a.end) + ". Log in to start.");
        return out;
    }

    static void checkCard(String number, String expire, String code, List<String> errors) {
        if (!number.matches("\\d{13,16}")) errors.add("The card number is not valid.");
        Matcher m = Pattern.compile("(\\d\\d)/(\\d\\d)").matcher(expire);
        boolean valid = m.matches() && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(1)) <= 12;
        if (valid) {
            java.time.YearMonth now = java.time.YearMonth.now();
            valid = !java.time.YearMonth.of(2000 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1))).isBefore(now);
        }
        if (!valid) errors.add("The card has expired or its date is not valid.");
        if (!code.matches("\\d{3}")) errors.add("The security code is not valid.");
    }

    static Map<String, Object> login(Map<String, String> in, List<String> headers) {
        Account a = checkPassword(in.get("emailaddress"), in.get("password"));
        Map<String, Object> out;
        if (a == null || a.ended() || a.status.equals("payment_failed")) {
            out = result(a == null ? 1 : a.ended() ? 2 : 3);
            out.put("error_msg", List.of(a == null ? "Wrong e-mail or password."
                : a.ended() ? "Your subscription has ended." : "The last payment of your card subscription failed."));
            return out;
        }
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(id, a);
        headers.add("Set-Cookie: PHPSESSID=" + id + "; path=/");
        out = result(0);
        out.put("firstname", a.firstName);
        out.put("lastname", a.lastName);
        out.put("email", a.email);
        subscription(out, a);
        return out;
    }

    static Account checkPassword(String email, String password) {
        Account a = email == null ? null : accounts.get(email.trim().toLowerCase());
        return a != null && a.password.equals(password) ? a : null;
    }

    /** Cancels a card subscription: it runs until its end date, or ends now when its payment failed. */
    static Map<String, Object> cancelDirect(Account a, String noAccount) {
        Map<String, Object> out;
        if (a == null || !a.kind.equals("direct") || !(a.status.equals("active") || a.status.equals("payment_failed"))) {
            out = result(1);
            out.put("error_msg", a == null ? noAccount : "There is no card subscription to cancel.");
            return out;
        }
        if (a.status.equals("payment_failed")) {
            a.status = "ended";
            a.end = System.currentTimeMillis();
        } else a.status = "cancelled";
        out = result(0);
        out.put("msg", "Your card subscription is cancelled. It ends on ");
        out.put("date", date(a.end));
        return out;
    }

    static Map<String, Object> googleAction(Map<String, String> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        Account a = null;
        for (Account b : accounts.values())
            if (b.token != null && b.token.equals(in.get("purchaseToken"))) a = b;
        if (a == null) {
            out.put("msg", "No subscription is known for this purchase.");
            return out;
        }
        if ("revoke".equals(in.get("oper"))) {
            a.status = "ended";
            a.end = System.currentTimeMillis();
            Account revoked = a;
            sessions.values().removeIf(s -> s == revoked);
            out.put("msg", "Your subscription is revoked. It ended on ");
        } else {
            a.status = "cancelled";
            out.put("msg", "Your subscription is cancelled. It runs until ");
        }
        out.put("date", date(a.end));
        return out;
    }

    static Map<String, Object> result(int error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", error);
        return out;
    }

    static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(time));
    }

    static String cookie(String header) {
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : "";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The app's JSON bodies are flat objects of strings and numbers. */
    static Map<String, String> parseJson(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\s]+)").matcher(body);
        while (m.find()) map.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        return map;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }

    static String toJson(Object o) {
        if (o instanceof Number) return o.toString();
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(toJson(e));
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
