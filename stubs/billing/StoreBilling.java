// Stand-in for the app store's billing service, which can't be had here. It never takes a
// payment: every purchase answers unpaid, unless a test itself calls answerPaidForTest(true).
package billing;

public final class StoreBilling {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static boolean answerPaid;

    private StoreBilling() {
    }

    /** For tests only: what the next purchases answer. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, answerPaid);
    }
}
