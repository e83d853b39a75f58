/*
 * Finds the AVTransport service of a UPnP device, then downloads and parses its service
 * description. It parses the device description held in the device attributes and builds an
 * absolute URL for each service's SCPD path relative to the device's location URL. It stops at the
 * first service whose type contains "AVTransport". The description is then fetched with a blocking
 * HTTP GET, so callers must run it off the Android main thread.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.openhome.net.controlpoint.CpDevice;

public final class DeviceServiceLoader {
    /**
     * Finds the AVTransport service of the device and fetches its service description.
     * Returns null when the device has no AVTransport service or the request fails.
     */
    public static UpnpXmlParser.ServiceDescription fetchServiceDescription(CpDevice device) {
        final String
                baseUrl = device.getAttribute("Upnp.Location").getValue();
        String serviceURL = null;
        for
                (
                final UpnpXmlParser.ServiceInfo service
                :
                UpnpXmlParser.parseDeviceDescription
                        (
                                device.getAttribute("Upnp.DeviceXml").getValue(),
                                baseUrl
                        ).services
                )
        {
            final Uri baseUri = Uri.parse(baseUrl);
            final Uri.Builder builder = baseUri.buildUpon();
            builder.path("");
            builder.query("");
            final List<String> pathSegments = baseUri.getPathSegments();
            for (int i = 0; i < pathSegments.size() - 1; ++i)
            {
                builder.appendPath(pathSegments.get(i));
            } // for
            Log.d("UPNPDev", "service " + service.serviceId);
            Log.d("UPNPDev", "service URL " + service.scpdUrl);
            // An SCPD path that starts with a slash is absolute and replaces the rebuilt path; any
            // other path is appended, already encoded, under the location's directory.
            if (service.scpdUrl.charAt(0) == '/')
            {
                builder.path(service.scpdUrl);
            } // if
            else
            {
                builder.appendEncodedPath(service.scpdUrl);
            } // else
            final String candidateURL = builder.build().toString();
            Log.d("UPNPDev", "service URL " + candidateURL);
            // The match is a substring test, so any version of the AVTransport service type
            // qualifies; the loop keeps the URL of the first match.
            if (service.serviceType.contains("AVTransport"))
            {
                serviceURL = candidateURL;
                break;
            } // if
        } // for
        if (serviceURL != null)
        {
            final OkHttpClient client = new OkHttpClient();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(serviceURL);
            final Request request = requestBuilder.build();
            try
            {
                // An IOException from the request or from reading the body gives null, the same
                // result as a device with no AVTransport service.
                final String descriptionBody = client.newCall(request).execute().body().string();
                return UpnpXmlParser.parseServiceDescription(descriptionBody);
            } // try
            catch (final IOException e)
            {
                return null;
            } // catch
        } // if
        else
        {
            return null;
        } // else
    } // fetchServiceDescription
} // DeviceServiceLoader
