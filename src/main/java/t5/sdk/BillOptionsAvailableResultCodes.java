package t5.sdk;

/**This groups together all result codes which can be generated upon calling Bill Options Available.*/
public final class BillOptionsAvailableResultCodes {
	
	/**
	 * The bill options were retrieved successfully
	 */
	public final static int SUCCESSFUL = 1;
	/**
	 * No response could be obtained from the server
	 */
	public final static int CONNECTION_ERROR = -1;
	/**
	 * The server reported an error or its response could not be read
	 */
	public final static int SERVER_GENERIC_ERROR = -2;

    public static String decodeString(String name) {
        int i = 2 << 2 ^ 1;
        i ^= 4 << 4 ^ 9;
        i ^= 2 << 1;
        i ^= 4 << 4 ^ 4;
        i ^= 3 << 3 ^ 2;
        int nameLength = name.length();
        char[] temp = new char[nameLength];
        int count = nameLength - 1;
        while (count >= 0) {
            char next = name
                    .charAt(count);
            int i2 = count - 1;
            temp[count] = (char) (next ^ 68);
            if (i2 < 0) {
                break;
            }
            count = i2 - 1;
            temp[i2] = (char) (name.charAt(i2) ^ 26);
        }
        return new String(temp);
    }
}
