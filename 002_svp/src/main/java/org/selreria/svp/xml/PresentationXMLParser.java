/*
 * Builds a Presentation from an XML stream with the JDK's DOM parser. The root element's name
 * attribute names the presentation, whatever the root's tag is. Every slide element under the
 * root, at any depth, becomes a Slide appended in document order.
 */
package org.selreria.svp.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.selreria.svp.beans.Presentation;
import org.selreria.svp.beans.Slide;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a presentation description:
 * &lt;presentation name="..."&gt; with one &lt;slide name="..." image="..." audioClip="..."/&gt;
 * per slide. A missing attribute gives null. Slides are numbered 1, 2, 3... in document order.
 */
public class PresentationXMLParser {
    
    public static Presentation parse(InputStream is)
        throws ParserConfigurationException, SAXException, IOException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(is).getDocumentElement();
        Presentation presentation = new Presentation(attribute(root, "name"));
        NodeList slideElements = root.getElementsByTagName("slide");
        // An empty NodeList leaves the presentation with no slides.
        for (int i = 0; i < slideElements.getLength(); i++) {
            Element element = (Element) slideElements.item(i);
            Slide slide = new Slide(attribute(element, "name"), attribute(
                element, "image"), attribute(element, "audioClip"));
            // Numbering starts at 1: the third slide element found gets slideNo 3.
            slide.setSlideNo(i + 1);
            presentation.getSlides().add(slide);
        }
        return presentation;
    }
    
    private static String attribute(Element element, String name) {
        // getAttribute alone cannot tell an absent attribute from an empty one. hasAttribute makes
        // an absent attribute null, while one written as an empty value stays an empty string.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
