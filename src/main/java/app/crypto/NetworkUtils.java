/*
 * Turns an IPv4 address held in an int, lowest byte as first octet, into the netmask of its
 * interface in the same byte order.
 */
package app.crypto;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Iterator;

public class NetworkUtils
{
     /**
      * Takes the first interface address with a prefix from 0 to 32, skipping any over 32, which
      * IPv6 entries can have. Prefix 24 gives -1 << 8 = 0xFFFFFF00, reversed to 0x00FFFFFF. Any
      * failure, including no interface for the address, returns 0.
      */
     public static int findNetmask(final int address) {
        int netmask = 0;
        try {
            final Iterator<InterfaceAddress> iterator = NetworkInterface.getByInetAddress(toInetAddress(address)).getInterfaceAddresses().iterator();
            InterfaceAddress interfaceAddress;
            short networkPrefixLength;
            do {
                if (!iterator.hasNext()) {
                    return netmask;
                }
                interfaceAddress = iterator.next();
                networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
            } while (networkPrefixLength > 32 || networkPrefixLength < 0);
            netmask = Integer.reverseBytes(-1 << 32 - networkPrefixLength);
            return netmask;
        }
        catch (Exception e) {
            return netmask;
        }
    }

    public static InetAddress toInetAddress(final long address) {
        final byte[] octets = { (byte)(address & 0xFFL), (byte)(address >> 8 & 0xFFL), (byte)(address >> 16 & 0xFFL), (byte)(address >> 24 & 0xFFL) };
        try {
            return InetAddress.getByAddress(octets);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
