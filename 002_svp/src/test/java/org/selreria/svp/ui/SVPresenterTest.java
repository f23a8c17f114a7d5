/*
 * Tests the presenter end to end, either through the applet with a stub host or by building the
 * panel and model directly with join. Listeners record the status label's texts and the model's
 * events in synchronized lists. Tests press the panel's private buttons through reflection and
 * poll the lists with await, which then drains the Swing event queue so the UI state set along
 * with an event can be asserted. Some tests run on temporary copies of the sample with one file
 * left out or the first clip lengthened.
 */
package org.selreria.svp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.selreria.svp.appmodel.AppModelListener;
import org.selreria.svp.appmodel.SVPresenterAppModel;
import org.selreria.svp.beans.Slide;

/**
 * Runs the sample presentation in sample/demo, or a copy of it, through SVPresenterAppModel and
 * SVPresenterPanel joined as SVPresenterApplet.init joins them.
 */
public class SVPresenterTest {
    
    /**
     * Set by join or startApplet, and read through reflection by field.
     */
    private SVPresenterPanel panel;
    private SVPresenterAppModel appModel;
    /** Every text the status area shows, and every event the model sends, in order. */
    private List statuses = Collections.synchronizedList(new ArrayList());
    /**
     * Model events as text: "loaded", "started " plus the slide's text, "end", or an error's
     * message.
     */
    private List events = Collections.synchronizedList(new ArrayList());
    
    private static URL folder(String path) throws Exception {
        // For an existing directory, toURI ends in a slash, so relative names resolve inside the
        // folder.
        return new File(path).toURI().toURL();
    }
    
    /** A copy of the sample presentation less the file named leftOut, with s1.mp3 repeated. */
    private static File copyOfSample(String leftOut, int firstClipCopies) throws Exception {
        File copy = Files.createTempDirectory("presentation").toFile();
        File[] files = new File("sample/demo").listFiles();
        for (int i = 0; i < files.length; i++) {
            // A null leftOut copies every file, because equals(null) is false.
            if (!files[i].getName().equals(leftOut)) {
                Files.copy(files[i].toPath(), new File(copy, files[i].getName()).toPath());
            }
        }
        // 1 copy leaves s1.mp3 unchanged, and 600 copies make slide 1 play long.
        byte[] clip = Files.readAllBytes(new File(copy, "s1.mp3").toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < firstClipCopies; i++) {
            out.write(clip);
        }
        Files.write(new File(copy, "s1.mp3").toPath(), out.toByteArray());
        return copy;
    }
    
    private Object field(String name) throws Exception {
        // Looks up a private field of SVPresenterPanel by name; a renamed field makes this throw
        // NoSuchFieldException.
        Field field = SVPresenterPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }
    
    /**
     * doClick fires the button's listeners at once, on the test thread.
     */
    private void click(String button) throws Exception {
        ((AbstractButton) field(button)).doClick();
    }
    
    private void recordStatus() throws Exception {
        ((JLabel) field("statusDisplayArea")).addPropertyChangeListener("text",
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Trim removes the label's leading space: " Playing Slide: 2" is stored as
                    // "Playing Slide: 2".
                    statuses.add(((String) evt.getNewValue()).trim());
                }
            });
    }
    
    private void recordEvents() {
        // resourceDownloaded is ignored, so downloads never appear in events.
        appModel.addAppModelListener(new AppModelListener() {
            public void presentationDescriptionLoaded() {
                events.add("loaded");
            }
            
            public void resourceDownloaded(String resource) {
            }
            
            public void slidePlayStarted(Slide currentSlide) {
                events.add("started " + currentSlide);
            }
            
            public void slidePlayEndReached() {
                events.add("end");
            }
            
            public void errorOccurred(String msg) {
                events.add(msg);
            }
        });
    }
    
    /** Joins the model and the panel as SVPresenterApplet.init does, before it starts them. */
    private void join(String presentationXMLFile, URL baseURL) throws Exception {
        panel = new SVPresenterPanel();
        appModel = new SVPresenterAppModel(presentationXMLFile, baseURL);
        // Both recorders are installed before any test calls startPresentation, so they see every
        // event from the start.
        panel.setAppModel(appModel);
        recordStatus();
        recordEvents();
    }
    
    private static int count(List list, String item) {
        // Frequency iterates, so the list's lock must be held while it counts.
        synchronized (list) {
            return Collections.frequency(list, item);
        }
    }
    
    /** Waits for the item, then for the event thread to finish what was posted with it. */
    private static void await(List list, String item, int count) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (count(list, item) < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Exact count: more matches than expected also fails.
        assertEquals(list.toString(), count, count(list, item));
        // An empty task run with invokeAndWait returns only after everything queued before it on
        // the event thread has run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
    
    /** Starts the applet as its host would, on the sample folder as the document base. */
    private void startApplet(final String descriptionFile) throws Exception {
        SVPresenterApplet applet = new SVPresenterApplet();
        final URL documentBase = folder("sample");
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return documentBase; }
            public URL getCodeBase() { return documentBase; }
            // Only descriptionFile has a value, and it may be null.
            public String getParameter(String name) {
                return name.equals("descriptionFile") ? descriptionFile : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        applet.init();
        applet.start();
        // The panel is expected to be the applet's first content-pane component.
        panel = (SVPresenterPanel) applet.getContentPane().getComponent(0);
        // Null when the applet had no description file to load.
        appModel = panel.getAppModel();
    }
    
    @Test
    public void appletLoadsDescriptionFileAndPlaysEverySlideToTheEnd() throws Exception {
        startApplet("demo/presentation.xml");
        // Installed after start, so it records only the status texts set from this point on.
        recordStatus();
        await(statuses, "End reached", 1);
        await(statuses, "Playing Slide: 3", 1);
        assertTrue(statuses.toString(), statuses.indexOf("Playing Slide: 1") < statuses
            .indexOf("Playing Slide: 2"));
        assertEquals(" Presentation: Demo talk", ((JLabel) field("presentationTitle")).getText());
        JTree tree = (JTree) field("contentTree");
        // The tree's entries are Slide objects, shown with their number and name.
        assertEquals("2: How it works", tree.getModel().getChild(null, 1).toString());
        assertEquals("demo/s2.mp3", ((Slide) tree.getModel().getChild(null, 1)).getAudioClip());
        // At the end, the third slide (row 2) is the one selected.
        assertEquals(2, tree.getSelectionRows()[0]);
        assertTrue(((AbstractButton) field("previousButton")).isEnabled());
        assertFalse(((AbstractButton) field("nextButton")).isEnabled());
        JProgressBar progress = (JProgressBar) field("downloadProgressBar");
        // Seven resources: the bar's maximum, value and tooltip and the model's status all agree.
        assertEquals(7, progress.getMaximum());
        assertEquals(7, progress.getValue());
        assertEquals("7 of 7 downloaded", progress.getToolTipText());
        assertEquals("7/7", appModel.getDownloadStatus());
    }
    
    @Test
    public void appletWithoutDescriptionFileLoadsNothing() throws Exception {
        startApplet(null);
        // With no description file, the panel has no model and keeps its initial status text.
        assertNull(appModel);
        assertEquals(" Status: Loading presentation", ((JLabel) field("statusDisplayArea"))
            .getText());
    }
    
    @Test
    public void malformedDescriptionShowsAnError() throws Exception {
        File folder = Files.createTempDirectory("presentation").toFile();
        // The root element is never closed, so parsing fails.
        Files.write(new File(folder, "presentation.xml").toPath(), "<presentation name=\"Cut\">"
            .getBytes());
        join("presentation.xml", folder(folder.getPath()));
        panel.startPresentation();
        await(statuses, "Loading presentation failed", 1);
    }
    
    @Test
    public void buttonsAndTreeChooseTheSlideThatPlays() throws Exception {
        join("demo/presentation.xml", folder("sample"));
        // Clicking the box unticks automatic advance, so only buttons and the tree change slides.
        click("autoSlideAdvance");
        panel.startPresentation();
        await(events, "started 1: Welcome", 1);
        click("playButton");
        assertEquals("Play", ((AbstractButton) field("playButton")).getText());
        // Moving to another slide plays it even though playback was paused, which is why the
        // button reads Pause again.
        click("nextButton");
        await(events, "started 2: How it works", 1);
        assertEquals(" Playing Slide: 2", ((JLabel) field("statusDisplayArea")).getText());
        assertEquals("Pause", ((AbstractButton) field("playButton")).getText());
        assertTrue(((AbstractButton) field("previousButton")).isEnabled());
        assertEquals(1, ((JTree) field("contentTree")).getSelectionRows()[0]);
        click("previousButton");
        await(events, "started 1: Welcome", 2);
        assertFalse(((AbstractButton) field("previousButton")).isEnabled());
        click("replayButton");
        await(events, "started 1: Welcome", 3);
        ((JTree) field("contentTree")).setSelectionRow(2);
        await(events, "started 3: Questions", 1);
        assertFalse(((AbstractButton) field("nextButton")).isEnabled());
        // With the box unticked, slide 2's clip ends and nothing advances.
        click("previousButton");
        await(events, "started 2: How it works", 2);
        // Three seconds with no second start of slide 3 shows that the end of slide 2's clip did
        // not advance.
        Thread.sleep(3000);
        assertEquals(events.toString(), 1, count(events, "started 3: Questions"));
    }
    
    @Test
    public void playPauseButtonPausesAndResumesTheSlide() throws Exception {
        // Automatic advance stays on, and slide 1's clip is long enough to pause in the middle.
        join("presentation.xml", folder(copyOfSample(null, 600).getPath()));
        panel.startPresentation();
        await(statuses, "Playing Slide: 1", 1);
        // Gives the player time to install the clip, which clears its pause flag.
        Thread.sleep(1000);
        click("playButton");
        assertEquals("Play", ((AbstractButton) field("playButton")).getText());
        // While paused, slide 1 must not finish, so slide 2 must not start.
        Thread.sleep(5000);
        assertEquals(0, count(statuses, "Playing Slide: 2"));
        click("playButton");
        assertEquals("Pause", ((AbstractButton) field("playButton")).getText());
        // After resuming, slide 1 plays to its end and the model advances to slide 2.
        await(statuses, "Playing Slide: 2", 1);
    }
    
    @Test
    public void failedDownloadIsRetriedUntilTheLimit() throws Exception {
        // Slide 2's image is missing, so its first download fails.
        File copy = copyOfSample("s2.png", 1);
        join("presentation.xml", folder(copy.getPath()));
        panel.startPresentation();
        // Slide 2's image arrives after the first failure, within the model's 1 s before it
        // retries: the retry fetches it and the slide plays.
        await(events, "Reattempting a failed download", 1);
        Files.copy(new File("sample/demo/s2.png").toPath(), new File(copy, "s2.png").toPath());
        await(events, "started 2: How it works", 1);
        
        // Never there: given up after the limit, and the slide fails with the name.
        events.clear();
        // A fresh model and panel, this time with slide 1's image missing for good and retries
        // capped at 2.
        join("presentation.xml", folder(copyOfSample("s1.png", 1).getPath()));
        appModel.setMaxDownloadFailureCount(2);
        panel.startPresentation();
        // Expects first an error naming the resource, then a general failure, and slide 1 never
        // starts.
        await(events, "A resource download failed: s1.png", 1);
        await(events, "Resource download failed.", 1);
        assertFalse(events.contains("started 1: Welcome"));
    }
    
    @Test
    public void modelLoadsFromTheFileAndBaseSetAfterConstruction() throws Exception {
        // Built on a file that does not exist in an empty folder; both setters replace these
        // values before loadPresentation runs.
        appModel = new SVPresenterAppModel("missing.xml", folder(Files.createTempDirectory(
            "empty").toString()));
        recordEvents();
        appModel.setPresentationXMLFile("demo/presentation.xml");
        appModel.setBaseURLForDownloads(folder("sample"));
        appModel.loadPresentation();
        await(events, "loaded", 1);
        // Automatic advance is off, so the test only waits for slide 1 to start.
        appModel.setAutoSlideAdvance(false);
        appModel.playFromBegining();
        await(events, "started 1: Welcome", 1);
    }
}
