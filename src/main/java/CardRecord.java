/**
 * Holds one card's label, kind, combat numbers, price, rank and stats.
 */
public final class CardRecord {
    String label;
    byte kind;
    short attack;
    short defense;
    short speed;
    short price;
    byte rank;
    short[] stats;

    public CardRecord(Game game) {
    }
}
