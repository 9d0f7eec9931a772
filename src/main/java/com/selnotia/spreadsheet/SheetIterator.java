package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.ss.WorksheetImpl;

/**
 * Iterates the entries of a workbook group.
 */
public class SheetIterator extends RowTarget{

    /**
     * The group that is iterated.
     */
    private com.selnotia.ss.Workbook _book;


    /**
     * Flag indicating whether navigation
     * is forward or backwards.
     */
    private boolean _forward;

    /**
     * The total number of entries in the group.
     */
    private int _count=-1;

    /**
     * The position in the group.
     */
    private int _page;

    /**
     * The current entry of iteration.
     */
    private WorksheetImpl _sheet;

    /**
     * The sheet override.
     */
    private WorksheetImpl _current;

    /**
     * The range override.
     */
    private WorksheetImpl _section;

    //iteration criteria
    private SheetCriteria _filter=new SheetCriteria(this);


    /**
     * Constructor.
     * @param book the group to iterate.
     */
    public SheetIterator(com.selnotia.ss.Workbook book){
        _book=book;
    }

    /**
     * Copy
     * @return will not copy.
     */
    @Override
    final public Mutable newInstance(CopyContext context){
        // Iterators cannot be copied; both copy paths throw.
        throw new UnsupportedOperationException();
    }

    /** Not supported. */
    @Override
    final public void copy(Const obj,CopyContext source){
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the current domain of iteration.
     * @return the override if set, else the current entry.
     */
    public WorksheetImpl getCurrentRange(){
        // A range override takes precedence over the workbook reached by iteration.
        return _section!=null?_section:_sheet;
    }

    /**
     * Sets the current domain of iteration.
     * @param sheet the current domain of iteration.
     */
    public void setRangeOverride(WorksheetImpl sheet){
        _section=sheet;
    }

    /**
     * Clears the domain override.
     */
    public void clearRangeOverride(){
        _section=null;
    }

    /**
     * Gets the current sheet of iteration.
     * @return the override if set, else the sheet from the criteria.
     */
    public WorksheetImpl getSheet(){
        // A sheet override takes precedence over the sheet held by the criteria.
        return _current!=null?_current:_filter.getSheet();
    }

    /**
     * Gets the index of the current sheet of iteration.
     * @return -1 if there is no current sheet.
     */
    public int getSheetIndex(){
        WorksheetImpl sheet=getSheet();
        return sheet!=null?sheet.getSheetNumber():-1;
    }


    /**
     * Sets the current sheet of iteration.
     * @param sheet the current sheet of iteration.
     */
    public void setSheetOverride(WorksheetImpl sheet){
        _current=sheet;
    }

    /**
     * Clears the current sheet of iteration.
     */
    public void clearSheetOverride(){
        _current=null;
    }



    /**
     * Gets the iteration criteria.
     * @return ..
     */
    public CellTypeUtil getCriteria(){
        return _filter.getCriteria();
    }

    /**
     * Gets the iteration criteria row count.
     * @return ..
     */
    public int getCriteriaRowCount(){
        return _filter.getRowCount();
    }

    /**
     * Gets the iteration column count.
     * @return ..
     */
    public int getCriteriaColumnCount(){
        return _filter.getColumnCount();
    }


    /**
     * Moves to beginning.
     * @return true if next succeeded.
     */
    public boolean startForward()
    {
        return start(true);
    }

    /**
     * Moves to beginning.
     * @param forward true if forward
     * @return true if next succeeded.
     */
    public boolean start(boolean forward)
    {
        _forward=forward;
        // The workbook count is read once here, so workbooks added later are not seen until start
        // is called again. Before any start, _count is -1 and advance returns false.
        _count=_book.getSheetCount();
        // Starts at -1 so that the first advance moves to workbook 0.
        _page=-1;
        return advance();
    }


    /**
     * Moves to the next entry.
     * @return true if next succeeded.
     */
    public boolean advance(){
        // Once the end is reached, every further call returns false.
        if(_page>=_count){
            return false;
        }
        // The criteria are asked first, so remaining matches in the current workbook are used
        // before moving to the next one.
        if(_filter.hasMore()){
            return true;
        }
        for(;;){
            // Workbooks are always visited in ascending order; the direction only reaches the
            // criteria through accept.
            ++_page;
            if(_page>=_count){
                return false;
            }
            _sheet=_book.getSheetAt(_page);
            // Hidden workbooks are skipped without being offered to the criteria.
            if(!_sheet.isHidden()&&_filter.accept(_sheet,_forward)){
                break;
            }
        }
        return true;
    }
}
