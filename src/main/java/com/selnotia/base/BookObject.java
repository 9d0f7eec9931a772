/*
 * Base for objects that listen to a shared workbook context, take its lock around operations, and
 * copy through the sheet-level copy context. Copying goes through the final copy, which converts
 * any copy context to the sheet kind and calls copyFrom with a resolver built from the source and
 * the target. Subclasses extend copyFrom and newInstance rather than these entry points. The
 * context field changes only through setContext or setBook, never through attach itself.
 */
package com.selnotia.base;

import com.selnotia.client.BookClient;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.ReferenceResolver;

/**
 * Base of the objects that belong to a book context: the object is a client of its context, which
 * tells it through setBook when it joins, moves or leaves; it copies itself through a sheet copy
 * context, a subclass copying its own fields in copyFrom before the base does.
 */
public abstract class BookObject extends MutableConst implements BookClient {

    private com.selnotia.util.Workbook context;

    protected BookObject()
    {
    }

    public com.selnotia.util.Workbook getContext()
    {
        return context;
    }

    public void setContext(com.selnotia.util.Workbook context)
    {
        this.context = context;
    }

    /**
     * called by the context when the object joins it, and with null when it leaves
     */
    public void setBook(com.selnotia.util.Workbook book)
    {
        // Passing the same context again does nothing, so repeated notices leave the object
        // unchanged.
        if(book != context)
            setContext(book);
    }

    /**
     * makes the object a client of the context, leaving its former context; a null context gives
     * the object a context of its own
     */
    protected void attach(com.selnotia.util.Workbook context)
    {
        // An object with no context still gets one of its own, so it always ends up listening to
        // some context.
        if(context == null)
            context = new com.selnotia.util.Workbook();
        if(context == this.context)
            return;
        // The object leaves its old context before joining the new one, so it is not left
        // listening to its former context.
        if(this.context != null)
            this.context.removeListener(this);
        context.addListener(this);
    }

    /**
     * enters an operation on the object: the current thread takes the context's lock, as often
     * as it enters; every call is paired with endOperation
     */
    public void beginOperation()
    {
        // Without a context the call does nothing. endOperation must find the same context, or the
        // unlock goes to a different lock than the one taken.
        if(context != null)
            context.lock();
    }

    /**
     * leaves an operation entered with beginOperation
     */
    public void endOperation()
    {
        if(context != null)
            context.unlock();
    }

    /**
     * a new, empty object of the same kind for the given copy
     */
    protected abstract Mutable newInstance(com.selnotia.ss.CopyContext context);

    @Override
    public final Mutable newInstance(com.selnotia.util.CopyContext context)
    {
        return newInstance(sheetContext(context));
    }

    /**
     * copies other into this object; the resolver decides per member whether it is linked or
     * copied
     */
    @Override
    public final void copy(Const other, com.selnotia.util.CopyContext context)
    {
        com.selnotia.ss.CopyContext copycontext = sheetContext(context);
        copyFrom(other, copycontext, new ReferenceResolver(other, this, copycontext));
    }

    /**
     * joins the other object's context when this one has none
     */
    protected void copyFrom(Const other, com.selnotia.ss.CopyContext context, ReferenceResolver resolver)
    {
        BookObject from = (BookObject)other;
        // An object that already has a context keeps it; only one with none joins the source's
        // context.
        if(this.context == null && from.context != null)
            attach(from.context);
    }

    private static com.selnotia.ss.CopyContext sheetContext(com.selnotia.util.CopyContext context)
    {
        // A null or plain copy context is wrapped in a new sheet copy context; one already of that
        // kind is used as it is.
        if(context instanceof com.selnotia.ss.CopyContext)
            return (com.selnotia.ss.CopyContext)context;
        return new com.selnotia.ss.CopyContext(context);
    }

    /**
     * leaves the context
     */
    @Override
    public void dispose()
    {
        if(context != null)
            context.removeListener(this);
    }
}
