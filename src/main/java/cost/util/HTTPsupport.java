/*
 * Static text helpers: one decodes %XX and %uXXXX escapes into characters, and the other replaces
 * a fixed set of characters with entity codes.
 */
package cost.util;

public class HTTPsupport {

    /*
     * Substitute the '%' char with its ASCII representation
     */

    public static String SubstituteHTTPQuotes(String s) {
        int i = 0;
        char c;
        // "a%20b" becomes "a b", and "%u0041" becomes "A"; after each replacement the scan
        // restarts one past the inserted character, so a decoded '%' is not decoded again.
        while( (i = s.indexOf('%', i)) >= 0) {
            // A '%' with fewer than two characters after it cannot hold an escape and is kept as
            // is.
            if(s.length() < i + 3) {
                i++;
                continue;
            }
            try {
            if(s.charAt(i + 1) == 'u') {
                if(s.length() < i + 6) {
                    i++;
                    continue;
                }
                c = (char)Integer.parseInt(s.substring(i + 2, i + 6), 16);
                s = s.substring(0, i) + c + s.substring(i + 6);
            } else {
                c = (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
                s = s.substring(0, i) + c + s.substring(i + 3);
            }
            } catch(NumberFormatException e) {
                // A '%' not followed by hex digits is left as is and scanning moves on.
                i++;
                continue;
            }
            i++;
        }
        return s;

    }


    /*
     * Conversion table for HTML compliance
     */

    public static final char[] xmlchars = {
            '&',
            '>',
            '<',
            '"',
            ' ',
            '\u00e0'
    };

    /**
     * The entries pair by index with xmlchars, so both arrays must keep the same length and order.
     */
    public static final String[] xmlcodes = {
            "&amp;",
            "&gt;",
            "&lt;",
            "&quot;",
            "&nbsp;",
            "a"
    };


    /**
     Substitute special meaning character with its XML/HTML representation
     **/
    public static String SubstituteXML(String s) {
        int i;
        String t;
        // Each character is processed in table order, and '&' comes first so the '&' that later
        // codes introduce is not escaped again; for example "a<b" becomes "a&lt;b".
        for(i = 0; i < xmlchars.length; i++) {
            t = null;
            while(s.indexOf(xmlchars[i]) >= 0) {
                if(t == null)
                    t = s.substring(0, s.indexOf(xmlchars[i])) + xmlcodes[i];
                else
                    t += s.substring(0, s.indexOf(xmlchars[i])) + xmlcodes[i];
                s = s.substring(s.indexOf(xmlchars[i])+1);
            }
            if(t == null)
                t = s;
            else
                t += s;
            s = t;
        }
        return s;
    }

}
