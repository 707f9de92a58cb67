/**
 * Holds one item's label, kind, stat-pair text, description and small grade bytes.
 */
public final class ItemRecord {
    String label;
    byte kind;
    String statPairs;
    String description;
    byte rank;
    byte grade;
    byte slot;
    byte tier;
    byte flag;
    byte star;

    public ItemRecord(Game game) {
    }
}
