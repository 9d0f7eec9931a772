/*
 * Keeps the book's pivot caches in a list whose first entry is the default cache. Every change to
 * the list ends with renumber, so each cache's index matches its place. A sweep calls markUnused,
 * then markUsage or markUsed for what is still referenced, then removeUnused, which drops caches
 * that were not marked and hold no chain. Methods lock on the manager, except markUsage, which
 * asks each cache to mark itself without holding the lock.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CachedObject;

import java.util.ArrayList;

/**
 * The pivot caches of a book, the first being the default one; caches that nothing marked as used
 * since markUnused and that hold no data are removed by removeUnused.
 */
public class PivotManager implements CachedObject {

    private final Workbook book;
    private final ArrayList<SheetModel> models = new ArrayList<SheetModel>();
    private final ArrayList<SheetModel> used = new ArrayList<SheetModel>();

    private com.selnotia.ss.WorkbookSheet view;
    private com.selnotia.view.ViewContainer container;

    public PivotManager(Workbook book)
    {
        this.book = book;
    }

    /**
     * the pivot tables of the book a sheet view shows, for that view
     */
    public PivotManager(com.selnotia.ss.WorkbookSheet view)
    {
        this(view.getBook());
        this.view = view;
    }

    /**
     * the container the pivot table views of the sheet view are placed in
     */
    public void setContainer(com.selnotia.view.ViewContainer container)
    {
        this.container = container;
        if(view != null)
            view.repaint();
    }

    public com.selnotia.view.ViewContainer getContainer()
    {
        return container;
    }

    /**
     * the default cache, made for the book when there is none
     */
    public synchronized SheetModel getDefaultModel()
    {
        if(models.isEmpty())
        {
            // The default cache is created on first request when the book has none.
            models.add(new SheetModel(book));
            renumber();
        }
        return models.get(0);
    }

    public synchronized SheetModel getModel(int i)
    {
        return models.get(i);
    }

    /**
     * makes the cache the default one, adding it when it is not in the book yet
     */
    public synchronized void applyModel(SheetModel model)
    {
        // Removing first and inserting at 0 moves a cache that is already listed instead of
        // listing it twice; the others shift back by one.
        models.remove(model);
        models.add(0, model);
        renumber();
    }

    /**
     * adds a new empty cache after the others and returns it
     */
    public synchronized SheetModel addModel()
    {
        SheetModel model = new SheetModel(book);
        models.add(model);
        renumber();
        return model;
    }

    /**
     * takes the cache out of the book, as when its definition could not be read
     */
    public synchronized void removeModel(SheetModel model)
    {
        models.remove(model);
        used.remove(model);
        renumber();
    }

    public synchronized int getTableCount()
    {
        return models.size();
    }

    /**
     * marks what every cache uses, and the caches themselves, as used
     */
    public void markUsage(boolean flag, boolean flag1, boolean flag2, boolean flag3, short word0)
            throws InterruptedException
    {
        SheetModel[] all;
        // The list is copied under the lock so model.markUsed runs without the manager locked.
        synchronized(this)
        {
            all = models.toArray(new SheetModel[0]);
        }
        for(SheetModel model : all)
        {
            model.markUsed(flag, flag1, flag2, flag3, word0);
            synchronized(this)
            {
                if(!used.contains(model))
                    used.add(model);
            }
        }
    }

    /**
     * marks a cache that a pivot table shows as used, with the caches it takes its data from
     */
    public synchronized void markUsed(SheetModel model)
    {
        // The walk follows each CacheSource to the cache it reads from, stopping at null, at a
        // cache already marked, or after 64 steps.
        for(int depth = 0; model != null && depth < 64 && !used.contains(model); depth++)
        {
            used.add(model);
            model = model.getSource() instanceof CacheSource ? ((CacheSource)model.getSource()).getSourceCache() : null;
        }
    }

    public synchronized void markUnused()
    {
        used.clear();
    }

    public synchronized void removeUnused()
    {
        // Walking backwards keeps the indices still to be visited valid after a removal.
        for(int i = models.size(); i-- > 0;)
        {
            SheetModel model = models.get(i);
            // A cache is dropped only when it is both unmarked and has a chain size of 0.
            if(!used.contains(model) && model.getChainSize() == 0)
                models.remove(i);
        }
        renumber();
    }

    /**
     * gives every cache its position in the book, which names its parts when the book is written
     */
    public synchronized void renumber()
    {
        for(int i = 0; i < models.size(); i++)
            models.get(i).setLegacyNewIndex(i);
    }

    public synchronized void clear()
    {
        models.clear();
        used.clear();
    }
}
