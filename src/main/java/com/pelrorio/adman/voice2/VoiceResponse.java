/*
 * Wraps a Panel used as a fallback voice response. parse reads each Responses/Response element
 * under a tracking node's XML using XPath and builds one panel from its action, its type, its
 * parsed child values and its priority.
 */
package com.pelrorio.adman.voice2;

import app.vast.VastParser;
import app.vast.VastTrackingNode;
import app.model.Panel;
import app.xml.XmlNodeIterable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VoiceResponse {
    Panel response;

    public VoiceResponse(final Panel response) {
        this.response = response;
    }

    public VoiceResponse(final String action, final String type, final Panel.Child[] value, int priority) {
        this(new Panel(action, type, value, priority));
    }

    public static List<VoiceResponse> parse(final VastTrackingNode response) throws XPathExpressionException {
        if (response == null) {
            return null;
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList list = (NodeList) xpath.evaluate("Responses/Response", response.node, XPathConstants.NODESET);

        final List<VoiceResponse> nodes = new ArrayList<>();
        for (Node node : new XmlNodeIterable(list)) {
            // The action and type attributes are required, because getNamedItem returns null for a
            // missing attribute and getNodeValue is then called on null.
            final String action = node.getAttributes().getNamedItem("action").getNodeValue();
            final String type   = node.getAttributes().getNamedItem("type" ).getNodeValue();

            Node priorityAttr = node.getAttributes().getNamedItem("priority");
            String p = priorityAttr != null ? priorityAttr.getNodeValue() : null;
            // Defaults to 0 when the priority attribute is absent; a non-numeric value throws
            // NumberFormatException out of parse.
            int  priority = 0;
            if (p != null) {
                priority = Integer.parseInt(p);
            }
            final List<Panel.Child> c = VastParser.parseValues(xpath, node);
            final Panel.Child[] r = c.toArray(new Panel.Child[c.size()]);
            nodes.add(new VoiceResponse(action, type, r, priority));
        }
        return nodes;
    }
}
