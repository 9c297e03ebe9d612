// Stand-in for the app store's billing service, which can't be had here. Every purchase is
// answered unpaid; only a test's own call to setPaid(true) makes purchases complete, each with a
// new purchase token.
package store;

import android.app.Activity;

import java.util.UUID;

public class AppStoreBilling {
    public static final int NOT_PAID = 1;

    public interface PurchaseListener {
        void onPurchased(String productId, String purchaseToken);

        void onPurchaseFailed(String message, int code);
    }

    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        if (paid) {
            listener.onPurchased(productId, UUID.randomUUID().toString());
        } else {
            listener.onPurchaseFailed("The store took no payment for " + productId, NOT_PAID);
        }
    }
}
