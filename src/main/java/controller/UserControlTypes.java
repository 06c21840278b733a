/*
 * Small value types that the user's controller passes to screens: dialog buttons, per-build
 * feature flags, a balance and the outcome of a purchase.
 */
package controller;

import android.content.DialogInterface;

/**
 * The types that the user's controller hands to the screens.
 */
public class UserControlTypes {

    public static class Dialog {
        public static class Button {
            public final String text;
            public final DialogInterface.OnClickListener listener;

            /**
             * Pairs a label with the listener run on click; UserController.showDialog leaves out a
             * button passed as null.
             */
            public Button(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }

    /**
     * A build enables these by listing their exact names in the user_features array, which
     * UserController reads.
     */
    public enum Feature {
        CallVoip,
        ForgotPassword,
        ForgotUsername
    }

    /**
     * The balance text as the account gives it, plus the account's own low-balance flag.
     */
    public static class Balance {
        public final String text;
        public final boolean isLow;

        public Balance(String text, boolean isLow) {
            this.text = text;
            this.isLow = isLow;
        }
    }

    /**
     * The outcome of a credit purchase, shown once: clear() marks it handled.
     */
    public static class BuyCreditState {
        public enum Status {
            Pending,
            Cancelled,
            Error,
            PurchaseFailed,
            PurchaseOk
        }

        private final Status status;
        private final String message;
        private final boolean webPurchase;
        /**
         * Starts false, and only clear() sets it, so once a state is marked handled it stays
         * handled.
         */
        private boolean handled = false;

        /**
         * The message may be null, as for successful purchases; UserController passes webPurchase
         * true only for the website branch.
         */
        public BuyCreditState(Status status, String message, boolean webPurchase) {
            this.status = status;
            this.message = message;
            this.webPurchase = webPurchase;
        }

        public Status getStatus() {
            return status;
        }

        public boolean isHandled() {
            return handled;
        }

        public boolean isPending() {
            return status == Status.Pending;
        }

        public boolean isCancelled() {
            return status == Status.Cancelled;
        }

        public boolean isWebPurchase() {
            return webPurchase;
        }

        public String getMessage() {
            return message;
        }

        public void clear() {
            handled = true;
        }
    }
}
