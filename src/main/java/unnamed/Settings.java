package unnamed;

import java.io.IOException;

import com.se.base.StreamReader;

public final class Settings {
   /**
    * These defaults hold until loadSettings succeeds.
    */
   public static int startX = 120;
   public static int startY = 160;
   public static int heroType = 0;
   public static int sceneGroup;
   public static int sceneIndex;

   /**
    * Reads five ints in this fixed order. If a read throws, the reader is closed and the values
    * already read stay set.
    */
   public static void loadSettings(String path) throws IOException {
      StreamReader reader = new StreamReader();
      reader.open(path);
      try {
         startX = reader.readInt();
         startY = reader.readInt();
         heroType = reader.readInt();
         sceneGroup = reader.readInt();
         sceneIndex = reader.readInt();
      } finally {
         reader.close();
      }
   }
}
