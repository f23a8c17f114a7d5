package org.selreria.audio;

/**
 * Checked exception for failures raised by an AudioPlayer.
 */
public class AudioException extends Exception {
  
  public AudioException(String message, Throwable cause) {
    super(message, cause);
  }
}
