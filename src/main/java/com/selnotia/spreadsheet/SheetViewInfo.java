package com.selnotia.spreadsheet;

import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.Area;
import com.selnotia.ss.SheetWindowView;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * Information about a sheet's viewing mode (active tab, selected sheets, zoom etc).
 */

final public  class SheetViewInfo extends AbstractViewInfo{

    /**
     * Created once per instance, so getOwnerRef always returns the same object for a given view
     * info, and fromOwnerRef can map it back.
     */
    private final OwnerRef _ownerRef=new OwnerRef();

    /**
     * Opaque reference that leads back to this view info.
     */
    private class OwnerRef implements ViewOwner{
        SheetViewInfo getOwner(){
            return SheetViewInfo.this;
        }

    }

    private int _sheet;

    /**
     * Final, and the copy constructor takes it from the source, so a copy has the same id as the
     * view info it was copied from.
     */
    private final int _id;

    private boolean _selected;

    private boolean _showRuler;

    private boolean _showZeros;

    private boolean _showHeaders;

    private boolean _showGrid;

    private boolean _protected;

    private boolean _showOutline;

    private int _activeTab;

    private short _zoomLevel;

    private boolean _frozenPanes;

    private int _leftSplitCount;

    private int _pixelsPerInch;

    private double _splitRatio;

    private int _tabPosition;

    private final transient Workbook _book;
    private final transient Area _area;
    private WorksheetImpl _activeSheet;

    /**
     * Constructor for a sheet view info object.
     * @param book the parent book
     */
    SheetViewInfo(Workbook book){
        _book=book;
        _area=book.getSelection();
        // Each new view info takes the next id from its book; copies do not draw a new one.
        _id=_book.nextViewId();
    }

    /**
     * Copy constructor.
     */
    protected SheetViewInfo(SheetViewInfo src,CopyContext ctx){
        // Only the book, sheet index and id are set here; the display settings and the active
        // sheet are carried over by copyValues.
        super(src,ctx);
        _book=src._book;
        _area=src._area;
        _sheet=src._sheet;
        _id=src._id;
    }

    /**
     * Clears the view settings; there is nothing extra to clear here.
     */
    @Override
    public void clear(){
    }



    /**
     * Returns a copy of the sheet view info object.
     */
    @Override
    protected Mutable newCopy(CopyContext ctx){
        return new SheetViewInfo(this,ctx);
    }

    /**
     * Copies the view settings from another sheet view info object.
     * @param src the source view info
     */
    @Override
    protected void copyValues(Const src,CopyContext ctx){
        // The cast requires src to be a SheetViewInfo; any other Const fails with
        // ClassCastException.
        SheetViewInfo other=(SheetViewInfo)src;
        _showRuler=other._showRuler;
        _showZeros=other._showZeros;
        _selected=other._selected;
        _showHeaders=other._showHeaders;
        _showGrid=other._showGrid;
        _protected=other._protected;
        _showOutline=other._showOutline;
        _activeTab=other._activeTab;
        _zoomLevel=other._zoomLevel;
        _frozenPanes=other._frozenPanes;
        _leftSplitCount=other._leftSplitCount;
        _pixelsPerInch=other._pixelsPerInch;
        _splitRatio=other._splitRatio;
        _tabPosition=other._tabPosition;
        super.copyValues(src,ctx);
        // With a context, the active sheet is mapped to the copy made in that context, so the
        // copied view points at the copied sheet. With no context, as in copyFrom, both views
        // share one WorksheetImpl.
        if(ctx!=null&&other._activeSheet!=null){
            /*
                get the copy made for this context
             */
            _activeSheet=ctx instanceof com.selnotia.ss.CopyContext&&((com.selnotia.ss.CopyContext)ctx).getTargetBook()!=null?((com.selnotia.ss.CopyContext)ctx).getTargetBook().getSheetAt(other._activeSheet.getSheetNumber()):other._activeSheet;
        }else
        _activeSheet=other._activeSheet;
    }

    /**
     * This is a legacy method.  It is equivalent to the copy method.
     */
    public void copyFrom(SheetViewInfo from){
        // Passing a null context makes the copy share the active sheet rather than map it to a
        // copied one.
        this.copy(from,null);
    }

    /**
     * Returns the top visible row of the sheet.
     * @return the first row visible on the sheet.
     */
    public int getTopRow(){
        return _area.getFirstVisibleTab();
    }

    /**
     * Returns a count of the number of selections
     * @return The count of selections
     */
    public int countSelected(){
        int count=0;
        // Counts down over every sheet of the book, so a book with no sheets gives 0. Each index
        // must have a view state for this info.
        for(int i=_book.getSheetCount();i-->0;)
        if(getEntry(i).isSelected()){
            ++count;
        }
        return(count);
    }

    /**
     * Unselect all sheets on the workbook.
     * This method marks all sheets as unselected in the workbook.
     */
    private void deselectAll(){
        for(int i=_book.getSheetCount();i-->0;)
        if(getEntry(i).isSelected()){
            getEntry(i).deselect();
        }
    }

    /**
     * Returns the id of this view info.
     */
    @Override
    int getViewId(){
        return _id;
    }

    /**
     * Returns the sheet's zoom ratio.
     * @return the sheet's zoom ratio
     */
    public double getZoomRatio(){
        return _area.getTabRatio();
    }

    /**
     * Returns the sheet's zoom level.
     * @return the sheet's zoom level
     */
    public short getZoomLevel(){
        return _zoomLevel;
    }


    /**
     * Sets the index of the sheet viewinfo.
     * @param index the index.
     */
    void setSheetIndex(int index){
        // Every sheet gets a view state for this info. Until the book is initialized the active
        // sheet is left as it is.
        _sheet=index;
        for(int i=0;i<_book.getSheetCount();i++){
            _book.getSheetAt(i).getView(_area);
        }
        if(_book.isInitialized()){
            fixActiveSheet();
        }
    }

    /**
     * Resets the active tab and top row and selects the first sheet.
     */
    @Override
    void resetSelection(){
       _activeTab=0;
       _area.setFirstVisibleTab(0);
        // When getSheetEntry(0) yields null, the active tab and top row are reset but no sheet is
        // selected.
        _activeSheet=(WorksheetImpl)_book.getSheet(0);
       if(_activeSheet!=null){
           fixActiveSheet();
           setSelected(0,true);
       }
    }

    /**
     * Sets all the options to their default settings.
     */
    public void setDefaults(){
        clear();
        _zoomLevel=1;
        _frozenPanes=true;
        _showGrid=true;
        _area.setTabState(1);
        _protected=true;
        // _selected and _hidden are flags of this view; per-sheet selection is kept in each
        // sheet's SheetWindowView.
        _selected=true;
        _area.setHidden(true);
        _showOutline=true;
        _showHeaders=false;
        _showZeros=false;
        _showRuler=false;

        _area.setTabRatio(.6);
        _leftSplitCount=4;
        _pixelsPerInch =96;
        _splitRatio=.5;
        _tabPosition=1;
        _area.getBounds().set(240,90,11340,6795);

        _area.setFirstVisibleTab(0);
        _activeTab=0;
        // The defaults above are set before fixActiveSheet runs, and fixActiveSheet may still
        // deselect hidden sheets.
        _activeSheet=(WorksheetImpl)_book.getSheet(0);
        if(_activeSheet!=null){
            fixActiveSheet();
            setSelected(0,true);
        }
    }

    /**
     * Returns a flag indicating whether tabs are visible on the sheet.
     * @return a flag indicating whether tabs are visible on the sheet.
     */
    public boolean getShowTabs(){
        return _area.getTabState()!=0;
    }

    /**
     * Returns a flag indicating whether the sheet at the index is selected.
     * @param sheetIndex the index of the sheet
     * @return true if the index is in range and the sheet is selected
     */
    public boolean isSheetVisible(int sheetIndex){
        // This tests selection, not hidden state. An index at or past the sheet count gives false
        // without calling getEntry.
        return sheetIndex<_book.getSheetCount()&&getEntry(sheetIndex).isSelected();
    }


    /**
     * Returns true if the sheet is currently displaying grid lines
     * @return true if the sheet is currently displaying grid lines
     */
    public boolean getShowGrid(){
        return _showGrid;
    }

    /**
     * Returns true if headers are shown on the sheet.
     * @return true if headers are shown on the sheet.
     */
    public boolean getShowHeaders(){
        return _showHeaders;
    }

    /**
     * Sets the active tab of the sheet.
     */
    public void setActiveTab(int tab){
        _activeTab=tab;
        _activeSheet=(WorksheetImpl)_book.getSheet(tab);
        // A tab that is already selected keeps any other selected sheets. Otherwise it becomes the
        // only selected sheet.
        if(!isSheetVisible(tab)){
            selectOnly(tab);
        }
        notifyChanged();
    }

    /**
     * Selects only the sheet at the given index.
     */
    public void selectOnly(int sheetIndex){
        for(int i=_book.getSheetCount();i-->0;){
            // deselectOthers is false so that no call in this loop triggers deselectAll, which
            // would also clear the sheet being selected.
            setSelectedFlags(i,(i==sheetIndex),false,false);
        }
    }

    /**
     * Sets whether the sheet is selected.
     */
    public void setSelected(int sheetIndex,boolean visible){
        setSelectedAndSync(sheetIndex,visible,true);
    }

    /**
     * Sets whether the sheet is selected.
     */
    public void setSelectedAndSync(int sheetIndex,boolean visible,boolean syncActive){
        setSelectedFlags(sheetIndex,visible,syncActive,true);
    }

    /**
     * Sets whether the sheet is selected.
     * @param sheetIndex the sheetindex.
     * @param visible true if selected
     * @param syncActive true if sync active
     * @param deselectOthers true to clear the other selections when more than one is selected.
     */
    public void setSelectedFlags(int sheetIndex,boolean visible,boolean syncActive,boolean deselectOthers){
        // Does nothing, and sends no change notice, when the sheet already has the requested
        // state.
        if(visible!=isSheetVisible(sheetIndex)){
            SheetWindowView state=getEntry(sheetIndex);
            state.setSelected(visible,syncActive);

            if(deselectOthers&&countSelected()>1){
                /*
                    more than one selected, deselect the others.
                 */
                deselectAll();
                state.setSelected(visible,syncActive);
            }

            notifyChanged();
        }
    }

    /**
     * Modifies the sheet's zoom level.
     *
     * @param level the zoom level for the sheet
     */
    public void setZoomLevel(short level){
        _zoomLevel=level;
        notifyChanged();
    }

    /**
     * Fixes the active sheet
     */
    void fixActiveSheet(){
        // Every sheet must end up with a view state owned by this info, so a missing one, or one
        // belonging to another info, is replaced. A sheet with a nonzero hidden state is never
        // left selected.
        for(int i=_book.getSheetCount();i-->0;){
            WorksheetImpl sheet=_book.getSheetAt(i);
            SheetWindowView state=sheet.getView(_area);
            if(state==null||(state.getArea()!=_area)){
                state=sheet.getView(_area);
            }
            if(sheet.getHiddenState()!=0){
                state.setSelected(false,false);
            }
        }
        if(_activeSheet!=null){
            int t=-1;
            //first, try to find the active sheet among the visible sheets.
            for(int i=_book.getSheetCount();(t<0)&&i-->0;){
                WorksheetImpl sheet=_book.getSheetAt(i);
                if((sheet==_activeSheet)&&(sheet.getHiddenState()==0)){
                    t=i;
                }
            }

            //if not found, make nothing active.
            if(t<0){
                _activeSheet=null;
            }else{
                _activeTab=t;
            }

        }

        // The fallback order is: a selected sheet at or after _activeTab, then a selected sheet
        // before it, then a visible sheet at or after it, then a visible sheet before it. For
        // example, with 5 sheets, _activeTab 2 and only sheet 0 selected, the first loop finds
        // nothing in 2..4 and the second finds 0.
        if(_activeSheet==null){
            //first try to find a sheet that is selected.
            //from here on.
            int nextSelected=-1;
            for(int i=(_activeTab);(nextSelected<0)&&i<_book.getSheetCount();i++){
                if(getEntry(i).isSelected()){
                    nextSelected=i;
                }
            }

            //, or a previous sheet.
            for(int i=Math.min(_activeTab,_book.getSheetCount());(nextSelected<0)&&i-->0;){
                if(getEntry(i).isSelected()){
                    nextSelected=i;
                }
            }

            //, or a visible sheet.
            for(int i=(_activeTab);(nextSelected<0)&&i<_book.getSheetCount();i++){
                if(_book.getSheetAt(i).getHiddenState()==0){
                    nextSelected=i;
                }
            }

            //, or a previous visible sheet.
            for(int i=Math.min(_activeTab,_book.getSheetCount());(nextSelected<0)&&i-->0;){
                if(_book.getSheetAt(i).getHiddenState()==0){
                    nextSelected=i;
                }
            }
            // When no sheet is selected or visible, index 0 is used.
            _activeTab=Math.max(nextSelected,0);
            _activeSheet=_book.getSheetAt(_activeTab);
        }


        // The active tab must be selected. If it is not, it becomes the only selection.
        if(!isSheetVisible(_activeTab)){
            selectOnly(_activeTab);
        }

        // syncActiveSelection dereferences _activeSheet, which the steps above have just set.
        syncActiveSelection();
        notifyChanged();
    }

    /**
     * Notify objects that info changed.
     */
    void notifyChanged(){
    }

    /**
     * Returns the sheet index of the active tab.
     * @return the sheet index of the active tab
     */
    public int getActiveTab(){
        return  _activeTab;
    }

    /**
     * Returns a reference to the active sheet.
     * @return a reference to the active sheet
     */
    public WorksheetImpl getActiveSheet(){
        return  _activeSheet;
    }

    /**
     * Returns the entry object containing information about sheets
     * selections/active cell coordinates, at the given index.
     * @return the entry containing information about sheets selections/active
     * cell coordinates, at the given index
     * @param index the sheet index of the desired sheets selections.
     */
    SheetWindowView getEntry(int index){
        return _book.getSheetAt(index).getView(_area);
    }

    /**
     * Returns the entry object of the active sheet.
     * @return the entry of the active sheet.
     */
    public SheetWindowView getActiveEntry(){
        // Requires an active sheet; a null _activeSheet throws NullPointerException.
        return _activeSheet.getView(_area);
    }

    /**
     * Returns the workbook containing these sheet view information.
     * @return the workbook containing these sheet view information.
     */
    public Workbook getWorkbook(){
        return _book;
    }

    /**
     * Returns an array of flags for individual selections.
     * @return an array of flags for individual selections.
     */
    public boolean[] getSelectionFlags(){
        // The array is indexed by sheet index and is sized to the current sheet count.
        boolean[] flags=new boolean[_book.getSheetCount()];
        for(int i=flags.length;i-->0;){
            flags[i]=(getEntry(i).isSelected());
        }
        return flags;
    }

    /**
     * Sets the active tab and clears the active sheet.
     */
    void resetActive(int activeTab,ContentSource table){
        _activeTab=activeTab;
        // Clearing the active sheet makes the next fixActiveSheet choose the sheet again,
        // searching from activeTab.
        _activeSheet=null;
    }

    /**
     * Sets the view info for this sheet.
     * @param x1 the x element
     * @param y1 the y element
     * @param x2 the x2 element
     * @param y2 the y2 element
     * @param activeTab the active tab
     * @param topRow the top visible row of the sheet
     * @param leftCol the left visible column (unused)
     * @param zoomRatio the zoom ratio
     * @param showRuler true if the ruler is shown
     * @param showZeros true if zeros are displayed on the sheet
     * @param zoomLevel the zoom level for the sheet
     */
    void applyViewParams(int x1,int y1,int x2,int y2,int activeTab,int topRow,int leftCol,
                         double zoomRatio,boolean showRuler,boolean showZeros,short zoomLevel,
                         ContentSource table){
        _area.getBounds().set(x1,y1,x2,y2);
        _activeTab=activeTab;
        // As in resetActive, the sheet is chosen again from activeTab by the next fixActiveSheet.
        _activeSheet=null;
        _area.setFirstVisibleTab(topRow);
        _area.setTabRatio(zoomRatio);
        _showRuler=showRuler;
        _showZeros=showZeros;
        _zoomLevel=zoomLevel;
    }

    /**
     * Sets the view info for this sheet.
     * @param x1 the x element
     * @param y1 the y element
     * @param x2 the x2 element
     * @param y2 the y2 element
     * @param activeTab the active tab
     * @param topRow the top visible row of the sheet
     * @param zoomRatio the zoom ratio
     * @param showRuler true if the ruler is shown
     * @param showZeros true if zeros are displayed on the sheet
     * @param zoomLevel the zoom level for the sheet
     */
    public void setViewParams(int x1,int y1,int x2,int y2,int activeTab,int topRow,
                               double zoomRatio,boolean showRuler,boolean showZeros,short zoomLevel){
        _area.getBounds().set(x1,y1,x2,y2);
        _activeTab=activeTab;
        _activeSheet=null;
        _area.setFirstVisibleTab(topRow);
        _area.setTabRatio(zoomRatio);
        _showRuler=showRuler;
        _showZeros=showZeros;
        _zoomLevel=zoomLevel;
    }

    /**
     * Gets a copy of the bounds of the window that the view info corresponds to.
     * @return the bounds of the window
     */
    public ShapeStyle getBounds(){
        // Returns a new ShapeStyle, so changing the result does not move this view's bounds.
        return new ShapeStyle(_area.getBounds().left,_area.getBounds().top,_area.getBounds().right,_area.getBounds().bottom);
    }

    /**
     * Gets a flag indicating whether the ruler is being displayed.
     * @return true if the ruler is displayed
     */
    public boolean getShowRuler(){
        return _showRuler;
    }

    /**
     * Returns a flag indicating if the 0 values for cells are shown.
     */
    public boolean getShowZeros(){
        return _showZeros;
    }

    /**
     * Gets the number of sheets selected.
     * @return the number of selected sheets
     */
    int countSelectedSheets(){
        // Counts the same way as countSelected.
        int total=0;
        for(int i=_book.getSheetCount();i-->0;){
            if(getEntry(i).isSelected()){
                ++total;
            }
        }
        return total;
    }


    /**
     * Gets the sheet index.
     * @return the sheet index
     */
    int getSheetIndex(){
        return _sheet;
    }

    /**
     * Updates state on the active window to all selected entries
     */
    void syncActiveSelection(){
        // Copies the active sheet's state into every other selected sheet. The active sheet must
        // be set.
        SheetWindowView active=_activeSheet.getView(_area);
        for(int i=_book.getSheetCount();i-->0;){
            SheetWindowView entry=getEntry(i);
            if((entry!=active)&&(entry.isSelected())){
                entry.copyFrom(active);
            }
        }
    }

    /**
     * Retrieves an opaque reference to this sheet view info.
     * @return an opaque reference to this sheet view info.
     */
    public ViewOwner getOwnerRef(){
        return _ownerRef;
    }

    /**
     * Used in conjunction with getOwnerRef.
     * @param refference reference returned by getOwnerRef()
     * @return the sheet view info, or null if the reference is null.
     */
    public static SheetViewInfo fromOwnerRef(ViewOwner refference){
        // Only references obtained from getOwnerRef are accepted; any other ViewOwner fails the
        // cast.
        return refference!=null?((OwnerRef)refference).getOwner():null;
    }

}
