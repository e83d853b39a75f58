/*
 * Decides, on newer platform versions, whether an address is this device's IPv4 Wi-Fi address.
 * IPv6 text is refused first. Then the address packed by ipToInt must equal the one WifiInfo
 * reports, and at least one of the networks the system knows must report the Wi-Fi type.
 */
package app.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class LollipopWifiChecker extends WifiAddressChecker
{
     @Override
     public boolean isOnWifi(Context context, InetAddress ip)
     {
          ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          // A colon in the host text marks IPv6. ipToInt's Inet4Address cast and WifiInfo's int
          // address cannot handle that, so the check stops here.
          boolean ip4 = ip.getHostAddress().indexOf(':') < 0;
          if (!ip4)
               return false;
          else
          {
               WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
               wifiManager.getDhcpInfo();
               WifiInfo wifiInfo = wifiManager.getConnectionInfo();
               Network[] networks = cm.getAllNetworks();
               int ipAsInt = ipToInt(ip);
               // One Wi-Fi network among all networks is enough; the address comparison is the
               // same for each. A network that went away meanwhile has no info and is skipped.
               for(Network network: networks)
               {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && wifiInfo.getIpAddress() == ipAsInt)
                         return true;
               }
               // This is reached with no networks at all, with no network of Wi-Fi type, or when
               // the addresses differ.
               return false;
          }
     }
}
