/*
 * Static helpers for a MIDP game that copy, grow and shrink arrays, shade colours, run blocking
 * screen fades and messages, scale Skin frames with 16.16 fixed-point math, prompt for text, and
 * upload the avatar image in chunks over HTTP. Fades, messages and garbage-collection pauses all
 * follow one pattern: set static fields, force a repaint with MainCanvas.repaintNow, then sleep
 * with FrameDelay.delay. The fields only show on screen when a paint pass reads them, as
 * drawTransition and drawMessage do. The text prompts loop on TextInput until the input is
 * acceptable, and uploadFile chains the email, code, chunking and server replies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
   /**
    * True only during the two-second pause inside showMessage.
    */
   public static boolean messageActive;
   public static String firstLine = null;
   /**
    * Also set by collectGarbageWithStatus, so a repaint during a collection pause can show the
    * status text.
    */
   public static String secondLine = null;
   public static boolean transitionDone;
   public static int spareCount;
   /**
    * Incremented before each forced repaint that precedes System.gc.
    */
   public static int gcRequests;
   /**
    * Ranges from 0 to 3 and is passed to drawPatternRect as the bar thickness.
    */
   public static int transitionStep;
   public static int transitionColor;
   /**
    * 0 draws nothing, 1 is set by fadeOut and 2 by fadeIn.
    */
   public static int transitionMode;

   /**
    * Each pass repaints and waits 50 ms before collecting, so times = 4 blocks for at least 200
    * ms.
    */
   public static void collectGarbageTimes(int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         collectGarbage();
      }

   }

   public static void collectGarbageWithStatus(String status) throws Exception {
      secondLine = status;
      ++gcRequests;
      // The repaint comes before the delay so the screen can update before the collection pause.
      MainCanvas.repaintNow();
      FrameDelay.delay(50L);
      System.gc();
   }

   public static void collectGarbage() throws Exception {
      ++gcRequests;
      MainCanvas.repaintNow();
      FrameDelay.delay(50L);
      System.gc();
   }

   public static void fillArray(int[] arr, int val) {
      for(int n = 0; n < arr.length; ++n) {
         arr[n] = val;
      }

   }

   /**
    * Column bounds come from arr[0] for every row, so every row must be at least that long or an
    * ArrayIndexOutOfBoundsException is thrown; an empty outer array never touches arr[0].
    */
   public static void fillArray2D(int[][] arr, int val) {
      for(int i = 0; i < arr.length; ++i) {
         for(int j = 0; j < arr[0].length; ++j) {
            arr[i][j] = val;
         }
      }

   }

   public static void fillBooleanArray(boolean[] arr, boolean val) {
      for(int i = 0; i < arr.length; ++i) {
         arr[i] = val;
      }

   }

   /**
    * Copies only the overlapping region, row by row: src 3x4 into dest 2x5 writes 2 rows of 4
    * values and leaves the rest of dest unchanged.
    */
   public static void copyArray2D(int[][] src, int[][] dest) {
      for(int i = 0; i < Math.min(src.length, dest.length); ++i) {
         for(int j = 0; j < Math.min(src[i].length, dest[i].length); ++j) {
            dest[i][j] = src[i][j];
         }
      }

   }

   public static void copyArray(int[] src, int[] dest) {
      for(int i = 0; i < Math.min(src.length, dest.length); ++i) {
         dest[i] = src[i];
      }

   }

   /**
    * Builds an array one longer: elements before index keep their slot, the rest shift right by
    * one, and val fills the gap. Example: [5,6,7], index 1, val 9 gives [5,9,6,7]. index must be
    * between 0 and arr.length.
    */
   private static int[] insertElement(int[] arr, int index, int val) {
      int[] narr = new int[arr.length + 1];
      int loc = 0;

      for(int i = 0; i < arr.length; ++i) {
         if (i < index) {
            loc = i;
         } else {
            loc = i + 1;
         }

         narr[loc] = arr[i];
      }

      narr[index] = val;
      return narr;
   }

   /**
    * Same shifting as insertElement; the existing row arrays are placed into the new outer array,
    * not copied.
    */
   public static int[][] insertRow(int[][] arr, int index, int[] val) {
      int[][] narr = new int[arr.length + 1][];
      int loc = 0;

      for(int i = 0; i < arr.length; ++i) {
         if (i < index) {
            loc = i;
         } else {
            loc = i + 1;
         }

         narr[loc] = arr[i];
      }

      narr[index] = val;
      return narr;
   }

   public static int[][][] insertSlice(int[][][] arr, int index, int[][] val) {
      int[][][] narr = new int[arr.length + 1][][];
      int loc = 0;

      for(int i = 0; i < arr.length; ++i) {
         if (i < index) {
            loc = i;
         } else {
            loc = i + 1;
         }

         narr[loc] = arr[i];
      }

      narr[index] = val;
      return narr;
   }

   /**
    * index may equal arr.length to append at the end.
    */
   public static String[] insertString(String[] arr, int index, String val) {
      String[] narr = new String[arr.length + 1];
      int loc = 0;

      for(int i = 0; i < arr.length; ++i) {
         if (i < index) {
            loc = i;
         } else {
            loc = i + 1;
         }

         narr[loc] = arr[i];
      }

      narr[index] = val;
      return narr;
   }

   /**
    * Every element except the one at index is packed into an array one shorter. An index outside
    * the array leaves no slot for the last element and throws, and an empty input throws on the
    * negative size.
    */
   public static int[][][] removeSlice(int[][][] arr, int index) {
      int[][][] narr = new int[arr.length - 1][][];
      int on = 0;

      for(int n = 0; n < arr.length; ++n) {
         if (n != index) {
            narr[on++] = arr[n];
         }
      }

      return narr;
   }

   public static int[][] removeRow(int[][] arr, int index) {
      int[][] narr = new int[arr.length - 1][];
      int on = 0;

      for(int n = 0; n < arr.length; ++n) {
         if (n != index) {
            narr[on++] = arr[n];
         }
      }

      return narr;
   }

   public static String[] removeString(String[] arr, int index) {
      String[] narr = new String[arr.length - 1];
      int on = 0;

      for(int n = 0; n < arr.length; ++n) {
         if (n != index) {
            narr[on++] = arr[n];
         }
      }

      return narr;
   }

   /**
    * Treats narr[0..on) as already filled and appends each value of arr that is not yet in that
    * prefix. The prefix grows as values are appended, so repeats inside arr are skipped too.
    * Example: arr [3,1,3], narr starting [1], on 1 gives narr [1,3] and returns 2. narr must have
    * room for the appended values.
    */
   public static int appendMissing(int[] arr, int[] narr, int on) {
      int i = on;

      for(int n = 0; n < arr.length; ++n) {
         int p = arr[n];
         boolean found = false;

         for(int j = 0; j < i; ++j) {
            if (p == narr[j]) {
               found = true;
               break;
            }
         }

         if (!found) {
            narr[i++] = p;
         }
      }

      return i;
   }

   private static int clampAdd(int val, int add) {
      // Keeps a channel in 0..255: 250 + 10 gives 255, and 5 - 10 gives 0.
      return val + add > 255 ? 255 : (val + add < 0 ? 0 : val + add);
   }

   /**
    * Shifts each RGB channel separately, so they clip on their own and the top byte is dropped.
    * Example: 0x804020 with val 16 gives 0x905030.
    */
   public static int adjustBrightness(int color, int val) {
      int r = clampAdd(color >> 16 & 255, val);
      int g = clampAdd(color >> 8 & 255, val);
      int b = clampAdd(color & 255, val);
      return r << 16 | g << 8 | b;
   }

   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
   }

   /**
    * Fills horizontal bars every space pixels, then vertical bars, each dotSize thick, forming a
    * grid. With space 3, dotSize 3 closes every gap and dotSize 0 draws nothing.
    */
   private static void drawPatternRect(Graphics g, int x, int y, int w, int h, int space, int color, int color2, int dotSize, boolean border) {
      g.setColor(color);

      int i;
      for(i = 0; i < h; i += space) {
         g.fillRect(x, y + i, x + w, dotSize);
      }

      for(i = 0; i < w; i += space) {
         g.fillRect(x + i, y, dotSize, y + h);
      }

      if (border) {
         g.setColor(color2);
         g.drawRect(x - 1, y - 1, w, h);
      }

      // Resets the stroke to Graphics.SOLID for later drawing.
      g.setStrokeStyle(0);
   }

   /**
    * Layout: [0] x, [1] y, [2] width, [3] height, [4] dark, [5] base colour, [6] light, [7] shade,
    * [8] accent, [9] accent shade, [10] accent light.
    */
   private static int[] buildFrameData(int x, int y, int width, int height, int dark, int color, int light, int shade, int accent, int accentShade, int accentLight) {
      int[] frame;
      (frame = new int[11])[2] = width;
      frame[3] = height;
      frame[0] = x;
      frame[1] = y;
      frame[4] = dark;
      frame[5] = color;
      frame[6] = light;
      frame[7] = shade;
      frame[8] = accent;
      frame[9] = accentShade;
      frame[10] = accentLight;
      return frame;
   }

   public static int[] createAnimationFrames(int x, int y, int width, int height, int color, int accent, int step) {
      // With step 10, dark is base -40 per channel, shade -20 and light +20; the accent gets only
      // shade and light.
      int dark = adjustBrightness(color, -4 * step);
      int light = adjustBrightness(color, 2 * step);
      int shade = adjustBrightness(color, -2 * step);
      int accentShade = adjustBrightness(accent, -2 * step);
      int accentLight = adjustBrightness(accent, 2 * step);
      return buildFrameData(x, y, width, height, dark, color, light, shade, accent, accentShade, accentLight);
   }

   /**
    * Draws loading frame 1 in full, then frame 0 clipped to a width proportional to progress.
    * Example: a 100-pixel frame with current 3 and max 4 shows 75 pixels. A max of 0 throws
    * ArithmeticException.
    */
   private static void drawProgressBar(Graphics g, int current, int max) {
      int w = current * Game.loadingBitmap.frameWidth(0) / max;
      int x = MainCanvas.centerX - Game.loadingBitmap.frameWidth(0) / 2;
      int y = MainCanvas.centerY - Game.loadingBitmap.frameHeight(0) / 2;
      Game.loadingBitmap.drawFrame(g, 1, x, y, -16777196, 0);
      g.setClip(x, y, w, Game.loadingBitmap.frameHeight(0));
      Game.loadingBitmap.drawFrame(g, 0, x, y, -16777196, 0);
      // Restores the full-canvas clip so later drawing is not cut to the bar.
      g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
   }

   public static void drawLoadingScreen(Graphics g, int[] frame, int currentPart, int maxPart, int bgCol) throws Exception {
      // Clears the screen first so earlier content does not show around the bar.
      fillScreen(g, bgCol);
      drawProgressBar(g, currentPart, maxPart);
   }

   private static void resetTransition() {
      transitionDone = false;
      transitionStep = 0;
   }

   private static void prepareFadeOut() {
      transitionDone = false;
      transitionStep = 3;
   }

   /**
    * Starts at step 3 and counts down, repainting before each decrement with a 100 ms pause.
    * Paints happen at steps 3, 2, 1 and 0, so the grid goes from full cover to nothing over about
    * 400 ms. The caller is blocked throughout.
    */
   public static void fadeOut(BaseScreen forscr, int color) {
      transitionColor = color;
      prepareFadeOut();
      transitionMode = 1;

      do {
         BaseScreen.refreshDisplay();
         if (transitionStep > 0) {
            transitionDone = false;
            --transitionStep;
         } else {
            transitionDone = true;
         }

         FrameDelay.delay(100L);
      } while(!transitionDone);

      // Clearing the mode stops drawTransition from drawing the grid on later paints.
      if (transitionDone) {
         transitionMode = 0;
      }

   }

   /**
    * Mirror of fadeOut: steps 0 up to 3, so the grid grows from nothing to full cover over four
    * paints.
    */
   public static void fadeIn(BaseScreen forscr, int color) {
      transitionColor = color;
      resetTransition();
      transitionMode = 2;

      do {
         BaseScreen.refreshDisplay();
         if (transitionStep < 3) {
            transitionDone = false;
            ++transitionStep;
         } else {
            transitionDone = true;
         }

         FrameDelay.delay(100L);
      } while(!transitionDone);

      if (transitionDone) {
         transitionMode = 0;
      }

   }

   /**
    * Both modes draw the same grid; only the direction in which transitionStep moves differs, so
    * the thickness alone sets how much of the screen is covered.
    */
   public static void drawTransition(Graphics g) {
      if (transitionMode != 0) {
         if (transitionMode == 1) {
            drawPatternRect(g, 0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight, 3, transitionColor, 0, transitionStep, false);
            return;
         }

         if (transitionMode == 2) {
            drawPatternRect(g, 0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight, 3, transitionColor, 0, transitionStep, false);
         }
      }

   }

   /**
    * Blocks the caller for two seconds while messageActive lets painting show the message.
    */
   public static void showMessage(String str, String str2) {
      messageActive = true;
      firstLine = str;
      secondLine = str2;
      MainCanvas.repaintNow();
      FrameDelay.delay(2000L);
      messageActive = false;
   }

   public static void drawMessage(Graphics g) {
      g.setColor(0, 0, 100);
      g.fillRect(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
      if (firstLine != null) {
         g.setColor(0, 255, 255);
         // Anchor 24 is TOP|RIGHT, so each line is right-aligned to the canvas edge: the first at
         // a quarter of the height, the second at three quarters.
         g.drawString(firstLine, MainCanvas.clipWidth, MainCanvas.centerY / 2, 24);
      }

      if (secondLine != null) {
         g.setColor(0, 255, 255);
         g.drawString(secondLine, MainCanvas.clipWidth, MainCanvas.centerY + MainCanvas.centerY / 2, 24);
      }

   }

   // 16.16 fixed-point arithmetic
   public static int fixedMultiply(int a, int b) {
      // The product is taken in long so it cannot overflow before the shift. Example: 0x18000
      // (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
      return (int)((long)a * (long)b >> 16);
   }

   public static int fixedDivide(int a, int b) {
      // Example: 3 << 16 divided by 2 gives 0x18000, i.e. 1.5. a must fit in 16 signed bits before
      // shifting, and b = 0 throws.
      return (a << 16) / b;
   }

   public static void drawSplashScreen(Graphics g) throws Exception {
      // Draws on a fixed 320x240 area regardless of canvas size, with text from group 0 entry 14
      // wrapped at 240 and placed at the centre of that area.
      g.setClip(0, 0, 320, 240);
      TextUtil.setBounds(0, 0, 320, 240);
      g.setColor(16777215);
      g.fillRect(0, 0, 320, 240);
      TextUtil.drawText(g, 160, 120, -16777213, TextUtil.wrapText(TextUtil.getText(0, 14), 240));
      // Restores the full-canvas clip after drawing the fixed area.
      g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
   }

   /**
    * Width is the x distance between the "lu" and "rd" anchors.
    */
   public static int computeWidth(Skin c) {
      return c.getAnchor("rd").offsetX - c.getAnchor("lu").offsetX;
   }

   public static int computeHeight(Skin c) {
      return c.getAnchor("rd").offsetY - c.getAnchor("lu").offsetY;
   }

   /**
    * Each axis gets a scale of target size divided by current size in 16.16: current width 50 and
    * target 100 give 0x20000. A zero extent throws.
    */
   public static void setScaledSize(Skin c, int width, int height) {
      c.setScale(fixedDivide(width, computeWidth(c)), fixedDivide(height, computeHeight(c)));
   }

   /**
    * Applies the same target size to each of the mdl.count frames.
    */
   public static void scaleAll(Sprite mdl, int width, int height) {
      for(int i = 0; i < mdl.count; ++i) {
         setScaledSize(mdl.getFrame(i), width, height);
      }

   }

   /**
    * Fits the longer side to size and scales the other side to keep the ratio. Example: w 40, h
    * 20, size 100 gives 100x50, a scale of 2.5 on both axes; integer division truncates.
    */
   public static void fitAspect(Skin cloth, int size) {
      int w = computeWidth(cloth);
      int h = computeHeight(cloth);
      int w2 = 0;
      int h2 = 0;
      if (w >= h) {
         w2 = size;
         h2 = size * h / w;
      } else {
         h2 = size;
         w2 = size * w / h;
      }

      cloth.setScale(fixedDivide(w2, w), fixedDivide(h2, h));
   }

   /**
    * Resolves each id against resource group res, keeping order.
    */
   public static String[] mapToStrings(int[] arr, int res) {
      String[] arrs = new String[arr.length];

      for(int i = 0; i < arr.length; ++i) {
         arrs[i] = TextUtil.getText(res, arr[i]);
      }

      return arrs;
   }

   public static String[] addString(String[] arr, int index, String val) {
      return insertString(arr, index, val);
   }

   public static int[] addInt(int[] arr, int index, int val) {
      return insertElement(arr, index, val);
   }

   /**
    * Shows the editor again while the user submits an empty string; null passes straight through
    * to the caller.
    */
   public static String promptText(String text) throws Exception {
      TextInput editor = null;

      String str;
      do {
         editor = new TextInput(TextUtil.getText(1, 13), 30, 0);
         editor.setText(text);
         editor.show();
         str = editor.getText();
      } while(str != null && str.equals(""));

      return str;
   }

   /**
    * Accepts only digits, with an optional leading '+' if more digits follow: "123" and "+5" pass,
    * while "+", "5+" and "" fail. Character.isDigit also accepts non-ASCII digits, and a null
    * string throws.
    */
   public static boolean isNumeric(String str) {
      int l;
      if ((l = str.length()) > 0) {
         for(int i = 0; i < l; ++i) {
            char c = str.charAt(i);
            if (!Character.isDigit(c) && (i != 0 || c != '+' || l == 1)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static String promptInput(String name) throws Exception {
      TextInput editor = null;

      String str;
      do {
         editor = new TextInput(TextUtil.getText(1, 1), 15, 0);
         editor.setText(name);
         editor.show();
         str = editor.getText();
      } while(str != null && str.equals(""));

      return str;
   }

   /**
    * Shows an error dialog after each non-numeric entry and asks again; null ends the loop and is
    * returned.
    */
   public static String promptNumber() throws Exception {
      TextInput editor = null;

      String str;
      do {
         editor = new TextInput(TextUtil.getText(1, 3), 9, 1);
         editor.show();
         str = editor.getText();
         if (str != null && !isNumeric(str)) {
            ScrollBox.showDialog(null, TextUtil.getText(1, 4), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true);
         }
      } while(str != null && !isNumeric(str));

      return str;
   }

   public static void saveImageFile(String fname, Image img) throws Exception {
      // A null name skips saving.
      if (fname != null) {
         FileBrowser.open(img, fname);
      }

   }

   /**
    * Reorders the arguments for MmsSender, which takes the number first.
    */
   public static String sendMms(Image image, String text, String number) throws Exception {
      return MmsSender.sendMms(number, text, image, 1);
   }

   /**
    * Checks only that '@' and '.' appear somewhere. A null string counts as valid, which lets a
    * cancelled promptEmail leave its loop and return null.
    */
   private static boolean isEmailAddress(String email) {
      if (email == null) {
         return true;
      } else {
         boolean hasAt = false;
         boolean hasDot = false;
         char[] chars = email.toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            if (chars[i] == '@') {
               hasAt = true;
            }

            if (chars[i] == '.') {
               hasDot = true;
            }
         }

         return hasAt && hasDot;
      }
   }

   /**
    * Size 1 maps to 176, size 2 to 128, and any other value to 240.
    */
   public static int getLayoutWidth(int size) {
      if (size == 1) {
         return 176;
      } else {
         return size == 2 ? 128 : 240;
      }
   }

   private static String promptEmail(String email) throws Exception {
      TextInput editor = null;

      String str;
      do {
         editor = new TextInput(TextUtil.getText(1, 21), 40, 0);
         editor.setText(email);
         editor.show();
         str = editor.getText();
         if (str != null && !isEmailAddress(str)) {
            ScrollBox.showFullDialog(null, TextUtil.getText(1, 24), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 1, true, -1, -1, 2);
         }
      } while(!isEmailAddress(str));

      return str;
   }

   /**
    * Asks once with no check; whatever getText returns, including null, goes to the caller.
    */
   private static String promptCode() throws Exception {
      TextInput editor = null;
      editor = new TextInput(TextUtil.getText(1, 22), 10, 0);
      editor.show();
      String code = editor.getText();
      return code;
   }

   private static byte[][] splitIntoChunks(byte[] bytes) throws Exception {
      int dataLength = bytes.length;
      // Rounds up to whole 2000-byte chunks: 4500 bytes gives 3 chunks of 2000, 2000 and 500, and
      // an empty array gives none.
      int chunksCount = dataLength / 2000 + (dataLength % 2000 > 0 ? 1 : 0);
      int index = 0;
      byte[][] data = new byte[chunksCount][];

      for(int i = 0; i < chunksCount; ++i) {
         int chunkSize = dataLength - index > 2000 ? 2000 : dataLength - index;
         data[i] = new byte[chunkSize];
         System.arraycopy(bytes, index, data[i], 0, chunkSize);
         index += chunkSize;
      }

      return data;
   }

   private static int[] parseFourInts(String[] ch) throws Exception {
      // Fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-number throws
      // NumberFormatException.
      return new int[]{Integer.parseInt(ch[0]), Integer.parseInt(ch[1]), Integer.parseInt(ch[2]), Integer.parseInt(ch[3])};
   }

   // Sends the encoded image in chunks; each server reply gives a status, an id, a state and the next chunk index.
   public static void uploadFile(BaseScreen root, String fname) throws Exception {
      // Runs only if the confirm dialog returns non-zero. The outer loop asks again while the
      // email was given but the code prompt returned null; a null email ends it.
      int choice;
      if ((choice = ScrollBox.showFullDialog(null, TextUtil.getText(1, 23), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, 4, -1, 2)) != 0) {
         String code = null;

         do {
            Game.email = promptEmail(Game.email == null ? "" : Game.email);
            if (Game.email != null && (code = promptCode()) != null) {
               Game.setBusy(root, true);
               root.busy = false;
               // The uploaded bytes are the encoded AvatarRenderer.buffer; fname is sent only
               // inside auth.
               byte[][] data = splitIntoChunks(ImageEncoder.encode(AvatarRenderer.buffer).toByteArray());
               String ss = fname;
               String URL = AppLink.midlet.getAppProperty("Uploads-URL");
               int max = data.length;
               int p = 0;
               // Starts as email;code;fname, and later replies add the server's id and a state
               // field.
               String auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss);
               int[] results;
               boolean lastPart;

               do {
                  // token is the one-based chunk number: with 3 chunks and p 0 the query is
                  // ?max=3&token=1&auth=....
                  String query = "?max=" + max + "&token=" + (p + 1) + "&auth=" + auth;
                  Game.setBusy(root, false);
                  String serverAnsw;

                  try {
                     root.busy = true;
                     Game.setBusy(root, true);
                     serverAnsw = new String(FrameDelay.httpRequest(URL + query, data[p]));
                     root.busy = true;
                     Game.setBusy(root, false);
                  } catch (Exception e) {
                     Game.setBusy(root, false);
                     root.busy = false;
                     FrameDelay.delay(500L);
                     root.busy = true;
                     ScrollBox.showFullDialog(null, TextUtil.getText(1, 12), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, -1, -1, 2);
                     return;
                  }

                  root.busy = true;
                  Game.setBusy(root, false);
                  root.busy = false;
                  String[] ch;
                  // Replies are read as status;id;state;next, and the next index comes from the
                  // server and indexes data directly.
                  results = parseFourInts(ch = TextUtil.split(serverAnsw, ';'));
                  p = results[3];
                  // By default the loop ends when the server reports state 3.
                  lastPart = results[2] == 3;
                  switch(results[0]) {
                  case 0:
                     // On success the loop ends only when the next index equals max: with 3
                     // chunks, reply 0;7;1;3 finishes.
                     lastPart = results[3] == max;
                     auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + results[2]);
                     break;
                  // Statuses 1 and 4 show an error and return at once, so saveGallery is not
                  // reached.
                  case 1:
                  case 4:
                     root.busy = true;
                     ScrollBox.showFullDialog(null, TextUtil.getText(1, 12), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, -1, -1, 2);
                     root.busy = false;
                     MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + 3);
                     return;
                  // Status 2 asks for a new code; cancelling sends state 3 in the next auth,
                  // otherwise the server's state is sent.
                  case 2:
                     root.busy = true;
                     ScrollBox.showFullDialog(null, TextUtil.getText(1, 25), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, -1, -1, 2);
                     root.busy = false;
                     code = promptCode();
                     if (code == null) {
                        auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + 3);
                     } else {
                        auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + results[2]);
                     }
                     break;
                  case 3:
                     // Choosing option 1 sends state 3; any other choice sends state 2. Unknown
                     // statuses loop with auth unchanged.
                     if (OptionMenu.showMenuValues(TextUtil.getText(1, 7), Game.YES_NO_OPTIONS, 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0) == 1) {
                        auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + 3);
                     } else {
                        auth = MenuConfig.encode(Game.email + ";" + code + ";" + ss + ";" + results[1] + ";" + 2);
                     }
                     break;
                  default:
                     break;
                  }
               } while(!lastPart);

               // State 3 shows message 9 with a one-second pause; anything else shows message 16.
               if (results[2] == 3) {
                  root.busy = true;
                  ScrollBox.showFullDialog(null, TextUtil.getText(1, 9), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, -1, -1, 2);
                  FrameDelay.delay(1000L);
               } else {
                  root.busy = true;
                  ScrollBox.showFullDialog(null, TextUtil.getText(1, 16), 1, Game.ACTIONS_Y, Game.CONTENT_WIDTH, Game.CONTENT_HEIGHT, 1, 2, 0, true, -1, -1, 2);
               }
            }
         } while(code == null && Game.email != null);

         // Runs after the prompt loop ends normally, even if the email prompt was cancelled, but
         // not after the early returns.
         Game.saveGallery();
      }
   }

   /**
    * Loads the JSR-75 registry class only to probe for it; a missing class raises
    * ClassNotFoundException and gives false.
    */
   public static boolean hasFileConnection() {
      try {
         Class.forName("javax.microedition.io.file.FileSystemRegistry");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Same class probe, for the Wireless Messaging API multipart support.
    */
   public static boolean hasMultipartMessaging() {
      try {
         Class.forName("javax.wireless.messaging.MultipartMessage");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

}
