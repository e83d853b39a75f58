package org.openhome.net.controlpoint.proxies;

import org.jupnp.model.action.ActionInvocation;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;

/** Stand-in for OpenHome ohNet (see JupnpConfiguration): a media server's ContentDirectory:1 service. */
public class CpProxyUpnpOrgContentDirectory1 extends CpProxy {
    public CpProxyUpnpOrgContentDirectory1(CpDevice device) {
        super(device, "ContentDirectory", 1);
    }

    /** browseFlag: "BrowseDirectChildren" or "BrowseMetadata"; requestedCount 0 asks for all. */
    public Browse syncBrowse(String objectId, String browseFlag, String filter, long startingIndex,
                             long requestedCount, String sortCriteria) {
        return new Browse(invoke("Browse", "ObjectID", objectId, "BrowseFlag", browseFlag, "Filter", filter,
                "StartingIndex", startingIndex, "RequestedCount", requestedCount, "SortCriteria", sortCriteria));
    }

    /**
     * The ContentDirectory:1 Browse reply also returns UpdateID, which is not kept here.
     */
    public static class Browse {
        final String result;
        final long numberReturned;
        final long totalMatches;

        Browse(ActionInvocation<?> reply) {
            result = output(reply, "Result");
            numberReturned = Long.parseLong(output(reply, "NumberReturned"));
            totalMatches = Long.parseLong(output(reply, "TotalMatches"));
        }

        /** The DIDL-Lite text. */
        public String getResult() {
            return result;
        }

        public long getNumberReturned() {
            return numberReturned;
        }

        public long getTotalMatches() {
            return totalMatches;
        }
    }
}
