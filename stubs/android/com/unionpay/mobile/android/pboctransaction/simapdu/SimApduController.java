// Stand-in for one class of the UnionPay payment SDK, SimApduController, with only what
// SimApduHandler (src/main/java) uses: the callback field and the synthetic accessor access$3800.
// It only has to compile; nothing in the app creates it.
package com.unionpay.mobile.android.pboctransaction.simapdu;

final class SimApduController {

    interface Callback {
        void onFirstMessage();

        void onSecondMessage();
    }

    Callback callback;

    // Named as SimApduHandler calls it. It stands for an internal step of the SDK that
    // this project does not carry, so it does nothing.
    static void access$3800(SimApduController controller) {
    }
}
