package com.selnotia;

import com.selnotia.format.Color2;
import com.selnotia.font.Font2;
import com.selnotia.format.FontFormat2;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;

/**
 * The RangeStyle class represents cell formatting information in a Excel file or Chart Property, which includes
 * Font, Border, Border Color, Cell Interior Color, Horizontal Align, Indent, Vertical Align, Locked or not,  
 * Hidden or not, Orientation, How the text Wraps or Rotates.
 * <P/>
 * A RangeStyle object can be retrieved from an Excel Sheet using Range.getRangeStyle,
 * Modify the RangeStyle object, then call Range.setRangeStyle(RangeStyle) to do the change to Excel sheet.
 * RangeStyle objects can also be shared among Range(s) when multiple cell(s) with same styles. 
 * 
 */ 
public class RangeStyle{
  /** No border. */
  public static final short BorderNone        = 0x00; 	       
  /** Thin border. */
  public static final short BorderThin        = 0x01;
  /** Medium border. */
  public static final short BorderMedium      = 0x02;
  /** Dashed border. */
  public static final short BorderDashed      = 0x03;
  /** Dotted border. */
  public static final short BorderDotted      = 0x04;
  /** Thick line. */
  public static final short BorderThick       = 0x05;
  /** Double line. */
  public static final short BorderDouble      = 0x06;
  /** Hairline. */
  public static final short BorderHair        = 0x07;	    
  /** Medium dashed line. */
  public static final short BorderMediumDash = 0x08;
  /** Dash-dot line. */
  public static final short BorderDashDot = 0x09;
  /** Medium dash-dot line. */
  public static final short BorderMediumDashDot = 0x0A;
  /** Dash-dot-dot line. */
  public static final short BorderDashDotDot = 0x0B;
  /** Medium dash-dot-dot line. */
  public static final short BorderMediumDashDotDot = 0x0C;
  /** Slanted dash-dot line. */
  public static final short BorderSlantedDashDot = 0x0D;

  /** General alignment */
  public static final short HorizontalAlignmentGeneral = 0;
  /** Horizontal left alignment */
  public static final short HorizontalAlignmentLeft = 1;
  /** Horizontal center alignment */
  public static final short HorizontalAlignmentCenter  =2;
  /** Horizontal right alignment */
  public static final short HorizontalAlignmentRight = 3;
  /** Horizontal fill alignment */
  public static final short HorizontalAlignmentFill = 4;
  /** Horizontal justify alignment */
  public static final short HorizontalAlignmentJustify = 5;
  /** Center across cells */
  public static final short HorizontalAlignmentCenterAcrossCells = 6;
  
  /** Top vertical alignment */
  public static final short VerticalAlignmentTop = 0;
  /** Center vertical alignment */
  public static final short VerticalAlignmentCenter  =1;
  /** Bottom vertical alignment */
  public static final short VerticalAlignmentBottom = 2;
  /** Justify alignment */
  public static final short VerticalAlignmentJustify = 3;
  
  /** No Pattern */
  public static final short PatternNull = 0;
  /** Solid Pattern */
  public static final short PatternSolid = 1;
  
  /** Cell content is not rotated. */
  public static final short OrientationNone = 0;
  /** Cell content is vertically stacked in a downward direction. */
  public static final short OrientationTopToBottom = 91;
  /** Cell content is rotated 90 degrees counter clockwise (up). */
  public static final short OrientationCounterClockwise = 90;
  /** Cell content is rotated 90 degrees clockwise (down). */
  public static final short OrientationClockwise = -90;
  
  /** no underline */
  public static final short UnderlineNone = 0;
  /** single underline */
  public static final short UnderlineSingle = 1;
  /** double underline */
  public static final short UnderlineDouble = 2;
  
  /**
   * Every accessor reads or writes this CellFormat directly. RangeStyles built on the same
   * CellFormat therefore see each other's changes.
   */
  private CellFormatImpl format;
  
  
  /**
   * Stored as given, with no copy and no null check.
   */
  RangeStyle(CellFormatImpl cellFormat){
    format = cellFormat;
  }
  
  /**
   * Copies from another RangeStyle to this one.
   * @param rs RangeStyle that we want to copy.
   */
  public void copy(RangeStyle rs){
    // A fresh CopyContext is used for each call, so nothing carries over between copies. A null rs
    // fails on rs.getFormat().
    format.copy(rs.getFormat(), new CopyContext());
    // the copy gives every part of the source's format, not only the parts changed on it
    format.useAllFormat();
  }
  
  /**
   * Returns the live CellFormat, which copy() reads from the source RangeStyle.
   */
  CellFormatImpl getFormat(){
    return format;
  }
  
  /**
   * The steps run in a fixed order. The font is built from the current one and tied to this
   * workbook's format table, then installed on the cell format, and only then registered with the
   * workbook.
   */
  Font2 createXf(){
    Workbook workbook = format.getWorkbook();
    Font2 font = new Font2(workbook.getContext());
    // The table is attached before the font is installed or registered, so both later steps
    // receive a font already bound to this workbook.
    font.copyFrom(format.getFontFormat());
    format.setFontFormat(font);
    // Returns findFont's result rather than the local font object, while the cell format
    // keeps the local one.
    return workbook.findFont(font);
  }
  
  /**
   * Gets the Format type of this range.
   */
  public int getFormatType(){
    return format.getFormatType();
  }
  
  /**
   * Gets Custom Number Format of current range if exist
   * @see #setCustomFormat(String)
   */
  public String getCustomFormat(){
    // Returns the format string currently stored. setCustomFormat may also change getFormatType
    // when the string is valid.
    return format.getNumberFormat().getFormatString();
  }
  
  /**
   * Sets Custom Number Format for current range
   * Note that the Format Type of current range will change if a valid custom format is passed in
   * @param format
   * @see #getCustomFormat()
   */
  public void setCustomFormat(String format) throws Exception{
    // The parameter shadows the field named format, so the field is reached through this.
    this.format.getNumberFormat().setFormatString(format);
  }
  
  /**
   * Returns whether the cells of this range style are merge or not.
   * @see #setMergeCells(boolean)
   */
  public boolean getMergeCells(){
    return format.isMergeCells();
  }
  
  /**
   * Sets whether the cells of this range style are merge or not.
   * @param mergeCells
   * @see #getMergeCells()
   */
  public void setMergeCells(boolean mergeCells){
    format.setMergeCells(mergeCells);
  }
  
  /** 
   * Gets the font name.
   * @see #setFontName(String)
   */
  public String getFontName(){
    return format.getFontName();
  }
  
  /** 
   * Sets font name
   * @param name
   * @see #getFontName()
   */
  public void setFontName(String name){
    format.setFontName(name);
  }
  
  /** 
   * Gets the font character set index
   * @see #setFontCharSet(int) 
   */
  public int getFontCharSet(){
    return format.getFontCharSet();
  }
  
  /** 
   * Sets the font character set index
   * @param charset the character set from FontCharset
   * @see #getFontCharSet()
   */
  public void setFontCharSet(int charset){
    format.setFontCharSet(charset);
  }
  
  /** 
   * Gets font size(number of points).
   * @see #setFontSize(int)
   */
  public int getFontSize(){
    return format.getFontSize(); 
  }
  
  /** 
   * Sets font size(number of points).
   * @param size
   * @see #getFontSize()
   */
  public void setFontSize(int size){
    // Only InvalidArgumentException is caught; it is printed and dropped, so a rejected size
    // leaves the caller uninformed. Other runtime exceptions still propagate.
    try{
      format.setFontSize(size);
    }catch(InvalidArgumentException ex){
      ex.printStackTrace();
    }
  }
  
  /** 
   * Get font adjust font style.
   * @see #setFontItalic(boolean)
   */
  public boolean getFontItalic(){
    return format.isFontItalic();
  }
  
  /** 
   * Sets whether font style is adjusted(Italic).
   * @param italic
   * @see #getFontItalic()
   */
  public void setFontItalic(boolean italic){
    format.setFontItalic(italic);
  }
 
  /** 
   * Gets Font underline type
   * @see #setFontUnderline(short)
   */
  public short getFontUnderline(){
    return format.getFont().getUnderline().getValue(); 
  }
  
  /** 
   * Sets Font underline type.
   * @param underline UnderlineNone/UnderlineSingle/UnderlineDouble
   * @see #getFontUnderline()
   */
  public void setFontUnderline(short underline){
    FontFormat2.Alignment noneStyle = FontFormat2.UNDERLINE_NONE;
    FontFormat2.Alignment style;
    // The values 0, 1 and 2 map to the shared constants. Any other value is wrapped unchecked in a
    // new Alignment: 3, for example, is passed through as it is.
    if(underline==0){
      style = FontFormat2.UNDERLINE_NONE;
    }else if(underline==1){
      style = FontFormat2.UNDERLINE_SINGLE;
    }else if(underline==2){
      style = FontFormat2.UNDERLINE_DOUBLE;
    }else{
      style = new FontFormat2.Alignment(underline);
    }
    format.getFont().setUnderline(style);
  }
 
  /** 
   * Gets whether font style is adjusted(Bold).
   * @see #setFontBold(boolean)
   */
  public boolean getFontBold(){
    return format.isFontBold();
  }
  
  /** 
   * Sets whether font style is adjusted(Bold).
   * @param bold
   * @see #getFontBold()
   */
  public void setFontBold(boolean bold){
    format.setFontBold(bold);
  }
  
  /** 
   * Returns whether font style is adjusted(Subscript).
   * @see #setFontSubscript(boolean)
   */
  public boolean isFontSubscript(){
    return format.isFontSubscript();
  }
  
  /** 
   * Sets whether font is adjusted(Subscript).
   * @param Subscript
   * @see #isFontSubscript()
   */
  public void setFontSubscript(boolean Subscript){
    format.setFontSubscript(Subscript);
  }
  
  /** 
   * Returns whether font style is adjusted(Superscript).
   * @see #setFontSuperscript(boolean)
   */
  public boolean isFontSuperscript(){
    return format.isFontSuperscript();
  }
  
  /** 
   * Sets whether font style is adjusted(Superscript).
   * @param superscript
   * @see #isFontSuperscript()
   */
  public void setFontSuperscript(boolean superscript){
    format.setFontSuperscript(superscript);
  }
  
  /** 
   * Get font adjust font style.
   * @see #setFontStrikeout(boolean)
   */
  public boolean getFontStrikeout(){
    return format.isFontStrikeout();
  }
  
  /** 
   * Sets whether font style is adjusted(Strikeout).
   * @param strikeout
   * @see #getFontStrikeout()
   */
  public void setFontStrikeout(boolean strikeout){
    format.setFontStrikeout(strikeout);
  }
 
  /** 
   * Get font adjust font style.
   * @see #setFontShadow(boolean)
   */
  public boolean getFontShadow(){
    return format.isFontShadow();
  }
  
  /** 
   * Sets whether font style is adjusted(Shadow).
   * @param shadow
   * @see #getFontShadow()
   */
  public void setFontShadow(boolean shadow){
    format.setFontShadow(shadow);
  }
 
  /** 
   * Get font adjust font style.
   * @see #setFontOutline(boolean)
   */
  public boolean getFontOutline(){
    return format.isFontOutline();
  }
  
  /** 
   * Sets whether font style is adjusted(Outline).
   * @param outline
   * @see #getFontOutline()
   */
  public void setFontOutline(boolean outline){
    format.setFontOutline(outline);
  }
 
  /** 
   * Gets font color.
   * @see #setFontColor(int)
   */
  public int getFontColor(){
    return format.getFontColor().getValue();
  }
  
  /** 
   * Sets font color.
   * @param color
   * @see #getFontColor()
   */
  public void setFontColor(int color){
    format.setFontColor(new Color2(color, color));
  }
  
  /**
   * Returns whether the cell's content is shrunk to fit the column's width.
   * Text wrapping and ShrinkToFit cannot be used together. 
   * @see #setShrinkToFit(boolean)
   */
  public boolean isShrinkToFit(){ 
    return format.getAlignment().isShrinkToFit();
  }
  
  /**
   * Sets whether the cell's content is shrunk to fit the column's width.
   * Text wrapping and ShrinkToFit cannot be used together. 
   * @param shrinktofit
   * @see #isShrinkToFit()
   * @see com.selnotia.RangeStyle#isWordWrap()
   */
  public void setShrinkToFit(boolean shrinktofit){
    // Only the shrink flag is written in this method; no word-wrap call is made, even though the
    // two settings are documented as exclusive.
    format.getAlignment().setShrinkToFit( shrinktofit);
  }
  
  /**
   * Returns whether text is wrapped inside a cell. 
   * @see #setWordWrap(boolean)
   */
  public boolean isWordWrap(){
    return format.isWordWrap();
  }
  
  /**
   * Sets whether text is wrapped inside a cell. 
   * @param wrap
   * @see #isWordWrap()
   */
  public void setWordWrap(boolean wrap){
    format.setWordWrap(wrap);
  }

  /** 
   * Get fill pattern,such as RangeStyle.PatternNull, RangeStyle.PatternSolid.
   * @see #setPattern(short)
   */
  public short getPattern(){
    return format.getPattern();
  }
  
  /** 
   * Sets fill pattern.
   * @param pattern type,such as RangeStyle.PatternNull, RangeStyle.PatternSolid
   * @see #getPattern()
   */
  public void setPattern(short pattern){
    format.setPattern(pattern);
  }
  
  /**
   * Returns the GradientShadingStyle.
   * @see #setGradientTwoColor(int, int, int, int)
   */  
  public int getGradientShadingStyle(){
    return format.gradientShadingStyle;
  }
  
  /**
   * Sets the Gradient Shading Style
   * @param ShadingStyle style of shading(-1:no shading,0:vertical,1:horizontal,2:diagonal up,3:diagonal down,4:gradient from center)
   * @param ShadingVariant variant of shading(if ixShadingStyle is -1(no shading),this flag is undefined. otherwise:0:1 color:1 color to gray)
   * @see #getGradientShadingStyle()
   */
  public void setGradientTwoColor(int ShadingStyle,int ShadingVariant,int fg,int bg){
    // The fill pattern is set first, then both pattern colors, then the two shading fields. fg and
    // bg can be read back through getPatternFG and getPatternBG.
    format.setPattern((short)51);
    format.setPatternForeground(new Color2(fg,fg));
    format.setPatternBackground(new Color2(bg,bg));
    // Style and variant are stored without checks; -1 stands for no shading, as the Javadoc says.
    // getGradientShadingStyle reads back only the style, not the variant.
    format.gradientShadingStyle=ShadingStyle;
    format.gradientShadingVariant=ShadingVariant;
  }

  
  /** 
   * Get fill background color.
   * @see #setPatternBG(int)
   */
  public int getPatternBG(){
    return format.getPatternBackground().getValue();
  }
  
  /** 
   * Sets fill background color.
   * @param bg
   * @see #getPatternBG()
   *
   */
  public void setPatternBG(int bg){
    format.setPatternBackground(new Color2(bg, bg));
  }
  
  /** 
   * Get fill foreground color.
   * @see #setPatternFG(int)
   */
  public int getPatternFG(){
    return format.getPatternForeground().getValue();
  }
  
  /** 
   * Sets fill foreground color.
   * @param fg
   * @see #getPatternFG()
   * 
   */
  public void setPatternFG(int fg){
    format.setPatternForeground(new Color2(fg, fg));
  }
  
  /** 
   * Gets Horizontal text align.
   * @see #setHorizontalAlignment(short)
   */
  public short getHorizontalAlignment(){
    return format.getHorizontalAlignment();  
  }
  
  /** 
   * Sets Horizontal text align. 
   * @param alignment
   * @see #getHorizontalAlignment()
   * @see #HorizontalAlignmentLeft
   * @see #HorizontalAlignmentCenter
   * @see #HorizontalAlignmentRight
   */
  public void setHorizontalAlignment(short alignment){
    // Every exception is discarded without trace, so a rejected alignment gives no signal. Read
    // getHorizontalAlignment back to confirm the change.
    try{
      format.setHorizontalAlignment(alignment);
    }catch(Exception e){
    }
  }
  
  /** 
   * Get Vertical text Alignment.
   * @see #setVerticalAlignment(short)
   */
  public short getVerticalAlignment(){
    return format.getVerticalAlignment();
  }
  
  /** 
   * Sets Vertical text Alignment.
   * @param alignment
   * @see #getVerticalAlignment()
   * @see #VerticalAlignmentTop
   * @see #VerticalAlignmentCenter
   * @see #VerticalAlignmentBottom
   * @see #VerticalAlignmentJustify
   */
  public void setVerticalAlignment(short alignment){
    // As with horizontal alignment, any failure is discarded silently.
    try{
      format.setVerticalAlignment(alignment);
    }catch(Exception e){
    }
  }

  /** 
   * Gets TOP border type.
   * @see #setTopBorder(short)
   */
  public short getTopBorder(){
    return format.getTopBorder();
  } 
  
  /** 
   * Sets TOP border type.
   * @param top
   * @see #getTopBorder()
   */
  public void setTopBorder(short top){
    // Border type setters swallow all exceptions. Expected values are
    // BorderNone..BorderSlantedDashDot, 0x00 to 0x0D.
    try{
      format.setTopBorder(top);
    }catch(Exception e){
    }
  }

  /** 
   * Gets TOP border color. 
   * @see #setTopBorderColor(int)
   */
  public int getTopBorderColor(){
    return format.getTopBorderColor();
  } 
  
  /** 
   * Sets TOP border color. The value is in the format 0x00BBGGRR.
   * @param top
   * @see #getTopBorderColor()
   */
  public void setTopBorderColor(int top){
    // Only InvalidArgumentException is caught here; other exceptions reach the caller. Colors are
    // 0x00BBGGRR, so pure red is 0x000000FF.
    try{
      format.setTopBorderColor(new Color2(top, top));
    }catch(InvalidArgumentException ex){
    }
  }
  
  /** 
   * Get Bottom border type. 
   * @see #setBottomBorder(short)
   */
  public short getBottomBorder(){
    return format.getBottomBorder();
  }
  
  /** 
   * Sets Bottom border type.
   * @param bottom
   * @see #getBottomBorder()
   */
  public void setBottomBorder(short bottom){
    try{
      format.setBottomBorder(bottom);
    }catch(Exception e){
    }
  }
  
  /** 
   * Gets Bottom border color. 
   * @see #setBottomBorderColor(int)
   */
  public int getBottomBorderColor(){
    return format.getBottomBorderColor();
  } 
  
  /** 
   * Sets Bottom border color.  The value is in the format 0x00BBGGRR.
   * @param bottom
   * @see #getBottomBorderColor()
   */
  public void setBottomBorderColor(int bottom){
    // Unlike setTopBorderColor, this catches every exception and discards it.
    try{
      format.setBottomBorderColor(new Color2(bottom, bottom));
    }catch(Exception e){
    }
  }

  /** 
   * Gets LEFT border type. 
   * @see #setLeftBorder(short)
   */
  public short getLeftBorder(){
    return format.getLeftBorder();
  } 
  
  /** 
   * Sets LEFT border type.
   * @param left
   * @see #getLeftBorder()
   */
  public void setLeftBorder(short left){
    try{
      format.setLeftBorder(left);
    }catch(Exception e){
    }
  }
  
  /** 
   * Gets LEFT border color.
   * @see #setLeftBorderColor(int)
   */
  public int getLeftBorderColor(){
    return format.getLeftBorderColor();
  } 
  
  /** 
   * Sets LEFT border color.  The value is in the format 0x00BBGGRR.
   * @see #getLeftBorderColor()
   */
  public void setLeftBorderColor(int left){
    // Nothing is caught here, so any exception from the cell format reaches the caller, unlike
    // most other border color setters.
    format.setLeftBorderColor(new Color2(left, left));
  }
  
  /** 
   * Get Right border type. 
   * @see #setRightBorder(short)
   */
  public short getRightBorder(){
    return format.getRightBorder();
  }
  
  /** 
   * Sets Right border type. 
   * @param right
   * @see #getRightBorder()
   */
  public void setRightBorder(short right){
    try{
      format.setRightBorder(right);
    }catch(Exception e){
    }
  }
  
  /** 
   * Gets Right border color.
   * @see #setRightBorderColor(int)
   */
  public int getRightBorderColor(){
    return format.getRightBorderColor();
  } 
  
  /** 
   * Sets Right border color.  The value is in the format 0x00BBGGRR.
   * @param right
   * @see #getRightBorderColor()
   */
  public void setRightBorderColor(int right){
    try{
      format.setRightBorderColor(new Color2(right, right));
    }catch(Exception e){
    }
  }
 
  /** 
   * Gets horizontal inside border type. 
   * @see #setHorizontalInsideBorder(short)
   */
  public short getHorizontalInsideBorder(){
    return format.getHorizontalInsideBorder();
  }
  
  /** 
   * Sets horizontal inside border type.
   * @param horizontalInside
   * @see #getHorizontalInsideBorder()
   */
  public void setHorizontalInsideBorder(short horizontalInside){
    try{
      format.setHorizontalInsideBorder(horizontalInside);
    }catch(Exception e){
    }
  }
  
  /** 
   * Gets horizontal inside color.
   * @see #setHorizontalInsideBorderColor(int)
   */
  public int getHorizontalInsideBorderColor(){
    return format.getHorizontalInsideBorderColor();
  }
  
  /** 
   * Sets horizontal inside border color.  The value is in the format 0x00BBGGRR.
   * @see #getHorizontalInsideBorderColor()
   */
  public void setHorizontalInsideBorderColor(int horizontalInside){
    // No try block here either; exceptions propagate, unlike the vertical inside color setter.
    format.setHorizontalInsideBorderColor(new Color2(horizontalInside, horizontalInside));
  }
    
  /** 
   * Get vertical inside border type. 
   * @see #setVerticalInsideBorder(short)
   */
  public short getVerticalInsideBorder(){
    return format.getVerticalInsideBorder();
  }
  
  /** 
   * Sets vertical inside border type.
   * @param verticalInside
   * @see #getVerticalInsideBorder()
   */
  public void setVerticalInsideBorder(short verticalInside){
    try{
      format.setVerticalInsideBorder(verticalInside);
    }catch(Exception e){
    }
  }
  
  /** 
   * Gets vertical inside border color.
   * @see #setVerticalInsideBorderColor(int)
   */
  public int getVerticalInsideBorderColor(){
    return format.getVerticalInsideBorderColor();
  }
  
  /** 
   * Sets vertical inside border color.  The value is in the format 0x00BBGGRR.
   * @see #getVerticalInsideBorderColor()
   */
  public void setVerticalInsideBorderColor(int verticalInside){
    // All exceptions are discarded; a rejected color leaves no trace.
    try{
      format.setVerticalInsideBorderColor(new Color2(verticalInside, verticalInside));
    }catch(Exception e){
    }
  }
  
  /**
   * Sets the Orientation of the cell content.
   * @see #getOrientation()
   * @see #OrientationNone
   * @see #OrientationClockwise
   * @see #OrientationCounterClockwise
   */
  public void setOrientation(short orientation) throws Exception{
    // Exceptions propagate here, unlike the alignment and border setters. Accepted constants are
    // 0, 90, -90 and 91 for stacked text.
    format.setOrientation(orientation);
  }
  
  /** 
   * Gets Orientation.
   * @see #setOrientation(short)
   */
  public short getOrientation(){
    return format.getOrientation();
  }
   
  /**
   * Returns whether the cell is locked. In a protected sheet, locked cells cannot be edited. 
   * @see #setLocked(boolean)
   * @see Worksheet#setProtect(boolean)
   */
  public boolean isLocked(){  
    return format.isLocked();
  }
  
  /**
   * Sets whether the cell is locked. In a protected sheet, locked cells cannot be edited.  
   * @param locked
   * @see #isLocked()
   * @see Worksheet#setProtect(boolean)
   */
  public void setLocked(boolean locked){
    format.setLocked(locked);
  }
  
  /**
   * Returns whether the formula is hidden.  
   * @see #setHidden(boolean)
   * @see Worksheet#setProtect(boolean)
   */
  public boolean isHidden(){
    return format.isHidden();
  }
  
  /**
   * Sets whether the formula is hidden. 
   * @param hidden
   * @see #isHidden()
   * @see Worksheet#setProtect(boolean)
   */
  public void setHidden(boolean hidden){
    format.setHidden(hidden);
  }
    
  /**
   * Gets the number of character widths to indent the text in a cell. 
   * @see #setIndent(int)
   */
  public int getIndent(){  
    return format.getAlignment().getIndent(); 
  }

  /**
   * Sets the number of character widths to indent text to be aligned at the left and right of the cell.  
   * @param indent 
   * @see #getIndent()
   */
  public void setIndent(int indent){
    format.getAlignment().setIndent(indent);
  }
  
  /**
   * Change current RangeStyle to use format attributes from its current XF object
   * instead of Range's individual setting(i.e. font,border,orientation,indent...) 
   * To change all mutiple attributes of Column/Row/Worksheet, call Column/RowHeader/Worksheet.setRangeStyle(RangeStyle)
   * @see RowHeader#setRangeStyle(RangeStyle) 
   * @see Worksheet#setRangeStyle(RangeStyle) 
   */
  public void useAllFormat(){
    format.useAllFormat();
  }
  
  /**
   * Change current RangeStyle to use the default Format type(General) and some individual current setting
   * This is similar with the Reset options in Excel Ribbon
   * @see RowHeader#setRangeStyle(RangeStyle) 
   * @see Worksheet#setRangeStyle(RangeStyle) 
   */
  public void resetFormat(){
    format.resetFormat();
  }

}
