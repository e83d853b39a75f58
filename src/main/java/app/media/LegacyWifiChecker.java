/*
 * Decides, for older platform versions, whether an address is this device's own Wi-Fi address. It
 * compares the address, packed by ipToInt, with the int that the Wi-Fi connection info reports,
 * and also requires the Wi-Fi network info to have the Wi-Fi type.
 */
package app.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class LegacyWifiChecker extends WifiAddressChecker
{
     @Override
     public boolean isOnWifi(Context context, InetAddress ip)
     {
          ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          // A colon in the host text marks IPv6. Only IPv4 can match WifiInfo's int address, and
          // ipToInt casts to Inet4Address, so such addresses return false before either is used.
          boolean ip4 = ip.getHostAddress().indexOf(':') < 0;
          if (!ip4)
               return false;
          else
          {
               WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
               wifiManager.getDhcpInfo();
               WifiInfo wifiInfo = wifiManager.getConnectionInfo();
               NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
               int ipAsInt = ipToInt(ip);
               return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && wifiInfo.getIpAddress() == ipAsInt;
          }
     }
}
