/*
 * Keeps one Session per book context in a static weak map whose values are weak references, so an
 * unused session can be collected and is rebuilt on the next forContext. Each session owns its
 * book list and creates the FormulaEngine and FormulaContext on first use. Registering a book adds
 * it to the list and to the engine, and name or structure changes mark the engine dirty so it
 * rebuilds its indexes before the next use. Events puts recalculation behind a nesting suspend
 * count: flush and update do nothing while suspended, and the last resume runs the pending
 * calculation.
 */
package com.selnotia.ss;

import com.selnotia.formula.FormulaEngine;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * The books sharing one book context, the formula engine that calculates them and the events
 * that reach them and their views; there is one session per context.
 */
public final class Session {

    /**
     * calculation and view events of the session's books; while suspended, recalculation waits
     * until resume
     */
    public final class Events {
        /**
         * Nesting depth: each suspend must be matched by one resume before recalculation runs
         * again.
         */
        private int suspendCount;

        public synchronized void suspend()
        {
            suspendCount++;
        }

        /**
         * lifts one suspend; when none is left, runs the pending calculation
         */
        public void resume(boolean flag)
                throws InterruptedException
        {
            synchronized(this)
            {
                // A resume with no suspend outstanding is ignored, so the count never goes
                // negative.
                if(suspendCount > 0)
                    suspendCount--;
                if(suspendCount > 0)
                    return;
            }
            // Runs after the lock is released, so the count's lock is not held while pending work
            // runs.
            getCalcChain().runPending(flag);
        }

        public synchronized boolean isSuspended()
        {
            return suspendCount > 0;
        }

        /**
         * recalculates the book now unless events are suspended
         */
        public void flush(Workbook book, boolean recalcAll, boolean skipIdle)
                throws InterruptedException
        {
            // While suspended this call does nothing at all.
            if(!isSuspended())
                getCalcChain().recalcBook(book, recalcAll, skipIdle);
        }

        public void update(Workbook book, boolean recalcAll, boolean flag)
                throws InterruptedException
        {
            if(!isSuspended())
                getCalcChain().recalcBookFlags(book, recalcAll, flag);
        }

        /**
         * a setting of the book changed (a sheet name among them); its calculation state is
         * refreshed and the engine's indexes are rebuilt before their next use
         */
        public void bookChanged(Workbook book)
        {
            // getCalcChain creates the engine if needed; the book is refreshed only when it has
            // its own calcEngine, but the engine is marked dirty in every case.
            if(book.calcEngine != null)
                getCalcChain().refreshBook(book);
            getCalcChain().markDirty();
        }

        /**
         * sheets or names of the book changed; the engine's indexes are rebuilt and the views reset
         */
        public void structureChanged(Workbook book)
        {
            getCalcChain().markDirty();
            book.notifyListeners();
        }

        /**
         * resets the views of every book of the session
         */
        public void refreshViews()
        {
            // Every book of the session has its listeners notified, not just the one that changed.
            for(int i = 0; i < books.getCount(); i++)
                books.getBook(i).notifyListeners();
        }
    }

    private static final WeakHashMap<com.selnotia.util.Workbook, WeakReference<Session>> sessions = new WeakHashMap<com.selnotia.util.Workbook, WeakReference<Session>>();

    private final com.selnotia.util.Workbook context;
    private final BookList books = new BookList(this);
    private FormulaEngine engine;
    private FormulaContext formulaContext;
    public final Events events = new Events();

    private Session(com.selnotia.util.Workbook context)
    {
        this.context = context;
    }

    public static Session forContext(com.selnotia.util.Workbook context)
    {
        // The lock covers both lookup and insert, as WeakHashMap is not synchronized, so
        // concurrent callers for one context get the same session.
        synchronized(sessions)
        {
            WeakReference<Session> ref = sessions.get(context);
            Session session = ref != null ? ref.get() : null;
            if(session == null)
                sessions.put(context, new WeakReference<Session>(session = new Session(context)));
            return session;
        }
    }

    public com.selnotia.util.Workbook getContext()
    {
        return context;
    }

    public BookList getBooks()
    {
        return books;
    }

    public void register(Workbook book)
    {
        // The book joins the list before the engine hears of it, so an engine that getCalcChain
        // creates here is initialised with a list that already holds the book.
        books.add(book);
        getCalcChain().registerBook(book);
    }

    public void unregister(Workbook book)
    {
        books.remove(book);
        // No engine is created just to mark it; before one exists there are no indexes to rebuild.
        if(engine != null)
            engine.markDirty();
    }

    /**
     * the session's formula engine, made on first use
     */
    public synchronized FormulaEngine getCalcChain()
    {
        // The method is synchronized, so the engine is created and initialised with the session's
        // books and context only once.
        if(engine == null)
        {
            engine = new FormulaEngine();
            engine.init(books, context);
        }
        return engine;
    }

    public synchronized FormulaContext getFormulaContext()
    {
        if(formulaContext == null)
            formulaContext = new FormulaContext();
        return formulaContext;
    }

    /**
     * names of some book changed; the engine rebuilds its name index before its next use
     */
    public void namesChanged()
    {
        if(engine != null)
            engine.markDirty();
    }

    /**
     * brings the engine's indexes up to date
     */
    public void flush()
    {
        // Does nothing before the engine exists.
        if(engine != null)
            engine.flush();
    }
}
