/*
 * Runs the TestPlayer applet the way a host would. It writes a long test.mp3 into a temporary
 * folder that serves as the document base and captures System.out. It then calls init and clicks
 * the first content-pane component, a JButton, to pause and resume, waiting each time for the line
 * the applet prints.
 */
package org.selreria.audio.mp3.jl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

public class TestPlayerTest {
  
  /**
   * Polls the captured output for up to 30 s, and on failure reports the whole output.
   */
  private static void await(ByteArrayOutputStream out, String line) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while(!out.toString().contains(line) && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(out.toString(), out.toString().contains(line));
  }
  
  @Test
  public void playsTestMp3BesideItsPageWithAPauseResumeButton() throws Exception {
    File page = Files.createTempDirectory("page").toFile();
    // 600 copies keep the clip playing long enough for both clicks.
    Files.write(new File(page, "test.mp3").toPath(), JLayerAudioPlayerTest.clip(600));
    final URL documentBase = page.toURI().toURL();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Autoflush sends each printed line into the buffer at once. The finally block restores the
    // real stdout even when an assertion fails.
    System.setOut(new PrintStream(out, true));
    try {
      TestPlayer applet = new TestPlayer();
      applet.setStub(new AppletStub() {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return documentBase; }
        public URL getCodeBase() { return documentBase; }
        public String getParameter(String name) { return null; }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int width, int height) {}
      });
      applet.init();
      JButton button = (JButton) applet.getContentPane().getComponent(0);
      await(out, "playStarted");
      // Gives setInputStream's thread time to install the stream, which clears the pause flag.
      Thread.sleep(1000);
      button.doClick();
      // The label changes within the click itself, before the paused line is printed.
      assertEquals("Resume", button.getText());
      await(out, "playPaused");
      button.doClick();
      assertEquals("Pause", button.getText());
      await(out, "playResumed");
      await(out, "playEnded");
      // Allows a moment after playEnded before expecting the button to be disabled.
      Thread.sleep(100);
      assertTrue(!button.isEnabled());
    } finally {
      System.setOut(stdout);
    }
  }
}
