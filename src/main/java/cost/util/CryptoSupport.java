/*
 * Turns a hex string into an eight-element int key, one value from 0 to 255 per pair of hex
 * digits, or null when it does not parse.
 */
package cost.util;

public class CryptoSupport {

    public static final int CRMODE_CLEAR = 0;
    public static final int CRMODE_CHANNEL = 1;
    public static final int CRMODE_RAGENT = 2;

    public static int[] MakeCryptoKey(String keyhex) {
        int[] k = new int[8];
        // Short input is left-padded to 16 digits, so "1A" becomes "000000000000001A" and gives
        // k[7]=26; digits past the sixteenth are ignored.
        while(keyhex.length() < 16)
            keyhex = "0" + keyhex;
        try {
            for(int i = 0; i < 8; i++)
                k[i] = Integer.parseInt(keyhex.substring(i << 1, (i << 1) + 2), 16);
        } catch(Exception e) {
            return null;
        }
        return k;
    }

}
