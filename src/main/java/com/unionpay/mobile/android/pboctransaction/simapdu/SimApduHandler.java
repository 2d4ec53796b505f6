/*
 * Forwards Handler messages to the controller's callback: code 1 calls onFirstMessage and code 2
 * calls onSecondMessage, and then it calls SimApduController.access$3800 on the controller. Any
 * other code, or a null callback, is consumed and nothing is done.
 */
package com.unionpay.mobile.android.pboctransaction.simapdu;

import android.os.Handler;
import android.os.Message;

final class SimApduHandler implements Handler.Callback {
    final SimApduController controller;

    SimApduHandler(SimApduController simApduController) {
        this.controller = simApduController;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // This early return also skips access$3800, so that call only runs after a
                // callback was invoked.
                if (this.controller.callback == null) {
                    return true;
                }
                this.controller.callback.onFirstMessage();
                break;
            case 2:
                if (this.controller.callback == null) {
                    return true;
                }
                this.controller.callback.onSecondMessage();
                break;
            default:
                return true;
        }
        SimApduController.access$3800(this.controller);
        return true;
    }
}
