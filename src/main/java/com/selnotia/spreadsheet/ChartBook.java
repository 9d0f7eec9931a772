/*
 * Holds the links from a chart to the cells of its book. A DataLink pairs a formula with values
 * kept for it. SeriesLinks groups the four links of one series, and ChartBook keeps a title link,
 * an ordered list of series and a map of axis-title links keyed by group * 4 + axisType. linkTo
 * overwrites these links from another ChartBook, sharing its formula objects but copying its kept
 * values. markUsed walks every link so that the expressions of their formulas are flagged as used.
 */
package com.selnotia.spreadsheet;

import com.selnotia.formula.CellReference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The links of a chart to the cells of its book: per series the name, values, categories and
 * bubble sizes, the chart title and the axis titles, each with the values kept for it.
 */
public class ChartBook {

    /** A link of a chart to cells, with the kind of data and the values kept for it. */
    public static class DataLink {
        /** 0 dates, 1 numbers, 2 sequence, 3 text */
        public short kind = 1;
        /**
         * Null when the link has no cells; getCount then falls back to the kept values or to 0.
         */
        public Formula formula;
        public final DataArray data = new DataArray();

        /** The number of values: the rows of the kept values, else the cells of the formula. */
        public int getCount()
        {
            // Kept values take precedence over the formula: the count is the length of the first
            // row of the grid, so a 1×5 grid gives 5.
            if (data.hasValues())
                return data.getValues().cells[0].length;
            if (formula == null || formula.expression == null)
                return 0;
            // A range over rows 2..6 and column 1 gives 5 * 1 = 5; a reversed range makes rows or
            // cols negative, and Math.max then turns the product into 0.
            int rows = formula.expression.getLastRow() - formula.expression.getFirstRow() + 1;
            int cols = formula.expression.getLastCol() - formula.expression.getFirstCol() + 1;
            return Math.max(0, rows) * Math.max(0, cols);
        }
    }

    /** The links of one series: 0 name, 1 values, 2 categories, 3 bubble sizes. */
    public static class SeriesLinks {
        /**
         * Indexed by the link types 0 to 3; any other type makes getLink throw
         * ArrayIndexOutOfBoundsException.
         */
        private final DataLink[] links = { new DataLink(), new DataLink(), new DataLink(), new DataLink() };
        private String name;

        public DataLink getLink(int type)
        {
            return links[type];
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        /** True when series <code>index</code> is named after its number, having no name of its own. */
        public boolean hasDefaultName(int index)
        {
            // The result depends only on the stored name and on whether the name link (type 0) has
            // a formula.
            return name == null && links[0].formula == null;
        }
    }

    public final DataLink titleLink = new DataLink();
    /**
     * A raw list of SeriesLinks, whose entries are cast on the way out.
     */
    private final ArrayList series = new ArrayList();
    /**
     * Integer keys of the form group * 4 + axisType mapped to DataLink values; entries are made
     * only by getAxisTitleLink and linkTo.
     */
    private final HashMap axisTitles = new HashMap();

    public int getSeriesCount()
    {
        return series.size();
    }

    /** The links of series <code>i</code>, null past the last series. */
    public SeriesLinks getSeriesLinks(int i)
    {
        // A negative i still reaches series.get and throws.
        return i < series.size() ? (SeriesLinks)series.get(i) : null;
    }

    public SeriesLinks addSeries()
    {
        SeriesLinks links = new SeriesLinks();
        series.add(links);
        return links;
    }

    /** Puts <code>links</code> in the place of series <code>index</code>, making the places before it. */
    public void setSeriesLinks(SeriesLinks links, int index)
    {
        // On an empty list with index 2, three placeholders are added and the third is then
        // replaced, so places 0 and 1 keep empty SeriesLinks.
        while (series.size() <= index)
            series.add(new SeriesLinks());
        series.set(index, links);
    }

    /**
     * Links the chart to the cells <code>other</code> links to: the formulas of its title, axis
     * titles and series and the names of its series; values kept without cells are copied.
     */
    public void linkTo(ChartBook other)
    {
        copyLink(other.titleLink, titleLink);
        // Each axis title gets a fresh DataLink that replaces any entry under the same key; keys
        // present only in this book stay as they were.
        for (Object key : other.axisTitles.keySet()) {
            DataLink link = new DataLink();
            copyLink((DataLink)other.axisTitles.get(key), link);
            axisTitles.put(key, link);
        }
        for (int i = 0; i < other.getSeriesCount(); i++) {
            SeriesLinks from = other.getSeriesLinks(i);
            // Existing series are overwritten in place; series past other's count are kept
            // unchanged.
            SeriesLinks to = i < series.size() ? getSeriesLinks(i) : addSeries();
            to.setName(from.getName());
            for (int type = 0; type < 4; type++)
                copyLink(from.getLink(type), to.getLink(type));
        }
    }

    private static void copyLink(DataLink from, DataLink to)
    {
        to.kind = from.kind;
        // The Formula object is shared, so a change to it shows in both books.
        to.formula = from.formula;
        if (from.data.hasValues()) {
            // Only the first row of kept values is copied, into a new 1-row grid, so the two links
            // never share cell objects.
            com.selnotia.util.ValueGrid values = new com.selnotia.util.ValueGrid();
            com.selnotia.util.ComplexCell[] cells = from.data.getValues().cells[0];
            values.resize(1, cells.length);
            for (int i = 0; i < cells.length; i++)
                values.cells[0][i].copyFrom(cells[i]);
            to.data.setValues(values);
        } else {
            // Clears any values the target kept before, so it matches a source that has none.
            to.data.setValues(null);
        }
    }

    /** Marks the formulas of every link as in use, so that the sheets they refer to are kept for them. */
    public void markUsed()
    {
        markUsed(titleLink);
        for (int i = 0; i < series.size(); i++) {
            for (int type = 0; type < 4; type++)
                markUsed(getSeriesLinks(i).getLink(type));
        }
        for (Object link : axisTitles.values())
            markUsed((DataLink)link);
    }

    private static void markUsed(DataLink link)
    {
        if (link.formula == null || link.formula.expression == null)
            return;
        // a chart's formula is in no table of the book's formulas: flagged unused here, it marks what it refers to
        if (link.formula.expression instanceof CellReference)
            ((CellReference)link.formula.expression).setUnusedIndexFlag();
        // Every non-null expression is marked as used, whether or not it is a CellReference.
        link.formula.expression.setUsed();
    }

    /** Removes the links of series <code>i</code>; those after it move up one place. */
    public void removeSeries(int i)
    {
        // An index outside the list is ignored rather than thrown on.
        if (i >= 0 && i < series.size())
            series.remove(i);
    }

    /** The link of the title of axis <code>axisType</code> (0 category, 1 value, 2 series) in axis group <code>group</code>. */
    public DataLink getAxisTitleLink(int axisType, int group)
    {
        // Group 1's value axis gets key 1 * 4 + 1 = 5; keys stay distinct because axisType is
        // below 4.
        Integer key = Integer.valueOf(group * 4 + axisType);
        DataLink link = (DataLink)axisTitles.get(key);
        // The link is created on first request, so merely asking for it adds an entry that linkTo
        // and markUsed later go over.
        if (link == null) {
            link = new DataLink();
            axisTitles.put(key, link);
        }
        return link;
    }
}
