// Stands in for the UnionPay SDK's UPPayAssistEx (an outside SDK that can't be had here). Like the
// real one it starts the pay activity for result (request code 10); the stand-in PayActivity answers
// pay_result "cancel", unless a test has called setTestPaid(true), then "success".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    public static final int REQUEST_CODE = 10;

    private static volatile boolean testPaid = false;

    /** For tests only: make the pay activity answer "success" (true) or "cancel" (false). */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    /** The pay_result the pay activity answers: "success" or "cancel". */
    public static String payResult() {
        return testPaid ? "success" : "cancel";
    }

    public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
                                    String orderInfo, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }
}
