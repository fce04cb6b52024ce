// Stand-in for the ad network's error, passed to RewardedVideoAdListener.onError (Facebook only
// logs it).
package ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
