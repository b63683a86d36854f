/**
 * One stack on the map: up to seven kinds of troops (itemIds), each with its head count
 * (headCounts, at most seven), the owner (-1 neutral, 0..3 a side), its health, whether
 * it may still move this turn, and the tile the computer sends it to.
 */
public final class Unit {

    public byte kind;
    public byte owner;
    public byte[] itemIds;
    public byte[] headCounts;
    /** Heads in the stack. */
    public byte totalHeads;
    /** Health, 0..100. */
    public byte hp;
    /** 0: may move this turn; 50: done; else origin minus destination of its last move. */
    public byte rest;
    /** The computer's goal tile, -1 for none. */
    public byte target;

    public Unit(int kind, int count, int owner) {
        this.kind = (byte) kind;
        this.owner = (byte) owner;
        itemIds = new byte[] {(byte) kind};
        headCounts = new byte[] {(byte) count};
        totalHeads = (byte) count;
        hp = 100;
        target = -1;
    }

    /** Adds count heads of the kind id. */
    public void addHeads(int id, int count) {
        int i = indexOf(id);
        if (i == -1) {
            // A stack holds at most seven kinds. Heads of an eighth kind are dropped without
            // notice.
            if (itemIds.length == 7)
                return;
            i = itemIds.length;
            byte[] ids = new byte[i + 1];
            byte[] counts = new byte[i + 1];
            System.arraycopy(itemIds, 0, ids, 0, i);
            System.arraycopy(headCounts, 0, counts, 0, i);
            ids[i] = (byte) id;
            itemIds = ids;
            headCounts = counts;
        }
        // A kind holds at most 7 heads, and the excess is lost. For example 5 + 4 leaves 7, and
        // totalHeads grows by 2 only.
        int n = headCounts[i] + count > 7 ? 7 : headCounts[i] + count;
        totalHeads += n - headCounts[i];
        headCounts[i] = (byte) n;
    }

    /**
     * Removes one head of the kind id; in a battle the winner, other, takes heart.
     * Returns true when the stack is gone.
     */
    public boolean removeHead(int id, Unit other) {
        int i = indexOf(id);
        if (i != -1) {
            totalHeads--;
            // A kind with no heads left is cut out of both arrays, and the other kinds keep their
            // order.
            if (--headCounts[i] == 0) {
                byte[] ids = new byte[itemIds.length - 1];
                byte[] counts = new byte[ids.length];
                System.arraycopy(itemIds, 0, ids, 0, i);
                System.arraycopy(itemIds, i + 1, ids, i, ids.length - i);
                System.arraycopy(headCounts, 0, counts, 0, i);
                System.arraycopy(headCounts, i + 1, counts, i, ids.length - i);
                itemIds = ids;
                headCounts = counts;
                // When the first kind goes, kind follows the new first entry.
                if (ids.length > 0 && i == 0)
                    kind = ids[0];
            }
            if (other != null)
                other.adjust(5);
        }
        // An id not in the stack changes nothing here, and the stack's current state is reported.
        return totalHeads <= 0;
    }

    /**
     * With dryRun, tells whether the stack u fits into this one: 0 yes, 1 too many kinds,
     * 2 too many heads of a kind. Else moves u's heads in and returns the change of health
     * that averages both stacks' health.
     */
    public int merge(Unit u, boolean dryRun) {
        int kinds = itemIds.length;
        int fit = 0;
        for (int j = 0; j < u.itemIds.length; j++) {
            int i = indexOf(u.itemIds[j]);
            if (i == -1)
                kinds++;
            else if (headCounts[i] + u.headCounts[j] > 7)
                fit = 2;
        }
        if (dryRun)
            return kinds > 7 ? 1 : fit;
        int heads = totalHeads + u.totalHeads;
        // The average weighs health by heads: 3 heads at 100 and 1 at 60 give (300 + 60) / 4 = 90,
        // so -10 is returned. Heads later lost to the cap of 7 still count here.
        int health = heads == 0 ? hp : (hp * totalHeads + u.hp * u.totalHeads) / heads;
        for (int j = 0; j < u.itemIds.length; j++)
            addHeads(u.itemIds[j], u.headCounts[j]);
        // hp itself is left unchanged by merge.
        return health - hp;
    }

    /** Changes the health by delta, within 0..100. */
    public void adjust(int delta) {
        int v = hp + delta;
        hp = (byte) (v < 0 ? 0 : v > 100 ? 100 : v);
    }

    /** Recounts the heads after the stack was read back from the saved game. */
    public void recount() {
        int n = 0;
        for (int i = 0; i < headCounts.length; i++)
            n += headCounts[i];
        totalHeads = (byte) n;
    }

    /** Strength: each head's fighting values, weighed by the stack's health. */
    public int power() {
        int sum = 0;
        for (int i = 0; i < itemIds.length; i++) {
            int k = itemIds[i];
            int m = MenuScreen.mods[k];
            // The lowest byte of mods counts three times, its next two bytes once each, plus byte
            // 2 of statBits, all times the heads of that kind.
            sum += headCounts[i] * ((m & 0xff) * 3 + (m >> 8 & 0xff) + (m >> 16 & 0xff) + (MenuScreen.statBits[k] >> 16 & 0xff));
        }
        // Health scales strength from one half at hp 0 to full at hp 100: a sum of 80 at hp 50
        // gives 80 * 150 / 200 = 60.
        return sum * (100 + hp) / 200;
    }

    private int indexOf(int id) {
        for (int i = 0; i < itemIds.length; i++)
            if (itemIds[i] == id)
                return i;
        return -1;
    }
}
