package unnamed;

/**
 * A hero or a pet. attrs: 0 强壮, 1 悟性, 2 体质, 3 灵巧, 4 物攻, 5 物防, 6 法攻, 7 法防, 8 mp, 9 max mp,
 * 10 hp, 11 max hp, 13 rarity, 15 成长, 16 element, 17 level, 18-21 and 41 equipment bag indexes,
 * 22 exp, 24/25 lifespan, 26-30 talent percentages, 31-38 and 42-45 equipment bonuses, 39 mount (<0 none).
 */
public class Creature {
    // Share of a mount's stats given to its rider, by the mount's rarity.
    static final int[] MOUNT_RATES = {10, 15, 20, 30, 40};

    public int[] attrs = new int[47];
    // Row 0 skill ids (-1 empty, -2 slot can't learn), row 1 levels, row 2 battle use.
    public byte[][] skills = new byte[3][8];
    public byte[] talents = {-1, -1, -1};
    public byte kind;
    public byte state = -1;
    public byte battleState;
    public byte riderIndex;
    public boolean rideable;
    public String name;
    // A hero's sprite id is its hero index.
    public int spriteId;
    public int cursorX;
    public int cursorY;
    public Creature mount;

    public Creature() {
        for (int i = 0; i < 8; i++) {
            skills[0][i] = -1;
        }
        // -1 marks empty equipment slots and no mount, because 0 is a real bag index.
        attrs[18] = attrs[19] = attrs[20] = attrs[21] = attrs[39] = attrs[41] = -1;
    }

    public int maxExp() {
        // Level 3 needs 3 * 3 * 20 + 30 = 210 exp.
        return attrs[17] * attrs[17] * 20 + 30;
    }

    public int ownerIndex() {
        return spriteId;
    }

    /**
     * Recomputes max hp/mp, attacks and defences from the base attributes and growth (raised by the
     * talent percentages), the level, the equipment bonuses and the mount's share.
     */
    public void recalc() {
        int[] a = attrs;
        int[] base = new int[5];
        for (int i = 0; i < 5; i++) {
            // i 0-3 raise attrs 0-3 and i 4 raises 成长 (attrs[15]) by talent percentages 26-30. 强壮
            // 50 with a 20% talent gives 60.
            base[i] = a[i < 4 ? i : 15] * (100 + a[26 + i]) / 100;
        }
        // Level 10 with growth 12 gives 120. All of it goes to max hp, half to max mp, a tenth to
        // the attacks and a twentieth to the defences.
        int levelGrowth = a[17] * base[4];
        a[11] = base[2] * 10 + levelGrowth + a[35] + a[37] + a[42];
        a[9] = base[1] * 6 + levelGrowth / 2 + a[36] + a[38];
        a[4] = base[0] * 2 + levelGrowth / 10;
        a[6] = base[1] * 2 + levelGrowth / 10;
        a[5] = base[2] + base[3] / 2 + levelGrowth / 20 + a[32] + a[44];
        a[7] = (base[1] + base[2]) / 2 + levelGrowth / 20 + a[34] + a[45];
        if (mount != null) {
            // The mount's rarity must be 0-4. Rarity 2 gives 20%, so a mount with 500 max hp adds
            // 100.
            int r = MOUNT_RATES[mount.attrs[13]];
            a[11] += mount.attrs[11] * r / 100;
            a[9] += mount.attrs[9] * r / 100;
            // The attacks share includes the mount's equipment bonuses, while the defences share
            // uses its raw values.
            a[4] += mount.physicalAttack() * r / 100;
            a[6] += mount.magicAttack() * r / 100;
            a[5] += mount.attrs[5] * r / 100;
            a[7] += mount.attrs[7] * r / 100;
        }
        // Current hp and mp are only lowered to a reduced maximum, never raised.
        if (a[10] > a[11]) a[10] = a[11];
        if (a[8] > a[9]) a[8] = a[9];
    }

    /**
     * Talent t < 10 raises attribute t/2 (强壮, 悟性, 体质, 灵巧, 成长) by 10% (even t) or 20% (odd t);
     * talents 10-13 raise all five by 5, 10, 15 or 20%.
     */
    public void applyTalents() {
        // The percentages are cleared first so repeated calls don't stack.
        for (int i = 26; i < 31; i++) {
            attrs[i] = 0;
        }
        for (int i = 0; i < talents.length; i++) {
            int t = talents[i];
            if (t >= 10) {
                for (int k = 26; k < 31; k++) {
                    // Talent 10 adds 5% and talent 13 adds 20%.
                    attrs[k] += (t - 9) * 5;
                }
            } else if (t >= 0) {
                // For example, talent 3 adds 20% to attrs[27] (悟性).
                attrs[26 + t / 2] += (t % 2 + 1) * 10;
            }
        }
    }

    public void setMount(Creature c) {
        if (mount != null) {
            // The old mount loses its rider. A riderIndex of 0 means none, so the rider is stored
            // one higher: hero 0 is 1.
            mount.riderIndex = 0;
        }
        mount = c;
        attrs[39] = -1;
        if (c != null) {
            c.riderIndex = (byte)(ownerIndex() + 1);
            attrs[39] = 0;
        }
        // Recomputed so the mount's share is added or removed at once.
        recalc();
    }

    public byte selectedSkill() {
        // The talent row (cursorY 2) holds no skill.
        return cursorY < 2 ? skills[0][cursorX + cursorY * 4] : -1;
    }

    public int selectedSkillLevel() {
        return skills[1][cursorX + cursorY * 4];
    }

    public void addLifespan(int n) {
        attrs[24] += n;
    }

    public boolean isAlive() {
        return attrs[10] > 0;
    }

    public boolean isDead() {
        return !isAlive();
    }

    public boolean isHpFull() {
        return attrs[10] >= attrs[11];
    }

    public int physicalAttack() {
        return attrs[4] + attrs[31];
    }

    public int magicAttack() {
        return attrs[6] + attrs[33];
    }

    public int talentIcon(int i) {
        return talents[i] < 0 ? -1 : 58 + talents[i];
    }

    public String talentDescription(int i) {
        int t = talents[i];
        return t < 0 ? "尚未拥有天赋" : GameData.talentNames[t] + "#回" + GameData.talentDescs[t];
    }

    public void select() {
        cursorX = 0;
        cursorY = 0;
    }

    public int skillCount() {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            // A -2 slot counts neither as a skill nor as free.
            if (skills[0][i] >= 0) n++;
        }
        return n;
    }

    public int freeSkillSlots() {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            if (skills[0][i] == -1) n++;
        }
        return n;
    }
}
