package com.qualevia.tapngosdk.security;

import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Encrypts a map, as a UTF-8 JSON object, under the merchant's RSA public key (Base64 of its X.509
 * DER form), block by block as the key size allows; the blocks are joined and Base64 encoded.
 */
public class PayloadGenerator {
    public enum EncryptionType {
        RSA_ECB_OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");

        private final String transformation;

        EncryptionType(String transformation) {
            this.transformation = transformation;
        }
    }

    // OAEP with SHA-1 takes 2 * 20 + 2 bytes of each block.
    private static final int OAEP_SHA1_OVERHEAD = 42;

    private final EncryptionType encryptionType;
    private final String publicKey;

    public PayloadGenerator(EncryptionType encryptionType, String publicKey) {
        this.encryptionType = encryptionType;
        this.publicKey = publicKey;
    }

    public String generatePayload(Map<String, String> map) throws GeneralSecurityException {
        byte[] data = new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance(encryptionType.transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = (key.getModulus().bitLength() + 7) / 8 - OAEP_SHA1_OVERHEAD;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] block = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
            out.write(block, 0, block.length);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
