/*
 * Supplies this program's option and display models. refresh builds the column text models from
 * the "cols" table and the "mdata" field list, and openRequest, getRecord and getColumn read those
 * columns, so refresh must have filled them first. Per-record colors live in keyColors, with their
 * insertion order in keyColorNames; the static colorVersion counter lets getSlotFor recompute its
 * cached colors only after setFlag or loadSettings has changed them. setValue writes alerts, data
 * keys, slots and key colors as "<ls>" blocks, and the "wss;keycolor" format it writes is the one
 * loadSettings parses back. The remaining methods fill context menus from fixed text tables and
 * from the lazily built options tree.
 */
package com.quarania.and;

import com.quarania.pub.VC;

import java.io.InputStream;

public class OptionsProvider implements ProtocolHandler {
    ObjectHashMap items;
    /**
     * Null until refresh finds both the "cols" table and the "mdata" names; openRequest reads
     * fixed indices up to 13, and entries past the configured names stay null.
     */
    TextModel[] columns;
    /**
     * The single filter that load feeds and that getEntry returns for every index.
     */
    StreamFilter settings;
    Config context;
    /**
     * Options menu built once by getTree; clear and reset drop it so the next use rebuilds it from
     * the current text tables.
     */
    ListMenu tree;
    /**
     * Set once alert data has been loaded or written, so setValue can write a single clearing
     * block when the alerts later become empty.
     */
    boolean alertsActive;
    /**
     * Static, so every instance shares it; each key color change increments it, and a record whose
     * pending stamp is lower than it has stale cached colors.
     */
    public static int colorVersion;
    /**
     * Maps a record name (from nameExcluding(0)) to its Integer color, while keyColorNames keeps
     * each name once in the order it was first added; setFlag and loadSettings update both
     * together.
     */
    public ObjectHashMap keyColors = new ObjectHashMap();
    public ObjectArrayList keyColorNames = new ObjectArrayList();
    public static String portsName = "ports";

    /**
     * Column indices 1, 2, 8, 9 and 10 pass false as the first constructor argument and every
     * other index passes true; for example i = 3 gives true. Each optional range string is loaded
     * only when non-null, g with flag false and f with flag true.
     */
    TextModel newColumn(String title, String g, String f, int i)
    {
        TextModel column = new TextModel(i != 1 && i != 2 &&
        i != 8 && i != 9 &&
        i != 10, i);

        column.loadParts(title);
        if (g != null)
            column.loadRanges(g, false); 
        if (f != null)
            column.loadRanges(f, true); 
        return column;
    }

    public OptionsProvider(Config context)
    {
        this.context = context;
        items = new ObjectHashMap();
        columns = null;
        settings = new FeedMessageParser();
    }

    @Override
    public void refresh()
    {
        // Table 16 "cols" maps keys of the form field name plus "-m", "-g" or "-f" to the title
        // and range strings for that field.
        OrderList descriptions = Config.engine.getOrCreateTable(16, "cols", true, false);
        String[] names = Config.readFields("mdata");
        // When the table or the name list is missing or empty, the earlier columns array stays in
        // place.
        if (descriptions != null && descriptions.size() != 0 && names != null)
        {
            // At least 16 slots, so the fixed indices openRequest uses exist even with few names:
            // 5 names give 16 slots with 5..15 null, and 20 names give 21 slots.
            TextModel[] columns = new TextModel[Math.max(16, names.length+1)];
            for(int i = 0; i < names.length; i++)
            {
                String s = names[i];
                columns[i] = newColumn(
                    descriptions.aliasOf(s + "-m"),
                    descriptions.aliasOf(s + "-g"),
                    descriptions.aliasOf(s + "-f"), i);
            }
            // Published only after every slot is filled, so readers never see a partly built
            // array.
            this.columns = columns;
        }
    }

    @Override
    public void clear()
    {
        tree = null;
    }

    @Override
    public void reset()
    {
        tree = null;
    }

    @Override
    public int getSlotFor(GlyphRun r,Skin p)
    {
        if (r != null)
        {
            // Recomputes the cached pair only when the record was stamped under an older
            // colorVersion, then stamps it with the current one.
            if (r.pending < colorVersion)
            {
                r.pending = colorVersion;
                Integer ci = (Integer)keyColors.get(r.nameExcluding(0));
                // -1 means the name has no color.
                int expBg = ci == null ? (int)-1 : ci.intValue();
                int sortSlot;                
                if (expBg != -1)
                {
                    // A stored color yields two cached variants, shifted by 34 for dark skins and
                    // by -68 otherwise; with no color both stay -1.
                    sortSlot = ColorTone.adjustBrightness(expBg, 34);
                    expBg = ColorTone.adjustBrightness(expBg, -68);
                }
                else
                    sortSlot = expBg;
                // sortIndex holds the light-skin value and sortKey the dark-skin value, so later
                // calls at the same version skip the map lookup.
                r.sortIndex = expBg;
                r.sortKey = sortSlot;
                return p.dark ? sortSlot : expBg;
            }
           // Cache is current, so the stored value is returned for the skin's mode.
           return p.dark? r.sortKey : r.sortIndex;
        }
        return -1;
    }

    @Override
    public int getSlot(GlyphRun r)
    {
        if (r != null)
        {
            // Returns the stored color without the brightness shift that getSlotFor applies, or -1
            // when the record or its name has none.
            Integer o = (Integer)keyColors.get(r.nameExcluding(0));
            return o == null ? -1 : o.intValue();
        }
        return -1;
    }

    @Override
    public ObjectHashMap openRequest(ResultCallback d, String commandCode)
    {
        // The "z" entry carrying the context is present for every command code, including codes
        // with no case.
        ObjectHashMap bindings = new ObjectHashMap();
        bindings.put("z", context);
        // A null or empty code becomes char 0, which matches no case, so the map holds only "z"
        // when it reaches the callback.
        char main = (commandCode != null && commandCode.length() > 0) ? commandCode.charAt(0) : 0;
        // Read before the switch, so columns must already be set by refresh even for codes that
        // add nothing.
        TextModel col0 = columns[0];

        // Each case adds field models under short keys that addItemWithHint widens with the "tb",
        // "grc", "grr" and "grk" prefixes; the numeric arguments pick a model variant and are
        // passed through unchanged.
        switch(main)
        {
            case 'D':
                {
                    addItem(bindings, new ColumnModel(columns[8], 6, false), "i0", "o_6");
                    addItem(bindings, new ColumnModel(columns[9], 7, true), "i1", "o_7");
                }
                break;

            case 'C':
                addItem(bindings, new ColumnModel(columns[1], 2, true), "i0", "pm_p");
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i1", "pm_i");
                addItem(bindings, new ColumnModel(columns[2], 1, false), "i2", "pm_s");
                break;


            case 'd':
                {
                    Summarizer totals = new Summarizer(columns[11], true);
                    addItem(bindings, totals, "i0", "pm_d");
                    // setPrecision runs after addItem has already called setNumberText and
                    // setMode, and the map holds this same object, so the precision still applies
                    // to the bound entry.
                    totals.setPrecision(8);
                    totals = new Summarizer(columns[12], false);
                    addItem(bindings, totals, "i1", "pm_ds");
                }
                break;


            case 'x':
                addItem(bindings, new ColumnModel(columns[2], 9, true), "i0", "a_0");
                addItem(bindings, new ColumnModel(columns[1], 2, true), "i1", "a_1");
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i2", "a_4");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "i3", "a_2");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "i4", "a_3");
                break;

            case 'T':
                addItem(bindings, new ChartIndicator2(columns[6], 10), "r0", "m_tt");
                break;

            case 'P':
            case 'R':
                // 'P' gets variant 11 with caption "m_ot", and 'R' gets variant 12 with caption
                // "m_oi".
                addItem(bindings, new ChartIndicator2(columns[6], main == 'P' ? 11 : 12), "r0", main == 'P' ? "m_ot" : "m_oi");
                break;


            case 'V':
                // Uses addLinkedItem, so the caption list is stored under "clt" rather than as the
                // "grr"/"grk" pair.
                addLinkedItem(bindings, new ChartIndicator2(columns[7], 14), "t", "0,1,2,3,4,5,6,7,8");
                break;


            case 'f':
                addItem(bindings, new ColumnModel(columns[8], 6, true), "i1", "eom_0");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "om0", "eom_1");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "om1", "etm_1");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "om2", "eom_2");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "om3", "etm_2");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "om4", "eos_0");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "om5", "eos_1");
                break;

            case 'u':
                addItem(bindings, new ColumnModel(columns[8], 6, true), "i0", "ho_1");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "i1", "ht_2");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "i2", "ho_4");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "i3", "ht_5");
                break;


            case 'p':
            case 'o':
                // With a null caption only the hint is bound, as "grct"; the "w" entry below gets
                // just its "tbw" model entry.
                addItemWithHint(bindings, new ShiftIndicator(col0, 0), "t", null, AppConstants.m2Keys[3]); 
                addItem(bindings, new BufferIndicator(columns[5], 0), "w", null);
                addItem(bindings, new ColumnModel(columns[1], 2, true), "i0", "pm_p");
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i1", "pm_a");
                addItem(bindings, new ColumnModel(columns[8], 6, true), "i2", "pm_o");
                addItem(bindings, new ColumnModel(columns[9], 7, true), "i3", "pm_4");
                addItem(bindings, new ColumnModel(columns[10], 3, true), "i4", "pm_5");
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i5", "pm_i");
                addItem(bindings, new ColumnModel(columns[2], 1, false), "i6", "pm_s");
                break;


            case 'l':
                addItem(bindings, new ShiftIndicator(col0, 2000), "t", "m_op");
                break;

            case 'k':
                addItemWithHint(bindings, new ShiftIndicator(col0, 0), "k", null, AppConstants.m2Keys[3]);
                addItem(bindings, new BufferIndicator(columns[5], 0), "w", null);
                break;

            case 'm':
                addItem(bindings, new BufferIndicator(columns[5], 0), "w", null);
                break;

            case 't':
                addItem(bindings, new ColumnModel(columns[1], 2, true), "i0", null);
                break;


            case 'I':
                addItem(bindings, new ShiftIndicator(col0, 0), "t", "m_ind");
                addItem(bindings, new RatioIndicator(columns[3]), "j", "jmstp");
                break;


            case 'e':
            case 'E':
                addItem(bindings, new ValueFiller(columns[13]), "t", "inf");
                break;


            case 'a':
                addItem(bindings, new ColumnModel(columns[9], 11, false), "i4", "al_0");
                break;


            case 'j':
                addItem(bindings, new RatioIndicator(columns[3]), "t", "jms");
                // Three separate ShiftIndicator instances over the same column, one per key.
                addItem(bindings, new ShiftIndicator(col0, 0), "i", "jwl"); 
                addItem(bindings, new ShiftIndicator(col0, 0), "s", "jse"); 
                addItem(bindings, new ShiftIndicator(col0, 0), "n", "jin");
                break;

            case 'v':
            case 's':
                addItemWithHint(bindings, new ShiftIndicator(col0, 0), "v", null, "m2wv");
                break;


            case 'r':
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i0", "pm_p");
                addItem(bindings, new ColumnModel(columns[1], 2, false), "i1", "pm_i");
                addItem(bindings, new ColumnModel(columns[2], 1, false), "i2", "pm_s");
                break;


                // no default
        }
        // The callback receives the filled map and the original code before the same map is
        // returned.
        if (d != null)
            d.onResult(bindings, commandCode);
        return bindings;
    }


    void addItem(ObjectHashMap bindings, MoveHistory field, String index, String caption)
    {
        // Same as addItemWithHint with no hint.
        addItemWithHint(bindings, field, index, caption, null);
    }


    void addItemWithHint(ObjectHashMap bindings, MoveHistory field, String index, String caption, String hint)
    {
        // Keys are formed by prefixing the index: for index "i0" with caption "pm_p" the map gains
        // "tbi0" for the model, "grri0" = "me2cf" and "grki0" = "pm_p", plus "grci0" only when a
        // hint is given.
        bindings.put("tb" + index, field);
        field.setNumberText(context);
        if (hint != null)
            bindings.put("grc" + index, hint);

        if (caption != null)
        {
            bindings.put("grr" + index, "me2cf");
            bindings.put("grk" + index, caption);
        }
        // Every bound model gets the context's number text and setMode(true), whatever else is
        // stored for it.
        field.setMode(true);
    }

    /**
     * Unlike addItemWithHint, the caption goes under "cl" plus index and no "grr", "grk" or "grc"
     * keys are written; index "t" yields "tbt" and "clt".
     */
    void addLinkedItem(ObjectHashMap bindings, MoveHistory field, String index, String caption)
    {
        field.setNumberText(context);
        bindings.put("tb" + index, field);
        if (caption != null)
            bindings.put("cl" + index, caption);

        field.setMode(true);
    }

    @Override
    public MoveHistory getRecord(int section, int id)
    {
        MoveHistory result = null;
        // Only section 7 produces a record (a ChartIndicator2 over column 7 with the given id);
        // any other section returns null without touching the context.
        if (section == 7)
                result = new ChartIndicator2(columns[7], id);
        if (result != null)
            result.setNumberText(context);
        return result;
    }


    @Override
    public void load(InputStream counter)
    {
        settings.drain(counter);
    }

    @Override
    public StreamFilter getEntry(int index)
    {
        // The index is ignored; there is one shared filter.
        return settings;
    }

    @Override
    public TextModel getColumn(int index)
    {
        // Returns whatever refresh stored at that index, which is null for slots beyond the
        // configured names.
        return columns[index];
    }

    @Override
    public void setFlag(GlyphRun target, int idx, boolean refresh)
    {
        boolean found = false;
        // Order records are replaced by their root, so an order's color is keyed on its root
        // record's name.
        if (target != null && target instanceof Order)
                target = target.root();
        if (target != null)
        {
            String name = target.nameExcluding(0);
            // The lookup, update and version bump happen together under the map's lock.
            synchronized(keyColors)
            {
                if (keyColors.get(name) != null)
                    found = true;
                // idx -1 removes the name from both collections; any other value stores the color
                // and appends the name only when new. For example, setting "A" to 5 and then to 7
                // leaves one "A" in keyColorNames with color 7, and -1 then removes both.
                if (idx == -1)
                {
                    if (found)
                    {
                        keyColors.remove(name);
                        keyColorNames.remove(name);
                    }
                }
                else
                {
                    keyColors.put(name, new Integer(idx));
                    if (!found)
                        keyColorNames.add(name);
                }
                // Change flag 64 is the same bit setValue tests as 0x40 to write key colors; the
                // version is bumped even when a removal finds nothing, so cached colors are
                // recomputed after every call.
                Config.notifyChange(64);
                colorVersion++;
            }
            // Repaints only on request and only when a root screen exists.
            if (refresh && Config.rootScreen != null)
                ((Component)Config.rootScreen).refreshNative();
        }
    }

    @Override
    public void loadSettings()
    {
        // When table 15 "al" exists, alerts are loaded into the context and the flag records that
        // alert data is in play.
        OrderList alerts = Config.engine.getOrCreateTable(15, "al", true, false);
        if (alerts != null)
        {
            alertsActive = true;
            PriceAlert.loadAlerts(alerts, this.context);
        }
        OrderList saved = Config.engine.getOrCreateTable(15, "wss", true, false);
        // Both collections are emptied before reading, so colors missing from the saved table are
        // dropped even when "wss" is absent.
        keyColors.clear();
        keyColorNames.clear();
        if (saved != null)
        {
            for(int i = 0; i < saved.size(); i++)
            {
                GlyphRun entry = saved.getRecordAt(i);
                // Only records named "keycolor" that have an alias are parsed; their alias holds
                // the list setValue writes with bit 0x40.
                if (entry != null && entry.alias != null && "keycolor".equals(entry.name))
                {
                    // The alias is split on ";" into "name,color" parts, for example "A,x;B,y"
                    // into "A,x" and "B,y", which give names A and B.
                    String[] parts = Config.split(entry.alias, ";");
                    boolean changed = false;
                    for(int j = 0; parts != null && j < parts.length; j++)
                    {
                        String s = parts[j];
                        // A part is kept only when parseValue returns non-zero and a comma follows
                        // at least one character of name; the name is the text before the first
                        // comma.
                        int color = Config.parseValue(s, 1, 16);
                        // each part is "name,color"
                        if (color != 0 && s.indexOf(',') > 0)
                        {
                            String name = s.substring(0, s.indexOf(','));
                            keyColors.put(name, new Integer(color));
                            if (!keyColorNames.contains(name))
                                keyColorNames.add(name);
                            changed = true;
                        }
                    }
                    // The version is bumped once per record when at least one part was accepted,
                    // which invalidates getSlotFor's caches.
                    if (changed)
                        colorVersion++;
                }
            }
        }
        // Registering the shared record listeners completes the settings load.
        close();
    }

    @Override
    public void close()
    {
        // Each shared owner is claimed only while it is null, so only the first call registers the
        // listeners and later calls change nothing; the owner is set even when no engine exists
        // yet.
        if (PriceAlert.owner == null)
        {
            PriceAlert.owner = context;
            Engine engine = Config.engine;
            if (engine != null)
                engine.setRecordListener(PriceAlert.instance, true);
        }

        if (TradeOrder.owner == null)
        {
            TradeOrder.owner = context;
            Engine engine = Config.engine;
            if (engine != null)
                engine.setRecordListener(TradeOrder.sharedInstance, true);
        }
    }

    @Override
    public void setValue(int propertyId, Object context, TextBuilder dest)
    {
        // Each bit selects a block: 4 alerts, 0x10 data keys, 0x20 slots, 0x40 key colors; several
        // bits can be set in one call.
        if ((propertyId&4) != 0)
        {
            String s = PriceAlert.serializeAlerts();
            if (s != null && s.length() > 0)
            {
                alertsActive = true;
                dest.append("<ls>al;").append(s).append("</ls>\n");
            }
            else if (alertsActive)
            {
                // With no alerts left after some were active, a single placeholder block is
                // written and the flag cleared, so later calls write nothing for alerts.
                dest.append("<ls>al;'a0','null'</ls>");
                alertsActive = false;
            }
        }
        if ((propertyId&0x10) != 0)
        {
            dest.append("<ls>gds");
            // The data arrays are read under the lock on dataKeys; slots with a null key are
            // skipped. Key "a" with index 3 and value "v" writes ;'a_3','v' followed by a newline.
            synchronized(this.context.dataKeys)
            {
                for(int i = 0; i < this.context.dataValues.length; i++)
                {
                    if (this.context.dataKeys[i] == null)
                            continue;

                    dest.append(";'").append(this.context.dataKeys[i]).append('_').appendInt(this.context.dataIndices[i]);
                    dest.append("','").append(this.context.dataValues[i]).append("'\n");
                }
            }
            dest.append("</ls>\n");
        }
        if ((propertyId&0x20) != 0)
        {
            dest.append("<ls>grs");
            // Each non-null slot i writes ;p<i>,'value', for example ;p2,'x' for slot 2.
            for(int i = 0; i < this.context.slotValues.length; i++)
            {
                if (this.context.slotValues[i] == null)
                        continue;

                dest.append(";p").appendInt(i).append(",'").append(this.context.slotValues[i]).append('\'');
            }
            dest.append("</ls>\n");
        }
        if ((propertyId&0x40) != 0)
        {
            // Nothing is written when no names are recorded. Otherwise names are written in
            // keyColorNames order as name,color joined by ";" inside one quoted string; names
            // without a stored color are skipped, and "null" is written when none remains. This is
            // the "wss;keycolor" form loadSettings reads back.
            int count = keyColorNames.size();
            if (count > 0)
            {
                dest.append("<ls>wss;keycolor,");
                boolean some = false;
                for (int i = 0; i < count; i++)
                {
                    String name = (String)keyColorNames.get(i);
                    Integer ci = (Integer)keyColors.get(name);
                    int expBg = ci == null ? (int)-1 : ci.intValue(); 
                    if (expBg != -1)
                    {
                        if (some)
                            dest.append(';');
                        else
                            dest.append('\'');
                        dest.append(name).append(',').append(Config.formatColor(expBg));
                        some = true;
                    }
                }
                if (some)
                    dest.append('\'');
                else
                    dest.append("null");
                dest.append("</ls>\n");
            }
        }
    }

    @Override
    public void addItem(ListMenu tree2)
    {
        // Builds the options tree on first use.
        if (tree == null)
            getTree();
        if (tree != null)
        {
            String[][] texts = ListTables.optionTexts;
            Desktop host = (Desktop)Config.rootScreen;
            // The tree's first child forwards secondary events to the desktop host.
            tree.getChild(0).setSecondaryListener((EventSink)host);
            // In the extra slot both the pair at texts[3][2..3] and the pair at [4..5] are renamed
            // with pair [0..1]. Otherwise an empty active slot makes indexABC 2 and indexPC 4 (and
            // the reverse when not empty): the PC pair is renamed with the ABC pair's texts, then
            // the ABC pair with pair [0..1].
            if (host.isInExtraSlot())
            {
                tree.renameItem(texts[3][2], texts[3][3], texts[3][0], texts[3][1], false);
                tree.renameItem(texts[3][4], texts[3][5], texts[3][0], texts[3][1], false);            
            }
            else
            {
                int indexABC = host.isActiveSlotEmpty() ? 2 : 4;
                int indexPC = indexABC == 2 ? 4 : 2;
                tree.renameItem(texts[3][indexPC], texts[3][indexPC+1], texts[3][indexABC], texts[3][indexABC+1], false);
                tree.renameItem(texts[3][indexABC], texts[3][indexABC+1], texts[3][0], texts[3][1], true);
            }
            // The tree's children are appended to the given menu, followed by an optional extra
            // entry and a final separator.
            tree2.appendChildren(tree);
            if (Config.showExtraItem)
            {
                tree2.appendItem();
                tree2.addItem(RequestNames.spareSuffixes[44], AppConstants.settingKeys[56]);
            }
            tree2.appendItem();
            // Flag slots from the current item count to the array's end are reset to 0 so no flags
            // carry over from earlier, longer contents.
            int[] f = tree2.itemFlags;
            if (f != null)
                for(int i = tree2.getSize(); i < f.length; i++)
                        f[i] = 0;
        }
    }

    public ListMenu getTree()
    {
        // texts[0] is read as (key, label) pairs. A key starting with "$" becomes a submenu filled
        // from the next section array, texts[4], texts[5] and so on in order. Inside a section, a
        // "$" key pulls in the next rowNames group (the ofs counter runs across all sections),
        // whose rows of four give label [j+3] and key [j+2], with a separator when the submenu
        // already has items. For example texts[0] = {"$a","A","b","B"} yields submenu A built from
        // texts[4], then item B.
        if (tree == null)
        {
            String[][] texts = ListTables.optionTexts;
            Desktop host = (Desktop)Config.rootScreen;
            tree = new ListMenu(host);
            int sectionIndex = 4;
            int ofs = 0;
            for(int i = 0; i < texts[0].length; i += 2)
            {
                if (texts[0][i] != null && texts[0][i].startsWith("$"))
                {
                    ListMenu tree2 = new ListMenu(host);
                    String[] section = texts[sectionIndex++];
                    for(int idx = 0; idx < section.length; idx += 2)
                    {
                        if (section[idx] != null && section[idx].startsWith("$"))
                        {
                            String[][] items = ListTables.rowNames;
                            String[] subSection = items[ofs++];
                            if (tree2.getSize() > 0)
                                tree2.appendItem();
                            for(int j = 0; j < subSection.length; j += 4)
                                tree2.addItem(subSection[j+3], subSection[j+2]);
                        }
                        else
                            tree2.addItem(section[idx+1], section[idx]);
                    }
                    tree.addChild(tree2, texts[0][i+1], texts[0][i]);
                }
                else
                    tree.addItem(texts[0][i+1], texts[0][i]);
            }
        }
        return tree;
    }

    @Override
    public void addWithOptions(ListMenu menu, HitSpot event, Component list, EventSink host, String[] extraArgs, boolean join, boolean fromMenuAction, Component activeArea, Component parent, String[] rowArgs, GlyphRun record, int provider)
    {
        Component listBase;
        // The menu is emptied and bound to the event id and host before anything is added.
        menu.clearChildren(true);
        menu.setListener(event.id, host);
        GlyphRun triggerRecord = null;
        if (event.tag instanceof GlyphRun)
            triggerRecord = (GlyphRun)event.tag;
        // The hovered widget is captured on entry and used below only when nothing else matched.
        Component focusCandidate = Component.hoverWidget;
        if (rowArgs != null && rowArgs.length > 1)
        {
            // rowArgs is read in rows of four with key at [j+2] and label at [j+3]; the first row
            // shows the record name after its label when its key ends in "det" or "tec".
            for(int j = 0; j < rowArgs.length; j += 4)
            {
                if (j == 0 && record != null &&
                    (rowArgs[j+2].endsWith("det") || 
                     rowArgs[j+2].endsWith("tec") ||
                     rowArgs[j+2].endsWith("^det") || 
                     rowArgs[j+2].endsWith("^tec")))
                {
                    menu.addItem(rowArgs[3] + "  " + record.name,rowArgs[j+2]);
                }
                else
                {
                    menu.addItem(rowArgs[j+3],rowArgs[j+2]);
                }
            }
            menu.appendItem();
            menu.getSize();
        }
        // A BaseProvider list is replaced by its base, falling back to the list itself when there
        // is no base.
        if (!(list instanceof BaseProvider) || (listBase = ((BaseProvider)list).getBase()) == null)
            listBase = list;
        if (listBase instanceof ListPainterBase)
        {
            ListPainterBase listComp = (ListPainterBase) listBase;
            listComp.editedItem = event;
            menu.setSecondaryListener((EventSink)listComp);
            // Ids below 1024 (event.id >> 10 is 0 or negative) add column items for column id %
            // 1024, for example id 5 gives column 5; larger ids need a trigger record to build the
            // record menu.
            if ((event.id >> 10) <= 0)
            {
                Config.addColumnItems(menu, listComp.model, listComp, event.id % 1024);
            }
            else if (triggerRecord != null)
            {
                // The tag is resolved to its existing record; tradable is 0 with no record, 2 for
                // a non-instrument, and the instrument's own value otherwise.
                GlyphRun target = Config.engine.findExisting(triggerRecord.effective());
                int tradable = target == null ? 0 :
                    !(target instanceof Instrument) ? 2 : ((Instrument)target).isTradable();
                boolean atop = true;
                boolean found = false;
                // First pass over extraArgs (key, label) pairs: only buy/sell keys are added, at
                // the top. Finding any clears atop, which drops the separator that would otherwise
                // follow the first row item below; a trailing unpaired element is ignored.
                if (extraArgs != null && extraArgs.length > 0)
                {
                    for(int j = 0; j*2 + 1 < extraArgs.length; j++)
                    {
                        if (AppConstants.isBuySellKey(extraArgs[j*2]))
                        {
                            menu.addItem(extraArgs[j*2+1], extraArgs[j*2]);
                            found = true;
                            atop = false;
                        }
                    }
                    if (found)
                        menu.appendItem();
                }
                // Row items are added only when one of bits 5 to 11 of provider is set, and only
                // listed when join is true.
                if ((provider & 0xFE0) != 0)
                {                    
                    String[] args = Config.filterItems(ListTables.rowNames[1], null, target, tradable);
                    if (join)
                    {
                        for(int j = 0; j < args.length; j += 4)
                        {
                            if (j == 0 && target != null)
                            {
                                menu.addItem(args[3] + "  " + target.name,args[j+2]);
                            }
                            else
                            {
                                menu.addItem(args[j+3],args[j+2]);
                            }
                            if (j == 0 && atop)
                                menu.appendItem();
                        }
                    }
                    // The rowNames[16] entry is added when enabled for the target's type; a
                    // leading "^" on its key is kept only for host type ids 2, 3, 4, 5 and 7.
                    if (target != null && ListTables.rowNames.length > 16 && Config.isEnabled(10, target.typeIndex))
                    {
                        menu.appendItem();
                        int type = -1;
                        if (host instanceof Component)
                            type = VC.getTypeId((Component)host);
                        String key = ListTables.rowNames[16][2];
                        if (key.startsWith("^") && type != 2 && type != 3 && type != 4 && type != 5 && type != 7)
                            key = key.substring(1);
                        menu.addItem(ListTables.rowNames[16][3],key);
                    }
                }
                // Second pass: the remaining non-buy/sell pairs, preceded by one separator.
                if (extraArgs != null && extraArgs.length > 0)
                {
                    found = false;
                    for(int j = 0; j*2 + 1 < extraArgs.length; j++)
                    {
                        if (!AppConstants.isBuySellKey(extraArgs[j*2]))
                        {
                            if (!found)
                                menu.appendItem();
                            menu.addItem(extraArgs[j*2+1], extraArgs[j*2]);
                            found = true;
                        }
                    }
                }
                // For a non-fixed list over a ShiftIndicator, color items are added with the
                // tagged record's current color (-1 when none), plus one more entry only when a
                // color is set.
                if (!listComp.isFixed() && listComp.model instanceof ShiftIndicator)
                {
                    Object obj = event.tag;
                    int gap = obj instanceof GlyphRun ? Config.protocol.getSlot((GlyphRun)obj) : -1;
                    Config.addColumnItems(menu, Colors.menuItems[6][0], listComp,gap);
                    if (gap != -1)
                        Config.addMenuEntry(menu, Colors.menuItems[6][2], null, false);
                }                    
            }
        }
        else if (listBase instanceof BarSeriesView)
        {
            // The bar view gets the same filtered rows, but the separator after the first row is
            // always added, and all extra pairs follow a separator when the menu already has
            // items.
            if (triggerRecord != null)
            {
                String[] args;
                GlyphRun target = Config.engine.findExisting(triggerRecord.effective());
                int tradable = target == null ? 0 :
                !(target instanceof Instrument) ? 2 : ((Instrument)target).isTradable();
                args = Config.filterItems(ListTables.rowNames[1], null, target, tradable);
                if (join)
                {
                    for(int j = 0; j < args.length; j += 4)
                    {
                        if (j == 0 && target != null)
                        {
                            menu.addItem(args[3] + "  " + target.name,args[j+2]);
                        }
                        else
                        {
                            menu.addItem(args[j+3],args[j+2]);
                        }
                        if (j == 0)
                            menu.appendItem();
                    }
                }
                if (extraArgs != null && extraArgs.length > 0)
                {
                    boolean hasem = menu.getSize() > 0;
                    if (hasem)
                        menu.appendItem();
                    for(int j = 0; j*2 + 1 < extraArgs.length; j++)
                        menu.addItem(extraArgs[j*2+1], extraArgs[j*2]);
                }
            }
        }
        else
        if (listBase instanceof ChartView || listBase instanceof ChartView2 || listBase instanceof RecordList)
        {
            // Charts and record lists filter on the trigger record itself without looking up an
            // existing copy; the header comes from the chart's formatting, or from the record's
            // alias for the other views.
            String[] args;
            int tradable = triggerRecord == null ? 0 :
                !(triggerRecord instanceof Instrument) ? 2 : ((Instrument)triggerRecord).isTradable();
            args = Config.filterItems(ListTables.rowNames[1], null, triggerRecord, tradable);
            menu.setSecondaryListener((EventSink)listBase);
            if (listBase instanceof ChartView)
            {
                ChartView graph = (ChartView)listBase;
                menu.setHeader(graph.formatItem(event, 0), graph.formatItem(event, 1), graph.colorOf(event));
            }
            else
            if (triggerRecord != null && triggerRecord.alias != null)
                menu.setHeader(triggerRecord.alias,null, -1);
            for(int j = 0; j < args.length; j += 4)
            {
                menu.addItem(args[j+3],args[j+2]);
                if (j == 0)
                    menu.appendItem();
            }
            if (extraArgs != null && extraArgs.length > 0)
            {
                boolean hasem = menu.getSize() > 0;
                if (hasem)
                    menu.appendItem();
                for(int j = 0; j*2 + 1 < extraArgs.length; j++)
                    menu.addItem(extraArgs[j*2+1], extraArgs[j*2]);
            }
        }
        else
        if (Component.focusedComponent == null && focusCandidate != null && focusCandidate.hovered)
        {
            for (int index = 0; index < RequestNames.nameGroups[0].length; index++)
            {
                menu.addItem(RequestNames.nameGroups[1][index],RequestNames.nameGroups[0][index]);
            }
        }
        else
        if (listBase instanceof LoginPanel)
        {
            // Lists the name groups and marks the position of the selected key, or -1 when no key
            // matches.
            int pos = -1;
            String active = Config.selectedKey;
            for (int index = 0; index < RequestNames.nameGroups[0].length; index++)
            {
                menu.addItem(RequestNames.nameGroups[1][index],RequestNames.nameGroups[0][index]);
                if (active != null && active.equals(RequestNames.nameGroups[0][index]))
                    pos = index;
            }
            menu.setWidgetType(pos);
            menu.tagWidget = listBase;
        }
        // Menus opened from a menu action on an EmptyFrame or ViewHost also get the first child of
        // the options tree.
        if (fromMenuAction)
        {
            if (tree == null)
                getTree();
            if (host instanceof EmptyFrame || host instanceof ViewHost)
            {
                menu.appendChildren(tree.getChild(0));
            }
        }
    }

    @Override
    public void addRange(ListMenu target, Component owner, int offset, int length)
    {
        // Only a non-empty menu is configured and placed at the given offset and length through
        // the owner's root host.
        if (target.getSize() > 0)
        {
            target.setSecondaryListener((EventSink)owner);
            target.scrollX = 101;
            target.widgetType = 0;
            owner.findRootHost().placeChild(target, null, offset, length);
        }
    }

    @Override
    public void addBatch(ListMenu target, BasePanel provider, int[] positions, int[] cursors, boolean[] checked, int xOffset, int yOffset, String[] keys, String[] ids, String[] oldtext, int compId, int minColumnSize, boolean rightAligned, int[] keyCodes)
    {
        target.clearChildren(true);
        target.itemIcons = keyCodes;
        // anchor ends up as the number of leading non-null keys, for example 2 for {"a","b",null}.
        int anchor = keys == null ? 0 : keys.length;
        for(int i = 0; i < anchor; i++)
        {
            if (keys[i] == null)
            {
                anchor = i;
                break;
            }
        }
        String[] labels;
        String[] realKeys;
        // With oldtext, labels and keys each combine the key list with oldtext: labels use ids (or
        // keys when ids is null) with oldtext's label column, keys use keys with its key column.
        if (oldtext != null)
        {
            labels = mergeArrays(ids == null ? keys : ids, oldtext, true, rightAligned);
            realKeys = mergeArrays(keys, oldtext, false, rightAligned);
        }
        else
        {
            labels = ids;
            realKeys = keys;
        }
        int filling = 0;
        // In right-aligned mode filling is the realKeys length (cut at any null within the first
        // anchor entries) minus anchor. For keys {"a","b"} with 8 oldtext entries, realKeys has 2
        // groups, a separator and 2 keys, so filling = 5 - 2 = 3.
        if (rightAligned && realKeys != null)
        {
            filling = realKeys.length;
            for(int i = 0; i < anchor; i++)
            {
                if (realKeys[i] == null)
                {
                    filling = i;
                    break;
                }
            }
            filling -= anchor;
        }
        target.setItemData(realKeys, labels, positions, cursors, checked, null, true);
        target.baseIndex = filling;
        if (compId >= 0)
            target.setWidgetType(compId);
        // Panels parented directly to the root screen also receive the options tree before
        // placement.
        if (provider != null && provider.parentWidget == Config.rootScreen)
            addItem(target);
        addRange(target,provider, xOffset, yOffset);
    }

    // Prepends the non-null head of prefix (plus a separator) to the labels or keys taken from items,
    // which is read in groups of four (xkeys) or in pairs.
    String[] mergeArrays(String[] prefix, String[] items, boolean firsts, boolean xkeys)
    {
        if (items != null)
        {
            // An empty prefix, or one whose first entry is null, counts as no prefix.
            if (prefix != null && (prefix.length == 0 || prefix[0] == null))
                prefix = null;
            int al = items.length;
            // bl counts the prefix entries before the first null.
            int bl = 0;
            if (prefix != null)
            {
                int af = prefix.length;
                for(int i = 0; i < af; i++)
                {
                    if (prefix[i] == null)
                        break;
                    bl++;
                }
            }
            // items is cut at the first null found at a multiple of four, in both modes.
            for(int i = 0; i < al; i += 4)
            {
                if (items[i] == null)
                {
                    al = i;
                    break;
                }
            }
            // al2 is the number of groups: 8 entries give 2 groups of four in xkeys mode or 4
            // pairs otherwise.
            int al2 = al >> (xkeys ? 2 : 1);
            // The extra slot holds the separator and exists only when there is a prefix.
            String[] result = new String[(bl == 0?0:1) + bl + al2];
            // Pair mode: prefix first, then the separator, then entry 0 (firsts) or entry 1 of
            // each pair.
            if (!xkeys)
            {
                int ri = 0;
                if (prefix != null)
                {
                    System.arraycopy(prefix,0,result, ri,bl);
                    ri+=bl;
                    result[ri++] = AppConstants.separator;
                }
                for(int bi = 0; bi < al; bi += 2)
                {
                    result[ri++] = items[bi+(firsts?0:1)];
                }
            }
            else
            {
                // Group mode puts the items first at 0..al2-1, then the separator at al2, then the
                // prefix; each group gives entry 2 (firsts) or 3. Prefix {"k1"} with 8 items and
                // firsts yields {items[2], items[6], separator, "k1"}.
                int ri = 0;
                if (prefix != null)
                {
                    result[al2] = AppConstants.separator;
                    System.arraycopy(prefix,0,result, 1+al2,bl);
                }
                for(int bi = 0; bi < al; bi += 4)
                {
                    result[ri++] = items[bi+(firsts?2:3)];
                }
            }
            return result;
        }
        else
            return prefix;
    }

}
