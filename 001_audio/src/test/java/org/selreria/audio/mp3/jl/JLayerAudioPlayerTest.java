/*
 * Exercises JLayerAudioPlayer through its listener events. A listener added before each test
 * appends event names to a synchronized list, and each test drives play, pause, resume, syncPause
 * or setInputStream and then polls that list. The polling has a 30 s cap, so a stuck player fails
 * the test with the recorded events as the message instead of hanging it. Long clips built by clip
 * keep playback running while pauses and stream switches are issued.
 */
package org.selreria.audio.mp3.jl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.Before;
import org.junit.Test;
import org.selreria.audio.AudioPlayerListener;

public class JLayerAudioPlayerTest {
  private JLayerAudioPlayer player = new JLayerAudioPlayer();
  /**
   * Events are added on the player's thread while the test thread reads them, so every single call
   * goes through the list's lock.
   */
  private List events = Collections.synchronizedList(new ArrayList());
  
  /**
   * sample/test.mp3 repeated: the null sound device takes audio faster than real time, so a
   * clip that must still be playing when the test acts on it is made long this way.
   */
  static byte[] clip(int copies) throws Exception {
    byte[] bytes = Files.readAllBytes(Paths.get("sample/test.mp3"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes the file's bytes back to back: copies = 3 gives three times the file's length, and 0
    // gives an empty array.
    for(int i = 0; i < copies; i++) {
      out.write(bytes);
    }
    return out.toByteArray();
  }
  
  @Before
  public void listen() {
    player.addAudioPlayerListener(new AudioPlayerListener() {
      public void playStarted() {
        events.add("playStarted");
      }
      
      public void playEnded() {
        events.add("playEnded");
      }
      
      public void paused() {
        events.add("paused");
      }
      
      public void resumed() {
        events.add("resumed");
      }
    });
  }
  
  private int count(String event) {
    // frequency iterates the list, and a synchronized list needs its own lock held while
    // iterating; otherwise an add from the playback thread could break the count.
    synchronized(events) {
      return Collections.frequency(events, event);
    }
  }
  
  private void await(String event, int count) throws InterruptedException {
    // Stops waiting once the count is reached or 30 s have passed. The assertion is exact, so too
    // many events fail the test as well as too few.
    long end = System.currentTimeMillis() + 30000;
    while(count(event) < count && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertEquals(events.toString(), count, count(event));
  }
  
  /**
   * Sums the open source lines over every mixer, so a test can compare the totals before and after
   * many clips.
   */
  private static int openSoundLines() {
    int open = 0;
    Mixer.Info[] mixers = AudioSystem.getMixerInfo();
    for(int i = 0; i < mixers.length; i++) {
      open += AudioSystem.getMixer(mixers[i]).getSourceLines().length;
    }
    return open;
  }
  
  private void playLongClip() throws Exception {
    player.setInputStream(new ByteArrayInputStream(clip(200)));
    player.play();
    // Spins until playback has really begun, so a following pause acts on a playing clip.
    while(!player.isPlaying()) {
      Thread.sleep(10);
    }
  }
  
  @Test
  public void playsAStreamToItsEnd() throws Exception {
    player.setInputStream(new ByteArrayInputStream(clip(1)));
    player.play();
    await("playEnded", 1);
    // Playing to the natural end reports only these two events, in this order.
    assertEquals(Arrays.asList(new String[] {"playStarted", "playEnded"}), events);
    assertFalse(player.isPlaying());
  }
  
  @Test
  public void readErrorEndsTheClipAndTheNextStreamPlays() throws Exception {
    // Gives the player the first half of the clip and then a stream whose read throws. The test
    // expects the failure to end the clip with one playEnded and still lets a new stream play to a
    // second one.
    byte[] bytes = clip(1);
    player.setInputStream(new SequenceInputStream(new ByteArrayInputStream(bytes, 0,
        bytes.length / 2), new InputStream() {
      public int read() throws IOException {
        throw new IOException("read error");
      }
    }));
    player.play();
    await("playEnded", 1);
    player.setInputStream(new ByteArrayInputStream(bytes));
    player.play();
    await("playEnded", 2);
  }
  
  @Test
  public void pausesAndResumesFromThere() throws Exception {
    playLongClip();
    player.pause();
    await("paused", 1);
    assertFalse(player.isPlaying());
    player.resume();
    await("playEnded", 1);
    // The expected order shows that resume reports playStarted before resumed.
    assertEquals(Arrays.asList(new String[] {"playStarted", "paused", "playStarted", "resumed",
        "playEnded"}), events);
    
    // Resumed before the playback thread has seen the pause: it still stops, and the clip ends once.
    events.clear();
    playLongClip();
    player.pause();
    player.resume();
    await("playEnded", 1);
    // Leaves time for any late second paused or playEnded to arrive before the counts are checked.
    Thread.sleep(1500);
    assertEquals(events.toString(), 1, count("paused"));
    assertEquals(events.toString(), 1, count("playEnded"));
  }
  
  @Test
  public void syncPauseReturnsOncePlaybackHasStopped() throws Exception {
    playLongClip();
    player.syncPause();
    // Checked right after syncPause returns, with no polling, because the call must not return
    // while playback is still running.
    assertFalse(player.isPlaying());
    await("paused", 1);
    // A pause must not be reported as the clip ending.
    assertFalse(events.contains("playEnded"));
  }
  
  @Test
  public void playsEachNewStreamDuringAndAfterTheLast() throws Exception {
    int linesOpenBefore = openSoundLines();
    playLongClip();
    // Each round pauses, swaps in a one-copy clip and plays it, then waits for that clip's
    // playEnded. Only round 1 pauses a playing clip, because every later pause comes after the
    // previous short clip has ended. The paused long clip adds no playEnded of its own.
    for(int round = 1; round <= 100; round++) {
      player.pause();
      player.setInputStream(new ByteArrayInputStream(clip(1)));
      player.play();
      await("playEnded", round);
    }
    assertEquals(1, count("paused"));
    // After 100 stream switches, no extra sound lines may remain open.
    assertEquals(linesOpenBefore, openSoundLines());
  }
}
