/*
 * Keeps one pivot-cache field: the distinct values found in it (items), one entry per source
 * record (cellItems), and type flags worked out from those values. Values arrive through the
 * add*Item methods, which find duplicates through per-type lookups (doubleItems, stringItems,
 * longItems, intItems, boolItems, blankItem). The first recorded value of an empty field, when it
 * is a number, starts a DoubleCache, which holds numbers until flushRebuild moves them into items
 * and records. refresh recomputes the flags from whichever store is active, and attachGroup plus
 * the group accessors bind the field to an ItemGroup. resetCaches drops the lookups, rebuildIndex
 * restores them, and listeners get added and removed events through FieldListeners.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellValue;
import com.selnotia.util.DoubleArrayList;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.DateUtil;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.EventMulticaster;
import com.selnotia.util.Indexable;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.ListenerList;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.Strings;
import com.selnotia.util.TextCollator;
import com.selnotia.util.TypedArrayList;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

/**
 * A pivot source field together with the distinct items found in it.
 */
public class PivotField2 extends IndexedObject implements PivotSource, Indexable, Filterable
{
    /**
     * The one blank item shared by every blank record; null until a blank is added, after
     * resetCaches, or until rebuildIndex finds one in items.
     */
    private Value blankItem;
    /**
     * Slot 0 holds the item for true and slot 1 the item for false, as addBooleanItem, cloneItem,
     * rebuildIndex and findItem all pick the slot.
     */
    private Value boolItems[];
    /**
     * Maps the key from DateTimeValue.pack of the six date parts to its DateTimeValue item, so
     * equal date-times share one item.
     */
    private Map longItems;
    /**
     * Maps a boxed Double to its DoubleItem; null until the first number reaches items or
     * rebuildIndex finds one.
     */
    private Map doubleItems;
    /**
     * Maps an Integer key, normalized when addIntItem is asked to, to its IntItem; addIntItem
     * creates it directly rather than through rebuildIndex.
     */
    private Map intItems;
    /**
     * A StringItem.StringIndex built over the sheet formatter, so text keys are matched through
     * that collator rather than by plain equals.
     */
    private Map stringItems;

    /* Initial index capacities, remembered from the index sizes when the indexes are dropped */
    private int longCapacity;
    private int doubleCapacity;
    private int stringCapacity;

    /**
     * True only while flushRebuild drains the cache. The add methods test it so that items pushed
     * by the flush go straight into items and cellItems, instead of back into the cache or into a
     * second, nested flush.
     */
    private boolean rebuilding;
    /**
     * A record count given by setPendingCountValue before any item exists; addNumberItem hands it
     * to a new DoubleCache and resets it to 0.
     */
    private int pendingCount;
    private boolean limited;
    private boolean grouped;
    private boolean indexed;
    private boolean wide;
    /**
     * The distinct items in the order they were added; prepare numbers them by this position,
     * which is the index records refer to.
     */
    private Value.ValueList items;
    private PivotField2.FieldListeners listeners;
    private CharBuffer name;

    private boolean total;
    private boolean show;
    private boolean subtotal;
    private boolean defaultFlag;
    private boolean auto;
    private boolean numeric;
    private boolean text;
    private boolean range;
    private boolean repeat;
    private boolean sort;
    private boolean filter;
    private boolean containsDate;
    private boolean cumulative;
    private boolean blank;
    private int depth;
    private ItemGroup group;
    private PivotOrderBase owner;
    /**
     * A view of the items sorted by ItemOrder; null until refreshOrder or appendItem builds it.
     */
    private ArrayList<Value> sortedItems;
    /**
     * Holds the records while they are numbers only. While it is non-null it stands in for items
     * and cellItems, and flushRebuild sets it to null once a flush reports completion.
     */
    private FieldHolder cache;
    private SheetModel sheet;
    /**
     * One entry per record in record order: the shared item for values added with cached set, or
     * the value itself for addValue.
     */
    private Value.ValueList cellItems;
    private NumFormat format;
    /**
     * Built once per field and reused on every fire, so firing allocates nothing.
     */
    private PivotField2.FieldEvent addedEvent;
    private PivotField2.FieldEvent removedEvent;
    private boolean containsNonDate;
    private boolean containsMixedTypes;
    private boolean containsSemiMixedTypes;
    private boolean containsString;
    private boolean containsNumber;
    private boolean containsInteger;
    private boolean containsBlank;

    /**
     * A number list that grows by its own size, kept between 100 and 25000.
     */
    public static class FieldItems extends DoubleArrayList
    {
        @Override
        public int getGrowth()
        {
            // A list of 40 grows by 100, one of 5000 by 5000, and one of 60000 by only 25000.
            return Math.min(25000, Math.max(100, size()));
        }

        @Override
        public final Mutable newInstance(CopyContext copyInfo)
        {
            return new PivotField2.FieldItems();
        }

        @Override
        public final void copy(Const source, CopyContext copyInfo)
        {
            super.copy(source, copyInfo);
        }
    }

    /**
     * A typed list that keeps a PivotField2[] view of its backing array, so itemAt reads fields
     * without a cast.
     */
    public static class FieldList extends TypedArrayList
    {
        private PivotField2[] fields;

        @Override
        protected Mutable createInstance(CopyContext copyInfo)
        {
            return new PivotField2.FieldList();
        }

        @Override
        protected void setArray(Object[] array)
        {
            super.setArray(array);
            // setArray runs whenever the backing array is replaced, so fields always points at the
            // current array.
            this.fields = (PivotField2[]) (PivotField2[]) array;
        }

        protected PivotField2 itemAt(int index)
        {
            return this.fields[index];
        }

        /**
         * Returns the index of the first field after start whose name compares equal to name
         * through that field's sheet calc context, or -1 if there is none. Passing -1 as start
         * searches from index 0.
         */
        protected int findNext(CharBuffer name, int start)
        {
            for (int index = start + 1; index < this.size(); ++index)
            {
                PivotField2 field = this.itemAt(index);
                if (field.getName().compareWith(field.getSheet().getCalcContext(), name, true) == 0)
                {
                    return index;
                }
            }

            return -1;
        }

        public FieldList()
        {
            super(PivotField2.class);
        }
    }

    /**
     * The base dispatch does nothing; the added and removed events each override it to call one
     * listener method.
     */
    public static class FieldEvent extends EventObject
    {
        protected void dispatch(PivotField2.FieldListener listener) throws IllegalStateException
        {
        }

        FieldEvent(PivotField2 field)
        {
            super(field);
        }
    }

    /**
     * Routes each fired event back to its own FieldEvent.dispatch, so one multicaster serves both
     * event kinds.
     */
    public static class FieldListeners extends EventMulticaster
    {
        @Override
        protected void dispatchEvent(EventListener listener, EventObject event) throws IllegalStateException
        {
            ((PivotField2.FieldEvent) event).dispatch((PivotField2.FieldListener) listener);
        }

        public FieldListeners()
        {
            super(PivotField2.FieldListener.class);
        }
    }

    /**
     * startValue and endValue are set through the value, date and min/max setters, each of which
     * also sets datesSet.
     */
    private double startValue = 0.0D;
    private double endValue = 0.0D;
    private boolean datesSet = false;
    /**
     * Any positive order makes isIndexed and needsOpt report true whatever their own flags hold.
     */
    private int order;

    /**
     * Copy constructor. It builds fresh lists, listeners and events and resolves the sheet through
     * the copy context. copyFrom fills in the settings, items, records, group and cache
     * afterwards.
     */
    protected PivotField2(PivotField2 source, CopyContext copyInfo)
    {
        super(source, copyInfo);
        this.boolItems = new Value[2];
        this.items = new Value.ValueList();
        this.listeners = new PivotField2.FieldListeners();
        // The record list marks itself as a cache list through isCacheList.
        this.cellItems = new Value.ValueList()
        {
            @Override
            public boolean isCacheList()
            {
                return true;
            }
        };
        this.addedEvent = new PivotField2.FieldEvent(source)
        {
            @Override
            protected void dispatch(PivotField2.FieldListener listener) throws IllegalStateException
            {
                listener.onAdded();
            }
        };
        this.removedEvent = new PivotField2.FieldEvent(source)
        {
            @Override
            protected void dispatch(PivotField2.FieldListener listener) throws IllegalStateException
            {
                listener.onRemoved();
            }
        };
        this.sheet = (SheetModel) CopyHelper.resolve(source.sheet, copyInfo);
    }

    /**
     * Starts an unnamed field with no lookups and no cache. filter, repeat and
     * containsSemiMixedTypes start true, and each lookup's first capacity is 1024.
     */
    protected PivotField2(SheetModel sheet)
    {
        this.boolItems = new Value[2];
        this.items = new Value.ValueList();
        this.listeners = new PivotField2.FieldListeners();
        this.cellItems = new Value.ValueList()
        {
            @Override
            public boolean isCacheList()
            {
                return true;
            }
        };
        this.addedEvent = new PivotField2.FieldEvent(this)
        {
            @Override
            protected void dispatch(PivotField2.FieldListener listener) throws IllegalStateException
            {
                listener.onAdded();
            }
        };
        this.removedEvent = new PivotField2.FieldEvent(this)
        {
            @Override
            protected void dispatch(PivotField2.FieldListener listener) throws IllegalStateException
            {
                listener.onRemoved();
            }
        };
        this.sheet = sheet;
        this.name = null;
        this.containsSemiMixedTypes = true;
        this.filter = true;
        this.repeat = true;
        this.blankItem = null;
        this.longItems = null;
        this.doubleItems = null;
        this.intItems = null;
        this.stringItems = null;
        this.longCapacity = 1024;
        this.doubleCapacity = 1024;
        this.stringCapacity = 1024;
        this.cache = null;
    }

    protected PivotField2(SheetModel sheet, CharBuffer name)
    {
        this(sheet);
        this.name = name;
    }

    @Override
    public Mutable createInstance(CopyContext copyInfo)
    {
        return new PivotField2(this, copyInfo);
    }

    /**
     * Copies the settings and flags, and deep-clones the group, cache and format through copyInfo.
     * The name is copied into a new CharBuffer. The lookups are not copied: number, date and text
     * adds rebuild them through rebuildIndex when they find their map null.
     */
    @Override
    public void copyFrom(Const source, CopyContext copyInfo)
    {
        PivotField2 other = (PivotField2) source;
        this.items.copy(other.items, copyInfo);
        this.listeners.copyListeners(other.listeners, copyInfo);
        this.name = other.name != null ? new CharBuffer(other.name) : null;
        this.total = other.total;
        this.show = other.show;
        this.subtotal = other.subtotal;
        this.defaultFlag = other.defaultFlag;
        this.auto = other.auto;
        this.numeric = other.numeric;
        this.text = other.text;
        this.range = other.range;
        this.repeat = other.repeat;
        this.sort = other.sort;
        this.filter = other.filter;
        this.containsDate = other.containsDate;
        this.containsNonDate = other.containsNonDate;
        this.containsMixedTypes = other.containsMixedTypes;
        this.containsSemiMixedTypes = other.containsSemiMixedTypes;
        this.containsString = other.containsString;
        this.containsNumber = other.containsNumber;
        this.containsInteger = other.containsInteger;
        this.containsBlank = other.containsBlank;
        this.startValue = other.startValue;
        this.endValue = other.endValue;
        this.datesSet = other.datesSet;
        this.order = other.order;
        this.needsOpt = other.needsOpt;
        this.cumulative = other.cumulative;
        this.blank = other.blank;
        this.depth = other.depth;
        this.group = other.group != null ? (ItemGroup) other.group.clone(copyInfo) : null;
        this.cache = other.cache != null ? (FieldHolder) other.cache.clone(copyInfo) : null;
        super.copyFrom(source, copyInfo);
        this.cellItems.copyItems(other.cellItems, copyInfo);
        this.format = other.format != null ? (NumFormat) other.format.clone(copyInfo) : null;
    }

    /**
     * Returns 0 when the names match by content (two null names count as equal), the listed
     * settings and depth match, items are equal under copyInfo and both caches are null or equal;
     * otherwise it returns 1. The contains* flags other than containsDate, the records, the group
     * and the format do not take part.
     */
    @Override
    public int compare(Const source, CopyContext copyInfo)
    {
        PivotField2 other = (PivotField2) source;
        return (this.name == null && other.name == null || this.name != null && other.name != null && this.name.contentEquals(other.name))
                && this.total == other.total && this.show == other.show
                && this.subtotal == other.subtotal && this.defaultFlag == other.defaultFlag && this.auto == other.auto
                && this.numeric == other.numeric && this.text == other.text && this.range == other.range
                && this.repeat == other.repeat && this.sort == other.sort && this.filter == other.filter && this.containsDate == other.containsDate
                && this.cumulative == other.cumulative && this.blank == other.blank && this.depth == other.depth
                && this.items.equals(other.items, copyInfo)
                && (this.cache != null ? other.cache != null && this.cache.equals(other.cache) : other.cache == null) ? 0 : 1;
    }

    protected boolean isTotal()
    {
        return this.total;
    }

    protected boolean isSubtotal()
    {
        return this.subtotal;
    }

    protected boolean isDefault()
    {
        return this.defaultFlag;
    }

    protected boolean isAuto()
    {
        return this.auto;
    }

    protected boolean isNumeric()
    {
        return this.numeric;
    }

    protected boolean isText()
    {
        return this.text;
    }

    protected boolean isRange()
    {
        return this.range;
    }

    protected boolean isRepeat()
    {
        return this.repeat;
    }

    protected boolean isSort()
    {
        return this.sort;
    }

    protected boolean isFilter()
    {
        return this.filter;
    }

    /** a cache field stands in every table over its cache: a condition naming it applies in each of them */
    public boolean matchesFilter()
    {
        return true;
    }

    protected boolean containsDate()
    {
        return this.containsDate;
    }

    protected boolean isCumulative()
    {
        return this.cumulative;
    }

    protected boolean isBlank()
    {
        return this.blank;
    }

    protected int getDepth()
    {
        return this.depth;
    }

    /**
     * hasSpecial needs any one of numeric, range or containsDate. isPlain needs numeric with neither of
     * the others.
     */
    protected boolean hasSpecial()
    {
        return this.numeric || this.range || this.containsDate;
    }

    protected boolean isPlain()
    {
        return this.isNumeric() && !this.isRange() && !this.containsDate();
    }

    /**
     * True when indexed was set or order is positive.
     */
    public boolean isIndexed()
    {
        return this.indexed || this.order > 0;
    }

    /** sets whether the records are written as indexes of the items */
    void setIndexed(boolean indexed)
    {
        this.indexed = indexed;
    }

    /** sets whether the records are written as values rather than as indexes of the items */
    void setInline(boolean inline)
    {
        this.indexed = !inline;
    }

    /** whether the records may be written as values: the field keeps no items to index them by */
    boolean canEmbed()
    {
        return !this.isIndexed() && this.getItemCount() == 0;
    }

    /** whether the field is grouped, so that its records are written as indexes of its items */
    boolean isLinked()
    {
        return this.hasGroup();
    }

    /** whether an item index takes two bytes in the xls cache */
    boolean isWide()
    {
        return this.wide;
    }

    void setWide(boolean wide)
    {
        this.wide = wide;
    }

    /** whether the field is a calculated one, with a formula instead of records */
    boolean isCalculated()
    {
        return this instanceof FormulaField;
    }

    /** the grouping of the field's records, or null */
    ItemGroup getRecord()
    {
        return this.group;
    }

    SheetModel getModel()
    {
        return this.sheet;
    }

    /**
     * Takes the records held apart into the items and numbers the items by their position, the
     * index the records of the xls cache refer to them by.
     */
    void prepare()
    {
        // Flushing first moves any cached numbers into items, so every item gets a number; the
        // reset also drops the lookups.
        this.flushRebuild(true, true);
        for (int i = 0; i < this.items.size(); i++)
        {
            this.items.itemAt(i).setLegacyNewIndex(i);
        }
    }

    Value getItem(int index)
    {
        return this.getItemAt(index);
    }

    /** the value of record <code>record</code> */
    Value getCell(int record)
    {
        // getCachedItem returns null for a record outside 0 up to the sheet revision.
        return this.getCachedItem(record);
    }

    int getSourceItemCount()
    {
        return this.getItemCount();
    }

    /** whether the field has records of its own */
    boolean hasFlag0004()
    {
        return !this.isBlank();
    }

    /** whether the field is grouped further into a parent field */
    boolean hasFlag0008()
    {
        // hasGroup is tested first because hasOuterGroup reads the group without checking for
        // null.
        return this.hasGroup() && this.hasOuterGroup();
    }

    /** whether the field is grouped by ranges of numbers or dates */
    boolean hasFlag0010()
    {
        return this.hasGroup() && this.group.hasItemFlags();
    }

    /** whether the field contains numbers */
    boolean hasFlag0020()
    {
        return this.containsNumber();
    }

    /** whether the field contains texts */
    boolean hasFlag0040()
    {
        return this.containsString();
    }

    /** whether the field has a smallest and a largest value */
    boolean hasFlag0080()
    {
        return this.containsNumber() || this.isDateField();
    }

    /** whether the field holds values of one type only */
    boolean lacksFlag0100()
    {
        return !this.containsMixedTypes();
    }

    /** whether the field holds nothing but dates */
    boolean lacksFlag0400()
    {
        return !this.containsNonDate();
    }

    /** whether the field contains dates */
    boolean hasFlag0800()
    {
        return this.isDateField();
    }

    /** whether the field contains blanks */
    boolean hasFlag1000()
    {
        return this.containsBlank();
    }

    boolean isGrouped()
    {
        return this.grouped;
    }

    protected void setTotal(boolean value)
    {
        this.total = value;
    }

    protected void setShow(boolean value)
    {
        this.show = value;
    }

    protected void setSubtotal(boolean value)
    {
        this.subtotal = value;
    }

    protected void setDefault(boolean value)
    {
        this.defaultFlag = value;
    }

    protected void setAuto(boolean value)
    {
        this.auto = value;
    }

    protected void setNumeric(boolean value)
    {
        this.numeric = value;
    }

    protected void setText(boolean value)
    {
        this.text = value;
    }

    protected void setRange(boolean value)
    {
        this.range = value;
    }

    protected void setRepeat(boolean value)
    {
        this.repeat = value;
    }

    protected void setSort(boolean value)
    {
        this.sort = value;
    }

    protected void setFilter(boolean value)
    {
        this.filter = value;
    }

    protected void setContainsDate(boolean value)
    {
        this.containsDate = value;
    }

    protected void setCumulative(boolean value)
    {
        this.cumulative = value;
    }

    protected void setBlank(boolean value)
    {
        this.blank = value;
    }

    protected void incrementDepth()
    {
        ++this.depth;
    }

    protected boolean isLimited()
    {
        return this.limited;
    }

    protected void setLimited(boolean value)
    {
        this.limited = value;
    }

    void setGrouped(boolean value)
    {
        this.grouped = value;
    }

    protected final SheetModel getSheet()
    {
        return this.sheet;
    }

    protected NumFormat getFormat()
    {
        return this.format;
    }

    protected void setFormat(NumFormat value)
    {
        this.format = value;
    }

    protected boolean isLegacyLimited()
    {
        // True when this field's position is below the sheet limit. With a limit of 3, index 2 is
        // limited and index 3 is not, and attachGroup and the base-field accessors branch on this.
        return this.getLegacyNewIndex() < this.sheet.getLimit();
    }

    protected final TextCollator getCellBook()
    {
        return this.getSheet().getFormatter();
    }

    protected void setCapacity(int capacity)
    {
        this.items.setCapacity(capacity);
    }

    protected void setName(CharBuffer value)
    {
        this.name = value;
    }

    /**
     * Only a CellBase group is changed; any other group or no group makes this call do nothing.
     * The same holds for the other bound setters below, each for its own group type.
     */
    protected void setNumericValue(double value)
    {
        if (this.group instanceof CellBase)
        {
            ((CellBase) this.group).setStart(value);
        }
    }

    protected void setRangeBounds(int year, int month, int day, int hour, int minute, int second)
    {
        if (this.group instanceof DateSeries)
        {
            ((DateSeries) this.group).setFrame(year, month, day, hour, minute, second);
        }
    }

    /**
     * Despite its name, this sets the group's end.
     */
    protected void setNumericLower(double value)
    {
        if (this.group instanceof CellBase)
        {
            ((CellBase) this.group).setEnd(value);
        }
    }

    protected void setRangeLimits(int year, int month, int day, int hour, int minute, int second)
    {
        if (this.group instanceof DateSeries)
        {
            ((DateSeries) this.group).setBounds(year, month, day, hour, minute, second);
        }
    }

    /**
     * The group's base field, or null when the field has no group.
     */
    protected PivotField2 getParent()
    {
        return this.hasGroup() ? this.group.getBaseField() : null;
    }

    /**
     * Despite its name, this sets the group's interval.
     */
    protected void setNumericUpper(double value)
    {
        if (this.group instanceof CellBase)
        {
            ((CellBase) this.group).setInterval(value);
        }
    }

    /**
     * Empties only the item list; clearAll also empties the records and drops the lookups.
     */
    protected final void clearItems()
    {
        this.items.reset();
    }

    protected final ItemGroup getGroup()
    {
        return this.group;
    }

    protected final void setGroup(ItemGroup value)
    {
        this.group = value;
    }

    protected final boolean hasGroup()
    {
        return this.group != null;
    }

    /**
     * An auto field gets a date or numeric group, decided by filter, containsDate and numeric. A non-auto
     * field gets a group only when it is default, or when it is non-blank with an index at or past
     * the sheet limit. A TextGroup also sets default for levels above 0 and turns total on.
     */
    protected void attachGroup(int level, PivotField2 baseField, int type)
    {
        if (this.isAuto())
        {
            // With filter set, an auto field gets a DateGroup when it holds dates and a DateSeries
            // over baseField otherwise. An auto field with neither filter nor numeric gets no
            // group.
            if (this.isFilter())
            {
                if (this.containsDate())
                {
                    this.group = new DateGroup(this, type, this.sheet.getRevision());
                }
                else
                {
                    this.group = new DateSeries(this, baseField, type, this.sheet.getRevision());
                }
            }
            else if (this.isNumeric())
            {
                this.group = new NumericRange(this, type, this.sheet.getRevision());
            }
        }
        else if (this.isDefault() || !this.isBlank() && this.getLegacyNewIndex() >= this.getSheet().getLimit())
        {
            if (this.hasSpecial())
            {
                this.group = new BlankGroup(this);
            }
            else
            {
                this.group = new TextGroup(this, baseField);
                this.setDefault(level > 0);
                this.setTotal(true);
            }
        }

        // initialize receives the level only after a group is in place; a field that got no group
        // skips it.
        if (this.hasGroup())
        {
            this.group.initialize(level);
        }
    }

    /**
     * A recorded blank goes into the cache while one is active; otherwise any cache is flushed and
     * the single blank item is reused or created. cached means the item is also appended as a
     * record.
     */
    protected void addBlankItem(boolean cached)
    {
        if (this.cache != null && cached && !this.rebuilding)
        {
            this.cache.addBlank();
        }
        else
        {
            if (this.cache != null && !this.rebuilding)
            {
                // The flush comes before the blank item is looked up, so the records already in
                // the cache are moved into items ahead of this one.
                this.flushRebuild(true, false);
            }

            Value item = this.blankItem;
            if (item == null)
            {
                item = new BlankItem();
                this.items.add((Object) item);
                this.blankItem = (Value) item;
            }

            ((Value) item).setUsedIndexFlag();
            if (cached)
            {
                this.addToCache((Value) item);
            }
        }
    }

    /**
     * A DoubleCache starts only for the first recorded value of an empty field outside a flush.
     * Later recorded numbers stay in it while it is a DoubleCache. For example, addNumberItem(2.5,
     * true) on an empty field puts 2.5 in the cache and leaves items empty, and a later text add
     * flushes it.
     */
    protected void addNumberItem(double value, boolean cached)
    {
        if (this.cache == null && this.items.size() == 0 && cached && !this.rebuilding)
        {
            this.cache = new DoubleCache();
            this.cache.setPendingCount(this.pendingCount);
            this.pendingCount = 0;
        }

        if (this.cache != null && cached && !this.rebuilding && this.cache instanceof DoubleCache)
        {
            ((DoubleCache) this.cache).add(value);
        }
        else
        {
            // Any non-cached number, or any add during a flush, uses the item path; an active
            // cache is drained first so the records keep their order.
            if (this.cache != null && !this.rebuilding)
            {
                this.flushRebuild(true, false);
            }

            if (this.doubleItems == null)
            {
                // The map may have been dropped by resetCaches while items remain. rebuildIndex
                // refills it from items, and only when no number item exists does the second check
                // create an empty map.
                this.rebuildIndex();
                if (this.doubleItems == null)
                {
                    this.doubleItems = new Hashtable(this.doubleCapacity);
                }
            }

            // Keys are boxed Doubles, so matching follows Double.equals: 0.0 and -0.0 get separate
            // items, while NaN values share one.
            Double key = new Double(value);
            Object item = this.doubleItems.get(key);
            if (item == null)
            {
                item = new DoubleItem(value);
                this.items.add(item);
                this.doubleItems.put(key, item);
            }

            if (cached)
            {
                this.addToCache((Value) item);
            }

            ((Value) item).setUsedIndexFlag();
        }
    }

    /**
     * Dates never go into the cache; any active cache is flushed first so record order holds.
     * Equal six-part date-times share one item through the packed key.
     */
    protected void addDateItem(int year, int month, int day, int hour, int minute, int second, boolean cached)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        if (this.longItems == null)
        {
            this.rebuildIndex();
            if (this.longItems == null)
            {
                this.longItems = new Hashtable(this.longCapacity);
            }
        }

        Object key = DateTimeValue.pack(year, month, day, hour, minute, second);
        Object item = this.longItems.get(key);
        if (item == null)
        {
            item = new DateTimeValue(year, month, day, hour, minute, second);
            this.items.add(item);
            this.longItems.put(key, item);
        }

        if (cached)
        {
            this.addToCache((Value) item);
        }

        ((Value) item).setUsedIndexFlag();
    }

    /**
     * Works on the group's entries, not on items, so the field needs a group. A negative index
     * appends; with replace, the entry at index is kept when it is a StringItem with the same text
     * and replaced otherwise; without replace, the new entry is inserted at index.
     */
    protected Value addStringItemAt(CharBuffer text, int index, boolean replace)
    {
        if (index < 0)
        {
            StringItem item = new StringItem(text);
            this.group.addEntry(item);
            item.setUsedIndexFlag();
            return item;
        }

        if (replace)
        {
            Value current = this.group.getGroupEntry(index);
            if (!(current instanceof StringItem) || current.evaluate(this.getSheet().getCalcContext()).compare(this.getSheet().getCalcContext(), text) != 0)
            {
                current = new StringItem(text);
                this.group.setEntry(current, index);
            }

            // The used flag is set on whatever entry now sits at index, whether it was kept or
            // replaced.
            this.group.getGroupEntry(index).setUsedIndexFlag();
            return current;
        }

        StringItem item = new StringItem(text);
        this.group.insertEntry(item, index);
        item.setUsedIndexFlag();
        return item;
    }

    /**
     * Needs a CellBase group. Unless forceNew is set, an entry equal to the new text is reused and
     * marked used instead of being added again.
     */
    protected Value addStringItem(CharBuffer text, boolean forceNew)
    {
        StringItem item = new StringItem(text);
        if (!forceNew)
        {
            Value existing = ((CellBase) this.group).findEntry(item);
            if (existing != null)
            {
                existing.setUsedIndexFlag();
                return existing;
            }
        }

        this.group.addEntry(item);
        item.setUsedIndexFlag();
        return item;
    }

    /**
     * Text items are matched through the collator-based StringIndex, so two texts the collator
     * treats as equal share one item.
     */
    protected void addNamedItem(CharBuffer text, boolean cached)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        if (this.stringItems == null)
        {
            this.rebuildIndex();
            if (this.stringItems == null)
            {
                this.stringItems = new StringItem.StringIndex(this.getCellBook(), this.stringCapacity);
            }
        }

        Object item = this.stringItems.get(text);
        if (item == null)
        {
            if (text.toString().equalsIgnoreCase("Mailing Admin Law"))
            {
                text.charAt(0);
            }

            item = new StringItem(text);
            this.items.add(item);
            this.stringItems.put(text, item);
        }

        if (cached)
        {
            this.addToCache((Value) item);
        }

        ((Value) item).setUsedIndexFlag();
    }

    /**
     * The int map is created empty here rather than refilled by rebuildIndex. The item keeps the
     * raw value, while the key may be normalized.
     */
    protected void addIntItem(int value, boolean normalize, boolean cached)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        if (this.intItems == null)
        {
            this.intItems = new Hashtable();
        }

        // With normalize set, the value is first cast to short, so 70000 becomes 4464 (70000 −
        // 65536), and that value is normalized to form the key.
        Integer key = new Integer(normalize ? (int) IntItem.normalizeIndex((short) value) : value);
        Object item = this.intItems.get(key);
        if (item == null)
        {
            item = new IntItem(value, normalize);
            this.items.add(item);
            this.intItems.put(key, item);
        }

        if (cached)
        {
            this.addToCache((Value) item);
        }

        ((Value) item).setUsedIndexFlag();
    }

    protected void addBooleanItem(boolean value, boolean cached)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        // Slot 0 is for true and slot 1 for false, matching findItem and rebuildIndex.
        int slot = value ? 0 : 1;
        Value item = this.boolItems[slot];
        if (item == null)
        {
            item = new BoolItem(value);
            this.items.add((Object) item);
            this.boolItems[slot] = (Value) item;
        }

        if (cached)
        {
            this.addToCache((Value) item);
        }

        ((Value) item).setUsedIndexFlag();
    }

    /**
     * Adds a named group item that is not checked for duplicates. A null name becomes the first
     * free name from Group1, Group2 and so on. Only the first memberCount members are used, and a
     * nested GroupItem contributes its own members, one level deep.
     */
    protected Value addGroupItem(CharBuffer groupName, Value.ValueList members, int memberCount)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        if (groupName == null)
        {
            groupName = this.makeUniqueName("Group%1");
        }

        if (this.stringItems == null)
        {
            this.stringItems = new StringItem.StringIndex(this.getCellBook(), this.stringCapacity);
        }

        GroupItem groupItem = new GroupItem(groupName);

        for (int index = 0; index < memberCount; ++index)
        {
            Value member = members.itemAt(index);
            if (member instanceof GroupItem)
            {
                // a nested group contributes its own members
                GroupItem nested = (GroupItem) member;
                int nestedCount = nested.size();

                for (int nestedIndex = 0; nestedIndex < nestedCount; ++nestedIndex)
                {
                    groupItem.add(nested.getItem(nestedIndex));
                }
            }
            else
            {
                groupItem.add(members.itemAt(index));
            }
        }

        this.items.add((Object) groupItem);
        // Registering the group under its name lets findItem and later text adds find it by that
        // name.
        this.stringItems.put(groupName, groupItem);
        groupItem.setUsedIndexFlag();
        return groupItem;
    }

    /**
     * Always appends a new item marked calculated, with no duplicate check, and registers it in
     * the text map under its text.
     */
    private Value createStringItem(CharBuffer text)
    {
        if (this.stringItems == null)
        {
            this.stringItems = new StringItem.StringIndex(this.getCellBook(), this.stringCapacity);
        }

        StringItem item = new StringItem(text);
        item.setCalculated(true);
        this.items.add((Object) item);
        this.stringItems.put(text, item);
        item.setUsedIndexFlag();
        return item;
    }

    /**
     * The copy is made in the book formula context and registered under the original's key in the
     * lookup for its type. Blank and boolean copies take over their single slots, and types
     * outside the listed ones are only appended to items.
     */
    protected Value cloneItem(Value item)
    {
        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        Object key = item.toObject();
        Value copy = (Value) item.clone(this.getSheet().getBook().getFormulaContext());
        this.items.add((Object) copy);
        if (item instanceof DoubleItem)
        {
            if (this.doubleItems == null)
            {
                this.doubleItems = new Hashtable(this.doubleCapacity);
            }

            this.doubleItems.put(key, copy);
        }
        else if (item instanceof StringItem)
        {
            if (this.stringItems == null)
            {
                this.stringItems = new StringItem.StringIndex(this.getCellBook(), this.stringCapacity);
            }

            this.stringItems.put(key, copy);
        }
        else if (item instanceof DateTimeValue)
        {
            if (this.longItems == null)
            {
                this.longItems = new Hashtable(this.longCapacity);
            }

            this.longItems.put(key, copy);
        }
        else if (item instanceof BlankItem)
        {
            this.blankItem = copy;
        }
        else if (item instanceof BoolItem)
        {
            BoolItem boolItem = (BoolItem) copy;
            int slot = boolItem.booleanValue() ? 0 : 1;
            this.boolItems[slot] = boolItem;
        }
        else if (item instanceof IntItem)
        {
            if (this.intItems == null)
            {
                this.intItems = new Hashtable();
            }

            this.intItems.put(key, copy);
        }

        return copy;
    }

    /**
     * Resets every type flag, then recomputes them from items, or from the cache when one is
     * active. For items 1.0 and 2.0 the field ends numeric with text and containsInteger true;
     * adding 2.5 clears both. Strings and unknown types turn on range and containsString and turn
     * off filter.
     */
    public void refresh()
    {
        this.setNumeric(false);
        this.setRange(false);
        this.setContainsDate(false);
        this.setRepeat(true);
        this.setFilter(true);
        this.setText(true);
        this.setContainsNonDate(false);
        this.setContainsMixedTypes(false);
        this.setContainsSemiMixedTypes(false);
        this.setContainsString(false);
        this.setContainsNumber(false);
        this.setContainsInteger(false);
        this.setContainsBlank(false);
        if (this.cache == null)
        {
            boolean hasOther = false;
            int count = this.getItemCount();
            // An empty field counts as blank and semi-mixed.
            if (count == 0)
            {
                this.setContainsBlank(true);
                this.setContainsSemiMixedTypes(true);
            }

            for (int index = 0; index < count; ++index)
            {
                Value item = this.items.itemAt(index);
                if (item instanceof StringItem)
                {
                    this.setFilter(false);
                    this.setRange(true);
                    this.setContainsString(true);
                    this.setContainsSemiMixedTypes(true);
                    this.setContainsNonDate(true);
                }
                else if (item instanceof DoubleItem)
                {
                    this.setContainsNumber(true);
                    this.setFilter(false);
                    this.setRepeat(false);
                    this.setNumeric(true);
                    this.setContainsNonDate(true);
                    double number = item.getNumber();
                    if (number != Math.rint(number))
                    {
                        this.setText(false);
                    }
                }
                else if (item instanceof DateTimeValue)
                {
                    this.setContainsDate(true);
                    this.setRepeat(false);
                }
                else if (item instanceof BlankItem)
                {
                    this.setContainsBlank(true);
                    this.setContainsSemiMixedTypes(true);
                }
                else
                {
                    hasOther = true;
                    this.setFilter(false);
                    this.setRange(true);
                    this.setContainsString(true);
                    this.setContainsSemiMixedTypes(true);
                    this.setContainsNonDate(true);
                }
            }

            // For example, a string with a number is mixed, as is a number with a date, but a
            // blank with a number is not.
            this.setContainsMixedTypes(this.containsString() && (this.containsNumber() || this.containsDate()) || hasOther && (this.containsNumber() || this.containsDate()) || this.containsNumber() && this.containsDate());
            this.setContainsInteger(this.containsNumber() && this.isText() && !this.containsDate());
            // An empty field whose DateSeries has no base field keeps filter true from the reset,
            // so containsDate becomes true.
            if (count == 0 && this.group instanceof DateSeries && this.group.getBaseField() == null)
            {
                this.setContainsDate(this.isFilter());
            }

            // text only holds for numeric fields; elsewhere it is cleared.
            if (!this.isNumeric())
            {
                this.setText(false);
            }

            // Once containsDate is set, it wins over the number-derived flags computed above.
            if (this.containsDate())
            {
                this.setNumeric(false);
                this.setContainsNumber(false);
                this.setContainsInteger(false);
            }
        }
        else
        {
            // The cache path treats every entry as a number: numeric, containsNumber and
            // containsInteger start true and are cleared when a non-integral value is met. attach
            // runs before the scan.
            this.cache.attach(this);
            this.setContainsNumber(true);
            this.setContainsInteger(true);
            this.setFilter(false);
            this.setRepeat(false);
            this.setNumeric(true);
            this.setContainsNonDate(true);
            int count = this.cache.size();

            // Every entry is examined, so blank entries after a non-integral number still set
            // their flags.
            for (int index = 0; index < count; ++index)
            {
                Value item = this.cache.getItem(index);
                if (item instanceof DoubleItem)
                {
                    double number = item.getNumber();
                    // applyPending runs for each number entry before its value is tested.
                    this.applyPending();
                    if (number != Math.rint(number))
                    {
                        this.setText(false);
                        this.setContainsInteger(false);
                        continue;
                    }
                }
                else if (item instanceof BlankItem)
                {
                    this.setContainsBlank(true);
                    this.setContainsNonDate(true);
                    this.setRange(true);
                    this.setContainsSemiMixedTypes(true);
                }
            }
        }
    }

    /**
     * Only for auto fields, whose group must then be a CellBase. It widens the auto bounds to
     * cover every item's number. With start 10, end 11 and items 3 and 12, start becomes 3 and end
     * 12; the bounds are never narrowed.
     */
    private void updateGroupBounds()
    {
        if (this.isAuto())
        {
            CellBase numberGroup = (CellBase) this.getGroup();
            int count = this.getItemCount();

            for (int index = 0; index < count; ++index)
            {
                double number = this.items.itemAt(index).getNumber();
                if (numberGroup.isAutoStart() && number < numberGroup.getStart())
                {
                    numberGroup.setStart(number);
                }

                if (numberGroup.isAutoEnd() && number > numberGroup.getEnd())
                {
                    numberGroup.setEnd(number);
                }
            }
        }
    }

    /**
     * Drops the records and the cache; the items and their lookups stay.
     */
    protected final void clearCache()
    {
        this.cellItems.clear();
        this.cache = null;
    }

    protected void clearAll()
    {
        this.cellItems.clear();
        this.items.clear();
        this.resetCaches();
    }

    /**
     * Records the item at index by reference; index must already exist in items.
     */
    protected void addCachedItem(int index)
    {
        this.cellItems.add(this.items.get(index));
    }

    protected void addToCache(Value item)
    {
        this.cellItems.add((Object) item);
    }

    /** the order that holds this field's items in its lists, or null */
    protected PivotOrderBase getOwner()
    {
        return this.owner;
    }

    protected void setOwner(PivotOrderBase owner)
    {
        this.owner = owner;
    }

    /** the item at <code>index</code> of the sorted view of the items */
    protected Value itemAtSorted(int index)
    {
        // The sorted view is built on first use; an index outside it gives null.
        if (this.sortedItems == null)
        {
            this.refreshOrder();
        }

        return index < 0 || index >= this.sortedItems.size() ? null : this.sortedItems.get(index);
    }

    /** empties the sorted view, to be built again through appendItem */
    protected void resetOrder()
    {
        this.sortedItems = new ArrayList<Value>();
    }

    protected void appendItem(Value item)
    {
        if (this.sortedItems == null)
        {
            this.resetOrder();
        }

        this.sortedItems.add(item);
    }

    /** sorts the view of the items as cells sort */
    protected void refreshOrder()
    {
        // getItemAt flushes the cache, so the sorted view includes numbers still held there.
        int n = this.getItemCount();
        ArrayList<Value> view = new ArrayList<Value>(n);
        for (int i = 0; i < n; i++)
        {
            view.add(this.getItemAt(i));
        }

        view.sort(ItemOrder::compare);
        this.sortedItems = view;
    }

    protected Value getItemAt(int index)
    {
        this.flushRebuild(true, false);
        return index < 0 ? null : (Value) this.items.get(index);
    }

    /**
     * Bounded by the sheet revision. Records come from cellItems, or from the cache while one is
     * active.
     */
    protected Value getCachedItem(int index)
    {
        if (index >= 0 && index < this.sheet.getRevision())
        {
            if (this.cache == null)
            {
                return (Value) this.cellItems.get(index);
            }

            return this.cache.getItem(index);
        }

        return null;
    }

    /** The value record <code>index</code> holds in this field. */
    protected Value getValue(int index)
    {
        return getCachedItem(index);
    }

    /** True for a calculated field: its values come from a formula over the other fields. */
    public boolean isFormula()
    {
        return this instanceof FormulaField;
    }

    public ListenerList getListeners()
    {
        return this.listeners;
    }

    protected int getItemCount()
    {
        // A partial flush; if the cache survives it, the count comes from the cache instead of
        // items.
        if (this.flushRebuild(false, true))
        {
            return this.items.size();
        }

        return this.cache.size();
    }

    /**
     * Returns group entries when the field is grouped, otherwise items; a negative index gives
     * null only on the item path.
     */
    protected Value getGroupItem(int index)
    {
        this.flushRebuild(true, false);
        if (this.hasGroup())
        {
            return this.group.getEntry(index);
        }

        return index < 0 ? null : (Value) this.items.get(index);
    }

    /**
     * No flush here: the cache is read first, then the group's cell entries, then the records.
     */
    protected Value getVisibleItem(int index)
    {
        if (this.cache != null)
        {
            return this.cache.getItem(index);
        }

        if (this.hasGroup())
        {
            return this.group.getCellEntry(index);
        }

        return index < 0 ? null : (Value) this.cellItems.get(index);
    }

    /**
     * Does not flush, so numbers still held in the cache are not counted.
     */
    protected int getRawCount()
    {
        if (this.hasGroup())
        {
            return this.group.getEntryCount();
        }

        return this.items.size();
    }

    protected Value getItemAtIndex(int index)
    {
        this.flushRebuild(true, false);
        if (this.hasGroup())
        {
            return this.group.getGroupEntry(index);
        }

        return index < 0 ? null : this.items.itemAt(index);
    }

    /**
     * The group takes precedence over the cache here, the reverse of getVisibleItem.
     */
    protected Value getCachedItemAt(int index)
    {
        if (this.hasGroup())
        {
            return this.group.getCachedEntry(index);
        }

        if (this.cache != null)
        {
            return this.cache.getItem(index);
        }

        return index < 0 ? null : this.cellItems.itemAt(index);
    }

    /**
     * A full flush with reset, so the count includes every cached number; with a group it counts
     * group entries.
     */
    protected int getItemTotal()
    {
        this.flushRebuild(true, true);
        if (this.hasGroup())
        {
            return this.group.getGroupEntryCount();
        }

        return this.items.size();
    }

    public CharBuffer getName()
    {
        return this.name;
    }

    protected void compactItems()
    {
        this.items.compact();
        if (this.hasGroup())
        {
            this.group.compact();
        }
    }

    /**
     * Drops every lookup while remembering the map sizes as the next starting capacities. A map of
     * 3000 doubles makes the next double map start at 3000, and an empty map gives 0, which
     * Hashtable accepts.
     */
    protected void resetCaches()
    {
        this.blankItem = null;
        this.boolItems[0] = null;
        this.boolItems[1] = null;
        this.intItems = null;
        if (this.longItems != null)
        {
            this.longCapacity = this.longItems.size();
            this.longItems = null;
        }

        if (this.doubleItems != null)
        {
            this.doubleCapacity = this.doubleItems.size();
            this.doubleItems = null;
        }

        if (this.stringItems != null)
        {
            this.stringCapacity = this.stringItems.size();
            this.stringItems = null;
        }
    }

    /**
     * Fills the lookups from items, adding to any map that already exists. It walks from the last
     * item to the first, so when two items share a key the lower index is put last and stays in
     * the map; the same holds for blank and boolean slots.
     */
    private void rebuildIndex()
    {
        int index = this.items.size();

        while (--index >= 0)
        {
            Value item = this.items.itemAt(index);
            Object key = item.toObject();
            if (item instanceof DoubleItem)
            {
                if (this.doubleItems == null)
                {
                    this.doubleItems = new Hashtable(this.doubleCapacity);
                }

                this.doubleItems.put(key, item);
                continue;
            }

            if (item instanceof StringItem)
            {
                if (this.stringItems == null)
                {
                    this.stringItems = new StringItem.StringIndex(this.getCellBook(), this.stringCapacity);
                }

                this.stringItems.put(key, item);
                continue;
            }

            if (item instanceof DateTimeValue)
            {
                if (this.longItems == null)
                {
                    this.longItems = new Hashtable(this.longCapacity);
                }

                this.longItems.put(key, item);
                continue;
            }

            if (item instanceof BlankItem)
            {
                this.blankItem = item;
                continue;
            }

            if (item instanceof BoolItem)
            {
                BoolItem boolItem = (BoolItem) item;
                int slot = boolItem.booleanValue() ? 0 : 1;
                this.boolItems[slot] = boolItem;
                continue;
            }

            if (item instanceof IntItem)
            {
                if (this.intItems == null)
                {
                    this.intItems = new Hashtable();
                }

                this.intItems.put(key, item);
            }
        }
    }

    /**
     * Runs only without a cache. Items flagged unused are nulled in place; when the list holds at
     * most 32500 items, each is re-appended at the end, marked dirty and used. With 40000 items
     * they are only nulled. Items still in use are marked clean.
     */
    protected void pruneUnused()
    {
        if (this.cache == null)
        {
            int count = this.items.size();
            boolean keepUnused = count <= 32500;

            for (int index = 0; index < count; ++index)
            {
                Value item = this.items.itemAt(index);
                if (item.isUnusedIndexFlag())
                {
                    this.items.set(index, null);
                    if (keepUnused)
                    {
                        this.items.add((Object) item);
                        item.setDirty(true);
                        item.setUsedIndexFlag();
                    }
                }
                else
                {
                    item.setDirty(false);
                }
            }
        }

        this.resetAndRefresh();
    }

    protected void resetAndRefresh()
    {
        this.items.reorder(0);
        this.refresh();
    }

    /**
     * Skipped whenever any item reports an error. Otherwise dirty items, such as those pruneUnused
     * moved to the end, become unused and the rest used, before the list is reordered, refreshed
     * and compacted.
     */
    protected void cleanUnused()
    {
        if (this.hasFlaggedItem())
        {
            return;
        }

        int index = this.items.size();

        while (--index >= 0)
        {
            Value item = this.items.itemAt(index);
            if (item.isDirty())
            {
                item.setUnusedIndexFlag();
                continue;
            }

            item.setUsedIndexFlag();
        }

        this.resetAndRefresh();
        this.compactItems();
    }

    protected void suspendGroup() throws InvalidArgumentException
    {
        if (this.hasGroup())
        {
            this.group.suspend(false);
        }
    }

    protected void resumeGroup() throws InvalidArgumentException
    {
        if (this.hasGroup())
        {
            this.group.resume(false);
        }
    }

    protected void rebuildGroup()
    {
        if (this.hasGroup())
        {
            this.group.rebuild();
        }
    }

    protected void finishGroup()
    {
        if (this.hasGroup())
        {
            this.group.finish();
        }
    }

    /**
     * refresh runs first so the flags are current, then the group bounds are widened from the
     * items, then the lookups are dropped.
     */
    protected void finalizeLayout()
    {
        this.refresh();
        this.updateGroupBounds();
        this.resetCaches();
        if (this.hasGroup())
        {
            this.group.updateLayout();
        }
    }

    /**
     * Tries the pattern with suffix 1, 2 and so on, comparing each candidate with the text and
     * group items through the collator; any match restarts the scan with the next suffix. With
     * items PivotRange1 and PivotRange2, the pattern PivotRange%1 yields PivotRange3.
     */
    protected CharBuffer makeUniqueName(String pattern)
    {
        CharBuffer result = new CharBuffer();
        int suffix = 1;

        while (true)
        {
            result.set(Strings.substitute(pattern, Integer.toString(suffix)));
            int index = 0;

            while (true)
            {
                if (index >= this.items.size())
                {
                    return result;
                }

                Value item = this.items.itemAt(index);
                if (item instanceof StringItem || item instanceof GroupItem)
                {
                    CharBuffer itemName = item.evaluate(this.getSheet().getCalcContext());
                    if (this.getCellBook().compare(result.chars, result.length, itemName.chars, itemName.length, true) == 0)
                    {
                        // name taken: try the next suffix
                        ++suffix;
                        break;
                    }
                }

                ++index;
            }
        }
    }

    /**
     * Scans every sheet field from last to first and refuses with MustUngroup when any field has a
     * CellBase group, or this field has a TextGroup. An IllegalStateException from a listener
     * passes through; any other throwable is wrapped.
     */
    protected void fireAdded() throws InvalidArgumentException
    {
        int index = this.sheet.getCellCount();

        while (index-- > 0)
        {
            PivotField2 field = this.sheet.getCell(index);
            ItemGroup fieldGroup = field.getGroup();
            if (fieldGroup != null && (fieldGroup instanceof CellBase || field == this && fieldGroup instanceof TextGroup))
            {
                throw new InvalidArgumentException("MustUngroup");
            }
        }

        try
        {
            this.listeners.fire(this.addedEvent);
            return;
        }
        catch (IllegalStateException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * fireAdded runs first, so a grouped sheet fails before the sheet cache is cleared. A
     * non-error parser entry with this name, or, when there is no entry, an existing item with
     * this name, is a duplicate. An error entry is reused as the item. A null or empty name gets a
     * unique PivotRange name.
     */
    public void createPivot(CharBuffer pivotName, CellValue sourceRange, FormulaParser parser, FormulaOptions context) throws InvalidArgumentException
    {
        this.fireAdded();
        this.sheet.clearCache();
        this.flushRebuild(true, true);
        Value existing = null;
        if (pivotName != null && pivotName.length() != 0)
        {
            existing = parser.getRangeEntry(this.getName(), pivotName);
            if (existing != null)
            {
                if (!existing.isError())
                {
                    throw new InvalidArgumentException("DuplicateCalcName");
                }
            }
            else
            {
                existing = this.findItem((Object) pivotName);
                if (existing != null)
                {
                    throw new InvalidArgumentException("DuplicateCalcName");
                }
            }
        }
        else
        {
            pivotName = this.makeUniqueName("PivotRange%1");
        }

        this.createPivotInternal(pivotName, sourceRange, parser, existing, false);
    }

    /**
     * Builds one action of type 1 on a new command. With no item, a new calculated text item is
     * created and the command runs at once. With an item, the command runs now when execute is set
     * and is otherwise added to the sheet's chain. Then the field is refreshed, the sheet
     * recalculated and notified, and the lookups dropped.
     */
    void createPivotInternal(CharBuffer pivotName, CellValue sourceRange, FormulaParser parser, Value item, boolean execute) throws InvalidArgumentException
    {
        PivotOp.RangeSource source = new PivotOp.RangeSource(sourceRange, parser.cloneEntries());
        PivotCommand command = PivotCommand.create(this.getSheet());
        command.setSource(source);
        PivotAction action = new PivotAction(command, this, true);
        action.setType(1);
        command.addAction(action);
        if (item == null)
        {
            Value created = this.createStringItem(pivotName);
            command.execute(this.getSheet());
            action.setItem(created);
        }
        else
        {
            action.setItem(item);
            if (execute)
            {
                command.execute(this.getSheet());
            }
            else
            {
                this.getSheet().addChain(command);
            }
        }

        this.refresh();
        this.sheet.recalcAll();
        this.sheet.notifyChanged();
        this.resetCaches();
    }

    /** this field's own item that stands for <code>item</code>: the item itself or the one with its value */
    protected Value indexOf(Value item)
    {
        // Returns the item itself when items holds that very object, otherwise the item found by
        // its key.
        return this.items.indexOfIdentity(item) >= 0 ? item : this.findItem(item.toObject());
    }

    /**
     * Dispatches on the key's class: Double, CharBuffer, Long, null for blank, Boolean, Integer.
     * When every lookup is empty but items exist, as after resetCaches, the list is scanned.
     * Otherwise only the map for that type is asked, and a missing map gives null. An empty field
     * also gives null.
     */
    protected Value findItem(Object key)
    {
        // without a lookup index the item list is searched directly
        boolean unindexed = this.items.size() > 0 && this.doubleItems == null && this.stringItems == null && this.longItems == null && this.boolItems[0] == null && this.boolItems[1] == null && this.intItems == null && this.blankItem == null;
        int count = this.items.size();
        Value found = null;
        if (key instanceof Double)
        {
            if (unindexed)
            {
                double doubleValue = (Double) key;

                for (int index = 0; index < count; ++index)
                {
                    Value item = this.items.itemAt(index);
                    if (item instanceof DoubleItem && item.getNumber() == doubleValue)
                    {
                        return item;
                    }
                }
            }
            else if (this.doubleItems != null)
            {
                found = (Value) this.doubleItems.get(key);
            }
        }
        else if (key instanceof CharBuffer)
        {
            if (unindexed)
            {
                for (int index = 0; index < count; ++index)
                {
                    Value item = this.items.itemAt(index);
                    if (item instanceof StringItem && item.evaluate(this.sheet.getCalcContext()).compare((CharBuffer) key) == 0)
                    {
                        return item;
                    }
                }
            }
            else if (this.stringItems != null)
            {
                found = (Value) this.stringItems.get(key);
            }
        }
        else if (key instanceof Long)
        {
            if (unindexed)
            {
                long longValue = (Long) key;

                for (int index = 0; index < count; ++index)
                {
                    Value item = this.items.itemAt(index);
                    if (item instanceof DateTimeValue && ((DateTimeValue) item).getPacked() == longValue)
                    {
                        return item;
                    }
                }
            }
            else if (this.longItems != null)
            {
                found = (Value) this.longItems.get(key);
            }
        }
        else if (key == null)
        {
            if (!unindexed)
            {
                return this.blankItem != null ? this.blankItem : null;
            }

            for (int index = 0; index < count; ++index)
            {
                if (this.items.itemAt(index) instanceof BlankItem)
                {
                    return this.items.itemAt(index);
                }
            }
        }
        else if (key instanceof Boolean)
        {
            if (unindexed)
            {
                for (int index = 0; index < count; ++index)
                {
                    Value item = this.items.itemAt(index);
                    if (item instanceof BoolItem && ((BoolItem) item).booleanValue() == ((Boolean) key).booleanValue())
                    {
                        return this.items.itemAt(index);
                    }
                }
            }
            else
            {
                found = this.boolItems[((Boolean) key).booleanValue() ? 0 : 1];
            }
        }
        else if (key instanceof Integer)
        {
            if (unindexed)
            {
                for (int index = 0; index < count; ++index)
                {
                    Value item = this.items.itemAt(index);
                    if (item instanceof IntItem && ((IntItem) item).intValue() == ((Integer) key).intValue())
                    {
                        return this.items.itemAt(index);
                    }
                }
            }
            else if (this.intItems != null)
            {
                found = (Value) this.intItems.get(key);
            }
        }

        return found;
    }

    /**
     * Looks the text up through the item list, in the book context.
     */
    int indexOfName(CharBuffer text)
    {
        return this.items.findIndex(text, this.getBookContext());
    }

    /**
     * Without lookups each item is matched through matchIndex; with them, the value's key goes to
     * findItem. An empty field gives null.
     */
    protected Value findMatchingItem(Value value)
    {
        if (this.items.size() == 0)
        {
            return null;
        }

        if (this.doubleItems == null && this.stringItems == null && this.longItems == null && this.boolItems[0] == null && this.boolItems[1] == null && this.intItems == null && this.blankItem == null)
        {
            int count = this.items.size();

            for (int index = 0; index < count; ++index)
            {
                if (this.items.itemAt(index).matchIndex(this.getSheet().getCalcContext(), value, false, true) == 0)
                {
                    return this.items.itemAt(index);
                }
            }

            return null;
        }

        return this.findItem(value.toObject());
    }

    /**
     * Before any item exists and outside a flush, the count is kept for a later DoubleCache;
     * otherwise it becomes the capacity of the record list.
     */
    protected void setPendingCountValue(int count)
    {
        if (this.items.size() <= 0 && !this.rebuilding)
        {
            this.pendingCount = count;
        }
        else
        {
            this.cellItems.setCapacity(count);
        }
    }

    /**
     * Returns true at once when there is no cache. Otherwise rebuilding is set so that the adds
     * made by flushTo go straight into items; the cache is dropped and the bounds widened when
     * flushTo reports completion. reset drops the lookups only when a cache existed.
     */
    private boolean flushRebuild(boolean full, boolean reset)
    {
        if (this.cache != null)
        {
            this.rebuilding = true;
            if (this.cache.flushTo(this, full))
            {
                this.cache = null;
                this.updateGroupBounds();
            }

            this.rebuilding = false;
            if (reset)
            {
                this.resetCaches();
            }
        }

        return this.cache == null;
    }

    protected void applyPending()
    {
        if (this.cache != null)
        {
            this.cache.applyPending();
        }
    }

    /**
     * Without a cache, marks every error item clean and used so pruneUnused keeps it, then
     * reorders and refreshes.
     */
    protected void clearUnusedFlags()
    {
        if (this.cache == null)
        {
            for (int index = 0; index < this.items.size(); ++index)
            {
                Value item = this.items.itemAt(index);
                if (item != null && item.isError())
                {
                    item.setDirty(false);
                    item.setUsedIndexFlag();
                }
            }

            this.resetAndRefresh();
        }
    }

    /**
     * Rebuilds this field's lookups, then walks the outer fields of its group. Each outer field is
     * marked used and rebuilt, and each must have a group for the walk to continue.
     */
    protected void propagateIndex()
    {
        this.rebuildIndex();
        ItemGroup fieldGroup = this.getGroup();
        if (fieldGroup != null)
        {
            for (PivotField2 field = fieldGroup.getOuterField(); field != null; field = field.getGroup().getOuterField())
            {
                field.setUsedIndexFlag();
                field.rebuildIndex();
            }
        }
    }

    /**
     * A cache under 250 entries is flushed and the items compacted first. The removed event fires
     * only for an ungrouped field that still has a cache, or that has more than 250 items, at
     * least 95% of the sheet revision and no error items. With revision 1000, 960 items qualify
     * because 960 ≥ 950.
     */
    protected boolean tryRelease()
    {
        if (this.cache != null && this.cache.size() < 250)
        {
            this.flushRebuild(true, true);
            this.items.compact();
        }

        if (!this.hasGroup() && (this.cache != null || this.items.size() > 250 && this.items.size() >= 0.95D * this.sheet.getRevision() && !this.hasFlaggedItem()))
        {
            try
            {
                this.listeners.fire(this.removedEvent);
                return true;
            }
            catch (IllegalStateException e)
            {
                // A listener that throws IllegalStateException stops the release, and the caller
                // sees false.
                return false;
            }
        }

        return false;
    }

    /**
     * Always false while a cache is active; otherwise true when any item reports an error.
     */
    protected boolean hasFlaggedItem()
    {
        if (this.cache != null)
        {
            return false;
        }

        for (int index = 0; index < this.items.size(); ++index)
        {
            if (this.items.itemAt(index).isError())
            {
                return true;
            }
        }

        return false;
    }

    private Workbook getBook()
    {
        return this.getSheet().getBook();
    }

    private com.selnotia.util.Workbook getBookContext()
    {
        return this.getBook().getContext();
    }

    /**
     * Only blank fields qualify, and they must be FormulaFields for the cast. The entries are
     * added to a new parser, and the resulting source is stored as a new defined name at the end
     * of the sheet's list before it is set on the field.
     */
    public void updateSource(CellValue sourceRange, ArrayList entries) throws InvalidArgumentException
    {
        if (!this.isBlank())
        {
            throw new AssertionError();
        }

        FormulaField formulaField = (FormulaField) this;
        FormulaParser parser = new FormulaParser(this.getSheet(), true);
        for (int index = 0; index < entries.size(); ++index)
        {
            parser.addEntry((RangeRef) entries.get(index));
        }

        this.getBook().getCalcChain();
        PivotOp.FieldSource source = new PivotOp.FieldSource(formulaField, sourceRange, parser.cloneEntries());
        this.getSheet().setDefinedName(source, this.getSheet().getDefinedNameCount());
        formulaField.setSource(source);
    }

    /**
     * Parses the text through the book's calc chain with the options for 0, then stores the source
     * as setSourceFormula's sibling updateSource does.
     */
    public void setSourceFormula(String formula) throws InvalidArgumentException
    {
        if (!this.isBlank())
        {
            throw new AssertionError();
        }

        FormulaField formulaField = (FormulaField) this;
        CharBuffer formulaText = new CharBuffer(formula);
        FormulaOptions context = this.getBookContext().getOptions(0);
        FormulaParser parser = new FormulaParser(this.getSheet(), true);
        CellValue sourceRange = this.getBook().getCalcChain().parse(formulaText, this.getBook(), parser, null, context);
        PivotOp.FieldSource source = new PivotOp.FieldSource(formulaField, sourceRange, parser.cloneEntries());
        this.getSheet().setDefinedName(source, this.getSheet().getDefinedNameCount());
        formulaField.setSource(source);
    }

    /**
     * Renders the field formula back to text with a fresh parser; blank fields only.
     */
    public String getSourceFormula()
    {
        if (!this.isBlank())
        {
            throw new AssertionError();
        }

        FormulaField formulaField = (FormulaField) this;
        FormulaParser parser = new FormulaParser(this.getSheet(), true);
        FormulaOptions context = this.getBookContext().getOptions(1073741825);
        return formulaField.getFormula().toText(parser, context, false).toString();
    }

    public CellValue getSourceRange()
    {
        if (!this.isBlank())
        {
            throw new AssertionError();
        }

        return ((FormulaField) this).getFormula().getRange();
    }

    public RangeRef.RangeRefArray getSourceEntries()
    {
        if (!this.isBlank())
        {
            throw new AssertionError();
        }

        return ((FormulaField) this).getFormula().getEntries();
    }

    public void setContainsMixedTypes(boolean value)
    {
        this.containsMixedTypes = value;
    }

    /**
     * Sets only containsDate.
     */
    public void setShowAll(boolean flag)
    {
        this.setContainsDate(flag);
    }

    void setContainsNonDate(boolean value)
    {
        this.containsNonDate = value;
    }

    void setContainsString(boolean value)
    {
        this.containsString = value;
    }

    void setContainsNumber(boolean value)
    {
        this.containsNumber = value;
    }

    void setContainsInteger(boolean value)
    {
        this.containsInteger = value;
    }

    void setContainsBlank(boolean value)
    {
        this.containsBlank = value;
    }

    void setContainsSemiMixedTypes(boolean value)
    {
        this.containsSemiMixedTypes = value;
    }

    /**
     * The calendar is turned into a serial number by DateUtil.toSerial; the min and max setters
     * below write the same two values as the start and end setters.
     */
    public void setStartDate(Calendar calendar)
    {
        this.setStartValue(DateUtil.toSerial(calendar));
    }

    public void setStartValue(double value)
    {
        this.datesSet = true;
        this.startValue = value;
    }

    public void setEndDate(Calendar calendar)
    {
        this.setEndValue(DateUtil.toSerial(calendar));
    }

    public void setEndValue(double value)
    {
        this.datesSet = true;
        this.endValue = value;
    }

    public void setMinValue(double value)
    {
        this.datesSet = true;
        this.startValue = value;
    }

    public void setMaxValue(double value)
    {
        this.datesSet = true;
        this.endValue = value;
    }

    public int getCount()
    {
        return this.getItemCount();
    }

    /**
     * Adds the number without recording it, after draining any cache, then looks it up, so an
     * existing equal item is returned.
     */
    public Value addNumber(double value)
    {
        this.addNumberItem(value, false);
        return this.findItem(new Double(value));
    }

    /**
     * For an auto field, returns the last group entry counted by getItemTotal; otherwise the last
     * item. Either list must be non-empty.
     */
    private Value lastItem()
    {
        if (!this.isAuto() && this.getItemCount() <= 0)
        {
            throw new AssertionError();
        }

        if (this.isAuto() && this.getItemTotal() <= 0)
        {
            throw new AssertionError();
        }

        return this.isAuto() ? this.getItemAtIndex(this.getItemTotal() - 1) : this.getItemAt(this.getItemCount() - 1);
    }

    /**
     * The lookups are dropped first, so createStringItem starts a new text map holding only this
     * item. For a non-auto field, lastItem then returns the new item; for an auto field it reads
     * the group's last entry instead.
     */
    public Value addString(String value)
    {
        CharBuffer itemText = new CharBuffer();
        itemText.set(value);
        this.resetCaches();
        this.createStringItem(itemText);
        return this.lastItem();
    }

    /**
     * An auto field appends the text to its group entries; any other field adds or reuses a
     * matching named item. The result is whatever lastItem reads afterwards.
     */
    public Value addLabel(String value)
    {
        CharBuffer itemText = new CharBuffer();
        itemText.set(value);
        if (this.isAuto())
        {
            this.addStringItemAt(itemText, -1, false);
        }
        else
        {
            this.addNamedItem(itemText, false);
        }

        return this.lastItem();
    }

    public Value addDate(Calendar calendar)
    {
        // Reads Calendar YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND; MONTH is
        // zero-based, hence the +1.
        this.addDateItem(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13),
                false);
        return this.findItem(DateTimeValue.pack(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12),
                calendar.get(13)));
    }

    public Value addBoolean(boolean value)
    {
        this.addBooleanItem(value, false);
        return this.findItem(Boolean.valueOf(value));
    }

    public Value addBlank()
    {
        this.addBlankItem(false);
        return this.lastItem();
    }

    /**
     * Adds without normalizing or recording, then looks the value up by its Integer key.
     */
    public Value addInt(int value)
    {
        this.addIntItem(value, false, false);
        return this.findItem(new Integer(value));
    }

    public Value createBlank()
    {
        return new BlankItem();
    }

    public Value createNumber(double value)
    {
        return new DoubleItem(value);
    }

    public Value createString(String value)
    {
        return new StringItem(new CharBuffer(value));
    }

    /**
     * Calendar months are zero-based, hence the +1, as in addDate.
     */
    public Value createDate(Calendar calendar)
    {
        return new DateTimeValue(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
    }

    /**
     * An error is held as an IntItem with the code unnormalized; it is created but not added.
     */
    public Value createError(int code)
    {
        return new IntItem(code, false);
    }

    /**
     * Adds a value to the field's records. The shared items stay as they are: a record of a field
     * with items names one of them by position (addCachedItem), while a field without items keeps
     * each record's value itself. A pending number cache is drained first, so the records stay in
     * one list.
     */
    public void addValue(Value value)
    {
        if (value == null)
        {
            throw new AssertionError();
        }

        if (this.cache != null && !this.rebuilding)
        {
            this.flushRebuild(true, false);
        }

        this.addToCache(value);
    }

    public int getIndex()
    {
        return this.getLegacyNewIndex();
    }

    public boolean isDateField()
    {
        return this.containsDate();
    }

    boolean containsNumber()
    {
        return this.containsNumber;
    }

    public void setManual(boolean manual)
    {
        this.setAuto(!manual);
    }

    /**
     * A negative baseIndex means no base field; the group is attached with type 1.
     */
    public void createGroup(int level, int baseIndex)
    {
        if (this.hasGroup())
        {
            throw new AssertionError("We're already a group!");
        }

        this.attachGroup(level, baseIndex >= 0 ? this.getSheet().getCell(baseIndex) : null, 1);
    }

    /**
     * Any group on a non-auto field counts here, a BlankGroup included.
     */
    public boolean isTextGroup()
    {
        return this.hasGroup() && !this.isAuto();
    }

    public void setTextGroupMapping(int[] mapping)
    {
        if (!this.isTextGroup())
        {
            throw new AssertionError("Field is not a text group!");
        }

        if (this.isLegacyLimited())
        {
            throw new AssertionError("Base text group does not have discrete items!");
        }

        ((TextGroup) this.getGroup()).setMapping(mapping);
    }

    public void setGroupAutoStart(boolean value)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        ((CellBase) this.getGroup()).setAutoStart(value);
    }

    public void setGroupAutoEnd(boolean value)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        ((CellBase) this.getGroup()).setAutoEnd(value);
    }

    public void setGroupInterval(double value)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        ((CellBase) this.getGroup()).setInterval(value);
    }

    public void setDateUnit(int unit)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        // A field below the limit that holds dates uses its own group; otherwise the parent field
        // must hold dates. Any other case fails the assertion.
        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            ((DateSeries) this.getGroup()).setUnit(unit);
            return;
        }

        throw new AssertionError();
    }

    public void setGroupStartDate(Calendar calendar)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        // Only a limited field's own DateGroup is changed; when the parent holds the dates, the
        // call returns without a change.
        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            if (this.isLegacyLimited())
            {
                ((DateGroup) this.getGroup())
                        .setStartDate(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12),
                        calendar.get(13));
            }

            return;
        }

        throw new AssertionError();
    }

    public void setGroupEndDate(Calendar calendar)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            if (this.isLegacyLimited())
            {
                ((DateGroup) this.getGroup())
                        .setEndDate(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12),
                        calendar.get(13));
            }

            return;
        }

        throw new AssertionError();
    }

    public void setGroupStart(double value)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        // A limited field holding numbers, or one whose parent holds numbers, sets the start on
        // its own NumericRange.
        if (this.isLegacyLimited() && this.containsNumber() || this.getParent().containsNumber())
        {
            ((NumericRange) this.getGroup()).setStart(value);
            return;
        }

        throw new AssertionError();
    }

    public void setGroupEnd(double value)
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsNumber() || this.getParent().containsNumber())
        {
            ((NumericRange) this.getGroup()).setEnd(value);
            return;
        }

        throw new AssertionError();
    }

    public int getGroupItemCount()
    {
        if (this.isTextGroup())
        {
            throw new AssertionError("Field is a text group!");
        }

        return ((CellBase) this.getGroup()).getGroupEntryCount();
    }

    /**
     * Counts records from the cache while one is active, otherwise from cellItems.
     */
    int getCachedCount()
    {
        return this.cache != null ? this.cache.size() : this.cellItems.size();
    }

    boolean containsSemiMixedTypes()
    {
        return this.containsSemiMixedTypes;
    }

    boolean containsNonDate()
    {
        return this.containsNonDate;
    }

    boolean containsString()
    {
        return this.containsString;
    }

    boolean containsBlank()
    {
        return this.containsBlank;
    }

    boolean containsMixedTypes()
    {
        return this.containsMixedTypes;
    }

    boolean containsInteger()
    {
        return this.containsInteger;
    }

    /**
     * Needs a number or date field; the raw getters below skip this check.
     */
    public double getStartValue()
    {
        if (!this.containsNumber() && !this.isDateField())
        {
            throw new AssertionError();
        }

        return this.startValue;
    }

    public double getEndValue()
    {
        if (!this.containsNumber() && !this.isDateField())
        {
            throw new AssertionError();
        }

        return this.endValue;
    }

    public boolean isDatesSet()
    {
        return this.datesSet;
    }

    public double getRawStartValue()
    {
        return this.startValue;
    }

    public double getRawEndValue()
    {
        return this.endValue;
    }

    /**
     * For example, an ungrouped field with 50 items qualifies, while one with 500 items needs a
     * group, a chain on the sheet, or the limited or grouped flag.
     */
    public boolean isItemListAllowed()
    {
        return this.isLimited() || this.hasGroup() || this.getSheet().getChainCount() > 0 || this.getItemCount() <= 80 || this.isGrouped();
    }

    public boolean hasOuterGroup()
    {
        return this.getGroup().getOuterField() != null;
    }

    public int getOuterFieldIndex()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (!this.hasOuterGroup())
        {
            throw new AssertionError();
        }

        return this.getGroup().getOuterField().getLegacyNewIndex();
    }

    /**
     * Only fields at or past the sheet limit have a base field index.
     */
    public int getBaseFieldIndex()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited())
        {
            throw new AssertionError();
        }

        return this.getParent().getLegacyNewIndex();
    }

    /**
     * The mapping must have exactly one entry per parent item: a parent with 7 items needs a
     * mapping of length 7.
     */
    public int getMappingCount()
    {
        if (!this.isTextGroup())
        {
            throw new AssertionError("Field is not a text group!");
        }

        if (this.isLegacyLimited())
        {
            throw new AssertionError("Base text group does not have discrete items!");
        }

        TextGroup textGroup = (TextGroup) this.getGroup();
        if (textGroup.getMapping().length != this.getParent().getItemCount())
        {
            throw new AssertionError();
        }

        return textGroup.getMapping().length;
    }

    /**
     * The index is checked against getMappingCount, which also checks that the mapping matches the
     * parent's item count.
     */
    public int getMappedIndex(int index)
    {
        if (!this.isTextGroup())
        {
            throw new AssertionError("Field is not a text group!");
        }

        if (this.isLegacyLimited())
        {
            throw new AssertionError("Base text group does not have discrete items!");
        }

        if (index >= 0 && index < this.getMappingCount())
        {
            return ((TextGroup) this.getGroup()).getMapping()[index];
        }

        throw new AssertionError();
    }

    public boolean isGroupAutoStart()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        return ((CellBase) this.getGroup()).isAutoStart();
    }

    public boolean isGroupAutoEnd()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        return ((CellBase) this.getGroup()).isAutoEnd();
    }

    public boolean isDateGroup()
    {
        return this.hasGroup() && this.getGroup() instanceof DateSeries;
    }

    public int getDateUnit()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            return ((DateSeries) this.getGroup()).getUnit();
        }

        throw new AssertionError();
    }

    public Calendar getGroupStartDate()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        // A limited field reads its own DateGroup; otherwise the parent's group supplies the date,
        // which is unpacked into a Calendar.
        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            return DateTimeValue.unpackCalendar(((DateGroup) (this.isLegacyLimited() ? this.getGroup() : this.getParent().getGroup())).getStartDate());
        }

        throw new AssertionError();
    }

    public Calendar getGroupEndDate()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsDate() || this.getParent().containsDate())
        {
            return DateTimeValue.unpackCalendar(((DateGroup) (this.isLegacyLimited() ? this.getGroup() : this.getParent().getGroup())).getEndDate());
        }

        throw new AssertionError();
    }

    public double getGroupInterval()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        return ((CellBase) this.getGroup()).getInterval();
    }

    public double getGroupStart()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsNumber() || this.getParent().containsNumber())
        {
            return ((NumericRange) this.getGroup()).getStart();
        }

        throw new AssertionError();
    }

    public double getGroupEnd()
    {
        if (!this.hasGroup())
        {
            throw new AssertionError();
        }

        if (this.isTextGroup())
        {
            throw new AssertionError();
        }

        if (this.isLegacyLimited() && this.containsNumber() || this.getParent().containsNumber())
        {
            return ((NumericRange) this.getGroup()).getEnd();
        }

        throw new AssertionError();
    }

    public Value getNumberGroupItem(int index)
    {
        if (this.isTextGroup())
        {
            throw new AssertionError("Field is a text group!");
        }

        return ((CellBase) this.getGroup()).getGroupEntry(index);
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public int getOrderIndex()
    {
        return this.order;
    }

    private boolean needsOpt = false;

    public void setNeedsOpt(boolean needsOpt)
    {
        this.needsOpt = needsOpt;
    }

    /**
     * A positive order makes this true even when needsOpt was never set.
     */
    public boolean needsOpt()
    {
        return this.needsOpt || this.order > 0;
    }

    /**
     * onAdded is called through fireAdded and onRemoved through tryRelease; an
     * IllegalStateException from onAdded reaches fireAdded's caller, while one from onRemoved
     * makes tryRelease return false.
     */
    public interface FieldListener extends EventListener
    {
        void onAdded() throws IllegalStateException;

        void onRemoved() throws IllegalStateException;
    }
}
