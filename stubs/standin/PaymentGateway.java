package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the payment gateway, a server out of reach here. It serves payAuth and
 * payment-status over HTTPS on 127.0.0.1:443 for the hosts the SDK names (the JVM's hosts file
 * sends them here; its certificate comes from the build's keystore, system property
 * gateway.keyStore). It knows each merchant app by appId with its apiKey and RSA key pair, checks
 * a payAuth form's sign, timestamp, encrypted payload, amount and currency, opens a trade waiting
 * to be paid and signs its XML reply. Trades opened on a sandbox host (uat...) are seen only on
 * sandbox hosts. The wallet stand-in pays or closes them.
 */
public class PaymentGateway {
    public static final String PAY_AUTH_PATH = "/Mt/paymentApimt/payment/payAuth";
    public static final String STATUS_PATH = "/mwallet/v1/paymentgateway/payment-status";
    public static final String CODE_TIME_NOT_ALLOWED = "461";
    private static final long MAX_CLOCK_SKEW_MILLIS = 5 * 60 * 1000;
    private static final Set<String> CURRENCIES = Set.of("MUR", "USD", "EUR");

    public static class Merchant {
        public final String appId;
        public final String apiKey;
        public final String publicKey;
        final PrivateKey privateKey;

        Merchant(String appId, String apiKey, KeyPair keys) {
            this.appId = appId;
            this.apiKey = apiKey;
            this.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
            this.privateKey = keys.getPrivate();
        }
    }

    public static class Trade {
        public final String host;
        public final Merchant merchant;
        public final String paymentType;
        public final Map<String, String> payload;
        public final String paymentInfoId;
        public final String tradeNo;
        public final BigDecimal amount;
        public volatile String status = "WAIT_TO_PAY";
        public volatile String recurrentToken;
        public volatile BigDecimal customerWalletBalance;

        Trade(String host, Merchant merchant, String paymentType, Map<String, String> payload, long number) {
            this.host = host;
            this.merchant = merchant;
            this.paymentType = paymentType;
            this.payload = payload;
            this.paymentInfoId = "PI" + number;
            this.tradeNo = "T" + number;
            this.amount = payload.containsKey("totalPrice") ? new BigDecimal(payload.get("totalPrice")) : BigDecimal.ZERO;
        }

        boolean isSandbox() {
            return isSandboxHost(host);
        }
    }

    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    private final Map<String, Trade> trades = new ConcurrentHashMap<>();
    private final AtomicLong tradeNumbers = new AtomicLong(System.currentTimeMillis());
    private HttpsServer server;
    /** How far this server's clock is ahead of the devices'. */
    public volatile long clockOffsetMillis;
    /** How long a payAuth reply is held back. */
    public volatile long replyDelayMillis;

    public Merchant addMerchant(String appId) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] apiKey = new byte[24];
        new SecureRandom().nextBytes(apiKey);
        Merchant merchant = new Merchant(appId, Base64.getEncoder().encodeToString(apiKey), generator.generateKeyPair());
        merchants.put(appId, merchant);
        return merchant;
    }

    public Trade trade(String paymentInfoId) {
        return paymentInfoId == null ? null : trades.get(paymentInfoId);
    }

    public Trade tradeByMerTradeNo(String merTradeNo, boolean sandbox) {
        for (Trade trade : trades.values()) {
            if (trade.isSandbox() == sandbox && trade.payload.get("merTradeNo").equals(merTradeNo)) {
                return trade;
            }
        }
        return null;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("gateway.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("gateway.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PAY_AUTH_PATH, this::payAuth);
        server.createContext(STATUS_PATH, this::paymentStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void payAuth(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        sleep(replyDelayMillis);
        Merchant merchant = merchants.get(form.get("appId"));
        String code = "0";
        String message = "OK";
        String paymentInfoId = "";
        try {
            if (merchant == null) {
                throw new Refusal("404", "Unknown appId");
            }
            String sign = form.remove("sign");
            if (!sign(form, merchant.apiKey).equals(sign)) {
                throw new Refusal("401", "Sign mismatch");
            }
            checkTimestamp(form.get("timestamp"));
            Map<String, String> payload = decrypt(form.get("payload"), merchant);
            if (!form.get("merTradeNo").equals(payload.get("merTradeNo"))) {
                throw new Refusal("402", "Payload does not match merTradeNo");
            }
            Trade trade = new Trade(host(exchange), merchant, form.get("paymentType"), payload, tradeNumbers.incrementAndGet());
            if (!"R".equals(trade.paymentType) && trade.amount.signum() <= 0) {
                throw new Refusal("403", "Amount not accepted");
            }
            if (!CURRENCIES.contains(payload.get("currency"))) {
                throw new Refusal("403", "Currency not accepted");
            }
            trades.put(trade.paymentInfoId, trade);
            paymentInfoId = trade.paymentInfoId;
        } catch (Refusal refusal) {
            code = refusal.code;
            message = refusal.getMessage();
        } catch (RuntimeException | GeneralSecurityException | JSONException e) {
            code = "402";
            message = "Payload not readable";
        }
        String content = "<content><resultCode>" + code + "</resultCode><appId>" + escape(form.get("appId"))
                + "</appId><merTradeNo>" + escape(form.get("merTradeNo")) + "</merTradeNo><paymentInfoId>" + paymentInfoId
                + "</paymentInfoId><engMessage>" + message + "</engMessage><chiMessage>" + message
                + "</chiMessage><internal>" + code + "</internal></content>";
        // An unknown app has no key to sign with.
        String sign = merchant == null ? "" : "<sign>" + sign(content, merchant.apiKey) + "</sign>";
        reply(exchange, "<response>" + content + sign + "</response>");
    }

    private void paymentStatus(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String merTradeNo = query == null ? "" : URLDecoder.decode(query.replaceFirst("^merchantTradeNo=", ""), StandardCharsets.UTF_8);
        Trade trade = tradeByMerTradeNo(merTradeNo, isSandboxHost(host(exchange)));
        Map<String, String> status = new TreeMap<>();
        status.put("amount", trade == null ? "" : trade.amount.toPlainString());
        status.put("merTradeNo", merTradeNo);
        // As in the wallet's result, "0" means paid.
        boolean paid = trade != null && "TRADE_FINISHED".equals(trade.status);
        status.put("msg", trade == null ? "Trade not found" : paid ? "Paid" : "Not paid");
        status.put("resultCode", trade == null ? "404" : paid ? "0" : "402");
        status.put("tradeNo", trade == null ? "" : trade.tradeNo);
        status.put("tradeStatus", trade == null ? "" : trade.status);
        status.put("timestamp", format().format(System.currentTimeMillis() + clockOffsetMillis));
        BigDecimal balance = trade == null ? null : trade.customerWalletBalance;
        status.put("customerWalletBalance", balance == null ? "" : balance.toPlainString());
        status.put("sign", sign(status, null));
        reply(exchange, new JSONObject(status).toString());
    }

    private void checkTimestamp(String timestamp) throws Refusal {
        try {
            long skew = System.currentTimeMillis() + clockOffsetMillis - format().parse(timestamp).getTime();
            if (Math.abs(skew) <= MAX_CLOCK_SKEW_MILLIS) {
                return;
            }
        } catch (java.text.ParseException | NullPointerException e) {
            // refused below
        }
        throw new Refusal(CODE_TIME_NOT_ALLOWED, "Timestamp not allowed");
    }

    public static Map<String, String> decrypt(String payload, Merchant merchant) throws GeneralSecurityException, JSONException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, merchant.privateKey);
        byte[] data = Base64.getDecoder().decode(payload);
        int blockSize = ((RSAPrivateKey) merchant.privateKey).getModulus().bitLength() / 8;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            plain.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        JSONObject json = new JSONObject(plain.toString(StandardCharsets.UTF_8));
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.getString(key));
        }
        return map;
    }

    /** The payment sign: HMAC-SHA512 under key, or SHA-256 where key is null. */
    public static String sign(Map<String, String> map, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                    .append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sign(text.toString(), key);
    }

    static String sign(String text, String key) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] hash;
            if (key == null) {
                hash = MessageDigest.getInstance("SHA-256").digest(data);
            } else {
                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
                hash = mac.doFinal(data);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSandboxHost(String host) {
        return host.startsWith("uat");
    }

    private static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
