/*
 * Runs a single mahjong match between a human PlayerController and a computer one. It owns the
 * shared tile pool (34 kinds, four copies each), the row of discards, whose turn it is and a
 * frame-driven state machine. The canvas calls update once per frame and paint to draw, while
 * handleKey and handleKeyRelease set flags in keyPressed that the players read during the next
 * update. drawTile and releaseTile take tiles out of the pool, and recordTile logs a discard and
 * passes the turn. A win (player state 4) or the 61st discard ends the round, after which timed
 * screens show the result, settle money on opponent.money and winnings, and redeal.
 */
package mahjong;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MahjongGame {
   Random random;
   /**
    * 游戏状态：1为对局中；2为和牌；3为流局；4为显示和牌结果；5为显示当前金钱；6为过关画面
    */
   public int state;
   /**
    * These values match the list given for state; paint uses these final fields directly as switch
    * labels.
    */
   private final int stateRound = 1;
   private final int stateWin = 2;
   private final int stateDrawn = 3;
   private final int stateResult = 4;
   private final int stateStage = 6;
   private final int stateMoney = 5;
   public MahjongCanvas canvas;
   private Image[] tileImages;
   private Image[] selectedTileImages;
   /** 牌背 */
   private Image tileBackImage;
   private Image kongMarkImage;
   /** 牌上方的边沿 */
   private Image shadowTopImage;
   /** 牌下方的边沿 */
   private Image shadowBottomImage;
   private Image tableImage;
   private Image statusBarImage;
   /** 和牌图片 */
   private Image winImage;
   /** 输牌图片 */
   private Image lostImage;
   /** 流局图片 */
   private Image liujuImage;
   private Image[] statusIcons;
   /** 局数计数，满100归零 */
   public byte roundCounter;
   public int difficulty;
   public boolean playing;
   public Image backgroundImage;
   /**
    * Raised by human wins and lowered by opponent wins, floored at 0, and reset to 0 only when
    * stage 3 is cleared in handleKey.
    */
   public int winnings;
   /** 各关卡过关所需金钱的基数 */
   private int[] rateThresholds = {100, 750, 1000, 1350, 1650, 2000};
   /**
    * Four flags, all cleared on every frame of the money screen; [3] is also cleared by resetGame
    * and on a win, and [1] and [2] change turn switching and holdTicks counting.
    */
   public boolean[] inputFlags;
   private int switchCount;
   private int holdTicks;
   private int charSpare;
   private int caseSpare;
   /** [0]为1时赢家所得金钱翻倍 */
   public int[] bonusFlags = new int[4];
   public int pendingCount;
   public int slotCount;
   /** 开启菜单 */
   public boolean menuOpen;
   private boolean menuEnabled;
   private int menuIndex;
   private int menuSize;
   /**
    * Copies left for each of the 34 tile kinds; clearHistory refills each to 4, and drawTile and
    * releaseTile take from it.
    */
   private int[] tileCounts = new int[34];
   /**
    * Discards in play order, -1 where empty; only the first placedCount entries are drawn.
    */
   private int[] placedTiles = new int[110];
   public int placedCount;
   public int lastTile;
   /** 当前行动方：0为human，1为opponent */
   private int turnOwner;
   public PlayerController human;
   public PlayerController opponent;
   /**
    * handleKey sets entry 0 for up, 2 for left, 3 for right and 4 for confirm; entries are cleared
    * on release and at the end of every update.
    */
   public boolean[] keyPressed = new boolean[5];
   private int blinkPhase;
   /**
    * Frames spent in the current timed screen; each timed state zeroes it when it moves on, and
    * clearHistory zeroes it too.
    */
   private int frameTimer;

   /**
    * Only the opponent is built here; human stays null until resetGame, so resetGame must run
    * before update or paint.
    */
   public MahjongGame(MahjongCanvas canvas) {
      this.canvas = canvas;
      this.random = new Random();
      this.inputFlags = new boolean[4];
      this.opponent = new PlayerController(this, 1, this.random);
   }

   /**
    * Starts a new round with the human to act first, the menu closed and the switchCount allowance
    * used in switchTurn restored.
    */
   public void resetGame() {
      this.clearHistory();
      this.state = this.stateRound;
      this.placedCount = 0;
      this.lastTile = -1;
      this.turnOwner = 0;
      this.blinkPhase = 0;
      this.menuOpen = false;
      this.switchCount = 0;
      this.inputFlags[3] = false;
      // A new human is built for each game, while opponent is kept, so the money it holds carries
      // over between games.
      this.human = new PlayerController(this, 0, this.random);
      // Counts must be refilled by clearHistory before dealing, and the opponent deals first.
      this.opponent.deal();
      this.human.deal();
      // Both players' state is set to 0 after dealing, so neither starts in the state 4 that
      // update treats as a win.
      this.opponent.state = 0;
      this.human.state = 0;
   }

   /**
    * Asks the VM to reclaim memory; paint calls it on every frame of the stage screen.
    */
   private void collectGarbage() {
      System.gc();
   }

   /**
    * Cuts the sprite sheet /mj.png into separate images; it must run before any tile, status bar
    * or table drawing, since those methods draw these fields directly.
    */
   public void loadImages() {
      this.tileImages = new Image[34];
      this.selectedTileImages = new Image[34];
      this.statusIcons = new Image[6];

      try {
         Image sheet = Image.createImage("/mj.png");
         byte tileWidth = 12;
         int tileHeight = 16;

         int index;
         // Tiles sit in rows of 9 cells of 12 by 16 px, and drawing the sheet at a negative offset
         // puts the wanted cell at the new image's origin. For tile 10, column 1 and row 1 give
         // the offset (-12, -16); tile 33 is in row 3.
         for (index = 0; index < 34; ++index) {
            this.tileImages[index] = Image.createImage(tileWidth, tileHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so every drawImage with it positions by
            // the top-left corner.
            this.tileImages[index].getGraphics().drawImage(sheet, -tileWidth * (index % 9), -tileHeight * (index / 9), 20);
         }

         for (index = 0; index < 34; ++index) {
            this.selectedTileImages[index] = Image.createImage(tileWidth, tileHeight);
            this.selectedTileImages[index].getGraphics().drawImage(sheet, -tileWidth * (index % 9), -tileHeight * (index / 9), 20);
         }

         // The status bar, icons, tile back and kong mark sit below the tiles, at y 127, 142 and
         // 158 of the sheet.
         this.statusBarImage = Image.createImage(84, 15);
         this.statusBarImage.getGraphics().drawImage(sheet, 0, -127, 20);

         // Six 14 px icons side by side, matching the six slots of the 84 px status bar used in
         // drawStatusBar.
         for (index = 0; index < 6; ++index) {
            this.statusIcons[index] = Image.createImage(14, 15);
            this.statusIcons[index].getGraphics().drawImage(sheet, -14 * index, -142, 20);
         }

         this.tileBackImage = Image.createImage(11, 21);
         this.tileBackImage.getGraphics().drawImage(sheet, 0, -158, 20);
         this.kongMarkImage = Image.createImage(11, 21);
         this.kongMarkImage.getGraphics().drawImage(sheet, -12, -158, 20);
         this.shadowTopImage = Image.createImage(11, 4);
         this.shadowTopImage.getGraphics().drawImage(sheet, -23, -158, 20);
         this.shadowBottomImage = Image.createImage(11, 4);
         this.shadowBottomImage.getGraphics().drawImage(sheet, -34, -158, 20);
         this.tableImage = Image.createImage(11, 25);
         this.tableImage.getGraphics().drawImage(sheet, -46, -158, 20);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
 * 重置每种牌的剩余数量和已打出的牌
 */
   private void clearHistory() {
      // Refills the pool to 34 × 4 = 136 tiles and marks every discard slot empty; resetGame and
      // the money screen both call it before dealing.
      int index;
      for (index = 0; index < 34; ++index) {
         this.tileCounts[index] = 4;
      }

      for (index = 0; index < 110; ++index) {
         this.placedTiles[index] = -1;
      }

      this.placedCount = 0;
      this.lastTile = -1;
      this.frameTimer = 0;
   }

   /**
 * 每帧调用，更新游戏对象并切换状态。
 */
   public void update() {
      // Only the round state runs player logic; the other states count frames and move on, so each
      // screen stays up for a fixed number of update calls.
      if (this.state == this.stateRound) {
         this.canvas.resetScreen();
         this.canvas.prepareGame();
         // 双方都未和牌时由当前行动方行动，否则进入和牌状态
         if (this.human.state != 4 && this.opponent.state != 4) {
            if (this.turnOwner == 0) {
               this.human.update();
            } else {
               this.opponent.update();
            }
         } else {
            this.state = this.stateWin;
            // roundCounter runs from 0 to 100 and wraps to 0 on the next step; it advances once
            // per round that ends in a win and once per drawn round.
            this.roundCounter = (byte)(this.roundCounter == 100 ? 0 : this.roundCounter + 1);
            this.inputFlags[3] = false;
         }

         // While inputFlags[3] is set, holdTicks counts up to 100. After that, inputFlags[2] keeps
         // resetting it to 0; without [2], flag 3 is cleared and the count restarts. If flag 3 is
         // off, [2] also zeroes the count.
         if (this.holdTicks < 100 && this.inputFlags[3]) {
            ++this.holdTicks;
         } else if (this.inputFlags[2]) {
            this.holdTicks = 0;
         } else if (this.inputFlags[3]) {
            this.inputFlags[3] = false;
            this.holdTicks = 0;
         }
      } else if (this.state == this.stateDrawn) {
         // Drawn round: after 40 frames the money screen follows with no money change.
         ++this.frameTimer;
         if (this.frameTimer == 40) {
            this.bonusFlags[0] = 0;
            this.state = this.stateMoney;
            this.frameTimer = 0;
            this.roundCounter = (byte)(this.roundCounter == 100 ? 0 : this.roundCounter + 1);
         }
      } else if (this.state == this.stateWin) {
         ++this.frameTimer;
         // After 20 frames of the win or loss picture the result screen follows.
         if (this.frameTimer >= 20) {
            this.bonusFlags[0] = 0;
            this.state = this.stateResult;
            this.frameTimer = 0;
         }
      } else if (this.state == this.stateResult) {
         ++this.frameTimer;
         // Money is settled once, on the 20th frame of the result screen.
         if (this.frameTimer == 20) {
            this.frameTimer = 0;
            // A human win adds its points to opponent.money and winnings. An opponent win
            // subtracts them, and both values are floored at 0.
            if (this.human.state == 4) {
               if (this.bonusFlags[0] == 1) {
                  // Example: 8 points with bonusFlags[0] at 1 add 16 to opponent.money, while
                  // winnings still gets 8.
                  this.opponent.money += 2 * this.human.searchState.points;
                  this.bonusFlags[0] = 0;
               } else {
                  this.opponent.money += this.human.searchState.points;
               }

               // Only difficulty 0 moves to the stage screen from here. Difficulty 1 shows the money
               // and deals again, as after a loss.
               this.winnings += this.human.searchState.points;
               switch (this.difficulty) {
                  case 0:
                     this.canvas.dialogTimer = 1;
                     this.state = this.stateStage;
                     break;
                  case 1:
                     this.state = this.stateMoney;
                     break;
                  default:
                     break;
               }
            } else {
               this.opponent.money -= this.opponent.searchState.points;
               this.opponent.money = this.opponent.money < 0 ? 0 : this.opponent.money;
               this.winnings -= this.opponent.searchState.points;
               this.winnings = this.winnings < 0 ? 0 : this.winnings;
               switch (this.difficulty) {
                  case 0:
                     // Money at 0 ends play: the canvas moves to its stateBlink and playing turns
                     // false, while this object still moves to the money screen.
                     if (this.opponent.money <= 0) {
                        MahjongCanvas.state = this.canvas.stateBlink;
                        this.playing = false;
                     }

                     this.state = this.stateMoney;
                     break;
                  case 1:
                     if (this.opponent.money <= 0) {
                        MahjongCanvas.state = this.canvas.stateBlink;
                        this.playing = false;
                     }

                     this.state = this.stateMoney;
                     break;
                  default:
                     break;
               }
            }
         }
      } else if (this.state == this.stateMoney) {
         // After 30 frames the pool and discards are reset and both players are dealt again,
         // opponent first as in resetGame.
         ++this.frameTimer;
         if (this.frameTimer >= 30) {
            this.frameTimer = 0;
            // 开始新一轮
            this.clearHistory();
            this.opponent.deal();
            this.human.deal();
            // 回到对局状态
            this.state = this.stateRound;
         }

         // The input flags are cleared on every frame of the money screen, not only on the last.
         for (int index = 0; index < this.inputFlags.length; ++index) {
            this.inputFlags[index] = false;
         }
      }

      // Clearing keyPressed at the end of each update means a press set by handleKey is seen by
      // the players during only one update.
      for (int index = 0; index < 5; ++index) {
         this.keyPressed[index] = false;
      }

   }

   /**
 * 记录打出的牌并切换行动方，打出超过60张时流局
 * @param tile 打出的牌
 */
   public void recordTile(int tile) {
      this.lastTile = tile;
      this.placedTiles[this.placedCount] = tile;
      ++this.placedCount;
      this.switchTurn();
      // The turn switches before this check, so the 61st discard still passes the turn. Example:
      // placedCount goes from 60 to 61, passes the > 60 test, and the round is drawn.
      if (this.placedCount > 60) {
         // 流局
         this.state = this.stateDrawn;
      }

   }

   /**
 * 切换行动方。
 */
   private void switchTurn() {
      // While inputFlags[1] is set, the turn goes back to the human instead of alternating.
      // switchCount is reset only in resetGame, not between rounds, so the 3-switch limit covers
      // the whole game.
      if (this.inputFlags[1] && this.switchCount < 3) {
         this.turnOwner = 0;
         ++this.switchCount;
      } else if (this.turnOwner == 0) {
         this.turnOwner = 1;
      } else {
         this.turnOwner = 0;
      }

   }

   /**
 * 从剩余的牌中随机摸一张，并将其剩余数量减一。
 * @return 摸到的牌
 */
   public int drawTile() {
      // Picks a kind uniformly and retries until it finds one with copies left, so at least one
      // tile must remain in the pool for it to return.
      int tile;
      do {
         // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder lies in 0..33 even
         // when nextInt() is negative.
         tile = (this.random.nextInt() & Integer.MAX_VALUE) % 34;
      } while(this.tileCounts[tile] <= 0);

      --this.tileCounts[tile];
      return tile;
   }

   /**
 * 将指定牌的剩余数量减一。
 * @param tile 牌
 */
   public void releaseTile(int tile) {
      // Unlike drawTile it does not check the count first, so the caller must pass a kind in 0..33
      // that still has copies.
      --this.tileCounts[tile];
   }

   /**
    * A state value outside 1 to 6 matches no case and draws nothing.
    */
   public void paint(Graphics g) {
      switch(this.state) {
         // Draw order sets layering: opponent's hand, then discards, then the human's hand, then
         // the menu on top.
         case stateRound:
            this.opponent.paint(g);
            this.drawPlacedTiles(g);
            this.human.paint(g);
            if (this.menuOpen) {
               this.drawMenu(this.menuIndex, g);
            }
            break;
         case stateWin:
            // 和牌
            this.opponent.drawTable(0, g);
            this.drawTable(g);
            this.drawPlacedTiles(g);
            // screenHeight - 19 puts the human's hand at the bottom edge; human.state 4 picks the
            // win picture over the loss picture.
            this.human.drawTable(MahjongCanvas.screenHeight - 19, g);
            if (this.human.state == 4) {
               this.drawWin(g);
            } else {
               this.drawLost(g);
            }
            break;
         case stateDrawn:
            // 流局
            this.opponent.drawTable(0, g);
            this.drawPlacedTiles(g);
            this.human.drawTable(MahjongCanvas.screenHeight - 19, g);
            this.drawLiuju(g);
            break;
         case stateResult:
            // 显示和牌结果
            if (this.human.state == 4) {
               this.human.drawTable(0, g);
               this.drawHandInfo(this.human.searchState.patterns, this.human.searchState.fan, this.human.searchState.points, g);
            } else {
               this.opponent.drawTable(0, g);
               // An opponent win passes negated points, and drawMoney drops the sign again, so the
               // figure shown has the same size either way.
               this.drawHandInfo(this.opponent.searchState.patterns, this.opponent.searchState.fan, -this.opponent.searchState.points, g);
            }
            break;
         case stateMoney:
            // 显示当前金钱
            g.setColor(16777215);
            // Anchor 33 is HCENTER | BOTTOM, so the white text is centred across the screen with
            // its bottom at mid-height.
            g.drawString("当前金钱：" + this.opponent.money, MahjongCanvas.screenWidth / 2, MahjongCanvas.screenHeight / 2, 33);
            break;
         case stateStage:
            // The canvas then draws the scene for its selectedIndex and stage, with a prompt at
            // the top.
            this.collectGarbage();
            this.canvas.drawGirlScene(this.canvas.selectedIndex, this.canvas.stage, g);
            this.canvas.drawOutlinedText("按5键继续", 255, 16752384, MahjongCanvas.screenWidth / 2, 2, g);
      }

   }

   /**
    * Draws two strips of 8 table images, one at y 20 and one 40 px above the bottom. Steps of 9 px
    * with an 11 px image overlap each piece by 2 px, so a strip spans x 40 to 114.
    */
   public void drawTable(Graphics g) {
      int x = 40;
      int y = 20;

      int index;
      for (index = 0; index < 8; ++index) {
         g.drawImage(this.tableImage, x, y, 20);
         x += 9;
      }

      x = 40;
      y = MahjongCanvas.screenHeight - 40;

      for (index = 0; index < 8; ++index) {
         g.drawImage(this.tableImage, x, y, 20);
         x += 9;
      }

   }

   /**
 * 绘制一张牌及其边沿
 * @param x x坐标
 * @param y y坐标
 * @param tile 牌
 * @param mode 0、2为边沿在上，1、3为边沿在下；2、3使用选中的牌面
 */
   public void drawTileFace(int x, int y, int tile, int mode, Graphics g) {
      // A tile index outside 0..33 throws inside the try and is only printed; in modes 0 and 2 the
      // edge has already been drawn by then.
      try {
         if (mode == 0) {
            g.drawImage(this.shadowTopImage, x, y, 20);
            g.drawImage(this.tileImages[tile], x, 4 + y, 20);
         } else if (mode == 2) {
            g.drawImage(this.shadowTopImage, x, y, 20);
            g.drawImage(this.selectedTileImages[tile], x, 4 + y, 20);
         } else if (mode == 1) {
            // The 16 px face starts at y and the 4 px edge at y + 13, so the edge covers the
            // face's last 3 rows; in modes 0 and 2 the face starts below the full 4 px edge
            // instead.
            g.drawImage(this.tileImages[tile], x, y, 20);
            g.drawImage(this.shadowBottomImage, x, 13 + y, 20);
         } else if (mode == 3) {
            g.drawImage(this.selectedTileImages[tile], x, y, 20);
            g.drawImage(this.shadowBottomImage, x, y + 13, 20);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
 * 绘制牌背
 */
   public void drawTileBack(int x, int y, Graphics g) {
      g.drawImage(this.tileBackImage, x, y, 20);
   }

   /**
 * 绘制杠的标记
 */
   public void drawKongMark(int x, int y, Graphics g) {
      g.drawImage(this.kongMarkImage, x, y, 20);
   }

   /**
    * Marks a tile with a small triangle at screenHeight - 26. Offset -1 puts it at the right edge;
    * otherwise it sits on the 12 px tile grid, so start 0 and offset 3 give left 38.
    */
   public void drawSelector(int start, int offset, Graphics g) {
      final int top = MahjongCanvas.screenHeight - 26;
      int left;
      if (offset == -1) {
         left = MahjongCanvas.screenWidth - 12;
      } else {
         left = 12 * (start + offset) + 2;
      }

      byte dark = 0;
      byte width = 6;
      int color;
      if (this.blinkPhase == 0) {
         color = '\uffff';
      } else {
         color = dark;
      }

      g.setColor(color);

      // Three lines that shrink by one pixel per side: row 0 spans left+1 to left+5, row 1 spans
      // left+2 to left+4, and row 2 is the single pixel left+3, forming a downward triangle.
      for (int row = 0; row < 3; ++row) {
         g.drawLine(left + 1 + row, top + 3 + row, left + width - 1 - row, top + 3 + row);
      }

      // The phase flips on each call, so the colour alternates between calls and the mark blinks
      // at the paint rate.
      this.blinkPhase = (this.blinkPhase + 1) % 2;
   }

   /**
 * 绘制操作栏，不可用的项目盖上图标，并框出当前选项
 *
 * @param available 各项是否可用
 * @param selected 当前选项
 */
   public void drawStatusBar(boolean[] available, int selected, Graphics g) {
      // The bar has six 14 px slots starting at x 20, so available needs at least six entries. For
      // selected 2, the frame starts at x 48.
      final int left = 20;
      final int top = MahjongCanvas.screenHeight - 45;
      g.drawImage(this.statusBarImage, left, top, 20);

      for (int index = 0; index < 6; ++index) {
         if (!available[index]) {
            g.drawImage(this.statusIcons[index], left + index * 14, top, 20);
         }
      }

      g.setColor(16711680);
      g.drawRect(left + selected * 14, top, 14, 15);
   }

   /**
    * Lays discards 14 per row on a 12 by 16 px grid from (3, 60), edge below each face. Example:
    * index 15 goes to (15, 76).
    */
   private void drawPlacedTiles(Graphics g) {
      for (int index = 0; index < this.placedCount; ++index) {
         this.drawTileFace(3 + 12 * (index % 14), 60 + 16 * (index / 14), this.placedTiles[index], 1, g);
      }

   }

   /**
    * Each result picture is loaded on first use and kept, then drawn centred with anchor 3
    * (HCENTER | VCENTER).
    */
   private void drawWin(Graphics g) {
      if (this.winImage == null) {
         this.winImage = MahjongCanvas.loadImage("/win.png");
      }

      g.drawImage(this.winImage, MahjongCanvas.screenWidth / 2, MahjongCanvas.screenHeight / 2, 3);
   }

   /**
    * Same lazy loading and centred drawing as drawWin.
    */
   private void drawLost(Graphics g) {
      if (this.lostImage == null) {
         this.lostImage = MahjongCanvas.loadImage("/lost.png");
      }

      g.drawImage(this.lostImage, MahjongCanvas.screenWidth / 2, MahjongCanvas.screenHeight / 2, 3);
   }

   /**
    * Same lazy loading and centred drawing as drawWin.
    */
   private void drawLiuju(Graphics g) {
      if (this.liujuImage == null) {
         this.liujuImage = MahjongCanvas.loadImage("/liuju.png");
      }

      g.drawImage(this.liujuImage, MahjongCanvas.screenWidth / 2, MahjongCanvas.screenHeight / 2, 3);
   }

   /**
 * 绘制和牌结果：番数、金钱和成立的牌型
 *
 * @param yakuFlags 各牌型是否成立
 * @param han 番数
 * @param money 金钱
 * @param g 绘制上下文
 */
   public void drawHandInfo(boolean[] yakuFlags, int han, int money, Graphics g) {
      // Draws the fan count and money on one line at y 30, then the names of the patterns that
      // hold in two columns from y 50.
      byte shown = 0;
      final int listTop = 50;
      final int top = 30;
      // Names are matched to yakuFlags by index, so yakuFlags needs at least 14 entries in this
      // order.
      String[] yakuNames = new String[]{"大三元", "小三元", "大四喜", "小四喜", "清一色", "对对糊", "平糊", "自摸", "红中", "发财", "白板", "杠上自摸", "混一色", "十三幺"};
      g.setFont(Font.getFont(0, 1, 8));
      g.setColor(16711680);
      g.drawString(han + "", 15, top, 20);
      g.drawString("番", 25, top, 20);
      this.drawMoney(money, 35, top, g);
      byte listLeft = 15;
      g.setColor(16711680);

      for (int index = 0; index < 14; ++index) {
         if (yakuFlags[index]) {
            // shown counts names already drawn, not the pattern index, so names pack with no gaps:
            // shown 2 goes to (15, 62) and shown 3 to (72, 62).
            g.drawString(yakuNames[index], listLeft + shown % 2 * 57, listTop + shown / 2 * 12, 20);
            ++shown;
         }
      }

   }

   /**
    * The label is drawn at x + 2 and the number at x + 40; the sign is dropped, so losses show as
    * a positive figure.
    */
   private void drawMoney(int money, int x, int y, Graphics g) {
      g.setFont(Font.getFont(0, 1, 8));
      g.setColor(16711680);
      g.drawString("金钱：", x + 2, y, 20);
      final int valueX = x + 20;
      if (money < 0) {
         money *= -1;
      }

      g.drawString(money + "", valueX + 20, y, 20);
   }

   /**
    * Hands the three item labels to the canvas menu drawer, then draws the canvas check icon at
    * the bottom-left.
    */
   private void drawMenu(int selected, Graphics g) {
      String[] items = new String[]{"主菜单", "帮  助", "返  回"};
      this.canvas.drawMenu(items, selected, g);
      this.canvas.drawCheckIcon(0, MahjongCanvas.screenHeight - 9, g);
   }

   /**
 * 按键码上下移动菜单游标
 * @param key 键码
 */
   private void moveMenuCursor(int key) {
      switch(key) {
         case MahjongCanvas.keyDown:
            // Both directions wrap: down from the last index goes to 0, and up from 0 goes to
            // menuSize - 1. Other key codes leave the index unchanged.
            this.menuIndex = this.menuIndex == this.menuSize - 1 ? 0 : this.menuIndex + 1;
            break;
         case MahjongCanvas.keyUp:
            this.menuIndex = this.menuIndex == 0 ? this.menuSize - 1 : this.menuIndex - 1;
      }

   }

   /**
    * Index 0 returns to the canvas main menu with its cursor at 0 and four items. Index 1 opens
    * help page 0 and saves the canvas state to come back to. Index 2 just closes this menu.
    */
   private void selectMenuItem() {
      switch(this.menuIndex) {
         case 0:
            MahjongCanvas.cursor = 0;
            MahjongCanvas.menuSize = 4;
            this.menuOpen = false;
            MahjongCanvas.state = this.canvas.stateMainMenu;
            this.canvas.notifyText("mjstart");
            break;
         case 1:
            this.canvas.helpPage = 0;
            this.canvas.returnState = MahjongCanvas.state;
            MahjongCanvas.state = this.canvas.stateHelp;
            break;
         case 2:
            this.menuOpen = false;
      }

   }

   /**
 * 处理按键按下：过关画面、对局菜单和对局操作。
 * @param key 键码
 */
   public void handleKey(int key) {
      // On the stage screen only key 5 does anything.
      if (this.state == this.stateStage && key == Canvas.KEY_NUM5) {
         if (this.canvas.stage == 3) {
            // Clearing stage 3 returns to the map with stage 1, zero winnings and opponent.money
            // set to 500.
            this.canvas.stage = 1;
            MahjongCanvas.state = this.canvas.stateMap;
            this.canvas.unlockSelected();
            this.canvas.stage = 1;
            this.winnings = 0;
            this.opponent.money = 500;
         } else {
            // The target scales with the stage. For example, selectedIndex 1 and stage 2
            // need 750 * 2 = 1500.
            if (this.opponent.money >= this.rateThresholds[this.canvas.selectedIndex] * this.canvas.stage) {
               ++this.canvas.stage;
            }

            // Whether or not the stage advanced, the money screen follows and deals a new round
            // after 30 frames.
            this.state = this.stateMoney;
         }
      } else if (this.state == this.stateRound && (this.menuOpen || this.menuEnabled)) {
         switch(key) {
            case MahjongCanvas.keySelect:
               this.selectMenuItem();
               break;
            case MahjongCanvas.keyRight:
            case MahjongCanvas.keyLeft:
            case MahjongCanvas.keyDown:
            case MahjongCanvas.keyUp:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
               this.moveMenuCursor(key);
               break;
            default:
               break;
         }
      } else {
         switch(key) {
            case MahjongCanvas.keySelect:
               // menuSize is set only on the human's turn; otherwise the last value is kept.
               if (this.turnOwner == 0) {
                  if (this.difficulty == 1) {
                     this.menuSize = 2;
                  } else {
                     this.menuSize = 3;
                  }
               }

               this.menuIndex = 0;
               this.menuOpen = true;
               return;
            // Key code -5 is handled the same as KEY_NUM5.
            case -5:
            case Canvas.KEY_NUM5:
               // 确认
               this.keyPressed[4] = true;
               return;
            case MahjongCanvas.keyRight:
            case Canvas.KEY_NUM6:
               // 向右
               this.keyPressed[3] = true;
               return;
            case MahjongCanvas.keyLeft:
            case Canvas.KEY_NUM4:
               // 向左
               this.keyPressed[2] = true;
               return;
            case MahjongCanvas.keyUp:
            case Canvas.KEY_NUM2:
               // 向上
               this.keyPressed[0] = true;
               return;
            // Other keys, including down, set nothing, so this method never sets keyPressed[1].
            default:
         }
      }

   }

   /**
 * 处理按键释放
 *
 * @param key 键码或游戏动作
 */
   public void handleKeyRelease(int key) {
      // Clears on release the same entries that handleKey sets on press; update also clears them
      // at the end of every frame.
      switch(key) {
         case Canvas.UP:
         case Canvas.KEY_NUM2:
            // 向上
            this.keyPressed[0] = false;
            return;
         case Canvas.LEFT:
         case Canvas.KEY_NUM4:
            // 向左
            this.keyPressed[2] = false;
            return;
         case Canvas.RIGHT:
         case Canvas.KEY_NUM6:
            // 向右
            this.keyPressed[3] = false;
            return;
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            // 确认
            this.keyPressed[4] = false;
            return;
         default:
      }
   }
}
