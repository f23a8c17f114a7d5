/*
 * Parses a three-slide document from UTF-8 bytes. It checks the presentation's name, the slide
 * count, numbering by position as shown by toString ("number: name"), and null for a missing image
 * or audioClip.
 */
package org.selreria.svp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.selreria.svp.beans.Presentation;
import org.selreria.svp.beans.Slide;

public class PresentationXMLParserTest {
    
    @Test
    public void numbersSlidesInDocumentOrderAndLeavesMissingNamesNull()
        throws Exception {
        Presentation presentation = PresentationXMLParser.parse(
            new ByteArrayInputStream(("<presentation name=\"Talk\">"
                + "<slide name=\"Intro\" image=\"a.png\" audioClip=\"a.mp3\"/>"
                + "<slide name=\"Silent\" image=\"b.png\"/>"
                + "<slide name=\"Blank\" audioClip=\"c.mp3\"/>"
                + "</presentation>").getBytes("UTF-8")));
        assertEquals("Talk", presentation.getName());
        assertEquals(3, presentation.getSlides().size());
        Slide first = (Slide) presentation.getSlides().get(0);
        assertEquals("1: Intro", first.toString());
        assertEquals("a.png", first.getImage());
        assertEquals("a.mp3", first.getAudioClip());
        // The second slide has no audioClip attribute, so it gets null.
        assertNull(((Slide) presentation.getSlides().get(1)).getAudioClip());
        Slide third = (Slide) presentation.getSlides().get(2);
        // Numbered 3 by its position, even though the slide before it lacks an attribute.
        assertEquals("3: Blank", third.toString());
        assertNull(third.getImage());
    }
}
