package com.selnotia.spreadsheet;

import com.selnotia.format.BaseFormat;
import com.selnotia.format.Color2;
import com.selnotia.util.FlagSet;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;

import java.util.Arrays;

/**
 * Border information for a cell.
 * Each edge has its own border style and border color.
 */

public class CellBorders extends BaseFormat implements BorderFormat{
    /** array of border styles. */
    private final BorderFormat.LineStyle[] borderStyles;


    /** array of border colors. */
    private final Color2[] borderColors;

    /**
     * Copy constructor.
     */
    protected CellBorders(CellBorders other,CopyContext ctx){
        super(other,ctx);
        // Styles are copied through the context. Colors go through copyColors, which takes no
        // context.
        this.borderStyles=(BorderFormat.LineStyle[])ObjectCopier.copyArray(other.borderStyles,ctx);
        this.borderColors=ObjectCopier.copyColors(other.borderColors);
    }


    /**
     * Constructor.
     */
    public CellBorders(FormatOwner parent){
        super(parent);
        // There are seven edge slots, so Edge.getIndex must fall in 0..6. Colors start as
        // Color2(0), and styles stay null until resetDefaults fills them with LINE_STYLE_NONE.
        borderStyles=new BorderFormat.LineStyle[7];
        borderColors=new Color2[7];
        for(int i=0;i<7;i++){
            borderColors[i]=new Color2(0);
        }
    }


    /**
     * Resets the borders to their defaults.
     * All border styles are set to none.
     */
    @Override
    public void initDefaults(){
        super.initDefaults();
        Arrays.fill(borderStyles,LINE_STYLE_NONE);
    }


    /** Creates a copy of this object. */
    @Override
    public Mutable newInstance(CopyContext ctx){
        return new CellBorders(this,ctx);
    }

    public void clearBorder(BorderFormat.Edge edge){
        // A fresh Color2 is used so that the cleared edge shares no color object with the caller
        // or with other edges.
        setBorder(edge,LINE_STYLE_NONE,new Color2(0));
    }

    /**
     * Returns the border color for the given edge.
     * @param edge the border edge
     * @return the border color object for the selected edge(use as a reference)
     */
    public Color2 getBorderColor(BorderFormat.Edge edge){
        // The stored color is resolved in place and then returned itself, not a copy. A caller
        // that changes it changes this border.
        Color2 color=borderColors[edge.getIndex()];
        resolveColor(color);
        return borderColors[edge.getIndex()];
    }

    /**
     * Returns the border color object for the given edge.
     * @param edge the border edge
     * @return the border color object for the selected edge(use as a reference)
     */
    public Color2 getBorderColorRef(BorderFormat.Edge edge){
        Color2 color=borderColors[edge.getIndex()];
        resolveColor(color);
        return borderColors[edge.getIndex()];
    }




    /**
     * Returns the border style for the given edge.
     * @param edge the border edge
     * @return the border style for the selected edge
     */
    public BorderFormat.LineStyle getBorderStyle(BorderFormat.Edge edge){
        return borderStyles[edge.getIndex()];
    }

    /**
     * Sets the border color and style for the given edge.
     * @param edge the border edge
     * @param style the border style
     * @param color the border color
     */
    public void setBorder(BorderFormat.Edge edge,BorderFormat.LineStyle style,Color2 color){
        setBorderStyle(edge,style);
        setBorderColor(edge,color);
    }


    /**
     * Checks if a border has a given style index.
     *
     * @param edge  the edge.
     * @param line the line style index.
     * @return true if border has this style.
     */
     public boolean hasBorderStyle(BorderFormat.Edge edge, short line){
         try{
             // An unknown style index gives false instead of throwing.
             return getBorderStyle(edge)==styleForIndex(line);
         }catch(InvalidArgumentException e){
             return false;
         }
     }

    /**
     * Sets the border color for the given edge, making the color opaque.
     * @param edge the border edge
     * @param color the border color
     */
    public void setBorderColorOpaque(BorderFormat.Edge edge,Color2 color){
        // ORing in 0xFF000000 sets the top byte, so 0x00FF0000 becomes 0xFFFF0000. The caller's
        // Color2 is changed and then stored by reference.
        color.setValue(color.getValue()|0xFF000000);
        borderColors[edge.getIndex()]=color;
        setChanged(edge,true);
        setSpecified(edge,true);
    }

    /**
     * Sets the border color for the given edge.
     * @param edge the border edge
     * @param color the border color
     */
    public void setBorderColor(BorderFormat.Edge edge,Color2 color){
        // Stores the caller's object itself, so later changes to it show up in this border.
        borderColors[edge.getIndex()]=color;
        setChanged(edge,true);
        setSpecified(edge,true);

    }



    /**
     * Sets the border style for the given edge.
     * @param edge the border edge
     * @param newlstyle the border style index
     * @throws InvalidArgumentException if style invalid
     */
    public void setBorderStyleIndex(BorderFormat.Edge edge,short newlstyle)
    throws InvalidArgumentException{
        setBorderStyle(edge,styleForIndex(newlstyle));
    }

    /**
     * Sets the border style for the given edge.
     * @param edge the border edge
     * @param newlstyle the border style
     */
    public void setBorderStyle(BorderFormat.Edge edge,BorderFormat.LineStyle newlstyle){
        borderStyles[edge.getIndex()]=newlstyle;
        setChanged(edge,true);
        setSpecified(edge,true);

    }

    /**
     * Sets the border style and color for a given edge.
     * @param edge the border edge
     * @param newlstyle the border style index
     * @throws InvalidArgumentException if style invalid
     */
    public void setBorderByIndex(BorderFormat.Edge edge,short newlstyle,Color2 color)
    throws InvalidArgumentException{
        setBorder(edge,styleForIndex(newlstyle),color);
    }

    /**
     * Returns the string form given by the base format.
     */
    @Override
    public String toString(){
        return super.toString();
    }

    /**
     * Checks a property type.
     * @param type the type to validate
     * @throws InvalidArgumentException if type is invalid
     */
    @Override
    public void checkKey(FlagSet.Key type)
    throws InvalidArgumentException{
        // Only Edge keys are valid attributes of this format.
        if(!(type instanceof BorderFormat.Edge)){
            throw new InvalidArgumentException("InvalidArgument");
        }
    }

    /**
     * Resolves all border colors.
     */
    public void applyAllColors(){
        for(int i=0;i<borderColors.length;i++){
            resolveColor(borderColors[i]);
        }
    }

    /**
     * Gets the border style for a given numeric index.
     * @param newlstyle the int to be converted
     * @return the corresponding border style constant
     * @throws InvalidArgumentException if index invalid
     */
    protected BorderFormat.LineStyle styleForIndex(short newlstyle)
    throws InvalidArgumentException{
        // Valid codes are 0..13; anything else throws InvalidArgumentException.
        switch(newlstyle){
            case 0:
                return LINE_STYLE_NONE;
            case 1:
                return LINE_STYLE_SOLID;
            case 2:
                return LINE_STYLE_DASHDOT;
            case 3:
                return LINE_STYLE_DASHDOTDOT;
            case 4:
                return LINE_STYLE_DASH;
            case 5:
                return LINE_STYLE_DOTTED;
            case 6:
                return LINE_STYLE_SLANTED_DASHDOT;
            case 7:
                return LINE_STYLE_THIN_SOLID;
            case 8:
                return LINE_STYLE_MEDIUM_SOLID;
            case 9:
                return LINE_STYLE_MEDIUM_DASHDOT;
            case 10:
                return LINE_STYLE_MEDIUM_DASHDOTDOT;
            case 11:
                return LINE_STYLE_MEDIUM_DASH;
            case 12:
                return LINE_STYLE_THICK_SOLID;
            case 13:
                return LINE_STYLE_DOUBLE;
        }
        throw new InvalidArgumentException("InvalidArgument");
    }


    /**
     * Copies border information from a source.
     * @param src the source
     */
    @Override
    public void copy(Const src,CopyContext ctx){
          // The base copy runs, then the style and color arrays are copied into this border.
          super.copy(src,ctx);
          CellBorders other=(CellBorders)src;
          System.arraycopy(other.borderStyles,0,borderStyles,0,borderStyles.length);
          Color2[] colors=ObjectCopier.copyColors(other.borderColors);
          System.arraycopy(colors,0,borderColors,0,borderColors.length);
    }

    @Override
    public int compare(Const obj,CopyContext ctx){
         int flag=super.compare(obj,ctx);
         if(flag!=0){
             return flag;
         }
        CellBorders other=(CellBorders)obj;
        // Returns 1 for any difference and never a negative value, so this is an equality test,
        // not an ordering.
        for(int i=0;i<borderStyles.length;i++)
        if(borderStyles[i]!=other.borderStyles[i]){
            return 1;
        }
        for(int i=0;i<borderColors.length;i++)
        if(borderStyles[i]!=LINE_STYLE_NONE&&!borderColors[i].isSameAs(other.borderColors[i]) ){
            return 1;
        }
        return 0;
    }
}
