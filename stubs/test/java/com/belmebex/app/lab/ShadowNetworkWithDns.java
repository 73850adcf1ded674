/*
 * STAND-IN for the device's per-network name lookups, for Robolectric. Network.getAllByName and
 * getByName call libcore-only InetAddress methods the JVM lacks (NoSuchMethodError under
 * Robolectric); in the lab the phone has one network, so the JVM resolver of the phone namespace
 * answers for it.
 */
package com.belmebex.app.lab;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkWithDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
