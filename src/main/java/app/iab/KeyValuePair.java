/*
 * Pairs a string key with a string value, of which only the value can be read back.
 */
package app.iab;

public class KeyValuePair {

    private String key;
    private String value;

    /**
     * Stores both arguments as given, without checking either for null.
     */
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
