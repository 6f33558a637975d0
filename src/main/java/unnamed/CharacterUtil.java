package unnamed;

/** The heroes' sprite and the skills of a creature. */
public final class CharacterUtil {
    static short[][] frames; // hero frame table, filled by GameUtil.loadHeroSprite
    static short[][] offsets;

    public static void drawHero(int hero, int frame, int x, int y, int transform) {
        GameUtil.drawCreature(GameUtil.graphics, GameData.heroSprites[hero], frames, offsets, frame, x, y, transform);
    }

    // into the first free slot (-1); the caller has checked that there is one
    public static void learnSkill(Creature pet, int skill, int level) {
        int i = 0;
        while (pet.skills[0][i] != -1) {
            i++;
        }
        // Only -1 counts as free, so a -2 slot is skipped like a learned skill.
        pet.skills[0][i] = (byte)skill;
        pet.skills[1][i] = (byte)level;
        // A newly learned skill starts with battle use 0.
        pet.skills[2][i] = 0;
    }
}
