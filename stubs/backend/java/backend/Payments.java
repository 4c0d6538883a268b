package backend;

/**
 * The backend stand-in's paths for the cart, billing, orders and payment gateways, purchase history, subscriptions, the wallet, redeem codes, the sales dashboard.
 */
final class Payments {

    private Payments() {
    }

    static void register(final Backend backend) {
    }
}
