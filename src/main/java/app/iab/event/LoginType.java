/*
 * Login methods, each with an integer code and a retryable flag; only REFRESH_TOKEN and RETRY_API
 * are retryable. fromCode maps codes back to constants.
 */
package app.iab.event;

/**
 * 게스트/조이퍼/페이스북/구글/트위터/네이버/구글플레이/만료토큰/회원가입/API재시도/360/카카오
 */
public enum LoginType {
    /**
     * Codes skip 2 and jump from 12 to 28, so they are not ordinal positions.
     */
    NONE(0, false),
    GUEST(1, false),
    JOYPLE(3, false),
    FACEBOOK(4, false),
    GOOGLE(5, false),
    TWITTER(6, false),
    NAVER(7, false),
    GOOGLE_PLAY(8, false),
    REFRESH_TOKEN(9, true),
    JOIN(10, false),
    RETRY_API(11, true),
    CHINA_360(12, false),
    KAKAO(28, false);

    private int code;
    private boolean retryable;

    LoginType(int code, boolean retryable) {
        this.code = code;
        this.retryable = retryable;
    }

    /**
     * Unknown codes fall back to GUEST, including 0, so NONE is never returned; fromCode(2) and
     * fromCode(0) both give GUEST.
     */
    public static LoginType fromCode(int code) {
        switch (code) {
            case 1:
                return GUEST;
            case 3:
                return JOYPLE;
            case 4:
                return FACEBOOK;
            case 5:
                return GOOGLE;
            case 6:
                return TWITTER;
            case 7:
                return NAVER;
            case 8:
                return GOOGLE_PLAY;
            case 9:
                return REFRESH_TOKEN;
            case 10:
                return JOIN;
            case 11:
                return RETRY_API;
            case 12:
                return CHINA_360;
            case 28:
                return KAKAO;
            default:
                return GUEST;
        }
    }

    public int getCode() {
        return code;
    }
}
