/*
 * Holds integer result codes for tier-info requests, plus a helper that turns an encoded string
 * back into text by XOR-ing each character with one of two keys, alternating from the end.
 */
package t5.sdk;

public final class TierInfoRequestResultCodes {
    public static final int SUCCESSFUL = 1;
    public static final int CONNECTION_ERROR = -1;
    public static final int SERVER_GENERIC_ERROR = -2;

    public static String decodeText(String cyphertext) {
        final int QUOT = 4 << 3 ^ 5;
        final int QUOTE_LENGTH = (3 ^ 5) << 1;
        final int AND = (2 ^ 5) << 4 ^ 0xC;
        final int AMPERSAND_LENGTH = (2 ^ 5) << 3 ^ 3;
        int index = cyphertext.length();
        // The array has the full length while index drops to the last position, so filling runs
        // from the end: for a 3-character input, positions 2 and 0 use 0x25 and position 1 uses
        // 0x3b.
        char [] chars = new char[index--];

        // Walks backwards, alternating the two XOR keys
        while (index >= 0) {
            char c = cyphertext.charAt(index);
            chars[index--] = (char) (c ^ 0x25); // 37

            if (index >= 0) {
                c = cyphertext.charAt(index);
                chars[index--] = (char) (c ^ 0x3b); // 59
            } else {
                break;
            }
        }

        return new String(chars);
    }
}
