// Stand-in for the game's C++ side. In the game these are JNI natives that DA_JoypleBilling calls to
// report back to the C++ code; here each call is recorded in calls (for runs and tests to
// read) and printed to System.out.
package com.example.jniexample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JoypleBilling {

    /** Every native callback received, in order, as "OnPayment(payload)" or "PaymentError(code, message)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void native_OnPayment_CALLBACK(String payload) {
        record("OnPayment(" + payload + ")");
    }

    public static void native_PaymentError_CALLBACK(int errorCode, String message) {
        record("PaymentError(" + errorCode + ", " + message + ")");
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("[C++ side] native_" + call);
    }
}
