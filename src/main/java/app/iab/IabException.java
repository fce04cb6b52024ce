/*
 * Carries an IabResult as a checked exception. Every constructor funnels into the one taking a
 * result and a cause, which uses the result's message as the exception message.
 */
package app.iab;

import android.content.Context;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult result) { this(result, null); }

    public IabResult getResult() { return result; }

    public IabException(int response, String message, Context context) {

        this(new IabResult(response, message, context));
    }

    public IabException(IabResult result, Exception cause) {

        super(result.getMessage(), cause);

        this.result = result;
    }

    public IabException(int response, String message, Exception cause, Context context) {

        this(new IabResult(response, message, context), cause);
    }

}
