/*
 * Delegates the Dns lookup to the Android Network object and returns every address it finds as a
 * list, in the order the network returned them.
 */
package com.belmebex.app;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves host names through the given Network, so lookups use that network's DNS servers.
 */
public final class NetworkHostResolver implements Dns {
    final Network targetNet;

    public NetworkHostResolver(Network targetNet) { this.targetNet = targetNet; }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Resolution failures surface as UnknownHostException and propagate to the caller
        // unchanged.
        InetAddress[] all = targetNet.getAllByName(hostname);
        return java.util.Arrays.stream(all).collect(java.util.stream.Collectors.toList());
    }
}
