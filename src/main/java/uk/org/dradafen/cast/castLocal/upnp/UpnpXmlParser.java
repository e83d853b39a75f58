/*
 * Turns three kinds of UPnP XML text into plain holder objects: a device description into its
 * services and icons, DIDL-Lite metadata into one item, and a service description into its state
 * variables by name. The entry points parseDeviceDescription, parseDidl and
 * parseServiceDescription each build an Android XmlPullParser over the string, require the
 * expected root element and walk its children. readText reads a leaf element, and skipElement
 * consumes any unrecognised one with its subtree, so each helper returns with the parser on the
 * end tag of the element it was called on. The entry points print XML and I/O errors and return
 * null instead of throwing.
 */
package uk.org.dradafen.cast.castLocal.upnp;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import androidx.collection.ArrayMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UpnpXmlParser
{
    /**
     * Expects the parser on a start tag and concatenates text events until the matching end tag,
     * where it leaves the parser; an empty element gives "". A child element throws, so it only
     * suits leaf elements.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                return result;
            } else if (eventType == XmlPullParser.TEXT) {
                result += parser.getText();
            } else {
                throw new XmlPullParserException("Unexpected nested tag");
            }
        }
    }

    /**
     * One icon element: width stays 0 when absent, and the height is parsed but not kept.
     */
    public static final class DeviceIcon {
        public String url;
        public int width;
    }

    /**
     * A field stays null when the service element lacks the matching serviceType, serviceId or
     * SCPDURL child.
     */
    public static final class ServiceInfo {
        public String serviceId;
        public String serviceType;
        public String scpdUrl;
    }

    /**
     * baseUrl comes from the caller, not from the XML. Every top-level device element appends to
     * the same two lists; an embedded deviceList is skipped, so nested devices add nothing.
     */
    public static final class DeviceInfo {
        public String baseUrl;
        public ArrayList<DeviceIcon> icons = new ArrayList<>();
        public ArrayList<ServiceInfo> services = new ArrayList<>();
    }

    /**
     * Consumes the current element and its whole subtree by counting start and end tags, leaving
     * the parser on the matching end tag. For <a><b/></a> starting on <a>, <b/> reports a start
     * (depth 2) then an end (1), and </a> brings depth to 0. Called anywhere but on a start tag,
     * it throws IllegalStateException.
     */
    public static void skipElement(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Called on a <device> start tag; because every child is consumed whole by readText,
     * skipElement or the inner loops, the first END_TAG seen at this level is </device>.
     */
    public static void parseDevice(XmlPullParser parser, DeviceInfo device) throws IOException, XmlPullParserException {
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("deviceType")) {
                    // deviceType and friendlyName are read only to step past them, and their text
                    // is dropped.
                    readText(parser);
                } else if (parser.getName().equals("friendlyName")) {
                    readText(parser);
                } else if (parser.getName().equals("serviceList")) {
                    while (true) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG) break;

                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("service")) {
                                ArrayList<ServiceInfo> services = device.services;
                                ServiceInfo serviceInfo = new ServiceInfo();
                                while (true) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.END_TAG) break;

                                    if (eventType == XmlPullParser.START_TAG) {
                                        if (parser.getName().equals("serviceType")) {
                                            serviceInfo.serviceType = readText(parser);
                                        } else if (parser.getName().equals("serviceId")) {
                                            serviceInfo.serviceId = readText(parser);
                                        } else if (parser.getName().equals("SCPDURL")) {
                                            serviceInfo.scpdUrl = readText(parser);
                                        } else if (parser.getName().equals("controlURL")) {
                                            readText(parser);
                                        } else if (parser.getName().equals("eventSubURL")) {
                                            readText(parser);
                                        } else {
                                            skipElement(parser);
                                        }
                                    }
                                }
                                // Added even when some of its fields were missing.
                                services.add(serviceInfo);
                            } else {
                                skipElement(parser);
                            }
                        }
                    }
                } else if (parser.getName().equals("iconList")) {
                    while (true) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG) break;

                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("icon")) {
                                ArrayList<DeviceIcon> icons = device.icons;
                                DeviceIcon deviceIcon = new DeviceIcon();
                                while (true) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.END_TAG) break;

                                    if (eventType == XmlPullParser.START_TAG) {
                                        if (parser.getName().equals("mimetype")) {
                                            readText(parser);
                                        } else if (parser.getName().equals("width")) {
                                            // Integer.parseInt throws NumberFormatException on
                                            // non-numeric or space-padded text;
                                            // parseDeviceDescription does not catch it, so it
                                            // reaches that method's caller.
                                            deviceIcon.width = Integer.parseInt(readText(parser));
                                        } else if (parser.getName().equals("height")) {
                                            // The height is still parsed, so a bad height fails
                                            // the same way, but the number is discarded.
                                            Integer.parseInt(readText(parser));
                                        } else if (parser.getName().equals("url")) {
                                            deviceIcon.url = readText(parser);
                                        } else {
                                            skipElement(parser);
                                        }
                                    }
                                }
                                icons.add(deviceIcon);
                            } else {
                                skipElement(parser);
                            }
                        }
                    }
                } else {
                    skipElement(parser);
                }
            }
        }
    }


    /**
     * Returns null when the text is not well-formed, the first element is not root, or reading
     * fails. The string becomes bytes in the platform default charset, and the null encoding lets
     * the parser detect the encoding from the XML.
     */
    public static DeviceInfo parseDeviceDescription(String data, String baseUrl)
    {
        XmlPullParser parser = Xml.newPullParser();
        try {
            DeviceInfo result = new DeviceInfo();
            result.baseUrl = baseUrl;

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
            parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
            parser.nextTag();

            // <root
            parser.require(XmlPullParser.START_TAG, null, "root");

            while (true) {
                int eventType = parser.next();

                // Children are consumed whole, so the END_TAG met at this level is </root>.
                if (eventType == XmlPullParser.END_TAG) {
                    return result;
                }

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("device")) {
                        parseDevice(parser, result);
                    } else {
                        skipElement(parser);
                    }
                } else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.IGNORABLE_WHITESPACE) {
                    parser.getText();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static final class DidlResource {
        public String value = "";
        public String protocolInfo = "";
    }

    /**
     * Holds the resources in the order their res elements appeared.
     */
    public static final class ResourceList extends ArrayList<DidlResource> {
        /**
         * Returns the value of the first resource whose protocolInfo contains protocol as a
         * substring, or null. For example, "http-get:*:video/mp4:*" matches ":video/".
         */
        public final String findUrlByProtocol(String protocol) {
            for(DidlResource resource : this) {
                if(resource.protocolInfo.contains(protocol)) {
                    return resource.value;
                }
            }
            return null;
        }

        /**
         * Video wins whatever the order: with an audio res listed before a video res, the video
         * URL is returned. Null when neither matches. The value is the res text exactly as read,
         * whitespace included.
         */
        public final String findMediaUrl() {
            String result = findUrlByProtocol(":video/");
            if(result==null) {
                result = findUrlByProtocol(":audio/");
            }
            return result;
        }
    }

    public static class DidlObject
    {
        public String title = "";
        public String id = "";
        public String refId = "";

        /**
         * Falls back to id when refId is null (the refID attribute was absent) or empty; the
         * result is null when the id attribute was also absent.
         */
        public final String getRefOrId() {
            if(refId == null || refId.isEmpty()) {
                return id;
            }
            else {
                return refId;
            }
        }
    }

    public static final class DidlItem extends DidlObject {
        public ArrayList<Actor> actors = new ArrayList<>();
        public ResourceList resources = new ResourceList();
        public String description ="";
        public String longDescription ="";
        public String albumArtUri ="";
        public String date ="";
        /**
         * Unlike the other strings this starts null, and it stays null unless the matching element
         * is found.
         */
        public String uniqueId;
    }

    public static final class DidlContainer extends DidlObject {

    }

    /**
     * Called on an <item> start tag; returns once its matching end tag is reached, with each child
     * consumed whole.
     */
    public static DidlItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        DidlItem item = new DidlItem();

        // getAttributeValue gives null for an absent attribute, replacing the "" defaults.
        item.id = parser.getAttributeValue(null, "id");
        item.refId = parser.getAttributeValue(null, "refID");

        while (true) {
            int eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("title")) {
                        item.title = readText(parser);
                    } else if (parser.getName().equals("creator") || parser.getName().equals("author") || parser.getName().equals("director")) {
                        readText(parser);
                    } else if (parser.getName().equals("actor")) {
                        ArrayList<Actor> actors = item.actors;
                        Actor actor = new Actor();
                        // The actor's text is concatenated into name. Child elements are skipped
                        // rather than rejected as readText would, and any event type not listed
                        // throws.
                        while (true) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG) break;

                            if (eventType == XmlPullParser.TEXT) {
                                actor.name += parser.getText();
                            } else if (eventType == XmlPullParser.START_TAG) {
                                skipElement(parser);
                            } else if (eventType != XmlPullParser.CDSECT &&
                                    eventType != XmlPullParser.COMMENT &&
                                    eventType != XmlPullParser.IGNORABLE_WHITESPACE &&
                                    eventType != XmlPullParser.PROCESSING_INSTRUCTION) {
                                throw new XmlPullParserException("Malformed XML");
                            }
                        }
                        actors.add(actor);
                    } else if (parser.getName().equals("res")) {
                        ArrayList<DidlResource> resources = item.resources;
                        DidlResource resource = new DidlResource();
                        // A res without protocolInfo keeps "", which matches no protocol.
                        resource.protocolInfo = Objects.toString(parser.getAttributeValue(null, "protocolInfo"), "");
                        // Unlike the actor loop, other events are ignored here, and text is
                        // appended to the initial "" value.
                        while (true) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG) break;

                            if (eventType == XmlPullParser.TEXT) {
                                resource.value += parser.getText();
                            } else if (eventType == XmlPullParser.START_TAG) {
                                skipElement(parser);
                            }
                        }
                        resources.add(resource);
                    } else if (parser.getName().equals("description")) {
                        item.description = readText(parser);
                    } else if (parser.getName().equals("longDescription")) {
                        item.longDescription = readText(parser);
                    } else if (parser.getName().equals("date")) {
                        item.date = readText(parser);
                    } else if (parser.getName().equals("albumArtURI")) {
                        item.albumArtUri = readText(parser);
                    } else if (parser.getName().equals("uniqueidentifier") && "xbmc".equals(parser.getPrefix())) {
                        item.uniqueId = readText(parser);
                    } else {
                        skipElement(parser);
                    }
                }
            } else {
                // </item>
                return item;
            }
        }
    }

    public static final class DidlResult {
        public ArrayList<DidlItem> items = new ArrayList<>();
        public ArrayList<DidlContainer> containers = new ArrayList<>();
    }

    /**
     * Called on a <container> start tag; only the title is kept, and events other than start tags
     * are passed over by the continue.
     */
    public static DidlContainer parseContainer(XmlPullParser parser) throws IOException, XmlPullParserException {
        DidlContainer container = new DidlContainer();

        container.id = parser.getAttributeValue(null, "id");
        container.refId = parser.getAttributeValue(null, "refID");
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;
            if (eventType != XmlPullParser.START_TAG) continue;

            if (parser.getName().equals("title")) {
                container.title = readText(parser);
            } else if (parser.getName().equals("creator")) {
                readText(parser);
            } else {
                skipElement(parser);
            }
        }

        return container;
    }

    public static final class Actor {
        public String name = "";
    }

    /**
     * Returns the last item in the document, or null when there is none or the XML fails to parse;
     * containers are parsed and thrown away.
     */
    public static DidlItem parseDidl(String data) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
            parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
            parser.nextTag();

            // <DIDL-Lite
            parser.require(XmlPullParser.START_TAG, null, "DIDL-Lite");

            DidlItem result = null;
            while (true) {
                int eventType = parser.next();
                // Each child is consumed whole, so the first END_TAG at this level is
                // </DIDL-Lite>.
                if (eventType == XmlPullParser.END_TAG) break;

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        result = parseItem(parser);
                    } else if (parser.getName().equals("container")) {
                        parseContainer(parser);
                    } else {
                        skipElement(parser);
                    }
                }
            }

            return result;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final class StateVariable {
        public String name;
        public ArrayList<String> allowedValues = new ArrayList<>();
    }

    public static final class ServiceDescription {
        /**
         * Keyed by variable name; a later stateVariable with the same name replaces the earlier
         * one.
         */
        public ArrayMap<String, StateVariable> stateVariables = new ArrayMap<>();
    }

    /**
     * Called on a <stateVariable> start tag. Allowed values keep document order, dataType is read
     * and dropped, and name stays null if absent.
     */
    public static StateVariable parseStateVariable(XmlPullParser parser) throws IOException, XmlPullParserException {
        StateVariable result = new StateVariable();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) break;

            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("name")) {
                    result.name = readText(parser);
                } else if (parser.getName().equals("dataType")) {
                    readText(parser);
                } else if (parser.getName().equals("allowedValueList")) {
                    while (true) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG) break;

                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("allowedValue")) {
                                result.allowedValues.add(readText(parser));
                            } else {
                                skipElement(parser);
                            }
                        }
                    }
                } else {
                    skipElement(parser);
                }
            }
        }
        return result;
    }

    /**
     * Only serviceStateTable is read; every other child of scpd, such as an action list, is
     * skipped. Returns null on malformed XML or a read failure.
     */
    public static ServiceDescription parseServiceDescription(String data) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
            parser.setInput(new ByteArrayInputStream(data.getBytes()), null);
            parser.nextTag();

            // <scpd
            parser.require(XmlPullParser.START_TAG, null, "scpd");

            ServiceDescription result = new ServiceDescription();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG) {
                    return result;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("serviceStateTable")) {
                        while (true) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.END_TAG) break;

                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("stateVariable")) {
                                    StateVariable variable = parseStateVariable(parser);
                                    result.stateVariables.put(variable.name, variable);
                                } else {
                                    skipElement(parser);
                                }
                            }
                        }
                    } else {
                        skipElement(parser);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
