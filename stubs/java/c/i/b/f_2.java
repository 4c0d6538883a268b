package c.i.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2core.Extras: string key/values a request carries and its download
 * reports back.
 */
public class f_2 {

    private final Map<String, String> map;

    public f_2(Map<String, String> map) {
        this.map = new HashMap<>(map);
    }

    /** getMap: a copy of the values. */
    public Map<String, String> d() {
        return new HashMap<>(map);
    }
}
