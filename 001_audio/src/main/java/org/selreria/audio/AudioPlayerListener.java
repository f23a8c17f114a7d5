/*
 * Playback callbacks; JLayerAudioPlayer fires playEnded and paused on new threads.
 */
package org.selreria.audio;

public interface AudioPlayerListener {
  void playStarted();
  void playEnded();
  void paused();
  void resumed();
}
