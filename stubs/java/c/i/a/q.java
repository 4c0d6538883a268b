package c.i.a;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.Request: a URL to fetch into a file, with its priority, network type,
 * tag and extras.
 */
public class q {

    final String url;
    final String file;
    o priority = o.NORMAL;
    n networkType = n.ALL;
    String tag;
    c.i.b.f_2 extras = new c.i.b.f_2(new java.util.HashMap<String, String>());

    public q(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The id is made from the URL and the file, as Fetch makes it. */
    public int getId() {
        return url.hashCode() * 31 + file.hashCode();
    }

    /** setPriority */
    public void l(o priority) {
        this.priority = priority;
    }

    /** setNetworkType */
    public void k(n networkType) {
        this.networkType = networkType;
    }

    /** setTag */
    public void m(String tag) {
        this.tag = tag;
    }

    /** setExtras */
    public void h(c.i.b.f_2 extras) {
        this.extras = extras;
    }

    /** getExtras */
    public c.i.b.f_2 s() {
        return extras;
    }
}
