public final class CardRecord {
    String label;
    byte kind;
    short attack;
    short defense;
    short hp;
    short power;
    byte rank;
    short[] stats;

    public CardRecord(Game game) {
    }
}
