/*
 * Keeps an ordered list that holds entries when built writable and plain String keys otherwise,
 * and most insert and lookup methods branch on that mode. Next to the list, entry names can be
 * registered per type in a side index of up to 256 slots. One table maps the entries' types and
 * another their parents' types to slot positions, and both share the same per-slot name lists and
 * hash maps. The add methods enforce uniqueness through indexOf or indexOfId according to
 * matchMode and may then call indexRecord, while removeObject calls unindexRecord to keep the
 * index in step. applyChain, applyListMinimum and applyAll fold the entries' minimums into a
 * value.
 */
package com.quarania.and;

public class OrderList extends BaseEntry {
    /**
     * Four-character mask shared by all instances; its length sizes the flags in both
     * constructors, and getMask returns this same array rather than a copy.
     */
    static final char[] marker;
    protected int defaultType;
    public int slotCount;
    public Object owner;
    public boolean sorted;
    /**
     * Type per slot for indexed entries, filled from position 0, with 0 marking the first free
     * slot; slotTypesAlt does the same for parents.
     */
    private int[] slotTypes;
    private int[] slotTypesAlt;
    /**
     * Per-slot name lists and maps, reached by slot position from either type table, so slot i
     * serves whichever type sits at i in each table.
     */
    private ObjectArrayList[] slotLists;
    private ObjectHashMap[] slotMaps;
    public ObjectArrayList records;
    /**
     * Fixed at construction: true means records holds entries, false means it holds String keys.
     */
    private final boolean writable;
    /**
     * When set, adds look for an existing match first, and ignoreDuplicates then decides between
     * rejecting the new record and replacing the old one.
     */
    public boolean unique;
    public boolean ignoreDuplicates;
    /**
     * 0 matches through indexOf, any other value through uid.
     */
    public int matchMode;

    public OrderList(final boolean writable) {
        super();
        this.records = new ObjectArrayList();
        // Sets option bit 1, so hasOption(1) is true only for lists built with this constructor.
        this.optionBits = 1;
        this.writable = writable;
        this.allocateFlags(OrderList.marker.length);
    }

    /**
     * Sets unique and ignoreDuplicates together from b, so a duplicate is always rejected rather
     * than replaced.
     */
    public OrderList(final boolean writable, final boolean b, final int matchMode) {
        super();
        this.records = new ObjectArrayList();
        this.writable = writable;
        this.allocateFlags(OrderList.marker.length);
        this.unique = b;
        this.ignoreDuplicates = b;
        this.matchMode = 1;
    }

    /**
     * The second entry is clamped first unless it is the same object as the first; then the first
     * is applied as a whole list when it is an OrderList.
     */
    public static long applyChain(final GlyphRun glyphRun, final GlyphRun glyphRun2, long a) {
        if (glyphRun2 != null && glyphRun2 != glyphRun) {
            a = glyphRun2.clampMinimum(a);
        }
        if (glyphRun != null) {
            if (glyphRun instanceof OrderList) {
                a = applyListMinimum(glyphRun, a);
            }
            else {
                a = glyphRun.clampMinimum(a);
            }
        }
        return a;
    }

    public static long applyListMinimum(final GlyphRun glyphRun, long n) {
        if (glyphRun != null) {
            if (glyphRun instanceof OrderList) {
                n = ((OrderList)glyphRun).applyMinimums(n);
            }
            else {
                n = glyphRun.clampMinimum(n);
            }
        }
        return n;
    }

    // Returns the slot type following n (or the first one when n <= 0)
    public int findSlotType(final int n, final boolean b) {
        // Example with types [5, 7, 9]: n 0 gives 5, n 5 gives 7, n 9 gives -1, and a type not in
        // the table also gives -1; the scan stops at the first free slot.
        final int[] n2 = (b ? this.slotTypesAlt : this.slotTypes);
        if (n2 != null) {
            boolean b2 = n <= 0;
            for (int i = 0; i < 256 && n2[i] != 0; ++i) {
                if (b2) {
                    return n2[i];
                }
                if (n2[i] == n) {
                    b2 = true;
                }
            }
        }
        return -1;
    }

    public int indexOfId(final long n) {
        // Only writable lists hold entries with ids, and -1 is the unset uid, so it never matches.
        if (this.writable && n != -1L) {
            for (int i = 0; i < this.records.size(); ++i) {
                if (n == ((GlyphRun)this.records.get(i)).uid) {
                    return i;
                }
            }
        }
        return -1;
    }

    public ObjectArrayList subList(final int n, final int n2) {
        final int size = this.records.size();
        // Pages the list: with 25 entries, n 2 and n2 10 the slice starts at 20 with length 10; a
        // non-positive page size or one larger than the list returns the whole list, and an empty
        // list returns null.
        return (size == 0) ? null : ((n2 <= 0 || size < n2) ? this.records : new ObjectSlice(this.records, n * n2, n2));
    }

    /**
     * Only read-only lists store keys; a writable list prints a message and keeps nothing.
     */
    public void addKey(final String s) {
        if (this.writable) {
            System.out.println("Attemping to add a key ***");
        }
        else if (s != null && (!this.unique || !this.records.contains(s))) {
            boolean b = false;
            // Sorted mode inserts before the first key that is null or compares greater, so keys
            // stay ascending if they already were; with no such key, or when not sorted, the key
            // is appended.
            if (this.sorted) {
                for (int i = 0; i < this.records.size(); ++i) {
                    final String s2 = (String)this.records.get(i);
                    if (s2 == null || s.compareTo(s2) < 0) {
                        this.records.insert(i, s);
                        b = true;
                        break;
                    }
                }
            }
            if (!b) {
                this.records.add(s);
            }
        }
    }

    public void setMode(final boolean unique, final int matchMode) {
        this.unique = unique;
        this.ignoreDuplicates = unique;
        this.matchMode = matchMode;
    }

    // Puts the record first, dropping the last entry once the list is longer than the limit
    public boolean pushRecord(final GlyphRun glyphRun, final int n) {
        // The size check runs before insertion, so with n 3 a four-entry list drops one entry and
        // grows back to four, settling at n plus one. A record already at index 0 leaves the list
        // as it is and returns false; on a read-only list indexOf is always -1, so nothing is
        // taken out first.
        boolean b = false;
        final int index = this.indexOf(glyphRun);
        if (index != 0) {
            if (index > 0) {
                this.records.removeAt(index);
            }
            if (this.records.size() > 0) {
                if (this.records.size() > n) {
                    this.records.removeAt(this.records.size() - 1);
                }
                this.records.insert(0, glyphRun);
            }
            else {
                this.records.add(glyphRun);
            }
            b = true;
        }
        return b;
    }

    /**
     * Unsorted add; addRecordSorted sets the return rules.
     */
    public boolean addRecord(final GlyphRun glyphRun, final boolean b) {
        return this.addRecordSorted(glyphRun, b, false);
    }

    /**
     * Returns true only when the record went in as new; a read-only list, a null record, a
     * rejected duplicate and a replaced duplicate all give false. Positions at or past the end
     * append, and negative ones insert at the front.
     */
    public boolean addRecordAt(final GlyphRun glyphRun, final boolean b, final int n) {
        int n2 = -1;
        boolean b2 = true;
        if (!this.writable) {
            System.out.println("Attemping to add a record ***");
            b2 = false;
        }
        else {
            if (glyphRun != null) {
                synchronized (this.records) {
                    if (this.unique) {
                        if (this.matchMode == 0) {
                            n2 = this.indexOf(glyphRun);
                        }
                        else {
                            n2 = this.indexOfId(glyphRun.uid);
                        }
                    }
                    if (n2 != -1) {
                        if (this.ignoreDuplicates) {
                            return false;
                        }
                        this.records.set(n2, glyphRun);
                    }
                    else {
                        if (n >= this.records.size()) {
                            this.records.add(glyphRun);
                        }
                        else {
                            this.records.insert((n < 0) ? 0 : n, glyphRun);
                        }
                    }
                    // Indexes the record under its own type and its parent under the parent's
                    // type.
                    if (b) {
                        this.indexRecord(false, glyphRun);
                        this.indexRecord(true, glyphRun.parent);
                    }
                }
            }
            else {
                n2 = 0;
            }
            if (n2 != -1) {
                b2 = false;
            }
        }
        return b2;
    }

    /**
     * Inserting by name keeps ascending name order only if the list already had it; entries
     * without a name are passed over in the comparison, and a record without a name is appended.
     */
    public boolean addRecordSorted(final GlyphRun glyphRun, final boolean b, final boolean b2) {
        boolean b3 = true;
        if (!this.writable) {
            System.out.println("Attemping to add a record ***");
            b3 = false;
        }
        else {
            int n = -1;
            if (glyphRun != null) {
                synchronized (this.records) {
                    if (this.unique) {
                        if (this.matchMode == 0) {
                            n = this.indexOf(glyphRun);
                        }
                        else {
                            n = this.indexOfId(glyphRun.uid);
                        }
                    }
                    if (n != -1) {
                        if (this.ignoreDuplicates) {
                            return false;
                        }
                        this.records.set(n, glyphRun);
                    }
                    else {
                        boolean b4 = false;
                        if (b2 && glyphRun.name != null) {
                            for (int i = 0; i < this.records.size(); ++i) {
                                final GlyphRun run = (GlyphRun)this.records.get(i);
                                if (run.name != null && glyphRun.name.compareTo(run.name) < 0) {
                                    this.records.insert(i, glyphRun);
                                    b4 = true;
                                    break;
                                }
                            }
                        }
                        if (!b4) {
                            this.records.add(glyphRun);
                        }
                    }
                    if (b) {
                        this.indexRecord(false, glyphRun);
                        this.indexRecord(true, glyphRun.parent);
                    }
                }
            }
            else {
                n = 0;
            }
            // True when the record went in as new; a replacement or a null record gives false.
            b3 = (n == -1);
        }
        return b3;
    }

    public boolean contains(final Object o) {
        return this.records.contains(o);
    }

    // Registers the record's name under its type slot; true when the name was new
    public boolean indexRecord(final boolean b, final GlyphRun glyphRun) {
        // Worked example: with slotTypes [5, 7, 0, ...], type 9 claims position 2 and, for the
        // parent table, sets slotCount to 3, while type 7 reuses position 1. A type of 0 or less,
        // or a null name, registers nothing.
        final int n = (glyphRun == null) ? 0 : glyphRun.typeIndex;
        if (n > 0) {
            final String name = glyphRun.name;
            if (name != null) {
                synchronized (this.records) {
                    int[] array = b ? this.slotTypesAlt : this.slotTypes;
                    ObjectArrayList[] array2 = this.slotLists;
                    ObjectHashMap[] array3 = this.slotMaps;
                    if (array2 == null) {
                        array2 = new ObjectArrayList[256];
                        array3 = new ObjectHashMap[256];
                        this.slotMaps = array3;
                        this.slotLists = array2;
                    }
                    if (array == null) {
                        array = new int[256];
                        if (b) {
                            this.slotTypesAlt = array;
                        }
                        else {
                            this.slotTypes = array;
                        }
                    }
                    int i = 0;
                    // A free slot is claimed and then matches at once, so the loop stops at the
                    // first slot equal to n or at the first free one.
                    while (i < 256) {
                        if (array[i] == 0) {
                            array[i] = n;
                            if (b) {
                                this.slotCount = i + 1;
                            }
                        }
                        if (array[i] == n) {
                            break;
                        }
                        ++i;
                    }
                    // When all 256 slots hold other types, the name goes into slot 0.
                    if (i >= 256) {
                        i = 0;
                    }
                    ObjectHashMap map = array3[i];
                    if (map == null) {
                        map = new ObjectHashMap();
                        array3[i] = map;
                    }
                    // The map check keeps each name at most once per slot in both the map and the
                    // list.
                    if (map.get(name) == null) {
                        ObjectArrayList list = array2[i];
                        if (list == null) {
                            list = new ObjectArrayList();
                            array2[i] = list;
                        }
                        map.put(name, name);
                        list.add(name);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A masked list returns null for page 0 and for any page whose start n*n2 lies before the end
     * of the list; with n2 10, page 2 is hidden for 25 entries because 25 > 20, and goes to the
     * superclass for 15.
     */
    @Override
    public char[] filter(final char[] array, final int n, final int n2, final Engine engine, final long n3, final int n4, final int n5) {
        return (this.masked && (n == 0 || this.records.size() > n * n2)) ? null : super.filter(array, n, n2, engine, n3, n4, n5);
    }

    /**
     * Makes the same two passes as indexOf, starting at i: object identity first, then a name
     * match where the type fits if the query's type is negative, equal, or equal to defaultType.
     */
    public int indexOfFrom(final GlyphRun glyphRun, int i) {
        if (this.writable && glyphRun != null && this.records != null) {
            for (int j = i; j < this.records.size(); ++j) {
                if (glyphRun == this.records.get(j)) {
                    return j;
                }
            }
            if (glyphRun.name != null) {
                while (i < this.records.size()) {
                    final GlyphRun run = (GlyphRun)this.records.get(i);
                    if (run != null && (glyphRun.typeIndex < 0 || run.typeIndex == glyphRun.typeIndex || glyphRun.typeIndex == this.defaultType) && glyphRun.name.equals(run.name)) {
                        return i;
                    }
                    ++i;
                }
            }
        }
        return -1;
    }

    /**
     * Folds each entry's minimum, its resolved form and its resolved root into the value, skipping
     * resolved objects identical to the entry. Since clampMinimum only raises, input 5 with
     * minimums 3 and 12 yields 12 before the list's own minValue is combined in.
     */
    public long applyMinimums(long clampMinimum) {
        if (this.records != null) {
            for (int i = 0; i < this.records.size(); ++i) {
                final GlyphRun recordAt = this.getRecordAt(i);
                if (recordAt != null) {
                    clampMinimum = recordAt.clampMinimum(clampMinimum);
                    final GlyphRun resolved = Config.engine.resolve(recordAt);
                    if (resolved != null && recordAt != resolved) {
                        clampMinimum = resolved.clampMinimum(clampMinimum);
                    }
                    final GlyphRun resolvedRoot = Config.engine.resolve(recordAt.root());
                    if (resolvedRoot != null && recordAt != resolvedRoot) {
                        clampMinimum = resolvedRoot.clampMinimum(clampMinimum);
                    }
                }
            }
        }
        return MathUtil.max(this.minValue, clampMinimum);
    }

    /**
     * Searches all 256 slots rather than stopping at the first free one, so n 0 matches a free
     * slot.
     */
    public ObjectArrayList listForSlot(final int n, final boolean b) {
        final int[] array = (b ? this.slotTypesAlt : this.slotTypes);
        if (array != null && this.slotLists != null) {
            for (int i = 0; i < 256; ++i) {
                if (array[i] == n) {
                    return this.slotLists[i];
                }
            }
        }
        return null;
    }

    /**
     * Index -1 stands for this list itself. Writable lists and negative indexes delegate to
     * getTypeName; a read-only list answers selector 1 with the default type's name, 2 with the
     * stored key, and anything else with null.
     */
    public String nameAt(final int n, final int n2) {
        Object object = this.get(n);
        if (n == -1) {
            object = this;
        }
        if (object != null) {
            if (this.writable || n < 0) {
                return ((GlyphRun)object).getTypeName(n2);
            }
            if (n2 == 1) {
                return Engine.nameForId(this.getDefaultType());
            }
            if (n2 == 2) {
                return (String)object;
            }
        }
        return null;
    }

    /**
     * The entry is removed before unindexing, so the re-registration pass in unindexRecord no
     * longer sees it; unindexing runs even when nothing was removed.
     */
    public boolean removeObject(final Object o) {
        synchronized (this.records) {
            final boolean remove = this.records.remove(o);
            if (o instanceof GlyphRun) {
                this.unindexRecord((GlyphRun)o);
            }
            return remove;
        }
    }

    /** Removes the record at the index, as removeObject removes it by itself (OrderPanel deletes the picked row). */
    public boolean removeObject(final int index) {
        return index >= 0 && index < this.size() && this.removeObject(this.records.get(index));
    }

    /**
     * Writable lists compare against entry names, read-only ones against the stored keys.
     */
    public boolean containsKey(final String s) {
        if (this.writable) {
            for (int i = 0; s != null && i < this.size(); ++i) {
                final GlyphRun run = (GlyphRun)this.records.get(i);
                if (run != null && s.equals(run.name)) {
                    return true;
                }
            }
            return false;
        }
        return this.records.contains(s);
    }

    /**
     * Moves the key to the front the way pushRecord moves entries, without checking the list mode;
     * a key that is already first returns false.
     */
    public boolean insertKeyAt(final String s, final int n) {
        boolean b = false;
        final int index = this.records.indexOf(s);
        if (index != 0) {
            if (index > 0) {
                this.records.removeAt(index);
            }
            if (this.records.size() > 0) {
                if (this.records.size() > n) {
                    this.records.removeAt(this.records.size() - 1);
                }
                this.records.insert(0, s);
            }
            else {
                this.records.add(s);
            }
            b = true;
        }
        return b;
    }

    /**
     * Goes through getRecordAt, so on a read-only list each key is resolved through the engine
     * before its name is compared.
     */
    public String aliasOf(final String s) {
        if (s != null) {
            for (int i = 0; i < this.size(); ++i) {
                final GlyphRun run = this.getRecordAt(i);
                if (run != null && s.equals(run.name)) {
                    return run.alias;
                }
            }
        }
        return null;
    }

    public void setDefaultType(final int defaultType) {
        this.defaultType = defaultType;
    }

    /**
     * Unlike addKey, a position inside the list overwrites the key there instead of shifting the
     * rest.
     */
    public void insertKey(final String s, final int n) {
        if (this.writable) {
            System.out.println("Attemping to add a key ***");
        }
        else if (s != null && (!this.unique || !this.records.contains(s))) {
            if (n >= this.records.size()) {
                this.records.add(s);
            }
            else {
                this.records.set(n, s);
            }
        }
    }

    /**
     * Works like applyMinimums but uses only the entries' own minimums, without resolving them.
     */
    public long applyAll(long clampMinimum) {
        for (int i = 0; i < this.records.size(); ++i) {
            final GlyphRun recordAt = this.getRecordAt(i);
            if (recordAt != null) {
                clampMinimum = recordAt.clampMinimum(clampMinimum);
            }
        }
        return MathUtil.max(this.minValue, clampMinimum);
    }

    public boolean isWritable() {
        return this.writable;
    }

    /**
     * Takes the matching entry out of the list and returns it; the name index is left untouched.
     */
    public GlyphRun getRecord(final GlyphRun glyphRun) {
        final int index = this.indexOf(glyphRun);
        return (index < 0) ? null : ((GlyphRun)this.records.removeAt(index));
    }

    @Override
    public int size() {
        return this.records.size();
    }

    /**
     * Runs two passes, the entry table first and the parent table second, and in each removes this
     * record's name from the slot that holds the record's type.
     */
    public void unindexRecord(final GlyphRun glyphRun) {
        final int n = (glyphRun == null) ? 0 : glyphRun.typeIndex;
        final ObjectArrayList[] slotLists = this.slotLists;
        final ObjectHashMap[] slotMaps = this.slotMaps;
        if (n > 0 && slotLists != null) {
            final String name = glyphRun.name;
            if (name != null) {
                synchronized (this.records) {
                    for (int i = 0; i < 2; ++i) {
                        final int[] array = (i == 0) ? this.slotTypes : this.slotTypesAlt;
                        if (array != null) {
                            int n2 = -1;
                            for (int j = 0; j < 256; ++j) {
                                if (array[j] == n) {
                                    n2 = j;
                                    break;
                                }
                            }
                            if (n2 >= 0) {
                                final ObjectHashMap map = slotMaps[n2];
                                final ObjectArrayList list = slotLists[n2];
                                if (map != null) {
                                    map.remove(name);
                                    list.remove(name);
                                    // Re-register the names still used by other records of this type
                                    if (!this.unique && this.writable) {
                                        for (int k = this.records.size() - 1; k >= 0; --k) {
                                            final GlyphRun run = (GlyphRun)this.records.get(k);
                                            if (run != null && run.typeIndex == n) {
                                                if (i == 0) {
                                                    this.indexRecord(false, run);
                                                }
                                                else {
                                                    // The second pass re-registers the parents of
                                                    // entries whose own type matches, in the same way
                                                    // adds index the parent.
                                                    this.indexRecord(true, run.parent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void indexFrom(final int n) {
        // Read-only lists hold strings, so the loop runs only when the list is writable.
        for (int i = n; (this.writable && i < this.records.size()); ++i) {
            this.indexRecord(false, (GlyphRun)this.records.get(i));
        }
    }

    public Object removeAt(final int n) {
        synchronized (this.records) {
            return this.records.removeAt(n);
        }
    }

    public void indexAll() {
        this.indexFrom(0);
    }

    public Object get(final int n) {
        return this.getAt(n);
    }

    /**
     * Only parents are re-registered here; indexAll indexes the entries themselves.
     */
    public void reindexAll() {
        for (int i = 0; i < this.records.size(); ++i) {
            final GlyphRun recordAt = this.getRecordAt(i);
            if (recordAt != null) {
                this.indexRecord(true, recordAt.parent);
            }
        }
    }

    public Object getAt(final int n) {
        return (n < 0 || n > this.records.size()) ? null : this.records.get(n);
    }

    @Override
    public char[] getMask() {
        return OrderList.marker;
    }

    // Writable lists hold records; otherwise the stored keys are resolved by the default type
    public GlyphRun getRecordAt(final int n) {
        // On a writable list, a stored object that is not an entry yields null instead of failing
        // the cast.
        GlyphRun run = null;
        if (n >= 0 && n <= this.records.size()) {
            if (this.writable) {
                Object at = this.records.get(n);
                if (at == null || at instanceof GlyphRun) {
                    run = (GlyphRun)at;
                }
            }
            else {
                // Keys are resolved on every call, so the result depends on what Config.engine
                // holds at that moment.
                run = Config.engine.getItem(this.getDefaultType(), (String)this.records.get(n));
            }
        }
        return run;
    }

    public int indexOf(final GlyphRun glyphRun) {
        if (this.writable && glyphRun != null && this.records != null) {
            final int size = this.records.size();
            for (int i = 0; i < size; ++i) {
                if (glyphRun == this.records.get(i)) {
                    return i;
                }
            }
            if (glyphRun.name != null) {
                for (int i = 0; i < size; ++i) {
                    final GlyphRun run = (GlyphRun)this.records.get(i);
                    if (run != null && (glyphRun.typeIndex < 0 || run.typeIndex == glyphRun.typeIndex || glyphRun.typeIndex == this.defaultType) && glyphRun.name.equals(run.name)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public int getDefaultType() {
        // Falls back to this list's own typeIndex when no positive default type was set.
        return (this.defaultType <= 0) ? this.typeIndex : this.defaultType;
    }

    /**
     * Clears the entries and the names in every slot but keeps both type tables, so types keep
     * their slot positions across resets. minValue is renewed from Engine.nextSequence only when
     * entries were present, and the inherited reset is not called.
     */
    @Override
    public void reset() {
        final int size = this.records.size();
        this.records.clear();
        final ObjectArrayList[] slotLists = this.slotLists;
        final ObjectHashMap[] slotMaps = this.slotMaps;
        if (slotLists != null) {
            for (int i = 0; i < 256; ++i) {
                final ObjectArrayList list = slotLists[i];
                if (list != null) {
                    list.clear();
                }
                final ObjectHashMap map = slotMaps[i];
                if (map != null) {
                    map.clear();
                }
            }
        }
        this.slotCount = 0;
        if (size > 0) {
            this.minValue = Engine.nextSequence();
        }
    }

    static {
        marker = new char[] { 'l', 's', 's', 'u' };
    }
}
