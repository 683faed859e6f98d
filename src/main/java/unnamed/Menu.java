package unnamed;

/**
 * One node of the menu tree. A node is an entry of its parent menu; kind indexes Game.texts for
 * the entry's label, and a node with entries is itself a menu, titled by its own kind.
 */
public final class Menu {
    public int kind;
    public int cursor;
    Menu parent;
    private Menu[] entries;

    public Menu(int kind, Menu[] entries) {
        this.kind = kind;
        this.entries = entries;
        // Every entry gets this node as parent here, so parentKind works on any node passed as an
        // entry.
        for (int i = 0; i < entries.length; i++) {
            entries[i].parent = this;
        }
    }

    public Menu(int kind) {
        this(kind, new Menu[0]);
    }

    public int entryCount() {
        return entries.length;
    }

    public Menu entryAt(int index) {
        return entries[index];
    }

    /** The entry under the cursor. */
    public Menu selectedEntry() {
        // Valid only while cursor is between 0 and entryCount() - 1.
        return entries[cursor];
    }

    /** The title of the menu that holds this entry: its parent's kind. */
    public int parentKind() {
        // Throws on a node never passed as an entry, since its parent stays null.
        return parent.kind;
    }
}
