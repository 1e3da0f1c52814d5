// Stands in for the Alipay SDK's PayTask (an outside SDK that can't be had here). It pays nothing:
// pay() answers "cancelled by the user" (resultStatus 6001), unless a test has called
// setTestPaid(true), in which case it answers paid (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean testPaid = false;

    /** For tests only: make every later pay() answer paid (true) or cancelled (false). */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call; answers in the SDK's "resultStatus={..};memo={..};result={..}" form. */
    public String pay(String orderInfo) {
        // orderInfo is ignored here; the real SDK submits it to Alipay.
        if (testPaid) {
            return "resultStatus={9000};memo={};result={success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
