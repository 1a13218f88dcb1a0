/*
 * Drives the whole game as a MIDlet. The constructor builds the canvas, scoreboard, tile map and
 * ball, and starts a Timer that counts the level clock down once a second. run, executed on
 * mainThread, shows the title once and then repeats two loops: a menu loop and a level loop, each
 * paced at roughly 50 ms per frame. Every frame forces a synchronous repaint, and drawFrame then
 * draws according to screenState. Nearly all state lives in static fields shared by the game loop,
 * the paint code and the timer thread, and some transitions, such as starting the next level,
 * happen inside the drawing code.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 主逻辑类，游戏入口和游戏驱动程序
 */
public class MFMain extends MIDlet implements Runnable {
  /**
   * Makes sure the splash screen is created only on the first startApp, because the platform calls
   * startApp again after a pauseApp.
   */
  private boolean firstLaunch = true;
  /**
   * Set first thing in the constructor, so it refers to the most recently constructed MIDlet.
   */
  public static MFMain instance;
  /**
   * Records whether the MIDI player is currently started, so the sound toggle and the exit item
   * know whether to call playMusic or stopMusic.
   */
  private boolean musicOn;
  // 菜单选项
  public static final String menuItems[] = {
      "开始", "第", "积分榜", "设置", "帮助", "退出" };
  // 当前选中项
  public static int menuCursor;
  // 游戏状态
  public static int screenState;
  // 需要清屏标志
  public static boolean needsRedraw;
  // 退出对话框标志
  public static boolean inPauseMenu;
  // 当前声音设置状态
  public static int soundSetting;
  // 退出游戏选择项
  public static int quitChoice;
  // 帮助画面滚动偏移值
  public static int menuScrollOffset;
  // 游戏运行标志
  public static boolean running;
  /**
   * Set by pauseApp and cleared by startApp. While it is set, the countdown task skips its ticks
   * and drawFrame returns without drawing.
   */
  public static boolean paused;
  public static Random random;
  /**
   * Created in the constructor with this MIDlet as its Runnable and started by startGame, so run
   * executes on it. A Thread can be started only once.
   */
  public static Thread mainThread;
  public static boolean ready;
  // 过程间转换
  public static boolean transitioning;
  /**
   * Monospace fonts, fetched once in the constructor and reused by every draw method.
   */
  public static Font smallFont;
  public static Font largeFont;
  /**
   * Made the current displayable by run. repaint followed by serviceRepaints paints the frame
   * before the loop continues.
   */
  public static GameCanvas gameView;
  // 地图
  public static TileMap levelMap;
  /**
   * Receives the final score through insertScore each time the level loop ends.
   */
  public static HighScores scoreboard;
  /**
   * A single background thread that runs countdownTask. It is scheduled in the constructor and
   * fires from then on, including on menus, so the task itself has to check the game flags.
   */
  public static Timer timer;
  public static TimerTask countdownTask;
  // 计时标志
  public static boolean countdownActive;
  // 计时器相关
  public static int timeLeft;
  /**
   * These three digits mirror timeLeft as m:ss. The timer task steps them down one at a time
   * instead of recomputing them; for example, 330 seconds is held as 5, 3, 0.
   */
  public static int secondsOnes;
  public static int secondsTens;
  public static int minutes;
  // 清屏颜色
  public static int fadeRed;
  /**
   * Colour used by drawFrame when needsRedraw clears the screen. resetScreen sets it to black and
   * the title sequence sets it to white.
   */
  public static int fadeGreen;
  public static int fadeBlue;
  /**
   * Non-null only during the title sequence; run clears it afterwards so the image can be
   * collected.
   */
  public static Image titleImage = null;
  public static int startState;
  public static int startCount;
  // 以下为标题画面相关参数
  public static boolean titleFading;
  public static boolean showHint;
  /**
   * Pulses between 0 and 255 by titleStep on each drawTitle call while titleFading is set.
   */
  public static int titleBrightness;
  public static int titleStep;

  // 以下为各关红心初始位置（格坐标）
  public static final byte[] level0Data = { 22, 5, 22, 9, 20, 24, 24, 37, 30,
      37, 37, 35, 38, 20, 6, 33, 6, 36, 9, 29, 11, 15, 27, 28 };
  /**
   * Every level table has the same layout as level0Data: 12 (x, y) pairs in tile units, 24 bytes
   * in all, which loadHearts scales by 16 to pixels.
   */
  public static final byte[] level1Data = { 4, 6, 13, 13, 28, 1, 35, 1, 31, 24,
      14, 31, 17, 29, 16, 23, 1, 35, 6, 18, 33, 34, 6, 24 };
  public static final byte[] level2Data = { 6, 1, 17, 2, 15, 6, 33, 6, 34, 11,
      33, 14, 3, 11, 1, 33, 8, 32, 16, 15, 23, 24, 14, 24 };
  public static final byte[] level3Data = { 8, 20, 2, 2, 27, 2, 2, 37, 24, 18,
      22, 26, 24, 31, 34, 32, 34, 28, 34, 15, 33, 35, 18, 20 };
  public static final byte[] level4Data = { 6, 8, 33, 8, 6, 31, 33, 31, 1, 15,
      38, 15, 38, 25, 1, 25, 9, 4, 30, 4, 9, 35, 30, 35 };
  public static final byte[] level5Data = { 1, 1, 38, 1, 38, 38, 1, 38, 8, 8,
      13, 14, 26, 15, 32, 15, 26, 28, 32, 32, 6, 26, 15, 33 };
  // 以下为红心相关状态
  public static int heartX[];
  /**
   * Pixel coordinates of the 12 hearts, filled by loadHearts.
   */
  public static int heartY[];
  /**
   * Cleared when a heart is collected. Hearts that are not alive are skipped by drawing and
   * collision, and are greyed out on the minimap.
   */
  public static boolean heartAlive[];
  /**
   * Recomputed by drawHearts on every frame and read by collectCollidedHeart, so a heart can be
   * collected only if it was visible in the last drawn frame.
   */
  public static boolean heartOnScreen[];
  /**
   * Animation frame of each heart, cycling from 0 to 5. It also chooses which 16-pixel cell of
   * coinImage is shown.
   */
  public static int heartFrame[];
  // 玩家对象引用
  public static Ball ballInstance;
  // 游戏得分
  public static int score;
  // 剩余生命值
  public static int lives;
  // 收集到的红心数目
  public static int collected;
  // 当前页内的关卡序号
  public static int levelInPage;
  // 当前关卡
  public static int currentLevel;
  // 计时所用关卡
  public static int timerLevel;
  // 当前页
  public static int pageIndex;
  // 可选的最大开始关卡
  public static int maxLevel;
  // 选中的开始关卡
  public static int selectedLevel;
  public static int viewX;
  public static int viewY;
  // 地图滚动位置
  public static int scrollX;
  /**
   * Passed to levelMap.setScroll every logic frame and subtracted from heart positions in
   * drawHearts.
   */
  public static int scrollY;
  // 图形资源
  public static Image bgImage;
  public static Image bgImage2;
  public static Image bgImage3;
  /**
   * A strip of 8x10 digit glyphs. Each user clips an 8x10 box and shifts the strip left by digit*8
   * to show one digit.
   */
  public static Image digitImage;
  public static Image panImage;
  /**
   * A strip of 16-pixel heart animation cells, indexed by heartFrame.
   */
  public static Image coinImage;
  /**
   * An 80x80 mutable image. buildMinimap paints each tile of the 40x40 map as a 2x2 block on it.
   */
  public static Image minimapImage;
  // 关卡循环标志
  public static boolean levelRunning;
  // 结束消息开始显示的时间
  public static long waitTime;
  public static int spareT;
  // 地图最大滚动位置
  public static int maxScrollX;
  public static int maxScrollY;
  // 帧计数
  public static int frameCount;
  // 关卡结果
  public static int levelResult;
  // 需要重绘游戏面板
  public static boolean needsBackdrop;
  // 正在显示关卡介绍画面
  public static boolean introActive;
  /**
   * drawIntro compares this against 2000 ms to decide when the level begins.
   */
  public static long introStartTime;
  // 以下为各关人物初始位置参数
  public static final int playerStartX[] = { 320, 64, 24, 528, 320, 320 };
  // 以下为各关人物初始位置参数
  public static final int playerStartY[] = { 328, 32, 24, 96, 320, 336 };
  // 不同关卡提供给玩家的时间
  public static final int levelTimes[] = { 330, 270, 330, 300, 300, 330 };
  // 上下翻页箭头图片
  public Image cursorUp = GameUtil.loadImage("up.png");
  /**
   * Both arrow images are loaded by field initializers, which run before the constructor body.
   */
  public Image cursorDown = GameUtil.loadImage("down.png");
  // 已收集红心标记在暂停画面中的偏移
  public static int mapOffsetXValue = 48;
  /**
   * Vertical base of the minimap inside the pause dialog; draw calls add 30 to it.
   */
  public static int mapOffsetYValue = 88;
  /* 音频 */
  private Player musicPlayer;

  /**
   * 构造函数，初始化对象
   */
  public MFMain() {
    // Set before anything else in the constructor.
    instance = this;
    // 初始化
    resetScreen();
    // The resetScreen call above runs while gameView is still null, so it only resets the colour
    // and state and requests garbage collection.
    running = true;
    paused = false;
    startCount = 0;
    startState = 0;
    // 主循环Java线程
    mainThread = new Thread(this);
    // 构造游戏视图
    gameView = new GameCanvas(this);
    // 积分榜
    scoreboard = new HighScores(this);
    // 地图对象
    levelMap = new TileMap(this);
    // 球形对象
    ballInstance = new Ball(levelMap, this, gameView);
    // 计时暂不启动
    countdownActive = false;
    // 计时器参数
    countdownTask = new TimerTask() {
      // Runs on the Timer thread. It ticks only during an active countdown, and not while the
      // MIDlet is paused or the quit dialog is open.
      public void run() {
        if (!paused && countdownActive && !inPauseMenu) {
          timeLeft--;
          // The digits follow the decrement. For example, 300 (5:00) becomes 299: ones goes to -1
          // and wraps to 9, tens goes to -1 and wraps to 5, and minutes goes to 4, giving 4:59.
          if (timeLeft > 0) {
            // 递减秒个位数
            if (--secondsOnes < 0) {
              // 如果小于0 则递减秒十位数
              secondsOnes = 9;
              if (--secondsTens < 0) {
                // 秒十位数回绕
                secondsTens = 5;
                // 递减分钟
                if (--minutes < 0) {
                  // Minutes wrap to 9 only if they drop below zero.
                  minutes = 9;
                }
              }
            }
          }
        }
      }
    };
    // 构造计时器，计时器每秒滴嗒一次
    timer = new Timer();
    // Zero initial delay and a 1000 ms fixed rate, so the first check runs immediately and one
    // runs every second after that.
    timer.scheduleAtFixedRate(countdownTask, 0L, 1000L);
    // 字体
    smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // 初始化其他相关资源
    levelInPage = 0;
    pageIndex = 0;
    selectedLevel = 0;
  }

  protected void startApp() {
    // 从暂停中恢复时清除暂停标志
    paused = false;
    // Guarded so that resuming after pauseApp does not replace the current screen with a new
    // splash.
    if (firstLaunch) {
      firstLaunch = false;
      // The splash canvas becomes the current screen, and its run method executes on its own
      // thread.
      SplashCanvas splashCanvas = new SplashCanvas();
      Display.getDisplay(this).setCurrent(splashCanvas);
      Thread splashThread = new Thread(splashCanvas);
      splashThread.start();
    }
  }

  /**
   * 主循环
   */
  public void run() {
    // 将游戏视图设置为当前MIDP画布组件
    Display.getDisplay(this).setCurrent(gameView);
    // The title sequence and the resource loading run once per start of this thread, before the
    // outer menu/game loop.
    if (running) {
      GameUtil.settleMemory();
      titleFading = false;
      showHint = false;
      // 显示标题画面
      screenState = 6;
      fadeBlue = 255;
      fadeGreen = 255;
      fadeRed = 255;
      showHint = true;
      showHint = false;
      // 标志闪烁参数
      titleBrightness = 255;
      titleStep = 16;
      fadeBlue = 255;
      fadeGreen = 255;
      fadeRed = 255;
      titleImage = GameUtil.loadImage("tit.png");
      // Enables the brightness pulse in drawTitle.
      titleFading = true;
      
      // 显示标题画面1.5秒
      delayRepaint(1500L);
      // The theme tune is triggered after the 1.5 s title hold, and the screen is then blanked
      // through resetScreen.
      GameUtil.playTune(1, GameUtil.themeTune);
      resetScreen();
      titleImage = null;

      GameUtil.settleMemory();
      // 初始化红心数组
      heartX = new int[12];
      // 12 slots per array, matching the 12 coordinate pairs in each level table and the loop
      // bounds used everywhere.
      heartY = new int[12];
      heartAlive = new boolean[12];
      heartOnScreen = new boolean[12];
      heartFrame = new int[12];
      // Seeded from the clock.
      random = new Random(System.currentTimeMillis());
      // 加载背景和菜单图片
      bgImage = GameUtil.loadImage("fback.png");
      // All images are loaded once here and kept for the rest of the session.
      bgImage2 = GameUtil.loadImage("fback2.png");
      bgImage3 = GameUtil.loadImage("fback3.png");
      // 数字字符图片
      digitImage = GameUtil.loadImage("ignums.png");
      // 加载游戏画面标签
      panImage = GameUtil.loadImage("pan.png");
      // 加载金币图片
      coinImage = GameUtil.loadImage("coin.png");
      // 迷你地图
      minimapImage = Image.createImage(80, 80);
    }
    // 主循环
    while (running) {
      // Each pass of this loop is one menu session followed by one game.
      GameUtil.playTune(0, GameUtil.themeTune);
      // 初始化界面
      screenState = 1;
      // Every menu-related field is reset on each pass, so returning from a game always starts
      // with the first item selected.
      boolean menuActive = true;
      levelInPage = 0;
      pageIndex = 0;
      spareT = 0;
      // drawSettings reads this for highlighting, so the settings row always starts bright.
      soundSetting = 0;
      menuCursor = 0;
      quitChoice = 0;
      menuScrollOffset = 0;
      while (menuActive) {
        // Start time used to pace the frame at 50 ms, about 20 frames per second.
        long updateStartTime = System.currentTimeMillis();
        // While the cursor is on the level row, two key pairs step selectedLevel, wrapping between
        // 0 and maxLevel.
        if (menuCursor == 1) {
          if (consumeKeyPress(18, 4)) {
            selectedLevel--;
            if (selectedLevel < 0) {
              selectedLevel = maxLevel;
            }
          }
          if (consumeKeyPress(17, 6)) {
            selectedLevel++;
            if (selectedLevel > maxLevel) {
              selectedLevel = 0;
            }
          }
        }
        // Either confirm pair selects the current item. consumeKeyPress clears the flags it
        // reports, so one press acts once.
        if (consumeKeyPress(15, 15) || consumeKeyPress(16, 16)) {
          // 根据菜单选择执行对应操作
          switch (menuCursor) {
            // Both "start" and the level row leave the menu loop; the game then starts at
            // selectedLevel.
            case 0:
            case 1:
              menuActive = false;
              break;
            // Sub-screens are entered only from the main menu state. Pressing confirm while
            // already in one just requests a redraw.
            case 2:
              if (screenState == 1) {
                screenState = 3;
              }
              needsRedraw = true;
              break;
            case 3:
              if (screenState == 1) {
                screenState = 2;
              }
              needsRedraw = true;
              break;
            case 4:
              if (screenState == 1) {
                screenState = 4;
              }
              needsRedraw = true;
              break;
            // Exit stops both loops and the music. After the loop, running being false skips the
            // game and run ends the MIDlet.
            case 5:
              menuActive = false;
              running = false;
              if (musicOn)
                stopMusic();
              break;
          }
        }
        switch (screenState) {
          case 1:
            // Cursor navigation wraps across the six items, 0 to 5.
            if (consumeKeyPress(20, 2)) {
              menuCursor--;
              if (menuCursor < 0)
                menuCursor = 5;
            }
            if (consumeKeyPress(19, 8)) {
              menuCursor++;
              if (menuCursor > 5)
                menuCursor = 0;
            }
            break;
          case 2:
            if (consumeKeyPress(14, 14)) {
              screenState = 1;
              needsRedraw = true;
            }
            // 使用数字键切换声音
            if (consumeKeyPress(5, 5)) {
              if (GameUtil.soundVolume == 0) {
                GameUtil.soundVolume = 100;
                if (!musicOn)
                  playMusic();
              } else {
                GameUtil.soundVolume = 0;
                if (musicOn)
                  stopMusic();
              }
            }
            break;
          case 3:
            // 返回主菜单
            if (consumeKeyPress(14, 14)) {
              screenState = 1;
              needsRedraw = true;
            }
            break;
          case 4:
            if (consumeKeyPress(14, 14)) {
              screenState = 1;
              needsRedraw = true;
            }
            // Help paging uses the same line height and visible count as drawHelp, so pages line
            // up. For example, a font height of 15 gives itemHeight 16, and a screenHeight of 320
            // gives 300/16 = 18 lines per page.
            int itemHeight = smallFont.getHeight() + 1;
            int maxVisible = (GameUtil.screenHeight - 20) / itemHeight;
            int totalItems = GameUtil.infoStrings.length;
            if (maxVisible < totalItems) {
              // 滚动到上页
              if (consumeKeyPress(20, 2)) {
                // Moves up a page only when a full page lies above, so the offset never goes
                // negative.
                if (menuScrollOffset >= maxVisible)
                  menuScrollOffset -= maxVisible;
              }
              // 滚到下页
              if (consumeKeyPress(19, 8)) {
                // Moves down only while more lines remain beyond this page. With 30 lines and 18
                // per page, the offset can be 0 or 18.
                if (totalItems - menuScrollOffset > maxVisible)
                  menuScrollOffset += maxVisible;
              }
            }
            break;
        }
        // 适应当前帧率
        gameView.repaint();
        gameView.serviceRepaints();
        // Yields until 50 ms have passed since the frame began. A frame that already took longer
        // continues at once.
        while (System.currentTimeMillis() - updateStartTime < 50L) {
          // 减少CPU消耗
          Thread.yield();
        }
      }
      GameUtil.stopTune();
      // The exit item clears running, so the loop ends here without starting a game.
      if (!running) {
        break;
      }
      // 设置当前页面值
      pageIndex = selectedLevel / 6;
      // 设置当前关卡
      levelInPage = selectedLevel - pageIndex * 6;
      // selectedLevel has just been split into page and level; for example, 7 gives pageIndex 1
      // and levelInPage 1. Each page reuses the same six maps but raises the heart target to 10 +
      // pageIndex.
      score = 0;
      lives = 5;
      // startLevel sets introActive, so the first frames of the level show the intro screen.
      startLevel(levelInPage);
      // 进入游戏
      screenState = 0;
      // drawGame clears levelRunning three seconds after game over, while quitting from the pause
      // dialog leaves the loop through break instead.
      levelRunning = true;
      while (levelRunning) {
        long frameStartTime = System.currentTimeMillis();
        // frameCount drives the blinking player dot on the pause minimap.
        frameCount++;
        // 介绍画面和结束消息期间不处理游戏逻辑
        if (!introActive && !transitioning) {
          if (!inPauseMenu) {
            // 打开退出对话框
            if (consumeKeyPress(0, 15)) {
              inPauseMenu = true;
            }
            // Order matters: the ball moves, bounces off tiles, then hearts are tested at its new
            // position, and finally the map scroll follows.
            ballInstance.move();
            ballInstance.bounceOffTiles();
            collectCollidedHeart();
            // 更新地图滚动位置
            levelMap.setScroll(scrollX, scrollY);
          } else {
            // 放弃游戏
            if (consumeKeyPress(15, 15)) {
              levelResult = 2;
              break;
            }
            // 继续游戏
            if (consumeKeyPress(14, 14)) {
              needsBackdrop = true;
              inPauseMenu = false;
            }
          }
        }
        // Checked only while no result is pending, so each outcome triggers once. If more than one
        // condition holds in the same frame, the later check's levelResult and tune take effect.
        if (levelResult == 0) {
          // 玩家是否失败
          if (lives == 0) {
            transitioning = true;
            waitTime = System.currentTimeMillis();
            countdownActive = false;
            // 绘制失败画面
            levelResult = 1;
            GameUtil.playTune(0, GameUtil.gameOverTune);
          }
          // 玩家是否超时
          if (timeLeft == 0) {
            transitioning = true;
            waitTime = System.currentTimeMillis();
            countdownActive = false;
            // 绘制超时画面
            levelResult = 3;
            GameUtil.playTune(0, GameUtil.lifeLostTune);
          }
          // 玩家是否收集所有红心
          if (collected == 10 + pageIndex) {
            transitioning = true;
            waitTime = System.currentTimeMillis();
            countdownActive = false;
            // 绘制过关画面
            levelResult = 4;
            GameUtil.playTune(0, GameUtil.levelDoneTune);
          }
        }
        gameView.repaint();
        gameView.serviceRepaints();
        while (System.currentTimeMillis() - frameStartTime < 50L) {
          // 减小CPU消耗
          Thread.yield();
        }
      }
      // Blanks the screen before the score is offered to the scoreboard, whatever way the level
      // loop ended.
      resetScreen();
      // 处理得分结果
      scoreboard.insertScore(score);
    }
    // 结束应用
    destroyApp(true);
  }

  /**
   * 绘制当前帧
   *
   * @param g
   *            MIDP g对象
   */
  public void drawFrame(Graphics g) {
    // 如果游戏已经被暂停，则直接返回
    if (paused) {
      // Skipping every draw while paused leaves the canvas untouched until startApp resumes.
      return;
    }
    // 设置小字体
    g.setFont(smallFont);
    // 重置显示裁剪区域
    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    // 需要时用当前颜色清屏
    if (needsRedraw) {
      // needsRedraw is a one-shot flag: the full-screen fill happens once, then frames draw over
      // what is already there.
      needsRedraw = false;
      g.setColor(fadeRed, fadeGreen, fadeBlue);
      // 填充指定矩形区域
      g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }
    // 将绘制起点移动到当前边框
    g.translate(GameUtil.offsetX - g.getTranslateX(), GameUtil.offsetY
        - g.getTranslateY());
    // 根据游戏当前状态进行绘制
    switch (screenState) {
      // State 127, set by resetScreen, matches no case, so such a frame shows only the fill
      // colour.
      case 0:
        drawGame(g);
        break;
      case 1:
        drawLevelMenu(g);
        break;
      case 2:
        drawSettings(g);
        break;
      case 3:
        drawScores(g);
        break;
      case 4:
        drawHelp(g);
        break;
      case 5:
        HighScores.drawNameEntry(g);
        break;
      case 6:
        drawTitle(g);
        break;
    }
  }

  /**
   * 绘制标题画面
   */
  public void drawTitle(Graphics g) {
    // 将绘制偏移复位为原始状态
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    // Line pitch for the two hint rows, stacked upward from 320 pixels below the frame's top.
    int smallfontHeight = smallFont.getHeight() + 2;
    // 绘制标题图片
    if (titleImage != null) {
      // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
      g.drawImage(titleImage, GameUtil.halfWidth, GameUtil.halfHeight, 3);
    }
    // The brightness bounces: starting at 255 with step 16, it goes to 271, clamps to 255 and the
    // step becomes -16. Going down, it reaches -1, clamps to 0 and the step becomes +16 again.
    if (titleFading) {
      titleBrightness += titleStep;
      if (titleBrightness >= 256) {
        titleStep = -titleStep;
        titleBrightness = 255;
      } else if (titleBrightness < 0) {
        titleStep = -titleStep;
        titleBrightness = 0;
      }
      g.setColor(titleBrightness, titleBrightness, titleBrightness);
    }
    // 在画面底部绘制提示文字
    if (showHint) {
      // Anchor 17 is HCENTER|TOP.
      g.setColor(128, 128, 128);
      g.drawString("",
          GameUtil.halfWidth, GameUtil.offsetY + 320
              - smallfontHeight, 17);
      g.drawString(
          "", GameUtil.halfWidth,
          GameUtil.offsetY + 320 - smallfontHeight * 2, 17);
    }
  }

  /**
   * 绘制菜单
   */
  public void drawLevelMenu(Graphics g) {
    // The background is drawn in frame coordinates; the translation is then reset so the menu text
    // centres on the whole screen.
    drawMenuBackground(g);
    // 将绘制偏移复位为原始状态
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    // 使用大字体绘制菜单文字
    g.setFont(largeFont);
    // Rows are centred vertically. For example, a font height of 16 gives a pitch of 19, and six
    // rows are 114 pixels tall, so with halfHeight 160 the first row starts at 160 - 57 + 2 = 105.
    int largefontHeight = largeFont.getHeight() + 3;
    // 得到开始选项高度
    int y = GameUtil.halfHeight - (largefontHeight * 6 >> 1) + 2;
    // 绘制选项
    for (int i = 0; i < 6; i++) {
      if (menuCursor == i) {
        g.setColor(255, 255, 0);
      } else {
        g.setColor(0, 255, 0);
      }
      // The level row shows the one-based level number after its label.
      if (i == 1) {
        g.drawString(menuItems[i] + " "
            + (selectedLevel + 1) + " 关", GameUtil.halfWidth, y, 17);
      } else {
        g.drawString(menuItems[i], GameUtil.halfWidth, y, 17);
      }
      y += largefontHeight;
    }
  }

  /**
   * 绘制设置选项
   */
  public void drawSettings(Graphics g) {
    // drawMenuBackground leaves the translation at zero, so the text below is positioned in screen
    // coordinates.
    drawMenuBackground(g);
    // 在菜单中使用大字体绘制文字
    g.setFont(largeFont);
    // 得到当前字体高度值
    int largefontHeight = largeFont.getHeight();
    // 得到当前设置高度
    int y = GameUtil.halfHeight
        - (largefontHeight * 4 + 2 + 2 >> 1);
    // Vertical centring assumes four rows plus 4 pixels of spacing.
    g.setColor(255, 255, 255);
    g.drawString("设置", GameUtil.halfWidth, y, 17);
    // 16777215 is 0xFFFFFF, white.
    g.setColor(16777215);
    // Anchor 40 is BOTTOM|RIGHT, so the label sits in the bottom-right corner of a 240x320 area.
    g.drawString("返回", 240, 318, 40);
    y += largefontHeight + 2;
    int ca, cb;
    // ca is 0 when soundSetting is 0, which gives the brightest colours below.
    if (soundSetting == 0) {
      ca = 0;
      cb = 128;
    } else {
      ca = 128;
      cb = 0;
    }
    g.setColor(255 - ca, 255 - ca, 0);
    g.drawString("声音", GameUtil.halfWidth - 32, y, 20);
    // The on/off label follows GameUtil.soundVolume, not soundSetting.
    if (GameUtil.soundVolume != 0) {
      g.setColor(0, 255 - ca, 0);
      g.drawString("开", GameUtil.halfWidth + 32, y, 20);
    } else {
      g.setColor(255 - ca, 0, 0);
      g.drawString("关", GameUtil.halfWidth + 32, y, 20);
    }
  }

  /**
   * 绘制积分榜
   */
  public void drawScores(Graphics g) {
    // Same layout as the settings screen, but centred for seven rows.
    drawMenuBackground(g);
    g.setFont(largeFont);
    // 将绘制偏移复位为原始状态
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    // 在菜单中使用大字体绘制文字
    g.setFont(largeFont);
    // 得到当前字体高度值
    int largefontHeight = largeFont.getHeight();
    // 得到当前设置高度
    int y = GameUtil.halfHeight
        - (largefontHeight * 7 + 2 + 2 >> 1);
    g.setColor(255, 255, 255);
    g.drawString("积分榜", GameUtil.halfWidth, y, 17);
    g.setColor(16777215);
    g.drawString("返回", 240, 318, 40);
    y += largefontHeight + 2;
    // Columns: rank at x 48, name at 64, score at 120.
    int x = 40;
    // Shows five entries from the static HighScores arrays, so those arrays need at least five
    // elements.
    for (int i = 0; i < 5; i++) {
      g.setColor(255, 255, 0);
      g.drawString("" + (i + 1), x + 8, y, 20);
      g.drawString(HighScores.names[i].toString(), x + 24, y, 20);
      g.drawString(
          "" + HighScores.scores[i], x + 24 + 56, y, 20);
      y += largefontHeight;
    }
    y += 2;
    g.setColor(255, 64, 16);
    g.drawString(
        "",
        GameUtil.halfWidth, 320 - largefontHeight, 17);
  }

  /**
   * 绘制帮助信息
   *
   * @param g
   *            MIDP g对象
   */
  public void drawHelp(Graphics g) {
    // 填充黑色背景
    g.setColor(0, 0, 0);
    // The help screen clears itself each frame, because paging changes which lines are shown.
    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    // 设置菜单字体
    g.setFont(smallFont);
    // 将绘制起点移动到当前边框
    g.translate(GameUtil.offsetX - g.getTranslateX(), GameUtil.offsetY
        - g.getTranslateY());
    // 计算行高和起始位置
    int fh = smallFont.getHeight() + 1;
    // Centres 11 lines. For example, fh 14 gives 11*13+2 = 145, so y = (320-145)>>1 = 87.
    int y = (320 - ((11) * (fh - 1) + 2)) >> 1;
    g.setColor(255, 255, 0);
    // 初始化绘制信息数组
    int infoOffset = menuScrollOffset;
    int infoLen = GameUtil.infoStrings.length;
    // 绘制菜单中的每一项
    int menuLen = (GameUtil.screenHeight - 20) / fh;
    for (int i = 0; i < menuLen && infoOffset < infoLen; i++) {
      drawCenteredText(g, GameUtil.infoStrings[infoOffset], y);
      y += fh - 1;
      infoOffset++;
    }
    g.setColor(16777215);
    g.drawString("返回", 240, 318, 40);
    // 绘制上下光标
    if (menuScrollOffset == 0) {
      if (menuLen < infoLen)
        g.drawImage(cursorDown, 120, 310, 20);
    } else if (menuScrollOffset < infoLen - menuLen) {
      g.drawImage(cursorDown, 120, 310, 20);
      g.drawImage(cursorUp, 120, 310, 20);
    } else {
      g.drawImage(cursorUp, 120, 310, 20);
    }
  }

  /**
   * 绘制框架背景
   */
  public void drawMenuBackground(Graphics g) {
    // 将绘制起点移动到当前边框
    g.translate(GameUtil.offsetX - g.getTranslateX(), GameUtil.offsetY
        - g.getTranslateY());
    // Anchor 20 is TOP|LEFT. Callers rely on the translation being zero after this returns.
    g.drawImage(bgImage, 0, 0, 20);
    // 重置绘制起点
    g.translate(-g.getTranslateX(), -g.getTranslateY());
  }

  /**
   * 绘制帧并延时
   *
   * @param delay
   *            延时时长(毫秒)
   */
  public void delayRepaint(long delay) {
    // 记录当前时间值
    long delayStart = System.currentTimeMillis();
    // 应用绘制命令
    needsRedraw = true;
    // 重绘游戏视图
    gameView.repaint();
    // serviceRepaints blocks until the paint completes, so the frame is on screen before the wait
    // starts.
    gameView.serviceRepaints();
    // 等待指定时长
    while (System.currentTimeMillis() - delayStart < delay) {
      // The calling thread is blocked for the whole delay. A delay of 0 just forces a single
      // synchronous repaint.
      Thread.yield();
    }
  }

  /**
   * 获取前一按键动作
   *
   * @param keyCode1
   *            keyCode键
   * @param keyCode2
   *            keyCode键
   * @return 按键是否被按下
   */
  public boolean consumeKeyPress(int keyCode1, int keyCode2) {
    // 检查键是否被按下
    if (!GameCanvas.keyStates[keyCode1] && !GameCanvas.keyStates[keyCode2]) {
      // Nothing is cleared when neither code is down, so a press stays pending until a caller asks
      // for it.
      return false;
    }
    // 将按键转换为假
    GameCanvas.keyStates[keyCode1] = false;
    // Both flags are cleared, so a press registered under either code acts once.
    GameCanvas.keyStates[keyCode2] = false;
    return true;
  }

  /**
   * 重置游戏画布
   */
  public void resetScreen() {
    // 切换到空白状态
    screenState = 127;
    // 清屏
    needsRedraw = true;
    // 重置颜色
    fadeBlue = fadeGreen = fadeRed = 0;
    // 重绘游戏界面
    if (gameView != null) {
      // Skipped during construction, before the canvas exists.
      delayRepaint(0L);
    }
    // 积极建议JVM进行垃圾收集
    System.gc();
  }

  /**
   * 应用被暂停时设置暂停标志
   */
  public void pauseApp() {
    // Only flags the pause; the timer task and drawFrame read the flag.
    paused = true;
  }

  /**
   * 通知系统销毁应用
   */
  public void destroyApp(boolean unconditional) {
    // Ends the MIDlet without releasing the player or cancelling the timer here.
    notifyDestroyed();
  }

  /**
   * 开始关卡
   *
   * @param level
   *            当前关数
   */
  public void startLevel(int level) {
    // 重置关卡结果
    levelResult = 0;
    // 重置结束状态计时器
    waitTime = 0L;
    // The level number indexes the six-entry tables, so it must be 0 to 5.
    currentLevel = level;
    // Kept separately so the timeout handler in drawGame can reload this level's time limit.
    timerLevel = currentLevel;
    // 关卡开始
    introActive = true;
    // 准备计时
    countdownActive = false;
    timeLeft = levelTimes[currentLevel];
    // 初始化计时常量值
    minutes = timeLeft / 60;
    // The clock digits are derived from timeLeft. For example, 330 gives 5 minutes, 3 tens and 0
    // ones; 270 gives 4, 3, 0.
    secondsTens = (timeLeft - minutes * 60) / 10;
    secondsOnes = timeLeft - minutes * 60 - secondsTens * 10;

    // 加载地图
    levelMap.loadMap("bblevel" + (currentLevel + 1) + ".MAP");

    // The map file name is one-based: level 0 loads "bblevel1.MAP".
    levelMap.setScroll(0, 0);
    levelMap.setViewTiles(14, 16);
    levelMap.setViewOrigin(13, 18);

    // 初始化精灵
    ballInstance.reset(playerStartX[currentLevel], playerStartY[currentLevel]);
    // 根据指定关加载红心
    if (currentLevel == 0) {
      // Chooses this level's heart table. The table must be loaded before buildMinimap, which
      // plots the heart positions.
      loadHearts(level0Data);
    } else if (currentLevel == 1) {
      loadHearts(level1Data);
    } else if (currentLevel == 2) {
      loadHearts(level2Data);
    } else if (currentLevel == 3) {
      loadHearts(level3Data);
    } else if (currentLevel == 4) {
      loadHearts(level4Data);
    } else if (currentLevel == 5) {
      loadHearts(level5Data);
    }
    // 生成迷你地图
    buildMinimap();
    // 设置画面滚动位置
    ballInstance.updateCamera();
    // 收集到的心的数目
    collected = 0;
    // 关闭退出对话框
    inPauseMenu = false;
    // Clearing transitioning here lets logic run once the intro has finished.
    transitioning = false;
    // 清屏
    needsBackdrop = true;
    // Set last, so the two-second intro is timed from the end of loading.
    introStartTime = System.currentTimeMillis();
  }

  /**
   * 加载指定数组中的红心
   *
   * @param data
   *            红心位置
   */
  public void loadHearts(byte data[]) {
    // Always reads 12 pairs, so each table must hold at least 24 bytes. The starting animation
    // frame is staggered as i & 3.
    for (int i = 0; i < 12; i++) {
      // 设置红心可见状态
      heartAlive[i] = true;
      heartOnScreen[i] = false;
      // 初始化动画状态值
      heartFrame[i] = i & 3;
      // 设置红心位置
      heartX[i] = data[i * 2] * 16;
      // Tile units become pixels; for example, the first pair of level0Data, (22, 5), becomes
      // (352, 80).
      heartY[i] = data[i * 2 + 1] * 16;
    }
  }

  /**
   * 检查心收集
   *
   * @return 返回红心是否被搜集
   */
  public boolean collectCollidedHeart() {
    // Positions are shifted right by 16 to get whole pixels, then inset by 4, giving an 8x8 hit
    // box.
    int spriteX = (ballInstance.posX >> 16) + 4;
    int spriteY = (ballInstance.posY >> 16) + 4;
    for (int i = 11; i >= 0; i--) {
      // Hearts that are not visible or are already collected are skipped.
      if (!heartOnScreen[i] || !heartAlive[i])
        continue;
      int coinX = heartX[i] + 4;
      int coinY = heartY[i] + 4;
      // An inclusive overlap test of two 8x8 boxes. For example, a ball at pixel (100, 100) gives
      // 104. A heart at 96 gives 100. Then 104+8 >= 100 and 104 <= 108, so it is a hit.
      if (spriteY + 8 >= coinY && spriteY <= coinY + 8) {
        if (spriteX + 8 >= coinX && spriteX <= coinX + 8) {
          // 碰撞到了一个心
          collected++;
          score += 25;
          heartAlive[i] = false;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * 绘制红心
   *
   * @param g
   *            MIDP g对象
   */
  public void drawHearts(Graphics g) {
    // Hearts are placed relative to the frame offset. The play area has a 16-pixel border, so a
    // map pixel minus the scroll is shifted by 16.
    g
        .translate(GameUtil.offsetX - g.getTranslateX(),
            GameUtil.offsetY - g.getTranslateY());
    // 绘制所有的心
    for (int p = 11; p >= 0; p--) {
      // The clip is reset for each heart because clipRect only narrows the current clip.
      g.setClip(16, 16, GameUtil.screenWidth - 16 * 2,
          GameUtil.screenHeight - 16 * 2);
      // 检查当前心是否已经被搜集
      if (heartAlive[p]) {
        int animationFrame = heartFrame[p];
        int drawX = heartX[p] - scrollX + 16;
        int drawY = heartY[p] - scrollY + 16;
        // 检查该心是否可见
        heartOnScreen[p] = false;
        if ((drawX + 16) > 16 && drawX < GameUtil.screenWidth - 8
            && (drawY + 16) > 16 && drawY < GameUtil.screenHeight - 8) {

          // 心在屏幕内
          heartOnScreen[p] = true;
          // 定义该心的裁剪区域
          g.clipRect(drawX, drawY, 16, 16);
          // 绘制该心
          g.drawImage(coinImage, drawX - animationFrame * 16, drawY, 20);
        }
        // 准备绘制下一动画帧
        heartFrame[p]++;
        // Frames 0 to 5 advance on every draw of a live heart, whether or not it is visible.
        if (heartFrame[p] > 5) {
          heartFrame[p] = 0;
        }
      }
    }
    // 重置显示裁剪区域
    g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
  }

  /**
   * 生成迷你地图
   */
  public void buildMinimap() {
    // 获取迷你地图绘制对象
    Graphics g = minimapImage.getGraphics();
    // 创建主地图
    for (int y = 0; y < 80; y += 2) {
      // Each 2x2 block stands for one map tile, 40 tiles per row. For example, x=10 and y=6 read
      // tile 3*40+5 = 125.
      for (int x = 0; x < 80; x += 2) {
        // 获取当前方格
        int t = levelMap.tiles[(y >> 1) * 40 + (x >> 1)];
        // Each range of tile values gets its own colour; any other value is drawn grey.
        if (t == 1) {
          // 红色方格
          g.setColor(112, 0, 0);
        } else if (t >= 4 && t <= 14) {
          // 蓝色方格
          g.setColor(0, 0, 112);
        } else if (t >= 15 && t <= 18) {
          // 褐色方格
          g.setColor(64, 48, 48);
        } else if (t == 19) {
          // 蓝色方格
          g.setColor(0, 64, 100);
        } else {
          // 灰色方格
          g.setColor(112, 112, 112);
        }
        // 绘制方格
        g.fillRect(x, y, 2, 2);
      }
    }
    // 绘制所有红心位置
    g.setColor(255, 255, 0);
    // Shifting right by 3 turns 16-pixel tiles into the 2-pixel minimap scale. For example, 352
    // becomes 44, which is tile 22 * 2.
    for (int y = 0; y < 12; y++) {
      g.fillRect(heartX[y] >> 3, heartY[y] >> 3, 2, 2);
    }
  }

  /**
   * 在主屏幕中绘制游戏画面
   *
   * @param g
   *            MIDP g对象
   */
  public void drawGame(Graphics g) {
    // 检查是否需要绘制关卡介绍界面
    if (introActive) {
      // The intro screen replaces the whole game frame until it finishes.
      drawIntro(g);
      return;
    }
    // 需要时清除画布
    if (needsBackdrop) {
      // Runs only when needsBackdrop is set: after the intro, on resume, or at level start.
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }
    // 将绘制起点移动到当前边框
    g
        .translate(GameUtil.offsetX - g.getTranslateX(),
            GameUtil.offsetY - g.getTranslateY());
    // 需要时重绘游戏面板
    if (needsBackdrop) {
      // The panel image is redrawn only when requested; other frames draw just the changing parts
      // over it.
      needsBackdrop = false;
      g.drawImage(panImage, 0, 0, 20);
    }
    // 重置裁剪区域
    g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
    // 绘制剩余生命数
    g.setClip(240 - 16 - 8, 320 - 11, 8, 10);
    // Shows the lives digit in the clip at x 216. For example, 3 lives puts the strip at 192, so
    // glyph 3 falls under the clip.
    g.drawImage(digitImage, 240 - 16 - 8 - (lives << 3), 320
        - 11, 20);
    // 绘制搜集的数据
    if (collected > 9) {
      // 绘制字符1
      g.setClip(29 + 8, 2, 8, 10);
      // Two digits are shown from 10 up. Placing the strip at 29 puts glyph 1 (pixels 8 to 15)
      // under the clip at 37.
      g.drawImage(digitImage, 29 + 0, 2, 20);
      // 绘制字符2
      g.setClip(46, 2, 8, 10);
      // The ones digit of the count, from the strip placed relative to x 46.
      g.drawImage(digitImage, 46 - ((collected - 10) << 3), 2, 20);
    } else {
      g.setClip(29 + 8, 2, 8, 10);
      // A single digit. For example, 4 hearts puts the strip at 37-32 = 5.
      g.drawImage(digitImage, 29 + 8 - (collected << 3), 2, 20);
    }
    // 绘制剩余时间
    g.setClip(186, 2, 8, 10);
    // Clock digits as m:ss, drawn from the three counters the timer task maintains.
    g.drawImage(digitImage, 186 - (minutes << 3), 2, 20);
    g.setClip(202, 2, 8, 10);
    g.drawImage(digitImage, 202 - (secondsTens << 3), 2, 20);
    g.setClip(210, 2, 8, 10);
    g.drawImage(digitImage, 210 - (secondsOnes << 3), 2, 20);
    // 绘制当前得分
    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    // The score is drawn by drawNumber, which leaves the translation moved past the last digit.
    drawNumber(g, score, 55, 320 - 11);
    // 绘制地图
    levelMap.drawMap(g);
    // Hearts are drawn after the map and before the ball. This call also refreshes heartOnScreen
    // for the next collision test.
    drawHearts(g);
    // 绘制玩家
    ballInstance.draw(g);
    // 检查是否打开退出对话框
    if (inPauseMenu) {
      // The quit dialog is laid out over the current game frame, with the horizontal translation
      // removed.
      g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      g.translate(-g.getTranslateX(), GameUtil.offsetY
          - g.getTranslateY());
      // 获得字体高度和确定主消息框参数
      int fh = smallFont.getHeight();
      // The dialog width is the rendered width of a fixed 16-character string.
      int mboxWidth = smallFont.stringWidth("QQQQQQQQQQQQQQQQ");
      // 绘制消息框
      g.setColor(32, 96, 160);
      g.fillRoundRect(GameUtil.halfWidth - (mboxWidth >> 1), 18
          - (fh >> 1), mboxWidth, fh * 5, 8, 8);
      g.setColor(0, 0, 0);
      g.drawRoundRect(GameUtil.halfWidth - (mboxWidth >> 1), 18
          - (fh >> 1), mboxWidth, fh * 5, 8, 8);
      // 绘制文字
      g.setColor(255, 255, 0);
      g.drawString("退出?", GameUtil.halfWidth,
          18, 17);
      g.setColor(0, 128, 255);
      g.drawString("左软键: 是", GameUtil.halfWidth,
          20 + fh, 17);
      // quitChoice 为 1 时高亮显示 "否"
      if (quitChoice == 1)
        g.setColor(255, 255, 0);
      else
        g.setColor(0, 128, 255);
      g.drawString("右软键: 否", GameUtil.halfWidth,
          20 + fh * 2, 17);
      g.setColor(255, 255, 255);
      g.drawRect(GameUtil.halfWidth - 40 - 1, 80 + 30 + 7,
          80 + 1, 80 + 1);
      // The minimap is drawn centred, 80 pixels wide, below the dialog text.
      g.drawImage(minimapImage, GameUtil.halfWidth - 40, mapOffsetYValue + 30,
          20);
      // 隔帧闪烁显示玩家位置
      if ((frameCount & 1) == 1) {
        // Shifting right by 20 turns the fixed-point position into a tile, and shifting left by 1
        // turns it into minimap pixels. For example, pixel 320 is tile 20, which is minimap x 40.
        int shx = ballInstance.posX >> 20;
        int shy = ballInstance.posY >> 20;
        shx <<= 1;
        shy <<= 1;
        g.setColor(0, 255, 0);
        g.fillRect(GameUtil.halfWidth - 40 + shx, 68 + shy + 20
            + 30, 2, 2);
      }
      // 标记已收集的红心
      drawHeartDots(g);
    }
    // 绘制成功消息或者失败消息
    switch (levelResult) {
      // Game over: once 3 s have passed, levelRunning is cleared and run leaves the level loop
      // after this frame.
      case 1:
        // 失败消息,等待三秒钟
        if (System.currentTimeMillis() - waitTime > 3000L) {
          // 重置绘图状态
          levelResult = 0;
          levelRunning = false;
        }
        g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        g.translate(-g.getTranslateX(), GameUtil.offsetY
            - g.getTranslateY());
        int msgH = smallFont.getHeight() + 6;
        int msgW = smallFont.stringWidth("QQQQQQQQQQQ");
        g.setColor(32, 96, 160);
        g.fillRoundRect(GameUtil.halfWidth - (msgW >> 1),
            56 - (msgH >> 1) - 3, msgW, msgH * 2, 8, 8);
        g.setColor(0, 0, 0);
        g.drawRoundRect(GameUtil.halfWidth - (msgW >> 1),
            56 - (msgH >> 1) - 3, msgW, msgH * 2, 8, 8);
        g.setColor(255, 64, 32);
        g.drawString("游戏结束", GameUtil.halfWidth, 56,
            17);
        break;
      // Timeout: after 3 s the player loses a life, the ball and clock reset to this level's
      // start, and play resumes. If that was the last life, run sees lives == 0 on the next frame.
      case 3:
        // 超时消息,等待三秒钟
        if (System.currentTimeMillis() - waitTime > 3000L) {
          // 重置绘图状态
          levelResult = 0;
          lives--;
          ballInstance.reset(playerStartX[currentLevel],
              playerStartY[currentLevel]);
          // 初始化计时器
          timeLeft = levelTimes[timerLevel];
          minutes = timeLeft / 60;
          secondsTens = (timeLeft - minutes * 60) / 10;
          secondsOnes = timeLeft - minutes * 60
              - secondsTens * 10;
          // 继续游戏
          transitioning = false;
          countdownActive = true;
        }
        g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        g.translate(-g.getTranslateX(), GameUtil.offsetY
            - g.getTranslateY());
        int timeMsgH = smallFont.getHeight() + 6;
        int timeMsgW = smallFont.stringWidth("QQQQQQQQQQQQQQ");
        g.setColor(32, 96, 160);
        g.fillRoundRect(GameUtil.halfWidth - (timeMsgW >> 1),
            56 - (timeMsgH >> 1) - 3, timeMsgW, timeMsgH * 3, 8, 8);
        g.setColor(0, 0, 0);
        g.drawRoundRect(GameUtil.halfWidth - (timeMsgW >> 1),
            56 - (timeMsgH >> 1) - 3, timeMsgW, timeMsgH * 3, 8, 8);
        g.setColor(255, 200, 0);
        g.drawString("你已经用完", GameUtil.halfWidth,
            56, 17);
        g.drawString("时间!", GameUtil.halfWidth,
            56 + timeMsgH, 17);
        break;
      // Level cleared: after 3 s, timeLeft*2 is added to the score (for example, 120 s left gives
      // +240). The level advances, and pages wrap from 0 to 2.
      case 4:
        // 过关信息,等待三秒钟
        if (System.currentTimeMillis() - waitTime > 3000L) {
          // 重置绘图状态
          levelResult = 0;
          // 增加分数
          score += timeLeft * 2;
          // 开始另一关
          levelInPage++;
          if (levelInPage >= 6) {
            levelInPage = 0;
            pageIndex++;
            if (pageIndex >= 3)
              pageIndex = 0;
          }
          // The next level is started from inside the paint code, so its intro is shown on the
          // following frame.
          startLevel(levelInPage);
        }
        g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
        g.translate(-g.getTranslateX(), GameUtil.offsetY
            - g.getTranslateY());
        int winMsgH = smallFont.getHeight() + 6;
        int winMsgW = smallFont.stringWidth("QQQQQQQQQQQQ");
        g.setColor(32, 96, 160);
        g.fillRoundRect(GameUtil.halfWidth - (winMsgW >> 1),
            56 - (winMsgH >> 1) - 3, winMsgW, winMsgH * 2, 8, 8);
        g.setColor(0, 0, 0);
        g.drawRoundRect(GameUtil.halfWidth - (winMsgW >> 1),
            56 - (winMsgH >> 1) - 3, winMsgW, winMsgH * 2, 8, 8);
        g.setColor(255, 200, 0);
        g.drawString("棒极了!", GameUtil.halfWidth,
            56, 17);
        break;
    }
  }

  /**
   * 在迷你地图上标记已收集的红心
   *
   * @param g
   *            MIDP Graphics对象
   */
  private void drawHeartDots(Graphics g) {
    // Greys out the yellow heart dots of collected hearts, using the same scaling and offsets as
    // the minimap drawn above.
    for (int i = 0; i < 12; i++) {
      // 检查心是否已经被搜集
      if (!heartAlive[i]) {
        // 获取心位置点
        int tx = heartX[i];
        int ty = heartY[i];
        // 换算到迷你地图比例
        int ex = tx >> 3;
        int ey = ty >> 3;
        // 加上迷你地图偏移
        ex += GameUtil.halfWidth - 40;
        ey += mapOffsetYValue + 30;
        // 用灰色覆盖该心
        g.setColor(112, 112, 112);
        g.fillRect(ex, ey, 2, 2);
      }
    }
  }

  /**
   * 绘制关卡介绍画面
   *
   * @param g
   *            MIDP g
   */
  public void drawIntro(Graphics g) {
    // Draws the intro in frame coordinates, over a full-screen fill.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setColor(48, 48, 80);
    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    // 重置裁剪区域
    g.setClip(GameUtil.offsetX, GameUtil.offsetY, 240, 320);
    g.translate(-g.getTranslateX(), GameUtil.offsetY
        - g.getTranslateY());
    // Line pitch of the font height plus 24 pixels.
    int largeFontHeight = largeFont.getHeight() + 24;
    g.setColor(255, 80, 50);
    // 绘制关卡标志
    g.drawString("第"
        + (pageIndex * 6 + levelInPage + 1) + "关", GameUtil.halfWidth,
        24, 17);
    // The heart target shown here matches the win check in run.
    g.setColor(255, 255, 0);
    g.drawString("在限定时间内", GameUtil.halfWidth, 24
        + largeFontHeight, 17);
    // The shown level number is pageIndex*6 + levelInPage + 1.
    g.drawString("收集" + (10 + pageIndex)
        + "个红心", GameUtil.halfWidth, 24 + largeFontHeight * 2, 17);
    // 两秒后开始关卡
    if (System.currentTimeMillis() - introStartTime > 2000L) {
      // After 2 s the intro ends: the next frame draws a fresh backdrop, and the countdown starts
      // ticking.
      needsRedraw = true;
      needsBackdrop = true;
      introActive = false;
      countdownActive = true;
    }
    // 重置绘制偏移值
    g
        .translate(GameUtil.offsetX - g.getTranslateX(),
            GameUtil.offsetY - g.getTranslateY());
  }

  /**
   * 输出数字
   *
   * @param g
   *            MIDP g对象
   * @param value
   *            欲输出的值
   * @param x
   *            开始绘制的位置
   * @param y
   *            开始绘制的位置
   */
  public void drawNumber(Graphics g, int value, int x, int y) {
    // 将绘制起点移动到当前边框
    g
        .translate(GameUtil.offsetX - g.getTranslateX(),
            GameUtil.offsetY - g.getTranslateY());
    // 获取字符串表示
    String saux = Integer.toString(value, 10);
    // One 8-pixel glyph per decimal digit.
    int len = saux.length();
    // 将图形相关参数移动到打印位置
    g.translate(x, y);
    // 输出数字
    for (int p = 0; p < len; p++) {
      g.setClip(0, 0, 8, 10);
      // A character minus '0', times 8, selects the glyph. For example, 250 shifts the strip by
      // 16, then 40, then 0.
      int dx = saux.charAt(p) - 48 << 3;
      g.drawImage(digitImage, -dx, 0, 20);
      // 准备输出下一个数字
      g.translate(8, 0);
    }
    // 重置显示裁剪区域
    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
  }

  /**
   * 开始游戏
   */
  public void startGame() {
    // 启动主线程
    mainThread.start();
    // Starts the game thread and the music together.
    playMusic();
    // Also set inside playMusic once the player has been created.
    musicOn = true;
  }

  /**
   * 绘制文字
   *
   * @param g
   *            MIDP g对象
   * @param text
   *            文字
   * @param posY
   *            垂直位置
   */
  public void drawCenteredText(Graphics g, String text, int posY) {
    // 设置菜单字体
    g.setFont(smallFont);
    // 绘制居中值
    int posX = (GameUtil.screenWidth - smallFont.stringWidth(text)) / 2;
    // 绘制
    g.drawString(text, posX, posY, 20);
  }

  /**
   * The player is created once from the resource and then reused for later starts.
   */
  private void playMusic() {
    try {
      if (musicPlayer == null) {
        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/yinyue.mid"), "audio/midi");
        musicPlayer.realize();
        // A loop count of -1 makes the MIDI loop indefinitely.
        musicPlayer.setLoopCount(-1);
      }
      // musicOn is set before start. Creation or start failures are only printed.
      musicOn = true;
      musicPlayer.start();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * The player is kept after stopping, so a later playMusic restarts the same player.
   */
  private void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    musicOn = false;
  }
}
