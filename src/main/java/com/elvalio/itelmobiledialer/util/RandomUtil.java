/*
 * Gives random ints from one shared SecureRandom.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

public final class RandomUtil {
    private static final SecureRandom random = new SecureRandom();

    /** A random non-negative int. */
    public static int nextRandom() {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
