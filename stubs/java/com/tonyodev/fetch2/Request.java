package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.Request: a URL to fetch into a file, with its priority, network type,
 * tag and extras.
 */
public class Request {

    final String url;
    final String file;
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;
    String tag;
    com.tonyodev.fetch2core.Extras extras = new com.tonyodev.fetch2core.Extras(new java.util.HashMap<String, String>());

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The id is made from the URL and the file, as Fetch makes it. */
    public int getId() {
        return url.hashCode() * 31 + file.hashCode();
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtras(com.tonyodev.fetch2core.Extras extras) {
        this.extras = extras;
    }

    public com.tonyodev.fetch2core.Extras getExtras() {
        return extras;
    }
}
