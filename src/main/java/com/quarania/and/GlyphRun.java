/*
 * Holds a named, typed entry whose display name joins its own name with a type label from the
 * shared static names table, plus an optional parent entry that supplies a fallback name and type.
 * The identity checks compare type index and name against another entry or against that entry's
 * parent. matchAt, getPart and charsOf read the name, the alias or a numbered field. A lower bound
 * kept in minValue is applied to values through clampMinimum, and the masked flag makes filter
 * return null. Renames should go through setName so that the cached full name and the parent stay
 * consistent.
 */
package com.quarania.and;

public class GlyphRun implements Entity {
    /**
     * Type labels shared by every instance and indexed by typeIndex; the static initializer fixes
     * the table at 256 entries, so any typeIndex used with fullName or getTypeName must lie in
     * 0..255.
     */
    public static String[] names;
    public String alias;
    public String[] fields;
    /**
     * Cached result of fullName(); setName clears it when the name or type changes, and so does
     * reset, but direct writes to the public name or typeIndex fields do not.
     */
    public String fullName;
    public int flagBits;
    public boolean masked;
    public long minValue;
    public long bound;
    public int flagsA;
    public int flagsB;
    protected int optionBits;
    /**
     * Fallback entry created by ensureParent; toString and effective use it when this entry has no
     * usable name, and setName drops it whenever the identity changes.
     */
    protected GlyphRun parent;
    public GlyphRun sibling;
    public GlyphRun link;
    public GlyphRun alternate;
    public boolean dirty;
    public int pending;
    /**
     * Six lazily allocated slots, filled by charsOf or setCache; any slot index must be 0..5.
     */
    private char[][] charCache;
    public int typeIndex;
    public String name;
    public long uid;
    public int position;
    public int level;
    public int slot;
    public int sortIndex;
    public int sortKey;

    public GlyphRun() {
        this(0, null);
    }

    /**
     * Uses -1 in uid, position, sortIndex, sortKey and slot to mean unset; OrderList.indexOfId
     * never matches a uid of -1.
     */
    public GlyphRun(final int typeIndex, final String name) {
        super();
        this.typeIndex = typeIndex;
        this.name = name;
        this.uid = -1L;
        this.position = -1;
        this.sortIndex = -1;
        this.sortKey = -1;
        this.slot = -1;
    }

    /**
     * Takes only the type and name from the source; parent, alias, fields and bounds are not
     * copied, and a null source leaves type 0 and a null name.
     */
    public GlyphRun(final GlyphRun glyphRun) {
        super();
        if (glyphRun != null) {
            this.typeIndex = glyphRun.typeIndex;
            this.name = glyphRun.name;
        }
        this.uid = -1L;
        this.position = -1;
        this.level = -1;
        this.sortIndex = -1;
        this.slot = -1;
    }

    /**
     * Null-tolerant wrapper over clampMinimum: with no entry the value is returned as given.
     */
    public static long applyMinimum(final GlyphRun glyphRun, long clampMinimum) {
        if (glyphRun != null) {
            clampMinimum = glyphRun.clampMinimum(clampMinimum);
        }
        return clampMinimum;
    }

    /**
     * Copies labels into the shared table from index 0; the array must be non-null and at most 256
     * long, and entries past its length keep their old values.
     */
    public static void setNames(final String[] a) {
        System.arraycopy(a, 0, GlyphRun.names, 0, a.length);
    }

    /**
     * Selector 0 reads the name, 1 the alias, 100 both, and any other non-negative index the
     * matching entry of fields, so fields[0] and fields[1] are never searched here; a missing
     * source leaves -1.
     */
    public int matchAt(final String s, final int n) {
        int n2 = -1;
        switch (n) {
            case 0:
                if (this.name != null) {
                    n2 = Config.find(this.name, 0, s, 0);
                    break;
                }
                break;
            case 1:
                if (this.alias != null) {
                    n2 = Config.find(this.alias, 0, s, 0);
                    break;
                }
                break;
            case 100:
                // Earliest match of either the name or the alias
                if (this.name != null) {
                    n2 = Config.find(this.name, 0, s, 0);
                }
                if (this.alias != null) {
                    final int a = Config.find(this.alias, 0, s, 0);
                    // A negative Config.find result counts as no match: with a name result of 7
                    // and an alias result of 3 the answer becomes 3, and with a name result of -1
                    // the alias result is taken as is.
                    if (n2 < 0 || (a >= 0 && a < n2)) {
                        n2 = a;
                        break;
                    }
                    break;
                }
                break;
            default:
                if (n >= 0 && this.fields != null && this.fields.length > n && this.fields[n] != null) {
                    n2 = Config.find(this.fields[n], 0, s, 0);
                    break;
                }
                break;
        }
        return n2;
    }

    /**
     * Built once as name, a dot and the type label, so name "a" with typeIndex 3 and names[3] "b"
     * gives "a.b"; a negative type or a null name returns the bare name without caching it.
     */
    public String fullName() {
        if (this.fullName == null) {
            if (this.typeIndex < 0 || this.name == null) {
                return this.name;
            }
            this.fullName = this.name + '.' + GlyphRun.names[this.typeIndex];
        }
        return this.fullName;
    }

    /**
     * Selector 1 gives the type label, 2 and 4 give the name, and any other selector is masked to
     * its low four bits and asked of the parent, so 0x12 becomes 2 and returns the parent's name;
     * with no parent the result is null.
     */
    @Override
    public String getTypeName(final int typeIndex) {
        String s = null;
        switch (typeIndex) {
            case 1:
                if (this.typeIndex >= 0) {
                    s = GlyphRun.names[this.typeIndex];
                    break;
                }
                break;
            case 2:
            case 4:
                s = this.name;
                break;
            default:
                if (this.parent != null) {
                    s = this.parent.getTypeName(typeIndex & 0xF);
                    break;
                }
                break;
        }
        return s;
    }

    public void markTagPair(final char c, final char c2, final boolean masked) {
        this.masked = masked;
    }

    /**
     * Index n must be 0..5 or the store throws; the array is kept as given.
     */
    public void setCache(final int n, final char[] array) {
        if (this.charCache == null) {
            this.charCache = new char[6][];
        }
        this.charCache[n] = array;
    }

    public void touch(final long n, final boolean b, final int n2) {
    }

    /**
     * Mirrors the other entry's parent identity onto this one; when the other has no parent, an
     * existing parent object here is kept but blanked to type -1 and no name.
     */
    public void copyParentName(final GlyphRun glyphRun) {
        if (glyphRun.parent != null) {
            this.ensureParent(glyphRun.parent.typeIndex, glyphRun.parent.name);
        } else {
            if (this.parent != null) {
                this.parent.setName(-1, null);
            }
        }
    }

    public void hook(final GlyphRun glyphRun, final long n, final Object o) {
    }

    public void markTag(final char[] array, final boolean masked) {
        this.masked = masked;
    }

    public boolean setName(final int typeIndex, String name) {
        // An empty name is normalized to null so that it compares the same as no name.
        if (name != null && name.length() == 0) {
            name = null;
        }
        final boolean b = this.typeIndex != typeIndex || !Config.sameText(this.name, name);
        this.name = name;
        this.typeIndex = typeIndex;
        // Any change in type or name invalidates the cached full name and detaches the parent, so
        // a later ensureParent builds a fresh one.
        if (b) {
            this.fullName = null;
            this.parent = null;
        }
        return b;
    }

    public char[] filter(final char[] array, final int n, final int n2, final Engine engine, final long n3, final int n4, final int n5) {
        return this.masked ? null : array;
    }

    public char[] filterAll(final char[] array, final Engine engine, final long n, final int n2, final int n3) {
        return this.filter(array, 0, 0, engine, n, n2, n3);
    }

    @Override
    public int getFlag(final int n) {
        return 0;
    }

    public GlyphRun root() {
        return (this.parent != null) ? this.parent : this;
    }

    /**
     * With an existing parent the arguments rename it; otherwise a parent is created unless the
     * type is negative and the name is null at the same time.
     */
    public void ensureParent(final int n, final String s) {
        if ((n < 0 && s == null) || this.parent != null) {
            if (this.parent != null) {
                this.parent.setName(n, s);
            }
        } else {
            this.parent = new GlyphRun(n, s);
        }
    }

    public void mergeMinimum(final GlyphRun glyphRun) {
        // Keeps the larger of the two bounds; the argument must not be null.
        this.minValue = Math.max(this.minValue, glyphRun.minValue);
    }

    public GlyphRun getParent() {
        return this.parent;
    }

    public boolean sameName(final GlyphRun glyphRun) {
        return glyphRun != null && this.typeIndex == glyphRun.typeIndex && this.name != null && this.name.equals(glyphRun.name);
    }

    public void setSegment(final int n, final String s) {
        if (this.fields != null && n >= 0 && n < this.fields.length) {
            this.fields[n] = s;
        }
    }

    public void setSegment(final long minValue) {
        this.minValue = minValue;
    }

    public GlyphRun effective() {
        // Falls back to the parent when this entry lacks a name or has a negative type.
        return (this.parent != null && (this.name == null || this.typeIndex < 0)) ? this.parent : this;
    }

    public boolean matchesParent(final GlyphRun glyphRun) {
        final String name = (this.parent == null) ? null : this.parent.name;
        // Only a non-null parent name can match, and it may match either the other entry itself or
        // the other entry's parent, by type and name.
        return glyphRun != null && name != null && ((this.parent.typeIndex == glyphRun.typeIndex && name.equals(glyphRun.name)) || (glyphRun.parent != null && this.parent.typeIndex == glyphRun.parent.typeIndex && name.equals(glyphRun.parent.name)));
    }

    /**
     * Returns the bare name when the type is negative or equals n, otherwise the same cached
     * dotted form that fullName builds.
     */
    public String nameExcluding(final int n) {
        String s;
        if (this.typeIndex < 0 || n == this.typeIndex) {
            s = this.name;
        } else {
            if (this.fullName == null) {
                if (this.typeIndex < 0 || this.name == null) {
                    return this.name;
                }
                this.fullName = this.name + '.' + GlyphRun.names[this.typeIndex];
            }
            s = this.fullName;
        }
        return s;
    }

    public long clampMinimum(final long n) {
        // Raises the value to at least minValue: with minValue 10, 4 becomes 10 and 15 stays 15.
        return (n < this.minValue) ? this.minValue : n;
    }

    public boolean matchesAny(final GlyphRun glyphRun) {
        return (this.parent == null) ? this.sameName(glyphRun) : (this.sameName(glyphRun) || this.matchesParent(glyphRun));
    }

    public int getOptions() {
        return this.optionBits;
    }

    public void onLink(final GlyphRun glyphRun) {
    }

    public void onFlag(final int n) {
    }

    public boolean hasOption(final int n) {
        // True when any bit of n is set in getOptions, which a subclass may override.
        return (this.getOptions() & n) != 0x0;
    }

    public int getFlags() {
        return this.flagsA | this.flagsB;
    }

    public String getPart(final int n) {
        String s = null;
        switch (n) {
            case 0:
                s = this.name;
                break;
            case 1:
                s = this.alias;
                break;
            default:
                if (this.fields != null && n >= 0 && n < this.fields.length) {
                    s = this.fields[n];
                    break;
                }
                break;
        }
        return s;
    }

    public int size() {
        return 0;
    }

    public char[] charsOf(final int n) {
        if (this.charCache == null) {
            this.charCache = new char[6][];
        }
        // An absent part leaves the slot null, so it is looked up again on the next call; a filled
        // slot is returned as is until setCache replaces it, even after the name changes.
        if (this.charCache[n] == null) {
            String getPart;
            if (n == 0) {
                getPart = this.name;
            } else {
                getPart = ((n == 1) ? this.alias : this.getPart(n));
            }
            if (getPart != null) {
                this.charCache[n] = getPart.toCharArray();
            }
        }
        return this.charCache[n];
    }

    /**
     * Unlike the constructors, this leaves uid at 0 rather than -1, and it does not touch alias,
     * fields, flagsB, sortKey, slot or the char cache.
     */
    public void reset() {
        this.typeIndex = 0;
        this.name = null;
        this.fullName = null;
        this.uid = 0L;
        this.masked = false;
        this.link = null;
        this.minValue = 0L;
        this.bound = 0L;
        this.position = -1;
        this.level = -1;
        this.optionBits = 0;
        this.flagsA = 0;
        this.parent = (this.sibling = null);
        this.pending = 0;
        this.sortIndex = -1;
    }

    public char[] getCharsAt(final int n) {
        return (this.charCache != null) ? this.charCache[n] : null;
    }

    public int depth() {
        return 0;
    }

    public void allocSegments(final int n) {
        if (this.fields == null || this.fields.length != n) {
            this.fields = new String[n];
        }
    }

    public String getEmpty() {
        return "";
    }

    public String getSegment(final int n) {
        return (this.fields != null && n >= 0 && n < this.fields.length) ? this.fields[n] : null;
    }

    /**
     * Shows the parent's name when this entry has none.
     */
    @Override
    public String toString() {
        return (this.name == null && this.parent != null) ? this.parent.name : this.name;
    }

    /**
     * Another entry is equal when matchesAny accepts it; a String is equal when it equals the
     * name.
     */
    @Override
    public boolean equals(final Object o) {
        boolean b;
        if (this == o) {
            b = true;
        }
        else if (o instanceof GlyphRun) {
            b = this.matchesAny((GlyphRun)o);
        }
        else if (o instanceof String) {
            b = ((String)o).equals(this.name);
        }
        else {
            b = false;
        }
        return b;
    }

    static {
        GlyphRun.names = new String[256];
    }
}
