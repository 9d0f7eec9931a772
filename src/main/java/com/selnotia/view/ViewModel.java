/*
 * Holds the ControlViews shown of one model in the order they were added, and repaints all of them
 * when changed() is called. Views join and leave only through the package-private addView and
 * removeView. Copying always passes through the final copyFields into copyFrom.
 */
package com.selnotia.view;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.SharedBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The model a control's views show: it keeps the views made on it and has them painted again when
 * it changes. A copy runs copyFrom down the class chain.
 */
public class ViewModel extends SharedBase {

    private final List<ControlView> views = new ArrayList<ControlView>();

    public ViewModel()
    {
    }

    protected ViewModel(ViewModel from, CopyContext context)
    {
        super(from, context);
    }

    /** the views shown of this model, the newest last */
    public List<ControlView> getViews()
    {
        // This is the live list, not a copy, so changing it changes which views changed()
        // repaints.
        return views;
    }

    void addView(ControlView view)
    {
        views.add(view);
    }

    void removeView(ControlView view)
    {
        views.remove(view);
    }

    /** has every view of the model painted again */
    public void changed()
    {
        // The loop walks the live ArrayList, so a refresh that adds or removes a view here ends
        // the loop with ConcurrentModificationException.
        for (ControlView view : views)
            view.refresh();
    }

    @Override
    protected final void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy)
    {
        copyFrom(other, copyinfo);
    }

    /** takes over the fields of source; a subclass copies its own and calls this */
    protected void copyFrom(Const source, CopyContext context)
    {
        super.copyFields(source, context, CopyStrategy.DEFAULT);
    }
}
