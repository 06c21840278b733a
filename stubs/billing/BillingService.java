package billing;

/**
 * Stand-in for the app store's billing service: no purchase is ever paid, unless a test's own call
 * sets the answer.
 */
public class BillingService {

    private static boolean paid = false;

    /** For tests only. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static boolean purchase(String product) {
        return paid;
    }
}
