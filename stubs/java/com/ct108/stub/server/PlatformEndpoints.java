// Stand-in for the platform's servers: what each endpoint does with a request (signs checked, users signed in,
// orders made and kept, verify codes made and checked, card charges answered unpaid unless a test accepts them).
package com.ct108.stub.server;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in platform servers' endpoints; state is kept in memory. */
final class PlatformEndpoints {

    private static final String SIGN_ERROR = "签名错误";
    private static final String UNPAID = "充值卡无效或余额不足，充值失败";
    private static final String WRONG_CODE = "验证码错误";

    private final String appId;
    private final String loginKey;
    private final String payKey;
    private final String mallKey;
    private final String loginPath;

    volatile boolean cardChargeAccepted;
    /** verify code key -> the code its image shows; a key is used up by one charge. */
    final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    /** token -> {user id, name}. */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** order number -> the fields it was made with, plus "status". */
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mallOrders = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    PlatformEndpoints(JSONObject settings) {
        appId = settings.optString("appId");
        loginKey = settings.optString("loginKey");
        payKey = settings.optString("payKey");
        mallKey = settings.optString("mallKey");
        JSONObject channel = settings.optJSONObject("channel");
        String proxy = channel == null ? "" : channel.optString("loginProxyName");
        loginPath = "/" + (proxy.isEmpty() ? "login" : proxy) + ".aspx";
    }

    /** The answer body, or null when the port has no such endpoint or method. */
    String answer(int port, String method, String path, Map<String, String> p) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (port == PlatformServers.SDK_PORT) {
            if (get && path.equals(loginPath)) {
                return login(p);
            } else if (post && path.equals("/ThirdPay/CreateTrade")) {
                return mobileCreateTrade(p);
            } else if (post && path.equals("/ThirdPay/ReturnTrade")) {
                return mobileReturnTrade(p);
            } else if (get && path.equals("/CardPay/VerifyCode")) {
                String key = newVerifyKey();
                return new JSONObject().put("result_code", 0).put("data", new JSONObject()
                        .put("verify_code_image", VerifyImage.png(verifyCodes.get(key)))
                        .put("verify_code_key", key)).toString();
            } else if (post && path.equals("/CardPay/Charge")) {
                return mobileCharge(p);
            } else if (post && path.equals("/api/Trade/CreateOrder")) {
                return mallCreateOrder(p);
            }
        } else if (port == PlatformServers.OAUTH_PORT) {
            if ((get || post) && path.equals("/thirdlogin")) {
                return thirdLogin(p);
            }
        } else if (port == PlatformServers.BIND_PORT) {
            if ((get || post) && path.equals("/mobile/UserBindAuthMobile.aspx")) {
                return bindInfo(p);
            }
        } else if (port == PlatformServers.PAY_PORT) {
            if (post && path.equals("/thirdpay/createtrade.aspx")) {
                return createTrade(p);
            } else if (get && path.equals("/thirdpay/returntrade.aspx")) {
                return returnTrade(p);
            } else if (get && path.equals("/verifycode.aspx")) {
                String key = newVerifyKey();
                String image = URLEncoder.encode(VerifyImage.png(verifyCodes.get(key)), "UTF-8");
                return data(new JSONObject().put("result_code", 1).put("ext_info", new JSONObject()
                        .put("verify_code_image", image).put("verify_code_key", key)));
            } else if (post && path.equals("/cardpay/chargecard.aspx")) {
                return chargeCard(p);
            }
        }
        return null;
    }

    // ---- accounts

    private String login(Map<String, String> p) throws JSONException {
        String sign = md5(p.get("code") + p.get("appid") + p.get("dg") + loginKey);
        if (!sign.equals(p.get("sign"))) {
            return new JSONObject().put("return_code", -2).put("message", "sign error").toString();
        }
        String name = p.get("name") == null ? "" : p.get("name");
        return signedIn("ok", "session:" + p.get("code") + "\n" + name, name);
    }

    private String thirdLogin(Map<String, String> p) throws JSONException {
        String type = p.get("type");
        String openId = first(p, "openid", "open_id", "openId", "uid", "uin", "userid", "user_id");
        if (type == null || type.isEmpty() || openId == null) {
            return new JSONObject().put("return_code", -1).put("message", "缺少参数 type 或 openid").toString();
        }
        String name = first(p, "nickname", "nick_name", "name", "username", "user_name");
        return signedIn("", "third:" + type + ":" + openId, name == null ? "tp" + type + "_" + openId : name);
    }

    /** The user of the identity (same identity, same user id) with a fresh token. */
    private String signedIn(String message, String identity, String name) throws JSONException {
        byte[] digest = digest("MD5", identity);
        int userId = 10000000 + (((digest[0] & 0x7f) << 24 | (digest[1] & 0xff) << 16
                | (digest[2] & 0xff) << 8 | (digest[3] & 0xff)) % 90000000);
        String token = hex(randomBytes(16));
        users.put(token, new String[] {String.valueOf(userId), name});
        return new JSONObject().put("return_code", 0).put("message", message).put("Data", new JSONObject()
                .put("userid", userId).put("name", name).put("token", token)).toString();
    }

    private String bindInfo(Map<String, String> p) throws JSONException {
        String[] user = users.get(String.valueOf(p.get("token")));
        if (user == null || !user[0].equals(p.get("userid"))) {
            return new JSONObject().put("return_code", -1).put("message", "token无效").toString();
        }
        return new JSONObject().put("return_code", 0).put("message", "").put("Data", new JSONObject()
                .put("userid", Integer.parseInt(user[0])).put("mobile", "").put("bindtype", 0)).toString();
    }

    // ---- pay proxy (form fields, answers under "data", result_code 1 = done)

    private String createTrade(Map<String, String> p) throws JSONException {
        String refused = orderRefusal(p, payKey);
        if (refused != null) {
            return data(failure(refused));
        }
        String orderNo = keepOrder(p, "created");
        return data(new JSONObject().put("result_code", 1).put("result_msg", "").put("order_no", orderNo)
                .put("ext_info", extInfo(p, orderNo)));
    }

    private String returnTrade(Map<String, String> p) throws JSONException {
        String refused = returnRefusal(p);
        return data(refused == null ? new JSONObject().put("result_code", 1).put("result_msg", "") : failure(refused));
    }

    private String chargeCard(Map<String, String> p) throws JSONException {
        String refused = chargeRefusal(p);
        if (refused != null) {
            return data(failure(refused));
        }
        return data(new JSONObject().put("result_code", 1).put("result_msg", "")
                .put("order_no", keepOrder(p, "paid")).put("ext_info", nonceOf(p)));
    }

    // ---- mobile pay (JSON fields, result_code 0 = done)

    private String mobileCreateTrade(Map<String, String> p) throws JSONException {
        String refused = orderRefusal(p, payKey);
        String args = String.valueOf(p.get("ext_args")).trim();
        if (refused == null && args.startsWith("{")) {
            String mallOrder = new JSONObject(args).optString("certificate_no", null);
            if (mallOrder != null && !mallOrders.containsKey(mallOrder)) {
                refused = "商城订单不存在";
            }
        }
        if (refused != null) {
            return mobileFailure(refused.equals(SIGN_ERROR) ? 1 : 3, refused);
        }
        String orderNo = keepOrder(p, "created");
        return new JSONObject().put("result_code", 0).put("data", new JSONObject()
                .put("order_no", orderNo).put("ext_info", extInfo(p, orderNo))).toString();
    }

    private String mobileReturnTrade(Map<String, String> p) throws JSONException {
        String refused = returnRefusal(p);
        if (refused != null) {
            return mobileFailure(refused.equals(SIGN_ERROR) ? 1 : 3, refused);
        }
        return new JSONObject().put("result_code", 0).put("result_message", "").toString();
    }

    private String mobileCharge(Map<String, String> p) throws JSONException {
        String refused = chargeRefusal(p);
        if (refused != null) {
            return mobileFailure(refused.equals(SIGN_ERROR) ? 1 : 2, refused);
        }
        return new JSONObject().put("result_code", 0).put("data", new JSONObject()
                .put("order_no", keepOrder(p, "paid")).put("ext_info", nonceOf(p))).toString();
    }

    // ---- mall (JSON fields, "Code" 0 = done)

    private String mallCreateOrder(Map<String, String> p) throws JSONException {
        if (!signOk(p, mallKey)) {
            return new JSONObject().put("Code", 1).put("Message", SIGN_ERROR).toString();
        }
        String orderNo = "M" + newOrderNo();
        mallOrders.put(orderNo, new TreeMap<>(p));
        return new JSONObject().put("Code", 0).put("Message", "")
                .put("Data", new JSONObject().put("OrderNo", orderNo)).toString();
    }

    // ---- the checks

    private String orderRefusal(Map<String, String> p, String key) {
        if (!signOk(p, key)) {
            return SIGN_ERROR;
        }
        try {
            if (new BigDecimal(String.valueOf(p.get("price"))).signum() > 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        return "价格错误";
    }

    /** A pay-return report is kept with its order when signed and about a known order. */
    private String returnRefusal(Map<String, String> p) {
        if (!signOk(p, payKey)) {
            return SIGN_ERROR;
        }
        Map<String, String> order = orders.get(String.valueOf(p.get("order_no")));
        if (order == null) {
            return "订单不存在";
        }
        order.put("client_pay_status", String.valueOf(p.get("client_pay_status")));
        order.put("call_back_data", String.valueOf(p.get("call_back_data")));
        order.put("returned_at", String.valueOf(System.currentTimeMillis()));
        return null;
    }

    /** Sign, then the verify code against its key (the key is used up), then the card; unpaid unless accepted. */
    private String chargeRefusal(Map<String, String> p) {
        String refused = orderRefusal(p, payKey);
        if (refused != null) {
            return refused;
        }
        String code = verifyCodes.remove(String.valueOf(p.get("verify_code_key")));
        String given = p.get("verify_code");
        if (code == null || given == null || !code.equalsIgnoreCase(given.trim())) {
            return WRONG_CODE;
        }
        if (isEmpty(p.get("card_no")) || isEmpty(p.get("card_pwd"))) {
            return "卡号、密码不能为空";
        }
        return cardChargeAccepted ? null : UNPAID;
    }

    /** Sorted fields except sign, key=value joined with "&", then "&key=" + key; MD5. */
    private boolean signOk(Map<String, String> p, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(p).entrySet()) {
            if (field.getKey().equals("sign")) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(field.getKey()).append('=').append(field.getValue());
        }
        text.append("&key=").append(key);
        return md5(text.toString()).equals(p.get("sign"));
    }

    // ---- orders

    private String keepOrder(Map<String, String> p, String status) {
        String orderNo = newOrderNo();
        Map<String, String> order = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> field : p.entrySet()) {
            if (!field.getKey().equals("sign") && field.getValue() != null) {
                order.put(field.getKey(), field.getValue());
            }
        }
        order.put("status", status);
        orders.put(orderNo, order);
        return orderNo;
    }

    private String newOrderNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%06d", sequence.incrementAndGet() % 1000000);
    }

    /** The order's nonce comes back in ext_info, for the client's pay-result report. */
    private static JSONObject nonceOf(Map<String, String> p) throws JSONException {
        return new JSONObject().put("nonce_str", String.valueOf(p.get("nonce_str")));
    }

    /** What the pay way's client needs to pay the order, by way_op. */
    private JSONObject extInfo(Map<String, String> p, String orderNo) throws JSONException {
        String wayOp = String.valueOf(p.get("way_op"));
        JSONObject ext = nonceOf(p);
        if (wayOp.contains("alipay")) {
            String partner = "2088" + digits(appId + "alipay", 12);
            String product = first(p, "buy_props_id", "store_product_id");
            String content = "partner=\"" + partner + "\"&seller_id=\"" + partner + "\"&out_trade_no=\"" + orderNo
                    + "\"&subject=\"" + (product == null ? "商品" : product) + "\"&body=\"" + orderNo
                    + "\"&total_fee=\"" + p.get("price") + "\"&service=\"mobile.securitypay.pay\""
                    + "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
            try {
                ext.put("res_client_content", URLEncoder.encode(content, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            ext.put("res_client_sign_type", "MD5");
            ext.put("res_client_sign", md5(content + payKey));
        } else if (wayOp.contains("weixin")) {
            String wxAppId = isEmpty(p.get("partner_app_id")) ? "wx" + md5("wechat" + appId).substring(0, 16)
                    : p.get("partner_app_id");
            Map<String, String> req = new TreeMap<>();
            req.put("appid", wxAppId);
            req.put("partnerid", "1" + digits(appId + "wechat", 9));
            req.put("prepayid", "wx" + orderNo + hex(randomBytes(5)));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", hex(randomBytes(16)));
            req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> field : req.entrySet()) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
            ext.put("res_client_app_id", wxAppId);
            ext.put("res_client_partner_id", req.get("partnerid"));
            ext.put("res_client_prepay_id", req.get("prepayid"));
            ext.put("res_client_package", req.get("package"));
            ext.put("res_client_nonce_str", req.get("noncestr"));
            ext.put("res_client_timestamp", req.get("timestamp"));
            ext.put("res_client_sign", md5(text + "key=" + payKey).toUpperCase());
        } else if (wayOp.contains("unionbank")) {
            ext.put("res_client_trade_no", orderNo + random.nextInt(10));
        }
        return ext;
    }

    // ---- helpers

    private String newVerifyKey() {
        String key = hex(randomBytes(16));
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        verifyCodes.put(key, code.toString());
        return key;
    }

    private static String data(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data).toString();
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("result_code", -1).put("result_msg", message);
    }

    private static String mobileFailure(int code, String message) throws JSONException {
        return new JSONObject().put("result_code", code).put("result_message", message).toString();
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (!isEmpty(p.get(key))) {
                return p.get(key);
            }
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /** n decimal digits made from the text (the same text gives the same digits). */
    private static String digits(String text, int n) {
        StringBuilder out = new StringBuilder();
        for (byte b : digest("SHA-256", text)) {
            out.append((b & 0xff) % 10);
        }
        return out.substring(0, n);
    }

    static String md5(String text) {
        return hex(digest("MD5", text));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
