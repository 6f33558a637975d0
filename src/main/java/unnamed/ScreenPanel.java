/*
 * Runs the town-side menu screens of the game: the system menu, the hero and pet status panels
 * with equipment, skills, riding and feeding, the shop, market and bag with their quantity popups,
 * the monster collection, the journal, five upgradeable buildings that craft items or teach skills
 * and talents, and pet fusion. The value of game.screen picks both the drawing branch in paint and
 * the key branch in handleKey, so the open methods set screen together with the shared GameUtil
 * cursor fields (col, row, top, page) before the next frame. The inventory lives in items, indexed
 * by category and then slot, and equipped pieces are linked to heroes through attrs slots from 18
 * onward and an owner field at index 2 of each entry. Selection state such as selectedPet,
 * cursorIndex, menuIndex, step and confirming is written by the key handlers and read by the
 * painters, and handleKey always ends by resetting the game's input.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenPanel extends Widget {
   /**
    * Back reference used for the current screen id, the hub (pets, heroes, battle slots), the
    * battle view, money, spirit and the shared menu selection.
    */
   private main.GameScreen game;
   /**
    * Drawing target for every private draw helper in this class; nothing here assigns it, so the
    * owner has to set it before paint runs, while paint's own parameter is only used for a few
    * screens.
    */
   public Graphics graphics;
   /**
    * Item ids sold by the open shop, taken by selectShop straight from shopStock for the chosen
    * shop; shopPrices runs parallel to it.
    */
   private byte[] shopItemIds;
   private short[] shopPrices;
   /**
    * Digit colour index handed to drawValue for each of the four status bars and for the two bars
    * on a full pet card, looked up by bar index.
    */
   private byte[] digitColors = new byte[]{1, 2, 3, 3};
   /**
    * Four [current, maximum] pairs drawn as bars on the status panel: HP from attrs 10/11, MP from
    * attrs 8/9, experience against maxExp, and lifespan from attrs 24/25; refreshStatus rebuilds
    * it whenever the selected pet changes.
    */
   private int[][] barValues;
   /**
    * The attrs index holding the equipped item slot for each of the five equipment menu entries;
    * the last entry, 41, is the second accessory, which equipItem reaches by remapping slot 4 to
    * 23 so that slot + 18 gives 41.
    */
   private byte[] equipSlots = new byte[]{18, 19, 20, 21, 41};
   /**
    * Two stat labels per equipment menu entry, compared old against new in the equipment chooser;
    * statPairIndexes gives the matching item fields, read through weaponStat for entry 0 and
    * armorStat for entries 1 and 2.
    */
   private String[][] statPairNames;
   private byte[][] statPairIndexes;
   /**
    * Rows of the attribute column on the status panel and the pet roster, with the attrs index of
    * each in attrIndexes; the last row (attrs 15) is hidden for heroes by drawAttributes.
    */
   private String[] attrLabels;
   private byte[] attrIndexes;
   /**
    * Labels for the right-hand combat column; drawAttributes adds the equipment bonus in attrs 31
    * and 33 to the first and third entries only.
    */
   private String[] combatLabels;
   private byte[] combatIndexes;
   /**
    * Labels and attrs indexes of the four base traits that the fusion preview compares between the
    * main pet and the fused result.
    */
   final String[] traitLabels;
   final byte[] traitIndexes;
   /**
    * Inventory as items[category][slot][field]: field 0 is the item id and field 1 the count, with
    * an entry counted as empty when its count is zero or less; equipment entries also carry an
    * owner in field 2 (-1 none, 2 shared by both heroes, otherwise a hero index) and their
    * template data after that header.
    */
   public short[][][] items;
   /**
    * Page count for each bag tab, shown as the "current/total" page label and passed to
    * moveCountedGrid as the number of pages the tab can scroll through.
    */
   public short[] gridSizes;
   /**
    * Item ids offered on each market tab, indexed by tab (GameUtil.col) and then by the cursor
    * row.
    */
   public byte[][] marketItems;
   /**
    * Stock of each shop as item ids, indexed by shop number; selectShop takes one row as
    * shopItemIds.
    */
   public byte[][] shopStock;
   /**
    * Amount chosen in the quantity popup; openQuantity starts it at 1 and handleQuantityKey keeps
    * it between 1 and the computed maximum.
    */
   private short quantity;
   public String[] shopNames;
   /**
    * Completion shown on the journal header, 0 to 100, recomputed by selectJournalTab for the
    * current tab.
    */
   private byte percent;
   private String shopName;
   /**
    * True while focus is inside a grid or list rather than on the tab row or building map; the
    * bag, sell, market, collection and building screens all share this flag.
    */
   public boolean active;
   /**
    * Entries of the status panel's left menu as built by refreshStatus; menuIndex indexes into it.
    */
   private String[] menuLabels;
   /**
    * Candidate item slots for the equipment chooser built by buildTargetList; index 0 is always
    * -1, the unequip cell, and the chooser cell (row << 2) + col indexes into it.
    */
   private short[] targets;
   /**
    * When 1, leaving the shop grid switches to screen -70 and clears the flag instead of closing
    * the hub menu.
    */
   byte returnFlag;
   /**
    * Hub pet indexes of the fusion's main and secondary pets; -1 until chosen, which the fusion
    * painters check before drawing either card.
    */
   private short mainPetIndex;
   private short subPetIndex;
   public static byte[] partyFlags;
   public static byte[][] partyLists;
   public static byte[] partyIndexes;
   public static byte[][] partyTags;
   /**
    * Descriptions of collection monsters, indexed the same way as monsterNames and flags (tab * 9
    * + row).
    */
   public static short[][][] rewardRows;
   public static String[] descriptions;
   /**
    * Target selection for using an item or casting a skill out of battle: targetSlots maps a
    * position to an index into the battle view's targets, targetSlotCount is how many positions
    * exist, and targetSpan is how many consecutive positions, wrapping, one use covers.
    */
   byte[] targetSlots;
   byte targetSlotCount;
   byte targetSpan;
   /**
    * Set to 1 once an item has been used on the target screen so that later keys are ignored until
    * closeTargetSelect clears it.
    */
   byte itemUsed;
   /**
    * Stage of a multi-step confirm, whose meaning depends on the screen: in fusion phase 4 it is 0
    * for the preview, 1 for asking about skill inheritance and 2 for asking to pay; on the feeding
    * screen 1 shows the confirm box; on the bag screen 0 lets confirm start target selection.
    */
   public byte confirmState;
   /**
    * Set to 1 after a fusion has been paid for and finished.
    */
   public byte fusionDone;
   /**
    * Scroll text shown for each fusion phase; entry 2 is rebuilt by showFusionHint from the main
    * pet's element.
    */
   public String[] fusionHints;
   /**
    * Hint strings for the status panel, picked by drawPetPanel from the menu entry and subMode (0
    * for browsing, 1 hero attributes, 2 pet attributes, 3 inside the skill grid).
    */
   public String[] hints;
   /**
    * Position in the list that moveCursor walks (battle slots or the pet list); removePet adjusts
    * it when an earlier pet is removed.
    */
   private byte cursorIndex;
   /**
    * Row of the status panel's left menu; moveCursor sets it to -1 when no usable entry exists,
    * and handlePetKey then only reacts to the back key.
    */
   private byte menuIndex;
   /**
    * battleCount is how many battle slots hold a creature in battle (battleState 1); battleOrder
    * is the selected pet's position among them in slot order 1, 2, 3, 0, both recomputed by
    * refreshStatus.
    */
   private byte battleOrder;
   private byte battleCount;
   /**
    * Creature whose status, skills, equipment or building page is shown; set by moveCursor and
    * read by most painters, so it must be non-null while screens 2, 45 or the skill and talent
    * buildings are open.
    */
   public Creature selectedPet;
   /**
    * Output of findItem and findFreeSlot: the category and slot found, itemSlot being -1 when the
    * search failed; addItem and useItem read them right after the search.
    */
   private byte itemGrid;
   private byte itemSlot;
   /**
    * Which list the pet panel browses: 0 for the four battle slots, 1 for the whole pet list.
    */
   private int listSource;
   /**
    * Absolute index of the shop cell under the cursor, pageSize * page + row * 5 + col, written by
    * drawShop and read by the shop key handler and purchase code.
    */
   private int selectedGrid;
   /**
    * Building whose inner page is open, or -1 while the building map or its use/upgrade menu is
    * showing.
    */
   private byte buildingIndex;
   /**
    * Level of each of the five buildings: -1 while locked, otherwise 0 to 4; it decides how many
    * recipes, skill columns and talent options are offered.
    */
   public byte[] buildingLevels;
   /**
    * Building names as three single characters each, drawn stacked on the map and joined into page
    * titles and descriptions.
    */
   private String[][] buildingNames;
   private String[] buildingDescs;
   /**
    * Map label position for each building as x, y pairs read at [i << 1] and [(i << 1) + 1].
    */
   private short[] buildingPositions;
   /**
    * Recipe item ids for the open crafting building, built by buildGrid from the building's level.
    */
   private byte[] gridItems;
   /**
    * 1 while a confirm box is shown for an upgrade, a craft or a learn; the next confirm key pays
    * and resets it, the back key steps it down.
    */
   private byte confirming;
   /**
    * Paging and grid shape of the open building page; the use action sets rows and pages per
    * building while columns stay at 5.
    */
   private byte pageCount;
   private byte gridCols;
   private byte gridRows;
   /**
    * Recipe id picked on the crafting grid, kept so the confirm box and payment refer to the same
    * item.
    */
   private int craftTarget;
   /**
    * Skill ids taught by the skill building, five rows of five; the row comes from page * 2 + row
    * and only columns up to the building's level can be chosen.
    */
   private byte[][] skillTable;
   /**
    * Layout of the skill page: x, y of the pet's first skill slot, then x, y of the first table
    * cell.
    */
   private int[] slotPositions;
   private int cellWidth;
   private int cellHeight;
   /**
    * Talent ids offered by the talent building, one row per building level, growing from 1 to 8
    * entries; talentCost runs parallel and gives the spirit price, gold being ten times that.
    */
   private byte[][] talentOptions;
   /**
    * Spirit price per skill table column; gold is ten times as much, so column 2 costs 40 spirit
    * and 400 gold.
    */
   private int[] skillCost;
   private int[][] talentCost;
   private int[] talentPositions;
   /**
    * Skill table row picked at step 2, page * 2 + row; the learn code refuses values of 5 or more
    * and resets it to 0 after learning or backing out.
    */
   private byte skillRow;
   /**
    * Start point of the slide animation for a just-learned icon, set to the table cell it came
    * from; 0 in either coordinate stops the slide, which is what moving the slot cursor does.
    */
   private int slideX;
   private int slideY;
   /**
    * Stage on the skill and talent pages: 0 choosing the pet, 1 choosing the pet's slot, 2
    * choosing what to learn.
    */
   private byte step;
   private byte selectedSlot;
   /**
    * Index of the highlighted talent option, row * 5 + col.
    */
   private int talentIndex;
   /**
    * Capture flags per collection monster, 1 meaning caught, laid out as nine entries per element
    * tab.
    */
   public byte[] flags;
   public byte selectedIndex;
   public byte locked;
   public short[] slotSelection;
   /**
    * Blink state flipped by drawCollection every fifth frame, with blinkTimer counting the frames
    * in between.
    */
   private byte blink;
   private byte blinkTimer;
   private String[] elementPrefixes;
   /**
    * Frame of the main menu background for each of its tabs.
    */
   private byte[] menuFrames;
   /**
    * True while the fusion result overlay is drawn over the main menu; the next confirm or back
    * key on the main menu only closes it.
    */
   private boolean fusionOpen;
   private Creature fusionResult;
   /**
    * Status panel row to reopen after feeding from the battle-slot list; starts at 2, the first
    * pet row.
    */
   private byte returnRow;
   /**
    * Text for each weapon effect kind, indexed by field 3 of a weapon entry.
    */
   private String[] effectNames;
   /**
    * Ride preview: the first confirm on the ride page computes mountStats, the six projected hero
    * stats (max HP, max MP, physical and magic attack, physical and magic defence), and the second
    * confirm applies the mount.
    */
   private boolean mountPreview;
   private int[] mountStats;
   /**
    * Animated marker drawn over the selected slot, created on first use by drawCursorIcon.
    */
   private Animation cursorAnimation;

   /**
    * The base is always sized 176 by 208, the screen size every drawing routine here assumes;
    * width and height are not passed on.
    */
   public ScreenPanel(main.GameScreen game, int width, int height) {
      super(176, 208);
      this.statPairNames = new String[][]{{"物攻", "法攻"}, {"物防", "生命"}, {"法防", "法力"}, {"生命", "法力"}, {"生命", "法力"}};
      this.statPairIndexes = new byte[][]{{7, 9}, {3, 5}, {4, 6}, {5, 6}, {5, 6}};
      this.attrLabels = new String[]{"强壮", "悟性", "体质", "灵巧", "成长"};
      this.attrIndexes = new byte[]{0, 1, 2, 3, 15};
      this.combatLabels = new String[]{"物攻", "物防", "法攻", "法防"};
      this.combatIndexes = new byte[]{4, 5, 6, 7};
      this.traitLabels = new String[]{"强壮", "悟性", "健康", "敏捷"};
      this.traitIndexes = new byte[]{0, 1, 2, 3};
      this.quantity = 0;
      this.active = false;
      this.targets = new short[]{-1};
      this.returnFlag = 0;
      this.targetSlots = new byte[4];
      this.fusionDone = 0;
      this.listSource = 0;
      this.selectedGrid = 0;
      this.buildingIndex = -1;
      this.buildingNames = new String[][]{{"铁", "匠", "铺"}, {"修", "行", "林"}, {"凝", "神", "池"}, {"珍", "宝", "坊"}, {"炼", "丹", "炉"}};
      this.buildingDescs = new String[]{"武器不够犀利？装备不够华丽，那就来这里打造吧。", "好的技能让你的妖兽更强大，来给妖兽学习更强大的技能吧！", "妖兽有不好的天赋？快来这里给它洗掉并换上好的天赋啊。", "想要珍贵的饰品吗？珍宝坊可以帮你哦！", "药不够了？不怕，有炼丹炉呢亲！"};
      // Five map label positions as x, y pairs, one pair per building in the same order as
      // buildingNames.
      this.buildingPositions = new short[]{16, 18, 145, 25, 145, 146, 16, 132, 89, 81};
      this.gridItems = null;
      this.confirming = 0;
      this.pageCount = 2;
      this.gridCols = 5;
      this.gridRows = 4;
      this.craftTarget = 0;
      this.skillTable = new byte[][]{{5, 6, 7, 8, 9}, {15, 16, 17, 18, 19}, {25, 26, 27, 28, 29}, {35, 36, 37, 38, 39}, {45, 46, 47, 48, 49}};
      this.slotPositions = new int[]{61, 16, 20, 79};
      this.cellWidth = 27;
      this.cellHeight = 27;
      // The row grows with the building's level; each id is drawn with icon 58 + id and named by
      // GameData.talentNames.
      this.talentOptions = new byte[][]{{0}, {0, 2}, {0, 2, 10, 6}, {0, 2, 10, 6, 4, 8}, {0, 2, 10, 6, 4, 8, 12, 13}};
      this.skillCost = new int[]{10, 20, 40, 80, 160};
      // Parallel to talentOptions, so at level 2 the fourth option (id 6) costs 40 spirit and 400
      // gold.
      this.talentCost = new int[][]{{10}, {10, 20}, {10, 20, 40, 40}, {10, 20, 40, 40, 80, 80}, {10, 20, 40, 40, 80, 80, 160, 160}};
      this.talentPositions = new int[]{40, 36, 21, 79};
      this.skillRow = 0;
      this.slideX = 0;
      this.slideY = 0;
      this.step = 0;
      this.selectedSlot = 0;
      this.talentIndex = 0;
      this.selectedIndex = -1;
      // One selection per slot, -1 meaning none.
      this.slotSelection = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
      this.blink = 0;
      this.blinkTimer = 0;
      this.elementPrefixes = new String[]{"金系-", "木系-", "火系-", "土系-", "水系-"};
      // Background frame per main menu tab, indexed by GameUtil.col in drawMainMenu.
      this.menuFrames = new byte[]{1, 9, 14, 35, 42};
      this.fusionOpen = false;
      this.fusionResult = null;
      this.returnRow = 2;
      this.effectNames = new String[]{"获取金币", "使目标混乱", "使目标物封", "使目标受到持续烧伤", "使目标魔封"};
      this.mountPreview = false;
      this.mountStats = null;
      this.cursorAnimation = null;
      this.game = game;
   }

   /**
    * Fills the shared menu with this shop's name, sell and leave, puts the selection on the first
    * entry and loads the stock through selectShop.
    */
   final void openShopMenu(int shop) {
      main.GameScreen.menuItems = new String[]{this.shopNames[shop], "卖出", "离开"};
      this.game.menuSel = 0;
      this.selectShop(shop);
   }

   /**
    * Loads a shop's greeting, name, stock and prices; the greeting table has four entries, so shop
    * must be between 0 and 3.
    */
   public final void selectShop(int shop) {
      String[] greetings = new String[]{"我的武器是神兵阁直销的,绝对便宜。", "穿好衣服，人帅了挨打也不痛了。", "有病治病，没病也能保平安啊。", "哎，大哥~大哥，别走！来挑挑啊。"};
      // The greeting is wrapped to lines of at most 150 pixels for the tip box.
      main.GameScreen.tipLines = GameUtil.wrapText(greetings[shop], 150);
      this.shopName = this.shopNames[shop];
      // The hub keeps the shop index so other screens can tell which shop is open.
      this.game.hub.shopIndex = (byte)shop;
      // The stock row is used directly, so changing shopItemIds would change the shared stock
      // table too.
      this.shopItemIds = this.shopStock[shop];
      this.shopPrices = new short[this.shopItemIds.length];

      // Prices are copied per item so the shop grid indexes them like the ids; for example stock
      // {a, b} gives prices {prices[a], prices[b]}.
      for(byte i = 0; i < this.shopPrices.length; ++i) {
         this.shopPrices[i] = GameData.prices[this.shopItemIds[i]];
      }
   }

   /**
    * Steps cyclically through list to the next creature that is non-null and whose state is not
    * -1, then makes it the selected pet and rebuilds the panel data. Direction 0 means start from
    * the first usable entry: the index is set to -1 and stepped by +1, so it tries index 0 first.
    */
   final void moveCursor(int direction, Creature[] list) {
      if(direction == 0) {
         this.cursorIndex = -1;
         direction = 1;
      }

      byte tries = 0;

      do {
         // Adding list.length before the modulo keeps backward steps non-negative: with 4 entries
         // and index 0, direction -1 gives (0 + 4 - 1) % 4 = 3.
         this.cursorIndex = (byte)((this.cursorIndex + list.length + direction) % list.length);
         // After more steps than the list has entries every slot has been tried, so the selection
         // is cleared and menuIndex set to -1, which callers and handlePetKey treat as "no pet".
         if(++tries > list.length) {
            this.menuIndex = -1;
            this.selectedPet = null;
            return;
         }
      } while(list[this.cursorIndex] == null || list[this.cursorIndex].state == -1);

      this.selectedPet = list[this.cursorIndex];
      // The new pet's menu can be shorter than the old one (a pet that cannot be ridden has four
      // entries instead of five), so menuIndex is pulled back to 0 when it no longer fits.
      this.refreshStatus();
      if(this.menuIndex >= this.menuLabels.length) {
         this.menuIndex = 0;
      }
   }

   /**
    * Rebuilds the status panel data for selectedPet: the left menu labels, the four bar pairs, and
    * the battle count and position. Does nothing while no pet is selected.
    */
   public final void refreshStatus() {
      if(this.selectedPet == null) {
         return;
      }

      String[] labels;
      // Kind 0 marks a hero, which gets attributes, skills and equipment; pets get attributes,
      // skills, battle toggle, feeding and, if rideable, riding.
      if(this.selectedPet.kind == 0) {
         labels = new String[]{"属性", "技能", "装备"};
      } else {
         labels = new String[]{"属性", "技能", "参战", "喂食", "骑乘"};
         if(!this.selectedPet.rideable) {
            labels = new String[]{"属性", "技能", "参战", "喂食"};
         }

         // The third pet entry reads 参战 when the pet can be sent to battle and 休战 when it is
         // already fighting (battleState 1) or ridden by a hero (riderIndex not 0).
         if(this.selectedPet.battleState != 1 && this.selectedPet.riderIndex == 0) {
            labels[2] = "参战";
         } else {
            labels[2] = "休战";
         }
      }

      this.menuLabels = labels;
      // attrs 10/11 are current and maximum HP, 8/9 current and maximum MP, 22 experience against
      // maxExp, 24/25 lifespan; drawPetPanel divides by the second value of each pair.
      this.barValues = new int[][]{{this.selectedPet.attrs[10], this.selectedPet.attrs[11]}, {this.selectedPet.attrs[8], this.selectedPet.attrs[9]}, {this.selectedPet.attrs[22], this.selectedPet.maxExp()}, {this.selectedPet.attrs[24], this.selectedPet.attrs[25]}};
      this.battleOrder = 0;
      this.battleCount = 0;

      // Counts battle slots whose occupant is in battle.
      for(byte i = 0; i < 4; ++i) {
         if(this.game.hub.battleSlots[i] != null && this.game.hub.battleSlots[i].battleState == 1) {
            ++this.battleCount;
         }
      }

      // Walks the slots in order 1, 2, 3, 0, counting fighters until the selected pet is reached,
      // so battleOrder is its 1-based position; if the pet is not fighting it ends equal to
      // battleCount.
      byte[] order = new byte[]{1, 2, 3, 0};

      for(byte i = 0; i < 4; ++i) {
         if(this.game.hub.battleSlots[order[i]] != null && this.game.hub.battleSlots[order[i]].battleState == 1) {
            ++this.battleOrder;
            if(this.game.hub.battleSlots[order[i]] == this.selectedPet) {
               return;
            }
         }
      }
   }

   /**
    * Puts count of item id into the bag and returns 1, or shows a message and returns -1 when the
    * stack or the bag is full; purchase and craft code only charge when the result is not -1.
    * Consumables (category 0) stack on the first existing stack, equipment gets a new entry built
    * from its template unless a stack already exists.
    */
   final byte addItem(int id, int count) {
      this.itemGrid = itemCategory(id);
      // findItem sets itemSlot to the first stack with this id and a positive count, or -1.
      this.findItem(id, 1);
      if(this.itemGrid == 0) {
         if(this.itemSlot != -1) {
            this.items[this.itemGrid][this.itemSlot][1] += count;
            // Stacks are capped at 99; an overflowing add leaves the stack at 99 and reports
            // failure, for example 95 + 10 ends at 99 with -1 returned.
            if(this.items[this.itemGrid][this.itemSlot][1] > 99) {
               this.items[this.itemGrid][this.itemSlot][1] = 99;
               this.game.showText("道具已满", 1);
               return -1;
            }
         } else {
            // No stack yet: the first slot whose count is zero or less is reused.
            this.findFreeSlot(id);
            if(this.itemSlot == -1) {
               this.game.showText("背包已满", 1);
               return -1;
            }

            this.items[this.itemGrid][this.itemSlot][0] = (byte)id;
            this.items[this.itemGrid][this.itemSlot][1] = (byte)count;
         }
      } else if(this.itemSlot == -1) {
         this.findFreeSlot(id);
         if(this.itemSlot == -1) {
            this.game.showText("背包已满", 1);
            return -1;
         }

         // equipment entries carry a header (id, count, owner[, effect]) before the template data
         short[] template = GameData.equipTemplates[id - 10];
         // Weapons (category 1) get a five-field header with field 3, the effect kind, starting at
         // -1; other categories get a three-field header, and the template follows the header.
         short[] item;
         if(this.itemGrid == 1) {
            item = new short[template.length + 5];
            item[3] = -1;
            System.arraycopy(template, 0, item, 5, template.length);
         } else {
            item = new short[template.length + 3];
            System.arraycopy(template, 0, item, 3, template.length);
         }

         // Field 2 is the owner, -1 meaning not worn by anyone.
         item[2] = -1;
         // The empty slot's old count is zero or negative, and it is added to the new count.
         item[1] = (byte)(this.items[this.itemGrid][this.itemSlot][1] + count);
         item[0] = (byte)id;
         this.items[this.itemGrid][this.itemSlot] = item;
      } else {
         this.items[this.itemGrid][this.itemSlot][1] += count;
         if(this.items[this.itemGrid][this.itemSlot][1] > 99) {
            this.items[this.itemGrid][this.itemSlot][1] = 99;
            this.game.showText("道具已满", 1);
            return -1;
         }
      }

      return 1;
   }

   /**
    * For consumables and category 3 items, removes one from the first stack of id with a positive
    * count and returns 0, or returns -1 when there is none.
    */
   public final int useItem(int id, int count) {
      this.itemGrid = itemCategory(id);
      if(this.itemGrid != 0 && this.itemGrid != 3) {
         this.items[this.itemGrid][1] = new short[2];
      } else {
         this.findItem(id, 1);
         if(this.itemSlot == -1) {
            return -1;
         }

         if(this.items[this.itemGrid][this.itemSlot][1] <= 0) {
            return -1;
         }

         --this.items[this.itemGrid][this.itemSlot][1];
      }

      return 0;
   }

   /**
    * Maps an item's type from GameData.itemTypes to its bag category: type 3 stays 3, any type
    * above 10 collapses to 2, and other types are used as they are, so type 12 lands in category
    * 2.
    */
   private static byte itemCategory(int id) {
      if(GameData.itemTypes[id] == 3) {
         return 3;
      }

      if(GameData.itemTypes[id] > 10) {
         return 2;
      }

      return GameData.itemTypes[id];
   }

   /**
    * Maps an equipment menu slot to its bag category: slot 0 to 1, slots 1 and 2 to 2, slots 3 and
    * 4 to 3, anything else to 0.
    */
   private static byte equipCategory(int slot) {
      int category = 0;
      if(slot == 0) {
         category = 1;
      } else if(slot != 1 && slot != 2) {
         if(slot == 3 || slot == 4) {
            category = 3;
         }
      } else {
         category = 2;
      }

      return (byte)category;
   }

   /**
    * Maps an item's type to the equipment slot it fills: type 1 to slot 0, types 11 and 12 to
    * slots 1 and 2, type 3 to slot 3, any other type to -1; for example type 12 fills slot 2,
    * stored at attrs 20.
    */
   private static byte equipSlotOf(int id) {
      if(GameData.itemTypes[id] == 1) {
         return 0;
      }

      if(GameData.itemTypes[id] > 10) {
         return (byte)(GameData.itemTypes[id] - 10);
      }

      if(GameData.itemTypes[id] == 3) {
         return GameData.itemTypes[id];
      }

      return -1;
   }

   /**
    * Finds the first entry of id's category with the same id and a positive count, storing its
    * slot and category in itemSlot and itemGrid; on a miss itemSlot becomes -1 and itemGrid is
    * left as it was.
    */
   private boolean findItem(int id, int count) {
      byte category = itemCategory(id);
      int length = this.items[category].length;

      for(byte i = 0; i < length; ++i) {
         if(this.items[category][i][0] == id && this.items[category][i][1] > 0) {
            this.itemSlot = i;
            this.itemGrid = category;
            return true;
         }
      }

      this.itemSlot = -1;
      return false;
   }

   /**
    * Finds the first slot in id's category whose count is zero or less; only the category of id
    * matters, not the id itself.
    */
   private boolean findFreeSlot(int id) {
      byte category = itemCategory(id);

      for(byte i = 0; i < this.items[category].length; ++i) {
         if(this.items[category][i][1] <= 0) {
            this.itemSlot = i;
            this.itemGrid = category;
            return true;
         }
      }

      this.itemSlot = -1;
      return false;
   }

   /**
    * Puts bag entry itemIndex on pet in equipment slot (0 to 4), or takes the slot's item off when
    * itemIndex is -1. It releases the old item, marks the new one's owner, swaps the fixed bonuses
    * from applyEquipEffect and the weapon or armour stat bonuses in attrs 31 to 36, then
    * recalculates the pet while keeping its current HP and MP.
    */
   public final void equipItem(Creature pet, int slot, short itemIndex) {
      byte category = equipCategory(slot);
      // Slot 4 is the second accessory, whose attr is 41 rather than 22, so it is remapped to 23
      // for the slot + 18 arithmetic.
      if(slot == 4) {
         slot = 23;
      }

      int previous;
      if(itemIndex != -1) {
         // A pet cannot wear two accessories with the same id: both accessory attrs (21 and 41)
         // are checked against the new item's id.
         if(category == 3 && (pet.attrs[21] != -1 && this.items[category][pet.attrs[21]][0] == this.items[category][itemIndex][0] || pet.attrs[41] != -1 && this.items[category][pet.attrs[41]][0] == this.items[category][itemIndex][0])) {
            this.game.showText("已装备该饰品，不能再次装备。", 0);
            GameUtil.redraw = 1;
            return;
         }

         // The item being replaced loses its owner and its fixed bonus before the new one goes on.
         if(pet.attrs[slot + 18] != -1) {
            this.items[category][pet.attrs[slot + 18]][2] = -1;
            applyEquipEffect(pet, this.items[category][pet.attrs[slot + 18]][0], false);
         }

         previous = pet.attrs[slot + 18];
         pet.attrs[slot + 18] = itemIndex;
         // An item that already has an owner becomes owner 2, worn by both heroes, which
         // rebuildEquipLinks writes back to both of them.
         if(this.items[category][itemIndex][2] != -1) {
            this.items[category][itemIndex][2] = 2;
         } else {
            this.items[category][itemIndex][2] = (short)pet.ownerIndex();
         }

         applyEquipEffect(pet, this.items[category][itemIndex][0], true);
      } else {
         if(pet.attrs[slot + 18] != -1) {
            this.items[category][pet.attrs[slot + 18]][2] = -1;
            applyEquipEffect(pet, this.items[category][pet.attrs[slot + 18]][0], false);
         }

         previous = pet.attrs[slot + 18];
         pet.attrs[slot + 18] = -1;
      }

      // The previous item's stat bonus is taken off: slot 0 uses weapon fields 7 and 9 for attrs
      // 31 and 33, slot 1 armour fields 3 and 5 for attrs 32 and 35, slot 2 armour fields 4 and 6
      // for attrs 34 and 36; accessory slots have no stat bonus here.
      if(previous != -1) {
         switch(slot) {
         case 0:
            pet.attrs[31] -= this.weaponStat(previous, 7);
            pet.attrs[33] -= this.weaponStat(previous, 9);
            break;
         case 1:
            pet.attrs[32] -= this.armorStat(previous, 3);
            pet.attrs[35] -= this.armorStat(previous, 5);
            break;
         case 2:
            pet.attrs[34] -= this.armorStat(previous, 4);
            pet.attrs[36] -= this.armorStat(previous, 6);
            break;
         default:
            break;
         }
      }

      // The new item's bonus goes on with the same field and attr pairs.
      if(itemIndex != -1) {
         switch(slot) {
         case 0:
            pet.attrs[31] += this.weaponStat(itemIndex, 7);
            pet.attrs[33] += this.weaponStat(itemIndex, 9);
            break;
         case 1:
            pet.attrs[32] += this.armorStat(itemIndex, 3);
            pet.attrs[35] += this.armorStat(itemIndex, 5);
            break;
         case 2:
            pet.attrs[34] += this.armorStat(itemIndex, 4);
            pet.attrs[36] += this.armorStat(itemIndex, 6);
            break;
         default:
            break;
         }
      } else {
         switch(slot) {
         case 0:
            pet.attrs[31] -= this.weaponStat(itemIndex, 7);
            pet.attrs[33] -= this.weaponStat(itemIndex, 9);
            break;
         case 1:
            pet.attrs[32] -= this.armorStat(itemIndex, 3);
            pet.attrs[35] -= this.armorStat(itemIndex, 5);
            break;
         case 2:
            pet.attrs[34] -= this.armorStat(itemIndex, 4);
            pet.attrs[36] -= this.armorStat(itemIndex, 6);
            break;
         default:
            break;
         }
      }

      // recalc would otherwise change the current HP (attrs 10) and MP (attrs 8), so they are
      // saved and written back after the recalculation.
      int hp = pet.attrs[10];
      int mp = pet.attrs[8];
      pet.recalc();
      pet.attrs[10] = hp;
      pet.attrs[8] = mp;
   }

   /**
    * Applies or removes the fixed bonus of items 50 to 59, which is what the treasure building
    * crafts: each id adds its amount to one attr on equip and subtracts the same amount on
    * unequip, so calls must come in matched pairs. Id 57 instead sets attrs 43 to 1 or 0; other
    * ids have no bonus. For example id 52 moves attrs 37 by 150.
    */
   private static void applyEquipEffect(Creature pet, int itemId, boolean equip) {
      switch(itemId) {
      case 50:
         pet.attrs[32] = equip ? pet.attrs[32] + 20 : pet.attrs[32] - 20;
         return;
      case 51:
         pet.attrs[34] = equip ? pet.attrs[34] + 20 : pet.attrs[34] - 20;
         return;
      case 52:
         pet.attrs[37] = equip ? pet.attrs[37] + 150 : pet.attrs[37] - 150;
         return;
      case 53:
         pet.attrs[38] = equip ? pet.attrs[38] + 90 : pet.attrs[38] - 90;
         return;
      case 54:
         pet.attrs[31] = equip ? pet.attrs[31] + 120 : pet.attrs[31] - 120;
         return;
      case 55:
         pet.attrs[33] = equip ? pet.attrs[33] + 120 : pet.attrs[33] - 120;
         return;
      case 56:
         pet.attrs[42] = equip ? pet.attrs[42] + 100 : pet.attrs[42] - 100;
         return;
      case 57:
         pet.attrs[43] = equip ? 1 : 0;
         return;
      case 58:
         pet.attrs[44] = equip ? pet.attrs[44] + 50 : pet.attrs[44] - 50;
         return;
      case 59:
         pet.attrs[45] = equip ? pet.attrs[45] + 50 : pet.attrs[45] - 50;
         break;
      default:
         break;
      }
   }

   /**
    * Relinks equipped items to the heroes through rebuildEquipLinks.
    */
   public final void restoreEquipment() {
      this.rebuildEquipLinks();
   }

   /**
    * Writes each owned equipment entry of categories 1 and 2 back into its owner's attrs slot 18 +
    * equipSlotOf(id), owner 2 meaning both heroes. The scan runs from the last slot down, so when
    * two entries claim the same hero slot the lower slot index is written last and wins. Category
    * 3 is not rescanned here.
    */
   private void rebuildEquipLinks() {
      for(byte category = 1; category <= 2; ++category) {
         for(byte i = (byte)(this.items[category].length - 1); i >= 0; --i) {
            if(this.items[category][i][1] > 0 && this.items[category][i][2] != -1) {
               int attr = 18 + equipSlotOf(this.items[category][i][0]);
               if(this.items[category][i][2] == 2) {
                  this.game.hub.heroes[0].attrs[attr] = i;
                  this.game.hub.heroes[1].attrs[attr] = i;
               } else {
                  this.game.hub.heroes[this.items[category][i][2]].attrs[attr] = i;
               }
            }
         }
      }
   }

   /**
    * Fills targets with the bag slots that may go into equipment slot slot for hero owner, after
    * the leading -1 unequip cell; for example matches in slots 2 and 5 give {-1, 2, 5}. An entry
    * qualifies when its equipment slot matches and it is either unowned with a positive count or
    * has more copies than heroes currently wear.
    */
   private void buildTargetList(int slot, int owner) {
      short[] indexes = new short[this.items[1].length];
      short[] ids = new short[this.items[1].length];
      byte count = 0;
      int category;
      if(slot == 0) {
         category = 1;
      } else if(slot != 1 && slot != 2) {
         category = 3;
      } else {
         category = 2;
      }

      // Weapons are also filtered by their first template value (field 5), which has to equal the
      // hero's owner index.
      if(slot == 0) {
         for(byte i = 0; i < this.items[1].length; ++i) {
            short[] item;
            if(((item = this.items[1][i])[1] > 0 && item[2] == -1 || item[1] > this.equippedCount(item)) && item[5] == owner && equipSlotOf(item[0]) == slot) {
               ids[count] = item[0];
               indexes[count++] = i;
            }
         }
      } else {
         for(byte i = 0; i < this.items[category].length; ++i) {
            short[] item;
            if(((item = this.items[category][i])[1] > 0 && item[2] == -1 || item[1] > this.equippedCount(item)) && equipSlotOf(item[0]) == slot) {
               ids[count] = item[0];
               indexes[count++] = i;
            }
         }
      }

      this.targets = new short[count + 1];
      this.targets[0] = -1;
      System.arraycopy(indexes, 0, this.targets, 1, count);
   }

   /**
    * Counts how many of the two heroes (0, 1 or 2) currently wear an item with the same id as
    * item. The slot is derived from the id range: 10-29 slot 0, 30-39 slot 1, 40-49 slot 2,
    * anything else the accessory slot 3, where the second accessory attr 41 is also checked.
    */
   private byte equippedCount(short[] item) {
      int slot;
      if(item[0] >= 10 && item[0] < 30) {
         slot = 0;
      } else if(item[0] >= 30 && item[0] < 40) {
         slot = 1;
      } else if(item[0] >= 40 && item[0] < 50) {
         slot = 2;
      } else {
         slot = 3;
      }

      byte category = equipCategory(slot);
      byte count = 0;
      if(this.game.hub.heroes[0].attrs[slot + 18] != -1 && this.items[category][this.game.hub.heroes[0].attrs[slot + 18]][0] == item[0] || this.game.hub.heroes[0].attrs[41] != -1 && this.items[category][this.game.hub.heroes[0].attrs[41]][0] == item[0]) {
         count = 1;
      }

      if(this.game.hub.heroes[1].attrs[slot + 18] != -1 && this.items[category][this.game.hub.heroes[1].attrs[slot + 18]][0] == item[0] || this.game.hub.heroes[1].attrs[41] != -1 && this.items[category][this.game.hub.heroes[1].attrs[41]][0] == item[0]) {
         ++count;
      }

      return count;
   }

   /**
    * Reads a field of the weapon at bag slot index, returning 0 for -1 so empty slots add nothing.
    * Fields 7 and 9 are stored as two parts joined as high * 100 + low: fields 7 = 1 and 8 = 25
    * give 125. Other fields such as 3 (effect kind) and 4 (effect chance) are returned as stored.
    */
   private short weaponStat(int index, int field) {
      if(index == -1) {
         return 0;
      }

      if(field == 9) {
         return (short)(this.items[1][index][9] * 100 + this.items[1][index][10]);
      }

      if(field == 7) {
         return (short)(this.items[1][index][7] * 100 + this.items[1][index][8]);
      }

      return this.items[1][index][field];
   }

   /**
    * Reads a field of the armour at bag slot index, returning 0 for -1; the field is returned as
    * stored.
    */
   private short armorStat(int index, int field) {
      if(index == -1) {
         return 0;
      }

      if(field < 3 && field > 6) {
         return this.items[2][index][field];
      }

      return this.items[2][index][field];
   }

   /**
    * Switches to the shop's buy grid (screen 18) with the cursor at the first cell and no quantity
    * popup open.
    */
   final void openBuyScreen() {
      this.game.menuSel = -1;
      GameUtil.redraw = 1;
      this.game.screen = 18;
      GameUtil.row = 0;
      GameUtil.top = 0;
      this.confirmState = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Switches to the sell view (screen 19) after relinking equipment, so the owner fields the sell
    * handler checks agree with what the heroes wear.
    */
   final void openSellScreen() {
      this.game.menuSel = -1;
      GameUtil.redraw = 1;
      this.rebuildEquipLinks();
      this.game.screen = 19;
      GameUtil.row = 0;
      GameUtil.top = 0;
      this.confirmState = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Draws the fusion skill screens: the fused result on top at y 17 and the secondary pet below
    * at y 82, each with its skill grid and optional cursor. In phase 8 it returns before the lower
    * card and before the clip is reset.
    */
   private void drawFusionPets(boolean mainCursor, boolean subCursor) {
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 24);
      if(this.mainPetIndex != -1) {
         // The upper card shows the battle view's fusion preview, not the main pet in the hub
         // list, so inherited skills appear there.
         Creature pet = this.game.battleView.fusionPet;
         this.drawPetCard(pet, 58, 35, true);
         this.drawSkillGrid(pet, 37, 17, mainCursor);
      }

      if(this.subPetIndex != -1) {
         if(this.game.phase == 8) {
            return;
         }

         Creature pet = this.game.hub.pets[this.subPetIndex];
         this.drawPetCard(pet, 58, 100, true);
         this.drawSkillGrid(pet, 37, 82, subCursor);
      }

      GameUtil.resetClip();
   }

   /**
    * Draws a pet's skills four to a row on a 30-pixel grid and, when asked, the cursor at the
    * lower right of the cell given by the pet's cursorX and cursorY.
    */
   private void drawSkillGrid(Creature pet, int x, int y, boolean showCursor) {
      for(int i = 0; i < pet.skills[0].length; ++i) {
         this.game.battleView.drawSkillIcon(pet.skills[0][i], 37 + i % 4 * 30, y + i / 4 * 30);
      }

      if(showCursor) {
         this.game.drawCursorAt(this.graphics, 67 + pet.cursorX * 30, y + 30 + pet.cursorY * 30);
      }
   }

   /**
    * Shows the name, 1-based level and description of the pet's selected skill; nothing is drawn
    * when the selected skill is negative, and the text is rebuilt only on frames flagged for
    * redraw.
    */
   private void drawSkillTip(Creature pet, int x, int y) {
      if(pet.selectedSkill() >= 0) {
         if(GameUtil.redraw == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("#2");
            buffer.append(main.GameScreen.getSkillName(pet.selectedSkill()));
            buffer.append("(");
            buffer.append(pet.selectedSkillLevel() + 1);
            buffer.append("级)：#1");
            buffer.append(main.GameScreen.formatString(pet.selectedSkill(), pet.selectedSkillLevel()));
            GameUtil.setScrollText(buffer.toString(), 166, 0);
         }

         GameUtil.drawScrollText(39, 5, 146, 2);
      }
   }

   /**
    * Leaves any sub screen for the main menu (screen 99), restoring the cursor saved when the sub
    * screen opened and clearing the fusion phase, the battle view and image set 103 loaded by
    * openBuildings. Dropping sideStoryList makes the journal rebuild it next time.
    */
   final void backToMenu() {
      this.game.phase = 0;
      this.game.menuSel = -1;
      main.GameScreen.clearRefs();
      this.game.screen = 99;
      GameUtil.restoreCursor();
      // the 声音 label follows the switch set at the title's prompt
      this.game.titleMenu.refreshSoundLabel();
      this.game.battleView.reset();
      main.GameScreen.clearSprite(103);
      GameData.sideStoryList = null;
      GameUtil.page = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Opens the journal (screen 101) on tab 0 or 1, remembering the screen it came from so that
    * back on the journal either closes the hub menu (when it came from -10) or returns to the main
    * menu.
    */
   public final void openJournal(int tab) {
      this.game.switchScreen(104, false, false);
      GameUtil.saveCursor();
      this.game.previousScreen = this.game.screen;
      this.game.screen = 101;
      GameUtil.redraw = 1;
      this.game.mode = 0;
      this.selectJournalTab(tab);
   }

   /**
    * Prepares a journal tab: loads the story table once, builds the side-story list for tab 1,
    * puts the cursor on the right row and computes the completion percent.
    */
   private void selectJournalTab(int tab) {
      // The story table is read and decoded only once and kept in GameData.
      if(GameData.storyTexts == null) {
         byte[] data = main.GameScreen.readBytes(10);
         MapCodec.mode = 2;
         GameData.storyTexts = MapCodec.get().decodeTable(data);
      }

      // Side stories with flag 1 are listed first, then those with flag 2, which the journal draws
      // with the done mark; stories with any other flag are left out, and storyFlags is trimmed to
      // the count kept.
      if(tab == 1) {
         int length = GameData.sideStories.length;
         String[][] list = new String[length][2];
         byte[] flags = new byte[length];
         int count = 0;

         for(int i = 0; i < length; ++i) {
            if(GameData.sideStoryFlags[i] == 1) {
               list[count] = GameData.sideStories[i];
               flags[count] = GameData.sideStoryFlags[i];
               ++count;
            }
         }

         for(int i = 0; i < length; ++i) {
            if(GameData.sideStoryFlags[i] == 2) {
               list[count] = GameData.sideStories[i];
               flags[count] = GameData.sideStoryFlags[i];
               ++count;
            }
         }

         GameData.sideStoryList = list;
         GameData.storyFlags = new byte[count];
         System.arraycopy(flags, 0, GameData.storyFlags, 0, count);
      }

      GameUtil.redraw = 1;
      // The main story tab starts on the newest unlocked chapter, min(chapter - 1, table length -
      // 1), with that row also at the top of the view.
      if((GameUtil.col = (byte)tab) == 0) {
         GameUtil.top = GameUtil.row = (byte)Math.min(GameData.chapter - 1, GameData.storyTexts.length - 1);
      } else {
         GameUtil.row = 0;
         GameUtil.top = 0;
      }

      if(tab == 0) {
         // Main story progress is finished chapters over the table length: chapter 4 of a 10-entry
         // table gives 3 * 100 / 10 = 30.
         this.percent = (byte)(Math.max(0, GameData.chapter - 1) * 100 / GameData.storyTexts.length);
      } else {
         this.percent = 0;

         for(int i = 0; i < GameData.storyFlags.length; ++i) {
            if(GameData.storyFlags[i] == 2) {
               ++this.percent;
            }
         }

         // Side story progress is finished stories over the side-story count minus 8: with 20 side
         // stories and 6 finished, 600 / 12 = 50; the result is capped at 100 below.
         this.percent = (byte)(this.percent * 100 / (GameData.sideStories.length - 1 - 7));
      }

      if(this.percent > 100) {
         this.percent = 100;
      }
   }

   /**
    * Opens the status panel: screen 2 for a hero (row 0 or 1) or screen 45 for a pet, browsing the
    * battle slots (source 0) or the pet list (source 1), saving the menu cursor first.
    */
   private void enterPetMode(byte screen, byte row, int source) {
      this.listSource = source;
      this.game.screen = screen;
      GameUtil.saveCursor();
      GameUtil.row = row;
      GameUtil.top = 0;
      GameUtil.col = 0;
      // Heroes sit in battle slots 1 and 2, so the index is set to the row and moveCursor steps
      // one forward onto row + 1.
      if(this.game.screen == 2) {
         this.rebuildEquipLinks();
         this.cursorIndex = row;
         this.moveCursor(1, this.game.hub.battleSlots);
         this.selectedPet.kind = 0;
      } else if(this.game.screen == 45) {
         // Rows 2 and 3 are the pets in battle slots 0 and 3; an empty slot (battleState 0) shows
         // a message and returns to the main menu instead.
         if(row == 2 && this.game.hub.battleSlots[0].battleState == 0 || row == 3 && this.game.hub.battleSlots[3].battleState == 0) {
            this.game.showText("此位置无妖兽参战，无法查看", 0);
            this.game.hub.cursor = 0;
            this.menuIndex = 0;
            this.backToMenu();
            return;
         }

         if(source == 0) {
            // The index is placed just before the wanted slot: -1 for row 2 so the step lands on
            // slot 0, and 2 for row 3 so it lands on slot 3.
            this.cursorIndex = new byte[]{-1, 2}[row - 2];
         }

         this.moveCursor(1, source == 0 ? this.game.hub.battleSlots : this.game.hub.pets);
         this.selectedPet.kind = 1;
      }

      this.game.menuSel = -1;
   }

   /**
    * Returns the count of the first entry carrying itemId, even when that count is zero, or 0 when
    * none does; the buy screens use it to cap a purchase at 99 minus what is owned.
    */
   private short itemCount(int itemId) {
      byte category = itemCategory(itemId);

      for(int i = 0; i < this.items[category].length; ++i) {
         if(this.items[category][i][0] == itemId) {
            return this.items[category][i][1];
         }
      }

      return 0;
   }

   /**
    * Draws the shop: the icons of the current page, the cursor, the money, the quantity popup when
    * open and the name and description of the item under the cursor.
    */
   private void drawShop() {
      this.game.originX = 88;
      this.game.originY = 104;
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 36);
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 37);
      this.graphics.setColor(10370331);
      BitmapFont.drawColoredString(this.graphics, this.shopName, 48, 22, 17, 16777215, 13767497);
      this.game.gridX = 19;
      this.game.gridY = 37;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;

      for(byte i = 0; i < GameUtil.pageSize; ++i) {
         int x = i % GameUtil.cols * this.game.cellWidth + this.game.gridX;
         int y = i / GameUtil.cols * this.game.cellHeight + this.game.gridY;
         // A cell gets an icon only when its absolute index page * pageSize + i is inside the
         // stock.
         if(i < this.shopItemIds.length && GameUtil.pageSize * GameUtil.page + i < this.shopItemIds.length) {
            this.game.battleView.drawItemIcon(this.shopItemIds[GameUtil.pageSize * GameUtil.page + i], x + 2, y + 2);
         }
      }

      int x = GameUtil.col * this.game.cellWidth + this.game.gridX;
      int y = GameUtil.row * this.game.cellHeight + this.game.gridY;
      this.game.drawCursor(this.graphics, x + 24 + 5, y + 12 + this.game.cellHeight / 2);
      // The absolute index assumes five columns: page 0, row 1, column 2 gives 7.
      this.selectedGrid = GameUtil.pageSize * GameUtil.page + GameUtil.row * 5 + GameUtil.col;
      if(this.game.menuSel >= 0) {
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY - 20, 40);
         BitmapFont.drawColoredString(this.graphics, String.valueOf(this.quantity), 88, 85, 17, 0, 13767497);
         // The popup price is the chosen quantity times the unit price, for example 3 at 40 shows
         // 120.
         BitmapFont.drawColoredString(this.graphics, new StringBuffer().append("价格：").append(this.quantity * this.shopPrices[this.selectedGrid]).toString(), 88, 68, 17, 0, 13767497);
      }

      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 115, 21, 20, 0, 13767497);
      if(this.selectedGrid < this.shopItemIds.length) {
         this.drawItemName(this.shopItemIds[this.selectedGrid], 161, 133);
         if(GameUtil.redraw == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("#回");
            buffer.append(itemDesc(this.shopItemIds[this.selectedGrid]));
            GameUtil.setScrollText(buffer.toString(), 161, 0);
         }

         GameUtil.drawScrollText(36, 7, 150, 2);
      }
   }

   /**
    * Draws an item's name followed by a colon with a rarity colour and a left margin of (176 -
    * width) / 2, so width 160 starts at x 8. Ids 0 to 9 have fixed colour ranks; any other id uses
    * (id % 10) / 2, so 27 gets rank 3 and 51 rank 0.
    */
   private void drawItemName(byte id, int width, int y) {
      int color;
      if(id != 0 && id != 3) {
         if(id != 1 && id != 4) {
            if(id != 2 && id != 5 && id != 7) {
               if(id != 6 && id != 8) {
                  if(id == 9) {
                     color = GameUtil.rarityColors[4];
                  } else {
                     color = GameUtil.rarityColors[id % 10 / 2];
                  }
               } else {
                  color = GameUtil.rarityColors[3];
               }
            } else {
               color = GameUtil.rarityColors[2];
            }
         } else {
            color = GameUtil.rarityColors[1];
         }
      } else {
         color = GameUtil.rarityColors[0];
      }

      BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(itemName(id)).append("：").toString(), 176 - width >> 1, y, 20, color, 0);
   }

   /**
    * Opens the building map (screen 41) with the first building highlighted, loads its image set
    * 103 and prepares the use, upgrade and cancel menu.
    */
   public final void openBuildings() {
      GameUtil.loadResource(103);
      GameUtil.saveCursor();
      GameUtil.col = 0;
      GameUtil.row = 0;
      GameUtil.top = 0;
      this.game.screen = 41;
      main.GameScreen.menuItems = new String[]{"使用", "升级", "取消"};
      this.game.menuSel = -1;
      this.confirming = 0;
   }

   /**
    * Draws the building map, the bobbing name labels, the use/upgrade/cancel menu with its text
    * and, once a building is entered, that building's own page.
    */
   private void drawBuildings() {
      main.GameScreen.drawFrame(this.graphics, 103, 0, 88, 104, 0);

      for(int i = 0; i < 5; ++i) {
         // Each building has a run of frames from i * 7 + 1, offset by its level; at level 4 the
         // frame alternates between two images every two frames, and a locked building shows the
         // first frame.
         if(this.buildingLevels[i] >= 0) {
            main.GameScreen.drawFrame(this.graphics, 103, 0, 88, 104, i * 7 + 1 + this.buildingLevels[i] + (this.buildingLevels[i] == 4 ? GameUtil.frameCounter / 2 % 2 : 0));
         } else {
            main.GameScreen.drawFrame(this.graphics, 103, 0, 88, 104, i * 7 + 1);
         }
      }

      for(int i = 0; i < 5; ++i) {
         // The highlighted building's label is lifted by progress % 6 pixels, which makes it bob
         // while progress cycles from 0 to 120.
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.buildingPositions[i << 1], this.buildingPositions[(i << 1) + 1] - (GameUtil.col == i ? this.game.progress % 6 : 0), 17);

         for(int k = 0; k < this.buildingNames[i].length; ++k) {
            GameUtil.drawStyledText(4, this.buildingNames[i][k], this.buildingPositions[i << 1], this.buildingPositions[(i << 1) + 1] + (k - 1) * 12 - (GameUtil.col == i ? this.game.progress % 6 : 0), 17);
         }
      }

      if(this.game.progress++ >= 120) {
         this.game.progress = 0;
      }

      if(this.game.menuSel >= 0 && this.buildingIndex == -1) {
         int maxLength = 0;

         for(int i = 0; i < main.GameScreen.menuItems.length; ++i) {
            maxLength = Math.max(maxLength, main.GameScreen.menuItems[i].length());
         }

         // Menu boxes fit the longest entry at 12 pixels per character plus a 10-pixel margin on
         // each side: two characters give a half-width of 22.
         int halfWidth = (maxLength * 12 >> 1) + 10;

         for(int i = 0; i < main.GameScreen.menuItems.length; ++i) {
            GameUtil.drawBox(i == this.game.menuSel, 88 - halfWidth, 69 + i * 24, halfWidth << 1, 22);
            if(i == this.game.menuSel) {
               this.graphics.setColor(16777215);
            } else {
               this.graphics.setColor(9744052);
            }

            BitmapFont.drawString(this.graphics, main.GameScreen.menuItems[i], 88, 73 + i * 24, 17);
         }

         switch(this.game.menuSel) {
         case 0:
            if(GameUtil.redraw == 1) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("名称：");
               buffer.append(this.buildingNames[GameUtil.col][0]);
               buffer.append(this.buildingNames[GameUtil.col][1]);
               buffer.append(this.buildingNames[GameUtil.col][2]);
               buffer.append("#回");
               buffer.append(this.buildingDescs[GameUtil.col]);
               GameUtil.setScrollText(buffer.toString(), 160, 0);
            }
            break;
         case 1:
            if(this.confirming == 1) {
               // Upgrading costs (level + 1) * 50 spirit, so a level 1 building costs 100.
               GameUtil.showConfirm(new StringBuffer().append("确定升级吗？需消耗灵气：").append((this.buildingLevels[GameUtil.col] + 1) * 50).toString(), 8, -88);
            }

            if(GameUtil.redraw == 1) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("名称：");
               buffer.append(this.buildingNames[GameUtil.col][0]);
               buffer.append(this.buildingNames[GameUtil.col][1]);
               buffer.append(this.buildingNames[GameUtil.col][2]);
               if(this.buildingLevels[GameUtil.col] >= 4) {
                  buffer.append("#回已是最高级。");
               } else {
                  buffer.append("#回升级需消耗灵气：");
                  buffer.append((this.buildingLevels[GameUtil.col] + 1) * 50);
               }

               GameUtil.setScrollText(buffer.toString(), 160, 0);
            }
            break;
         case 2:
            if(GameUtil.redraw == 1) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("再来看看其他建筑。");
               GameUtil.setScrollText(buffer.toString(), 160, 0);
            }
            break;
         default:
            break;
         }

         this.graphics.setColor(16768391);
         this.graphics.fillRoundRect(0, 148, 176, 60, 15, 15);
         this.graphics.setColor(10370331);
         GameUtil.drawScrollText(60, 8, 151, 3);
      }

      // An entered building covers the whole screen; frame 19 is the tab for the three crafting
      // buildings (0, 3 and 4), 20 for the skill building and 21 for the talent building.
      if(this.buildingIndex >= 0) {
         this.graphics.setColor(16768391);
         this.graphics.fillRect(0, 0, 176, 208);
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
         int frame = -1;
         if(this.buildingIndex != 0 && this.buildingIndex != 3 && this.buildingIndex != 4) {
            if(this.buildingIndex == 1) {
               frame = 2;
            } else if(this.buildingIndex == 2) {
               frame = 3;
            }
         } else {
            frame = 1;
         }

         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, frame + 18);
         switch(this.buildingIndex) {
         case 0:
         case 3:
         case 4:
            this.drawGridPage(this.buildingIndex);
            return;
         case 1:
            this.drawSkillPage();
            return;
         case 2:
            this.drawTalentPage();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Builds the recipe list of a crafting building from its level, with n = (level + 1) * 2
    * recipes per group. The smithy (0) has four groups, ids 10 + i, 20 + i, 30 + i and 40 + i, so
    * level 1 gives 10-13, 20-23, 30-33 and 40-43; the treasure building (3) has ids 50 onward; the
    * alchemy furnace (4) has ids from 0 with one extra recipe at levels 2 and 3.
    */
   private void buildGrid(byte building) {
      switch(building) {
      case 0:
         // Shift binds looser than +, so the size is ((level + 1) << 1) << 2, eight recipes per
         // level step.
         this.gridItems = new byte[this.buildingLevels[building] + 1 << 1 << 2];

         for(int i = 0; i < this.buildingLevels[building] + 1 << 1; ++i) {
            this.gridItems[i] = (byte)(i + 10);
            this.gridItems[i + (this.buildingLevels[building] + 1 << 1)] = (byte)(i + 20);
            this.gridItems[i + (this.buildingLevels[building] + 1 << 1 << 1)] = (byte)(i + 30);
            this.gridItems[i + (this.buildingLevels[building] + 1 << 1) * 3] = (byte)(i + 40);
         }
         return;
      case 3:
         this.gridItems = new byte[this.buildingLevels[building] + 1 << 1];

         for(int i = 0; i < this.buildingLevels[building] + 1 << 1; ++i) {
            this.gridItems[i] = (byte)(i + 50);
         }
         return;
      case 4: {
         byte count = (byte)(this.buildingLevels[building] + 1 << 1);
         // Level 2 gives 7 recipes and level 4 gives 10.
         if(this.buildingLevels[building] >= 2 && this.buildingLevels[building] < 4) {
            count = (byte)((this.buildingLevels[building] + 1 << 1) + 1);
         }

         this.gridItems = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.gridItems[i] = (byte)(i + 0);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Draws a crafting page: the recipe icons of the current page, and for the cell under the
    * cursor its name, description and cost; the loop stops at the end of gridItems, so cells past
    * the last recipe stay empty.
    */
   private void drawGridPage(byte building) {
      BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(this.buildingNames[building][0]).append(this.buildingNames[building][1]).append(this.buildingNames[building][2]).toString(), 88, 5, 17, 0, 13767497);

      int index;
      for(int i = 0; i < this.gridCols * this.gridRows && (index = GameUtil.page * this.gridCols * this.gridRows + i) < this.gridItems.length; ++i) {
         if(i == GameUtil.row * this.gridCols + GameUtil.col) {
            this.drawItemName(this.gridItems[index], 160, 135);
            if(GameUtil.redraw == 1) {
               StringBuffer buffer = new StringBuffer();
               buffer.append(itemDesc(this.gridItems[index]));
               buffer.append("#回消耗金钱:");
               // Crafting costs half the item's price in gold and a twentieth in spirit, at least
               // 1.
               buffer.append(craftGold(this.gridItems[index]));
               buffer.append("#回消耗灵气:");
               buffer.append(craftSpirit(this.gridItems[index]));
               GameUtil.setScrollText(buffer.toString(), 160, 0);
            }

            this.graphics.setColor(10370331);
            GameUtil.drawScrollText(32, 8, 154, 2);
         }

         this.game.battleView.drawItemIcon(this.gridItems[index], 22 + i % this.gridCols * this.cellWidth, 17 + i / this.gridCols * this.cellHeight);
         BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(GameUtil.page + 1).append("/").append(this.pageCount).toString(), 158, 127, 17, 0, 13767497);
         this.game.drawCursor(this.graphics, 40 + GameUtil.col * this.cellWidth, 40 + GameUtil.row * this.cellHeight);
      }

      // The confirm box refers to craftTarget, which the key handler sets before raising
      // confirming.
      if(this.confirming == 1) {
         GameUtil.showConfirm(new StringBuffer().append("确定制造“").append(itemName(this.craftTarget)).append("”吗？").append("需消耗金钱:").append(craftGold(this.craftTarget)).append("；需消耗灵气:").append(craftSpirit(this.craftTarget)).toString(), 8, -88);
      }
   }

   /**
    * Draws the skill building page: the pet's card and skills, the skill table rows of the current
    * page, the selection marker and cursor, and the learn or replace confirm box.
    */
   private void drawSkillPage() {
      // Cursor origin as x, y pairs per step: 0 the pet card, 1 the pet's skill slots, 2 the skill
      // table.
      int[] cursorBase = new int[]{55, 59, 90, 44, 45, 109};
      BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(this.buildingNames[1][0]).append(this.buildingNames[1][1]).append(this.buildingNames[1][2]).toString(), 88, 5, 17, 0, 13767497);
      this.drawPetCard(this.selectedPet, 73, 46, true);
      BitmapFont.drawColoredString(this.graphics, this.selectedPet.name, 35, 67, 17, 0, 13767497);
      BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(GameUtil.page + 1).append("/").append(this.pageCount).toString(), 158, 132, 17, 0, 13767497);

      for(int i = 0; i < this.selectedPet.skills[0].length; ++i) {
         int x = this.slotPositions[0] + i % 4 * this.cellWidth;
         int y = this.slotPositions[1] + i / 4 * this.cellHeight;
         if(this.selectedPet.skills[0][this.selectedSlot] >= 0 && i == this.selectedSlot && this.step == 1) {
            this.showSkillInfo(this.selectedSlot, 0);
            // the icon slides halfway toward its slot each frame
            if(this.slideX != 0 && this.slideY != 0 && (this.slideX != x || this.slideY != y)) {
               // Each frame covers half the remaining distance plus the remainder, so 100 toward
               // 61 goes 80, 70, 65, 63, 62, 61.
               x = this.slideX += (x - this.slideX) / 2 + (x - this.slideX) % 2;
               y = this.slideY += (y - this.slideY) / 2 + (y - this.slideY) % 2;
            }
         }

         this.game.battleView.drawSkillIcon(this.selectedPet.skills[0][i], x, y);
      }

      byte tableRow;
      // Two table rows per page, and the loop stops at row 5, so the last page shows only one row;
      // the columns run up to the building's level.
      for(int r = 0; r < 2 && (tableRow = (byte)((GameUtil.page << 1) + r)) != 5; ++r) {
         for(int c = 0; c < this.buildingLevels[1] + 1; ++c) {
            if(r == GameUtil.row && c == GameUtil.col && this.step == 2) {
               this.showSkillInfo(this.skillTable[tableRow][c], 1);
            }

            main.GameScreen.drawFrame(this.graphics, 97, 0, this.slotPositions[2] - this.cellWidth + this.cellWidth / 2, this.slotPositions[3] + r * this.cellHeight + this.cellHeight / 2, tableRow + 28);
            this.game.battleView.drawSkillIcon(this.skillTable[tableRow][c], this.slotPositions[2] + c * this.cellWidth, this.slotPositions[3] + r * this.cellHeight);
         }
      }

      if(this.step != 0) {
         this.drawCursorIcon(this.slotPositions[0] + this.selectedSlot % 4 * this.cellWidth + 13, this.slotPositions[1] + (this.selectedSlot / 4 + 1) * this.cellHeight - 3);
      }

      this.game.drawCursor(this.graphics, cursorBase[this.step << 1] + GameUtil.col * this.cellWidth, cursorBase[(this.step << 1) + 1] + GameUtil.row * this.cellHeight);
      // The box offers learning into an empty slot (-1) or replacing the skill already there;
      // column 2, for example, costs 400 gold and 40 spirit.
      if(this.confirming == 1 && this.skillRow < 5 && GameUtil.col <= this.buildingLevels[1]) {
         if(this.selectedPet.skills[0][this.selectedSlot] == -1) {
            GameUtil.showConfirm(new StringBuffer().append("确定要学习“").append(main.GameScreen.getSkillName(this.skillTable[this.skillRow][GameUtil.col])).append("”吗？").append("需消耗金钱:").append(this.skillCost[GameUtil.col] * 10).append("；需消耗灵气:").append(this.skillCost[GameUtil.col]).toString(), 8, -88);
            return;
         }

         GameUtil.showConfirm(new StringBuffer().append("确定将“").append(main.GameScreen.getSkillName(this.selectedPet.skills[0][this.selectedSlot])).append("”替换为“").append(main.GameScreen.getSkillName(this.skillTable[this.skillRow][GameUtil.col])).append("”吗？").append("需消耗金钱:").append(this.skillCost[GameUtil.col] * 10).append("；需消耗灵气:").append(this.skillCost[GameUtil.col]).toString(), 8, -88);
      }
   }

   /**
    * Sets and draws the scroll text for a skill. Mode 0 describes the pet's skill in slot slotIdx
    * with its level and mana cost from GameData.manaCosts; mode 1 treats slotIdx as a skill id
    * from the table and adds the building's gold and spirit price for the cursor column.
    */
   private void showSkillInfo(int slotIdx, int mode) {
      if(GameUtil.redraw == 1) {
         if(mode == 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("#2");
            buffer.append(main.GameScreen.getSkillName(this.selectedPet.skills[0][slotIdx]));
            buffer.append("(");
            buffer.append(this.selectedPet.skills[1][slotIdx] + 1);
            buffer.append("级)：");
            buffer.append("#回#1");
            buffer.append(main.GameScreen.formatString(this.selectedPet.skills[0][slotIdx], this.selectedPet.skills[1][slotIdx]));
            buffer.append("#回法力消耗：");
            buffer.append(GameData.manaCosts[GameData.skillData[this.selectedPet.skills[0][slotIdx]][6]][this.selectedPet.skills[1][slotIdx]]);
            GameUtil.setScrollText(buffer.toString(), 160, 0);
         } else {
            String title = new StringBuffer().append(main.GameScreen.getSkillName(this.skillTable[(GameUtil.page << 1) + GameUtil.row][GameUtil.col])).append(":#回").toString();
            String body = new StringBuffer().append(main.GameScreen.formatString(slotIdx, 0)).append("#回消耗金钱：").append(this.skillCost[GameUtil.col] * 10).append("#回消耗灵气：").append(this.skillCost[GameUtil.col]).toString();
            GameUtil.setScrollText(new StringBuffer().append(title).append(body).toString(), 160, 0);
         }
      }

      this.graphics.setColor(10370331);
      GameUtil.drawScrollText(38, 8, 145, 2);
   }

   /**
    * Draws the talent building page: the pet's portrait clipped to the top-left 43 by 43 pixels,
    * its element mark and name, its talent slots, the options of the building's level in rows of
    * five, and the learn or replace confirm box.
    */
   private void drawTalentPage() {
      // Cursor origin as x, y pairs per step, as on the skill page.
      int[] cursorBase = new int[]{170, 25, 75, 70, 48, 115};
      this.graphics.setClip(0, 0, 43, 43);
      this.drawPetCard(this.selectedPet, 59, 22, true);
      this.graphics.setClip(0, 0, 176, 208);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 9, 42, 28 + this.selectedPet.attrs[16]);
      BitmapFont.drawString(this.graphics, this.selectedPet.name, 126, 10, 17);

      for(int i = 0; i < this.selectedPet.talents.length; ++i) {
         int x = this.talentPositions[0] + i * 31;
         int y = this.talentPositions[1];
         if(i == this.selectedSlot && this.step == 1) {
            this.showTalentInfo(i, 0);
            if(this.slideX != 0 && this.slideY != 0 && (this.slideX != x || this.slideY != y)) {
               x = this.slideX += (x - this.slideX) / 2 + (x - this.slideX) % 2;
               y = this.slideY += (y - this.slideY) / 2 + (y - this.slideY) % 2;
            }
         }

         this.game.battleView.drawSkillIcon(this.selectedPet.talentIcon(i), x, y);
      }

      for(int i = 0; i < this.talentOptions[this.buildingLevels[2]].length; ++i) {
         if(i == this.talentIndex && this.step == 2) {
            this.showTalentInfo(this.talentOptions[this.buildingLevels[2]][i], 1);
         }

         // Talent option icons are numbered from 58 on, so talent id 6 draws icon 64.
         this.game.battleView.drawSkillIcon(58 + this.talentOptions[this.buildingLevels[2]][i], this.talentPositions[2] + i % 5 * this.cellWidth, this.talentPositions[3] + i / 5 * this.cellHeight);
      }

      if(this.step != 0) {
         this.drawCursorIcon(this.talentPositions[0] + this.selectedSlot * 31 + 13, this.talentPositions[1] + this.cellHeight - 3);
      }

      this.game.drawCursor(this.graphics, cursorBase[this.step << 1] + GameUtil.col * this.cellWidth, cursorBase[(this.step << 1) + 1] + GameUtil.row * this.cellHeight);
      if(this.confirming == 1 && this.skillRow < 5 && GameUtil.col <= this.buildingLevels[2]) {
         if(this.selectedPet.talents[this.selectedSlot] == -1) {
            GameUtil.showConfirm(new StringBuffer().append("确定学习“").append(GameData.talentNames[this.talentOptions[this.buildingLevels[2]][this.talentIndex]]).append("”吗？").append("需消耗金钱:").append(this.talentCost[this.buildingLevels[2]][this.talentIndex] * 10).append("；需消耗灵气:").append(this.talentCost[this.buildingLevels[2]][this.talentIndex]).toString(), 8, -88);
            return;
         }

         GameUtil.showConfirm(new StringBuffer().append("确定将“").append(GameData.talentNames[this.selectedPet.talents[this.selectedSlot]]).append("”替换为“").append(GameData.talentNames[this.talentOptions[this.buildingLevels[2]][this.talentIndex]]).append("”吗？").append("需消耗金钱:").append(this.talentCost[this.buildingLevels[2]][this.talentIndex] * 10).append("；需消耗灵气:").append(this.talentCost[this.buildingLevels[2]][this.talentIndex]).toString(), 8, -88);
      }
   }

   /**
    * Sets and draws the scroll text for a talent: mode 0 uses the pet's own description of its
    * talent slot, mode 1 a talent id from the options list with its price at the highlighted
    * index.
    */
   private void showTalentInfo(int talent, int mode) {
      if(GameUtil.redraw == 1) {
         if(mode == 0) {
            GameUtil.setScrollText(this.selectedPet.talentDescription(talent), 160, 0);
         } else {
            GameUtil.setScrollText(new StringBuffer().append(GameData.talentNames[talent]).append("天赋)").append("#回").append(GameData.talentDescs[talent]).append("#回消耗金钱：").append(this.talentCost[this.buildingLevels[2]][this.talentIndex] * 10).append("#回消耗灵气：").append(this.talentCost[this.buildingLevels[2]][this.talentIndex]).toString(), 160, 0);
         }
      }

      this.graphics.setColor(10370331);
      GameUtil.drawScrollText(36, 8, 143, 2);
   }

   /**
    * Opens the monster collection (screen 40) on the first element tab with the list not yet
    * focused.
    */
   public final void openCollection() {
      GameUtil.saveCursor();
      GameUtil.col = 0;
      GameUtil.row = 0;
      GameUtil.top = 0;
      GameUtil.redraw = 1;
      this.game.screen = 40;
   }

   // tutorial scripts open the system menu with -6 and count their moves from tab 0, row 0
   public final void refresh() {
      // the 河图 tutorial opens 河图 (the mall's pet gift needs it)
      this.selectedIndex = 0;
      GameUtil.col = 0;
      GameUtil.row = 0;
      GameUtil.top = 0;
      GameUtil.saveCursor();
   }

   // the 洛书 tutorial also needs every building open
   public final void setMenu() {
      // The cursor reset and save happen first, then any locked building is opened at level 0.
      this.refresh();
      for(int i = 0; i < 5; ++i) {
         if(this.buildingLevels[i] == -1) {
            this.buildingLevels[i] = 0;
         }
      }
   }

   /**
    * Draws the collection: five element tabs of nine monsters, a five-line window of names with
    * caught or not caught, and either the description of the focused monster or the tab's capture
    * percent.
    */
   private void drawCollection() {
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
      int[] tabFrames = new int[]{0, 1, 3, 4, 2};

      for(int i = 0; i < 5; ++i) {
         main.GameScreen.drawFrame(this.graphics, 97, 0, 40 + i * 25, 15, 28 + tabFrames[i]);
         if(!this.active && GameUtil.col == i) {
            this.game.drawCursor(this.graphics, 55 + i * 25, 30);
         }
      }

      GameUtil.drawBox(2, 138, 172, 68);

      for(int i = 0; i < 5; ++i) {
         // Monster index is tab * 9 plus the line's position in the scrolled window.
         int index = i + GameUtil.col * 9 + GameUtil.top;
         if(this.flags[index] == 1) {
            BitmapFont.drawColoredString(this.graphics, main.GameScreen.monsterNames[index], 35, 38 + i * 20, 20, 0, 13767497);
            BitmapFont.drawColoredString(this.graphics, "已捕捉", 110, 38 + i * 20, 20, 0, 13767497);
         } else {
            BitmapFont.drawColoredString(this.graphics, main.GameScreen.monsterNames[index], 35, 38 + i * 20, 20, 12433591, 6828321);
            BitmapFont.drawColoredString(this.graphics, "未捕捉", 110, 38 + i * 20, 20, 12433591, 6828321);
         }
      }

      // The old timer value is compared, so the blink flips when it reaches 4, every fifth frame.
      if(this.blinkTimer++ > 3) {
         this.blink ^= 1;
         this.blinkTimer = 0;
      }

      if(this.active) {
         this.game.drawCursor(this.graphics, 156, 38 + (GameUtil.row - GameUtil.top) * 20 + 15);
         if(GameUtil.redraw == 1) {
            int index = GameUtil.col * 9 + GameUtil.row;
            GameUtil.setScrollText(new StringBuffer().append(main.GameScreen.monsterNames[index]).append("：#回").append(descriptions[index]).toString(), 167, 0);
         }

         GameUtil.drawScrollText(44, 4, 144, 2);
      } else {
         byte count = 0;

         for(int i = GameUtil.col * 9; i < GameUtil.col * 9 + 9; ++i) {
            if(this.flags[i] == 1) {
               ++count;
            }
         }

         // Integer percent of the tab's nine monsters: 4 caught gives 44.
         int percentCaught = count * 100 / 9;
         if(GameUtil.redraw == 1) {
            GameUtil.setScrollText(new StringBuffer().append(this.elementPrefixes[GameUtil.col]).append("已捕捉：").append(percentCaught).append("%").toString(), 167, 0);
         }

         GameUtil.drawScrollText(40, 4, 144, 2);
      }

      this.game.drawYes(this.graphics);
      this.game.drawNo(this.graphics);
   }

   /**
    * Keys for the bag (screen 36) and the sell view (screen 19). Outside the grid, confirm enters
    * it, -3 and -4 switch tab and -7 leaves; inside, confirm acts on the entry under the cursor
    * and arrows move through the tab's pages; once the quantity popup is open on the sell view,
    * keys go to handleQuantityKey.
    */
   private void handleBagKey() {
      if(!this.active) {
         if(this.game.isConfirmKey()) {
            this.active = true;
            GameUtil.redraw = 1;
            return;
         }

         if(this.lastKey == -3 || this.lastKey == -4) {
            GameUtil.moveTab(GameData.shopTabs.length, 0, 17, 1, 0);
            GameUtil.top = 0;
            return;
         }

         if(this.lastKey == -7) {
            if(this.game.screen == 19) {
               this.game.hub.closeMenu();
               return;
            }

            if(this.game.screen == 36) {
               this.backToMenu();
               return;
            }
         }
      } else if(this.game.menuSel == -1) {
         if(this.game.isConfirmKey()) {
            // Only entries with a positive count and a sell price above zero react; prices under
            // 10 give a sell price of 0.
            if(this.selectedItem()[1] > 0 && this.sellPrice() > 0) {
               if(this.game.screen == 36) {
                  if(GameUtil.col == 0) {
                     // On the first bag tab items with id 60 and above cannot be used here; any
                     // other one starts target selection while confirmState is 0.
                     if(this.selectedItem()[0] >= 60) {
                        return;
                     }

                     if(this.confirmState == 0) {
                        this.game.battleView.startTargetSelect();
                        return;
                     }

                     if(this.confirmState == 1) {
                        return;
                     }
                  }
               } else if(this.game.screen == 19) {
                  // In the sell view an entry on tabs 1 to 3 that is worn (field 2 not -1) is
                  // refused while its count is below 3; spare copies can be sold and
                  // handleQuantityKey caps the amount at copies not being worn.
                  if(GameUtil.col != 1 && GameUtil.col != 2 && GameUtil.col != 3 || this.selectedItem()[2] == -1 || this.selectedItem()[1] >= 3) {
                     this.openQuantity();
                     return;
                  }

                  this.game.showText("已经装备，不能卖出", 0);
                  return;
               }
            }
         } else {
            if(this.lastKey == -7) {
               this.active = false;
               this.confirmState = 0;
               return;
            }

            if(this.lastKey == -1 || this.lastKey == -2 || this.lastKey == -3 || this.lastKey == -4) {
               GameUtil.moveCountedGrid(this.gridSizes[GameUtil.col], GameUtil.rows, GameUtil.cols);
               return;
            }
         }
      } else if(this.game.screen == 19) {
         this.handleQuantityKey();
      }
   }

   /**
    * Draws a market tab's item grid, and once focused the name, description and owned count of the
    * item under the cursor plus the quantity popup and its total price.
    */
   private void drawMarket() {
      this.game.originX = 88;
      this.game.originY = 104;
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 36);
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 37);
      if(this.active) {
         this.graphics.setColor(16777157);
      } else {
         this.graphics.setColor(10370331);
         this.game.drawCursor(this.graphics, 78, 32);
      }

      BitmapFont.drawColoredString(this.graphics, GameData.shopTabs[GameUtil.col], 49, 20, 17, 16777215, 13767497);
      this.game.listHeight = 204;
      this.game.gridX = 21;
      this.game.gridY = 38;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;
      this.game.drawMenu(GameUtil.row, GameUtil.page, GameUtil.pageSize, true);
      if(this.active && GameUtil.row < this.marketItems[GameUtil.col].length) {
         this.drawItemName(this.marketItems[GameUtil.col][GameUtil.row], 163, 130);
         if(GameUtil.redraw == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("#回");
            buffer.append(itemDesc(this.marketItems[GameUtil.col][GameUtil.row]));
            GameUtil.setScrollText(buffer.toString(), 163, 0);
         }

         this.graphics.setColor(10370331);
         GameUtil.drawScrollText(42, 6, 145, 2);
      }

      if(this.active) {
         int found = 0;

         // The owned count comes from the first inventory entry with the same id in the category
         // numbered like the tab, or 0 when none matches.
         for(int i = 0; i < this.items[GameUtil.col].length && GameUtil.row < this.marketItems[GameUtil.col].length; ++i) {
            if(this.marketItems[GameUtil.col][GameUtil.row] == this.items[GameUtil.col][i][0]) {
               BitmapFont.drawColoredString(this.graphics, new StringBuffer().append("已有数：").append(this.items[GameUtil.col][i][1]).toString(), 88, 190, 17, 0, 13767497);
               found = 1;
               break;
            }
         }

         if(found == 0) {
            BitmapFont.drawColoredString(this.graphics, "已有数：0", 88, 190, 17, 0, 13767497);
         }
      }

      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 118, 19, 20, 0, 13767497);
      if(this.game.menuSel >= 0) {
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY - 20, 40);
         this.graphics.setColor(10370331);
         BitmapFont.drawColoredString(this.graphics, String.valueOf(this.quantity), 88, 85, 17, 0, 13767497);
         BitmapFont.drawColoredString(this.graphics, new StringBuffer().append("价格：").append(this.quantity * GameData.prices[this.marketItems[GameUtil.col][GameUtil.row]]).toString(), 88, 68, 17, 0, 13767497);
      }
   }

   /**
    * Draws the market's tab list with the current row highlighted and the player's money and
    * spirit.
    */
   private void drawMarketTabs() {
      this.game.originX = 88;
      this.game.originY = 104;
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 0);
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 42);

      for(int i = 0; i < GameData.shopTabs.length; ++i) {
         if(i == GameUtil.row) {
            main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 65 + GameUtil.row * 28 + 3, 47);
            this.game.drawCursor(this.graphics, 117, 77 + GameUtil.row * 28);
            this.graphics.setColor(16777157);
         } else {
            this.graphics.setColor(11771248);
         }

         BitmapFont.drawString(this.graphics, GameData.shopTabs[i], 88, 59 + i * 28, 17);
      }

      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 52, 170, 20, 0, 13767497);
      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.spirit), 125, 170, 20, 0, 13767497);
   }

   /**
    * Draws the bag or sell grid of the current tab, the focused item's name and description, the
    * page label top + 1 / gridSizes and either the bag's action menu or the sell popup with its
    * total.
    */
   private void drawBag() {
      this.graphics.drawImage(this.game.hub.background, 88, 104, 3);
      this.game.originX = 88;
      this.game.originY = 104;
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 36);
      main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 37);
      if(this.active) {
         this.graphics.setColor(16777157);
      } else {
         this.graphics.setColor(11771248);
         this.game.drawCursor(this.graphics, 77, 33);
      }

      BitmapFont.drawString(this.graphics, GameData.shopTabs[GameUtil.col], 48, 21, 17);
      this.game.listHeight = 204;
      this.game.gridX = 18;
      this.game.gridY = 35;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;
      this.game.drawMenu(GameUtil.row, GameUtil.top, GameUtil.pageSize, true);
      if(this.active && this.selectedItem()[1] > 0) {
         this.drawItemName((byte)this.selectedItem()[0], 163, 130);
         if(GameUtil.redraw == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("#回");
            buffer.append(itemDesc(this.selectedItem()[0]));
            GameUtil.setScrollText(buffer.toString(), 163, 0);
         }

         this.graphics.setColor(10370331);
         GameUtil.drawScrollText(42, 6, 145, 2);
      }

      BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(GameUtil.top + 1).append("/").append(this.gridSizes[GameUtil.col]).toString(), 164, 106, 17, 0, 13767497);
      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 118, 19, 20, 0, 13767497);
      if(this.game.menuSel >= 0) {
         if(this.game.screen == 36) {
            this.game.drawMenu(88, 69, 24);
            return;
         }

         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY - 20, 40);
         BitmapFont.drawColoredString(this.graphics, String.valueOf(this.quantity), 88, 140, 17, 0, 13767497);
         BitmapFont.drawColoredString(this.graphics, new StringBuffer().append("售价：").append(this.quantity * this.sellPrice()).toString(), 88, 124, 17, 0, 13767497);
      }
   }

   /**
    * The entry under the cursor: the tab is the category and the row is the slot index.
    */
   public final short[] selectedItem() {
      return this.items[GameUtil.col][GameUtil.row];
   }

   /**
    * Sells for a tenth of the price, truncated: 95 gives 9 and anything under 10 gives 0.
    */
   private short sellPrice() {
      return (short)(GameData.prices[this.selectedItem()[0]] / 10);
   }

   /**
    * Builds the scroll text for the weapon under the cursor on tab 1: physical and magic attack
    * when positive, and when field 3 holds an effect kind, the chance in field 4 with the effect's
    * name; other tabs get the item's description.
    */
   public final String statDescription() {
      if(GameUtil.col == 1) {
         StringBuffer buffer = new StringBuffer();
         short attack;
         if((attack = this.weaponStat(GameUtil.row, 7)) > 0) {
            buffer.append("#回物攻:");
            buffer.append(attack);
         }

         short magic;
         if((magic = this.weaponStat(GameUtil.row, 9)) > 0) {
            buffer.append("#回法攻:");
            buffer.append(magic);
         }

         short effect;
         if((effect = this.weaponStat(GameUtil.row, 3)) >= 0) {
            buffer.append("#回");
            buffer.append(GameUtil.elementNames[effect]);
            buffer.append(":普通攻击有");
            buffer.append(this.weaponStat(GameUtil.row, 4));
            buffer.append("%的几率");
            buffer.append(this.effectNames[effect]);
         }

         return buffer.toString();
      }

      return new StringBuffer().append("#回").append(GameData.itemDescs[this.selectedItem()[0]]).toString();
   }

   /**
    * Name of an item, or 无 for -1, the empty equipment slot.
    */
   static String itemName(int id) {
      if(id == -1) {
         return "无";
      }

      return GameData.itemNames[id];
   }

   /**
    * Id of the item at a bag slot, passing -1 through for an empty equipment slot.
    */
   private short slotItemId(int category, int index) {
      if(index == -1) {
         return -1;
      }

      return this.items[category][index][0];
   }

   private static String itemDesc(int id) {
      if(id == -1) {
         return "";
      }

      return GameData.itemDescs[id];
   }

   /**
    * Crafting gold is half the price as text, so a price of 300 gives "150"; callers parse it back
    * with parseInt, and -1 gives an empty string.
    */
   private static String craftGold(int id) {
      if(id == -1) {
         return "";
      }

      return String.valueOf(GameData.prices[id] / 2);
   }

   /**
    * Crafting spirit is a twentieth of the price, at least 1: 300 gives 15 and 15 gives 1.
    */
   private static String craftSpirit(int id) {
      if(id == -1) {
         return "";
      }

      return String.valueOf(GameData.prices[id] / 20 <= 0 ? 1 : GameData.prices[id] / 20);
   }

   /**
    * Opens the quantity popup: menuSel 0 is what the handlers and painters test for "popup open",
    * and the amount starts at 1.
    */
   private void openQuantity() {
      main.GameScreen.menuItems = new String[]{"使用", "返回"};
      this.game.menuSel = 0;
      this.quantity = 1;
   }

   /**
    * Keys of the quantity popup on the shop (18), sell (19) and market (22) screens: works out the
    * maximum, then either completes the purchase or sale on confirm or adjusts the amount.
    */
   private void handleQuantityKey() {
      short max = 0;
      // Buying caps the amount so the stack does not pass 99: owning 90 leaves room for 9.
      if(this.game.screen == 18) {
         max = (byte)(99 - this.itemCount(this.shopItemIds[this.selectedGrid]));
      } else if(this.game.screen == 19) {
         // Selling an equipment entry with an owner caps the amount at the copies not being worn;
         // consumables can be sold down to zero.
         if(this.selectedItem().length > 2 && this.selectedItem()[2] != -1) {
            if((max = (short)(this.selectedItem()[1] - this.equippedCount(this.selectedItem()))) <= 0) {
               this.game.showText("已经装备，不能卖出", 0);
            }
         } else {
            max = this.selectedItem()[1];
         }
      } else if(this.game.screen == 22) {
         max = (byte)(99 - this.itemCount(this.marketItems[GameUtil.col][GameUtil.row]));
      }

      if(this.game.isConfirmKey()) {
         if(this.game.screen == 18) {
            // The unit price times the amount must be covered; money is taken only when addItem
            // reports success.
            if(this.game.money >= this.shopPrices[this.selectedGrid] * this.quantity) {
               this.game.menuSel = -1;
               this.game.showText(new StringBuffer().append("得到:").append(itemName(this.shopItemIds[this.selectedGrid])).append(this.quantity).append("个").toString(), 0);
               if(this.addItem(this.shopItemIds[this.selectedGrid], this.quantity) != -1) {
                  this.game.money -= this.shopPrices[this.selectedGrid] * this.quantity;
               }

               this.game.menuSel = -1;
               return;
            }

            this.game.showText("您的钱不够！", 0);
            // When money is short and the mall's purchase counter 10 is not zero, the mall opens
            // on item 1.
            if(this.game.mall.purchaseCounts[10] != 0) {
               this.game.mall.selectItem(1, true);
               return;
            }
         } else {
            if(this.game.screen == 19) {
               this.game.showText(new StringBuffer().append("得到金钱:").append(this.sellPrice() * this.quantity).toString(), 0);
               this.game.money += this.sellPrice() * this.quantity;
               // The sold amount comes straight off the entry's count, leaving an empty slot when
               // all are sold.
               this.selectedItem()[1] -= this.quantity;
               this.game.menuSel = -1;
               return;
            }

            if(this.game.screen == 22) {
               byte itemId = this.marketItems[GameUtil.col][GameUtil.row];
               if(this.game.money >= GameData.prices[itemId] * this.quantity) {
                  this.game.menuSel = -1;
                  this.game.showText(new StringBuffer().append("得到:").append(itemName(this.marketItems[GameUtil.col][GameUtil.row])).append(this.quantity).append("个").toString(), 0);
                  if(this.addItem(this.marketItems[GameUtil.col][GameUtil.row], this.quantity) != -1) {
                     byte boughtId = this.marketItems[GameUtil.col][GameUtil.row];
                     this.game.money = this.game.money - GameData.prices[boughtId] * this.quantity;
                  }

                  this.game.menuSel = -1;
                  return;
               }

               this.game.showText("您的钱不够！", 0);
               if(this.game.mall.purchaseCounts[10] != 0) {
                  this.game.mall.selectItem(1, true);
                  return;
               }
            }
         }
      } else {
         if(this.lastKey == -7) {
            this.game.menuSel = -1;
            return;
         }

         // -2 lowers by 10 with a floor of 1, -1 raises by 10 with a ceiling of max, -3 lowers by
         // one wrapping to max, -4 raises by one wrapping to 1; with max 25, 20 plus 10 stops at
         // 25.
         if(this.lastKey == -2) {
            this.quantity -= 10;
            if(this.quantity <= 0) {
               this.quantity = 1;
               return;
            }
         } else if(this.lastKey == -1) {
            this.quantity += 10;
            if(this.quantity > max) {
               this.quantity = max;
               return;
            }
         } else if(this.lastKey == -3) {
            --this.quantity;
            if(this.quantity <= 0) {
               this.quantity = max;
               return;
            }
         } else if(this.lastKey == -4) {
            ++this.quantity;
            if(this.quantity > max) {
               this.quantity = 1;
            }
         }
      }
   }

   /**
    * Draws the main menu's current tab with its label list, money and spirit, then the fusion
    * result overlay on top while fusionOpen is set.
    */
   private void drawMainMenu() {
      this.clearScreen();
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 0);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 0 + this.menuFrames[GameUtil.col]);
      GameUtil.resetClip();
      BitmapFont.drawColoredString(this.graphics, GameData.menuTitles[GameUtil.col], 88, 34, 17, 0, 13767497);

      for(int i = 0; i < GameData.menuLabels[GameUtil.col].length; ++i) {
         int y = 48 + i * 28 + 14;
         if(i == GameUtil.row) {
            main.GameScreen.drawFrame(this.graphics, 97, 0, 88, y + 6, 47);
            this.game.drawCursor(this.graphics, 124, y + 14);
            this.graphics.setColor(16777157);
         } else {
            this.graphics.setColor(11771248);
         }

         BitmapFont.drawString(this.graphics, GameData.menuLabels[GameUtil.col][i], 88, y - 3, 17);
      }

      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 52, 170, 20, 0, 13767497);
      BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.spirit), 125, 170, 20, 0, 13767497);
      if(this.fusionOpen) {
         this.game.drawFrame(0, 0, 176, 208);
         this.drawPetCard(this.fusionResult, 65, 20, false);
         this.game.originX = 35;
         this.game.originY = 68;
         if(this.game.battleView.upArrow == null) {
            this.game.battleView.upArrow = GameUtil.loadImage("/data/ui/up.png");
         }

         String[] labels = new String[]{"生命", "法力", "物攻", "法攻", "物防", "法防"};
         byte[] indexes = new byte[]{11, 9, 4, 6, 5, 7};
         // The result's name is coloured by its rarity, attrs 13.
         this.graphics.setColor(GameUtil.rarityColors[this.fusionResult.attrs[13]]);
         BitmapFont.drawString(this.graphics, new StringBuffer().append("“").append(this.fusionResult.name).append("”").toString(), 88, this.game.originY - 18, 24);
         BitmapFont.drawColoredString(this.graphics, "属性提升", 88, this.game.originY - 18, 20, 0, 13767497);
         this.game.drawFrame(0, this.game.originY + 108, 188, 22);
         // The overlay announces the spirit reward, rarity * 3, matching what the fusion handler
         // adds: rarity 2 gives 6.
         BitmapFont.drawColoredString(this.graphics, new StringBuffer().append("融合结束,获得 ").append(this.fusionResult.attrs[13] * 3).append(" 灵气").toString(), 88, this.game.originY + 108 + 2, 17, 0, 13767497);

         for(byte i = 0; i < labels.length; ++i) {
            BitmapFont.drawColoredString(this.graphics, labels[i], this.game.originX - 20, this.game.originY + i * 18, 20, 0, 13767497);
            // A stat gets the rising arrow frame and second digit colour when the result's value
            // is positive.
            int up = this.fusionResult.attrs[indexes[i]] > 0 ? 1 : 0;
            main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX + 30, this.game.originY + 4 + i * 18, up == 0 ? 38 : 39);
            GameUtil.drawValue(this.fusionResult.attrs[indexes[i]], this.game.originX + 70 + 40, this.game.originY + 2 + i * 18, 1, up + 1);
         }
      }
   }

   /**
    * Leaves target selection for the screen that opened it, clearing the used-item flag; back on
    * the hero panel subMode returns to 0, the skill grid.
    */
   final void closeTargetSelect() {
      this.game.battleView.reset();
      this.game.screen = this.game.returnScreen;
      this.itemUsed = 0;
      this.game.menuSel = -1;
      GameUtil.redraw = 1;
      if(this.game.screen == 2) {
         GameUtil.subMode = 0;
      }
   }

   /**
    * Draws the pet list used by fusion phases 1 and 3 and by feeding: up to four names from top
    * with the cursor row highlighted, and the card, lifespan and attributes of the pet under the
    * cursor. Nothing past the title is drawn while there are no pets.
    */
   private void drawPetRoster() {
      main.GameScreen.fillScreen(this.graphics, 16768391);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 25);
      this.graphics.setColor(10370331);
      BitmapFont.drawString(this.graphics, "妖兽列表", 40, 50, 17);
      if(this.game.hub.petCount == 0) {
         return;
      }

      byte index = GameUtil.top;

      for(byte line = 0; index < this.game.hub.petCount && line < 4; ++index, ++line) {
         if(index == GameUtil.row) {
            main.GameScreen.drawFrame(this.graphics, 97, 0, 40, 89 + line * 18, 47);
         }

         if(this.game.hub.pets[index] != null) {
            BitmapFont.drawColoredString(this.graphics, new StringBuffer().append(index + 1).append(".").append(this.game.hub.pets[index].name).toString(), 40, 79 + line * 18, 17, GameUtil.rarityColors[this.game.hub.pets[index].attrs[13]], 0);
         }
      }

      this.drawPetCard(this.game.hub.pets[GameUtil.row], 100, 34, false);
      this.graphics.setColor(10370331);
      BitmapFont.drawString(this.graphics, new StringBuffer().append("寿命：").append(this.game.hub.pets[GameUtil.row].attrs[24]).toString(), 80, 65, 20);

      for(byte i = 0; i < this.attrLabels.length; ++i) {
         BitmapFont.drawString(this.graphics, new StringBuffer().append(this.attrLabels[i]).append("：").toString(), 80, 65 + (i + 1) * 20, 20);
         BitmapFont.drawString(this.graphics, String.valueOf(this.game.hub.pets[GameUtil.row].attrs[this.attrIndexes[i]]), 116, 65 + (i + 1) * 20, 20);
      }
   }

   /**
    * Draws a pet's sprite and portrait frame with its level. Compact cards are clipped to the 36
    * by 36 portrait; full cards add HP and MP bars and the element mark.
    */
   private void drawPetCard(Creature pet, int x, int y, boolean compact) {
      this.game.battleView.drawMonster(pet.spriteId, x - 53, y - 14, 1, 0);
      if(compact) {
         this.graphics.setClip(x - 57, y - 18, 36, 36);
         main.GameScreen.drawFrame(this.graphics, 97, 0, x, y, 63);
         GameUtil.resetClip();
         GameUtil.drawValue(pet.attrs[17], x - 25, y + 8, 1, 3);
         return;
      }

      main.GameScreen.drawFrame(this.graphics, 97, 0, x, y, 63);
      GameUtil.drawValue(pet.attrs[17], x - 25, y + 8, 1, 3);
      int[] values = new int[]{pet.attrs[10], pet.attrs[11], pet.attrs[8], pet.attrs[9]};
      int[] clipOffsets = new int[]{-20, 0};
      int[] textOffsets = new int[]{-11, 2};

      for(int i = 0; i < 2; ++i) {
         // The bar clip width is 87 * current / maximum, so 50 of 200 HP shows 21 pixels.
         this.graphics.setClip(x - 62 + 36 + 5, y + clipOffsets[i], 87 * values[i << 1] / values[(i << 1) + 1], 20);
         main.GameScreen.drawFrame(this.graphics, 97, 0, x, y, 76);
         GameUtil.resetClip();
         GameUtil.drawValue(values[i << 1], x + 20 - 2, y + textOffsets[i], 1, this.digitColors[i]);
         GameUtil.drawValue(values[(i << 1) + 1], x + 29 + String.valueOf(values[(i << 1) + 1]).length() * 7, y + textOffsets[i], 1, this.digitColors[i]);
         GameUtil.drawSlash(x + 20, y + textOffsets[i], this.digitColors[i]);
      }

      main.GameScreen.drawFrame(this.graphics, 97, 0, x - 10, y + 20, 28 + pet.attrs[16]);
   }

   /**
    * Draws the fusion screen for the current phase: 0 and 2 show the slot choices for the main and
    * secondary pet, 1 and 3 the pet list, 4 the trait and lifespan comparison with its confirm
    * prompts, 5 and 6 the skill inheritance grids, 7 the payment prompt.
    */
   private void drawFusion() {
      main.GameScreen.fillScreen(this.graphics, 16768391);
      switch(this.game.phase) {
      case 0:
      case 2:
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 22);
         this.graphics.setColor(16777157);
         if(this.game.phase == 0) {
            this.game.drawCursor(this.graphics, 38, 40);
         } else if(this.game.phase == 2) {
            this.drawPetCard(this.game.hub.pets[this.mainPetIndex], 110, 23, false);
            this.game.drawCursor(this.graphics, 38, 104);
         }

         this.drawArrows(25, 46, 7, 7, 7);
         this.showFusionHint(this.game.phase, 0);
         return;
      case 1:
         this.drawPetRoster();
         return;
      case 3:
         this.drawPetRoster();
         return;
      case 4:
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 18);
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 22);
         this.drawArrows(25, 46, 7, 7, 7);
         this.drawPetCard(this.game.hub.pets[this.mainPetIndex], 110, 23, false);
         this.game.originX = 56;
         this.game.originY = 52;
         if(this.game.battleView.upArrow == null) {
            this.game.battleView.upArrow = GameUtil.loadImage("/data/ui/up.png");
         }

         for(byte i = 0; i < this.traitLabels.length; ++i) {
            BitmapFont.drawColoredString(this.graphics, this.traitLabels[i], this.game.originX, this.game.originY + i * 18, 20, 0, 13767497);
            main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX + 70, this.game.originY + 4 + i * 18, 39);
            GameUtil.drawValue(this.game.hub.pets[this.mainPetIndex].attrs[this.traitIndexes[i]], this.game.originX + 60, this.game.originY + 2 + i * 18, 1, 3);
            // The result's value gets the second colour when it is at least the main pet's value.
            int up = this.game.hub.pets[this.mainPetIndex].attrs[this.traitIndexes[i]] > this.game.battleView.fusionPet.attrs[this.traitIndexes[i]] ? 0 : 1;
            GameUtil.drawValue(this.game.battleView.fusionPet.attrs[this.traitIndexes[i]], this.game.originX + 110, this.game.originY + 2 + i * 18, 1, up + 1);
         }

         BitmapFont.drawColoredString(this.graphics, "寿命", this.game.originX, this.game.originY + 72, 20, 0, 13767497);
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX + 70, this.game.originY + 5 + 72, 38);
         GameUtil.drawValue(this.game.hub.pets[this.mainPetIndex].attrs[24], this.game.originX + 60, this.game.originY + 2 + 72, 1, 3);
         // Fusion costs the result 70 lifespan, which is why the handler only accepts main pets
         // with more than 70.
         GameUtil.drawValue(this.game.hub.pets[this.mainPetIndex].attrs[24] - 70, this.game.originX + 110, this.game.originY + 2 + 72, 1, 1);
         this.showFusionHint(this.game.phase, 0);
         if(this.confirmState == 1) {
            GameUtil.showConfirm(new StringBuffer().append("是否要继承").append(this.game.hub.pets[this.subPetIndex].name).append("的技能？").toString(), 8, -26);
            return;
         }

         if(this.confirmState == 2) {
            GameUtil.showConfirm(new StringBuffer().append("是否完成这次融合？需要花费金币").append(fusionCost(this.game.battleView.fusionPet)).toString(), 8, -26);
            return;
         }
         break;
      case 5:
         this.drawFusionPets(false, true);
         this.drawSkillTip(this.game.hub.pets[this.subPetIndex], 5, 146);
         return;
      case 6:
         this.drawFusionPets(true, false);
         this.drawSkillTip(this.game.battleView.fusionPet, 5, 146);
         return;
      case 7:
         this.drawFusionPets(false, false);
         GameUtil.showConfirm(new StringBuffer().append("是否完成这次融合？需要花费金币").append(fusionCost(this.game.battleView.fusionPet)).toString(), 8, -26);
         break;
      default:
         break;
      }
   }

   /**
    * Gold price of a fusion from the result's rarity (attrs 13) and level (attrs 17): (6 + rarity)
    * * level + (level / 5 + 1) * (20 * rarity + 120); rarity 2 at level 12 gives 96 + 3 * 160 =
    * 576.
    */
   private static int fusionCost(Creature pet) {
      return (6 + pet.attrs[13]) * pet.attrs[17] + (pet.attrs[17] / 5 + 1) * (20 * pet.attrs[13] + 120);
   }

   /**
    * Removes the pet at index from the hub's list: dismounts it from its hero, shifts the later
    * pets down one place, shrinks petCount and has the hub rebuild its four battle slots and
    * stats. On the pet panel the browsing index is moved back when the removed pet came before it,
    * so removing index 1 with the cursor on 3 leaves it on 2, the same pet.
    */
   public final void removePet(int index) {
      if(this.game.hub.pets[index].riderIndex != 0) {
         this.game.hub.heroes[this.game.hub.pets[index].riderIndex - 1].setMount(null);
         this.game.hub.pets[index].riderIndex = 0;
      }

      this.game.hub.pets[index].battleState = 0;
      this.game.hub.pets[index] = null;

      for(int i = index; i < this.game.hub.petCount - 1; ++i) {
         this.game.hub.pets[i] = this.game.hub.pets[i + 1];
      }

      this.game.hub.pets[this.game.hub.petCount - 1] = null;
      --this.game.hub.petCount;

      // Every battle slot gets a fresh Creature so rebuildBattleSlots starts from empty slots and
      // no slot keeps the removed pet.
      for(int i = 0; i < 4; ++i) {
         this.game.hub.battleSlots[i] = new Creature();
      }

      this.game.hub.rebuildBattleSlots();
      this.game.hub.refreshStats();
      if(this.game.returnScreen == 45) {
         if(this.cursorIndex > index) {
            --this.cursorIndex;
         }

         this.selectedPet = this.game.hub.pets[this.cursorIndex];
      }
   }

   /**
    * Draws three stacked triangles and highlights one at a time: frameCounter % 8 / 2 cycles 0 to
    * 3, lighting triangle 2, 1, 0 and then none.
    */
   private void drawArrows(int x, int y, int width, int height, int spacing) {
      for(int i = 0; i < 3; ++i) {
         if(3 - i == Math.abs(GameUtil.frameCounter % 8 / 2)) {
            this.graphics.setColor(65280);
         } else {
            this.graphics.setColor(39168);
         }

         this.graphics.fillTriangle(25, 46 + i * 7, 18, 53 + i * 7, 32, 53 + i * 7);
      }
   }

   /**
    * Shows the fusion hint for a phase, redrawn only on flagged frames; for phase 2 the text names
    * the main pet's element and the partner element from a fixed table, which gives more attribute
    * gain.
    */
   private void showFusionHint(int phase, int unused) {
      if(GameUtil.redraw == 1) {
         if(phase == 2) {
            int element = this.game.hub.pets[this.mainPetIndex].attrs[16];
            byte[] partner = new byte[]{4, 2, 0, 1, 3};
            this.fusionHints[phase] = new StringBuffer().append("主妖兽属性为").append(GameUtil.elementNames[element]).append("，建议辅妖兽为").append(GameUtil.elementNames[partner[element]]).append("属性从而获得更多的属性加成。").toString();
         }

         GameUtil.setScrollText(this.fusionHints[phase], 120, 0);
      }

      GameUtil.drawScrollText(62, 28, 216, 3);
   }

   public final void init() {}

   /**
    * Returns the status inherited from Widget whatever the argument.
    */
   public final int nextStatus(int unused) {
      return this.status;
   }

   /**
    * Dispatches a key to the handler of the current screen. Key -128 does not force a redraw; the
    * handlers mostly test lastKey and isConfirmKey rather than keyCode, and the label lets nested
    * checks jump straight to the input reset at the end.
    */
   public final void handleKey(int keyCode) {
      if(keyCode != -128) {
         GameUtil.redraw = 1;
      }

      handled:
      switch(this.game.screen) {
      case 2:
         this.handlePetKey(this.game.hub.battleSlots);
         break;
      case 18:
         if(keyCode != -128) {
            GameUtil.redraw = 1;
         }

         // With no popup the shop grid takes confirm (open the quantity popup for a real item),
         // back, and the four arrows (grid movement over two pages).
         if(this.game.menuSel == -1) {
            if(this.game.isConfirmKey()) {
               if(GameUtil.row < this.shopItemIds.length && this.selectedGrid < this.shopPrices.length) {
                  this.openQuantity();
               }
               break;
            }

            if(keyCode == -7) {
               // A shop opened with returnFlag 1 returns to screen -70 instead of closing the hub
               // menu.
               if(this.returnFlag == 1) {
                  this.game.screen = -70;
                  this.returnFlag = 0;
                  this.game.switchScreen(103, false, false);
                  break;
               }

               this.game.hub.closeMenu();
               GameUtil.page = 0;
               break;
            }

            if(keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2) {
               break;
            }

            GameUtil.moveGrid(2, GameUtil.cols, GameUtil.rows);
            break;
         }

         // With the popup open, keys go to the quantity handler only while the cursor is on a
         // stocked cell.
         if(this.selectedGrid < this.shopPrices.length) {
            this.handleQuantityKey();
         }
         break;
      case 19:
         this.handleBagKey();
         break;
      case 22:
         // Market: outside the grid -3 and -4 switch tab and back goes to the market's tab list
         // (screen 23); inside, confirm opens the quantity popup for an offered item.
         if(!this.active) {
            if(this.game.isConfirmKey()) {
               this.active = true;
               GameUtil.redraw = 1;
               break;
            }

            if(this.lastKey != -3 && this.lastKey != -4) {
               if(this.lastKey == -7) {
                  GameUtil.restoreCursor();
                  this.game.screen = 23;
                  this.game.menuSel = -1;
                  GameUtil.redraw = 1;
                  this.confirmState = 0;
               }
               break;
            }

            GameUtil.moveTab(GameData.shopTabs.length, 0, 17, 1, 0);
            GameUtil.top = 0;
            break;
         }

         if(this.game.menuSel == -1) {
            if(this.game.isConfirmKey()) {
               if(GameUtil.row < this.marketItems[GameUtil.col].length) {
                  this.openQuantity();
               }
               break;
            }

            if(this.lastKey == -7) {
               this.active = false;
               this.confirmState = 0;
               break;
            }

            if(this.lastKey != -3 && this.lastKey != -4 && this.lastKey != -1 && this.lastKey != -2) {
               break;
            }

            GameUtil.moveCountedGrid(1, GameUtil.rows, GameUtil.cols);
            break;
         }

         this.handleQuantityKey();
         break;
      case 23:
         // Confirming a row of the tab list opens that tab's grid, the row becoming the tab index.
         if(this.game.isConfirmKey()) {
            GameUtil.col = GameUtil.row;
            GameUtil.row = 0;
            GameUtil.top = 0;
            this.game.screen = 22;
            this.game.menuSel = -1;
            GameUtil.redraw = 1;
            this.confirmState = 0;
            break;
         }

         if(this.lastKey == -7) {
            this.backToMenu();
            break;
         }

         GameUtil.moveTab(1, GameData.shopTabs.length, 17, 1, 0);
         break;
      case 36:
         this.handleBagKey();
         break;
      case 40:
         // Collection: outside the list -3 and -4 switch element tab; inside, -1 and -2 move
         // through the tab's nine monsters with five visible.
         if(!this.active) {
            if(this.game.isConfirmKey()) {
               GameUtil.redraw = 1;
               this.active = true;
               break;
            }

            if(this.lastKey != -3 && this.lastKey != -4) {
               if(this.lastKey == -7) {
                  this.backToMenu();
               }
               break;
            }

            GameUtil.redraw = 1;
            GameUtil.moveTab(5, 0, 17, 1, 0);
            GameUtil.top = 0;
            GameUtil.redraw = 1;
            break;
         }

         if(this.lastKey != -1 && this.lastKey != -2) {
            if(this.lastKey == -7) {
               GameUtil.redraw = 1;
               this.active = false;
            }
            break;
         }

         GameUtil.redraw = 1;
         GameUtil.moveList(9, 5);
         break;
      case 41:
         if(this.lastKey != -128) {
            GameUtil.redraw = 1;
         }

         // Building map: confirm on an open building shows its menu and builds its recipe grid, -3
         // and -4 cycle through the five buildings.
         if(!this.active) {
            if(this.game.isConfirmKey()) {
               if(this.buildingLevels[GameUtil.col] >= 0) {
                  this.active = true;
                  this.game.menuSel = 0;
                  this.buildGrid(GameUtil.col);
                  break;
               }

               this.game.showText("建筑未开放", 0);
               break;
            }

            if(this.lastKey != -3 && this.lastKey != -4) {
               if(this.lastKey != -1 && this.lastKey != -2) {
                  if(this.lastKey == -7) {
                     this.backToMenu();
                  }
                  break;
               }

               // buildings are laid out on the map, so up/down jump between fixed neighbours
               if(this.lastKey == -1) {
                  switch(GameUtil.col) {
                  case 0:
                     GameUtil.col = 3;
                     break;
                  case 1:
                     GameUtil.col = 4;
                     break;
                  case 2:
                     GameUtil.col = 1;
                     break;
                  case 3:
                     GameUtil.col = 0;
                     break;
                  case 4:
                     GameUtil.col = 2;
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if(this.lastKey == -2) {
                  switch(GameUtil.col) {
                  case 0:
                     GameUtil.col = 3;
                     break;
                  case 1:
                     GameUtil.col = 2;
                     break;
                  case 2:
                     GameUtil.col = 4;
                     break;
                  case 3:
                     GameUtil.col = 0;
                     break;
                  case 4:
                     GameUtil.col = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            }

            GameUtil.moveTab(5, 0, 17, 1, 0);
            GameUtil.top = 0;
            break;
         }

         // The use/upgrade/cancel menu; -1 and -2 move within it without wrapping.
         if(this.game.menuSel >= 0 && this.buildingIndex < 0) {
            if(this.lastKey == -1) {
               if(this.game.menuSel > 0) {
                  --this.game.menuSel;
               }
               break;
            }

            if(this.lastKey == -2) {
               if(this.game.menuSel < main.GameScreen.menuItems.length - 1) {
                  ++this.game.menuSel;
               }
               break;
            }

            if(this.lastKey == -7) {
               if(this.confirming == 1) {
                  this.confirming = 0;
                  break;
               }

               this.game.menuSel = -1;
               this.active = false;
               break;
            }

            if(this.game.isConfirmKey()) {
               switch(this.game.menuSel) {
               case 0:
                  // The skill and talent buildings need at least one pet; the others can always be
                  // entered.
                  if(GameUtil.col != 1 && GameUtil.col != 2 || this.game.hub.petCount != 0) {
                     this.buildingIndex = GameUtil.col;
                     // The smithy pages show 4 rows over 2 pages, the other buildings 2 rows on 1
                     // page, except the skill building which has 3 pages for its five table rows.
                     this.gridRows = (byte)(this.buildingIndex == 0 ? 4 : 2);
                     this.pageCount = (byte)(this.buildingIndex == 0 ? 2 : 1);
                     if(this.buildingIndex == 1) {
                        this.pageCount = 3;
                     }

                     if(this.buildingIndex != 0 && this.buildingIndex != 3 && this.buildingIndex != 4) {
                        // The skill and talent buildings start on the first usable pet of the
                        // list.
                        this.moveCursor(0, this.game.hub.pets);
                        this.selectedPet.kind = 1;
                     }

                     GameUtil.saveCursor();
                     GameUtil.col = 0;
                     GameUtil.row = 0;
                     break;
                  }

                  this.game.showText("没有妖兽", 0);
                  break;
               case 1:
                  // Upgrading takes two confirms: the first raises the confirm box, the second
                  // pays (level + 1) * 50 spirit, raises the level and rebuilds the recipes; short
                  // spirit opens the mall on item 2.
                  if(this.buildingLevels[GameUtil.col] < 4) {
                     if(this.confirming == 1) {
                        if(this.game.spirit < (this.buildingLevels[GameUtil.col] + 1) * 50) {
                           this.game.showText("灵气不足！", 0);
                           this.game.mall.selectItem(2, true);
                        } else {
                           this.game.spirit -= (this.buildingLevels[GameUtil.col] + 1) * 50;
                           ++this.buildingLevels[GameUtil.col];
                           this.buildGrid(GameUtil.col);
                        }

                        this.confirming = 0;
                        break;
                     }

                     this.confirming = 1;
                  }
                  break;
               case 2:
                  this.game.menuSel = -1;
                  this.active = false;
                  break;
               default:
                  break;
               }
            }
            break;
         }

         if(this.game.menuSel >= 0 && this.buildingIndex >= 0) {
            switch(this.buildingIndex) {
            case 0:
            case 3:
            case 4: {
               if(this.game.isConfirmKey()) {
                  // Grid cell to list index: page*cols*rows + row*cols + col. A cell past the
                  // building's recipes is empty and crafts nothing.
                  int cell = GameUtil.page * this.gridCols * this.gridRows + GameUtil.row * this.gridCols + GameUtil.col;
                  if(cell >= this.gridItems.length) {
                     break;
                  }

                  this.craftTarget = this.gridItems[cell];
                  // The second confirm pays: spirit is checked before gold, and both are taken
                  // only after addItem has found room in the bag.
                  if(this.confirming == 1) {
                     if(this.game.spirit < Integer.parseInt(craftSpirit(this.craftTarget))) {
                        this.game.showText("灵气不足！", 0);
                        this.game.mall.selectItem(2, true);
                     } else if(this.game.money < Integer.parseInt(craftGold(this.craftTarget))) {
                        this.game.showText("金币不足！", 0);
                        this.game.mall.selectItem(1, true);
                     } else if(this.addItem(this.craftTarget, 1) != -1) {
                        this.game.spirit -= Integer.parseInt(craftSpirit(this.craftTarget));
                        this.game.money -= Integer.parseInt(craftGold(this.craftTarget));
                     }

                     this.confirming = 0;
                     break;
                  }

                  this.confirming = 1;
                  break;
               }

               // Back first closes an open confirm box, then leaves the building page for the map
               // with the cursor restored.
               if(this.lastKey == -7) {
                  if(this.confirming > 0) {
                     --this.confirming;
                     break;
                  }

                  this.buildingIndex = -1;
                  GameUtil.col = 0;
                  GameUtil.row = 0;
                  GameUtil.page = 0;
                  GameUtil.restoreCursor();
                  break;
               }

               // Arrows are ignored while a confirm box is open.
               if(this.lastKey != -1 && this.lastKey != -2 && this.lastKey != -3 && this.lastKey != -4 || this.confirming > 0) {
                  break;
               }

               if(this.lastKey != -128) {
                  GameUtil.redraw = 1;
               }

               GameUtil.moveGrid(this.pageCount, this.gridCols, this.gridRows);
               break;
            }
            // Skill building: confirm advances from pet to slot to table; at the table the first
            // confirm raises the box and the second pays and learns.
            case 1: {
               if(this.lastKey != -128) {
                  GameUtil.redraw = 1;
               }

               if(this.game.isConfirmKey()) {
                  if(this.step < 2) {
                     // A slot holding -2 cannot take a skill.
                     if(this.step == 1 && this.selectedPet.skills[0][this.selectedSlot] == -2) {
                        this.game.showText("该位置不能学习魔法！", 0);
                        break;
                     }

                     ++this.step;
                     GameUtil.col = 0;
                     GameUtil.row = 0;
                     break;
                  }

                  // Only table rows 0 to 4 and columns unlocked by the building's level can be
                  // learned.
                  if(this.skillRow < 5 && GameUtil.col <= this.buildingLevels[1]) {
                     if(this.confirming == 1) {
                        if(this.game.spirit < this.skillCost[GameUtil.col]) {
                           this.game.showText("灵气不足！", 0);
                           this.game.mall.selectItem(2, true);
                        } else if(this.game.money >= this.skillCost[GameUtil.col] * 10) {
                           // A pet cannot learn a skill it already has; leaving through the label
                           // skips everything down to the input reset.
                           for(int i = 0; i < this.selectedPet.skills[0].length; ++i) {
                              if(this.selectedPet.skills[0][i] == this.skillTable[this.skillRow][GameUtil.col]) {
                                 this.game.showText("已学会该技能，不能重复学习！", 0);
                                 this.confirming = 0;
                                 break handled;
                              }
                           }

                           this.selectedPet.skills[0][this.selectedSlot] = this.skillTable[this.skillRow][GameUtil.col];
                           this.game.spirit -= this.skillCost[GameUtil.col];
                           this.game.money -= this.skillCost[GameUtil.col] * 10;
                           // After learning, the page goes back to slot choice, starts the icon's
                           // slide from the table cell and puts the cursor on the slot just
                           // filled.
                           --this.step;
                           this.slideX = this.slotPositions[2] + GameUtil.col * this.cellWidth;
                           this.slideY = this.slotPositions[3] + GameUtil.row * this.cellHeight;
                           GameUtil.col = (byte)(this.step == 1 ? this.selectedSlot % 4 : 0);
                           GameUtil.row = (byte)(this.step == 1 ? this.selectedSlot / 4 : 0);
                           this.skillRow = 0;
                        } else {
                           this.game.showText("金币不足！", 0);
                           this.game.mall.selectItem(1, true);
                        }

                        this.confirming = 0;
                        break;
                     }

                     this.confirming = 1;
                  }
                  break;
               }

               if(this.lastKey == -7) {
                  if(this.confirming > 0) {
                     --this.confirming;
                     break;
                  }

                  // Back steps one stage back, resetting the slot choice; from the pet stage it
                  // leaves the building page.
                  if(this.step == 0) {
                     GameUtil.restoreCursor();
                  }

                  if(this.step > 0) {
                     --this.step;
                     this.selectedSlot = 0;
                     GameUtil.col = (byte)(this.step == 1 ? this.selectedSlot % 4 : 0);
                     GameUtil.row = (byte)(this.step == 1 ? this.selectedSlot / 4 : 0);
                     this.skillRow = 0;
                     break;
                  }

                  this.buildingIndex = -1;
                  break;
               }

               if(this.lastKey != -1 && this.lastKey != -2 && this.lastKey != -3 && this.lastKey != -4 || this.confirming > 0) {
                  break;
               }

               switch(this.step) {
               case 0:
                  if(this.lastKey == -3) {
                     this.moveCursor(-1, this.game.hub.pets);
                     break;
                  }

                  if(this.lastKey == -4) {
                     this.moveCursor(1, this.game.hub.pets);
                  }
                  break;
               case 1:
                  // The pet's skill slots form a 4 by 2 grid, so the slot is row * 4 + col.
                  GameUtil.moveGrid(1, 4, 2);
                  this.selectedSlot = (byte)((GameUtil.row << 2) + GameUtil.col);
                  this.slideX = 0;
                  this.slideY = 0;
                  break;
               case 2:
                  // The skill table scrolls through 3 pages of 5 by 2 cells, and the table row is
                  // page * 2 + row.
                  GameUtil.moveGrid(3, 5, 2);
                  this.skillRow = (byte)((GameUtil.page << 1) + GameUtil.row);
                  break;
               default:
                  break;
               }
               break;
            }
            // Talent building: the same three stages as the skill building, with talent options in
            // rows of five.
            case 2: {
               if(this.lastKey != -128) {
                  GameUtil.redraw = 1;
               }

               if(this.game.isConfirmKey()) {
                  if(this.step < 2) {
                     ++this.step;
                     GameUtil.col = 0;
                     GameUtil.row = 0;
                     this.talentIndex = 0;
                     break;
                  }

                  // The option index must exist at the building's current level.
                  if(this.skillRow < 5 && GameUtil.col <= this.buildingLevels[2] && this.talentIndex < this.talentOptions[this.buildingLevels[2]].length) {
                     if(this.confirming == 1) {
                        if(this.game.spirit < this.talentCost[this.buildingLevels[2]][this.talentIndex]) {
                           this.game.showText("灵气不足！", 0);
                           this.game.mall.selectItem(2, true);
                        } else if(this.game.money >= this.talentCost[this.buildingLevels[2]][this.talentIndex] * 10) {
                           // A pet cannot take a talent it already has.
                           for(int i = 0; i < this.selectedPet.talents.length; ++i) {
                              if(this.selectedPet.talents[i] == this.talentOptions[this.buildingLevels[2]][GameUtil.row * 5 + GameUtil.col]) {
                                 this.game.showText("已拥有该天赋，不能重复学习！", 0);
                                 this.confirming = 0;
                                 break handled;
                              }
                           }

                           this.selectedPet.talents[this.selectedSlot] = this.talentOptions[this.buildingLevels[2]][GameUtil.row * 5 + GameUtil.col];
                           // Talents change the pet's attributes, so they are applied and the pet
                           // recalculated before payment.
                           this.selectedPet.applyTalents();
                           this.selectedPet.recalc();
                           this.game.spirit -= this.talentCost[this.buildingLevels[2]][this.talentIndex];
                           this.game.money -= this.talentCost[this.buildingLevels[2]][this.talentIndex] * 10;
                           --this.step;
                           this.slideX = this.talentPositions[2] + GameUtil.col * this.cellWidth;
                           this.slideY = this.talentPositions[3] + GameUtil.row * this.cellHeight;
                           GameUtil.col = this.step == 1 ? this.selectedSlot : 0;
                           GameUtil.row = 0;
                        } else {
                           this.game.showText("金币不足！", 0);
                           this.game.mall.selectItem(1, true);
                        }

                        this.confirming = 0;
                        break;
                     }

                     this.confirming = 1;
                  }
                  break;
               }

               if(this.lastKey == -7) {
                  if(this.confirming > 0) {
                     --this.confirming;
                     break;
                  }

                  if(this.step == 0) {
                     GameUtil.restoreCursor();
                  }

                  if(this.step > 0) {
                     --this.step;
                     this.selectedSlot = 0;
                     GameUtil.col = this.step == 1 ? this.selectedSlot : 0;
                     GameUtil.row = 0;
                     break;
                  }

                  this.buildingIndex = -1;
                  break;
               }

               if(this.lastKey != -1 && this.lastKey != -2 && this.lastKey != -3 && this.lastKey != -4 || this.confirming > 0) {
                  break;
               }

               switch(this.step) {
               case 0:
                  if(this.lastKey == -3) {
                     this.moveCursor(-1, this.game.hub.pets);
                     break;
                  }

                  if(this.lastKey == -4) {
                     this.moveCursor(1, this.game.hub.pets);
                  }
                  break;
               case 1:
                  // The pet's talent slots are a single row, so the slot is the column.
                  GameUtil.moveGrid(1, this.selectedPet.talents.length, 1);
                  this.selectedSlot = GameUtil.col;
                  this.slideX = 0;
                  this.slideY = 0;
                  break;
               case 2:
                  GameUtil.moveGrid(1, 5, 2);
                  this.talentIndex = GameUtil.row * 5 + GameUtil.col;
                  break;
               default:
                  break;
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      case 45:
         // The pet panel browses the battle slots or the full pet list, depending on how it was
         // opened.
         this.handlePetKey(this.listSource == 0 ? this.game.hub.battleSlots : this.game.hub.pets);
         break;
      case 46: {
         BattleCanvas battle;
         // Target selection (screen 46) is handled through the battle view, whose game reference
         // is the same game; nothing reacts once an item has been used.
         if((battle = this.game.battleView).game.townView.itemUsed == 0) {
            if(battle.game.isConfirmKey()) {
               // From the bag, every target in the span must accept the item before it is used on
               // any of them, and the stack loses one item for the whole use.
               if(battle.game.returnScreen == 36) {
                  // Positions wrap around targetSlotCount: with a span of 2, 4 positions and
                  // menuSel 3, the targets are positions 3 and 0.
                  for(int k = battle.game.menuSel; k < battle.game.menuSel + battle.game.townView.targetSpan; ++k) {
                     if(!BattleCanvas.canUseItem(battle.game.townView.selectedItem()[0], battle.targets[battle.game.townView.targetSlots[k % battle.game.townView.targetSlotCount]])) {
                        battle.game.showText("无法使用!", 0);
                        break handled;
                     }
                  }

                  for(int k = battle.game.menuSel; k < battle.game.menuSel + battle.game.townView.targetSpan; ++k) {
                     battle.useItem(battle.game.townView.selectedItem()[0], battle.targets[battle.game.townView.targetSlots[k % battle.game.townView.targetSlotCount]], false);
                  }

                  --battle.game.townView.selectedItem()[1];
                  battle.game.townView.itemUsed = 1;
                  break;
               }

               if(battle.game.returnScreen != 2 && battle.game.returnScreen != 45) {
                  break;
               }

               // From a status panel the caster must have the skill's mana; skillCost gives a
               // negative amount, hence the minus sign.
               if(battle.game.townView.selectedPet.attrs[8] < -BattleCanvas.skillCost(battle.game.townView.selectedPet)) {
                  battle.game.showText("魔法值不够", 0);
                  break;
               }

               byte skill = battle.game.townView.selectedPet.selectedSkill();
               int usable = 1;

               for(int k = battle.game.menuSel; k < battle.game.menuSel + battle.game.townView.targetSpan; ++k) {
                  Creature target = battle.targets[battle.game.townView.targetSlots[k % battle.game.townView.targetSlotCount]];
                  int allowed;
                  // Skills 54, 22 and 15 need a target that is not dead and not at full HP, skill
                  // 25 one that is not alive, and any other skill is refused.
                  if(skill != 54 && skill != 22 && skill != 15) {
                     if(skill == 25 && !target.isAlive()) {
                        allowed = 1;
                     } else {
                        allowed = 0;
                     }
                  } else if(!target.isDead() && !target.isHpFull()) {
                     allowed = 1;
                  } else {
                     allowed = 0;
                  }

                  if(allowed == 0) {
                     usable = 0;
                  }
               }

               if(usable == 0) {
                  battle.game.showText("无法使用!", 0);
                  break;
               }

               for(int k = battle.game.menuSel; k < battle.game.menuSel + battle.game.townView.targetSpan; ++k) {
                  battle.castSkill(battle.game.townView.selectedPet, battle.targets[battle.game.townView.targetSlots[k % battle.game.townView.targetSlotCount]]);
               }
               break;
            }

            // Back puts the heroes back into battle slots 1 and 2 (the second only while she is in
            // the party) before leaving.
            if(battle.lastKey == -7) {
               battle.game.hub.battleSlots[1] = battle.game.hub.heroes[0];
               if(battle.game.hub.heroes[1].battleState == 1) {
                  battle.game.hub.battleSlots[2] = battle.game.hub.heroes[1];
               }

               battle.game.townView.closeTargetSelect();
               break;
            }

            // -2 and -1 move through the target positions with wrap-around.
            if(battle.lastKey == -2) {
               ++battle.game.menuSel;
               if(battle.game.menuSel >= battle.game.townView.targetSlotCount) {
                  battle.game.menuSel = 0;
               }
               break;
            }

            if(battle.lastKey == -1) {
               --battle.game.menuSel;
               if(battle.game.menuSel < 0) {
                  battle.game.menuSel = (byte)(battle.game.townView.targetSlotCount - 1);
               }
            }
         }
         break;
      }
      case 97:
         // The return-to-menu prompt: confirm switches to the loading screen 61, back returns to
         // the main menu.
         if(this.game.isConfirmKey()) {
            this.game.screen = 61;
            this.game.switchScreen(101, true, true);
            break;
         }

         if(keyCode == -7) {
            this.game.screen = 99;
         }
         break;
      case 98:
         if(keyCode == -7) {
            this.backToMenu();
         }

         this.game.titleMenu.moveSelection(keyCode);
         break;
      case 99:
         // While the fusion overlay is up, only confirm or back react, and they just close it.
         if(this.fusionOpen) {
            if(!this.game.isConfirmKey() && this.lastKey != -7) {
               break;
            }

            this.fusionOpen = false;
            break;
         }

         if(this.game.isConfirmKey()) {
            // Main menu tabs: 0 status of the heroes (rows 0-1) and battle pets (rows 2-3), 1
            // journals, map and help, 2 pet list, fusion, collection and buildings, 3 the bag on
            // the chosen tab, 4 market, the hub's menu 16, sound and return to the title.
            switch(GameUtil.col) {
            case 0:
               switch(GameUtil.row) {
               case 0:
               case 1:
                  // The second hero's panel opens only when she is in the party.
                  if(this.game.hub.heroes[GameUtil.row].battleState == 1) {
                     this.enterPetMode((byte)2, GameUtil.row, 0);
                     break;
                  }

                  this.game.showText("女主角还未进队，无法查看！", 0);
                  break;
               case 2:
               case 3:
                  if(this.game.hub.petCount == 0) {
                     this.game.showText("没有妖兽", 0);
                     break;
                  }

                  this.enterPetMode((byte)45, GameUtil.row, 0);
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch(GameUtil.row) {
               case 0:
                  this.openJournal(0);
                  break;
               case 1:
                  this.openJournal(1);
                  break;
               case 2:
                  this.game.mapScreen.load(true);
                  break;
               case 3:
                  GameUtil.saveCursor();
                  this.game.screen = 98;
                  RecommendScreen.showHelp();
                  this.game.titleMenu.pageIndex = 0;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(GameUtil.row) {
               case 0:
                  if(this.game.hub.petCount == 0) {
                     this.game.showText("没有妖兽", 0);
                     break;
                  }

                  this.enterPetMode((byte)45, (byte)0, 1);
                  break;
               case 1:
                  if(this.game.hub.petCount == 0) {
                     this.game.showText("没有妖兽", 0);
                     break;
                  }

                  // Fusion starts at phase 0 with neither pet chosen.
                  this.game.battleView.reset();
                  this.game.screen = 102;
                  GameUtil.saveCursor();
                  GameUtil.row = 0;
                  GameUtil.top = 0;
                  GameUtil.col = 0;
                  this.game.phase = 0;
                  this.mainPetIndex = -1;
                  this.subPetIndex = -1;
                  GameUtil.redraw = 1;
                  break;
               case 2:
                  this.openCollection();
                  break;
               case 3:
                  this.openBuildings();
                  break;
               default:
                  break;
               }
               break;
            case 3: {
               byte tab = GameUtil.row;
               GameUtil.saveCursor();
               GameUtil.col = tab;
               GameUtil.row = 0;
               GameUtil.top = 0;
               this.game.screen = 36;
               this.rebuildEquipLinks();
               this.game.menuSel = -1;
               GameUtil.redraw = 1;
               this.confirmState = 0;
               break;
            }
            case 4:
               switch(GameUtil.row) {
               case 0:
                  GameUtil.saveCursor();
                  GameUtil.col = 0;
                  GameUtil.row = 0;
                  GameUtil.top = 0;
                  this.game.screen = 23;
                  this.game.menuSel = -1;
                  this.confirmState = 0;
                  break;
               case 1:
                  this.game.hub.menuIndex = 16;
                  this.game.screen = -10;
                  this.game.previousScreen = 99;
                  this.game.switchScreen(102, false, false);
                  break;
               case 2:
                  this.game.titleMenu.toggleSound();
                  break;
               case 3:
                  this.game.screen = 97;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         }

         if(this.lastKey == -7) {
            main.GameScreen.menuItems = null;
            this.game.hub.closeMenu();
            break;
         }

         // Arrows move across the menu tabs and the current tab's entries.
         GameUtil.moveTab(GameData.menuTitles.length, GameData.menuLabels[GameUtil.col].length, 17, 1, 0);
         break;
      case 101:
         if(!this.game.isConfirmKey()) {
            if(this.lastKey == -7) {
               if(this.game.previousScreen == -10) {
                  this.game.hub.closeMenu();
                  break;
               }

               this.backToMenu();
               break;
            }

            // On the journal, -3 and -4 flip between the two tabs and other keys scroll the
            // current list, three lines at a time in view.
            if(this.lastKey != Canvas.KEY_NUM1 && this.lastKey != Canvas.KEY_NUM3) {
               int count = GameUtil.col == 0 ? GameData.chapter : GameData.storyFlags.length;
               if(this.lastKey != -3 && this.lastKey != -4) {
                  GameUtil.moveList(count, 3);
                  break;
               }

               this.selectJournalTab(GameUtil.col ^ 1);
               break;
            }

            if(this.lastKey == Canvas.KEY_NUM3 && GameUtil.col == 0) {
               this.selectJournalTab(1);
               break;
            }

            if(this.lastKey == Canvas.KEY_NUM1 && GameUtil.col == 1) {
               this.selectJournalTab(0);
               break;
            }

            this.game.hub.closeMenu();
         }
         break;
      case 102:
         if(this.lastKey != -128) {
            GameUtil.redraw = 1;
         }

         // Fusion screen: phases 0 and 2 pick which pet to choose, 1 and 3 choose from the list, 4
         // previews and confirms, 5 to 7 inherit a skill and pay.
         switch(this.game.phase) {
         case 0:
            if(this.game.isConfirmKey()) {
               ++this.game.phase;
               GameUtil.top = 0;
               GameUtil.row = 0;
               break;
            }

            if(this.lastKey == -7) {
               this.backToMenu();
            }
            break;
         case 1:
         case 3:
            if(this.game.isConfirmKey()) {
               if(this.game.phase == 1) {
                  if(this.game.hub.petCount > 0) {
                     // The main pet needs more than 70 lifespan, which the fusion takes away.
                     if(this.game.hub.pets[GameUtil.row].attrs[24] <= 70) {
                        this.game.showText("寿命大于70，才能融合", 0);
                        break;
                     }

                     this.mainPetIndex = GameUtil.row;
                     this.game.hub.pets[this.mainPetIndex].select();
                  }
               } else if(this.game.phase == 3) {
                  this.subPetIndex = GameUtil.row;
                  this.game.hub.pets[this.subPetIndex].select();
                  if(this.subPetIndex == this.mainPetIndex) {
                     this.game.showText("已经被选中，请选择其他怪", 0);
                     break;
                  }

                  // Pets whose sprite id is a multiple of 9 (圣兽) cannot be fused.
                  if(this.game.hub.pets[this.subPetIndex].spriteId % 9 == 0) {
                     this.game.showText("圣兽无法被融合", 0);
                     break;
                  }

                  BattleCanvas battle = this.game.battleView;
                  Creature primary = this.game.hub.pets[this.mainPetIndex];
                  Creature secondary = this.game.hub.pets[this.subPetIndex];
                  // The preview is a copy of the main pet plus a percentage of the secondary pet's
                  // four base traits, the rate coming from the fusion table for their element
                  // relation: with rate 20, a secondary strength of 50 adds 10.
                  Creature result = this.game.copyState(primary);
                  byte rate = this.game.battleView.fusionTable[2][this.game.battleView.elementRelation(secondary.attrs[16], primary.attrs[16])];
                  result.attrs[0] += secondary.attrs[0] * rate / 100;
                  result.attrs[1] += secondary.attrs[1] * rate / 100;
                  result.attrs[2] += secondary.attrs[2] * rate / 100;
                  result.attrs[3] += secondary.attrs[3] * rate / 100;
                  result.addLifespan(-70);
                  result.recalc();
                  battle.fusionPet = result;
                  if(this.game.battleView.fusionPet == null) {
                     break;
                  }
               }

               ++this.game.phase;
               this.confirmState = 0;
               break;
            }

            if(this.lastKey == -7) {
               --this.game.phase;
               break;
            }

            GameUtil.moveList(this.game.hub.petCount, 4);
            break;
         case 2:
            if(this.game.isConfirmKey()) {
               ++this.game.phase;
               GameUtil.top = 0;
               GameUtil.row = 0;
               break;
            }

            if(this.lastKey == -7) {
               --this.game.phase;
            }
            break;
         case 4:
            if(this.confirmState == 0) {
               if(this.game.isConfirmKey()) {
                  // A secondary pet with skills first asks about inheriting them (confirmState 1);
                  // one without goes straight to the payment question (2).
                  if(this.game.hub.pets[this.subPetIndex].skillCount() > 0) {
                     ++this.confirmState;
                     break;
                  }

                  this.confirmState = 2;
                  break;
               }

               if(this.lastKey == -7) {
                  --this.game.phase;
               }
               break;
            }

            if(this.confirmState == 1) {
               if(this.game.isConfirmKey()) {
                  GameUtil.redraw = 1;
                  ++this.game.phase;
                  GameUtil.redraw = 1;
                  this.confirmState = 0;
                  break;
               }

               // Declining inheritance moves on to the payment question.
               if(this.lastKey == -7) {
                  ++this.confirmState;
               }
               break;
            }

            if(this.confirmState == 2) {
               if(this.game.isConfirmKey()) {
                  if(this.game.money < fusionCost(this.game.battleView.fusionPet)) {
                     this.game.showText("您的钱不够！", 0);
                     this.game.mall.selectItem(1, true);
                  } else {
                     // Payment replaces the main pet with the preview, dismounts it, grants rarity
                     // * 3 spirit, removes the secondary pet and returns to the main menu with the
                     // result overlay open.
                     this.game.money -= fusionCost(this.game.battleView.fusionPet);
                     this.fusionOpen = true;
                     this.game.hub.pets[this.mainPetIndex] = this.game.battleView.fusionPet;
                     this.fusionResult = this.game.hub.pets[this.mainPetIndex];
                     this.game.battleView.fusionPet = null;
                     if(this.fusionResult.riderIndex != 0) {
                        int hero = this.fusionResult.riderIndex - 1;
                        this.fusionResult.riderIndex = 0;
                        this.game.hub.heroes[hero].setMount(null);
                     }

                     this.game.spirit += this.game.hub.pets[this.mainPetIndex].attrs[13] * 3;
                     this.removePet(this.subPetIndex);
                     this.backToMenu();
                     this.fusionDone = 1;
                  }
               } else if(this.lastKey == -7) {
                  this.confirmState = 0;
               }
            }
            break;
         case 5:
            if(this.game.isConfirmKey()) {
               // Inheriting the skill under the secondary pet's cursor: when the main pet has no
               // free slot the player picks one to replace in phase 6, otherwise the skill is
               // learned unless the preview already has it, and the flow jumps to payment.
               if(this.game.hub.pets[this.subPetIndex].selectedSkill() >= 0) {
                  if(this.game.hub.pets[this.mainPetIndex].freeSkillSlots() == 0) {
                     GameUtil.redraw = 1;
                     ++this.game.phase;
                     this.game.showTip("请选择要替换的技能");
                  } else {
                     int i = 0;

                     while(true) {
                        if(i >= this.game.battleView.fusionPet.skills[0].length) {
                           CharacterUtil.learnSkill(this.game.battleView.fusionPet, this.game.hub.pets[this.subPetIndex].selectedSkill(), this.game.hub.pets[this.subPetIndex].selectedSkillLevel());
                           this.game.phase = 7;
                           break;
                        }

                        if(this.game.battleView.fusionPet.skills[0][i] == this.game.hub.pets[this.subPetIndex].selectedSkill()) {
                           this.game.showText("已拥有该技能，不能继承！", 0);
                           break;
                        }

                        ++i;
                     }
                  }
               }
               break;
            }

            if(this.lastKey == -7) {
               --this.game.phase;
               this.confirmState = 0;
               break;
            }

            this.game.battleView.moveSkillCursor(this.game.hub.pets[this.subPetIndex]);
            break;
         case 6:
            if(this.game.isConfirmKey()) {
               if(this.game.battleView.fusionPet.selectedSkill() >= 0) {
                  // Skill grids are four wide, so the slot is cursorX + cursorY * 4; the copied
                  // skill's third value is reset to 0.
                  int target = this.game.battleView.fusionPet.cursorX + (this.game.battleView.fusionPet.cursorY << 2);
                  int source = this.game.hub.pets[this.subPetIndex].cursorX + (this.game.hub.pets[this.subPetIndex].cursorY << 2);
                  this.game.battleView.fusionPet.skills[0][target] = this.game.hub.pets[this.subPetIndex].skills[0][source];
                  this.game.battleView.fusionPet.skills[1][target] = this.game.hub.pets[this.subPetIndex].skills[1][source];
                  this.game.battleView.fusionPet.skills[2][target] = 0;
                  ++this.game.phase;
               }
               break;
            }

            if(this.lastKey == -7) {
               --this.game.phase;
               break;
            }

            this.game.battleView.moveSkillCursor(this.game.battleView.fusionPet);
            break;
         case 7:
            if(this.game.isConfirmKey()) {
               if(this.game.money < fusionCost(this.game.battleView.fusionPet)) {
                  this.game.showText("您的钱不够！", 0);
                  this.game.mall.selectItem(1, true);
                  break;
               }

               this.game.money -= fusionCost(this.game.battleView.fusionPet);
               this.fusionOpen = true;
               this.fusionResult = this.game.battleView.fusionPet;
               this.game.hub.pets[this.mainPetIndex] = this.game.battleView.fusionPet;
               this.game.battleView.fusionPet = null;
               if(this.fusionResult.riderIndex != 0) {
                  int hero = this.fusionResult.riderIndex - 1;
                  this.fusionResult.riderIndex = 0;
                  this.game.hub.heroes[hero].setMount(null);
               }

               this.game.spirit += this.fusionResult.attrs[13] * 3;
               this.removePet(this.subPetIndex);
               this.backToMenu();
               this.fusionDone = 1;
               break;
            }

            // Backing out of payment returns to phase 5 and restores the preview's skills from the
            // main pet, undoing the inheritance.
            if(this.lastKey == -7) {
               this.game.phase = 5;

               for(int i = 0; i < this.game.battleView.fusionPet.skills.length; ++i) {
                  System.arraycopy(this.game.hub.pets[this.mainPetIndex].skills[i], 0, this.game.battleView.fusionPet.skills[i], 0, this.game.battleView.fusionPet.skills[i].length);
               }
            }
            break;
         default:
            break;
         }
         break;
      case 103:
         // Feeding: the chosen pet must be another pet with the same element (attrs 16).
         if(this.confirmState == 0) {
            if(this.game.isConfirmKey()) {
               if(this.selectedPet == this.game.hub.pets[GameUtil.row]) {
                  this.game.showTip("不能喂食自己");
                  break;
               }

               if(this.selectedPet.attrs[16] != this.game.hub.pets[GameUtil.row].attrs[16]) {
                  this.game.showTip("属性不同的妖兽，不可喂食");
                  break;
               }

               this.confirmState = 1;
               break;
            }

            if(this.lastKey == -7) {
               this.game.screen = this.game.returnScreen;
               break;
            }

            GameUtil.moveList(this.game.hub.petCount, 4);
            break;
         }

         // Confirming adds 5 lifespan, removes the eaten pet and reopens the status panel; from
         // the battle-slot list it reopens the remembered row, falling back to row 2 when slot 3
         // is no longer in battle.
         if(this.game.isConfirmKey()) {
            this.selectedPet.addLifespan(5);
            this.removePet(GameUtil.row);
            this.refreshStatus();
            this.game.screen = this.game.returnScreen;
            if(this.listSource == 0) {
               if(this.returnRow == 3 && this.game.hub.battleSlots[this.returnRow].battleState == 0) {
                  this.returnRow = 2;
               }

               this.enterPetMode((byte)45, this.returnRow, this.listSource);
               GameUtil.saveCursor();
            }

            this.game.showText("当前寿命增加5", 0);
            break;
         }

         if(this.lastKey == -7) {
            this.confirmState = 0;
         }
         break;
      default:
         break;
      }

      this.game.resetInput();
   }

   /**
    * Keys of the status panel. With subMode -1 the left menu has focus: confirm opens the page or
    * runs its action and arrows switch pet or menu entry. With subMode 0 or more the page itself
    * has focus.
    */
   private void handlePetKey(Creature[] list) {
      if(GameUtil.subMode == -1) {
         // With no pet selected (menuIndex -1) only the back key is handled.
         if(this.lastKey != -7 && this.menuIndex == -1) {
            return;
         }

         if(this.game.isConfirmKey()) {
            GameUtil.redraw = 1;
            if((this.game.screen == 2 || this.game.screen == 45) && this.menuIndex != 0) {
               if(this.menuIndex == 1) {
                  GameUtil.subMode = 0;
                  return;
               }

               if(this.selectedPet.kind == 1) {
                  if(this.menuIndex == 2) {
                     if(this.game.screen == 2 || this.game.screen == 45) {
                        // An idle pet that is still ridden is dismounted instead of being sent to
                        // battle.
                        if(this.selectedPet.riderIndex != 0 && this.selectedPet.battleState == 0) {
                           this.game.hub.heroes[this.selectedPet.riderIndex - 1].setMount(null);
                           this.selectedPet.riderIndex = 0;
                           this.game.showText(new StringBuffer().append(this.selectedPet.name).append("已脱离战斗序列。").toString(), 0);
                           this.refreshStatus();
                           return;
                        }

                        this.game.hub.toggleBattle(this.selectedPet, true);
                        return;
                     }
                  } else {
                     // Feeding remembers the screen and row so the panel can reopen where it was.
                     if(this.menuIndex == 3) {
                        this.game.returnScreen = this.game.screen;
                        this.returnRow = GameUtil.row;
                        this.game.screen = 103;
                        this.confirmState = 0;
                        GameUtil.row = 0;
                        GameUtil.top = 0;
                        return;
                     }

                     if(this.menuIndex == 4) {
                        if(this.selectedPet.riderIndex != 0) {
                           this.game.showText(new StringBuffer().append("该妖兽已被#2").append(this.game.hub.heroes[this.selectedPet.riderIndex - 1].name).append("#0骑乘。").toString(), 0);
                           return;
                        }

                        GameUtil.subMode = 0;
                        return;
                     }
                  }
               } else if(this.menuIndex == 2) {
                  GameUtil.subMode = 0;
                  this.game.menuSel = 0;
                  return;
               }
            }
         } else {
            if(this.lastKey == -3) {
               this.moveCursor(-1, list);
               return;
            }

            if(this.lastKey == -4) {
               this.moveCursor(1, list);
               return;
            }

            if(this.lastKey == -1) {
               GameUtil.redraw = 1;
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = (byte)(this.menuLabels.length - 1);
                  return;
               }
            } else if(this.lastKey == -2) {
               GameUtil.redraw = 1;
               ++this.menuIndex;
               if(this.menuIndex >= this.menuLabels.length) {
                  this.menuIndex = 0;
                  return;
               }
            } else if(this.lastKey == -7 && (this.game.screen == 2 || this.game.screen == 45)) {
               this.game.hub.cursor = 0;
               this.menuIndex = 0;
               this.backToMenu();
               return;
            }
         }
      } else {
         if(this.game.isConfirmKey()) {
            switch(this.menuIndex) {
            case 0:
               GameUtil.subMode = -1;
               return;
            case 1:
               if(GameUtil.subMode == 0) {
                  // Row 2 of the skill grid is the talent row, where confirm just returns to the
                  // menu.
                  if(this.selectedPet.cursorY == 2) {
                     --GameUtil.subMode;
                     return;
                  }

                  if(this.game.screen != 2 && this.game.screen != 45) {
                     break;
                  }

                  if(this.selectedPet.isAlive()) {
                     byte skill;
                     // Only skills 54, 15, 22 and 25 can be cast outside battle, and only by a
                     // living caster with enough mana.
                     if((skill = this.selectedPet.selectedSkill()) != 54 && skill != 15 && skill != 22 && skill != 25) {
                        this.game.showText("无法使用", 0);
                        return;
                     }

                     if(this.selectedPet.attrs[8] < -BattleCanvas.skillCost(this.selectedPet)) {
                        this.game.showText("法力值不够", 0);
                        return;
                     }

                     this.game.battleView.startTargetSelect();
                     break;
                  }

                  this.game.showText("已经死亡", 0);
                  return;
               }
               break;
            case 2:
               if(this.selectedPet.kind == 0) {
                  if(GameUtil.subMode == 0) {
                     // Menu entry 4, the second accessory, looks for the same items as entry 3,
                     // then the chooser grid opens at its first cell.
                     this.buildTargetList(this.game.menuSel == 4 ? 3 : this.game.menuSel, this.selectedPet.ownerIndex());
                     GameUtil.subMode = 1;
                     GameUtil.redraw = 1;
                     GameUtil.top = 0;
                     GameUtil.col = 0;
                     GameUtil.row = 0;
                     return;
                  }

                  if(GameUtil.subMode == 1) {
                     GameUtil.subMode = 0;
                     GameUtil.redraw = 1;
                     // The chooser cell (row << 2) + col picks the target, the first cell being
                     // -1, which unequips.
                     this.equipItem(this.selectedPet, this.game.menuSel, this.targets[(GameUtil.row << 2) + GameUtil.col]);
                     this.refreshStatus();
                     return;
                  }
               }
               break;
            case 4:
               // The first confirm on the riding page computes the preview for the hero under the
               // cursor, the second applies the mount.
               if(!this.mountPreview) {
                  this.mountPreview = true;
                  Creature hero = this.game.hub.heroes[GameUtil.col];
                  // The pet contributes a share of its stats by rarity: 10, 15, 20, 30 or 40
                  // percent, so a rarity 2 pet with 400 maximum HP adds 80.
                  int[] rates = new int[]{10, 15, 20, 30, 40};
                  this.mountStats = new int[6];
                  if(hero.attrs[39] < 0) {
                     this.mountStats[0] = hero.attrs[11] + this.selectedPet.attrs[11] * rates[this.selectedPet.attrs[13]] / 100;
                     this.mountStats[1] = hero.attrs[9] + this.selectedPet.attrs[9] * rates[this.selectedPet.attrs[13]] / 100;
                     this.mountStats[2] = hero.attrs[4] + hero.attrs[31] + this.selectedPet.physicalAttack() * rates[this.selectedPet.attrs[13]] / 100;
                     this.mountStats[3] = hero.attrs[6] + hero.attrs[33] + this.selectedPet.magicAttack() * rates[this.selectedPet.attrs[13]] / 100;
                     this.mountStats[4] = hero.attrs[5] + this.selectedPet.attrs[5] * rates[this.selectedPet.attrs[13]] / 100;
                     this.mountStats[5] = hero.attrs[7] + this.selectedPet.attrs[7] * rates[this.selectedPet.attrs[13]] / 100;
                     return;
                  }

                  // A hero who already rides (attrs 39 not negative) first loses the current
                  // mount's share.
                  this.mountStats[0] = hero.attrs[11] - hero.mount.attrs[11] * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.attrs[11] * rates[this.selectedPet.attrs[13]] / 100;
                  this.mountStats[1] = hero.attrs[9] - hero.mount.attrs[9] * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.attrs[9] * rates[this.selectedPet.attrs[13]] / 100;
                  this.mountStats[2] = hero.attrs[4] + hero.attrs[31] - hero.mount.physicalAttack() * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.physicalAttack() * rates[this.selectedPet.attrs[13]] / 100;
                  this.mountStats[3] = hero.attrs[6] + hero.attrs[33] - hero.mount.magicAttack() * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.magicAttack() * rates[this.selectedPet.attrs[13]] / 100;
                  this.mountStats[4] = hero.attrs[5] - hero.mount.attrs[5] * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.attrs[5] * rates[this.selectedPet.attrs[13]] / 100;
                  this.mountStats[5] = hero.attrs[7] - hero.mount.attrs[7] * rates[hero.mount.attrs[13]] / 100 + this.selectedPet.attrs[7] * rates[this.selectedPet.attrs[13]] / 100;
                  return;
               }

               this.mountPreview = false;
               // The old mount is freed, toggled in the hub's battle list and removed from the
               // hero before the new one is set.
               if(this.game.hub.heroes[GameUtil.col].attrs[39] >= 0) {
                  this.game.hub.heroes[GameUtil.col].mount.riderIndex = 0;
                  this.game.hub.toggleBattle(this.game.hub.heroes[GameUtil.col].mount, true);
                  this.game.hub.heroes[GameUtil.col].setMount(null);
               }

               this.game.hub.heroes[GameUtil.col].setMount(this.selectedPet);
               this.game.hub.refreshMounts();
               this.refreshStatus();
               this.game.showText(new StringBuffer().append("已骑乘“").append(this.selectedPet.name).append("”").toString(), 0);
               --GameUtil.subMode;
               break;
            default:
               break;
            }

            return;
         }

         // Inside a page, KEY_NUM7 and KEY_NUM9 switch to the previous and next creature.
         if(this.lastKey == Canvas.KEY_NUM7) {
            this.moveCursor(-1, list);
            return;
         }

         if(this.lastKey == Canvas.KEY_NUM9) {
            this.moveCursor(1, list);
            return;
         }

         // Back first closes the ride preview, then steps subMode down one level.
         if(this.lastKey == -7) {
            if(this.mountPreview) {
               this.mountPreview = false;
               return;
            }

            --GameUtil.subMode;
            return;
         }

         if(this.lastKey == -1 || this.lastKey == -2 || this.lastKey == -3 || this.lastKey == -4) {
            switch(this.menuIndex) {
            case 0:
               return;
            case 1:
               if(GameUtil.subMode == 0) {
                  this.game.battleView.moveSkillCursor(this.selectedPet);
                  return;
               }
               break;
            case 2:
               if(this.lastKey != -128) {
                  GameUtil.redraw = 1;
               }

               if(this.selectedPet.kind == 0) {
                  if(GameUtil.subMode == 0) {
                     // In the equipment slot list -1 and -2 cycle through the five entries, while
                     // -3 and -4 jump between the left column (0 to 2) and the accessory column
                     // (from 3).
                     if(this.lastKey == -2) {
                        GameUtil.redraw = 1;
                        ++this.game.menuSel;
                        if(this.game.menuSel >= 5) {
                           this.game.menuSel = 0;
                           return;
                        }
                        break;
                     }

                     if(this.lastKey == -1) {
                        GameUtil.redraw = 1;
                        --this.game.menuSel;
                        if(this.game.menuSel < 0) {
                           this.game.menuSel = 4;
                           return;
                        }
                        break;
                     }

                     if(this.lastKey != -3 && this.lastKey != -4) {
                        break;
                     }

                     GameUtil.redraw = 1;
                     if(this.game.menuSel < 3) {
                        this.game.menuSel = 3;
                        return;
                     }

                     this.game.menuSel = 0;
                     return;
                  }

                  // Moves that would leave the filled part of the chooser grid (4 columns by 3
                  // rows) are ignored.
                  if(this.lastKey == -3 && (GameUtil.row << 2) + GameUtil.col == 0 || this.lastKey == -4 && (GameUtil.row << 2) + GameUtil.col >= this.targets.length - 1 || this.lastKey == -2 && (GameUtil.row + 1 << 2) + GameUtil.col >= this.targets.length || this.lastKey == -1 && GameUtil.row - 1 < 0) {
                     break;
                  }

                  GameUtil.moveGrid(1, 4, 3);
                  return;
               }
               break;
            case 4:
               // The rider cursor only moves between the two heroes while the second one is in the
               // party.
               if(this.game.hub.heroes[1].battleState != 0) {
                  GameUtil.moveGrid(1, 2, 0);
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Paints the current screen after the hub's overlay is drawn or, when there is none, the battle
    * view's running effects are advanced.
    */
   public final void paint(Graphics g) {
      if(this.game.hub.overlay != null) {
         this.game.hub.paintOverlay(g);
      } else if(this.game.battleView.effects != null) {
         this.game.battleView.updateEffects();
      }

      switch(this.game.screen) {
      case 2:
         this.drawPetPanel();
         return;
      case 18:
         this.drawShop();
         return;
      case 19:
         this.drawBag();
         this.game.showTitle("卖出物品");
         return;
      case 22:
         this.drawMarket();
         return;
      case 23:
         this.drawMarketTabs();
         return;
      case 36:
         this.drawBag();
         return;
      case 40:
         this.drawCollection();
         return;
      case 41:
         this.drawBuildings();
         return;
      case 45:
         this.drawPetPanel();
         return;
      case 46:
         this.game.battleView.paintTarget();
         return;
      case 61:
         main.GameScreen.fillScreen(g, 13426904);
         this.game.drawLoading(g, this.game.progress, 20);
         return;
      case 97:
         GameUtil.showConfirm("返回主菜单？", 8, -16);
         this.game.drawYes(g);
         this.game.drawNo(g);
         return;
      case 98:
         this.game.hub.paintBackground(g);
         this.game.drawFrame(2, 2, 172, 204);
         GameUtil.drawStyledText(1, "游戏帮助", 88, 5, 17);
         this.game.titleMenu.drawList(g);
         this.game.drawNo(g);
         break;
      case 99:
         this.drawMainMenu();
         return;
      // Journal: the tab name and percent, a three-line window of entries with done marks, and the
      // scrolling text of the entry under the cursor.
      case 101: {
         this.game.originX = 88;
         this.game.originY = 104;
         this.clearScreen();
         this.graphics.setColor(2298115);
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 0);
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX, this.game.originY, 10);

         for(byte i = 0; i < 3; ++i) {
            main.GameScreen.drawFrame(this.graphics, 97, 0, 40, 68 + i * 20, 48);
            main.GameScreen.drawFrame(this.graphics, 97, 0, 80, 68 + i * 20, 48);
         }

         GameUtil.resetClip();
         this.graphics.setColor(10370331);
         BitmapFont.drawString(this.graphics, GameData.journalTabs[GameUtil.col], 60, 44, 17);
         BitmapFont.drawString(this.graphics, new StringBuffer().append(this.percent).append("%").toString(), 146, 44, 24);
         String[][] list = GameUtil.col == 0 ? GameData.storyTexts : GameData.sideStoryList;
         // The main story lists unlocked chapters, capped at the table's length, with the cursor
         // clamped into it; the side-story tab lists the entries kept by selectJournalTab.
         int count = GameUtil.col == 0 ? GameData.chapter : GameData.storyFlags.length;
         if(GameUtil.col == 0 && count >= GameData.storyTexts.length) {
            count = GameData.storyTexts.length;
            if(GameUtil.row >= GameData.storyTexts.length) {
               GameUtil.row = (byte)(GameData.storyTexts.length - 1);
            }
         }

         String doneMark = "[完]";
         int index = GameUtil.top;
         int line = 0;

         while(GameUtil.top >= 0 && index < count && index < GameUtil.top + 3) {
            int y = 68 + line * 20 - 1;
            if(index == GameUtil.row) {
               main.GameScreen.drawFrame(this.graphics, 97, 0, 40, y + 2, 47);
               this.graphics.setClip(60, 0, 56, 208);
               main.GameScreen.drawFrame(this.graphics, 97, 0, 80, y + 2, 47);
               this.graphics.setClip(0, 0, 176, 208);
               this.game.drawCursor(this.graphics, 120, y + 2 + 10);
               this.graphics.setColor(16777157);
            } else {
               this.graphics.setColor(11771248);
            }

            if(GameUtil.col == 0) {
               // Chapters before the current one, and side stories with flag 2, get the done mark.
               if(index < GameData.chapter - 1) {
                  GameUtil.drawStringWidth(this.graphics, doneMark, 76, y - 6, 20, 43);
               }
            } else if(GameData.storyFlags[index] == 2) {
               GameUtil.drawStringWidth(this.graphics, doneMark, 76, y - 6, 20, 43);
            }

            GameUtil.drawStringWidth(this.graphics, list[index][0], 46, y - 6, 17, 43);
            ++index;
            ++line;
         }

         if(count > 0) {
            if(GameUtil.redraw == 1) {
               GameUtil.setScrollText(list[GameUtil.row][1], 146, 0);
            }

            this.graphics.setColor(16768391);
            this.graphics.fillRect(25, 161, 103, 23);
            GameUtil.drawScrollText(56, 15, 123, 4);
         }

         BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.money), 52, 170, 20, 0, 13767497);
         BitmapFont.drawColoredString(this.graphics, String.valueOf(this.game.spirit), 125, 170, 20, 0, 13767497);
         return;
      }
      case 102:
         this.drawFusion();
         return;
      case 103:
         this.drawPetRoster();
         if(this.confirmState == 1) {
            GameUtil.showConfirm("确定喂食此妖兽吗?", 8, -26);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the status panel: name, left menu, the four bars with their values, level and element,
    * then the page for the menu entry with its hint line.
    */
   private void drawPetPanel() {
      this.graphics.setColor(16768391);
      this.graphics.fillRect(0, 0, 176, 208);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 2);
      if(this.selectedPet.kind == 0) {
         this.graphics.setColor(16777157);
         BitmapFont.drawString(this.graphics, this.selectedPet.name, 88, 11, 17);
      } else {
         BitmapFont.drawColoredString(this.graphics, this.selectedPet.name, 88, 11, 17, GameUtil.rarityColors[this.selectedPet.attrs[13]], 0);
      }

      this.graphics.setColor(16777157);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 3);
      // For pets the page frame changes only for attributes and skills.
      if(this.selectedPet.kind != 1 || this.menuIndex < 2) {
         main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 3 + this.menuIndex);
      }

      for(byte i = 0; i < this.menuLabels.length; ++i) {
         if(i == this.menuIndex) {
            main.GameScreen.drawFrame(this.graphics, 97, 0, 12, 102 + i * 17, 47);
            if(GameUtil.subMode == -1) {
               this.game.drawCursor(this.graphics, 47, 102 + i * 17 + 9);
            }
         }

         BitmapFont.drawString(this.graphics, this.menuLabels[i], 26, 95 + i * 17, 17);
      }

      String[] barLabels = new String[]{"生命", "法力", "经验", "寿命"};
      int[] barColors = new int[]{12640846, 6733471, 16240931, 14360100};

      for(byte i = 0; i < 4; ++i) {
         GameUtil.resetClip();
         BitmapFont.drawColoredString(this.graphics, barLabels[i], 155, 37 + i * 14 - 5, 17, 16777215, barColors[i]);
         this.graphics.setColor(0);
         this.graphics.drawRect(48, 37 + i * 14, 91, 6);
         // The bar's clip width is 91 * current / maximum, so 30 of 120 shows 22 pixels.
         this.graphics.setClip(48, 37 + i * 14, 91 * this.barValues[i][0] / this.barValues[i][1], 11);
         main.GameScreen.drawFrame(this.graphics, 128, 0, 56, 55, i);
      }

      GameUtil.resetClip();
      this.graphics.setColor(65490);
      BitmapFont.drawString(this.graphics, new StringBuffer().append(this.selectedPet.attrs[17]).append(" 级").toString(), 25, 65, 17);
      main.GameScreen.drawFrame(this.graphics, 97, 0, 25, 45, 28 + this.selectedPet.attrs[16]);

      for(byte i = 0; i < 4; ++i) {
         GameUtil.drawValue(this.barValues[i][0], 82, 37 + i * 14, 1, this.digitColors[i]);
         GameUtil.drawValue(this.barValues[i][1], 92, 37 + i * 14, 0, this.digitColors[i]);
         GameUtil.drawSlash(84, 37 + i * 14, this.digitColors[i]);
      }

      if(this.menuIndex == 0) {
         this.drawAttributes();
         if(this.selectedPet.kind == 0) {
            this.game.setHint(this.hints[1]);
            return;
         }

         this.game.setHint(this.hints[2]);
         return;
      }

      if(this.menuIndex == 1) {
         this.drawSkills();
         if(GameUtil.subMode == -1) {
            this.game.setHint(this.hints[0]);
            return;
         }

         if(GameUtil.subMode == 0) {
            this.game.setHint(this.hints[3]);
            return;
         }
      } else {
         if(this.menuIndex == 2) {
            if(this.selectedPet.kind == 0) {
               this.drawEquipment();
               if(GameUtil.subMode == -1) {
                  this.game.setHint(this.hints[0]);
                  return;
               }

               this.game.setHint("按5键更换装备，按方向键选择");
               return;
            }

            if(GameUtil.redraw == 1) {
               if(this.selectedPet.battleState == 1) {
                  GameUtil.setScrollText("休战状态下，宠物不能参加战斗", 102, 0);
               } else {
                  GameUtil.setScrollText("每参加一次战斗会降低少量寿命，请通过喂食或仙寿丹补充", 102, 0);
               }
            }

            GameUtil.drawScrollText(76, 59, 98, 3);
            this.game.setHint("按确定键改变妖兽的参战或休战状态");
            return;
         }

         if(this.menuIndex == 3) {
            if(GameUtil.redraw == 1) {
               GameUtil.setScrollText("喂食能少量增加妖兽当前寿命，从而让妖兽能持续作战", 102, 0);
            }

            GameUtil.drawScrollText(76, 59, 98, 3);
            this.game.setHint("按确定键选择一个同属性妖兽喂食");
            return;
         }

         if(this.menuIndex == 4) {
            CharacterUtil.drawHero(0, GameData.animData[0][1][this.game.hub.frameCounter++ % 8 / 2 << 1], 80, 152, 0);
            if(this.game.hub.heroes[1].battleState == 1) {
               if(null == GameData.heroSprites[1]) {
                  GameUtil.loadHeroSprite(1);
               }

               CharacterUtil.drawHero(1, GameData.animData[0][1][this.game.hub.frameCounter++ % 8 / 2 << 1], 140, 152, 0);
            }

            if(GameUtil.subMode == 0) {
               this.game.drawCursor(this.graphics, 85 + GameUtil.col * 60, 170);
            }

            if(GameUtil.redraw == 1) {
               GameUtil.setScrollText("骑乘后妖兽会加入战斗与你一起杀敌。", 162, 0);
            }

            drawHintBox();
            if(this.mountPreview) {
               this.drawMountCompare(this.game.hub.heroes[GameUtil.col]);
            }
         }
      }
   }

   /**
    * Draws the attribute page while the left menu has focus: the trait column, whose last row is
    * left out for heroes, and the combat column.
    */
   private void drawAttributes() {
      if(GameUtil.subMode == -1) {
         int skipped;
         if(this.selectedPet.kind == 0) {
            skipped = 1;
         } else {
            skipped = 0;
         }

         this.graphics.setColor(11029542);

         for(byte i = 0; i < this.attrLabels.length - skipped; ++i) {
            BitmapFont.drawString(this.graphics, this.attrLabels[i], 54, 93 + i * 19, 20);
            BitmapFont.drawString(this.graphics, String.valueOf(this.selectedPet.attrs[this.attrIndexes[i]]), 110, 93 + i * 19, 24);
         }

         for(byte i = 0; i < this.combatLabels.length; ++i) {
            BitmapFont.drawString(this.graphics, this.combatLabels[i], 111, 93 + i * 19, 20);
            int base = this.selectedPet.attrs[this.combatIndexes[i]];
            // Only physical attack (i = 0) and magic attack (i = 2) include the equipment bonus in
            // attrs 31 and 33.
            int bonus = i != 0 && i != 2 ? 0 : this.selectedPet.attrs[i + 31];
            BitmapFont.drawString(this.graphics, String.valueOf(base + bonus), 167, 93 + i * 19, 24);
         }
      }
   }

   /**
    * Draws the skill page: the skills on a grid one narrower than the game's column count, pets'
    * talents in a row at y 157, and inside the page the cursor and the text of the skill or talent
    * under it.
    */
   private void drawSkills() {
      if(GameUtil.subMode == -1 || GameUtil.subMode == 0) {
         this.game.cellWidth = 26;
         this.game.cellHeight = 29;
         this.game.gridX = 58;
         this.game.gridY = 89;

         for(int i = 0; i < this.selectedPet.skills[0].length; ++i) {
            int x = i % (GameUtil.cols - 1) * this.game.cellWidth + this.game.gridX;
            int y = i / (GameUtil.cols - 1) * this.game.cellHeight + this.game.gridY;
            this.game.battleView.drawSkillIcon(this.selectedPet.skills[0][i], x, y);
         }

         if(this.selectedPet.kind == 1) {
            for(int i = 0; i < this.selectedPet.talents.length; ++i) {
               int x = i * this.game.cellWidth + this.game.gridX;
               this.game.battleView.drawSkillIcon(this.selectedPet.talentIcon(i), x, 157);
            }
         }

         // The grid origin drops 10 pixels when the cursor is on the talent row, so the cursor
         // lines up with it.
         if(GameUtil.subMode == 0 && this.selectedPet.cursorY == 2) {
            this.game.gridY += 10;
         }
      }

      if(GameUtil.subMode == 0) {
         this.game.drawCursor(this.graphics, this.game.gridX - 2 + 6 + (this.selectedPet.cursorX + 1) * this.game.cellWidth, this.game.gridY + 9 - 2 + (this.selectedPet.cursorY + 1) * this.game.cellHeight);
         if(this.selectedPet.cursorY == 2) {
            if(GameUtil.redraw == 1) {
               GameUtil.setScrollText(this.selectedPet.talentDescription(this.selectedPet.cursorX), 162, 0);
            }

            drawHintBox();
            return;
         }

         if(this.selectedPet.selectedSkill() >= 0) {
            if(GameUtil.redraw == 1) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("#2");
               buffer.append(main.GameScreen.getSkillName(this.selectedPet.selectedSkill()));
               buffer.append("(");
               buffer.append(this.selectedPet.selectedSkillLevel() + 1);
               buffer.append("级)：");
               buffer.append("#回#1");
               buffer.append(main.GameScreen.formatString(this.selectedPet.selectedSkill(), this.selectedPet.selectedSkillLevel()));
               buffer.append("#回法力消耗：");
               buffer.append(BattleCanvas.skillCost(this.selectedPet));
               GameUtil.setScrollText(buffer.toString(), 162, 0);
            }

            drawHintBox();
         }
      }
   }

   /**
    * Draws the hero's equipment page: the equipped icons around the hero sprite, the name and
    * description of the item in focus, and in subMode 1 the chooser grid with the stat change of
    * swapping to the highlighted candidate.
    */
   private void drawEquipment() {
      short itemId = 0;
      // subMode 0 describes the item in the highlighted slot, subMode 1 the candidate under the
      // chooser cursor.
      if(GameUtil.subMode == 0) {
         itemId = this.slotItemId(equipCategory(this.game.menuSel), this.selectedPet.attrs[this.equipSlots[this.game.menuSel]]);
      } else if(GameUtil.subMode == 1) {
         itemId = this.slotItemId(equipCategory(this.game.menuSel), this.targets[(GameUtil.row << 2) + GameUtil.col]);
      }

      if(GameUtil.subMode == 0 || GameUtil.subMode == 1) {
         if(GameUtil.redraw == 1) {
            GameUtil.setScrollText(new StringBuffer().append("#回").append(itemDesc(itemId)).toString(), 162, 0);
         }

         if(this.selectedPet.kind == 0) {
            GameUtil.drawBox(5, 30, 167, 54);
            GameUtil.drawScrollText(37, 9, 48, 2);
            this.drawItemName((byte)itemId, 158, 30);
         }
      }

      if(null == GameData.heroSprites[this.selectedPet.ownerIndex()]) {
         GameUtil.loadHeroSprite(this.selectedPet.ownerIndex());
      }

      CharacterUtil.drawHero(this.selectedPet.ownerIndex(), GameData.animData[0][1][this.game.hub.frameCounter++ % 8 / 2 << 1], 115, 160, 0);
      this.graphics.setColor(16777157);
      if(GameUtil.subMode != -1 && GameUtil.subMode != 0) {
         if(GameUtil.subMode == 1) {
            GameUtil.drawBox(2, 30, 172, 96);
            short oldFirst = 0;
            short newFirst = 0;
            short oldSecond = 0;
            short newSecond = 0;
            int current = this.selectedPet.attrs[18 + this.game.menuSel];
            short choice = this.targets[(GameUtil.row << 2) + GameUtil.col];
            // The weapon entry compares through weaponStat and the two armour entries through
            // armorStat; accessories show no stat comparison.
            if(this.game.menuSel == 0) {
               oldFirst = this.weaponStat(current, this.statPairIndexes[this.game.menuSel][0]);
               newFirst = this.weaponStat(choice, this.statPairIndexes[this.game.menuSel][0]);
               oldSecond = this.weaponStat(current, this.statPairIndexes[this.game.menuSel][1]);
               newSecond = this.weaponStat(choice, this.statPairIndexes[this.game.menuSel][1]);
            } else if(this.game.menuSel != 3 && this.game.menuSel != 4) {
               oldFirst = this.armorStat(current, this.statPairIndexes[this.game.menuSel][0]);
               newFirst = this.armorStat(choice, this.statPairIndexes[this.game.menuSel][0]);
               oldSecond = this.armorStat(current, this.statPairIndexes[this.game.menuSel][1]);
               newSecond = this.armorStat(choice, this.statPairIndexes[this.game.menuSel][1]);
            }

            main.GameScreen.drawFrame(this.graphics, 97, 0, 88, 104, 6);
            if(GameUtil.col == 0 && GameUtil.row == 0) {
               BitmapFont.drawColoredString(this.graphics, "卸下装备", 28, 33, 17, 0, 13767497);
            } else if(this.game.menuSel != 3 && this.game.menuSel != 4) {
               BitmapFont.drawColoredString(this.graphics, "属性提升", 28, 33, 17, 0, 13767497);
            }

            if(this.game.menuSel != 3 && this.game.menuSel != 4) {
               BitmapFont.drawColoredString(this.graphics, this.statPairNames[this.game.menuSel][0], 4, 53, 20, 0, 13767497);
               this.drawDelta(newFirst - oldFirst, 28, 53, 20);
               BitmapFont.drawColoredString(this.graphics, this.statPairNames[this.game.menuSel][1], 4, 73, 20, 0, 13767497);
               this.drawDelta(newSecond - oldSecond, 28, 73, 20);
            }

            this.graphics.setColor(16777157);

            for(byte i = 0; i < 12; ++i) {
               if(i == 0) {
                  // first cell is the "unequip" choice, drawn as a red cross
                  this.graphics.setColor(16711680);
                  this.graphics.drawLine(62, 36, 81, 55);
                  this.graphics.drawLine(62, 55, 81, 36);
               } else if(i < this.targets.length) {
                  short cellItem = this.slotItemId(equipCategory(this.game.menuSel), this.targets[i]);
                  this.game.battleView.drawItemIcon(cellItem, 61 + i % 4 * 26 - 2, 35 + i / 4 * 30 - 3);
               }

               if(i == (GameUtil.row << 2) + GameUtil.col) {
                  this.drawCursorIcon(61 + GameUtil.col * 26 + 13 - 2, 35 + GameUtil.row * 30 + 15 + 5);
                  this.game.drawCursor(this.graphics, 61 + (GameUtil.col + 1) * 26, 35 + (GameUtil.row + 1) * 30);
                  if(GameUtil.redraw == 1) {
                     GameUtil.setScrollText(new StringBuffer().append("#回").append(itemDesc(itemId)).toString(), 170, 0);
                  }

                  GameUtil.drawBox(0, 126, 176, 59);
                  GameUtil.drawScrollText(45, 0, 145, 2);
                  this.drawItemName((byte)itemId, 170, 128);
               }
            }
         }

         return;
      }

      byte slot = this.game.menuSel;
      int baseY = 94;
      // Entries 3 and 4 are drawn in the right-hand column starting at y 109.
      if(this.game.menuSel >= 3) {
         baseY = 109;
         slot = (byte)(this.game.menuSel - 3);
      }

      for(byte i = 0; i < this.equipSlots.length; ++i) {
         short slotItem;
         if((slotItem = this.slotItemId(equipCategory(i), this.selectedPet.attrs[this.equipSlots[i]])) != -1) {
            this.game.battleView.drawItemIcon(slotItem, 68 + (i >= 3 ? 1 : 0) * 67, i >= 3 ? 109 + (i - 3) * 31 : 94 + i * 31);
         }
      }

      if(GameUtil.subMode == 0) {
         this.drawCursorIcon(68 + (this.game.menuSel >= 3 ? 1 : 0) * 67 + 15 - 1, baseY + (slot + 1) * 31 - 9);
         this.game.drawCursor(this.graphics, 99 + (this.game.menuSel >= 3 ? 1 : 0) * 67, baseY + (slot + 1) * 31);
      }
   }

   /**
    * Draws the ride preview: for each of the six stats the hero's current value, an arrow frame
    * and the projected value in mountStats, the attack rows including the equipment bonus.
    */
   private void drawMountCompare(Creature hero) {
      this.game.originX = 0;
      this.game.originY = 70;
      this.game.drawFrame(this.game.originX, this.game.originY - 5 - 18, 180, 150);
      if(this.game.battleView.upArrow == null) {
         this.game.battleView.upArrow = GameUtil.loadImage("/data/ui/up.png");
      }

      String[] labels = new String[]{"生命", "法力", "物攻", "法攻", "物防", "法防"};
      byte[] indexes = new byte[]{11, 9, 4, 6, 5, 7};
      BitmapFont.drawColoredString(this.graphics, "属性提升", 88, this.game.originY - 18, 17, 0, 13767497);
      this.game.drawFrame(this.game.originX, this.game.originY + 108, 180, 22);
      BitmapFont.drawColoredString(this.graphics, "是否骑乘？", 88, this.game.originY + 108 + 2, 17, 0, 13767497);

      for(byte i = 0; i < labels.length; ++i) {
         BitmapFont.drawColoredString(this.graphics, labels[i], this.game.originX + 30 - 20, this.game.originY + i * 18, 20, 0, 13767497);
         // The attack rows add attrs 31 and 33 through 31 + (i - 2) * 2; the arrow frame is 39 and
         // the value uses the second colour when the projection is at least the current value.
         int up = hero.attrs[indexes[i]] + (i != 2 && i != 3 ? 0 : hero.attrs[31 + (i - 2 << 1)]) > this.mountStats[i] ? 0 : 1;
         main.GameScreen.drawFrame(this.graphics, 97, 0, this.game.originX + 30 + 70, this.game.originY + 4 + i * 18, up == 0 ? 38 : 39);
         GameUtil.drawValue(hero.attrs[indexes[i]] + (i != 2 && i != 3 ? 0 : hero.attrs[31 + (i - 2 << 1)]), this.game.originX + 30 + 60, this.game.originY + 2 + i * 18, 1, 3);
         GameUtil.drawValue(this.mountStats[i], this.game.originX + 30 + 120 + 20, this.game.originY + 2 + i * 18, 1, up + 1);
      }
   }

   /**
    * Draws the shared description box at the top of the status panel with the current scroll text.
    */
   private static void drawHintBox() {
      GameUtil.drawBox(5, 30, 167, 54);
      GameUtil.drawScrollText(50, 9, 33, 3);
   }

   /**
    * Draws a stat change at x 28: positive values with a plus sign in one colour, negative values
    * in red, and nothing for zero.
    */
   private void drawDelta(int delta, int x, int y, int anchor) {
      if(delta > 0) {
         this.graphics.setColor(255);
         BitmapFont.drawString(this.graphics, new StringBuffer().append("+").append(delta).toString(), 28, y, 20);
         return;
      }

      if(delta < 0) {
         this.graphics.setColor(16711680);
         BitmapFont.drawString(this.graphics, String.valueOf(delta), 28, y, 20);
      }
   }

   private void clearScreen() {
      this.graphics.setColor(16768391);
      this.graphics.fillRect(0, 0, 176, 208);
   }

   /**
    * Draws the animated selection marker at x, y from image set 126 and advances it one step; the
    * animation is created on first use and shared by every page that calls this.
    */
   private void drawCursorIcon(int x, int y) {
      if(this.cursorAnimation == null) {
         this.cursorAnimation = new Animation();
         this.cursorAnimation.init(126, 0, 0, x, y);
         this.cursorAnimation.setAnimation(0);
      }

      main.GameScreen.drawFrame(this.graphics, 126, 0, x, y, GameData.frames[126][this.cursorAnimation.animId][this.cursorAnimation.frameIndex << 1]);
      this.cursorAnimation.advance();
   }

   /**
    * Runs once per frame: on the loading screen 61 it asks the title menu to release its
    * resources. It always returns true.
    */
   public final boolean update() {
      switch(this.game.screen) {
      case 45:
         if(GameUtil.redraw == 1) {
         }
         break;
      case 61:
         this.game.titleMenu.releaseResources();
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Hides the hub when this panel is released.
    */
   public final void release() {
      this.game.hub.hide();
   }
}
