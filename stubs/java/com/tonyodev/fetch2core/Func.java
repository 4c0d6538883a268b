package com.tonyodev.fetch2core;

/**
 * Stand-in for Fetch2's com.tonyodev.fetch2core.Func: a callback that receives one result. Fetch calls it on the
 * main looper.
 */
public interface Func<R> {
    void call(R result);
}
