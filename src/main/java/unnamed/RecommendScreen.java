package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;
import main.Sword;

public final class RecommendScreen extends Widget {

   private GameScreen game;
   private int subState;
   private int bounceOffset;
   private boolean bounceUp = true;
   private boolean returningFromMenu = false;
   
   // === Recommendation popup (广告/推荐弹窗) fields ===
   private boolean detailMode;            // true = showing recommendation popup instead of main menu
   private Image[] detailImages;          // 3 recommendation images (just the corner icon outside the popup)
   private Image[] recommendImages;       // 9 recommended game preview images
   private String[][] detailTexts;        // description text for each recommendation
   private int detailIndex = 0;           // current page index in popup
   private int progressWidth;             // progress bar animation width
   private String linkLabel;              // right soft key label, "返回" (back)
   private int pageTextX = 88;            // x-position for page number display
   
   // === Home screen (主页) fields ===
   private Image arrowImage;              // left/right arrow image
   private Image barImage;                // menu bar image
   private Image background;              // background art
   private short scrollX = 0;             // not read
   private short scrollY = 0;             // advanced by 6 each menu frame
   private int pageCount;                 // total page count for help/about
   byte pageIndex = 0;                    // current page index in help/about


   // === Init ===

   public RecommendScreen(GameScreen game, int screenWidth, int screenHeight) {
      super(176, 208);
      String[] options = {"1", "2", "3", "4", "5", "6", "7", "8"};
      this.game = game;
   }

   // === Screen lifecycle ===

   public final void init() {
      this.detailImages = new Image[1];  // temporarily 1 set before real load
   }

   // === Data loading pipeline ===

   public final int nextStatus(int step) {
      // Each step loads one resource, and the caller advances step by step. Step 7 reads the menu
      // labels from step 1 and the lock flag from step 4, so this order must hold.
      if(step == 0) {
         game.previousScreen = 0;
         this.detailImages[0] = GameUtil.loadImage("/tuijian/3.png");  // corner icon
      } else if(step == 1) {
         game.menuLabels = GameUtil.readTexts("text");  // load localized menu strings
         GameScreen.menuItems = new String[]{
            this.game.menuLabels[0], this.game.menuLabels[1],
            Sword.midlet.getAppProperty("GameCenterName"),  // game center label
            this.game.menuLabels[2], this.game.menuLabels[3],
            this.game.menuLabels[4], this.game.menuLabels[5]
         };
      } else if(step == 2) {
         this.loadBackground();  // load background art (fengmian0.png)
      } else if(step == 3) {
         game.loadAllData();
      } else if(step == 4) {
         byte[] data = GameUtil.record(2, null, 1);
         // A first byte of -1 marks the locked state, which makes Continue show the no-save text
         // and makes the menu default to New game.
         game.noSave = data[0] == -1;
      } else if(step == 5) {
         GameUtil.loadAll();
      } else if(step == 6) {
         game.loadButtonImages();
      } else if(step == 7) {
         this.showMainMenu();
      } else if(step == 8) {
         this.arrowImage = GameUtil.loadImage("/data/ui/fengmianarrow.png");
      } else if(step == 9) {
         this.barImage = GameUtil.loadImage("/data/ui/fengmianbar.png");
      }
      return this.status;
   }

   // === Input handling ===

   public final void handleKey(int key) {
      this.lastKey = key;
      GameUtil.keyCode = key;
      // --- Popup mode input ---
      if(this.detailMode) {
         // Because && binds tighter than ||, this branch runs unless the key is -3, -1 or 4 while
         // the label is "返回". Only those three keys fall through to the previous-page code below.
         if(this.lastKey != -3 && this.lastKey != -1
               && this.lastKey != Canvas.KEY_NUM4 || !this.linkLabel.equals("返回")) {
            if((this.lastKey == -4 || this.lastKey == -2
                  || this.lastKey == '6' || this.lastKey == '8'
                  || this.lastKey == '7' || this.lastKey == '9'
                  || this.lastKey == '*' || this.lastKey == '#'
                  || this.lastKey == '0') && this.linkLabel.equals("返回")) {
               this.progressWidth = 0;  // reset progress bar
               // Pages cycle through 0, 1, 2 and wrap, which matches the three entries that
               // loadRecommend fills.
               this.detailIndex = this.detailIndex < 2 ? this.detailIndex + 1 : 0;
            } else if(this.lastKey == '1') {
               this.progressWidth = 0;
               this.detailIndex = 0;
            } else if(this.lastKey == '2') {
               this.progressWidth = 0;
               this.detailIndex = 1;
            } else if(this.lastKey == '3') {
               this.progressWidth = 0;
               this.detailIndex = 2;
            } else if(this.game.isConfirmKey()) {
               // Confirm: open recommended game URL
               String[] gameIds = new String[]{
                  "MA2011021200004", "MA2010012000001", "MA2009072700029"};
               Sword.midlet.getAppProperty("Term");
               // The property name is built from the one-based page, so page 0 reads "Tj1Ur1" and
               // page 2 reads "Tj1Ur3".
               String url = Sword.midlet.getAppProperty("Tj1Ur" + (this.detailIndex + 1));
               try {
                  Sword.midlet.platformRequest(url);  // open external browser
               } catch (Exception e) {
                  e.printStackTrace();
               }
               this.game.resetInput();
            } else if(this.lastKey == -7) {
               if(this.linkLabel.equals("返回")) {
                  // Back button: leave the popup, keep only the corner icon
                  this.detailImages = null;
                  this.detailTexts = null;
                  this.recommendImages = null;
                  this.detailIndex = 0;
                  this.detailMode = false;
                  this.detailImages = new Image[1];
                  this.detailImages[0] = GameUtil.loadImage("/tuijian/3.png");
               } else {
                  // Exit button: notify midlet lifecycle destroyed
                  this.detailImages = null;
                  this.detailTexts = null;
                  this.recommendImages = null;
                  (Sword.midlet).notifyDestroyed();
               }
            }
            // The key is cleared on every popup path, so a single press never reaches the
            // main-menu handling.
            clearKey(key);
            return;
         }
         // Left / up / 4: previous page
         this.progressWidth = 0;
         // Wraps backwards, so page 0 goes to page 2 and paging stays in the same 0..2 range as
         // the forward case.
         if(this.detailIndex > 0) {
            this.detailIndex--;
         } else {
            this.detailIndex = 2;
         }
         clearKey(key);
         return;
      }

      // --- Main menu mode input ---
      if(game.screenId == 60) {
         switch(this.subState) {
         case 0:  // Main menu navigation
            clearKey(key);
            if(key == -6 || key == '5' || key == -5) {
               // Left soft key / select: dispatch menu item
               switch(GameUtil.col) {
               case 0:  // Continue game
                  // When locked there is no save, so Continue only shows a message instead of
                  // starting.
                  if(game.noSave) {
                     game.showText("没有存档", 0);  // "No save data"
                  } else {
                     game.startGame(2);
                  }
                  break;
               case 1:  // New game
                  game.stopMusic();
                  if(game.noSave) {
                     game.startGame(2);
                  } else {
                     // Screen 20 is the confirm dialog. The menu items are swapped for Yes/No, and
                     // screen 20 input calls startGame(1) on confirm.
                     game.screenId = 20;
                     String[] choices = new String[]{"是", "否"};  // Yes/No confirm
                     game.confirmText = "存储将消除，确定吗?";
                     GameScreen.menuItems = choices;
                     game.menuSel = 0;
                     game.refresh();
                  }
                  break;
               case 2:  // Game center link
                  try {
                     Sword.midlet.platformRequest(
                        Sword.midlet.getAppProperty("GameCenterUrl"));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  break;
               case 3:  // Toggle sound on/off
                  this.toggleSound();
                  break;
               case 4:  // Help / instructions
                  this.subState = 3;
                  showHelp();
                  this.pageIndex = 0;
                  break;
               case 5:  // About / credits
                  this.subState = 4;
                  this.pageIndex = 0;
                  GameUtil.setText(
                     GameUtil.readTexts("about")[0],
                     GameUtil.popupWidth, 1);
                  break;
               case 6:  // Exit
                  game.midlet.notifyDestroyed();
                  break;
               default:
                  break;
               }
            } else if(key == -7) {
               // Right soft key / back: open recommendation popup
               if(!this.detailMode) {
                  this.loadRecommend(0, false);  // load first set of recommendations
               }
            } else {
               // Menu navigation
               GameUtil.moveTab(GameScreen.menuItems.length, 0, 16, 1, 0);
            }
            break;
         case 1:  // Sound prompt: Yes/No
            if(key == -6) {
               // Yes: enable sound
               game.soundOn = true;
               // When screenId is 30, the flag changes but playMusic(3) is skipped. toggleSound
               // follows the same rule.
               if(game.screenId != 30) {
                  game.playMusic(3);
               }
               // Once this is set, later calls to showMainMenu go to subState 0 and the sound
               // prompt is never shown again.
               this.returningFromMenu = true;
               this.showMainMenu();
               break;
            }
            if(key == -7) {
               // No: disable sound
               game.soundOn = false;
               game.stopMusic();
               this.returningFromMenu = true;
               this.showMainMenu();
            }
            break;
         case 3:  // Help page
            if(key == -7) {
               this.showMainMenu();
               GameScreen.tipLines = null;
            }
            // On the help and about pages, keys -1 and -3 go to the previous page and keys -2 and
            // -4 go to the next page.
            this.moveSelection(key);
            clearKey(key);
            break;
         case 4:  // About page
            if(key == -7) {
               this.showMainMenu();
            }
            this.moveSelection(key);
            clearKey(key);
            break;
         default:
            break;
         }
      } else if(game.screenId == 20) {
         // Confirm dialog
         if(key != -6 && key != -5 && key != '5') {
            if(key == -7) {
               // No: back to menu
               game.setMenuItems();
            }
         } else {
            game.startGame(1);
         }
      }
      // Runs for every key outside popup mode, including keys that no branch above handles.
      game.resetInput();
   }

   // === Sound toggling ===

   final void toggleSound() {
      if(game.soundOn) {
         game.soundOn = false;
         game.stopMusic();
      } else {
         game.soundOn = true;
         if(game.screenId != 30) {
            game.playMusic(3);
         }
      }
      this.refreshSoundLabel();
   }

   // === Page navigation (help/about pages) ===

   public final void moveSelection(int key) {
      if(key == -1 || key == -3) {
         // The page index wraps in both directions. It relies on pageCount having been set by
         // drawList. While pageCount is still 0, going back gives -1.
         this.pageIndex = (byte)(this.pageIndex - 1);
         if(this.pageIndex < 0) {
            this.pageIndex = (byte)(pageCount - 1);
         }
      } else if(key == -2 || key == -4) {
         this.pageIndex = (byte)(this.pageIndex + 1);
         if(this.pageIndex >= pageCount) {
            this.pageIndex = 0;
         }
      }
   }

   // === Main menu display ===

   public final void showMainMenu() {
      game.screenId = 60;
      if(!this.returningFromMenu) {
         this.subState = 1;                   // first visit: show sound prompt
      } else {
         this.subState = 0;                   // returning: show main menu
      }
      game.progress = 0;
      if(game.noSave) {
         // Only the locked case forces the selection, so an unlocked return keeps the last
         // selected item.
         GameUtil.col = 1;                    // default to "new game" if locked
      }
      // The popup's back and exit paths clear detailImages, so the corner icon is reloaded here
      // before drawMenu draws it.
      if(this.detailImages == null) {
         this.detailImages = new Image[1];
         this.detailImages[0] = GameUtil.loadImage("/tuijian/3.png");
      }
   }

   // === Staged reload ===

   public final void releaseResources() {
      game.progress = 0;
      // Steps 0 to 4 run before hub is released and the garbage collector is asked to run.
      // The background is then reloaded between steps 5 and 6.
      for(byte step = 0; step <= 4; step++) {
         game.ensureProgress(step);
      }
      game.hub = null;
      System.gc();
      game.ensureProgress(5);
      this.loadBackground();

      for(byte step = 6; step <= 9; step++) {
         game.ensureProgress(step);
      }
      System.gc();
      for(byte step = 10; step <= 13; step++) {
         game.ensureProgress(step);
      }
      game.setMenuItems();
      for(byte step = 14; step < 20; step++) {
         game.ensureProgress(step);
      }
   }

   // === Rendering ===

   public final void paint(Graphics g) {
      // --- Popup detail mode rendering ---
      if(this.detailMode) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         // Anchor 17 is HCENTER|TOP, so the image is centred at x = 88 with its top at y = 10.
         g.drawImage(
            this.detailImages[this.detailIndex], 88, 10, 17);  // recommendation image
         g.setColor(16777215);
         for(int i = 0; i < this.detailTexts[this.detailIndex].length; i++) {
            String line = this.detailTexts[this.detailIndex][i];
            // Text lines start just below the image and are spaced 17 px apart. With a 100 px
            // image, line 2 sits at y = 10 + 100 + 34 = 144.
            drawOutlinedText(
               g, line, 88,
               10 + this.detailImages[this.detailIndex].getHeight() + i * 17,
               17);                             // description text lines
         }
         g.setColor(16777215);
         g.drawRect(18, 184, 140, 7);           // progress bar outline
         g.setColor(14614564);
         // The fill starts at x = 20 inside the outline that runs from 18 to 158.
         g.fillRect(
            20, 187, this.progressWidth, 3);    // progress bar fill
         if(this.linkLabel.equals("返回")) {
            drawOutlinedText(g,
               String.valueOf(this.detailIndex + 1) + "/" + String.valueOf(3),
               this.pageTextX, 207, 33);        // page number: "N/3"
         }
         drawOutlinedText(g, "免费下载", 3, 207, 36);
         drawOutlinedText(g, this.linkLabel, 173, 207, 40);
         // The bar grows 3 px per paint and resets once it passes 136. That takes 46 paints, since
         // 46 × 3 = 138, before the popup moves to the next page by itself.
         this.progressWidth += 3;               // progress animation speed
         if(this.progressWidth > 136) {         // auto-advance when progress full
            this.progressWidth = 0;
            this.detailIndex++;
            if(this.detailIndex > 2) {
               this.detailIndex = 0;
            }
         }
         return;
      }

      // --- Main menu mode rendering ---
      if(game.screenId == 60) {
         switch(this.subState) {
         case 0:  // Main menu
            drawMenu(g);
            return;
         case 1:  // Sound prompt
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            GameUtil.drawStyledText(5, "是否开启声音？", 88, 104,
               Graphics.TOP | Graphics.HCENTER);   // "Enable sound?"
            game.drawYes(g);
            game.drawNo(g);
            return;
         case 3:  // Help page
            drawMenu(g);
            game.drawFrame(2, 2, 172, 204);
            GameUtil.drawStyledText(1, "游戏帮助", 88, 5,
               Graphics.TOP | Graphics.HCENTER);   // "Game Help"
            this.drawList(g);
            game.drawNo(g);
            return;
         case 4:  // About page
            drawMenu(g);
            game.drawFrame(2, 2, 172, 204);
            GameUtil.drawStyledText(1, "游戏关于", 88, 5,
               Graphics.TOP | Graphics.HCENTER);   // "About Game"
            this.drawList(g);
            game.drawNo(g);
            return;
         default:
            return;
         }
      }

      if(game.screenId == 20) {
         // Confirm dialog rendering
         if(game.menuSel >= 0) {
            GameUtil.showConfirm(game.confirmText, 8, -15);
            game.drawYes(g);
            game.drawNo(g);
            return;
         }
         return;
      }

      if(game.screenId == 9) {
         GameScreen.fillScreen(g, 0);           // clear to black
         return;
      }

      if(game.screenId == 61) {
         GameScreen.fillScreen(g, 13426904);    // clear to light grey-green
      }
   }

   // === Sound label ===

   final void refreshSoundLabel() {
      if(game.soundOn) {
         GameData.menuLabels[4][2] = "声音：开";
         return;
      }
      GameData.menuLabels[4][2] = "声音：关";
   }

   // === Game loop ===

   public final boolean update() {
      return true;
   }

   public final void release() {
      this.background = null;
      this.arrowImage = null;
      this.barImage = null;
   }

   // === Background loading ===

   public final void loadBackground() {
      this.background = GameUtil.loadImage("/data/ui/fengmian0.png");
   }

   // === Home screen rendering ===

   private void drawMenu(Graphics g) {
      GameScreen.fillScreen(g, 0);
      g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, 176, 208);
      g.drawImage(this.barImage, 88, 183, Graphics.VCENTER | Graphics.HCENTER);
      g.drawImage(this.arrowImage,
         88 - this.barImage.getWidth() / 2 - 10 - this.bounceOffset,
         183, Graphics.VCENTER | Graphics.HCENTER);  // left arrow bouncing
      // Transform 2 mirrors the arrow image, so one image serves for both the left and right
      // arrows.
      g.drawRegion(this.arrowImage, 0, 0,
         this.arrowImage.getWidth(), this.arrowImage.getHeight(),
         2, 88 + this.barImage.getWidth() / 2 + 10 + this.bounceOffset,
         183, Graphics.VCENTER | Graphics.HCENTER);  // right arrow bouncing

      // Arrow bounce animation
      if(this.bounceUp) {
         // The arrow offset moves by 2 px per frame between 0 and 6, reversing at each end, so
         // each arrow shifts up to 6 px away from the bar.
         this.bounceOffset -= 2;
         if(this.bounceOffset < 0) {
            this.bounceOffset = 0;
            this.bounceUp = false;
         }
      } else {
         this.bounceOffset += 2;
         if(this.bounceOffset > 6) {
            this.bounceOffset = 6;
            this.bounceUp = true;
         }
      }

      // GameUtil.col must stay below menuItems.length. While in this state, the list holds the seven
      // entries built in nextStatus.
      String label = GameScreen.menuItems[GameUtil.col];
      GameUtil.drawStyledText(0, label, 88, 188,
         Graphics.BOTTOM | Graphics.HCENTER);  // menu item label

      if(GameUtil.col == 3) {
         if(game.soundOn) {
            GameUtil.drawStyledText(0, "开", 100, 188,
               Graphics.BOTTOM | Graphics.LEFT);   // "Sound: ON"
         } else {
            GameUtil.drawStyledText(0, "关", 100, 188,
               Graphics.BOTTOM | Graphics.LEFT);   // "Sound: OFF"
         }
      }

      this.scrollY += 6;
      g.drawImage(this.detailImages[0], 175, 207,
         Graphics.BOTTOM | Graphics.RIGHT);
   }

   // === Paged list rendering (help/about) ===

   public final void drawList(Graphics g) {
      int count = GameUtil.popupLines.length;
      // Rounds the page count up at 9 items per page. For example, 10 items give 2 pages and 18
      // items give 2 pages.
      pageCount = (byte)(
         count % 9 == 0 ? count / 9 : count / 9 + 1);  // total pages
      if(count > 9) {
         GameUtil.drawStyledText(1,
            String.valueOf(this.pageIndex + 1) + "/"
            + String.valueOf(pageCount),
            88, 202, Graphics.BOTTOM | Graphics.HCENTER);  // page indicator
         g.drawString("<", 73, 206,
            Graphics.BOTTOM | Graphics.RIGHT);             // left arrow
         g.drawString(">", 103, 206,
            Graphics.BOTTOM | Graphics.LEFT);              // right arrow
      }
      // Page 1 starts at item 9. The cast to byte limits this to item offsets up to 127.
      GameUtil.listIndex = (byte)(9 * this.pageIndex);  // offset into item list
      GameUtil.drawList(GameUtil.popupLines, 32, 9);     // draw 9 items per page
   }

   // === Help page ===

   public static void showHelp() {
      GameUtil.setText(GameUtil.readTexts("help")[0],
         GameUtil.popupWidth, 1);
   }

   // === Recommendation popup ===

   private void loadRecommend(int index, boolean flag) {
      detailIndex = 0;
      linkLabel = "返回";  // "Back"
      detailImages = new Image[3];
      recommendImages = new Image[9];
      // A failed load is only printed and leaves that slot null. Paint later draws
      // detailImages[detailIndex] for indexes 0 to 2.
      for(int i = 0; i < detailImages.length; i++) {
         try {
            detailImages[i] = GameUtil.loadImage(
               "/tuijian/" + i + ".png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      for(int i = 0; i < 9; i++) {
         try {
            recommendImages[i] = GameUtil.loadImage(
               "/tuijian/" + (i + 5) + ".png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      detailTexts = new String[][]{
         {"特别推荐", "宠物王国5-口袋妖怪",
          "鬼王觉醒，世界危机!",
          "危机来临，谁来救世！",
          "天才贵公子的冒险之旅!",
          "免费下载(不含通信费)"},
         {"特别推荐", "宠物王国4-白金",
          "神秘的人性宠物",
          "获得途径各不同",
          "全新宠物震撼出场！",
          "免费下载(不含通信费)"},
         {"特别推荐", "反恐特警3",
          "看尽警匪恩怨！",
          "激享火爆枪战！",
          "免费下载(不含通信费)"}
      };
      // Set last, so popup painting and input only begin once the images and texts are in place.
      this.detailMode = true;
   }

   // === Outlined text helper ===

   private static void drawOutlinedText(Graphics g, String text,
         int x, int y, int anchor) {
      BitmapFont.drawColoredString(g, text, x, y, anchor,
         16711680, 16119040);               // red and yellow
   }

}
