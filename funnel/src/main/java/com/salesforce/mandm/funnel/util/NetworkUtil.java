package com.salesforce.mandm.funnel.util;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Network Utility to get the device name, etc.
 *
 */
public final class NetworkUtil {


    /**
     * Returns the local host name, or the address text when the name cannot be resolved; lookup
     * failure throws.
     */
    public static String getLocalHostname() throws IOException {
        return InetAddress.getLocalHost().getHostName();
    }

}
