/*
 * Runs a splash sequence as a three-state machine that paint advances on each call: state 0 shows
 * the game logo, an optional five-slot star row and, when canSkip is true, a prompt that waits for
 * a key; state 1 shows a still frame; state 2 plays the keyframes in animFrames until finished is
 * set. The host should call paint once per tick, route keys to handleKeyPress and poll finished.
 * Static fields carry the screen size, the soft-key side and the back image to the static exit
 * screens, which can still be painted after release. Both exit key handlers return 0 to go back, 1
 * after clearing GameCanvas.running, and -1 when the key does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class LogoScreen {
   /**
    * Filled from /logo/0.png to /logo/11.png by file number; the painters use fixed indexes, such
    * as 0 as the backdrop of states 1 and 2, 1 and 2 for the star slots, and 8 to 11 for the key
    * prompt.
    */
   Image[] images;
   Image gameLogo;
   Image cpLogo;
   Image spLogo;
   /**
    * Static so the static exit painters and key handlers use the size set by the latest
    * constructor.
    */
   static int screenWidth;
   static int screenHeight;
   /**
    * -1 hides the star row; otherwise it is the number of slots, out of five, drawn with
    * images[2].
    */
   byte starLevel;
   /**
    * 0 is the logo, 1 the still intro, 2 the animation; only paintLogo, paintIntro and
    * setSoundPlaying change it, and nothing moves it back.
    */
   byte state = 0;
   /**
    * Counts paint calls in the current state; each state change resets it, so the thresholds 15
    * and 60 are measured from entry.
    */
   int frameCounter = 0;
   /**
    * Index into animFrames, advanced every second animation paint and clamped at the last
    * keyframe.
    */
   byte animStep = 0;
   int animCounter = 0;
   /**
    * True when the left soft key accepts; every key handler swaps its soft-key arguments when this
    * is false, and the painters mirror the labels.
    */
   static boolean acceptOnLeft = true;
   /**
    * Set once the wait prompt is drawn; until then handleKeyPress ignores all keys.
    */
   boolean ready = false;
   /**
    * Set by paintAnimation and never cleared here, so the host can read it as the end of the
    * sequence.
    */
   boolean finished = false;
   boolean canSkip = false;
   Player logoPlayer = null;
   static Image backImage;
   // each entry: {image index, x, y}; 30 = CP logo, 31 = SP logo, -1 = nothing drawn
   int[][][] animFrames = new int[][][]{
      { { 3, 14, 81 }, { 4, 66, 87 } },
      { { 3, 14, 91 }, { 4, 66, 97 } },
      { { -1 } },
      { { 5, 64, 68 } },
      { { -1 } },
      { { 5, 64, 68 }, { 6, 114, 73 } },
      { { 6, 10, 73 }, { 7, 114, 73 } },
      { { 7, 10, 73 }, { 6, 114, 73 }, { 5, 64, 68 } },
      { { 6, 10, 73 }, { 7, 114, 73 } },
      { { 3, 64, 95 }, { 5, 115, 70 } },
      { { 3, 64, 81 }, { 5, 12, 70 } },
      { { 3, 64, 81 }, { 5, 115, 70 } },
      { { 3, 64, 81 }, { 30, 12, 90 } },
      { { 3, 64, 81 }, { 30, 12, 81 }, { 5, 115, 70 } },
      { { 3, 64, 81 }, { 30, 12, 81 }, { 31, 115, 90 } },
      { { 3, 64, 81 }, { 30, 12, 81 }, { 31, 115, 81 } }
   };
   /**
    * 0 shows the first exit prompt and 1 the second screen; handleExitKey only ever sets it to 1.
    */
   static int exitMode = 0;

   /**
    * A failed image load is only logged, and because one try wraps the whole loop, the remaining
    * numbered images and the named logos after the failure stay null. The player is realized here
    * so its volume control can be fetched; it is started or stopped later by setSoundPlaying.
    */
   public LogoScreen(int width, int height, int starLevel, boolean acceptOnLeft, boolean canSkipIntro) {
      screenWidth = width;
      screenHeight = height;
      this.starLevel = (byte)starLevel;
      LogoScreen.acceptOnLeft = acceptOnLeft;
      this.canSkip = canSkipIntro;
      // Twelve slots cover the highest fixed index, 11, used by paintLogo.
      this.images = new Image[12];
      int index = 0;

      try {
         while (index < this.images.length) {
            this.images[index] = Image.createImage(new StringBuffer().append("/logo/").append(index).append(".png").toString());
            index++;
         }

         this.gameLogo = Image.createImage("/logo/GameLogo.png");
         this.spLogo = Image.createImage("/logo/SPLogo.png");
         this.cpLogo = Image.createImage("/logo/CPLogo.png");
         backImage = Image.createImage("/logo/back.png");
      } catch (Exception e) {
         System.out.println("ShowLogo Load Image Error");
      }

      try {
         // String's class serves only as a way to call getResourceAsStream with an absolute
         // resource path.
         this.logoPlayer = Manager.createPlayer(
            "".getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi"
         );
         // MMAPI refuses getControl on an unrealized player, so realize must come before the
         // volume is set to 50 out of 100.
         this.logoPlayer.realize();
         ((VolumeControl)this.logoPlayer.getControl("VolumeControl")).setLevel(50);
      } catch (Exception e) {
         System.out.println("ShowLogo Load mid Error");
      }
   }

   /**
    * Drops every image reference and closes the player; a stop failure is printed and close still
    * runs. backImage is static, so the exit painters reload it on their next call.
    */
   public final void release() {
      if (this.images != null) {
         for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
         }

         this.images = null;
      }

      this.gameLogo = null;
      this.cpLogo = null;
      this.spLogo = null;
      this.animFrames = null;
      backImage = null;
      if (this.logoPlayer != null) {
         try {
            this.logoPlayer.stop();
         } catch (MediaException e) {
            e.printStackTrace();
         }

         this.logoPlayer.close();
         this.logoPlayer = null;
      }
   }

   /**
    * The frame counter goes up after the state's painter runs, so a painter that switches state
    * and resets the counter to 0 leaves it at 1 when paint returns.
    */
   public final void paint(Graphics g) {
      switch (this.state) {
         case 0:
            this.paintLogo(g);
            break;
         case 1:
            this.paintIntro(g);
            break;
         case 2:
            this.paintAnimation(g);
            break;
         default:
            break;
      }

      this.frameCounter++;
   }

   private void paintLogo(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Vertical centring uses the logo, a 10 px gap and images[3]; for example, with a 208 px
      // screen, a 60 px logo and a 20 px images[3], span is 90 and logoY is (208 - 90 - 30) / 2 =
      // 44.
      int span = this.gameLogo.getHeight() + 10 + this.images[3].getHeight();
      int logoY = (screenHeight - span - this.gameLogo.getHeight() / 2) / 2;
      g.drawImage(this.gameLogo, screenWidth / 2, logoY, 17);
      // Row width is images[3], a 3 px gap, five star images and five 1 px gaps; pos is the row's
      // centred left edge.
      span = this.images[3].getWidth() + 3 + this.images[1].getWidth() * 5 + 5;
      int pos = (screenWidth - span) / 2;
      if (this.starLevel != -1) {
         for (int slot = 0; slot < 5; slot++) {
            // Slot x is pos plus the images[3] width plus 3 plus slot times (star width + 1); with
            // starLevel 3, slots 0 to 2 use images[2] and slots 3 and 4 use images[1].
            if (slot < this.starLevel) {
               g.drawImage(
                  this.images[2], pos + this.images[3].getWidth() + 3 + slot * this.images[1].getWidth() + slot, logoY + this.gameLogo.getHeight() + 20, 0
               );
            } else {
               g.drawImage(
                  this.images[1], pos + this.images[3].getWidth() + 3 + slot * this.images[1].getWidth() + slot, logoY + this.gameLogo.getHeight() + 20, 0
               );
            }
         }

         // The star row sits 20 px below the logo and this image 10 px below it.
         g.drawImage(this.images[3], pos, logoY + this.gameLogo.getHeight() + 10, 0);
      }

      // Anchor 17 is HCENTER | TOP, so this copy is centred under the logo whether or not the star
      // row is shown.
      g.drawImage(this.images[3], screenWidth / 2, logoY + this.gameLogo.getHeight() + 10, 17);
      // After sixteen paints, a screen without canSkip moves on by itself; with canSkip the prompt
      // is drawn every frame and state stays 0 until handleKeyPress calls setSoundPlaying.
      if (this.frameCounter > 15) {
         if (!this.canSkip) {
            this.state = 1;
            this.frameCounter = 0;
         } else {
            this.ready = true;
            // images[8] is stacked above the strip of images[9] tiles, which sits just above the
            // images[10] soft-key image.
            g.drawImage(this.images[8], screenWidth / 2, screenHeight - this.images[10].getHeight() - 5 - this.images[9].getHeight() - this.images[8].getHeight(), 17);
            pos = 0;

            // One extra tile covers the remainder; a 176 px screen with 16 px tiles draws 12 tiles
            // spanning 192 px.
            while (pos < screenWidth / this.images[9].getWidth() + 1) {
               g.drawImage(
                  this.images[9], pos * this.images[9].getWidth(), screenHeight - this.images[10].getHeight() - 4 - this.images[9].getHeight(), 0
               );
               pos++;
            }

            // images[10] goes on the accepting side and images[11] on the other, matching the key
            // swap in handleKeyPress.
            if (acceptOnLeft) {
               g.drawImage(this.images[10], 2, screenHeight - this.images[10].getHeight() - 2, 0);
               g.drawImage(this.images[11], screenWidth - this.images[11].getWidth() - 2, screenHeight - this.images[11].getHeight() - 2, 0);
            } else {
               g.drawImage(this.images[11], 2, screenHeight - this.images[11].getHeight() - 2, 0);
               g.drawImage(this.images[10], screenWidth - this.images[10].getWidth() - 2, screenHeight - this.images[10].getHeight() - 2, 0);
            }
         }
      }
   }

   private void paintIntro(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // images[0] is centred, and every overlay offset is relative to its top-left corner;
      // images[3] uses the same 14, 81 offset as the first keyframe.
      int left = (screenWidth - this.images[0].getWidth()) / 2;
      int top = (screenHeight - this.images[0].getHeight()) / 2;
      g.drawImage(this.images[0], left, top, 0);
      g.drawImage(this.images[3], left + 14, top + 81, 0);
      g.drawImage(this.images[4], left + this.images[3].getWidth() + 18, top + 87, 0);
      // After sixteen paints the animation state takes over.
      if (this.frameCounter > 15) {
         this.state = 2;
         this.frameCounter = 0;
      }
   }

   private void paintAnimation(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int left = (screenWidth - this.images[0].getWidth()) / 2;
      int top = (screenHeight - this.images[0].getHeight()) / 2;
      g.drawImage(this.images[0], left, top, 0);

      int part;
      // Each part is {image index, x, y} relative to the backdrop; -1 skips drawing, and 30 and 31
      // select cpLogo and spLogo, which are not in images.
      for (part = 0; part < this.animFrames[this.animStep].length; part++) {
         if (this.animFrames[this.animStep][part][0] != -1) {
            if (this.animFrames[this.animStep][part][0] == 30) {
               g.drawImage(
                  this.cpLogo,
                  left + this.animFrames[this.animStep][part][1],
                  top + this.animFrames[this.animStep][part][2],
                  0
               );
            } else if (this.animFrames[this.animStep][part][0] == 31) {
               g.drawImage(
                  this.spLogo,
                  left + this.animFrames[this.animStep][part][1],
                  top + this.animFrames[this.animStep][part][2],
                  0
               );
            } else {
               g.drawImage(
                  this.images[this.animFrames[this.animStep][part][0]],
                  left + this.animFrames[this.animStep][part][1],
                  top + this.animFrames[this.animStep][part][2],
                  0
               );
            }
         }
      }

      // animStep advances on every even animCounter, so each keyframe stays for two paints, and
      // the clamp keeps keyframe 15 on screen once it is reached.
      this.animCounter++;
      if (this.animCounter % 2 == 0) {
         this.animStep++;
         this.animStep = (byte)(this.animStep > this.animFrames.length - 1 ? this.animFrames.length - 1 : this.animStep);
         // No keyframe has more than three parts and step 15 is reached after 30 paints, so the
         // frame-counter test decides: the first paint in state 2 sees frameCounter 1, and
         // finished is set on the 62nd paint, the first even one past 60.
         if (this.animStep > this.animFrames[this.animStep].length - 1 && this.frameCounter > 60) {
            this.finished = true;
         }
      }
   }

   /**
    * Acts only while state is 0, so the first qualifying key leaves the logo screen and any later
    * call does nothing; true starts the logo player and false stops it. Only MediaException is
    * caught.
    */
   private void setSoundPlaying(boolean isPlaying) {
      if (this.state == 0) {
         this.state = 1;
         this.frameCounter = 0;

         try {
            if (isPlaying) {
               this.logoPlayer.start();
            } else {
               this.logoPlayer.stop();
            }
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The clip is reset first so a clip left by the caller cannot cut off the screen. backImage is
    * reloaded on demand because release and the key handlers drop it.
    */
   public static void paintExitConfirm(Graphics gc) {
      gc.setClip(0, 0, screenWidth, screenHeight);
      gc.setColor(0);
      gc.fillRect(0, 0, screenWidth, screenHeight);
      if (backImage == null) {
         try {
            backImage = Image.createImage("/logo/back.png");
         } catch (Exception e) {
            System.out.println("DrawExit Load Image Error");
         }
      }

      gc.setColor(0);
      gc.fillRect(0, 0, screenWidth, screenHeight);
      // Anchor 3 is HCENTER | VCENTER; the three text lines sit 25 px apart around the centre, in
      // white (0xFFFFFF).
      gc.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
      gc.setColor(16777215);
      gc.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee", screenWidth / 2, screenHeight / 2 - 25, 17);
      gc.drawString("\u6e38\u620f\u9891\u9053\u5e76\u9000", screenWidth / 2, screenHeight / 2, 17);
      gc.drawString("\u51fa\u6e38\u620f\u5417\uff1f", screenWidth / 2, screenHeight / 2 + 25, 17);
      // The two labels sit 25 px above the bottom edge and 2 px in from each side, and swap sides
      // with acceptOnLeft.
      if (acceptOnLeft) {
         gc.drawString("\u786e\u8ba4", 2, screenHeight - 25, 0);
         gc.drawString("\u8fd4\u56de", screenWidth - 2 - gc.getFont().stringWidth("\u9000\u51fa"), screenHeight - 25, 0);
      } else {
         gc.drawString("\u8fd4\u56de", 2, screenHeight - 25, 0);
         gc.drawString("\u786e\u8ba4", screenWidth - 2 - gc.getFont().stringWidth("\u786e\u8ba4"), screenHeight - 25, 0);
      }
   }

   /**
    * exitMode 0 draws one centred line and two labels on black; any other value draws the back
    * image with three lines. In both cases one label is white and the other red (0xFF0000), and
    * the pair swaps sides with acceptOnLeft.
    */
   public static void paintExitPrompt(Graphics gc) {
      if (exitMode == 0) {
         gc.setColor(0);
         gc.fillRect(0, 0, screenWidth, screenHeight);
         gc.setColor(16777215);
         gc.drawString("\u786e\u8ba4\u9000\u51fa", screenWidth / 2, screenHeight / 2, 17);
         if (acceptOnLeft) {
            gc.setColor(16777215);
            gc.drawString("\u5426", 2, screenHeight - 25, 0);
            gc.setColor(16711680);
            gc.drawString("\u662f", screenWidth - 2 - gc.getFont().stringWidth("\u5426"), screenHeight - 25, 0);
         } else {
            gc.setColor(16711680);
            gc.drawString("\u662f", 2, screenHeight - 25, 0);
            gc.setColor(16777215);
            gc.drawString("\u5426", screenWidth - 2 - gc.getFont().stringWidth("\u5426"), screenHeight - 25, 0);
         }
      } else {
         if (backImage == null) {
            try {
               backImage = Image.createImage("/logo/back.png");
            } catch (Exception e) {
               System.out.println("DrawExit Load Image Error");
            }
         }

         gc.setColor(0);
         gc.fillRect(0, 0, screenWidth, screenHeight);
         gc.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
         gc.setColor(16777215);
         gc.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", screenWidth / 2, screenHeight / 2 - 25, 17);
         gc.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", screenWidth / 2, screenHeight / 2, 17);
         gc.drawString("wap.portal.example", screenWidth / 2, screenHeight / 2 + 25, 17);
         if (acceptOnLeft) {
            gc.setColor(16711680);
            gc.drawString("\u786e\u8ba4", 2, screenHeight - 25, 0);
            gc.setColor(16777215);
            gc.drawString("\u9000\u51fa", screenWidth - 2 - gc.getFont().stringWidth("\u9000\u51fa"), screenHeight - 25, 0);
         } else {
            gc.setColor(16777215);
            gc.drawString("\u9000\u51fa", 2, screenHeight - 25, 0);
            gc.setColor(16711680);
            gc.drawString("\u786e\u8ba4", screenWidth - 2 - gc.getFont().stringWidth("\u786e\u8ba4"), screenHeight - 25, 0);
         }
      }
   }

   /**
    * After the swap, leftSoftKey always means accept, so the tests below need not check the side
    * again. In mode 0 an accept key drops backImage and returns 0, while the right soft key only
    * moves to mode 1 and falls through to -1.
    */
   public static int handleExitKey(int key, int leftSoftKey, int rightSoftKey, int fireKey, int okKey, MainMid midlet) {
      int swap = leftSoftKey;
      if (!acceptOnLeft) {
         leftSoftKey = rightSoftKey;
         rightSoftKey = swap;
      }

      if (exitMode == 0) {
         if (key == fireKey || key == leftSoftKey || key == okKey) {
            backImage = null;
            return 0;
         }

         if (key == rightSoftKey) {
            exitMode = 1;
         }
      } else {
         // Both keys clear GameCanvas.running and return 1; accept first calls platformRequest,
         // and running is cleared even if that call throws.
         if (key == fireKey || key == leftSoftKey || key == okKey) {
            try {
               midlet.platformRequest("\nhttp://wap.portal.example/?from=game\n");
               GameCanvas.running = false;
            } catch (Exception e) {
               GameCanvas.running = false;
               e.printStackTrace();
            }

            return 1;
         }

         if (key == rightSoftKey) {
            GameCanvas.running = false;
            return 1;
         }
      }

      return -1;
   }

   /**
    * Single-screen form of the mode 1 branch: accept keys call platformRequest, clear
    * GameCanvas.running and return 1; the right soft key drops backImage and returns 0; any other
    * key returns -1.
    */
   public static int handleExitConfirmKey(int key, int leftSoftKey, int rightSoftKey, int fireKey, int okKey, MainMid midlet) {
      int swap = leftSoftKey;
      if (!acceptOnLeft) {
         leftSoftKey = rightSoftKey;
         rightSoftKey = swap;
      }

      if (key != leftSoftKey && key != fireKey && key != okKey) {
         if (key == rightSoftKey) {
            backImage = null;
            return 0;
         }
      } else {
         try {
            midlet.platformRequest("\nhttp://wap.portal.example/?from=game\n");
            GameCanvas.running = false;
         } catch (Exception e) {
            GameCanvas.running = false;
            e.printStackTrace();
         }

         return 1;
      }

      return -1;
   }

   /**
    * Returns true only for an accept key while ready; the right soft key also leaves the logo
    * screen through setSoundPlaying but returns false, and neither key does anything before the
    * prompt appears.
    */
   public final boolean handleKeyPress(int key, int leftSoftKey, int rightSoftKey, int fireKey, int okKey) {
      int swap = leftSoftKey;
      if (!acceptOnLeft) {
         leftSoftKey = rightSoftKey;
         rightSoftKey = swap;
      }

      if (this.ready) {
         if (key == fireKey || key == leftSoftKey || key == okKey) {
            this.setSoundPlaying(true);
            return true;
         }

         if (key == rightSoftKey) {
            this.setSoundPlaying(false);
         }
      }

      return false;
   }
}
