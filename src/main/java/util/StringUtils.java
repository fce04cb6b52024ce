package util;

public class StringUtils {

    /**
     * Null and "" are empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
