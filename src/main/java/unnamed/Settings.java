package unnamed;

import java.io.IOException;

import com.se.base.StreamReader;

public final class Settings {
   /**
    * These defaults hold until loadSettings succeeds.
    */
   public static int sceneWidth = 120;
   public static int sceneHeight = 160;
   public static int sceneFlags = 0;
   public static int sceneMode;
   public static int sceneLevel;

   /**
    * Reads five ints in this fixed order. If a read throws, the reader is closed and the values
    * already read stay set.
    */
   public static void loadSettings(String scriptPath) throws IOException {
      StreamReader reader;
      (reader = new StreamReader()).open(scriptPath);
      try {
         sceneWidth = reader.readInt();
         sceneHeight = reader.readInt();
         sceneFlags = reader.readInt();
         sceneMode = reader.readInt();
         sceneLevel = reader.readInt();
      } finally {
         reader.close();
      }
   }
}
