// Stands in for the UnionPay SDK's pay activity (an outside SDK that can't be had here): it shows
// nothing and at once answers the caller with pay_result (UPPayAssistEx.payResult(), "cancel" unless
// a test set it paid). Under Robolectric a test can deliver resultData() itself to the caller.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {

    /** The result Intent the pay activity answers with. */
    public static Intent resultData() {
        return new Intent().putExtra("pay_result", UPPayAssistEx.payResult());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, resultData());
        finish();
    }
}
