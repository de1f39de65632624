package com.melvetro.game.utils;

public class Base64 {

    /**
     * Decodes base64 text; flags are android.util.Base64's, 0 being the default alphabet.
     */
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
