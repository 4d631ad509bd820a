/*
 * Two connection choices; next() returns the following one, wrapping from FRP back to UPNP.
 */
package com.raldatia.chifamobileserver.enums;

public enum ConnectionMethods {
    UPNP, FRP;

    public static final ConnectionMethods[] values = values();

    public ConnectionMethods next(){
        return values[(this.ordinal() + 1) % values.length];
    }
}
