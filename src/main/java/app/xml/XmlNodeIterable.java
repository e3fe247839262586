/*
 * Adapts a DOM NodeList to Iterable so it can be used in for-each loops; each iterator() call
 * starts a fresh index over the list.
 */
package app.xml;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNodeIterable implements Iterable<Node> {
    private final NodeList nodes;

    public XmlNodeIterable(NodeList nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator<Node> iterator() {
        return new NodeListIterator(nodes);
    }

    static class NodeListIterator implements Iterator<Node> {
        private final NodeList nodes;
        private int index, length;

        private NodeListIterator(NodeList nodes) {
            this.nodes = nodes;
            index = 0;
            // Length is taken once here, so the iterator stops at the size the list had when
            // iteration began.
            length = nodes.getLength();
        }

        @Override
        public boolean hasNext() {
            return index < length;
        }

        @Override
        public Node next() {
            return nodes.item(index++);
        }

        @Override
        public void remove() {
            // Removal is refused, so iteration never changes the underlying NodeList.
            throw new UnsupportedOperationException("remove");
        }
    }
}
