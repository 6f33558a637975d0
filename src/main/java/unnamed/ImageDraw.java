package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

/**
 * Screen 102, the in-game hub. It holds the party and the current city, loads and saves them
 * (records 11 and 12), and opens the system menu, journal, map, town shop and SMS mall by key.
 */
public class ImageDraw extends Widget {

    /** A soft-key label: kind 1 belongs to the left button, kind 2 to the right one. */
    public static class Label {
        public int kind;
        public String text;

        Label(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** A soft-key button; it shows its target label while enabled. */
    public static class Button {
        public Label target;
        boolean enabled = true;

        public void setEnabled(boolean b) {
            enabled = b;
        }
    }

    /** A battle slot's member; knockedOut 1 means knocked out. */
    public static class Item {
        public int knockedOut;
        Creature creature;

        // full hp and mp again
        public void reset() {
            creature.attrs[10] = creature.attrs[11];
            creature.attrs[8] = creature.attrs[9];
        }

        public void setStatus(int s) {
            knockedOut = s;
        }
    }

    public static Graphics graphics;
    public static DirectGraphics directGraphics;

    // shown one after another in the hint strip, each narrow enough to stand still
    private static final String[] HINTS = {"1键主线任务", "3键支线任务", "0键查看地图", "5键进入商店", "9键短信商城"};

    private GameScreen game;
    // 0 hub, 5 town shop menu, 16 save (then back), 17 save popup showing
    public int menuIndex;
    // current hint line, -1 before the first
    public int hintIndex = -1;
    // 1 while the hub images are loaded
    public int loadStage;
    public Button[] buttons = {new Button(), new Button()};
    public Label[] menuLabels = {new Label(1, "菜单"), new Label(2, "商城")};
    public Creature[] heroes;
    public Creature[] pets;
    public int petCount;
    // slots 1 and 2 heroes 0 and 1, slots 0 and 3 fighting pets
    public Creature[] battleSlots;
    public Item[] items;
    // battle slot shown on the hub
    public int cursor;
    public byte currentCity;
    public Image headImage;
    public Image background;
    // notice shown by the next paint of a screen
    public String overlay;
    // 99: the story waits for SMS item 2
    public int stage;
    public byte shopIndex;
    public int frameCounter;
    // tutorial scripts started: 1 河图, 2 洛书 too
    private byte tutorial;
    private boolean saved;

    public ImageDraw(GameScreen game, int w, int h) {
        super(w, h);
        this.game = game;
    }

    public void init() {
        game.loadButtonImages();
    }

    // the loading phase runs load steps 0-3, then ends
    public int nextStatus(int step) {
        return game.runLoadStep(step) == 3 ? -2 : 0;
    }

    protected void handleKey(int key) {
        // This returns before resetInput, so the key leaves the input state as it is.
        if (key == -128) {
            return;
        }
        if (menuIndex == 5) {
            if (game.isConfirmKey()) {
                // Copied first, because closeShop sets menuSel to -1.
                int sel = game.menuSel;
                closeShop();
                GameUtil.col = 0;
                if (sel == 0) {
                    game.townView.openBuyScreen();
                } else if (sel == 1) {
                    game.townView.openSellScreen();
                }
            } else if (key == -7 || key == Canvas.KEY_NUM0) {
                closeShop();
            } else {
                game.moveSelection();
                // Like key -128, this returns without resetInput.
                return;
            }
        } else if (menuIndex == 0) {
            switch (key) {
            case -6:
                game.townView.backToMenu();
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                game.townView.openJournal(key == Canvas.KEY_NUM1 ? 0 : 1);
                break;
            case Canvas.KEY_NUM0:
                game.mapScreen.load(true);
                break;
            case Canvas.KEY_NUM5:
                menuIndex = 5;
                // Cities map onto four shop menus by remainder: city 5 opens menu 1.
                game.townView.openShopMenu(currentCity % 4);
                break;
            case -7:
            case Canvas.KEY_NUM9:
                game.mall.selectItem(6, true);
                break;
            case -3:
            case -4:
                do {
                    // Adding 3 mod 4 steps back one slot and adding 1 steps forward: from 0, key
                    // -3 gives 3 and key -4 gives 1. The loop ends only when some slot has
                    // battleState 1; a new game sets it on hero 0 in slot 1.
                    cursor = (cursor + (key == -3 ? 3 : 1)) % 4;
                } while (battleSlots[cursor].battleState != 1);
                break;
            }
        }
        game.resetInput();
    }

    private void closeShop() {
        menuIndex = 0;
        GameScreen.menuItems = null;
        game.menuSel = -1;
    }

    protected boolean update() {
        if (menuIndex == 16) {
            // first pass saves and shows "保存成功" (17); when it closes, back to where it came from
            if (saved) {
                saved = false;
                menuIndex = 0;
                if (game.previousScreen == 99) {
                    game.townView.backToMenu();
                }
            } else {
                saved = true;
                menuIndex = 17;
                game.saveState();
            }
        } else if (menuIndex == 0 && game.scriptId < 0 && tutorial < 2) {
            // 河图 (script 0) on the first visit of a new game, then 洛书 (script 2)
            game.startScript(tutorial++ << 1);
        }
        return true;
    }

    public void release() {
        hide();
    }

    // frees the hub images; resume() loads them again
    public void hide() {
        background = null;
        headImage = null;
        loadStage = 0;
    }

    // back from a sub-screen (switchScreen(102) with screen -11)
    public void resume() {
        // Images load again only after hide(), so returning twice without hiding loads them once.
        if (loadStage == 0) {
            loadStage = 1;
            createButtons();
        }
        game.playMusic(game.music.track);
    }

    // load step 2: sheets, hero 0 and background, buttons on
    public void createButtons() {
        GameUtil.loadCommonSheets(97);
        background = GameUtil.loadImage("/data/ui/bg.png");
        buttons[0].setEnabled(true);
        buttons[1].setEnabled(true);
    }

    /** Every sub-screen returns to the hub through this. */
    public void closeMenu() {
        menuIndex = 0;
        game.screen = -11;
        game.switchScreen(102, false, false);
    }

    public void drawProgress(Graphics g, int x, int y, int w, int h) {
        paint(g);
    }

    protected void paint(Graphics g) {
        // While total is nonzero, the loading view is drawn instead of the hub.
        if (total != 0) {
            g.setColor(0xFFDD87);
            GameScreen.drawBackdrop();
            GameScreen.drawTipLines();
            game.drawLoading(g, game.progress / 5, 20);
            return;
        }
        // The notice goes to the popup before the hub is drawn; paintOverlay clears it, so it
        // shows once.
        if (overlay != null) {
            paintOverlay(g);
        }
        paintBackground(g);
        game.showTitle(game.cityNames[currentCity]);
        BitmapFont.drawColoredString(g, "金钱：" + game.money, 6, 26, 20, 0, 0xD21349);
        BitmapFont.drawColoredString(g, "灵气：" + game.spirit, 6, 44, 20, 0, 0xD21349);
        frameCounter++;
        for (int i = 0; i < 4; i++) {
            Creature c = battleSlots[i];
            if (c.battleState != 1) {
                continue;
            }
            // Slots sit 44 pixels apart, at x = 22, 66, 110 and 154.
            int x = 22 + i * 44;
            if (i == 1 || i == 2) {
                // Slot 1 draws hero 0 and slot 2 hero 1; each sprite loads on its first paint.
                if (GameData.heroSprites[i - 1] == null) {
                    GameUtil.loadHeroSprite(i - 1);
                }
                // The frame index frameCounter % 8 / 2 << 1 is 0, 2, 4 or 6, each held for two
                // paints. For frameCounter 13: 13 % 8 = 5, 5 / 2 = 2, shifted to 4.
                CharacterUtil.drawHero(i - 1, GameData.animData[0][1][frameCounter % 8 / 2 << 1], x, 140, 0);
            } else {
                game.battleView.drawMonster(c.spriteId, x, 140, 0, 0);
            }
            g.setColor(0x231103);
            // Anchor 17 is TOP|HCENTER, so the name is centred under the sprite.
            BitmapFont.drawString(g, c.name, x, 146, 17);
            if (i == cursor) {
                game.drawCursorAt(g, x + 10, 140);
                BitmapFont.drawString(g, "等级" + c.attrs[17] + " 生命" + c.attrs[10] + "/" + c.attrs[11], 88, 166, 17);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (buttons[i].enabled && buttons[i].target != null) {
                // Anchor 36 is BOTTOM|LEFT at x 2, and anchor 40 is BOTTOM|RIGHT at x 174.
                BitmapFont.drawColoredString(g, buttons[i].target.text, i == 0 ? 2 : 174, 206, i == 0 ? 36 : 40, 0, 0xD21349);
            }
        }
        if (menuIndex == 5) {
            // the shopkeeper's greeting over the 买/卖出/离开 menu
            game.drawFrame(4, 44, 168, 52);
            GameScreen.drawTipLines();
            game.drawMenu(88, 104, 26);
        } else {
            // The first paint shows hint 0. After that the hint moves on when
            // GameUtil.frameCounter is a multiple of 60, wrapping from the fifth back to the
            // first.
            if (hintIndex < 0 || GameUtil.frameCounter % 60 == 0) {
                hintIndex = (hintIndex + 1) % HINTS.length;
            }
            game.setHint(HINTS[hintIndex]);
        }
    }

    // hands the pending notice to the game's popup, whichever screen shows
    public void paintOverlay(Graphics g) {
        game.showText(overlay, 0);
        overlay = null;
    }

    public void paintBackground(Graphics g) {
        GameScreen.fillScreen(g, 0xFFDD87);
        // Anchor 3 (HCENTER|VCENTER) centres the background on 88,104.
        g.drawImage(background, 88, 104, 3);
    }

    /** Adds a new pet of monster m to the pot; -1 when the pot is full. */
    public int addPet(int m, int level, int rarity, int skillLevel) {
        // pets holds 10 entries (see build); the returned index is where the new pet went.
        if (petCount == pets.length) {
            return -1;
        }
        Creature c = create(ScreenPanel.rewardRows[m][0], GameScreen.monsterNames[m], m, level);
        c.kind = 1;
        c.attrs[13] = rarity;
        c.attrs[16] = ScreenPanel.partyFlags[m];
        c.attrs[24] = c.attrs[25] = ScreenPanel.rewardRows[m][1][0];
        // strong beasts (强壮 >= 悟性) can carry a rider
        c.rideable = c.attrs[0] >= c.attrs[1];
        for (int i = 0; i < ScreenPanel.partyLists[m].length; i++) {
            c.skills[0][i] = ScreenPanel.partyLists[m][i];
            // partyLists[m] must be no longer than a skill row, and every skill gets the same
            // level.
            c.skills[1][i] = (byte)skillLevel;
        }
        // c.talents must be at least as long as partyTags[m].
        System.arraycopy(ScreenPanel.partyTags[m], 0, c.talents, 0, ScreenPanel.partyTags[m].length);
        // This runs after attrs, skills and talents are set, so applyTalents and recalc see them
        // before hp and mp are filled to the new maxima.
        heal(c);
        pets[petCount] = c;
        // The next paint shows this; build clears it after adding the starting pets.
        overlay = "获得妖兽" + c.name;
        return petCount++;
    }

    // base {强壮, 悟性, 体质, 灵巧, 成长} of a template
    private static Creature create(short[] base, String name, int sprite, int level) {
        Creature c = new Creature();
        for (int i = 0; i < 4; i++) {
            c.attrs[i] = base[i];
        }
        c.attrs[15] = base[4];
        c.attrs[17] = level;
        c.name = name;
        c.spriteId = sprite;
        c.state = 0;
        return c;
    }

    private static void heal(Creature c) {
        c.applyTalents();
        c.recalc();
        c.attrs[10] = c.attrs[11];
        c.attrs[8] = c.attrs[9];
    }

    /** Slots 1 and 2 are the heroes (2 only when joined), 0 and 3 the first two fighting pets. */
    public void rebuildBattleSlots() {
        Creature[] b = battleSlots;
        b[0] = b[3] = null;
        b[1] = heroes[0];
        // Slot 2 gets a fresh Creature when hero 1 has not joined, so no slot is null.
        b[2] = heroes[1].battleState == 1 ? heroes[1] : new Creature();
        for (int i = 0; i < petCount; i++) {
            if (pets[i].battleState == 1) {
                if (b[0] == null) {
                    b[0] = pets[i];
                } else if (b[3] == null) {
                    b[3] = pets[i];
                } else {
                    // A third battle pet is benched, so at most two pets fight.
                    pets[i].battleState = 0;
                }
            }
        }
        // Items are rebuilt with knockedOut 0 and refreshStats sets the flags, so call it after
        // this.
        items = new Item[4];
        for (int i = 0; i < 4; i++) {
            if (b[i] == null) {
                b[i] = new Creature();
            }
            items[i] = new Item();
            items[i].creature = b[i];
        }
    }

    /** Mount indexes (attrs[39] = index in pets) and the knocked-out flags of the battle slots. */
    public void refreshStats() {
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < petCount; i++) {
                if (heroes[h].mount == pets[i]) {
                    // The index is stored so that persist saves the mount, which write skips;
                    // build puts the mount back from it.
                    heroes[h].attrs[39] = i;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            items[i].knockedOut = battleSlots[i].battleState == 1 && !battleSlots[i].isAlive() ? 1 : 0;
        }
    }

    // a ridden pet fights with its rider, not in a slot of its own
    public void refreshMounts() {
        for (int h = 0; h < 2; h++) {
            if (heroes[h].mount != null) {
                // Ridden pets are benched first so they do not take slot 0 or 3.
                heroes[h].mount.battleState = 0;
            }
        }
        rebuildBattleSlots();
        refreshStats();
    }

    /** 参战/休战: a pet joins while a pet slot (0 or 3) is free, or leaves the battle. */
    public void toggleBattle(Creature c, boolean show) {
        String s = "已脱离战斗序列。";
        if (c.battleState == 1) {
            c.battleState = 0;
        } else if (battleSlots[0].battleState == 0 || battleSlots[3].battleState == 0) {
            c.battleState = 1;
            s = "已加入战斗序列。";
        } else {
            s = "无法参战，参战妖兽已满。";
        }
        // A joining pet lands in the first free slot of 0 and 3, in its order in pets.
        rebuildBattleSlots();
        refreshStats();
        if (show) {
            game.showText(c.name + s, 0);
            game.townView.refreshStatus();
        }
    }

    // before saving: mount indexes up to date
    public void clear() {
        overlay = null;
        refreshStats();
    }

    /**
     * Loads slot 0 (record 11: city, tutorials, stage, money, spirit, both heroes) or slot 1
     * (record 12: the pets), or builds the new-game party when the record is missing.
     */
    public void build(int slot) {
        byte[] b = GameUtil.record(11 + slot, null, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try {
            if (slot == 0) {
                heroes = new Creature[2];
                if (b[0] == -1) {
                    currentCity = 0;
                    tutorial = 0;
                    stage = 0;
                    game.money = 5000;
                    game.spirit = 10000;
                    for (int h = 0; h < 2; h++) {
                        heroes[h] = create(GameData.heroBases[h], GameData.heroNames[h], h, 1);
                        // heroes do not age: a full lifespan bar (its maximum divides)
                        heroes[h].attrs[24] = heroes[h].attrs[25] = 100;
                        heal(heroes[h]);
                    }
                    // Only hero 0 fights at first, so slot 2 gets a placeholder.
                    heroes[0].battleState = 1;
                } else {
                    currentCity = in.readByte();
                    tutorial = in.readByte();
                    if (tutorial > 0) {
                        // the 河图 tutorial opened 河图 (ScreenPanel.refresh)
                        game.townView.selectedIndex = 0;
                    }
                    stage = in.readInt();
                    game.money = in.readInt();
                    game.spirit = in.readInt();
                    for (int h = 0; h < 2; h++) {
                        read(in, heroes[h] = new Creature());
                    }
                }
            } else {
                pets = new Creature[10];
                petCount = 0;
                if (b[0] == -1) {
                    for (int i = 0; i < GameData.startingPets.length; i++) {
                        int m = GameData.startingPets[i];
                        addPet(m, 1, ScreenPanel.partyIndexes[m], 0);
                    }
                    // The first starting pet joins the battle, so startingPets must not be empty.
                    pets[0].battleState = 1;
                    // Drops the 获得妖兽 notices that addPet left, so a new game opens without them.
                    overlay = null;
                } else {
                    petCount = in.readByte();
                    for (int i = 0; i < petCount; i++) {
                        read(in, pets[i] = new Creature());
                    }
                }
                // This needs the heroes from build(0), so slot 1 must be built after slot 0.
                for (int h = 0; h < 2; h++) {
                    if (heroes[h].attrs[39] >= 0) {
                        heroes[h].mount = pets[heroes[h].attrs[39]];
                    }
                }
                // battleSlots and items exist only after build(1); paint and handleKey read every
                // slot.
                battleSlots = new Creature[4];
                rebuildBattleSlots();
                refreshStats();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes slot 0 or 1 (see build); slot 0 also marks that a save exists (record 2). */
    public void persist(int slot) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            // Fields go out in the order build reads them, so change both together.
            if (slot == 0) {
                o.writeByte(currentCity);
                o.writeByte(tutorial);
                o.writeInt(stage);
                o.writeInt(game.money);
                o.writeInt(game.spirit);
                write(o, heroes[0]);
                write(o, heroes[1]);
                // record 9 as load step 0 reads it: chapter, then the side-story flags
                byte[] f = new byte[GameData.sideStoryFlags.length + 1];
                f[0] = GameData.chapter;
                System.arraycopy(GameData.sideStoryFlags, 0, f, 1, f.length - 1);
                GameUtil.record(9, f, 2);
                GameUtil.record(2, new byte[] {1}, 2);
            } else {
                o.writeByte(petCount);
                for (int i = 0; i < petCount; i++) {
                    write(o, pets[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameUtil.record(11 + slot, b.toByteArray(), 2);
    }

    /** Every field of c but mount (a hero's mount comes back from attrs[39]). */
    public static void write(OutputStream s, Creature c) {
        DataOutputStream o = new DataOutputStream(s);
        try {
            for (int i = 0; i < c.attrs.length; i++) {
                o.writeInt(c.attrs[i]);
            }
            for (int i = 0; i < c.skills.length; i++) {
                // Each row goes out without a length; read gets it back by the size of
                // c.skills[i].
                o.write(c.skills[i]);
            }
            o.write(c.talents);
            o.writeByte(c.kind);
            o.writeByte(c.state);
            o.writeByte(c.battleState);
            o.writeByte(c.riderIndex);
            o.writeBoolean(c.rideable);
            // writeUTF needs a non-null name of at most 65535 encoded bytes; otherwise the
            // exception is printed and the fields after it are not written.
            o.writeUTF(c.name);
            o.writeInt(c.spriteId);
            o.writeInt(c.cursorX);
            o.writeInt(c.cursorY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one creature in exactly the order write writes it. Skill rows and talents are filled
     * with readFully, so their arrays must already have the sizes they had when written, because
     * no lengths are stored.
     */
    public static void read(InputStream s, Creature c) {
        // DataInputStream reads no bytes ahead, so successive read calls on one stream, as in
        // build, each pick up exactly where the previous creature ended.
        DataInputStream in = new DataInputStream(s);
        try {
            for (int i = 0; i < c.attrs.length; i++) {
                c.attrs[i] = in.readInt();
            }
            for (int i = 0; i < c.skills.length; i++) {
                in.readFully(c.skills[i]);
            }
            in.readFully(c.talents);
            c.kind = in.readByte();
            c.state = in.readByte();
            c.battleState = in.readByte();
            c.riderIndex = in.readByte();
            c.rideable = in.readBoolean();
            c.name = in.readUTF();
            c.spriteId = in.readInt();
            c.cursorX = in.readInt();
            c.cursorY = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
