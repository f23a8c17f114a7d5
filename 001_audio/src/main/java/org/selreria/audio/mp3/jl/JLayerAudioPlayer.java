package org.selreria.audio.mp3.jl;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;

import org.selreria.audio.AudioException;
import org.selreria.audio.AudioPlayer;
import org.selreria.audio.AudioPlayerListener;

public class JLayerAudioPlayer implements AudioPlayer {
  private InputStream inputStream;
  private Bitstream bitstream;
  private Decoder decoder;
  private AudioDevice audioDevice;
  private volatile boolean pause = false;
  private Thread playThread;
  private volatile boolean playing = false;
  private volatile boolean initializedFully = false;
  
  /**
   * initializedFully is set last, so play() keeps waiting until both the device and the decoder
   * are ready. The device of the previous stream is closed first.
   */
  private void init() throws JavaLayerException {
    initializedFully = false;
    if(audioDevice != null) {
      audioDevice.close();
    }
    audioDevice = FactoryRegistry.systemRegistry().createAudioDevice();
    decoder = new Decoder();
    audioDevice.open(decoder);
    pause = false;
    initializedFully = true;
  }
  
  /**
   * Returns at once. A helper thread polls every 500 ms until current playback stops, then
   * installs the new stream.
   */
  public void setInputStream(InputStream is) throws AudioException {
    final InputStream thisInputStream = is;
    // Cleared first so that a play() issued right after this call waits for the new stream.
    initializedFully = false;
    Thread t = new Thread(new Runnable() {
      public void run() {
      try {
        while(playing) {
          Thread.sleep(500);
        }
        inputStream = thisInputStream;
        bitstream = new Bitstream(inputStream);
        init();
       } catch(InterruptedException ex) {
         ex.printStackTrace();
       } catch(JavaLayerException ex) {
         ex.printStackTrace();
       }
      }
    });
    t.start();
  }
    
  public void	play() throws AudioException {
    
    // Each call starts a new thread. Playback continues from wherever the bitstream was left,
    // because the stream is not reopened here.
    playThread = new Thread(new Runnable() {
      private boolean endReached = false;
      public void run() {

        try {
          // Polls every 500 ms until any earlier playback thread has stopped and setInputStream
          // has finished initializing. Checked and set under the player's lock, so only one
          // waiting thread goes on.
          synchronized(JLayerAudioPlayer.this) {
            while(playing == true || initializedFully == false) {
              try{ Thread.sleep(500); } catch (InterruptedException ie) {}
            }
            playing = true;
          }
          endReached = false;
          Header header = null;
          SampleBuffer output = null;
          // The pause flag is checked once per frame, so playback stops only after the current
          // frame is written.
          while(pause == false) {  
            header = bitstream.readFrame();
            // A null header means the stream has no more frames.
            if(header == null) {
              endReached = true;
              bitstream.close();
              break;
            }
            output = (SampleBuffer)decoder.decodeFrame(header, bitstream);
            synchronized(this) {
              audioDevice.write(output.getBuffer(), 0, output.getBufferLength());
            }
            bitstream.closeFrame();
          }
        } catch (JavaLayerException ex) {
            // A read or decode error ends the clip.
            ex.printStackTrace();
            endReached = true;
        } 
        if(pause == true) {
          playing = false;
          firePlayerPaused();
        }
        
        if(endReached) {
          // Plays out what the device still holds, then releases it.
          audioDevice.flush();
          audioDevice.close();
          playing = false;
          firePlayEnded();
        }
        
      }
    });
    playThread.setDaemon(true);
    playThread.start();
    // Fired on the caller's thread immediately, before the playback thread has written any audio.
    firePlayStarted();
  }
  
  /**
   * Pauses the playback without blocking the current thread.
   */
  public void pause() throws AudioException {
    pause = true;
  }
  
  /**
   * Pauses, then blocks until the playback thread has stopped.
   */
  
  public void syncPause() throws AudioException {
    pause();
    try {
      // Requires an earlier play(), because playThread is null until then.
      playThread.join();
    } catch (InterruptedException ex) {
      throw new AudioException(ex.getMessage(), ex);
    }
  }
  
  public boolean isPlaying() {
    return playing;
  }

  public void resume() throws AudioException {
    // Waits until a thread still being paused has stopped; clearing the flag before that would
    // let it play on beside the new one.
    while(pause == true && playing == true) {
      try{ Thread.sleep(10); } catch (InterruptedException ie) {}
    }
    // Listeners receive playStarted from play() first, then resumed.
    pause = false;
    play();
    firePlayerResumed();
  }
  
  private List eventListeners = new CopyOnWriteArrayList();
  
  public void addAudioPlayerListener(AudioPlayerListener listener) {
    eventListeners.add(listener);
  }
  
  public void removeAudioPlayerListener(AudioPlayerListener listener) {
    eventListeners.remove(listener);
  }
  
  /**
   * Listeners run on a new thread, so their code does not run on the playback thread.
   */
  private void firePlayEnded() {
    Thread t = new Thread(new Runnable() {
      public void run(){
        Iterator itr = eventListeners.iterator();
        while(itr.hasNext()) {
          AudioPlayerListener l = (AudioPlayerListener)itr.next();
          l.playEnded();
        }
      }
    });
    t.start();
  }
  
  private void firePlayStarted() {
    for(Iterator itr = eventListeners.iterator();itr.hasNext();) {
      AudioPlayerListener l = (AudioPlayerListener)itr.next();
      l.playStarted();
    }
  }
  
  private void firePlayerPaused() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        Iterator itr = eventListeners.iterator();
        while(itr.hasNext()) {
          AudioPlayerListener l = (AudioPlayerListener)itr.next();
          l.paused();
        }
      }
    });
    t.start();
  }
  
  private void firePlayerResumed() {
    for(Iterator itr = eventListeners.iterator();itr.hasNext();) {
      AudioPlayerListener l = (AudioPlayerListener)itr.next();
      l.resumed();
    }
  }
}
