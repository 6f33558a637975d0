package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Game tables, filled from "/2" by GameScreen.loadAllData, and the sprite bank.
 *
 * Monster templates (45; ids 0-8 金, 9-17 木, 18-26 火, 27-35 土, 36-44 水; sprite id = monster id,
 * so 0, 9, 18, 27 and 36 are 圣兽; names GameScreen.monsterNames), in ScreenPanel, block 4:
 * partyFlags[m] element attrs[16] (0 金 1 木 2 水 3 火 4 土), partyIndexes[m] rarity attrs[13] 0-4,
 * rewardRows[m][0] = {强壮, 悟性, 体质, 灵巧, 成长} = attrs[0..3], attrs[15],
 * rewardRows[m][1] = {lifespan attrs[24] and [25], exp reward, gold reward},
 * partyLists[m] skill ids (skills[0], levels 0), partyTags[m] talent ids, descriptions[m].
 * New-game party, block 7: heroBases[h] = base of hero h (same 5 values), heroNames[h] hero
 * names, petCount = monster ids of the starting pets (level 1). Then applyTalents(), recalc()
 * and hp/mp set to their maximum.
 */
public final class GameData {
    // Sprite bank, one entry per sheet; the label* names are the same arrays.
    public static Image[] spriteImages = new Image[129];
    // [sheet][frame] = {x, y, w, h}
    public static short[][][] spriteFrames = new short[129][][];
    // [sheet][frame] = {dx, dy}
    public static short[][][] spriteOffsets = new short[129][][];
    /**
     * Like the other bank arrays, 129 entries by sheet id 0-128. There is one byte per frame,
     * created zero-filled by loadResource with the frame table.
     */
    public static byte[][] spriteFlags = new byte[129][];
    // [sheet][anim] = {frame0, ticks0, frame1, ticks1, ...}
    public static short[][][] frames = new short[129][][];
    // Hero animations, [0][anim] as in frames.
    public static short[][][] animData;
    /**
     * Indexed by hero. loadHeroSprite loads an image, and drawHero draws it with the one frame
     * table all heroes share.
     */
    public static Image[] heroSprites = new Image[2];

    // Block 5: skills 0-57 (10 per element in the order 金 木 水 火 土, then 50-57).
    // skillData[s] = {element, kind (0 hurt, 1 heal, 2 revive, 3 state), target (0 one, 1 all),
    // state effect (-1 none, else ScreenPanel.effectNames), power, hits, manaCosts row}.
    public static byte[][] skillData;
    // [s] = {a per level 0-2, b per level 0-2} for textTemplates
    public static short[][] values;
    public static String[] unitNames;
    // manaCosts[row][level]: mana change of a cast (<= 0)
    public static short[][] manaCosts;
    public static String[] textTemplates;
    public static byte[] monsterNames;
    public static byte[] monsterLevels;
    public static byte[] monsterAttrs;

    // Block 6: items 0-59.
    public static short[] prices;
    // 0 consumable, 1 weapon, 11 armour, 12 second armour, 3 accessory
    public static byte[] itemTypes;
    // [id - 10]: weapons {owner hero, 0, patk/100, patk%100, matk/100, matk%100}, armour {pdef,
    // mdef, hp, mp}, accessories {0}
    public static short[][] equipTemplates;
    /**
     * Indexed by item id. useItem and the target screen show these names.
     */
    public static String[] itemNames;
    public static String[] itemDescs;

    // Block 7: the new-game party.
    public static short[][] heroBases;
    /**
     * Indexed by hero h, like heroBases.
     */
    public static String[] heroNames;
    public static byte[] startingPets;

    // Block 8: system menu and tabs.
    public static String[] menuTitles;
    public static String[][] menuLabels;
    public static String[] shopTabs;
    public static String[] journalTabs;

    // Block 9: element names 金 木 水 火 土.
    public static String[] elementNames;
    public static byte[] skillCount;

    // Block 10: {title, text} per chapter and per side story.
    public static String[][] storyTexts;
    /**
     * Same index as sideStoryFlags.
     */
    public static String[][] sideStories;
    // Per side story: 0 hidden, 1 in progress, 2 done (record 9).
    public static byte[] sideStoryFlags;
    // Main chapters reached, 1-based.
    public static byte chapter;
    public static byte[] storyFlags;
    public static String[][] sideStoryList;

    // Block 13: talents 0-13 (Creature.applyTalents).
    public static String[] talentNames;
    /**
     * Indexed by talent id. Creature.talentDescription puts it after the name, on a new line.
     */
    public static String[] talentDescs;
    public static byte[] mapState;
}
