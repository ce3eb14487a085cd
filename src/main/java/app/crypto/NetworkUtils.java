package app.crypto;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Iterator;

public class NetworkUtils
{
     /**
      * The address int holds the first octet in its low byte, the same layout toInetAddress reads.
      * The netmask is returned in that layout. The result is 0 if no interface matches, no prefix
      * is usable, or anything throws.
      */
     public static int findNetmask(final int n) {
        int n2 = 0;
        try {
            final Iterator<InterfaceAddress> iterator = NetworkInterface.getByInetAddress(toInetAddress(n)).getInterfaceAddresses().iterator();
            InterfaceAddress interfaceAddress;
            short networkPrefixLength;
            do {
                if (!iterator.hasNext()) {
                    return n2;
                }
                interfaceAddress = iterator.next();
                networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
            } while (networkPrefixLength > 32 || networkPrefixLength < 0);
            n2 = Integer.reverseBytes(-1 << 32 - networkPrefixLength);
            return n2;
        }
        catch (Exception e) {
            return n2;
        }
    }

    public static InetAddress toInetAddress(final long n) {
        // The low byte becomes the first octet.
        final byte[] array = { (byte)(n & 0xFFL), (byte)(n >> 8 & 0xFFL), (byte)(n >> 16 & 0xFFL), (byte)(n >> 24 & 0xFFL) };
        try {
            return InetAddress.getByAddress(array);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
