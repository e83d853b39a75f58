package standins.upnp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

/**
 * Stand-in for a UPnP media server (a device is not rebuilt): the ContentDirectory of one folder.
 * Subfolders are containers and video files are items, by name; object ids are paths below the
 * folder ("0" is the folder). An item's res is a URL of StandInDevices' media server, which
 * answers byte ranges. Optional files beside a video, with its name: NAME.jpg or NAME.png as the
 * poster (upnp:albumArtURI) and NAME.properties with title, description, longDescription, date,
 * actors (separated by commas) and imdb (xbmc:uniqueidentifier).
 */
public class StandInMediaServer extends AbstractContentDirectoryService {
    static final Map<String, String> VIDEO_TYPES = Map.of("mp4", "video/mp4", "m4v", "video/mp4",
            "mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime", "webm", "video/webm",
            "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2t", "wmv", "video/x-ms-wmv");

    final File root;
    String mediaUrl; // base URL of the files, ends with "/"

    public StandInMediaServer(File root) {
        this.root = root;
    }

    /**
     * filter and orderBy are ignored here: children always come in file-name order with all their
     * properties, while ContentDirectory lets a client ask for a sort order and a subset of
     * properties.
     */
    @Override
    public BrowseResult browse(String objectId, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        File file = "0".equals(objectId) ? root : new File(root, objectId);
        if (!file.exists() || id(file) == null || !(file.isDirectory() || type(file) != null)) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectId);
        }
        try {
            if (browseFlag == BrowseFlag.METADATA) {
                return new BrowseResult(didl(List.of(file)), 1, 1);
            }
            List<File> children = children(file);
            int from = (int) Math.min(firstResult, children.size());
            int to = maxResults == 0 ? children.size() : (int) Math.min(children.size(), from + maxResults);
            return new BrowseResult(didl(children.subList(from, to)), to - from, children.size());
        } catch (IOException e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /** Subfolders and videos, by name; a file is none of them. */
    static List<File> children(File folder) {
        List<File> children = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || type(file) != null) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    static String type(File file) {
        String name = file.getName();
        return file.isFile() ? VIDEO_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) : null;
    }

    /** The path below the root, "0" for the root, null for a file outside it. */
    String id(File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(rootPath)) {
                return "0";
            }
            return path.startsWith(rootPath + File.separator)
                    ? path.substring(rootPath.length() + 1).replace(File.separatorChar, '/') : null;
        } catch (IOException e) {
            return null;
        }
    }

    String url(String id) {
        StringBuilder url = new StringBuilder(mediaUrl);
        for (String segment : id.split("/")) {
            url.append(url.charAt(url.length() - 1) == '/' ? "" : "/")
                    .append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }

    String didl(List<File> files) throws IOException {
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:xbmc=\"urn:schemas-xbmc-org:metadata-1-0/\">");
        for (File file : files) {
            String id = id(file);
            String parent = id.equals("0") ? "-1" : id(file.getParentFile());
            String name = file.getName();
            if (file.isDirectory()) {
                didl.append("<container id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parent))
                        .append("\" restricted=\"1\" childCount=\"").append(children(file).size()).append("\">")
                        .append(element("dc:title", name))
                        .append(element("upnp:class", "object.container.storageFolder")).append("</container>");
                continue;
            }
            String base = name.substring(0, name.lastIndexOf('.'));
            Properties about = new Properties();
            File aboutFile = new File(file.getParentFile(), base + ".properties");
            if (aboutFile.isFile()) {
                try (InputStream in = new FileInputStream(aboutFile)) {
                    about.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            didl.append("<item id=\"").append(xml(id)).append("\" parentID=\"").append(xml(parent))
                    .append("\" restricted=\"1\">")
                    .append(element("dc:title", about.getProperty("title", base)))
                    .append(element("upnp:class", "object.item.videoItem.movie"))
                    .append(element("dc:date", about.getProperty("date",
                            new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(file.lastModified())))))
                    .append(element("dc:description", about.getProperty("description")))
                    .append(element("upnp:longDescription", about.getProperty("longDescription")));
            for (String actor : about.getProperty("actors", "").split(",")) {
                didl.append(element("upnp:actor", actor.trim()));
            }
            for (String poster : new String[]{base + ".jpg", base + ".png"}) {
                if (new File(file.getParentFile(), poster).isFile()) {
                    didl.append(element("upnp:albumArtURI", url(id(new File(file.getParentFile(), poster)))));
                    break;
                }
            }
            didl.append(element("xbmc:uniqueidentifier", about.getProperty("imdb")))
                    .append("<res protocolInfo=\"http-get:*:").append(type(file)).append(":*\" size=\"")
                    .append(file.length()).append("\">").append(xml(url(id))).append("</res></item>");
        }
        return didl.append("</DIDL-Lite>").toString();
    }

    /** Nothing for an absent or empty value. */
    static String element(String name, String value) {
        return value == null || value.isEmpty() ? "" : "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
