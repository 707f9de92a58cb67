/**
 * Holds a labelled record's combat numbers, grade bytes, payload, stats, gold and damage; the
 * constructor leaves every field at its default.
 */
public final class PlayerRecord {
    String label;
    byte kind;
    short attack;
    short defense;
    short hp;
    short power;
    byte rank;
    byte[] payload;
    byte grade;
    byte slot;
    byte flag;
    short[] stats;
    byte mood;
    byte tier;
    byte star;
    int gold;
    byte stage;
    byte target;
    short damage;
    int bonus;

    public PlayerRecord(Game game) {
    }
}
