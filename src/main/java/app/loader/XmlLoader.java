/*
 * Static helpers: readBytes drains a stream into a byte array and closes it, and parseXml parses a
 * stream into a DOM document.
 */
package app.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlLoader {

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks until read returns -1, copying only the n bytes each read filled.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static Document parseXml(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        // A new factory with default settings is used for each parse, so namespaces are not
        // processed.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
