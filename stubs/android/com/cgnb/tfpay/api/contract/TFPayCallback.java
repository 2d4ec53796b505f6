// Stand-in for the TFPay (bank payment) SDK's TFPayCallback: receives the payment result as an
// Intent with the extras "retCode" and "retMsg".
package com.cgnb.tfpay.api.contract;

import android.content.Intent;

public interface TFPayCallback {
    void onPayResult(Intent data);
}
