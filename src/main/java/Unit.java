/**
 * A battler: one of the three heroes (kept in Game.units between battles) or an enemy built from
 * a fighter.dat row for one battle. Holds the stats that follow level, equipment and talents, the
 * battle status rows, rage and skill power, and the position and action that BattleScene moves.
 */
public final class Unit {
    /**
     * Upper bound for level; setLevel clamps to it before the byte cast, so setLevel(75) gives 60.
     */
    static final byte maxLevel = 60;

    /**
     * Frames of each action id: 0 idle (loops), 1 cast and move, 2 hurt, 4 dying (holds its last
     * frame), 5 melee, 6 return, 7 dodge or flee, 8 and 9 attack, 10 heavy hurt, 12 cast.
     */
    private static final byte[] actionLength = {8, 8, 6, 6, 8, 10, 6, 12, 10, 10, 8, 6, 10};

    private static Game game;

    String name;
    byte jobType;
    byte modelType;
    byte level;
    byte talentSet;
    int exp;
    int expToNext;
    int goldReward;
    byte rank;
    byte aiPattern;
    boolean isEnemy;

    int hp;
    int maxHp;
    short sp;
    short maxSp;
    short rage;
    short maxRage = 100;
    short attack;
    short defense;
    int speed;
    byte[] skills;
    /**
     * An equip id of -1 marks an empty slot, and updateStats skips any negative id.
     */
    byte[][] equipment = {{-1, -1}, {-1, -1}, {-1, -1}};   // {equip id, level} per slot
    short[][] status = new short[8][2];                       // {turns left, strength} per status

    byte hpRegen;
    int mpRegen;
    int powerBonus;
    int physResist;
    int magicResist;
    int costCut;
    int healBonus;
    int lifeSteal;
    int critRate;
    int comboRate;
    int counterRate;
    int evasionRate;
    int escapeRate;
    int heavyRate;
    int stunRate;
    int poisonRate;
    int stunResist;
    int poisonResist;
    short boostRate;

    // Per-action battle state that BattleScene sets and reads.
    boolean hasActed;
    boolean hit;
    boolean criticalHit;
    boolean heavyHit;
    boolean poisonHit;
    boolean stunHit;
    int[] damageValues;
    int damageGauge;

    int posX;
    int posY;
    int homeX;
    int homeY;
    private int destX;
    private int destY;
    byte action;
    int frame;
    byte[] frames = new byte[actionLength[0]];

    public Unit(Game g) {
        game = g;
    }

    /** Sets up hero i (0 蕾娜, 1 凯莉, 2 艾琳) at level 1 from the GameTables presets. */
    final void init(byte i) {
        jobType = i;
        modelType = i;
        talentSet = i;
        name = GameTables.names[i];
        level = 1;
        exp = 0;
        expToNext = Game.expForLevel(level);
        // Each hero starts with one skill, id i * 5: hero 0 gets skill 0, hero 1 gets 5, hero 2
        // gets 10.
        skills = new byte[]{(byte) (i * 5)};
        equipment = new byte[][]{{-1, -1}, {-1, -1}, {-1, -1}};
        status = new short[8][2];
        rage = 0;
        // Must run before hp and sp are filled, because maxHp and maxSp are only computed here.
        updateStats();
        hp = maxHp;
        sp = maxSp;
        setAction((byte) 0);
    }

    /**
     * Sets up an enemy from fighter.dat row id: {model, ai pattern, hp, level, speed, attack,
     * defense, exp, gold, rank}, with its skill list. scale is the percentage applied to hp,
     * attack and defense; kind is the encounter's kind, kept as the rank when the row has none.
     */
    final void initEnemy(byte id, byte scale, String enemyName, byte kind) {
        short[] row = GameTables.shortPairs[id];
        isEnemy = true;
        name = enemyName;
        modelType = (byte) row[0];
        aiPattern = (byte) row[1];
        // Multiplying before dividing keeps the percentage exact in integers: hp 200 at scale 150
        // gives 300. scale is a byte, so it can be at most 127.
        maxHp = row[2] * scale / 100;
        level = (byte) row[3];
        speed = row[4];
        attack = (short) (row[5] * scale / 100);
        defense = (short) (row[6] * scale / 100);
        exp = row[7];
        goldReward = row[8];
        // A row rank of 0 means none, so the encounter's kind is used instead.
        rank = row[9] != 0 ? (byte) row[9] : kind;
        // A row without a skill list fights with skill 0 alone.
        skills = GameTables.bytePairs[id] != null ? GameTables.bytePairs[id] : new byte[]{0};
        maxSp = 999;
        sp = maxSp;
        hp = maxHp;
        boostRate = 150;
        status = new short[8][2];
        setAction((byte) 0);
    }

    /**
     * Recomputes a hero's stats from the base presets, the per-level growth, the equipment in
     * its slots and the stat talents of its talent set.
     */
    final void updateStats() {
        // Enemies keep their fighter.dat stats, which a recompute would overwrite.
        if (isEnemy) {
            return;
        }
        short[] base = GameTables.baseStats[jobType];
        byte[] grow = GameTables.levelGrowth[jobType];
        int gained = level - 1;
        // There are 24 stat types, indexed by type. Slots 22 and 23 take the card attack and
        // defense as well as any talent percentages for them.
        int[] add = new int[24];
        int[] percent = new int[24];
        int speedBonus = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] >= 0) {
                CardRecord card = Game.cards[equipment[i][0]];
                add[22] += card.attack;
                add[23] += card.defense;
                speedBonus += card.speed;
                addPairs(card.stats, add);
            }
        }
        // Without a HudState instance, talents add nothing and stats come from base, growth and
        // equipment only.
        if (HudState.instance != null) {
            byte[] set = HudState.instance.talentSets[talentSet];
            for (int i = 0; i < set.length; i++) {
                ItemRecord talent = Game.talents[set[i]];
                int current = HudState.instance.levelOf(set[i]);
                // A talent with star 0, or one not yet learned, contributes nothing.
                if (talent.star != 0 && current > 0) {
                    String[] parts = ScriptRunner.split(talent.statPairs, ",");
                    // statPairs holds one equal block per tier, and only the block for the current
                    // level counts. For example, 12 parts at tier 3 give a span of 4, so level 2
                    // reads parts 4 to 7 as two {type, percent} pairs.
                    int span = parts.length / talent.tier;
                    for (int k = span * (current - 1); k < span * current; k += 2) {
                        percent[ScriptRunner.parseValue(parts[k])] += ScriptRunner.parseValue(parts[k + 1]);
                    }
                }
            }
        }
        // Example: base 100, growth 10 at level 5 (4 gained), equipment 20 and talent 10% give
        // (100 + 40 + 20) * 110 / 100 = 176.
        maxHp = (base[0] + grow[0] * gained + add[0]) * (100 + percent[0]) / 100;
        maxSp = (short) ((base[1] + grow[1] * gained + add[2]) * (100 + percent[2]) / 100);
        // The percentage applies to base and growth only, and equipment is added afterwards: 62 at
        // 120% is 74, plus 10 from equipment is 84.
        attack = (short) ((base[2] + grow[2] * gained) * (100 + percent[22]) / 100 + add[22]);
        defense = (short) ((base[3] + grow[3] * gained) * (100 + percent[23]) / 100 + add[23]);
        speed = base[4] + grow[4] * gained + speedBonus;
        hpRegen = (byte) (add[1] + percent[1]);
        mpRegen = add[3] + percent[3];
        powerBonus = add[4] + percent[4];
        physResist = add[5] + percent[5];
        costCut = add[6] + percent[6];
        healBonus = add[7] + percent[7];
        lifeSteal = add[8] + percent[8];
        critRate = base[5] + add[9] + percent[9];
        comboRate = base[6] + add[10] + percent[10];
        counterRate = base[7] + add[11] + percent[11];
        poisonResist = add[12] + percent[12];
        stunResist = add[13] + percent[13];
        evasionRate = base[8] + add[14] + percent[14];
        boostRate = (short) (150 + add[15] + percent[15]);
        escapeRate = base[9] + add[18] + percent[18];
        heavyRate = add[19] + percent[19];
        stunRate = add[20] + percent[20];
        poisonRate = add[21] + percent[21];
        magicResist = physResist;
        // Clamps hp and sp when the maximums drop, for example after a card is removed.
        hp = Math.min(hp, maxHp);
        sp = (short) Math.min(sp, maxSp);
    }

    /** Adds equipment {type, value} pairs (types as Game.describeStat names them) to the totals. */
    private static void addPairs(short[] pairs, int[] into) {
        // Null pairs add nothing, and a trailing unpaired element is ignored.
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            into[pairs[i]] += pairs[i + 1];
        }
    }

    /** A new level: the next threshold, and the stats with hp and sp raised by what max gained. */
    final void setLevel(int newLevel) {
        // Damage taken carries over a level-up. updateStats clamps hp first, then the gain is
        // added: 30/100 rising to a max of 120 becomes 50/120.
        int oldHp = maxHp;
        int oldSp = maxSp;
        level = (byte) Math.min(newLevel, maxLevel);
        expToNext = Game.expForLevel(level);
        updateStats();
        hp += maxHp - oldHp;
        sp = (short) (sp + maxSp - oldSp);
    }

    /** After a load: keeps hp and sp inside the recomputed maximums and clears battle leftovers. */
    final void refresh() {
        hp = Math.min(hp, maxHp);
        sp = (short) Math.min(sp, maxSp);
        status = new short[8][2];
        setAction((byte) 0);
    }

    /** Full recovery: hp, sp and every status. */
    final void restore() {
        hp = maxHp;
        sp = maxSp;
        status = new short[8][2];
        setAction((byte) 0);
    }

    /** Starts an action from its first frame; idle and return walk back to the home position. */
    final void setAction(byte id) {
        action = id;
        frame = 0;
        // The id must be 0 to 12, since it indexes actionLength directly.
        frames = new byte[actionLength[id]];
        // Other actions keep the destination last given to moveTo.
        if (id == 0 || id == 6) {
            moveTo(homeX, homeY);
        }
    }

    final void moveTo(int x, int y) {
        destX = x;
        destY = y;
    }

    /**
     * One battle frame: moves 16 px toward the destination and advances the action. Idle loops,
     * dying holds its last frame, and any other action returns to idle once it has ended and the
     * unit has arrived; an action the unit performs itself (cast, strike, return) then moves the
     * battle on to its next phase.
     */
    final void update() {
        // The step is capped at 16 px per axis, so a gap of 40 closes as 16, 16, 8.
        posX += Math.max(-16, Math.min(16, destX - posX));
        posY += Math.max(-16, Math.min(16, destY - posY));
        if (++frame < frames.length) {
            return;
        }
        if (action == 0) {
            frame = 0;
        } else if (action == 4 || posX != destX || posY != destY) {
            frame = frames.length - 1;
        } else {
            byte done = action;
            setAction((byte) 0);
            // Only these actions move the battle on. Hurt, dodge and the other actions only return
            // to idle.
            if (done == 1 || done == 5 || done == 6 || done == 8 || done == 9 || done == 12) {
                Game.nextBattlePhase();
            }
        }
    }

    /** Queues the battler: its sheet frame for the action when the animation data is loaded. */
    final void draw() {
        byte sheet = isEnemy ? modelType : jobType;
        // Enemy sheets are named "f" plus the model, hero sheets "r" plus the job.
        short image = Game.findSpriteId((isEnemy ? "f" : "r") + sheet);
        byte[][][] clips = isEnemy ? GameTables.fClips : GameTables.rClips;
        byte[][][] sheetFrames = isEnemy ? GameTables.fFrames : GameTables.rFrames;
        // With no clip data, or an action beyond the sheet's frames, a still image is drawn
        // instead, centred on posX.
        if (clips != null && clips[sheet] != null && sheetFrames[sheet] != null && action < sheetFrames[sheet].length) {
            SpriteRenderer.queueFrame(image, sheetFrames[sheet], clips[sheet], posX, posY, action, isEnemy, posY + 30);
        } else {
            SpriteRenderer.queueImage(image, posX - SpriteRenderer.getImage(image).getWidth() / 2, posY, 36, (byte) 0,
                    posY + 30);
        }
    }
}
