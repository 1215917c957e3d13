package tv.vhx.inapp;

/**
 * Outcome of a Play subscription purchase started through SubscriptionHandler.buy.
 */
public interface PaymentListener {

    void paymentSuccessful(PurchaseData purchase);

    void paymentCanceled();

    void paymentFailed();
}
