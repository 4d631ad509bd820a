package com.raldatia.chifamobileserver;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random access tokens: 32 bytes from a cryptographic source as URL-safe Base64 without padding.
 */
public final class SecureTokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureTokenGenerator() {
    }

    public static String nextToken() {
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
