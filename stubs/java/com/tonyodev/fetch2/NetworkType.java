package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2.NetworkType: the networks a download may use. ALL is the only one the
 * app asks for, and the stand-in does not watch the network.
 */
public enum NetworkType {
    ALL
}
