/*
 * Entry point for Wi-Fi address checks. On first use, isOnSameWifi creates the checker suited to
 * the running platform version and keeps it in a static field for every later call.
 */
package app.media;

import android.content.Context;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;

public abstract class WifiAddressChecker
{
     public static WifiAddressChecker checker;
     
     public static boolean isOnSameWifi(Context context, InetAddress ip)
     {
          if (checker == null)
               checker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopWifiChecker() : new LegacyWifiChecker();
          return checker.isOnWifi(context, ip);
     }

     public abstract boolean isOnWifi(Context context, InetAddress ip);

     // Packs the IPv4 address with the first byte lowest, as WifiInfo reports it
     public final int ipToInt(InetAddress ia)
     {
          byte[] address = ((Inet4Address) ia).getAddress();
          // The masks cut the sign-extended high bits of negative bytes; for example 168 is stored
          // as -88.
          int packed = (((int) address[3]) << 24) & 0xFF000000;
          packed += (address[2] << 16) & 0xFF0000;
          packed += (address[1] << 8) & 0xFF00;
          packed += (address[0]) & 0xFF;
          return packed;
     }
}
