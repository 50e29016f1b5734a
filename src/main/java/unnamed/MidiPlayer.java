/*
 * Keeps a single MIDI player and its source stream in static fields shared by the whole program.
 * loadMidi must run before playMidi; stopMidi pauses the player so that playMidi can start it
 * again, while closeMidi releases it until the next loadMidi. Failures are printed or ignored and
 * never thrown, so after a failed load playMidi only prints an error.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
   static Player midiPlayer;
   static InputStream midiStream;

   /**
    * The old player is stopped and closed before its stream, and any exception leaves the fields
    * in whatever state was reached.
    */
   public static void loadMidi(String path) {
      try {
         if (midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
         }

         if (midiStream != null) {
            midiStream.close();
         }
         midiStream = Thread.currentThread().getClass().getResourceAsStream(path);
         midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
         midiStream.reset();
      } catch (Exception e) {
         System.out.println("midi init fail");
      }

   }

   /**
    * Sets the level only on the first VolumeControl found, and does nothing without a player.
    */
   private static void setVolume(int level) {
      if (midiPlayer != null) {
         Control[] controls = midiPlayer.getControls();

         for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof VolumeControl) {
               ((VolumeControl)controls[i]).setLevel(level);
               break;
            }
         }

      }
   }

   public static void playMidi(boolean loop, int volume) {
      try {
         // A count of -1 loops forever; the volume is applied after start.
         midiPlayer.setLoopCount(loop ? -1 : 1);
         if (loop) {
            midiPlayer.prefetch();
         }

         midiPlayer.start();
         setVolume(volume);
      } catch (Exception e) {
         System.out.println("midi play fail");
         e.printStackTrace();
      }

   }

   /**
    * Keeps the player so it can be started again.
    */
   public static void stopMidi() {
      if (midiPlayer != null) {
         try {
            midiPlayer.stop();
         } catch (Exception e) {
            ;
         }

      }
   }

   public static void closeMidi() {
      try {
         if (midiPlayer != null) {
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
            return;
         }
      } catch (Exception e) {
         ;
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
   }
}
