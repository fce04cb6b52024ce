// Stand-in for MyCard's payment SDK (tw.com.mycard.paymentsdk; no reachable registry serves it):
// the name of the result extra that the payment screen answers with.
package tw.com.mycard.paymentsdk.baseLib;

public class Config {

    public static final String PaySDK_Result = "PaySDK_Result";
}
