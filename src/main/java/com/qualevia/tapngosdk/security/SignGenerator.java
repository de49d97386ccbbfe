/*
 * generateSignature turns the map into one canonical string and passes it to
 * generateSignatureForString, which can also sign a string directly. The hash type and key are
 * fixed per instance.
 */
package com.qualevia.tapngosdk.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a map as its entries sorted by key, "key=value" joined by "&" (null as ""), hashed with
 * SHA-256 (key unused) or HMAC-SHA512 under the key, in lower-case hex.
 */
public class SignGenerator {
    public enum HashType {
        HashTypeSHA256,
        HashTypeHMACSHA512
    }

    private final HashType hashType;
    private final String key;

    public SignGenerator(HashType hashType, String key) {
        this.hashType = hashType;
        this.key = key;
    }

    public String generateSignature(Map<String, String> map) throws GeneralSecurityException {
        List<String> pairs = new ArrayList<String>();
        // Copying into a TreeMap sorts the keys in natural String order, so insertion order does
        // not matter. For example, {b=2, c=null, a=1} becomes "a=1&b=2&c=". A null key makes the
        // copy throw.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            pairs.add(entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()));
        }
        return generateSignatureForString(String.join("&", pairs));
    }

    public String generateSignatureForString(String text) throws GeneralSecurityException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] hash;
        if (hashType == HashType.HashTypeSHA256) {
            hash = MessageDigest.getInstance("SHA-256").digest(data);
        } else {
            Mac mac = Mac.getInstance("HmacSHA512");
            // Only this branch reads the key, so it must be non-null for HMAC. The SHA-256 path
            // works with a null key, as the tests use it.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            hash = mac.doFinal(data);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // For a byte, %02x prints its two hex digits without sign extension, so -1 gives "ff".
            // The result is therefore 64 characters for SHA-256 and 128 for HMAC-SHA512.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
