/*
 * Routes the copy hooks of MutableConst to subclass methods. newInstance is final and calls
 * newCopy, and copy is final and calls copyValues unless the source is this object. Subclasses
 * supply newCopy, may extend copyValues, and give a view id and a way to clear the selection.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * Base of the view infos of a book: a copy is made by the subclass's newCopy and filled by its
 * copyValues.
 */
public abstract class AbstractViewInfo extends MutableConst {

    protected AbstractViewInfo(){
    }

    protected AbstractViewInfo(AbstractViewInfo src,CopyContext ctx){
        super(src,ctx);
    }

    @Override
    public final Mutable newInstance(CopyContext ctx){
        return newCopy(ctx);
    }

    /**
     * Takes the values of another view info; copying a view info onto itself changes nothing.
     */
    @Override
    public final void copy(Const src,CopyContext ctx){
        if(src!=this){
            copyValues(src,ctx);
        }
    }

    protected abstract Mutable newCopy(CopyContext ctx);

    /**
     * Copies the values of another view info; this base holds none of its own.
     */
    protected void copyValues(Const src,CopyContext ctx){
    }

    abstract int getViewId();

    abstract void resetSelection();
}
