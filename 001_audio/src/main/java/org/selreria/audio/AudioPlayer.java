/*
 * JLayerAudioPlayer sets a stream, then plays, pauses and resumes it on background threads,
 * telling registered listeners of each change.
 */
package org.selreria.audio;

import java.io.InputStream;

public interface AudioPlayer {
 
  void setInputStream(InputStream is) throws AudioException;
  void play() throws AudioException;
  void pause() throws AudioException;
  void resume() throws AudioException;
  void addAudioPlayerListener(AudioPlayerListener listener);
  void removeAudioPlayerListener(AudioPlayerListener listener);
  void syncPause() throws AudioException;
  boolean isPlaying();
}
