package c.e.a.c.n0;

/** Stand-in for ExoPlayer 2.10's UnsupportedDrmException. Reason n: 1 unsupported scheme, 2 instantiation error. */
public final class x extends Exception {

    /** reason */
    public final int n;

    public x(int reason) {
        this(reason, null);
    }

    public x(int reason, Exception cause) {
        super(cause);
        this.n = reason;
    }
}
