/**
 * Receives the pay dialog's result: success zeroes the current pay point's remaining messages and
 * grants its reward, and failure runs onPayFailed.
 */
public class PayCallback {
    public void onPayResult(boolean result) {
        if (result) {
            System.out.println("callback-----支付成功");
            PayPointScreen.smsRemaining[PayPointScreen.currentIndex] = 0;
            PayPointScreen.applyReward();
        } else {
            System.out.println("callback-----未完成支付");
            PayPointScreen.onPayFailed();
        }
    }
}
