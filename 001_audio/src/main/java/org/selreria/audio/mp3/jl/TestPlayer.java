/*
 * Applet that opens test.mp3 next to its page, plays it through JLayerAudioPlayer and offers one
 * button that toggles pause and resume. Two listeners are registered, so each player event prints
 * its line twice, and the second listener also disables the button when the clip ends.
 */
package org.selreria.audio.mp3.jl;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.selreria.audio.AudioException;
import org.selreria.audio.AudioPlayer;
import org.selreria.audio.AudioPlayerListener;

public class TestPlayer extends JApplet {
  private AudioPlayer player;
  /**
   * Mirrors the button label and flips only after pause or resume returns without an exception.
   */
  private boolean paused = false;
  
  /**
   * Empty; playback starts only from init when run as an applet.
   */
  public static void main(String[]args) throws FileNotFoundException {
  }
  
  public void init() {
    try {
      player = new JLayerAudioPlayer();
      player.addAudioPlayerListener(new AudioPlayerListener() {
        public void playStarted() {
          System.out.println("playStarted");
        }
        
        public void playEnded() {
          System.out.println("playEnded");
        }
        
        public void paused() {
          System.out.println("playPaused");
        }
        
        public void resumed() {
          System.out.println("playResumed");
        }
      });
      URL url = new URL(getDocumentBase(), "test.mp3");
      player.setInputStream(url.openStream());
      // Needs no wait here, since play polls every 500 ms until the stream set above is
      // initialized.
      player.play();
    } catch (Exception ex) {
      // The button below is still built after a failure here.
      JOptionPane.showMessageDialog(this, ex);
    }
    final JButton pauseButton = new JButton("Pause");
    pauseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(paused) {
          try {
            // Blocks the event thread in 10 ms sleeps until a thread that is still pausing has
            // stopped, then starts a new playback thread.
            player.resume();
            paused = false;
            pauseButton.setText("Pause");
          } catch (AudioException ex) {
            JOptionPane.showMessageDialog(pauseButton, ex);
          }
        } else {
          try {
            player.pause();
            paused = true;
            pauseButton.setText("Resume");
          } catch (AudioException ex) {
            JOptionPane.showMessageDialog(pauseButton, ex);
          }
        }
        
      }
    });

    player.addAudioPlayerListener(new AudioPlayerListener() {
      public void playStarted() {
        System.out.println("playStarted");
      }
      
      public void playEnded() {
        System.out.println("playEnded");
        pauseButton.setEnabled(false);
      }
      
      public void paused() {
        System.out.println("playPaused");
      }
      
      public void resumed() {
        System.out.println("playResumed");
      }
    });

    getContentPane().setLayout(new FlowLayout());
    getContentPane().add(pauseButton);
  }
}
