/*
 * Runs the game's full-screen canvas and its frame loop. The constructor builds the screen
 * objects, selects the title screen and starts a thread whose run method ticks the current screen,
 * repaints and steps any running key script. Keys and touches go through handleKey, which either
 * closes an open popup or message box or hands the key code to every screen, while switchScreen
 * picks which Widget paint and run use. Data tables and saved records are loaded by loadAllData
 * and runLoadStep and written back by saveState. Much of the state is shared with the other
 * screens through public and static fields.
 */
package main;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.BitmapFont;
import unnamed.Creature;
import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.ImageDraw;
import unnamed.Launcher;
import unnamed.Listener;
import unnamed.MapCodec;
import unnamed.MapScreen;
import unnamed.ParticleBurst;
import unnamed.RecommendScreen;
import unnamed.ScreenPanel;
import unnamed.TitleScreen;
import unnamed.Transition;
import unnamed.Widget;
import unnamed.ShopScreen;

public final class GameScreen extends FullCanvas
implements Runnable, Listener {

    /**
     * Written on each run pass as frameEnd minus frameStart and used to sleep the rest of a 60 ms
     * frame; setFrameTime can overwrite it, but the next pass replaces it.
     */
    private static long frameElapsed; // 上一帧耗时

    /**
     * frameStart and frameEnd bracket one run pass, from just before the screen tick to just after
     * serviceRepaints returns.
     */
    private long frameEnd;

    private long frameStart;

    /**
     * Set first by handleKey, then read by isConfirmKey and moveSelection; -128 stands for no key
     * held and is written on every release and on every screen switch.
     */
    private int lastKey; // 最近一次按键

    private Graphics graphics; // 绘制图层

    /**
     * Only switchScreen assigns it. run and paint call tick and draw on it without a null check,
     * so the constructor selects screen 100 before the thread starts.
     */
    private Widget currentScreen; // 当前游戏场景

    /**
     * Created on the first switch to screen 100 and reused on every later switch.
     */
    private TitleScreen titleScreen;

    public RecommendScreen titleMenu;

    public ImageDraw hub;

    public BattleCanvas battleView;

    public ShopScreen mall;

    public ScreenPanel townView;

    public MapScreen mapScreen;

    private ParticleBurst particles;

    public Transition transition;

    public MIDlet midlet;

    /**
     * hideNotify compares it with 105, handleKey with 103 and saveState with 103 and 30.
     */
    public int screenId; // 场景编号

    /**
     * Passed to each screen's setup by switchScreen, and overwritten by applyState with the state
     * code. pointerPressed only tries touch group 1 when it is -10, and drawMenu shows market
     * items when it is 22.
     */
    public byte screen; // 发送给场景的消息码

    /**
     * Reset to 0 by applyState(-15) and by resetState.
     */
    public byte phase = 0;

    public byte previousScreen;

    public byte mode = 0;

    /**
     * Cleared by startGame; setMenuItems reads it to start the title menu on column 1 instead of
     * 0.
     */
    public boolean noSave;

    /**
     * Filled by setMenuItems with seven entries. moveSelection wraps menuSel over its length and
     * drawMenu(x, y, h) sizes every box from its longest entry.
     */
    public static String[] menuItems;

    /**
     * setMenuItems reads indexes 0 through 5, so it needs at least six entries before that call.
     */
    public String[] menuLabels;

    /**
     * Set by hideNotify and cleared only by key 0 in keyPressed. While set, run skips the screen
     * tick and music, and paint draws only the pause screen.
     */
    private boolean paused; // 游戏是否暂停

    /**
     * -1 means no pending music restart. When the game resumes, run calls playMusic, which starts
     * the current music track again, once more than 5000 ms have passed since this timestamp.
     */
    private long pauseStart = -1; // 暂停或恢复的时间

    public short listHeight;

    /**
     * gridX, gridY, cellWidth and cellHeight lay out the icon grid in drawMenu(cursor, page,
     * length, showCursor): cell n sits at column n % GameUtil.cols and row n / GameUtil.cols.
     */
    public short gridX;

    public short gridY;

    public short cellWidth;

    public short cellHeight;

    public int originX, originY;

    public short pageIndex;

    /**
     * showTip sets it to 1, and handleKey sets it to 0 once the last page is confirmed. While it
     * is above 0, paint draws the message box and handleKey uses keys only to page it.
     */
    private byte messageActive; // 显示消息状态

    /**
     * 0 means no popup. showText starts it at 3 and paint adds 1 each frame until textDelay, or 19
     * for the bottom dialog, then sets it back to 0. With textDelay 36 a popup lasts 33 frames.
     */
    public byte textTimer; // 文本显示计时

    private String centerText; // 文本内容放到正中间

    /**
     * The frame count at which paint closes a textLine or centerText popup. Script opcode 1
     * doubles it for its own text and sets it to 25 once that text has closed.
     */
    private byte textDelay = 36; // 文本显示持续时间

    /**
     * Left edge of the scrolling hint in setHint; it moves 3 pixels left per call and jumps back
     * to 108.
     */
    private int textX; // 文本X坐标位置
    /**
     * -1 means the width must be measured again. handleKey resets it on every key, so setHint
     * measures its next string afresh.
     */
    private short textWidth = -1; // 文本宽度

    /**
     * Filled by loadAllData from data block 11.
     */
    public byte[][] saveData;
    public String[] cityNames;
    public static String[] monsterNames;

    /**
     * setProgress and ensureProgress only raise it, then repaint at once. runLoadStep raises it
     * through 10, 20, 30, 40, 80, 90 and 100.
     */
    public short progress = 9; // 0 - 100
    /**
     * addGold changes it by a signed amount with no bound check, and hasGold compares against it.
     */
    public int money = 0; // 玩家金钱

    public int spirit = 10000;
    public int scrollPos;

    public int maxScroll;

    /**
     * Holds what music.play or music.stop last returned; run passes it to music.tick each unpaused
     * frame.
     */
    private boolean musicPlaying;

    public boolean soundOn;

    public Overlay music;

    public String confirmText;

    // 显示游戏提示文本标签
    public static StringBuffer[] tipLines; // (自动换行)
    
    /**
     * -1 means nothing selected. moveSelection wraps it within menuItems, and drawMenu(x, y, h)
     * highlights the matching box.
     */
    public byte menuSel = -1;

    /**
     * Index 0 is drawn by drawYes and index 1 by drawNo, so loadButtonImages has to run before
     * either.
     */
    private Image[] buttonImages;

    /**
     * startGame sets it to 2 before it switches to the hub.
     */
    public byte mapState;

    public byte returnScreen;

    /**
     * Last target handed to drawCursor; a change of target spawns a particle burst there.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Drawn cursor position, -1 until drawCursor first runs, then moved half the remaining gap per
     * call.
     */
    private int smoothX = -1;
    private int smoothY = -1;

    /**
     * Guard in refresh so a repaint is not started again while one is being serviced.
     */
    private boolean busy;

    /**
     * showText makes at most one of textLine, sayText and centerText non-null, and paint checks
     * sayText, then textLine, then centerText.
     */
    private String textLine;

    private String sayText;

    /**
     * Growth step of the textLine popup. showText sets it to 3; paint draws half size at 3,
     * three-quarter size at 4, and full size with text from 5, adding 1 per frame until then.
     */
    private byte textStep;

    /**
     * Set to 1 by showText kind 3. paint then puts textTimer back to 3 every frame, so that popup
     * stays open until a confirm key in handleKey clears both.
     */
    private byte textFlag = 0;

    // [分组][按钮索引][x, y, x2, y2, keyCode]
    private short[][][] hitBoxes = {
        {{0, 182, 25, 208, -6}, {151, 182, 176, 208, -7}},
        {{0, 0, 176, 208, 48}},
        {{0, 0, 176, 208, 53}},
        {{25, 178, 72, 208, 49}, {72, 178, 119, 208, 51}, {119, 178, 166, 208, 48}, {166, 178, 213, 208, 57},
        	{0, 148, 25, 178, 53}},
        {{20, 164, 70, 194, 49}, {70, 164, 120, 194, 50}, {120, 164, 170, 194, 51}, {170, 164, 220, 194, 52},
        	{20, 194, 70, 224, 53}, {70, 194, 120, 224, 54}, {120, 194, 170, 224, 55}, {170, 194, 220, 224, 56},
        	{20, 224, 70, 254, 57}, {70, 224, 120, 254, 48}, {120, 224, 220, 254, 42}},
        {{200, 280, 176, 208, -6}},
        {{41, 273, 93, 305, -6}, {96, 273, 148, 305, -7}},
        {{139, 171, 176, 208, -7}},
        {{35, 254, 94, 318, -3}, {164, 276, 220, 318, -4}, {95, 273, 147, 306, -6}},
        {{68, 188, 86, 206, -3}, {90, 188, 108, 206, -4}}
    };

    private int pointerX = -1;
    private int pointerY = -1;
    private int lastKeyCode = 0;

    /**
     * drawFrame draws three nested rectangles in borderColorsA through a clip that leaves out 8
     * pixels at the left and right, then in borderColorsB with 8 pixels left out at the top and
     * bottom. The corners are left for the corner image.
     */
    private static int[] borderColorsA = {0x9F6445, 0xFFEA64, 0xA05409};
    private static int[] borderColorsB = {0x9F6445, 0xFFEA64, 0xA05409};

    /**
     * Loaded on the first drawFrame(x, y, w, h) call and kept.
     */
    private Image cornerImage = null;
    
    /**
     * -1 means no script. While it is 0 or more, keyPressed drops user keys and run executes
     * scriptData[scriptId]. advanceScript sets it to -2 at the end, which also stops execution.
     */
    public byte scriptId = -1;
    // 剧情数据和位置
    private byte scriptPos;
    /**
     * Passes run counts down before a script's first command. It starts at 15 and advanceScript
     * sets it to 15 again when a script ends; startScript leaves it as it is.
     */
    private byte scriptWait = 15;
    /**
     * For opcode 1, 0 means the text has not been shown yet. For opcode 2, it counts passes
     * waited. advanceScript resets it for each command.
     */
    private short scriptCounter;


    /**
     * Builds every screen, then selects title screen 100 before the thread starts, because run
     * ticks currentScreen from its first pass.
     */
    public GameScreen(MIDlet midlet) {
        hub = new ImageDraw(this, 176, 208);
        battleView = new BattleCanvas(this, 176, 208);
        mall = new ShopScreen(this);
        townView = new ScreenPanel(this, 176, 208);
        mapScreen = new MapScreen(this, 176, 208);

        music = new Overlay();

        new Launcher();

        particles = new ParticleBurst();
        transition = new Transition();

        this.midlet = midlet;

        switchScreen(100, false, false);
        new Thread(this).start();
    }

    /**
     * 游戏屏幕切换
     * id: 场景编号
     * init: 是否初始化屏幕
     */
    public final void switchScreen(int id, boolean init, boolean animate) {
        // Screen ids are 100 title, 101 title menu (loading and options), 102 hub, 103 battle, 104
        // system menu and town shops, 105 SMS mall and 109 world map. Any other id leaves
        // currentScreen unchanged.
        screenId = id;
        // The old screen is released only when both init and animate are true. showOptions and
        // startGame pass true, true.
        if (currentScreen!=null && init && animate) {
            // Release is skipped when a screen is entered without animation or initialisation, so
            // the old screen keeps its resources.
            currentScreen.release();
        }
        switch (screenId) {
            case 100:
                if (titleScreen==null) {
                    titleScreen = new TitleScreen(this, new int[]{0xFF9000, 0}, 176, 208);
                }
                titleScreen.attach(this);
                currentScreen = titleScreen;
                break;
            case 101:
                if (titleMenu==null) {
                    titleMenu = new RecommendScreen(this, 176, 208);
                }
                currentScreen = titleMenu;
                if (init) {
                    titleMenu.setup(screen, animate);
                }
                break;
            case 102:
                if (hub==null) {
                    hub = new ImageDraw(this, 176, 208);
                }
                // The hub overrides screenId to 0x1E (30). saveState shows its "save
                // succeeded" text only for this id.
                screenId = 0x1E;
                // screen -11 means returning to an existing hub, which is resumed. Any
                // other value first starts the current music track again.
                if (screen==-11) {
                    hub.resume();
                } else {
                    playMusic(music.track);
                }
                screen = -10;
                if (init) {
                    hub.setup(screen, animate);
                }
                currentScreen = hub;
                break;
            case 103:
                currentScreen = battleView;
                if (init) {
                    battleView.setup(screen, animate);
                }
                break;
            case 104:
                currentScreen = townView;
                // Screens 104, 105 and 109 still call setup on battleView, not on the screen that was
                // just selected.
                if (init) {
                    battleView.setup(screen, animate);
                }
                break;
            case 105:
                currentScreen = mall;
                if (init) {
                    battleView.setup(screen, animate);
                }
                break;
            case 109:
                currentScreen = mapScreen;
                if (init) {
                    battleView.setup(screen, animate);
                }
                break;
        }
        // The selected screen is attached and its stale key is cleared. For an id with no case,
        // this applies to the screen that was already current.
        if (currentScreen!=null) {
            currentScreen.attach(this);
            currentScreen.lastKey = -128;
        }
        // Sends the no-key code -128 through handleKey. It reaches all screens only when no popup
        // or message box is open and battle input is not being held back.
        handleKey(-128);
    }

    /**
     * The Graphics object is handed to the static and per-screen fields first, because those
     * classes draw through their own reference rather than through a parameter.
     */
    protected final void paint(Graphics graphics) {
        GameUtil.graphics = graphics;
        GameUtil.directGraphics = DirectUtils.getDirectGraphics(graphics);
        ImageDraw.graphics = graphics;
        ImageDraw.directGraphics = GameUtil.directGraphics;
        this.graphics = graphics;
        battleView.graphics = graphics;
        mapScreen.screen = graphics;
        mall.screen = graphics;
        townView.graphics = graphics;
        // While paused, nothing else is drawn and no popup timers advance, since the return comes
        // before the popup code.
        if (paused) {
            graphics.setColor(0xFFDD87);
            graphics.fillRect(0, 0, 176, 208);
            BitmapFont.drawColoredString(graphics, "游戏暂停", 88, 104, 33, 0x231103, 0xFFFFC5);
            BitmapFont.drawColoredString(graphics, "按0键继续", 88, 109, 17, 0x231103, 0xFFFFC5);
            return;
        }
        // The current screen is drawn first, then particles, then popups, so popups always sit on
        // top.
        currentScreen.draw(graphics);
        particles.render(graphics);
        if (textTimer!=0) {
            if (textTimer!=0) {
            	// 底部对话框
                if (sayText!=null) {
                    // The bottom dialog ignores textDelay and closes at 19, so from 3 it stays 16
                    // frames. Its text is drawn from the first frame.
                    if (textTimer > 0) {
                        GameUtil.resetClip();
                        drawFrame(0, 184, 176, 24);
                        GameUtil.drawFont(GameUtil.popupX, 189, 10);
                        textTimer++;
                        if (textTimer >= 19) {
                            textTimer = 0;
                        }
                    }
                } 
                else if (textLine!=null) {
                    if (textTimer > 0) {
                        // Height is 16 pixels per wrapped line, with at least two lines, plus 4.
                        // Three lines give 52; textStep 3 shows 88 by 26 and textStep 4 shows 132
                        // by 39.
                        int h = (Math.max(2, GameUtil.popupLines.length) << 4) + 4;
                        int w = 176;
                        if (textStep < 4) {
                            w = 88;
                            h /= 2;
                        } else if (textStep < 5) {
                            w = 132;
                            h = h / 4 * 3;
                        }
                        // The y value works out to 92 minus half the height, so the box stays
                        // centred on y 92 while it grows: h 52 gives y 66.
                        drawFrame(88 - w / 2, 92 - h + (h >> 1), w, h);
                        if (textStep >= 5) {
                            GameUtil.drawFont(10, 92 - h / 2 + 3, 10);
                        } else {
                            textStep++;
                        }
                        textTimer++;
                        if (textTimer >= textDelay) {
                            textTimer = 0;
                            // A timed close maps hub menu index 17 to 16, the same as closing with
                            // a confirm key in handleKey.
                            if (hub.menuIndex==17) {
                                hub.menuIndex = 16;
                            }
                        }
                    }
                }
                // 屏幕正中间显示文字
                else if (centerText!=null) {
                    if (textTimer > 0) {
                        int h = 28;
                        // The width is the measured text width plus 8, but at least 96, and growth
                        // follows textTimer instead of textStep. For a text width of 120: 64 by 14
                        // at timer 3, 96 by 21 at 4, and 128 by 28 with text from 5.
                        int w = Math.max(GameUtil.lineWidth + 8, 96);
                        if (textTimer < 4) {
                            w /= 2;
                            h = 14;
                        } else if (textTimer < 5) {
                            w = w / 4 * 3;
                            h = 21;
                        }
                        // Centres the box on y 104 at every size: h 28 gives y 90.
                        int y = 104 - (h >> 1);
                        drawFrame(88 - w / 2, y, w, h);
                        if (textTimer >= 5) {
                            GameUtil.drawFont(GameUtil.popupX, y + 6, 10);
                        }
                        textTimer++;
                        if (textTimer >= textDelay) {
                            textTimer = 0;
                        }
                    }
                }
            }
            // A sticky kind-3 popup puts the timer back to 3 after each frame's increment, so it
            // never reaches textDelay.
            if (textFlag!=0) {
                textTimer = 3;
            }
        }
        // The message box is drawn last, over any open popup.
        if (messageActive > 0) {
            GameUtil.drawBox(false, 2, 43, 172, 45);
            GameUtil.drawFont(GameUtil.popupX, 46, GameUtil.messageLines);
        }
    }

    /**
     * Number keys 2, 8, 4 and 6 are turned into -1, -2, -3 and -4, so they act like the
     * directional codes the screens and moveSelection check. Key 0 is not remapped, so it can
     * still resume a pause.
     */
    protected final void keyPressed(int key) {
        if (key==KEY_NUM2) {
            key = -1;
        } else if (key==KEY_NUM4) {
            key = -3;
        } else if (key==KEY_NUM6) {
            key = -4;
        } else if (key==KEY_NUM8) {
            key = -2;
        }
        if (!paused) {
        	// 剧情中禁止操作
            if (scriptId >= 0) {
                // Script input goes straight to handleKey from run, so only user keys are dropped
                // here.
                return;
            }
            handleKey(key);
        } else if (key==KEY_NUM0) {
            // Resuming stamps pauseStart, so run starts the music again about 5 seconds later
            // instead of at once.
            paused = false;
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Any release broadcasts -128, so every screen sees a key only between press and release.
     */
    protected final void keyReleased(int key) {
        handleKey(-128);
    }

    /**
     * Loops forever. Each pass updates particles, ticks the screen unless paused, repaints
     * synchronously, pads the frame to 60 ms, and then runs at most one script step.
     */
    public final void run() {
        while (true) {
            try {
                // Particles keep updating while paused; only the screen tick and the music stop.
                particles.update();
                frameStart = System.currentTimeMillis();
                if (!paused) {
                    currentScreen.tick();
                    // The deferred music restart happens once, more than 5000 ms after a pause or
                    // resume timestamp.
                    if (pauseStart!=-1 && System.currentTimeMillis() - pauseStart > 5000) {
                        pauseStart = -1;
                        playMusic(music.track);
                    }
                    if (soundOn && music!=null) {
                        music.tick(musicPlaying);
                    }
                }
                // The shared frame counter goes back to 0 once it has passed 10000, so it stays
                // within a short.
                GameUtil.frameCounter = GameUtil.frameCounter > 10000 ? 0 : (short)(GameUtil.frameCounter + 1);
                repaint();
                serviceRepaints();
                frameEnd = System.currentTimeMillis();
                // Pads every pass to at least 60 ms: a pass that took 22 ms sleeps 38 more, and
                // one over 60 ms does not sleep.
                if ((frameElapsed = frameEnd - frameStart) < 60) {
                    Thread.sleep(60 - frameElapsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 剧情时，执行这里的逻辑
            // The script runs one command per loop pass. Commands are read as pairs [opcode,
            // argument], and scriptPos moves ahead by 2.
            if (scriptId >= 0) {
                // The script step sits outside the paused check, so scripts keep running while the
                // game is paused.
                if (scriptWait > 0) {
                    scriptWait--;
                    continue;
                }
                // Command n of the script starts at scriptPos 2n; the argument is the byte after
                // it.
                switch (scriptData[scriptId][scriptPos]) {
                	// Opcode 0 injects the argument through handleKey, skipping keyPressed, so
                	// script data holds key codes that have already been remapped, such as -2 for
                	// down.
                	case 0:
                		// 执行指定按键
                        handleKey(scriptData[scriptId][scriptPos + 1]);
                        advanceScript();
                        continue;
                    case 1:
                        // The first pass doubles textDelay and opens storyText[argument] as a
                        // textLine popup. Later passes wait until paint or a key closes it, then
                        // set textDelay to 25. From 36, the first story text lasts until timer 72,
                        // and the next one until 50.
                        if (scriptCounter==0) {
                            scriptCounter = 1;
                            textDelay <<= 1;
                            showText(storyText[scriptData[scriptId][scriptPos + 1]], 0);
                            continue;
                        }
                        if (textTimer==0) {
                            advanceScript();
                            textDelay = 25;
                        }
                        continue;
                    case 2:
                    	// 等待一段时间
                        scriptCounter++;
                        // Waits argument × 10 passes counted from 0, so an argument of 2 holds for
                        // 20 passes, about 1.2 seconds at 60 ms per pass.
                        if (scriptCounter >= scriptData[scriptId][scriptPos + 1] * 10) {
                            advanceScript();
                            continue;
                        }
                }
            }
        }
    }

    public final void hideNotify() {
        // Leaving the app pauses the game, except on screen 105. It drops the held key, records
        // the time for the deferred music restart, and stops the music.
        if (screenId!=105) {
            paused = true;
            keyReleased(0);
            pauseStart = System.currentTimeMillis();
            stopMusic();
        }
    }

    /**
     * The argument is not used. Passing init and animate as true releases the old screen and calls
     * titleMenu.setup with the current screen code.
     */
    public final void showOptions(int i) {
        switchScreen(101, true, true);
    }

    public final void handleKey(int key) {
        // Resetting the width on every key makes setHint measure its next text afresh.
        textWidth = -1;
        lastKey = key;
        // Key priority: a confirm key first closes an open text popup, then pages a message box.
        // On battle screen 103, input is swallowed while HP, or MP if unlocked, is below its maximum.
        // Otherwise the key is sent on to all screens.
        if (textTimer > 0 && isConfirmKey()) {
            // Closing a popup also clears the sticky flag and maps hub menu index 11 to 0 and 17
            // to 16.
            textTimer = 0;
            textFlag = 0;
            if (hub!=null) {
                if (hub.menuIndex==11) {
                    hub.menuIndex = 0;
                } else if (hub.menuIndex==17) {
                    hub.menuIndex = 16;
                }
            }
            // The key is consumed here, so a later isConfirmKey call in the same frame does not
            // act on it a second time.
            lastKey = -128;
        } else if (messageActive > 0) {
            if (isConfirmKey()) {
                // Pages two lines at a time. With 5 lines, listIndex moves 0 to 2 to 4, and at 4
                // the test 4 + 2 >= 5 closes the box.
                if (GameUtil.listIndex + 2 >= GameUtil.popupLines.length) {
                    messageActive = 0;
                    GameUtil.closePopup();
                    GameUtil.redraw = 1;
                } else {
                    GameUtil.listIndex += 2;
                }
            }
            lastKey = -128;
        } else if (screenId==103 && (battleView.hp < battleView.maxHp || GameData.sideStoryFlags[0]==1 && battleView.mp < battleView.maxMp)) {
            // The key is dropped without touching lastKey on any screen.
            return;
        } else {
            // The same code goes to the shared GameUtil field and to each screen that exists. The
            // mall takes it in pendingKey2.
            GameUtil.keyCode = key;
            if (currentScreen!=null) {
                currentScreen.lastKey = key;
            }
            if (mall!=null) {
                mall.pendingKey2 = key;
            }
            if (townView!=null) {
                townView.lastKey = key;
            }
            if (battleView!=null) {
                battleView.lastKey = key;
            }
        }
    }

    /**
     * Runs only while partyFlags or skillData is still null, so later calls keep the tables
     * already loaded. Each block is read with readBytes, and the codec is set to mode 2 before its
     * fields are read.
     */
    public final void loadAllData() {
        if (ScreenPanel.partyFlags==null || GameData.skillData==null) {
            byte[] bs = readBytes(4);
            MapCodec.get();
            MapCodec.mode = 2;
            // Every read passes offset 0, so the order of the calls within a block decides which
            // field each one returns; calls whose result is dropped still have their place in that
            // order.
            ScreenPanel.partyFlags = MapCodec.get().readShort(bs, 0);
            ScreenPanel.partyLists = MapCodec.get().readByte(bs, 0);
            MapCodec.get().readByte(bs, 0);
            ScreenPanel.partyIndexes = MapCodec.get().readShort(bs, 0);
            ScreenPanel.rewardRows = MapCodec.get().readInt(bs, 0);
            ScreenPanel.descriptions = MapCodec.get().readString(bs);
            ScreenPanel.partyTags = MapCodec.get().readByte(bs, 0);
            bs = readBytes(5);
            MapCodec.get();
            MapCodec.mode = 2;
            GameData.skillData = MapCodec.get().readByte(bs, 0);
            GameData.values = MapCodec.get().readArray(bs, 0);
            GameData.unitNames = MapCodec.get().readString(bs);
            GameData.manaCosts = MapCodec.get().readShort(bs, 0);
            GameData.textTemplates = MapCodec.get().readString(bs);
            GameData.monsterNames = MapCodec.get().readArray(bs, 0);
            GameData.monsterLevels = MapCodec.get().readByte(bs, 0);
            GameData.monsterAttrs = MapCodec.get().readByte(bs, 0);
            bs = readBytes(6);
            MapCodec.get();
            MapCodec.mode = 2;
            MapCodec.get().readShort(bs, 0);
            GameData.prices = MapCodec.get().readShort(bs, 0);
            MapCodec.get().readShort(bs, 0);
            GameData.itemTypes = MapCodec.get().readLists(bs, 0);
            GameData.equipTemplates = MapCodec.get().readArray(bs, 0);
            GameData.itemNames = MapCodec.get().readString(bs);
            GameData.itemDescs = MapCodec.get().readString(bs);
            townView.fusionHints = MapCodec.get().readString(bs);
            townView.hints = MapCodec.get().readString(bs);
            bs = readBytes(7);
            MapCodec.get();
            MapCodec.mode = 2;
            GameData.heroBases = MapCodec.get().readByte(bs, 0);
            MapCodec.get().readLists(bs, 0);
            GameData.heroNames = MapCodec.get().readShort(bs, 0);
            GameData.startingPets = MapCodec.get().readByte(bs, 0);
            bs = readBytes(8);
            MapCodec.get();
            MapCodec.mode = 2;
            GameData.menuTitles = MapCodec.get().readString(bs);
            GameData.menuLabels = MapCodec.get().readByteList(bs);
            GameData.shopTabs = MapCodec.get().readString(bs);
            GameData.journalTabs = MapCodec.get().readString(bs);
            bs = readBytes(9);
            MapCodec.get();
            MapCodec.mode = 2;
            MapCodec.get().readString(bs);
            GameData.elementNames = MapCodec.get().readString(bs);
            GameData.skillCount = MapCodec.get().readByte(bs, 0);
            bs = readBytes(10);
            MapCodec.get();
            MapCodec.mode = 2;
            GameData.storyTexts = MapCodec.get().readByteList(bs);
            GameData.sideStories = MapCodec.get().readByteList(bs);
            bs = readBytes(11);
            MapCodec.get();
            MapCodec.mode = 2;
            battleView.cellSizes = MapCodec.get().readInt(bs, 0);
            battleView.offsetX = MapCodec.get().readArray(bs, 0);
            saveData = MapCodec.get().readByte(bs, 0);
            townView.shopStock = MapCodec.get().readByte(bs, 0);
            townView.shopNames = MapCodec.get().readString(bs);
            townView.marketItems = MapCodec.get().readByte(bs, 0);
            bs = readBytes(13);
            MapCodec.get();
            MapCodec.mode = 2;
            GameData.talentNames = MapCodec.get().readString(bs);
            GameData.talentDescs = MapCodec.get().readString(bs);
            MapCodec.get().readShort(bs, 0);
            GameData.mapState = MapCodec.get().readShort(bs, 0);
            MapCodec.get().readByte(bs, 0);
            bs = readBytes(14);
            MapCodec.get();
            MapCodec.mode = 2;
            mall.itemNames = MapCodec.get().readByteList(bs);
            mall.menuLayout = MapCodec.get().readByte(bs, 0);
            mall.categoryLabels = MapCodec.get().readByteList(bs);
            mall.smsLimits = MapCodec.get().readShort(bs, 0);
            mall.itemCaps = MapCodec.get().readShort(bs, 0);
            // City and monster names come from text resources instead of numbered data blocks.
            cityNames = GameUtil.readTexts("cityname");
            monsterNames = GameUtil.readTexts("monname");
        }
    }

    /**
     * Reads numbered block `number` from the resource "/2" through the shared codec.
     */
    public static byte[] readBytes(int number) {
        return MapCodec.get().read("/2", number);
    }

    /**
     * Clears the four parallel arrays for one sprite slot, and only when an image is stored there.
     */
    public static void clearSprite(int index) {
        if (GameData.spriteImages[index]!=null) {
            GameData.spriteImages[index] = null;
            GameData.spriteFrames[index] = null;
            GameData.spriteOffsets[index] = null;
            GameData.spriteFlags[index] = null;
        }
    }

    private static void clearSlot(int index){
        if (GameData.spriteImages[index]!=null) {
            GameData.spriteFrames[index] = null;
            GameData.spriteOffsets[index] = null;
            GameData.spriteFlags[index] = null;
            GameData.spriteImages[index] = null;
        }
    }
    
    /**
     * 清除指定范围的插槽
     */
    public final void clearSlots(){
        // Slots 10 to 14 and 75 are skipped, so their sprites survive; drawLoading draws from slot
        // 14.
        for (byte i = 0; i < 10; i++) {
            GameScreen.clearSlot(i);
        }
        for (byte i = 15; i < 75; i++) {
            GameScreen.clearSlot(i);
        }
        for (byte i = 76; i < 127; i++) {
            GameScreen.clearSlot(i);
        }
    }

    /**
     * Fills the whole 176 × 208 screen, then draws the tip band over it.
     */
    public static void drawBackdrop() {
        GameUtil.fillRect(0, 0, 176, 208);
        GameUtil.drawTipBand(false, -13, 177+24);
    }

    /**
     * 显示游戏提示
     */
    public static void drawTipLines() {
        if (GameScreen.tipLines!=null) {
            for (int i = 0; i < GameScreen.tipLines.length; i++) {
                // The x value parses as (176 − tipWidth) >> 1, which centres the block: a tip
                // width of 150 gives x 13. Lines are 18 pixels apart from y 54.
                GameUtil.drawStyledText(3, GameScreen.tipLines[i].toString(), 176-GameUtil.tipWidth >> 1, 54 + i * 18, 20);
            }
        }
    }

    /**
     * 加载画面
     */
    public final void drawLoading(Graphics graphics, int index, int count) {
        // The count parameter is not read. The bar and the sprite position both scale index over
        // 20.
        graphics.setColor(0xFF00FF);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(" ", 10, 10, 20);
        battleView.drawBar(10, 175, 156, 20, index, 3);
        if (GameData.spriteImages[14]!=null) {
            // The sprite walks along the bar: index 10 puts it at x 10 + 10 × 156 / 20 = 88. Its
            // frame alternates between 2 and 3 every three calls, because this method advances
            // frameCounter itself.
            GameUtil.drawCreature(graphics, GameData.spriteImages[14], GameData.spriteFrames[14], GameData.spriteOffsets[14], (GameUtil.frameCounter % 6) / 3 + 2, 10+index*156/20, 223, 0);
        }
        GameUtil.frameCounter++;
    }

    /**
     * Loads the two images once; later calls keep them.
     */
    public final void loadButtonImages() {
        if (buttonImages==null) {
            buttonImages = new Image[2];
            buttonImages[0] = GameUtil.loadImage("/data/ui/yes.png");
            buttonImages[1] = GameUtil.loadImage("/data/ui/no.png");
        }
    }

    // 开始游戏
    public final void startGame(int status) {
        // Only status 1 runs these three record calls before the common start sequence.
        if (status==1) {
            GameUtil.record(0, null, 3);
            GameUtil.recordObject(null, 0);
            GameUtil.recordObject(null, 4);
        }
        // The hub is dropped here, and switchScreen(102) creates it again.
        hub = null;
        stopMusic();
        noSave = false;
        String[] tips;
        // Picks a random tip line and wraps it to the tip width for drawTipLines.
        byte index = (byte)GameUtil.randomRange((tips = GameUtil.readTexts("tips")).length);
        // Picks a random entry from the "tips" text and wraps it to tipWidth for drawTipLines.
        tipLines = GameUtil.wrapText(tips[index], GameUtil.tipWidth);
        menuSel = -1;
        GameUtil.loadResource(14);
        // Progress goes back to 0 and refresh paints at once, before the screen switch.
        progress = 0;
        refresh();
        mapState = 2;
        switchScreen(102, true, true);
    }

    /**
     * Code -2 moves the selection down and -1 moves it up, both with wrap. With seven items, 6
     * goes down to 0 and 0 goes up to 6.
     */
    public final void moveSelection() {
        if (lastKey==-2) {
            GameUtil.redraw = 1;
            menuSel++;
            if (menuSel >= menuItems.length) {
                menuSel = 0;
            }
        } else if (lastKey==-1) {
            GameUtil.redraw = 1;
            menuSel--;
            if (menuSel < 0) {
                menuSel = (byte)(menuItems.length-1);
            }
        }
        // Clearing the key after each call means a held key moves the selection one step per
        // press.
        keyReleased(0);
    }

    /**
     * Anchor 36 is BOTTOM plus LEFT and anchor 40 is BOTTOM plus RIGHT, which pins the yes and no
     * images to the lower corners.
     */
    public final void drawYes(Graphics graphics) {
    	// 确定
        graphics.drawImage(buttonImages[0], 0, 208, 36);
    }

    public final void drawNo(Graphics graphics) {
    	// 取消
        graphics.drawImage(buttonImages[1], 176, 208, 40);
    }

    /**
     * Draws frame `frame` of sprite slot `index` using the four parallel GameData arrays for that
     * slot.
     */
    public static void drawFrame(Graphics graphics, int index, int transform, int x, int y, int frame) {
        GameUtil.drawCreature(graphics, GameData.spriteImages[index], GameData.spriteFrames[index], GameData.spriteOffsets[index], frame, x, y, transform);
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    public final void drawCursorAt(Graphics graphics, int x, int y) {
        drawCursor(graphics, x, y);
    }

    /**
     * 绘制格子中的图标和数量
     */
    public final void drawMenu(int cursor, int page, int length, boolean showCursor) {
        graphics.setColor(0xFFFFFF);
        byte index = 0;
        // The first slot drawn is page × length: page 2 of 8 cells covers slots 16 to 23.
        byte slot = (byte)(page * length);
        while (index < length) {
            // With cols 4, cellWidth 30, cellHeight 30, gridX 10 and gridY 40, cell 5 is drawn at
            // (40, 70).
            int px = index % GameUtil.cols * cellWidth + gridX;
            int py = gridY + index / GameUtil.cols * cellHeight;
            // Screen code 22 shows market item icons with no counts, up to the length of that
            // column's list. Other codes read townView.items entries of the form [icon, count,
            // extra].
            if (screen==22) {
                if (slot < townView.marketItems[GameUtil.col].length) {
                    battleView.drawItemIcon(townView.marketItems[GameUtil.col][slot], px, py);
                }
            } 
            else if (townView.items[GameUtil.col][slot][1] > 0) {
                // Only entries with a count above 0 are drawn; the icon is inset 3 pixels and the
                // count sits near the cell's lower right.
                battleView.drawItemIcon(townView.items[GameUtil.col][slot][0], px+3, py+3);
                GameUtil.drawValue(townView.items[GameUtil.col][slot][1], px+26, py+15, 1, 2);
                // In any column except 0, an extra value other than -1 adds a 13-pixel piece of
                // map.png. The image is drawn 26 pixels left inside a 13 × 13 clip, so the piece
                // shown starts 26 pixels into the image.
                if (GameUtil.col!=0 && townView.items[GameUtil.col][slot][2]!=-1) {
    				int ix = px;
    				int iy = py+13;
                    BattleCanvas canvas;
                    // Loads map.png on first need and keeps it on battleView.
                    if (battleView.mapIcon==null && (canvas = battleView).mapIcon == null) {
                        canvas.mapIcon = GameUtil.loadImage("/data/ui/map.png");
                    }
                    // The clip is saved before narrowing and restored after, so later drawing in
                    // the grid is not cut to the icon square.
                    GameUtil.clipSave[0] = graphics.getClipX();
                    GameUtil.clipSave[1] = graphics.getClipY();
                    GameUtil.clipSave[2] = graphics.getClipWidth();
                    GameUtil.clipSave[3] = graphics.getClipHeight();
                    graphics.clipRect(ix, iy, 13, 13);
                    graphics.drawImage(battleView.mapIcon, ix-26, iy, 20);
                    graphics.setClip(GameUtil.clipSave[0], GameUtil.clipSave[1], GameUtil.clipSave[2], GameUtil.clipSave[3]);
                }
            }
            index++;
            slot++;
        }
        // cursor % length makes the cursor page-relative, and the cursor is drawn at the cell's
        // lower-right corner.
        if (townView.active && showCursor) {
            int cx = cursor % length;
            drawCursor(graphics, cx % GameUtil.cols * cellWidth + gridX + cellWidth, gridY + cx / GameUtil.cols * cellHeight + cellHeight);
        }
    }

    public final void drawCursor(Graphics graphics, int x, int y) {
        // A new target spawns particles once. Repeat calls with the same target only carry on the
        // smoothing.
        if (cursorX!=x || cursorY!=y) {
            cursorX = x;
            cursorY = y;
            particles.spawn(cursorX, cursorY, 5, 2);
        }
        cursorX = x;
        cursorY = y;
        // Integer halving eases toward the target: from 100 toward 120 it draws 110, 115, 117, 118
        // and 119, then stays at 119, because (120 − 119) / 2 is 0.
        if (smoothX!=-1 && smoothY!=-1) {
            if (smoothX!=x || smoothY!=y) {
                smoothX += (x - smoothX) / 2;
                smoothY += (y - smoothY) / 2;
            }
        } else {
            smoothX = x;
            smoothY = y;
        }
        // Drawn from sprite slot 97, frame 49, with no transform.
        drawFrame(graphics, 97, 0, smoothX, smoothY, 49);
    }

    /**
     * Reads lastKey as handleKey last set it, so a key that closed a popup no longer counts.
     */
    public final boolean isConfirmKey() {
        // The confirm keys are -6, 5 and -5.
        return lastKey==-6 || lastKey==KEY_NUM5 || lastKey==-5;
    }

    /**
     * Anchor 17 is TOP plus HCENTER, so the title is centred on x 88 at y 5.
     */
    public final void showTitle(String text) {
        GameUtil.drawStyledText(3, text, 88, 5, 17);
    }

    public final void setHint(String text) {
        // Measured once per key and kept until handleKey sets the width back to -1.
        if (textWidth==-1) {
            textWidth = (short)BitmapFont.stringWidth(text);
        }
        graphics.setColor(0xFFFFC5);
        // A text at most 76 pixels wide is drawn centred; a wider one scrolls as a marquee.
        if (textWidth <= 76) {
            BitmapFont.drawColoredString(graphics, text, 88, 187, 17, 0, 0xD21349);
            return;
        }
        // Moves 3 pixels left per call inside a clip from x 50 to 126. A 100-pixel text starts
        // again at 108 once its left edge is below −30.
        textX -= 3;
        if (textX + textWidth < 70) {
            textX = 108;
        }
        graphics.setClip(50, 187, 76, 16);
        BitmapFont.drawColoredString(graphics, text, textX, 187, 20, 0, 0xD21349);
        GameUtil.resetClip();
    }

    public final void playMusic(int track) {
        // Plays music track while sound is on (soundOn), and records in musicPlaying that it
        // plays. A track of -1 means no track.
        if (soundOn && music!=null && track!=-1) {
            musicPlaying = music.play(track);
        }
    }

    public final void stopMusic() {
        if (music!=null) {
            musicPlaying = music.stop();
        }
    }

    /**
     * Builds seven entries, the third taken from the application property "GameCenterName". It
     * then resets the menu cursor, plays track 3 and shows the main menu, so titleMenu has to
     * exist from an earlier switch to 101.
     */
    public final void setMenuItems() {
        menuItems = new String[]{menuLabels[0], menuLabels[1], Sword.midlet.getAppProperty("GameCenterName"),menuLabels[2], menuLabels[3], menuLabels[4], menuLabels[5]};
        GameUtil.row = 0;
        GameUtil.col = noSave ? (byte)1 : (byte)0;
        playMusic(3);
        titleMenu.showMainMenu();
    }

    public final void applyState(int state) {
        while (true) {
            // The loop exists only so case 108 can fall into 110. Every path sets screen
            // and returns on the first or second pass.
            switch (state) {
            // Resets the battle selection and grid and disables both hub buttons.
            case -15:
                phase = 0;
                GameUtil.col = 0;
                battleView.selected = 0;
                battleView.clearGrid();
                hub.buttons[0].setEnabled(false);
                hub.buttons[1].setEnabled(false);
                break;
            // Falls into 110 only when the selected cell's status is 7; otherwise only the state
            // code is stored.
            case 108:
                if (battleView.selectedCell.status==7) {
                    state = 110;
                    continue;
                }
                break;
            case 110:
                battleView.openCommandMenu();
                break;
            // Moves every effect from state 0 to state 1 and leaves effects in other states
            // unchanged.
            case 111:
                for (int i = 0; i < battleView.effects.length; i++) {
                    if (battleView.effects[i].state==0) {
                        battleView.effects[i].state = 1;
                    }
                }
                break;
            }
            // Whatever the case, the state becomes the screen code and the frame counter restarts
            // at 0.
            screen = (byte)state;
            GameUtil.frameCounter = 0;
            return;
        }
    }

    public static String getSkillName(int index) {
        return GameData.unitNames[index];
    }

    /**
     * Fills a template by putting values in place of its first 'a' (code 97) and first 'b' (code
     * 98). 'b' is filled only when 'a' is present and comes after it. With values {-12, 0, 0, 3}
     * and value 0, "a点b回合" becomes "12点3回合".
     */
    public static String formatString(int index, int value) {
        int aPos = GameData.textTemplates[index].indexOf(97);
        int bPos = GameData.textTemplates[index].indexOf(98);
        StringBuffer buffer = new StringBuffer();
        if (aPos!=-1) {
            buffer.append(GameData.textTemplates[index].substring(0, aPos));
            buffer.append(Math.abs(GameData.values[index][value]));
            if (bPos!=-1) {
                buffer.append(GameData.textTemplates[index].substring(aPos+1, bPos));
                buffer.append(Math.abs(GameData.values[index][value + 3]));
                buffer.append(GameData.textTemplates[index].substring(bPos+1, GameData.textTemplates[index].length()));
            } else {
                buffer.append(GameData.textTemplates[index].substring(aPos+1, GameData.textTemplates[index].length()));
            }
            return buffer.toString();
        }
        // Without an 'a' the template is returned unchanged, even if it holds a 'b'.
        return GameData.textTemplates[index];
    }

    /**
     * 奖励或扣除金币
     */
    public final byte addGold(int amount) {
        // Both signs open a kind-0 popup with the size of the change: −50 shows "失去金钱50". The
        // method returns 1 in every case.
        if (amount >= 0) {
            money += amount;
            showText(new StringBuffer().append("得到金钱").append(amount).toString(), 0);
        } else {
            money += amount;
            showText(new StringBuffer().append("失去金钱").append(-amount).toString(), 0);
        }
        return 1;
    }

    public final boolean hasGold(int amount) {
        if (money >= amount) {
            return true;
        }
        return false;
    }

    /**
     * Counts flags equal to 1 among the first 45. A need of 0 or less is always met.
     */
    public final boolean countCollected(int need) {
        byte count = 0;
        for (int i = 0; i < 45; i++) {
            if (townView.flags[i]==1) {
                count++;
            }
        }
        if (count >= need) {
            return true;
        }
        return false;
    }

    /**
     * Raises progress and never lowers it, then repaints at once; setProgress does the same
     * privately.
     */
    public final void ensureProgress(int value) {
        if (progress < value) {
            progress = (short)value;
        }
        refresh();
    }

    /**
     * repaint followed by serviceRepaints paints on the calling thread, so progress shows during
     * long load steps before control returns to run.
     */
    public final void refresh() {
        if (!busy) {
            busy = true;
            repaint();
            serviceRepaints();
        }
        busy = false;
    }

    private void setProgress(int value) {
        if (progress < value) {
            progress = (short)value;
        }
        refresh();
    }

    /**
     * Steps 0 to 3 are meant to run in order. The method returns the step on success or -3 after
     * printing any exception, and later steps expect the tables and hub prepared in step 0.
     */
    public final int runLoadStep(int step) {
        try {
            if (step==0) {
            	// 加载资源
                System.gc();
                setProgress(10);
                GameUtil.loadCommonSheets(97);
                GameUtil.reset();
                setProgress(20);
                loadAllData();
                setProgress(30);
                // The same purchaseCounts object is read with mode 1 and then passed with mode 4.
                mall.purchaseCounts = GameUtil.recordObject(mall.purchaseCounts, 1);
                GameUtil.recordObject(mall.purchaseCounts, 4);
                ScreenPanel town = townView;
                byte[] itemsRecord;
                // A first byte of -1 means the record holds nothing. In that case each of the four
                // groups gets grid size 2 and 2 × pageSize empty two-value entries, so a page size
                // of 8 gives 16 slots per group.
                if ((itemsRecord = GameUtil.record(4, null, 1))[0]==-1) {
                    town.gridSizes = new short[]{2, 2, 2, 2};
                    town.items = new short[4][][];
                    for (int i = 0; i < town.items.length; i++) {
                        int n = town.gridSizes[i] * GameUtil.pageSize;
                        town.items[i] = new short[n][];
                        for (byte j = 0; j < n; j++) {
                            town.items[i][j] = new short[2];
                        }
                    }
                } else {
                    // Decodes the layout saveState writes: for each group a grid size, then for
                    // each slot a length followed by that many values.
                    short[] ss = GameUtil.decodeShorts(itemsRecord);
                    town.gridSizes = new short[4];
                    town.items = new short[4][][];
                    int k = 0;
                    for (int i = 0; i < 4; i++) {
                        town.gridSizes[i] = ss[k++];
                        int n = town.gridSizes[i] * GameUtil.pageSize;
                        town.items[i] = new short[n][];
                        for (int j = 0; j < n; j++) {
                            short len = ss[k++];
                            town.items[i][j] = new short[len];
                            for (byte m = 0; m < len; m++) {
                                town.items[i][j][m] = ss[k++];
                            }
                        }
                    }
                }
                // A missing record is replaced by 45 zero flags, the count that countCollected
                // scans, and the selection is set to -1.
                town.flags = GameUtil.record(7, null, 1);
                if (town.flags[0]==-1) {
                    town.flags = new byte[45];
                    town.selectedIndex = -1;
                }
                // A missing building record keeps its returned array but fills every byte with -1.
                town.buildingLevels = GameUtil.record(10, null, 1);
                if (town.buildingLevels[0]==-1) {
                    for (int i = 0; i < town.buildingLevels.length; i++) {
                        town.buildingLevels[i] = -1;
                    }
                }
                hub.build(0);
                hub.build(1);
                // After both hub builds, labels of kind 1 become the target of button 0 and labels
                // of kind 2 the target of button 1.
                for (int i = 0; i < hub.menuLabels.length; i++) {
                    if (hub.menuLabels!=null && hub.menuLabels[i]!=null) {
                        if (hub.menuLabels[i].kind==1) {
                            hub.buttons[0].target = hub.menuLabels[i];
                        } else if (hub.menuLabels[i].kind==2) {
                            hub.buttons[1].target = hub.menuLabels[i];
                        }
                    }
                }
                byte[] storyRecord;
                // Byte 0 of the story record is the chapter and the rest are side-story flags. A
                // missing record gives one zero flag per side story and chapter 0.
                if ((storyRecord = GameUtil.record(9, null, 1))[0]==-1) {
                    GameData.sideStoryFlags = new byte[GameData.sideStories.length];
                    GameData.chapter = 0;
                } else {
                    GameData.sideStoryFlags = new byte[storyRecord.length-1];
                    System.arraycopy(storyRecord, 1, GameData.sideStoryFlags, 0, storyRecord.length-1);
                    GameData.chapter = storyRecord[0];
                }
                GameUtil.record(0, null, 4);
                setProgress(40);
                if (hub==null) {
                    hub = new ImageDraw(this, 176, 208);
                }
                setProgress(80);
            } else if (step==1) {
            	// 重置状态
                System.gc();
                resetState();
            } else if (step==2) {
            	// 创建按钮
                hub.loadStage = 1;
                hub.createButtons();
                setProgress(90);
            } else if (step==3) {
                GameUtil.record(0, null, 4);
                keyReleased(0);
                setProgress(100);
            }
            return step;
        } catch (Exception e) {
            e.printStackTrace();
            // -3 tells the caller that this step failed, apart from the normal step numbers.
            return -3;
        }
    }

    /**
     * Does nothing on battle screen 103. Otherwise the hub is persisted and the town items, flags
     * and building levels are written to records 4, 7 and 10.
     */
    public final void saveState() {
        if (screenId!=103) {
            hub.clear();
            hub.persist(0);
            hub.persist(1);
            ScreenPanel town = townView;
            // The item layout has to fit in 1000 shorts. Four groups of 16 slots holding two
            // values each take 4 × (1 + 16 × 3) = 196.
            short[] ss = new short[1000];
            int k = 0;
            for (int i = 0; i < town.items.length; i++) {
                // Grid sizes and slot lengths pass through byte casts, so each has to stay within
                // −128 to 127 to read back the same.
                ss[k++] = (byte)town.gridSizes[i];
                int n = town.gridSizes[i] * GameUtil.pageSize;
                for (int j = 0; j < n; j++) {
                    byte len;
                    ss[k++] = (len = (byte)town.items[i][j].length);
                    for (byte m = 0; m < len; m++) {
                        ss[k++] = town.items[i][j][m];
                    }
                }
            }
            GameUtil.record(4, GameUtil.encodeShorts(ss), 2);
            GameUtil.record(7, town.flags, 2);
            GameUtil.record(10, town.buildingLevels, 2);
            GameUtil.record(0, null, 4);
            GameUtil.recordObject(mall.purchaseCounts, 2);
            GameUtil.recordObject(mall.purchaseCounts, 4);
            if (screenId==30) {
                showText("保存成功", 0);
            }
        }
    }

    /**
     * Clears town, hub and cursor selection state and the saved references; runLoadStep step 1
     * calls it.
     */
    public final void resetState() {
        townView.active = false;
        townView.confirmState = 0;
        hub.hintIndex = -1;
        hub.menuIndex = 0;
        GameUtil.row = 0;
        GameUtil.col = 0;
        GameUtil.top = 0;
        phase = 0;
        mode = 0;
        clearRefs();
    }

    /**
     * Clears the saved text, name and index held in GameUtil; -1 marks no saved index.
     */
    public static void clearRefs() {
        GameUtil.savedText = null;
        GameUtil.savedName = null;
        GameUtil.savedIndex = -1;
    }

    /**
     * 深拷贝角色数据
     */
    public final Creature copyState(Creature source) {
        Creature dest = new Creature();
        ByteArrayOutputStream out;
        // Writes the source out through ImageDraw.write and reads the bytes into a new Creature,
        // so the copy carries the fields that write and read handle.
        ImageDraw.write(out = new ByteArrayOutputStream(), source);
        byte[] bs = out.toByteArray();
        ImageDraw.read(new ByteArrayInputStream(bs), dest);
        return dest;
    }

    /**
     * Overwrites the measured frame time; the next run pass replaces it.
     */
    public static void setFrameTime(int value) {
        frameElapsed = value;
    }

    public final void drawMenu(int x, int y, int h) {
        int maxLen = 0;
        for (int i = 0; i < menuItems.length; i++) {
            maxLen = Math.max(maxLen, menuItems[i].length());
        }
        // Each box is 12 pixels per character of the longest item plus 20 and centred on x 88:
        // four characters give 68, from x 54.
        int half = (maxLen * 12 >> 1) + 10;
        for (int i = 0; i < menuItems.length; i++) {
            // Boxes are stacked h pixels apart from y. Only the selected box is drawn highlighted
            // with red text.
            GameUtil.drawBox(i==menuSel, 88-half, y+h*i, half << 1, 22);
            if (i==menuSel) {
                graphics.setColor(0xEC0030);
            } else {
                graphics.setColor(0x807874);
            }
            BitmapFont.drawString(graphics, menuItems[i], 88, y+4+h*i, 17);
        }
        // Draws the yes image, which needs loadButtonImages to have run.
        drawYes(graphics);
    }

    /**
     * Wraps the text to 164 pixels for the paged message box that paint draws and handleKey pages.
     */
    public final void showTip(String text) {
        messageActive =1;
        GameUtil.setText(text, 164, 1);
    }

    /**
     * Kind 0 opens a growing centre box, kind 1 a bottom dialog, kind 2 a small box centred on the
     * screen, and kind 3 a centre box that stays open until confirmed. Every call resets all three
     * texts first, so a new popup replaces the old one.
     */
    public final void showText(String text, int kind) {
        textTimer = 3;
        textLine = null;
        sayText = null;
        centerText = null;
        if (kind==0) {
            textLine = text;
        } else if (kind==1) {
            // Kinds 1 and 2 wrap the text in the "#中" and "#回" markers before it is measured and
            // wrapped.
            text = new StringBuffer().append("#中").append(text).append("#回").toString();
            sayText = text;
        } else if (kind==2) {
            text = new StringBuffer().append("#中").append(text).append("#回").toString();
            centerText = text;
        } else if (kind==3) {
            textTimer = 3;
            textFlag = 1;
            textLine = text;
        }
        // Wrapping and paging restart with each popup, and textStep 3 replays the growth
        // animation.
        GameUtil.setText(text, GameUtil.popupWidth, 1);
        GameUtil.timer = 0;
        GameUtil.listIndex = 0;
        textStep = 3;
    }

    public final void resetInput() {
        handleKey(-128);
    }

    /**
     * The press position is kept until a box is hit.
     */
    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Touch checks group 0 (the soft keys) first. Group 1 is tried only on the hub (-10)
        // with a menu index other than 0.
        if (hitTest(0, x, y)==-1 && screen==-10 && hub.menuIndex!=0) {
            hitTest(1, x, y);
        }
    }

    /**
     * Lifting the finger broadcasts -128, the same as a key release.
     */
    public final void pointerReleased(int x, int y) {
        handleKey(-128);
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Returns the 1-based index of the first box in the group that contains the point, or -1.
     * Right and bottom edges are exclusive. A tap at (160, 190) in group 0 hits box 2 and presses
     * -7.
     */
    private int hitTest(int group, int x, int y) {
        for (int i = 0; i < hitBoxes[group].length; i++) {
            if (x >= hitBoxes[group][i][0] && x < hitBoxes[group][i][2] && y>= hitBoxes[group][i][1] && y < hitBoxes[group][i][3]) {
                lastKeyCode = hitBoxes[group][i][4];
                // The box's code goes through keyPressed, so number codes are remapped and user
                // input is still dropped during a script.
                keyPressed(hitBoxes[group][i][4]);
                pointerY = -1;
                pointerX = -1;
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Draws a popup box with a three-pixel border, a filled inside and an 8 × 8 image on each
     * corner.
     */
    public final void drawFrame(int x, int y, int w, int h) {
        // The 8-pixel gaps left by both clips are covered by the corner images drawn below.
        graphics.setClip(x + 8, y, w - 16, h);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(borderColorsA[i]);
            graphics.drawRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1);
        }
        graphics.setClip(x, y + 8, w, h - 16);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(borderColorsB[i]);
            graphics.drawRect(x + i, y + i, w - (i << 1) - 1, h - (i << 1) - 1);
        }
        GameUtil.resetClip();
        // setColor takes the low 24 bits, so only DD87 after FF counts as the fill colour.
        graphics.setColor(0xC5FFDD87);
        graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
        if (cornerImage==null) {
            cornerImage = GameUtil.loadImage("/data/ui/bianjiao.png");
        }
        GameUtil.drawImageRegion(cornerImage, 0, 0, 8, 8, x, y, 0, 0, graphics);
        GameUtil.drawImageRegion(cornerImage, 0, 0, 8, 8, x + w - 8, y, 0, 4, graphics);
        GameUtil.drawImageRegion(cornerImage, 0, 0, 8, 8, x, y + h - 8, 0, 6, graphics);
        GameUtil.drawImageRegion(cornerImage, 0, 0, 8, 8, x + w - 8, y + h - 8, 0, 2, graphics);
    }

    /**
     * Moves to the next [opcode, argument] pair. At the end it marks the script finished with -2
     * and sets the 15-pass wait for the next script.
     */
    private void advanceScript() {
        scriptPos += 2;
        scriptCounter = 0;
        if (scriptPos >= scriptData[scriptId].length) {
            scriptId = -2;
            scriptWait = 15;
        }
    }

    /**
     * 以动作指令的方式开始剧情
     */
    public final void startScript(int id) {
        // Starts at the first command with a cleared counter; the existing scriptWait count still
        // runs down before the first command.
        scriptId = (byte)id;
        scriptPos = 0;
        scriptCounter = 0;
        // Scripts 0 and 1 refresh the town view and script 2 sets its menu before the first
        // command; script 3 needs no preparation.
        switch (id) {
            case 0:
            case 1:
                townView.refresh();
                break;
            case 2:
                townView.setMenu();
                break;
            case 3:
                break;

        }
    }

    // 0: 按键输入  1: 显示剧情  2: 等待
    private static byte[][] scriptData = {
        {0, -6, 2, 2, 0, -4, 2, 2, 0, -4,
        		2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -6, 2, 2,
        		1, 0, 0, -2, 2, 2, 0, -2, 2, 2, 1, 1, 0, -6, 2, 2, 1, 2, 2, 2, 0, -7,
        		2, 2, 0, -7, 2, 2, 0, -7},
        {0, -6, 2, 2, 0, -4, 2, 2, 0, -4,
        		2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -6, 2, 2,
        		1, 0, 0, -2, 2, 2, 0, -2, 2, 2, 0, -4, 2, 2,
        		0, -1, 2, 2, 1, 1, 0, -6, 2, 2, 0, -4, 2, 2,
        		0, -4, 2, 2, 0, -4, 1, 2, 2, 2, 0, -7, 2, 2,
        		0, -7, 2, 2, 0, -7},
        {0, -6, 2, 2, 0, -4, 2, 2, 0, -4,
        		2, 2, 0, -2, 2, 2, 0, -2, 2, 2, 0, -2, 2, 2,
        		0, -6, 1, 3, 0, -6, 2, 2, 1, 4, 0, -2, 2, 2,
        		1, 5, 0, -6, 2, 2, 0, -6, 2, 2, 0, -7, 2, 2,
        		0, -7, 2, 2, 0, -7, 2, 2}
    };

    // 显示剧情文本
    private static String[] storyText = {
        "#2河图#0包含了全部四十五种妖兽的信息。",
        "妖兽分为金、#3木#0、#4水#0、#1火#0、#2土#0五系。",
        "已经#1捕获到的妖兽高亮显示#0，其他妖兽还没有捕获。",
        "#2洛书#0有非常强大的功能，能够使用灵力锻造装备、#3学习技能#0、#1炼成丹药#0、#2制成饰品#0、#4更改天赋#0。",
        "铁匠铺可以用来生产主角使用的武器和防具，生产会消耗金钱和灵气。",
        "#1升级#0可以让铁匠铺制作更高品质的武器装备。",
        "现在可以生产更好的武器装备了。"
    };
}
