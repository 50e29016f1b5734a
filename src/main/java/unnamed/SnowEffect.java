/*
 * Animates two particle layers kept in static arrays: drawSnow moves and draws streaks, and
 * drawStars moves and draws drifting dots or crosses. Each method allocates its arrays on its
 * first call, sized by flakeCount or starCount, then on every call moves only the first
 * visibleFlakes or starShown entries while the matching running flag is set. Positions are kept in
 * a window of areaWidth by areaHeight starting at offsetX, offsetY, and are drawn relative to it.
 * frameTimer is shared: drawStars counts it down and changes drift when it runs out, and drawSnow
 * reloads it when it finds it at 1 or below.
 */
package unnamed;

import java.util.Random;

import com.se.base.Painter;

public final class SnowEffect {
   public static Random random = new Random();
   public static boolean initialized;
   public static int[] flakeX;
   public static int[] flakeY;
   public static int[] flakeSpeed;
   public static byte[] flakeType;
   public static boolean snowRunning = true;
   /**
    * Arrays are sized from this count on the first call only; later changes need initialized
    * reset, and visibleFlakes must not exceed it.
    */
   public static int flakeCount = 100;
   public static int visibleFlakes = 40;
   public static int minFlakeSpeed = 4;
   public static short offsetX;
   public static short offsetY;
   public static boolean starEnabled = true;
   public static boolean starInitialized;
   public static boolean starRunning = true;
   public static int starCount = 90;
   public static int starShown = 30;
   public static int[] starX;
   public static int[] starY;
   public static int[] starDrift;
   public static byte[] starType;
   public static int starSpeed;
   public static int starDirection;
   public static int starSpeedBase = 4;
   public static int drawMode = 1;
   public static int frameTimer;
   public static int frameTimerBase = 20;

   public static void drawSnow(Painter painter, int areaWidth, int areaHeight) {
      if (!initialized) {
         flakeX = new int[flakeCount];
         flakeY = new int[flakeCount];
         flakeSpeed = new int[flakeCount];
         flakeType = new byte[flakeCount];

         for (int i = 0; i < flakeCount; i++) {
            // Flakes start 8 px apart, so 100 flakes span 0 to 792 before the first wrap pulls
            // them into the area. Java's % keeps the sign, so nextInt() % 100 gives -99 to 99 and
            // some flakes start above the area.
            flakeX[i] = i * 8;
            flakeY[i] = random.nextInt() % 100 * areaHeight / 100 + offsetY;
            // |4 + (-4 to 4)| gives a starting speed of 0 to 8.
            flakeSpeed[i] = Math.abs(minFlakeSpeed + random.nextInt() % 5);
            // Values run from -5 to 5; only 0 selects the short flake below.
            flakeType[i] = (byte)(random.nextInt() % 6);
         }

         initialized = true;
      }

      painter.setRgb(167, 167, 167);
      // With the defaults the new timer is 20 plus -79 to 79; a result of 1 or less triggers
      // another reload on the next call.
      if (snowRunning && frameTimer <= 1) {
         frameTimer = frameTimerBase + random.nextInt() % 80;
         Math.abs(random.nextInt() % 5);
      }

      for (int flake = 0; flake < visibleFlakes; flake++) {
         if (snowRunning) {
            if (flakeType[flake] == 0) {
               flakeY[flake] += 5;
               flakeX[flake] -= 3;
            } else {
               flakeY[flake] += 7;
               flakeX[flake] -= 5;
            }

            // wrap the flake around inside the visible area
            flakeY[flake] = (flakeY[flake] - offsetY + areaHeight) % areaHeight + offsetY;
            // Adding one area width handles positions up to one width left of offsetX; for
            // example, with width 176 and offsetX 0, x = -3 becomes (-3 + 176) % 176 = 173.
            flakeX[flake] = (flakeX[flake] - offsetX + areaWidth) % areaWidth + offsetX;
            int roll;
            // roll runs from -9 to 9: only 9 raises the speed while -9 to 1 lower it, and the two
            // checks below keep it between 0 and 5, resetting values above 5 to 4.
            if ((roll = random.nextInt() % 10) > 8) {
               flakeSpeed[flake]++;
            }

            if (roll < 2) {
               flakeSpeed[flake]--;
            }

            if (flakeSpeed[flake] < 0) {
               flakeSpeed[flake] = 0;
            }

            if (flakeSpeed[flake] > 5) {
               flakeSpeed[flake] = 4;
            }
         }

         // Type 0 draws a one-pixel diagonal step; every other type draws a streak 7 px left and
         // 13 px down.
         if (flakeType[flake] == 0) {
            painter.drawLine(
               flakeX[flake] - offsetX,
               flakeY[flake] - offsetY,
               flakeX[flake] - offsetX - 1,
               flakeY[flake] - offsetY + 1
            );
         } else {
            painter.drawLine(
               flakeX[flake] - offsetX,
               flakeY[flake] - offsetY,
               flakeX[flake] - offsetX - 7,
               flakeY[flake] - offsetY + 13
            );
         }
      }
   }

   public static void drawStars(Painter painter, int areaWidth, int areaHeight) {
      if (starEnabled) {
         if (!starInitialized) {
            starX = new int[starCount];
            starY = new int[starCount];
            starDrift = new int[starCount];
            starType = new byte[starCount];
            // Stars fall 2 px per call.
            starSpeed = 2;

            for (int i = 0; i < starCount; i++) {
               starX[i] = random.nextInt() % 100 * areaWidth / 100 + offsetX;
               starY[i] = random.nextInt() % 100 * areaHeight / 100 + offsetY;
               starDrift[i] = random.nextInt() % 2;
               starType[i] = (byte)(random.nextInt() % 2);
            }

            starInitialized = true;
         }

         painter.setColor(15859654);
         if (starRunning) {
            if (frameTimer > 1) {
               frameTimer--;
            } else {
               // The defaults give a new timer of 13 to 27 calls; the loop rejects 0, so
               // starDirection becomes -1 or 1.
               frameTimer = frameTimerBase + random.nextInt() % 8;
               starDirection = random.nextInt() % 2;

               while (starDirection == 0) {
                  starDirection = random.nextInt() % 2;
               }
            }
         }

         for (int star = 0; star < starShown; star++) {
            if (starRunning) {
               // Each star moves right by its drift plus 4, that is 3 to 5 px, or 4 when its drift
               // is 0.
               starX[star] += starDrift[star] + starSpeedBase;
               starY[star] += starSpeed;
               starX[star] = (starX[star] - offsetX + areaWidth) % areaWidth + offsetX;
               starY[star] = (starY[star] - offsetY + areaHeight) % areaHeight + offsetY;
               // Only on the call where the timer expires: rolls of -9 to -7, 3 of the 19 values,
               // give the star a random drift of -1 or 1, and every other star follows
               // starDirection.
               if (frameTimer <= 1) {
                  if (random.nextInt() % 10 < -6) {
                     starDrift[star] = random.nextInt() % 2;

                     while (starDrift[star] == 0) {
                        starDrift[star] = random.nextInt() % 2;
                     }
                  } else {
                     starDrift[star] = starDirection;
                  }
               }
            }

            // A drawMode of 1 or more draws type 0 as a 1 by 1 rectangle and other types as a
            // single-point line; below 1, only type 0 stars are drawn, as crosses.
            if (drawMode >= 1) {
               if (starType[star] != 0) {
                  painter.drawLine(
                     starX[star] - offsetX,
                     starY[star] - offsetY,
                     starX[star] - offsetX,
                     starY[star] - offsetY
                  );
               } else {
                  painter.drawRect(starX[star] - offsetX, starY[star] - offsetY, 1, 1);
               }
            } else if (starType[star] == 0) {
               drawCross(painter, starX[star] - offsetX, starY[star] - offsetY);
            }
         }
      }
   }

   /**
    * Draws two 3 px diagonals crossing at (x, y), then recolours the centre point; the colour is
    * left changed for the caller.
    */
   private static void drawCross(Painter painter, int x, int y) {
      painter.setColor(16721019);
      painter.drawLine(x - 1, y - 1, x + 1, y + 1);
      painter.drawLine(x - 1, y + 1, x + 1, y - 1);
      painter.setColor(11272261);
      painter.drawLine(x, y, x, y);
   }
}
