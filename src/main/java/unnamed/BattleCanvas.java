package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameScreen;

/**
 * Screen 103, the field and battle view. The town screens use its icons, the fusion table, the
 * target selection for skills and items (screen 46), the skill cursor and the loading bar.
 */
public class BattleCanvas extends Widget {
    /** A battle-field cell: state of its effect (0 waiting, 1-7 running, 8 done) and its status. */
    public static class Cell {
        public byte state;
        public byte status;
    }

    // Sprite sheets of the item icons, the skill (58+: talent) icons and the monsters.
    static final int ITEM_ICONS = 98, SKILL_ICONS = 99, MONSTERS = 100;
    // Element e (0 金 1 木 2 水 3 火 4 土) generates GENERATES[e] and overcomes OVERCOMES[e].
    static final byte[] GENERATES = {2, 3, 1, 4, 0}, OVERCOMES = {1, 4, 3, 0, 2};
    // Consumables 0-9: hp and mp restored; 8 and 9 revive.
    static final short[] ITEM_HP = {100, 300, 800, 0, 0, 0, 300, 1000, 200, 9999};
    static final short[] ITEM_MP = {0, 0, 0, 80, 200, 500, 200, 1000, 0, 0};
    // Party order of the battle slots: heroes 1 and 2, then pets 3 and 0.
    static final byte[] ORDER = {1, 2, 3, 0};
    // Bar colours by style: hp, mp, exp, loading.
    static final int[] BAR_COLORS = {0xE02010, 0x2060E0, 0xE0C020, 0xFFA030};

    public GameScreen game;
    public int hp, maxHp, mp, maxMp;
    // Block 11 battle-field tables.
    public short[][][] cellSizes;
    public byte[][] offsetX;
    public Image mapIcon;
    public Image upArrow;
    public int selected;
    public Cell selectedCell;
    public Cell[] effects;
    public Creature fusionPet;
    // Columns by elementRelation; rows: damage %, hit % change, fusion %.
    public byte[][] fusionTable = {{100, 100, 100, 120, 80}, {0, 5, -5, 10, -10}, {20, 40, 25, 10, 15}};
    public Creature[] targets;

    public BattleCanvas(GameScreen game, int w, int h) {
        super(w, h);
        this.game = game;
    }

    public void init() {
        clearGrid();
    }

    public int nextStatus(int frame) {
        return -2;
    }

    protected void handleKey(int keyCode) {
    }

    protected void paint(Graphics g) {
        GameScreen.fillScreen(g, 0);
        if (effects != null) {
            updateEffects();
        }
    }

    protected boolean update() {
        // The bars fill towards their maximum; GameScreen holds the keys meanwhile.
        hp += (maxHp - hp + 3) / 4;
        mp += (maxMp - mp + 3) / 4;
        return false;
    }

    public void release() {
        reset();
    }

    public void reset() {
        fusionPet = null;
        targets = null;
        effects = null;
        selected = 0;
    }

    public void clearGrid() {
        selectedCell = new Cell();
        effects = null;
    }

    /** Opens the battle command menu. */
    public void openCommandMenu() {
        GameScreen.menuItems = new String[]{"攻击", "技能", "物品", "逃跑"};
        game.menuSel = 0;
    }

    public void updateEffects() {
        boolean live = false;
        for (int i = 0; i < effects.length; i++) {
            // Only states 1-7 advance, one step a call. A waiting 0 never advances here, and 8
            // stays.
            if (effects[i].state > 0 && effects[i].state < 8) {
                effects[i].state++;
            }
            live |= effects[i].state < 8;
        }
        // The list is dropped only when every cell has reached 8, since a waiting cell also counts
        // as live. An empty list is dropped at once.
        if (!live) {
            effects = null;
        }
    }

    /** A bar of w x h at (x, y) filled value/20, in the colour of style. */
    public void drawBar(int x, int y, int w, int h, int value, int style) {
        graphics.setColor(0x5A2D0C);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(BAR_COLORS[style]);
        // value is in twentieths of the inner width. With w 80 and value 10, the fill is 39 px.
        graphics.fillRect(x + 1, y + 1, (w - 2) * value / 20, h - 2);
    }

    public void drawItemIcon(int id, int x, int y) {
        GameUtil.loadResource(ITEM_ICONS);
        GameScreen.drawFrame(graphics, ITEM_ICONS, 0, x, y, id);
    }

    /** Skill id -1 is an empty slot, -2 a slot that can't learn. */
    public void drawSkillIcon(int id, int x, int y) {
        if (id != -1) {
            GameUtil.loadResource(SKILL_ICONS);
            // Every negative id other than -1 is drawn as frame 72.
            GameScreen.drawFrame(graphics, SKILL_ICONS, 0, x, y, id < 0 ? 72 : id);
        }
    }

    public void drawMonster(int spriteId, int x, int y, int pose, int transform) {
        GameUtil.loadResource(MONSTERS);
        // Frames are laid out two per sprite id, so sprite 3 with pose 1 is frame 7.
        GameScreen.drawFrame(graphics, MONSTERS, transform, x, y, spriteId * 2 + pose);
    }

    /** 0 same element, 1 a generates b, 2 b generates a, 3 a overcomes b, 4 b overcomes a. */
    public int elementRelation(int a, int b) {
        // The five elements give each unequal pair exactly one of the four relations. For example,
        // a 0 and b 1 gives 3, because OVERCOMES[0] is 1.
        return a == b ? 0 : GENERATES[a] == b ? 1 : GENERATES[b] == a ? 2 : OVERCOMES[a] == b ? 3 : 4;
    }

    /** Mana change (<= 0) of casting the caster's selected skill at its level. */
    public static int skillCost(Creature c) {
        // Column 6 of skillData picks the manaCosts row, and the skill level picks the column.
        return GameData.manaCosts[GameData.skillData[c.selectedSkill()][6]][c.selectedSkillLevel()];
    }

    public static boolean canUseItem(int id, Creature target) {
        // Items 8 and up only go on the dead. The others need a living target that is below its
        // maximum in a stat the item restores, so item 6 works if either hp or mp is short.
        return id >= 8 ? !target.isAlive() : target.isAlive() && (ITEM_HP[id] > 0 && !target.isHpFull() || ITEM_MP[id] > 0 && target.attrs[8] < target.attrs[9]);
    }

    public void useItem(int id, Creature target, boolean inBattle) {
        // Both stats are clamped to their maximum. An item with 0 for a stat leaves it unchanged.
        target.attrs[10] = Math.min(target.attrs[11], target.attrs[10] + ITEM_HP[id]);
        target.attrs[8] = Math.min(target.attrs[9], target.attrs[8] + ITEM_MP[id]);
        if (!inBattle) {
            game.showText(new StringBuffer().append(target.name).append("使用了").append(GameData.itemNames[id]).toString(), 0);
        }
    }

    /**
     * A healing or revive skill: the caster pays the mana, the target (a skill on all: every living
     * member of the party) gains the skill's value in hp.
     */
    public void castSkill(Creature caster, Creature target) {
        ScreenPanel p = game.townView;
        byte skill = caster.selectedSkill();
        // Only the magnitude of the table value is used, so a negative entry heals just the same.
        int value = Math.abs(GameData.values[skill][caster.selectedSkillLevel()]);
        // skillCost is <= 0, so adding it takes the mana away.
        caster.attrs[8] += skillCost(caster);
        for (int i = 0; i < p.targetSlotCount; i++) {
            Creature c = targets[p.targetSlots[i]];
            // && binds tighter than ||. The chosen target is always healed, even when dead. If
            // skillData[skill][2] is 1, every living member in the target slots is healed too.
            if (c == target || GameData.skillData[skill][2] == 1 && c.isAlive()) {
                c.attrs[10] = Math.min(c.attrs[11], c.attrs[10] + value);
            }
        }
        GameUtil.redraw = 1;
    }

    /** Enters screen 46 with the fighting party as the targets. */
    public void startTargetSelect() {
        ScreenPanel p = game.townView;
        // paintTarget reads returnScreen: 36 means an item was chosen, anything else a skill.
        game.returnScreen = game.screen;
        game.screen = 46;
        targets = game.hub.battleSlots;
        p.targetSlotCount = 0;
        for (int i = 0; i < 4; i++) {
            // Only members with battleState 1 are listed, in ORDER, so menuSel i maps to
            // targetSlots[i].
            if (targets[ORDER[i]].battleState == 1) {
                p.targetSlots[p.targetSlotCount++] = ORDER[i];
            }
        }
        p.targetSpan = 1;
        p.itemUsed = 0;
        game.menuSel = 0;
        GameUtil.redraw = 1;
    }

    /** Screen 46: the item or skill, the targets with their hp and mp; a used item closes it shortly after. */
    public void paintTarget() {
        ScreenPanel p = game.townView;
        GameScreen.fillScreen(graphics, 0xFFDC87);
        game.drawFrame(4, 4, 168, 200);
        BitmapFont.drawShadedString(graphics, game.returnScreen == 36 ? GameData.itemNames[p.selectedItem()[0]]
                : GameScreen.getSkillName(p.selectedPet.selectedSkill()), 88, 10, 17, 1);
        for (int i = 0; i < p.targetSlotCount; i++) {
            Creature c = targets[p.targetSlots[i]];
            // Rows are 40 px apart from y 34, and the cursor at 48 + menuSel * 40 sits 14 px into
            // its row.
            int y = 34 + i * 40;
            if (i == game.menuSel) {
                graphics.setColor(0xFFF0C0);
                graphics.fillRect(10, y - 2, 156, 38);
            }
            graphics.setColor(0x9E3E1B);
            BitmapFont.drawString(graphics, c.name, 14, y, 20);
            BitmapFont.drawString(graphics, c.attrs[10] + "/" + c.attrs[11], 162, y + 12, 24);
            BitmapFont.drawString(graphics, c.attrs[8] + "/" + c.attrs[9], 162, y + 24, 24);
            // Bars take twentieths: 150 hp of 300 fills 10.
            drawBar(14, y + 16, 80, 6, c.attrs[10] * 20 / c.attrs[11], 0);
            // A creature with max mp 0 gets an empty bar instead of a division by zero.
            drawBar(14, y + 28, 80, 6, c.attrs[9] == 0 ? 0 : c.attrs[8] * 20 / c.attrs[9], 1);
        }
        // While itemUsed is 0 the player is choosing. Once it is nonzero it counts paint calls,
        // and the screen closes when it passes 10.
        if (p.itemUsed == 0) {
            game.drawCursor(graphics, 160, 48 + game.menuSel * 40);
        } else if (++p.itemUsed > 10) {
            p.closeTargetSelect();
        }
        game.drawNo(graphics);
    }

    /** Moves c's cursor over the 4x2 skill grid; on a pet's status page row 2 is its talents. */
    public void moveSkillCursor(Creature c) {
        // A creature of kind 1 gets a third row, its talents, except on screen 102.
        int rows = c.kind == 1 && game.screen != 102 ? 3 : 2;
        int key = GameUtil.keyCode;
        if (key == -1) {
            // Adding rows - 1 keeps the remainder positive, so up from row 0 goes to the last row.
            c.cursorY = (c.cursorY + rows - 1) % rows;
        } else if (key == -2) {
            c.cursorY = (c.cursorY + 1) % rows;
        }
        // The talent row is only as wide as the talent array.
        int w = c.cursorY == 2 ? c.talents.length : 4;
        if (key == -3) {
            c.cursorX = (c.cursorX + w - 1) % w;
        } else if (key == -4) {
            c.cursorX = (c.cursorX + 1) % w;
        }
        // Moving up or down into a narrower row puts an out-of-range column on that row's last
        // cell.
        if (c.cursorX >= w) {
            c.cursorX = w - 1;
        }
        GameUtil.redraw = 1;
    }
}
