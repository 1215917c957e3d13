/*
 * Builds random identifiers from a fresh `Random` on each call. `a` fills a UUID-shaped template,
 * keeping the dashes and the fixed '4'. `b` produces a six-character base-36 string.
 */
package com.mux.stats.sdk.core.c;

import java.util.Random;

public class c {

    // Fills a version-4 style UUID template with random hex digits
    public static String a() {
        Random rand = new Random();
        String guuid = "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx";
        String st = "";
        int r;
        char c;
        for (int i = 0; i < guuid.length(); i++) {
            r = rand.nextInt(16);
            c = guuid.charAt(i);
            if (c == 'x') {
                st += Integer.toHexString(r);
            } else if (c == 'y') {
                // The `y` position keeps only the low two bits and sets bit 3, so it is always 8
                // to b. For example, r=13 (1101) gives 01 | 1000 = 1001, which is "9".
                st += Integer.toHexString((r & 0x03) | 0x08);
            } else {
                st += c;
            }
        }
        return st;
    }

    public static String b() {
        Random rand = new Random();
        // Pads with zeros, then keeps the last six characters, so a short result such as "a1b"
        // becomes "000a1b".
        String vid = "000000" + Integer.toString(rand.nextInt() << 0, 36);
        vid = vid.substring(vid.length() - 6);
        return vid;
    }
}
