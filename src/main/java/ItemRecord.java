public final class ItemRecord {
    String label;
    byte kind;
    String iconName;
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
