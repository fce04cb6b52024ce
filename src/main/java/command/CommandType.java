package command;

/**
 * The ONE store v4 plug-in commands; getCommand() is the method name sent in the request JSON.
 */
public enum CommandType {
    request_product_info("request_product_info"),
    request_purchase_history("request_purchase_history"),
    change_product_properties("change_product_properties"),
    check_purchasability("check_purchasability");

    private final String command;

    CommandType(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
