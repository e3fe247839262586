/*
 * Turns a VAST DOM document into ad model objects using XPath queries relative to each node.
 * `parseAds` evaluates an ad path (default "/VAST/Ad") and hands each match to `parseAd`; an ad
 * that raises an XPath error is logged and skipped. `parseAd` builds an inline ad, a wrapper, or a
 * generic "unknown" element depending on which child it finds. Helpers return trimmed attribute or
 * text values with defaults, and they tolerate null nodes. `parseDialog` expands nested
 * Step/Transition elements breadth-first into a graph of `AdNode`s, and `mergeAd` appends a
 * wrapper's tracking URLs onto an inline ad.
 */
package app.vast;

import android.annotation.TargetApi;
import android.util.Log;
import android.util.Pair;

import app.model.AdChain;
import app.model.AdElement;
import app.model.AdEntry;
import app.model.AdNode;
import app.model.Calendar;
import app.model.LabelSet;
import app.model.Panel;
import app.model.Panel.Child;
import app.model.SkipOffset;
import app.model.VastCompanion;
import app.model.VastEventUrl;
import app.model.VastInlineAd;
import app.model.VastMediaFile;
import app.model.WrappedPanel;
import app.xml.XmlNodeIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(8)
public class VastParser {

    private static final String TAG = VastParser.class.getSimpleName();

    /**
     * Pairs a DOM node with the `AdNode` whose entries it feeds while the dialog queue is
     * processed.
     */
    private static class StepContext {
        public Node node;
        public AdNode dialog;
    }

    /**
     * Items are keyed "k_stp" (expand a step's transitions) or "k_trnstn" (turn a transition into
     * an entry). Taking from the front of the queue makes the walk breadth-first. Returns null
     * when there is no Step child. Every panel built here gets the same name.
     */
    public static AdNode parseDialog(XPath xp, Node node, String name)
            throws XPathExpressionException {
        List<Pair<String, StepContext>> q = new ArrayList<Pair<String, StepContext>>();
        Node root = (Node) xp.evaluate("Step", node, XPathConstants.NODE);
        if (root == null)
            return null;

        // Missing id or ResponseUrl leave those values null.
        String id = getNodeValue(root.getAttributes().getNamedItem("id"));
        String url = getTextContent((Node) xp.evaluate("ResponseUrl", root,
                XPathConstants.NODE));
        List<Child> values = parseValues(xp, root);
        List<AdEntry> entries = new ArrayList<AdEntry>();
        Panel panel = new Panel(name, null, values.toArray(new Child[0]), 0);
        AdNode n = new AdNode(id, panel, entries, url);
        StepContext ctx = new StepContext();
        ctx.node = root;
        ctx.dialog = n;
        q.add(new Pair<String, StepContext>("k_stp", ctx));

        while (q.size() > 0) {
            Pair<String, StepContext> cur = q.get(0);
            String key = cur.first;
            ctx = cur.second;
            q.remove(0);

            // "k_stp" items only queue their transitions, each still bound to the step's own
            // `AdNode`.
            if (key.compareTo("k_stp") == 0) {
                NodeList transitions = (NodeList) xp.evaluate("Transitions/Transition", ctx.node,
                        XPathConstants.NODESET);
                for (Node trans : new XmlNodeIterable(transitions)) {
                    StepContext e = new StepContext();
                    e.node = trans;
                    e.dialog = ctx.dialog;
                    q.add(new Pair<String, StepContext>("k_trnstn", e));
                }
                continue;
            }

            // From here on `cnode` is a Transition element.
            Node cnode = ctx.node;
            // A nested Step becomes a child `AdNode` and is queued as "k_stp", so its transitions
            // are expanded later.
            Node step = (Node) xp.evaluate("Step", cnode, XPathConstants.NODE);
            AdNode dialog = null;
            if (step != null) {
                String ident = getNodeValue(step.getAttributes().getNamedItem("id"));
                String respurl = getTextContent((Node) xp
                        .evaluate("ResponseUrl", step, XPathConstants.NODE));
                List<Child> cvalues = parseValues(xp, step);
                List<AdEntry> cEntries = new ArrayList<AdEntry>();
                Panel cPanel = new Panel(name, null, cvalues.toArray(new Child[0]), 0);
                StepContext cCtx = new StepContext();
                cCtx.node = step;
                dialog = new AdNode(ident, cPanel, cEntries, respurl);
                q.add(new Pair<String, StepContext>("k_stp", cCtx));
                // Set after queueing, which works because the queued item is only read on a later
                // iteration.
                cCtx.dialog = dialog;
            }

            NamedNodeMap atr = cnode.getAttributes();
            // Without attributes, no entry is added to the parent.
            if (atr == null)
                continue;

            String action = getNodeValue(atr.getNamedItem("action"));
            // A missing priority becomes 0. A non-numeric one throws `NumberFormatException`,
            // which no method in this class catches.
            Integer prior = Integer.parseInt(getNodeValue(atr.getNamedItem("priority"),
                    "0"));
            Node expr = (Node) xp.evaluate("Expression", cnode, XPathConstants.NODE);
            String cexpr;
            // A transition without an Expression gets "".
            cexpr = expr == null ? "" : expr.getTextContent().trim();
            // The target is null when the transition has no nested Step.
            ctx.dialog.entries.add(new AdEntry(action, prior, dialog, cexpr));
        }

        return n;
    }

    /**
     * On an XPath error, the warning is logged and null is returned.
     */
    public static String parseAdSystem(XPath xp, Node node) {
        Node adSystem = null;
        try {
            adSystem = (Node) xp.evaluate("AdSystem", node, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            Log.w(TAG, "Parse AdSystem failed", e);
        }
        return getTextContent(adSystem);
    }

    public static String getNodeValue(Node node) {
        return getNodeValue(node, null);
    }

    /**
     * Returns the trimmed node value; `defval` is used when the node or its value is null, so "  5
     * " becomes "5".
     */
    public static String getNodeValue(Node node, String defval) {
        String val = null;
        if (node != null) {
            val = node.getNodeValue();
        }
        return val != null ? val.trim() : defval;
    }

    public static List<AdElement> parseAds(Document document) throws VastException {
        return parseAds(document, "/VAST/Ad");
    }

    /**
     * Each call creates its own XPath instance. Only `XPathExpressionException` from a single ad
     * is swallowed; a bad path throws `VastException`.
     */
    public static List<AdElement> parseAds(Document document, String path) throws VastException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<AdElement> ads = new ArrayList<AdElement>();
        NodeList nl;
        try {
            nl = (NodeList) xpath.evaluate(path, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new VastException("Invalid VAST", e);
        }
        for (Node node : new XmlNodeIterable(nl)) {
            try {
                ads.add(parseAd(xpath, node));
            } catch (XPathExpressionException e) {
                Log.w(TAG, "Parse Ad failed", e);
            }
        }

        return ads;
    }

    /**
     * Acts only when `second` starts with a wrapper and `first` with an inline ad. Wrapper URLs
     * are appended to the inline lists without checking for duplicates, and `second` is left
     * unchanged.
     */
    public static void mergeAd(AdChain first, AdChain second) {
        if (second.startsWithWrapper() && first.startsWithInline()) {
            AdElement wrapper = second.getWrapperAd();
            AdElement inline = first.getInlineAd();
            for (VastEventUrl vastEventUrl : wrapper.trackingEvents) {
                inline.trackingEvents.add(vastEventUrl);
            }
            for (String l : wrapper.videoClicks.clickTrackingUrls) {
                inline.videoClicks.clickTrackingUrls.add(l);
            }
            for (String l : wrapper.errorUrls) {
                inline.errorUrls.add(l);
            }
            for (String l : wrapper.impressionUrls) {
                inline.impressionUrls.add(l);
            }
        }
    }

    /**
     * Expects a Calendar child. Each of the five attributes becomes "" when missing, kept in the
     * order name, description, start, end, timezone.
     */
    public static Calendar parseCalendar(XPath xp, Node node) throws XPathExpressionException {
        Node cal = (Node) xp.evaluate("Calendar", node, XPathConstants.NODE);
        NamedNodeMap attr = cal.getAttributes();
        String tags[] = {
                "name", "description", "start", "end", "timezone"
        };
        String[] values = {
                "", "", "", "", ""
        };
        for (int i = 0; i < tags.length; i++) {
            String val = getNodeValue(attr.getNamedItem(tags[i]));
            if (val != null) {
                values[i] = val;
            }
        }
        return new Calendar(values[0], values[1], values[2], values[3], values[4]);
    }

    public static String getTextContent(Node node) {
        return getTextContent(node, null);
    }

    /**
     * Same defaulting and trimming as `getNodeValue`, applied to the node's full text content.
     */
    public static String getTextContent(Node node, String defval) {
        String val = null;
        if (node != null)
            val = node.getTextContent();
        return val != null ? val.trim() : defval;
    }

    /**
     * Unlike `getTextContent`, the returned strings are not trimmed.
     */
    public static List<String> selectTextList(XPath xp, Node node, String query)
            throws XPathExpressionException {
        NodeList list = (NodeList) xp.evaluate(query, node, XPathConstants.NODESET);
        List<String> vect = new ArrayList<String>();
        if (list != null)
            for (Node nd : new XmlNodeIterable(list))
                vect.add(nd.getTextContent());

        return vect;
    }

    /**
     * A null node (no Linear creative) yields an empty tracking list and a null click-through.
     * Tracking URLs are kept untrimmed.
     */
    public static LabelSet parseVideoClicks(XPath xp, Node node) throws XPathExpressionException {
        Node clickThrough = node == null ? null : (Node) xp.evaluate(
                "VideoClicks/ClickThrough", node,
                XPathConstants.NODE);
        NodeList clicks = null;
        if (node != null)
            clicks = (NodeList) xp.evaluate("VideoClicks/ClickTracking", node,
                    XPathConstants.NODESET);
        List<String> clickTracks = new ArrayList<String>();
        if (clicks != null)
            for (Node click : new XmlNodeIterable(clicks))
                clickTracks.add(click.getTextContent());
        return new LabelSet(clickTracks, getTextContent(clickThrough));
    }

    /**
     * Companions without a StaticResource are skipped. `creativeType` defaults to "" and the
     * click-through may be null.
     */
    public static List<VastCompanion> parseCompanions(XPath xp, Node node)
            throws XPathExpressionException {
        NodeList companions = (NodeList) xp.evaluate("Companion", node, XPathConstants.NODESET);
        List<VastCompanion> output = new ArrayList<VastCompanion>();
        for (Node companion : new XmlNodeIterable(companions)) {
            Node staticResource = (Node) xp.evaluate("StaticResource", companion,
                    XPathConstants.NODE);

            if (staticResource == null)
                continue;

            Node compLink = (Node) xp.evaluate("CompanionClickThrough", companion,
                    XPathConstants.NODE);

            String compLinkVal = getTextContent(compLink);

            NamedNodeMap attributes = companion.getAttributes();
            NamedNodeMap srChildren = staticResource.getAttributes();

            int width = 0;
            int height = 0;
            // Parsing stops at the first non-numeric value: a bad width leaves both at 0, while a
            // bad height keeps the parsed width.
            try {
                width = Integer.parseInt(getNodeValue(attributes.getNamedItem("width"), "0"));
                height = Integer.parseInt(getNodeValue(attributes.getNamedItem("height"),
                        "0"));
            } catch (NumberFormatException fe) {
                // keep the values parsed so far
            }

            output.add(new VastCompanion(staticResource.getTextContent(), getNodeValue(
                    srChildren.getNamedItem("creativeType"), ""), width, height, compLinkVal));
        }
        return output;
    }

    /**
     * Returns -1 when no Duration child exists; otherwise the text, or "-1" if it is null, goes to
     * `AdElement.parseTimeMillis`.
     */
    public static int parseDuration(XPath xp, Node node) throws XPathExpressionException {
        Node msDuration = (Node) xp.evaluate("Duration", node, XPathConstants.NODE);
        int millisDuration = -1;
        if (msDuration != null) {
            String duration = getTextContent(msDuration, "-1");
            millisDuration = AdElement.parseTimeMillis(duration);
        }
        return millisDuration;
    }

    /**
     * An absent Linear node gives an empty list. A missing event attribute becomes "", and a
     * missing offset stays null.
     */
    public static List<VastEventUrl> parseTrackingEvents(XPath xp, Node node)
            throws XPathExpressionException {
        List<VastEventUrl> track = new ArrayList<VastEventUrl>();
        if (node == null)
            return track;

        NodeList trackingEvents = (NodeList) xp.evaluate("TrackingEvents/Tracking",
                node, XPathConstants.NODESET);
        for (Node evNode : new XmlNodeIterable(trackingEvents)) {
            NamedNodeMap attributes = evNode.getAttributes();
            Node eventNode = attributes.getNamedItem("event");
            Node offsetNode = attributes.getNamedItem("offset");
            VastEventUrl trackings = new VastEventUrl(getNodeValue(eventNode, ""),
                    evNode.getTextContent(), getNodeValue(offsetNode));
            track.add(trackings);

        }
        return track;
    }

    /**
     * Looks up a Dialog child of the extension node and parses it with a null panel name.
     */
    public static AdNode readDialog(XPath xp, Node node) throws XPathExpressionException {
        return parseDialog(xp, (Node) xp.evaluate("Dialog", node, XPathConstants.NODE), null);
    }

    /**
     * Keyed by extension type, so a later extension of the same type replaces an earlier one.
     */
    public static Map<String, VastTrackingNode> parseExtensions(XPath xp, Node node)
            throws XPathExpressionException {
        Map<String, VastTrackingNode> v = new HashMap<String, VastTrackingNode>();

        String extDescriptor = "Extensions/Extension";

        NodeList extensions = (NodeList) xp.evaluate(extDescriptor,
                node, XPathConstants.NODESET);
        for (Node extNode : new XmlNodeIterable(extensions)) {
            VastTrackingNode ext = new VastTrackingNode(extNode);
            v.put(ext.type, ext);
        }
        return v;
    }

    /**
     * Missing string attributes become null rather than "", because `getNodeValue` has no default
     * here. With a non-numeric bitrate, id and delivery are set, width and height stay 0, and
     * orientation, intro and outro stay "".
     */
    public static List<VastMediaFile> parseMediaFiles(XPath xp, Node node)
            throws XPathExpressionException {
        NodeList nlMediaFiles = (NodeList) xp.evaluate("MediaFiles/MediaFile", node,
                XPathConstants.NODESET);
        List<VastMediaFile> mediaFiles = new ArrayList<VastMediaFile>();

        for (Node cNode : new XmlNodeIterable(nlMediaFiles)) {
            NamedNodeMap attributes = cNode.getAttributes();

            String id = "";
            String delivery = "";
            String orientation = "";
            String intro = "";
            String outro = "";
            int bitrate = 0;
            int width = 0;
            int height = 0;
            try {
                id = getNodeValue(attributes.getNamedItem("id"));
                delivery = getNodeValue(attributes.getNamedItem("delivery"));
                bitrate = Integer.parseInt(getNodeValue(attributes.getNamedItem("bitrate"),
                        "0"));
                width = Integer.parseInt(getNodeValue(attributes.getNamedItem("width"), "0"));
                height = Integer.parseInt(getNodeValue(attributes.getNamedItem("height"), "0"));
                orientation = getNodeValue(attributes.getNamedItem("orientation"));
                intro = getNodeValue(attributes.getNamedItem("intro"));
                outro = getNodeValue(attributes.getNamedItem("outro"));
            } catch (NumberFormatException fe) {
                // keep the values parsed so far, the rest stay at their defaults
            }

            // A missing MIME type becomes "", which a type filter then has to reject or accept.
            Node type = attributes.getNamedItem("type");
            mediaFiles.add(new VastMediaFile(
                    getTextContent(cNode),
                    getNodeValue(type, ""),
                    bitrate, width, height, id, orientation, delivery, intro, outro));
        }
        return mediaFiles;
    }

    /**
     * Reads the attribute from the Linear node itself and returns null when it is absent.
     */
    public static SkipOffset parseSkipOffset(XPath xp, Node node) {
        Node skipOffset = node.getAttributes().getNamedItem("skipoffset");

        return skipOffset != null ? SkipOffset
                .parseSkipOffset(skipOffset.getNodeValue()) : null;
    }

    /**
     * The Values/Value children come first, then a direct Value child is appended last when
     * present.
     */
    public static List<Child> parseValues(XPath xp, Node node)
            throws XPathExpressionException {
        List<Child> values = new ArrayList<Child>();
        NodeList paths = (NodeList) xp.evaluate("Values/Value", node, XPathConstants.NODESET);
        for (Node vnode : new XmlNodeIterable(paths)) {
            values.add(Panel.parseChild(vnode));
        }
        Node vnode = (Node) xp.evaluate("Value", node, XPathConstants.NODE);
        if (vnode != null)
            values.add(Panel.parseChild(vnode));
        return values;
    }

    /**
     * When both InLine and Wrapper exist, InLine wins. A non-numeric sequence attribute throws
     * `NumberFormatException` out of this method.
     */
    public static AdElement parseAd(XPath xp, Node node) throws XPathExpressionException {
        String id = getNodeValue(node.getAttributes().getNamedItem("id"));
        Integer seq = null;
        Node seqNode = node.getAttributes().getNamedItem("sequence");
        if (seqNode != null)
            seq = Integer.parseInt(seqNode.getNodeValue());

        Node inLine = (Node) xp.evaluate("InLine", node, XPathConstants.NODE);
        Node wrapper = (Node) xp.evaluate("Wrapper", node, XPathConstants.NODE);

        if (inLine != null) {
            String adSystem = parseAdSystem(xp, inLine);
            List<String> impressionTags = selectTextList(xp, inLine, "Impression");
            List<String> errorTags = selectTextList(xp, inLine, "Error");
            Node linear = (Node) xp.evaluate("Creatives/Creative/Linear", inLine,
                    XPathConstants.NODE);
            List<VastEventUrl> trackEvents = parseTrackingEvents(xp, linear);
            LabelSet clickTags = parseVideoClicks(xp, linear);
            List<VastMediaFile> mediaFiles = parseMediaFiles(xp, linear);
            SkipOffset skipOffset = parseSkipOffset(xp, linear);
            // -1 when the Linear creative has no Duration.
            int duration = parseDuration(xp, linear);

            Node nCompanionAds = (Node) xp.evaluate("Creatives/Creative/CompanionAds",
                    inLine, XPathConstants.NODE);
            List<VastCompanion> companionAds = nCompanionAds != null ? parseCompanions(xp,
                    nCompanionAds) : new ArrayList<VastCompanion>();

            Map<String, VastTrackingNode> adExtensions = parseExtensions(xp, inLine);
            // Only an extension whose type is "dialog" yields a dialog tree.
            AdNode dialog = adExtensions.containsKey("dialog") ? readDialog(xp, adExtensions
                    .get("dialog").node) : null;
            // The type is the value of a "Type" extension, otherwise "inline".
            String type = adExtensions.containsKey("Type") ? adExtensions.get("Type").value
                    : "inline";
            return new VastInlineAd(id, seq, errorTags, impressionTags, trackEvents, clickTags,
                    mediaFiles, companionAds, adExtensions, skipOffset, adSystem, dialog, duration,
                    type);
        }
        if (wrapper != null) {
            String adSystem = parseAdSystem(xp, wrapper);
            List<String> impressionTags = selectTextList(xp, wrapper, "Impression");
            List<String> errorTags = selectTextList(xp, wrapper, "Error");
            Node linear = (Node) xp.evaluate("Creatives/Creative/Linear", wrapper,
                    XPathConstants.NODE);
            List<VastEventUrl> trackEvents = parseTrackingEvents(xp, linear);
            LabelSet clickTags = parseVideoClicks(xp, linear);
            // A missing VASTAdTagURI leaves the wrapper's target URI null.
            Node nodeAdTagURI = (Node) xp.evaluate("VASTAdTagURI", wrapper, XPathConstants.NODE);
            String adTagUri = getTextContent(nodeAdTagURI);
            return new WrappedPanel(id, seq, errorTags, impressionTags, trackEvents, clickTags,
                    adTagUri, adSystem);
        }
        // A node with neither InLine nor Wrapper is read directly and becomes an element of type
        // "unknown".
        if (node != null) {
            String adSystem = parseAdSystem(xp, node);
            List<String> impressionTags = selectTextList(xp, node, "Impression");
            List<String> errorTags = selectTextList(xp, node, "Error");
            Node linear = (Node) xp.evaluate("Creatives/Creative/Linear", node,
                    XPathConstants.NODE);
            List<VastEventUrl> trackEvents = parseTrackingEvents(xp, linear);
            LabelSet clickTags = parseVideoClicks(xp, linear);
            return new AdElement(id, "unknown", seq, errorTags, impressionTags,
                    trackEvents, clickTags, adSystem);
        }
        throw new XPathExpressionException("No InLine or Wrapper TAG");
    }
}
