/*
 * Runs the game's title, menu, map, story, gallery and help screens on one canvas. A frame thread
 * (run) does per-screen timing and image loading, then repaints and waits so that each pass takes
 * about 100 ms. paint draws the screen chosen by the static state field, and keyPressed moves
 * between screens. All three share state, cursor, menuSize, stage and selectedIndex, so a screen
 * change usually sets state together with cursor and menuSize (see enterMenu and
 * handleMenuSelect). Images load on demand through loadImage, and some are set to null again when
 * their screen is left. Unlock progress is a six-byte array loaded from and saved to an RmsStore,
 * and it controls which regions and characters can be chosen.
 */
package mahjong;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the canvas and as the Runnable for the frame thread that startThread launches on
 * it.
 */
public class MahjongCanvas extends FullCanvas implements Runnable {

	/**
	 * Collects up to six positive key codes, other than '5', that are pressed while the title
	 * screen is shown; keyBufferLength counts them, and nothing more is stored once it reaches
	 * six.
	 */
	private int[] keyBuffer;

	private int keyBufferLength;

	private CwaMjMidlet midlet;

	/**
	 * Static, so other classes can read it; set once from getWidth and getHeight in
	 * initScreenSize.
	 */
	public static int screenWidth;

	public static int screenHeight;

	private RmsStore saveStore;

	private boolean hasSave;

	/**
	 * Static id of the current screen, one of the state constants below; run, paint and keyPressed
	 * each switch on it.
	 */
	public static int state;

	/**
	 * Screen that showNotify restores; hideNotify saves it before switching to the paused id.
	 */
	private int stateBeforeHide;

	/**
	 * Screen that the help screen goes back to when Back is pressed.
	 */
	public int returnState;

	private Image intro1Image;


	private Image intro2Image;

	private Image intro3Image;

	private Image titleImage;

	private Image[] mapImages;

	private Image headImage;

	private Image[] frameImages;

	private Image[] arrowImages;

	private Image[] failImages;

	public Image[] girlImages;

	public Image[][] girlFrameImages;

	public Image[] cornerImages;

	private Image spareImage;

	public MahjongGame game;

	/**
	 * Advanced by one on each intro paint; run leaves the intro once it passes introDuration, so
	 * the intro lasts 49 paints.
	 */
	private int introTimer;

	/**
	 * Subtitle timer for drawGirlScene: 0 hides the line, values 1 to 14 show it and count up, and
	 * 15 resets it to 0, so a subtitle started at 1 stays for 14 paints.
	 */
	public int dialogTimer;

	/**
	 * Highlighted item of the current menu, kept in 0..menuSize-1 by moveCursor; on the map and
	 * character screens it is the character index 0..5.
	 */
	public static int cursor;

	/**
	 * Item count that moveCursor wraps on; it is set whenever a menu screen is entered.
	 */
	public static int menuSize;

	public int helpPage;

	/**
	 * pendingSlot and pendingIndex are reset to 0 and -1 whenever a new game is started from the
	 * main menu.
	 */
	private int pendingSlot = 0;

	private int pendingIndex = -1;

	private int[] extraValues;

	public int selectedIndex;

	/**
	 * Step 1 to 3 of a character's scene; drawGirlScene uses stage - 1 to pick the frame image,
	 * offset pair and dialogue line.
	 */
	public int stage = 1;

	/**
	 * Set to 30 on entering the poem screen.
	 */
	private int closeTimer = 30;

	/**
	 * One byte per character, where 1 means unlocked; filled by loadState in the constructor and
	 * saved as record 2 by unlockSelected.
	 */
	private byte[] unlockFlags;

	private boolean loaded;

	/**
	 * Neither the idle nor the paused id has a case in run or in paint, so in those states the
	 * loop only repaints and paint draws nothing new.
	 */
	private final int stateIdle = 200;

	private final int statePaused = 300;

	/**
	 * Each state id can serve as a switch label because it is a final field with a constant
	 * initializer.
	 */
	private final int stateIntro = 0;

	private final int stateTitle = 1;

	private final int stateGame = 2;

	public final int stateHelp = 3;

	public final int stateMainMenu = 4;

	private final int stateSound = 5;

	private final int stateStory = 6;

	public final int stateMap = 7;

	private final int stateCredits = 8;

	public final int stateBlink = 12;

	private final int stateEnd = 13;

	public final int stateCharacterSelect = 14;

	public final int stateCharacterInfo = 15;

	private final int statePoem = 16;

	public final int stateDialog = 100;

	/**
	 * Negative codes are the direction and soft keys as passed to keyPressed; digit keys arrive as
	 * their character codes, as keyFive does.
	 */
	public static final int keyUp = -1;

	public static final int keyDown = -2;

	public static final int keyLeft = -3;

	public static final int keyRight = -4;

	public static final int keySelect = -6;

	public static final int keyBack = -7;

	public static final int keyFive = '5';

	/**
	 * Length of the intro in paints; also passed as the total to drawLoadingBar, so the bar is
	 * full when introTimer reaches it.
	 */
	public final int introDuration = 48;

	/**
	 * Shared counter: the blink screen counts it up to 30 and flashes on its parity, and starting
	 * a game resets it.
	 */
	private int tickCounter;

	/**
	 * The store is loaded into unlockFlags before hasSave is read from it, and the screen size is
	 * set before the game object is created.
	 */
	public MahjongCanvas(CwaMjMidlet midlet) {
		loaded = false;
		state = 0;
		cursor = 0;
		this.midlet = midlet;
		saveStore = new RmsStore("cwamj");
		unlockFlags = new byte[6];
		saveStore.loadState(true, unlockFlags);
		hasSave = saveStore.readFlag(1) == 1;
		initScreenSize();
		game = new MahjongGame(this);
		keyBuffer = new int[6];
		keyBufferLength = 0;
	}

	private void initScreenSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		tickCounter = 0;
		menuSize = 2;
		extraValues = new int[2];
	}

	/**
	 * Called from run when the intro ends. Loads the game's images, the two map halves, the frame
	 * pieces, arrows, corners and head marker; the girl arrays are only allocated here and are
	 * filled later by drawGirlScene.
	 */
	private void loadMapImages() {
		game.loadImages();
		mapImages = new Image[2];
		for (int j = 0; j < mapImages.length; j++) {
			mapImages[j] = loadImage("/map" + j + ".png");
		}
		frameImages = new Image[3];
		for (int j = 0; j < frameImages.length; j++) {
			frameImages[j] = loadImage("/frame" + j + ".png");
		}
		arrowImages = new Image[2];
		for (int j = 0; j < arrowImages.length; j++) {
			arrowImages[j] = loadImage("/arrow" + j + ".png");
		}
		cornerImages = new Image[4];
		for (int j = 0; j < cornerImages.length; ++j) {
			cornerImages[j] = loadImage("/corner" + j + ".png");
		}
		headImage = loadImage("/head.png");
		girlImages = new Image[6];
		girlFrameImages = new Image[6][2];
	}

	/**
	 * Loaded on the first blink paint; failer0 is the base image and failer1 the overlay that
	 * flashes.
	 */
	private void loadFailImages() {
		failImages = new Image[2];
		for (int j = 0; j < failImages.length; j++) {
			failImages[j] = loadImage("/failer" + j + ".png");
		}
	}

	/**
	 * Portrait file names join the character index and 0, and frames use 1 or 2, so character 3
	 * with frame index 1 loads /girl32.png.
	 */
	private void loadGirlImage(int i) {
		girlImages[i] = loadImage("/girl" + i + "0.png");
	}

	private void loadGirlFrame(int i, int j) {
		girlFrameImages[i][j] = loadImage("/girl" + i + (j + 1) + ".png");
	}

	public void notifyText(String s) {
	}

	/**
	 * Each call starts another loop thread on the same canvas.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	public void onStop() {
	}

	/**
	 * Any exception prints its trace and breaks out of the loop, which ends the thread.
	 */
	public void run() {
		while (true) {
			try {
				if (hasSave) {
				}
				long sleepTime = 100;
				long startTime = System.currentTimeMillis();
				switch (state) {
					case stateIntro: {
						// introTimer is advanced by paint, not here, so the intro moves on only
						// after enough paints have run.
						if (introTimer <= introDuration) break;
						// Images are loaded before state changes, so the title and later screens
						// find them ready.
						loadMapImages();
						introTimer = 0;
						state = stateTitle;
						break;
					}
					case stateTitle: {
						// The intro images are not needed once the title is up, so they are
						// released for garbage collection.
						intro1Image = null;
						intro2Image = null;
						intro3Image = null;
						resetScreen();
						break;
					}
					case stateGame: {
						prepareGame();
						game.update();
						break;
					}
					case stateMainMenu: {
						prepareMenu();
						break;
					}
					case stateStory: {
						prepareMenu();
						break;
					}
					case stateMap: {
						prepareSelect();
						break;
					}
					case stateBlink: {
						// Counts 30 frames, at least about three seconds at 100 ms each, then
						// returns to the main menu.
						if (tickCounter < 30) {
							tickCounter++;
							break;
						}
						tickCounter = 0;
						enterMenu();
						break;
					}
					case stateCharacterSelect: {
						resetScreen();
						stage = 1;
						break;
					}
					default:
						break;
				}
				System.gc();
				repaint();
				serviceRepaints();
				// startTime is reused to hold the elapsed time: a 30 ms frame sleeps 70 ms, and a
				// frame of 100 ms or more does not sleep.
				if ((startTime = System.currentTimeMillis() - startTime) < sleepTime) {
					synchronized (this) {
						Thread.sleep(sleepTime - startTime);
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Prints three numbers centred in a black box, one per 20-pixel row.
	 */
	public void drawMemoryStats(long l1, long l2, long l3, Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(screenWidth / 2 - 10, screenHeight / 2 - 2, 20, 60);
		graphics.setColor(0xffffff);
		graphics.drawString("" + l1, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("" + l2, screenWidth / 2, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("" + l3, screenWidth / 2, screenHeight / 2 + 40, Graphics.HCENTER | Graphics.TOP);
	}

	public void resetScreen() {
	}

	/**
	 * j is the character index 0..5 and i the stage 1..3. Stage 3 has no frame image, so only
	 * stages 1 and 2 load and draw one; the line strings[j][i-1] appears only in the dialog or
	 * game state while dialogTimer runs.
	 */
	public void drawGirlScene(final int j, final int i, final Graphics graphics) {

		// For each character, two x,y offset pairs for the frame images of stages 1 and 2, added
		// to 24 and 40; character 0 at stage 2 draws at 24+55, 40+56 = 79, 96.
		final int[][] framePositions = {{22, 53, 55, 56}, {24, 41, 78, 48}, {19, 28, 68, 32}, {25, 74, 46, 82},
				{5, 33, 43, 33}, {38, 80, 54, 92}};
		final int[] backgroundColors = {0xC9E9ED, 0x00B7C6, 0xC0D7EC, 0xF57F32, 0xFFF3D8, 0xFFE0A8};
		final String strings[][] = new String[][]{
				{"宝兄弟,一看最近你就没读书", "看你读书一般,牌玩的不错", "宝兄弟,想不到你还有这手"},
				{"先让你两把,你别得意", "别这么盯着我,继续打牌吧", "你玩这个远比你读书在行"},
				{"梅花和我比,谁更吸引你呢", "我快连赏花的心情都没了", "公子妙手,妙玉佩服"},
				{"先羸是纸,后\u8803是钱", "宝玉,我可要认真了", "老太太那还有点事,我先失陪了"},
				{"二哥哥,你怎么总是羸我呀", "二哥哥,你要是再羸,我都没钱陪你玩了", "二哥哥,你把妹子的钱都给羸光啦"},
				{"宝玉的牌技进步的好快呀", "这么厉害,姐姐可真没想到", "今天累了,让姐姐先休息一下吧"},};
		// Portraits and frames are loaded on first use and then kept in the arrays.
		if (girlImages[j] == null) {
			loadGirlImage(j);
		}
		if (i < 3 && girlFrameImages[j][i - 1] == null) {
			loadGirlFrame(j, i - 1);
		}
		graphics.setColor(backgroundColors[j]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawFrameBorder(graphics);
		graphics.drawImage(girlImages[j], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (i < 3 && j < 6) {
			graphics.drawImage(girlFrameImages[j][i - 1], 24 + framePositions[j][2 * (i - 1)], 40 + framePositions[j][2 * (i - 1) + 1], Graphics.TOP | Graphics.LEFT);
		}
		if (state == stateDialog || state == stateGame) {
			if (dialogTimer > 0 && dialogTimer < 15) {
				dialogTimer++;
				drawSubtitle(strings[j][i - 1], graphics);
			} else {
				dialogTimer = 0;
			}
		}
	}

	/**
	 * Draws four nested one-pixel rectangles, each inset one more pixel. drawRect covers width+1
	 * pixels, so the outer one, at screenWidth-1, lands exactly on the screen edge; the corner
	 * images are then anchored to the four corners over them.
	 */
	private void drawFrameBorder(Graphics g) {
		g.setColor(0x5B1935);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.setColor(0xBA404A);
		g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
		g.setColor(0xB77300);
		g.drawRect(3, 3, screenWidth - 7, screenHeight - 7);

		int w = screenWidth;
		int h = screenHeight;

		g.drawImage(cornerImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cornerImages[1], w, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(cornerImages[2], 0, h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(cornerImages[3], w, h, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Text is centred on x with its top at y, and the bold small font set here stays set on g
	 * after return.
	 */
	public void drawOutlinedText(String text, int outlineColor, int fillColor, int x, int y, Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		// outline (shadow)
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x + 1, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, x, y + 1, Graphics.HCENTER | Graphics.TOP);

		// fill (main)
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws the chosen character's four verse lines, index 0..5, centred at y = 50, 70, 90 and 110
	 * on a red background.
	 */
	private void drawCharIntro(int characterIndex, Graphics g) {
		String[][] charIntro = new String[][]
				{
						{"可叹停机德", "堪怜咏絮才", "玉带林中挂", "金钗雪里埋"},
						{"闲静似娇花照水", "行动如弱柳扶风", "心较比干多一窍", "病如西子胜三分"},
						{"欲洁何曾洁", "云空未必空", "可怜金玉质", "终陷淖泥中"},
						{"凡鸟偏从末世来", "都知爱慕此生才", "一从二令三人木", "哭向金陵事更哀"},
						{"富贵又何为", "襁褓之间父母违", "展眼吊斜晖", "湘江水逝楚云飞"},
						{"二十年来辨是非", "榴花开处照宫闱", "三春争及初春景", "虎兔相逢大梦归"},
				};

		int centerX = screenWidth / 2;
		int startY = 50;
		int lineHeight = 20;

		g.setColor(0xBA404A);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		for (int i = 0; i < 4; i++) {
			g.drawString(charIntro[characterIndex][i], centerX, startY + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void clearBackground(Graphics g) {
		g.setColor(0x793E37);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows the character's stage-1 scene with its greeting in the subtitle box; drawGirlScene
	 * adds no dialogue line here because the story state is neither dialog nor game.
	 */
	private void drawStory(int index, Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenWidth);
		final String greetings[][] = new String[][]{
				{"薛宝钗：宝兄弟，来闻闻姐姐身上还有香气吗"},
				{"林黛玉：又跑到这来乱嚼舌根了"},
				{"妙玉：栊翠庵中新开的红梅，来一起来赏玩吧"},
				{"王熙凤：这不是宝玉嘛"},
				{"史湘云：二哥哥，又在哪吃的胭脂了"},
				{"贾元春：宝玉，还记得我这个姐姐呀"}
		};
		drawGirlScene(index, 1, g);
		drawSubtitle(greetings[index][0], g);
	}

	/**
	 * Draws a 40-pixel box at the bottom and breaks the text after 14 characters: an 18-character
	 * line shows 14, then 4, and everything past 14 goes on the second line however long it is.
	 */
	private void drawSubtitle(String text, Graphics g) {
		int startY = screenHeight - 40;

		// Draw filled background
		g.setColor(0xEFE9CA);
		g.fillRect(0, startY, screenWidth, 40);

		// Draw lines (left, top, right, bottom)
		g.setColor(0xB77300);

		int[][] lines = new int[][]{{0, startY, 0, screenHeight} // left
				, {0, startY, screenWidth - 1, startY} // top
				, {screenWidth - 1, startY, screenWidth - 1, screenHeight} // right
				, {0, screenHeight - 1, screenWidth - 1, screenHeight - 1} // bottom
		};
		for (int i = 0; i < lines.length; ++i) {
			g.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
		}

		// Draw text lines
		g.setColor(0xFF0000);
		int charsPerLine = 14;
		int lineSpacing = 21;
		int leftMargin = 5;

		int totalLength = text.length();

		if (totalLength > charsPerLine) {
			int line1Len = charsPerLine;
			int line2Len = totalLength - line1Len;
			g.drawSubstring(text, 0, line1Len, leftMargin, startY + 2, Graphics.LEFT | Graphics.TOP);
			g.drawSubstring(text, line1Len, line2Len, leftMargin, startY + lineSpacing, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawSubstring(text, 0, totalLength, leftMargin, startY + 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void prepareGame() {
	}

	private void prepareMenu() {
	}

	private void prepareSelect() {
	}

	/**
	 * Retries Image.createImage until it succeeds, so it never returns null; a path that cannot be
	 * loaded keeps the caller in this loop.
	 */
	public static Image loadImage(String path) {
		boolean loaded = false;
		Image image = null;
		while (!loaded) {
			try {
				image = Image.createImage(path);
				loaded = true;
			} catch (Exception exception) {
				loaded = false;
			}
		}
		return (image);
	}

	/**
	 * Fills dark side bars and a red middle, then draws one 60-pixel box per item in 24-pixel
	 * rows, centred vertically; 4 items on a 208-pixel screen start at (208-96)/2 = 56. The
	 * selected box is yellow and the others amber.
	 */
	public void drawMenu(final String strings[], final int selected, final Graphics g) {
		int arrowLength = 24;
		int itemHeight = 24;
		int menuWidth = 60;
		int startY = (MahjongCanvas.screenHeight - strings.length * itemHeight) / 2;
		int startX = (screenWidth - menuWidth) / 2;

		g.setColor(0x5B1935);
		g.fillRect(0, 0, arrowLength, MahjongCanvas.screenHeight);
		g.fillRect(MahjongCanvas.screenWidth - arrowLength, 0, arrowLength, MahjongCanvas.screenHeight);
		g.setColor(0xBA404A);
		g.fillRect(arrowLength, 0, MahjongCanvas.screenWidth - 2 * arrowLength, MahjongCanvas.screenHeight);

		for (int i = 0; i < strings.length; ++i) {
			if (selected == i) {
				g.setColor(0xFFF200);
			} else {
				g.setColor(0xB77300);
			}
			g.drawRect(startX, startY + 2 + i * itemHeight, menuWidth, itemHeight - 6);
			g.setColor(0x000000);
			g.drawString(strings[i], screenWidth / 2, startY + 6 + i * itemHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The same background as drawMenu: 24-pixel dark bars at both edges, red between them.
	 */
	private void drawSideBars(Graphics g) {
		g.setColor(0x5B1935);
		g.fillRect(0, 0, 24, screenHeight);
		g.fillRect(screenWidth - 24, 0, 24,
				screenHeight);
		g.setColor(0xBA404A);
		g.fillRect(24, 0, screenWidth - 48,
				screenHeight);
	}

	/**
	 * Draws progress clipped to img1's rectangle centred on screen. Mode 0 uncovers red from the
	 * top, cutting at currentStep*imgHeight/total: step 24 of 48 on a 100-pixel image gives 50
	 * pixels down, and img2 is drawn at the cut. Modes 1 and 2 fill from the bottom and add a
	 * percent label; there imgHeight/total is divided first, so 100/48 gives 2 pixels per step.
	 */
	private void drawLoadingBar(final int total,
			final int currentStep, final int mode, int screenW, int screenH, Image img1,
			Image img2, Image img3, final Graphics graphics) {
		try {


			int imgHeight = img1.getHeight();
			int imgWidth = img1.getWidth();

			int startX = (screenW - imgWidth) >> 1;
			int startY = (screenH - imgHeight) >> 1;
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenW, screenH);
			// The clip keeps the fills inside the image; modes 1 and 2 reset it before drawing the
			// label outside.
			graphics.setClip(startX, startY, imgWidth, imgHeight);

			graphics.setColor(mode == 0 ? 0xFC0C11 : 0x990000);
			graphics.fillRect(startX, startY, imgWidth, imgHeight);
			if (mode == 0) {
				graphics.setColor(0x0);
				graphics.fillRect(startX, startY + currentStep * imgHeight / total, imgWidth, 32 + imgHeight - (startY + currentStep * imgHeight / total));
				graphics.drawImage(img2, startX, startY + currentStep * imgHeight / total, Graphics.LEFT | Graphics.TOP);
			} else if (mode == 1) {
				graphics.setColor(0xff0000);
				graphics.fillRect(startX, startY + imgHeight - currentStep * (imgHeight / total) - 18, imgWidth, currentStep * (imgHeight / total));
			} else if (mode == 2) {
				graphics.setColor(0xff0000);
				graphics.fillRect(startX, startY + imgHeight - currentStep * (imgHeight / total) - 18, imgWidth, currentStep * (imgHeight / total));
				graphics.drawImage(img3, startX, startY + imgHeight - currentStep * (imgHeight / total) - 18, Graphics.LEFT | Graphics.BOTTOM);

			}
			graphics.drawImage(img1, startX, startY, Graphics.LEFT | Graphics.TOP);
			if (mode != 0) {
				graphics.setColor(0x0);
				graphics.fillRect(startX, startY + imgHeight - 17, imgWidth, 17);
				graphics.setClip(0, 0, screenW, screenH);
				graphics.setColor(0xff0000);
				graphics.drawString("加载数据: " + (currentStep * 100 / total) + "%", screenW >> 1, startY + imgHeight - 16, Graphics.HCENTER | Graphics.TOP);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The title image is loaded once on demand, and the two soft-key labels sit at the bottom
	 * corners.
	 */
	private void drawTitle(Graphics g) {
		if (titleImage == null) {
			titleImage = loadImage("/title.png");
		}
		g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFFF00);
		g.drawString("开始", 0, MahjongCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("退出", MahjongCanvas.screenWidth, MahjongCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The overlay is drawn only on even tickCounter values, so it flashes each frame while run
	 * counts to 30.
	 */
	private void drawBlink(Graphics g) {
		if (failImages == null) {
			loadFailImages();
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(failImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (tickCounter % 2 == 0) {
			g.drawImage(failImages[1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * helpPage picks one of four pages, and keyPressed keeps it between 0 and 3. The lower arrow
	 * is hidden on the last page and the upper icon on the first.
	 */
	private void drawHelp(Graphics g) {
		drawSideBars(g);

		// Draw header
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString("游戏帮助", screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);

		// Data
		String[][] helpPages = new String[][]{
				{"一日午饭后,宝玉在怡红", "园中昏昏欲睡,忽然间园", "内各处,烟雾缭绕,帐舞", "蟠龙,帘飞彩凤,有如仙", "境一般.远处众女子嬉笑", "不断,宝玉急忙走上前去", "......",
						"开始你有500的银两,和", "众女子切磋麻将,输了你", "只有离开大观圆了,赢了", "你就有意想不到的好处."},
				{"5,上键出牌", "4,6和左右方向键", "选择需要出的牌", "游戏中3键弹出菜单", "内容提供商", "示例游戏工作室", "www.mahjong-studio.example"},
				{"胡牌说明：", "最少一番才可以胡牌", "大三元   10番", "小三元    5番", "大四喜   13番", "小四喜   10番",
						"清一色   +7番", "对对胡   +3番", "平胡     +1番", "自摸     +1番"},
				{"红中     +1番", "发财     +1番", "白板     +1番", "杠上自摸  +2番", "混一色    +3番", "十三幺    13番"}
		};

		// Draw page
		for (int i = 0; i < helpPages[helpPage].length; ++i) {
			// Lines start at y = 20 and step by 17 pixels, so the eleven-line first page ends at y
			// = 190.
			g.drawString(helpPages[helpPage][i], 25, 20 + 17 * i, Graphics.TOP | Graphics.LEFT);
		}

		// Draw footer icons
		if (helpPage < 3) {
			// The down icon starts 8 pixels left of centre and the up icon at centre, so both fit
			// when shown together.
			this.drawDownArrow(screenWidth / 2 - 4 - 4, screenHeight - 9, g);
		}
		if (helpPage > 0) {
			this.drawUpArrow(screenWidth / 2 - 4 + 4, screenHeight - 9, g);
		}
		this.drawCrossIcon(screenWidth - 9, screenHeight - 9, g);
	}

	/**
	 * Three centred lines from y = 15, 15 pixels apart, over the side-bar background.
	 */
	private void drawCredits(Graphics g) {
		drawSideBars(g);
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		String[] lines = new String[]{
				"内容提供商",
				"示例游戏工作室",
				"www.mahjong-studio.example"
		};

		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], screenWidth / 2, 15 + 15 * i, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws a tick from (x+1, y+4) down to (x+3, y+6), then up to (x+7, y+2).
	 */
	public void drawCheckIcon(int x, int y, Graphics g) {
		int iconSize = 8;
		this.drawButton(x, y, iconSize, iconSize, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		int dx = x + 1;
		int dy = y + 4;
		g.drawLine(dx, dy, dx + 2, dy + 2);
		g.drawLine(dx + 2, dy + 2, x + (iconSize - 1), dy - 2);
	}

	/**
	 * Both diagonals run from x+1 to x+7 inside the button outline.
	 */
	public void drawCrossIcon(int x, int y, Graphics g) {
		int iconSize = 8;
		this.drawButton(x, y, iconSize, iconSize, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		int dx = x + 1;
		int dy = y + 1;
		g.drawLine(dx, dy, dx + (iconSize - 2), dy + (iconSize - 2)); // \
		g.drawLine(dx + (iconSize - 2), dy, dx, dy + (iconSize - 2)); // /
	}

	/**
	 * Rows widen downward: the apex is one pixel at (x+4, y+3), and the base runs from x+1 to x+7
	 * at y+6.
	 */
	public void drawUpArrow(int x, int y, Graphics g) {
		int iconSize = 8;
		this.drawButton(x, y, iconSize, iconSize, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		for (int i = 3; i >= 0; --i) {
			g.drawLine(x + 1 + (3 - i), y + 3 + i, x + (iconSize - 1) - (3 - i), y + 3 + i);
		}
	}

	/**
	 * The mirror of drawUpArrow: the base runs from x+1 to x+7 at y+3, and the tip is one pixel at
	 * (x+4, y+6).
	 */
	public void drawDownArrow(int x, int y, Graphics g) {
		int iconSize = 8;
		this.drawButton(x, y, iconSize, iconSize, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		for (int i = 0; i < 4; ++i) {
			g.drawLine(x + 1 + i, y + 3 + i, x + (iconSize - 1) - i, y + 3 + i);
		}
	}

	// Draw a right-pointing triangle icon (▶)
	public void drawRightArrow(int x, int y, Graphics g) {
		int size = 8;
		drawButton(x, y, size, size, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		// Draw vertical lines to form a right-pointing triangle
		for (int i = 0; i < 4; ++i) {
			// Column i spans y+1+i to y+7-i, so x+2 is 7 pixels tall and x+5 is one pixel at y+4.
			g.drawLine(x + 2 + i, y + 1 + i, x + 2 + i, y + (size - 1) - i);
		}
	}

	// Draw a left-pointing triangle icon (◀)
	public void drawLeftArrow(int x, int y, Graphics g) {
		int size = 8;
		drawButton(x, y, size, size, 0xFFFF00, 0xFF3F00, g);
		g.setColor(0x000000);
		// Draw vertical lines to form a left-pointing triangle
		for (int i = 0; i < 4; ++i) {
			// The order is reversed here: x+2 is the one-pixel tip at y+4, and x+5 spans y+1 to
			// y+7.
			g.drawLine(x + 2 + i, y + 1 + (3 - i), x + 2 + i, y + (size - 1) - (3 - i));
		}
	}

	// Draw a rectangle with fill and border color
	public void drawButton(int x, int y, int width, int height, int fillColor, int borderColor, Graphics g) {
		// drawRect covers width+1 by height+1 pixels, so an 8-size button covers 9 by 9; icons are
		// placed at screenWidth-9 and screenHeight-9 so that they end on the last pixel.
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Shows the six characters three at a time. Cursor 0..2 uses the first page with a down arrow;
	 * 3..5 uses the second page with an up arrow and the highlight shifted by 3. Entries whose
	 * flag is not 1 show question marks instead of names[i].
	 */
	public void drawPlayerList(final String[] names, final Graphics g) {
		String[] temp1 = new String[]{"薛宝钗", "林黛玉", "妙玉"};
		String[] temp2 = new String[]{"王熙凤", "史湘云", "贾元春"};

		if (cursor < 3) {
			for (int i = 0; i < 3; i++) {
				if (unlockFlags[i] == 1) {
					temp1[i] = names[i];
				} else {
					temp1[i] = "？？？？";
				}
			}
			this.drawMenu(temp1, cursor, g);
			this.drawDownArrow(screenWidth / 2 - 4, screenHeight - 9, g);
		} else {
			for (int i = 3; i < 6; i++) {
				if (unlockFlags[i] == 1) {
					temp2[i - 3] = names[i];
				} else {
					temp2[i - 3] = "？？？？";
				}
			}
			this.drawMenu(temp2, cursor - 3, g);
			this.drawUpArrow(screenWidth / 2 - 4, 0, g);
		}
	}

	/**
	 * Synchronized with keyPressed, so a key cannot change state partway through a frame. Some
	 * screens also release titleImage or reset stage as they are drawn.
	 */
	public synchronized void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		final String[] strings = new String[]{"开      始", "风月宝鉴", "帮      助",
				"关      于"};
		final String[] strings2 = new String[]{"声音开启", "声音关闭"};
		switch (state) {

			case stateIntro: {
				if (intro1Image == null) {
					intro1Image = loadImage("/01.png");
				}
				if (intro2Image == null) {
					intro2Image = loadImage("/02.png");
				}
				if (intro3Image == null) {
					intro3Image = loadImage("/03.png");
				}
				// introTimer++ here is the intro's only clock; run reads it to end the intro.
				drawLoadingBar(48, introTimer++, 0, screenWidth, screenHeight, intro1Image, intro2Image, intro3Image, graphics);
				break;
			}

			case stateTitle: {
				resetScreen();
				drawTitle(graphics);
				break;
			}

			case stateGame: {

				prepareGame();
				// The title image is dropped once play starts; drawTitle loads it again if the
				// title is shown later.
				titleImage = null;
				clearBackground(graphics);
				game.paint(graphics);
				break;
			}

			case stateHelp: {
				drawHelp(graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateSound: {
				this.drawMenu(strings2, cursor, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateMainMenu: {
				titleImage = null;
				prepareMenu();
				this.drawMenu(strings, cursor, graphics);
				this.drawCheckIcon(0, screenHeight - 9, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateStory: {
				prepareMenu();
				drawStory(selectedIndex, graphics);
				this.drawCheckIcon(0, screenHeight - 9, graphics);
				break;
			}

			case stateMap: {
				drawRegion(cursor, graphics);
				this.drawCheckIcon(0, screenHeight - 9, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateCredits: {
				drawCredits(graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateBlink: {
				drawBlink(graphics);
				break;
			}

			case stateCharacterSelect: {
				resetScreen();
				final String[] strings3 = new String[]{"薛宝钗", "林黛玉", "妙玉",
						"王熙凤", "史湘云", "贾元春"};
				String[] temp1 = new String[6];
				for (int i = 0; i < strings3.length; i++) {
					// A flag of 0 shows question marks; this list uses five marks, while
					// drawPlayerList uses four.
					if (unlockFlags[i] == 0) {
						temp1[i] = "？？？？？";
					} else {
						temp1[i] = strings3[i];
					}
				}

				this.drawMenu(temp1, cursor, graphics);
				this.drawCheckIcon(0, screenHeight - 9, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				// stage is reset on every frame here as well as in run, so the info screen opens
				// at stage 1.
				stage = 1;
				break;
			}

			case stateCharacterInfo: {
				this.drawGirlScene(selectedIndex, stage, graphics);
				if (stage < 3) {
					this.drawRightArrow(screenWidth - 9, screenHeight / 2 - 4, graphics);
				}
				if (stage > 1) {
					this.drawLeftArrow(1, screenHeight / 2 - 4, graphics);
				}
				this.drawOutlinedText("按5键看点评", 0xFF, 0xFF9F00, screenWidth / 2, 2, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case statePoem: {
				drawCharIntro(selectedIndex, graphics);
				this.drawCrossIcon(screenWidth - 9, screenHeight - 9, graphics);
				break;
			}

			case stateDialog: {
				drawGirlScene(selectedIndex, stage, graphics);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Up (or '2') and Down (or '8') wrap around: with menuSize 4, Up from 0 gives 3 and Down from
	 * 3 gives 0. Other keys leave cursor unchanged.
	 */
	private void moveCursor(int keyCode) {
		if (keyCode == keyUp || keyCode == '2') {
			cursor = cursor == 0 ? menuSize - 1 : cursor - 1;
		} else if (keyCode == keyDown || keyCode == '8') {
			cursor = cursor == menuSize - 1 ? 0 : cursor + 1;
		}
	}

	/**
	 * Each return to the main menu goes through here, so state, cursor and menuSize change
	 * together.
	 */
	private void enterMenu() {
		state = stateMainMenu;
		cursor = 0;
		menuSize = 4;
	}

	/**
	 * Regions 0..2 share map0 and show a left arrow to the other half; 3..5 use map1 with a right
	 * arrow. The head marker goes to the region's position, such as (42, 45) for region 2. A name
	 * shows only for region 0 or when the previous character is unlocked, the same rule keyPressed
	 * uses to enter it.
	 */
	private void drawRegion(int i, Graphics g) {
		int pos[][] = new int[][]{
				{113, 117}, {81, 134}, {42, 45}, {118, 90}, {65, 129}, {34, 79}
		};
		String name[] = new String[]{"藕香榭", "紫菱洲", "荇叶渚", "浣葛山庄", "大观楼", "缀锦阁"};
		Image map = null;

		g.drawImage(frameImages[0], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(frameImages[1], 0, 24, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameImages[1], screenWidth, 24, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(frameImages[2], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		// Loads the maps here if loadMapImages has not set them.
		if (mapImages == null) {
			mapImages = new Image[2];
			for (int j = 0; j < mapImages.length; j++) {
				mapImages[j] = loadImage("/map" + j + ".png");
			}
		}
		if (i >= 0 && i < 3) {
			g.drawImage(mapImages[0], screenWidth / 2, 24, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(arrowImages[0], 0, screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		} else if (i >= 3 && i < 6) {
			g.drawImage(mapImages[1], screenWidth / 2, 24, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(arrowImages[1], screenWidth, screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
		}
		g.drawImage(headImage, pos[i][0], pos[i][1], Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFF200);
		String s = null;
		if (i == 0 || unlockFlags[i - 1] == 1) {
			s = name[i];
		} else {
			s = "？？？？？";
		}
		g.drawString(s, screenWidth / 2, screenHeight - 15, Graphics.HCENTER | Graphics.BOTTOM);

	}

	/**
	 * Marks the current character as won and saves the whole six-byte array as record 2; an index
	 * of 6 or more is ignored.
	 */
	public void unlockSelected() {
		if (selectedIndex < 6) {
			unlockFlags[selectedIndex] = 1;
			saveStore.writeRecord(unlockFlags, 2);
		}
	}

	/**
	 * Starts a run with 500 money, character 0 at stage 1, and four bonus flags cleared.
	 */
	private void resetGame() {
		game.opponent.money = 500;
		selectedIndex = 0;
		stage = 1;
		for (int i = 0; i < 4; ++i) {
			game.bonusFlags[i] = 0;
		}
	}

	/**
	 * Cursor 0 starts a new game on the map, 1 opens the character gallery, 2 opens help and 3 the
	 * credits; help records the main menu as its return screen.
	 */
	private void handleMenuSelect() {
		switch (cursor) {
			case 0: {
				resetGame();
				game.difficulty = 0;
				state = stateMap;
				menuSize = 6;
				cursor = 0;
				pendingIndex = -1;
				pendingSlot = 0;
				break;
			}
			case 1: {
				state = stateCharacterSelect;
				cursor = 0;
				menuSize = 6;
				break;
			}
			case 2: {
				returnState = state;
				state = stateHelp;
				helpPage = 0;
				break;
			}
			case 3: {
				state = stateCredits;
				break;
			}
		}
	}

	/**
	 * At most one branch runs per key, chosen by state. On the title screen, positive codes other
	 * than '5' are buffered while fewer than six are stored, so Select and Back, being negative,
	 * still reach the title branch.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (state == stateIdle && introTimer > 10) {
			state = stateTitle;
		}

		if (keyCode != keyFive && keyCode > 0 && state == stateTitle && keyBufferLength < 6) {
			keyBuffer[keyBufferLength] = keyCode;
			++keyBufferLength;
		} else if (state == stateTitle) {
			if (keyCode == keySelect) {
				enterMenu();
			} else if (keyCode == keyBack) {
				midlet.exitGame();
			}
		} else if (state == stateMainMenu) {

			if (keyCode == keySelect) {
				handleMenuSelect();
			} else if (keyCode == keyBack) {
				state = stateTitle;
			} else if (keyCode == keyUp || keyCode == keyDown) {
				moveCursor(keyCode);
			}

		} else if (state == stateMap) {

			if (keyCode == keySelect) {
				// Region 0 is always open; region n needs character n-1 unlocked.
				if (cursor == 0 || unlockFlags[cursor - 1] == 1) {
					titleImage = null;
					System.gc();
					selectedIndex = cursor;
					stage = 1;
					state = stateStory;
				}
			} else if (keyCode == keyBack) {
				enterMenu();
			} else if (keyCode == keyLeft) {
				// Left jumps from the first half (0..2) to region 3, and Right jumps from the
				// second half back to region 2; otherwise cursor stays.
				cursor = cursor < 3 ? 3 : cursor;
			} else if (keyCode == keyRight) {
				cursor = cursor > 2 ? 2 : cursor;
			} else if (keyCode == keyUp || keyCode == keyDown) {
				moveCursor(keyCode);
			}
		} else if (state == stateStory) {
			if (keyCode == keySelect) {
				state = stateGame;
				tickCounter = 0;
				// initialize the game state
				game.resetGame();
			}
		} else if (state == stateDialog) {

			// Any key advances the dialogue through stages 1 to 3, then to the next character at
			// stage 1; after character 5's stage 3, play returns to the title.
			if ((selectedIndex == 5) && (stage == 3)) {
				state = stateTitle;
				return;
			}
			if (stage == 3) {
				selectedIndex += 1;
				stage = 1;

			} else {
				stage += 1;
			}
		} else if (state == stateGame) {

			game.handleKey(keyCode);

		} else if (state == stateCharacterSelect) {

			if (keyCode == keyUp || keyCode == '2' || keyCode == keyDown || keyCode == '8') {
				moveCursor(keyCode);
			} else if (keyCode == keySelect) {
				// A locked character cannot be opened.
				if (unlockFlags[cursor] == 1) {
					state = stateCharacterInfo;
					selectedIndex = cursor;
					stage = 1;
				}
			} else if (keyCode == keyBack) {
				enterMenu();
			}
		} else if (state == stateCharacterInfo) {
			// '5' opens the poem screen. Left and Right keep stage between 1 and 3.
			if (keyCode == keyFive) {
				state = statePoem;
				closeTimer = 30;
			} else if (keyCode == keyRight) {
				if (stage < 3) {
					stage += 1;
				}
			} else if (keyCode == keyLeft) {
				if (stage > 1) {
					stage -= 1;
				}
			} else if (keyCode == keyBack) {
				state = stateCharacterSelect;
				cursor = 0;
				menuSize = 6;
			}
		} else if (state == statePoem) {
			if (keyCode == keyBack) {
				state = stateCharacterSelect;
				cursor = 0;
				menuSize = 6;
			}
		} else if (state == stateHelp) {
			if (keyCode == keyDown) {
				helpPage = helpPage == 3 ? 3 : helpPage + 1;
			} else if (keyCode == keyUp) {
				helpPage = helpPage == 0 ? 0 : helpPage - 1;
			} else if (keyCode == keyBack) {
				state = returnState;
			}
		} else if (state == stateCredits) {
			if (keyCode == keyBack) {
				enterMenu();
			}
		}
	}

	/**
	 * Keeps the screen that was visible so showNotify can restore it; run and paint have no case
	 * for the paused id.
	 */
	public void hideNotify() {
		stateBeforeHide = state;
		state = statePaused;
	}

	/**
	 * Restores only while still paused, so a state set while hidden is kept.
	 */
	public void showNotify() {
		if (state == statePaused) {
			state = stateBeforeHide;
		}
	}

}
