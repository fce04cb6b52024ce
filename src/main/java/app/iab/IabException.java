package app.iab;

import android.content.Context;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) { this(r, null); }

    public IabResult getResult() { return result; }

    public IabException(int response, String message, Context context) {

        this(new IabResult(response, message, context));
    }

    public IabException(IabResult r, Exception cause) {

        super(r.getMessage(), cause);

        result = r;
    }

    public IabException(int response, String message, Exception cause, Context context) {

        this(new IabResult(response, message, context), cause);
    }

}
