/*
 * Caches the item texts of a list or drop-down control and reports which item is shown first,
 * which has the focus and which is selected. While an owner model is set, the positions come from
 * the owner's settings and only the texts are cached here. bind swaps the owner and invalidate
 * marks the cache stale, so the next size or textAt call reads every item again through
 * lookupItem. Without an owner, the fields first, current and selected hold the state themselves,
 * and choose updates them. A copy shares the source's owner and takes its cached texts and
 * positions.
 */
package com.selnotia.ss;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a list or drop-down control as its view shows them: their texts, read from the
 * control's input range, the first one shown, the one with the focus and the one selected (-1 for
 * none). Items made before their control has a model are bound to it when it joins a drawing.
 */
public class ControlItems extends MutableConst {

    /**
     * The model the items read from and store into; null keeps all state in this object, and only
     * bind reassigns it.
     */
    private ControlModelBase owner;
    private final List<String> texts = new ArrayList<String>();
    /**
     * Whether texts matches the control; while false, the next reader calls load first.
     */
    private boolean loaded;
    private int first;
    private int current;
    private int selected = -1;

    public ControlItems(ControlModelBase owner)
    {
        this.owner = owner;
    }

    /** makes the items those of owner's control */
    void bind(ControlModelBase owner)
    {
        // Rebinding to the same owner keeps the cache; only a different owner forces a reload.
        if (this.owner != owner) {
            this.owner = owner;
            loaded = false;
        }
    }

    /** reads the texts of the items from the control's input range */
    private void load()
    {
        texts.clear();
        if (owner != null) {
            int count = owner.countItems();
            for (int i = 0; i < count; i++)
                texts.add(owner.lookupItem(i).toString());
        }
        loaded = true;
    }

    /** has the items read again from the control when next asked for */
    void invalidate()
    {
        // Without an owner there is nothing to read, so the texts stay marked as loaded.
        if (owner != null)
            loaded = false;
    }

    private void ensureLoaded()
    {
        if (!loaded)
            load();
    }

    /** the text of item index; read again from the cells with <code>refresh</code> */
    public CharBuffer textAt(int index, boolean refresh)
    {
        // refresh rereads every item, not just index, so a refreshing call costs one lookup per
        // item.
        if (refresh || !loaded)
            load();
        // An index outside the loaded items gives an empty buffer instead of an exception.
        return new CharBuffer(index >= 0 && index < texts.size() ? texts.get(index) : "");
    }

    public int size()
    {
        ensureLoaded();
        return texts.size();
    }

    /** the item with the focus */
    public int current()
    {
        int selected = selected();
        // A list owner with a selection puts the focus on the selection; otherwise the stored
        // current is used, e.g. selected -1 gives current.
        return selected >= 0 && owner != null && owner.hasItems() ? selected : current;
    }

    /** the first item shown */
    public int first()
    {
        // With an owner, the first shown item is computed from the selection so that it stays in
        // view.
        return owner != null ? owner.firstShown(selected()) : first;
    }

    /** the selected item, -1 for none; the value of a control without items */
    public int selected()
    {
        // A control without items reports its value here (check state or position), so the result
        // can exceed size.
        if (owner != null)
            return owner.hasItems() ? owner.selectedItem() : owner.value();
        return selected;
    }

    @Override
    public void clear()
    {
        texts.clear();
        first = 0;
        current = 0;
        selected = -1;
        // Without an owner the emptied texts are already right; with one they must be read again.
        loaded = owner == null;
    }

    /**
     * selects item index (none when it is out of range) and gives it the focus; the control keeps
     * the selection and with <code>notify</code> writes it to its linked cell. A control without
     * items takes index as its value.
     */
    public void choose(int index, boolean notify)
    {
        // Controls without items skip the bounds check below; setValue limits the value by the
        // control's type.
        if (owner != null && !owner.hasItems()) {
            owner.setValue(index, notify);
            return;
        }
        // An index out of range, e.g. 5 with three items, becomes -1; size loads the texts first
        // if needed.
        selected = index >= 0 && index < size() ? index : -1;
        // Clearing the selection leaves the focus where it was.
        if (selected >= 0)
            current = selected;
        // Without an owner the view only scrolls back: a selection above first becomes first, and
        // one below it leaves first alone.
        if (owner != null)
            owner.store(selected, notify);
        else if (selected >= 0 && selected < first)
            first = selected;
    }

    @Override
    public Mutable newInstance(CopyContext ctx)
    {
        // The copy keeps the same owner; copy then fills in the cached state.
        return new ControlItems(owner);
    }

    @Override
    public void copy(Const other, CopyContext ctx)
    {
        ControlItems from = (ControlItems) other;
        texts.clear();
        texts.addAll(from.texts);
        loaded = from.loaded;
        first = from.first;
        current = from.current;
        selected = from.selected;
    }
}
