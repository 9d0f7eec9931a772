/*
 * Loads the differential formats and table styles from a stylesheet resource on the classpath, and
 * also keeps the sheet's list of SmartTable objects. loadStyles parses the resource and sends the
 * dxfs element to readDxfs. readDxfs turns each dxf into a CellStyle and appends it to dxfStyles.
 * loadStyles sends the tableStyles element to readTableStyles, which builds TableStyle objects
 * whose elements point into that list by dxfId and registers them in the workbook's pivotByName
 * map, so dxfs must be read before tableStyles. readColor and the small parse helpers turn
 * attribute strings into palette colors and numeric codes, reaching the palette and number formats
 * through the worksheet's workbook.
 */
package com.selnotia.spreadsheet;

import com.selnotia.TableColumn;
import com.selnotia.format.Color2;
import com.selnotia.format.ThemeColor;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.XmlNamespaces;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;
import com.selnotia.xml.XmlUtil;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.TableStyle;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.util.FormatTable;
import com.selnotia.util.StringDecoder;
import com.selnotia.util.CharBuffer;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StyleSheetLoader {
    /**
     * Holds SmartTable objects in insertion order as a raw list; every reader casts entries back
     * to SmartTable, so anything else added here fails at getStyle, findStyle, collectStyleNames
     * or clearColumnNames.
     */
    private ArrayList styles;
    /**
     * Owning worksheet; its workbook supplies the color palette, the format context and the
     * pivotByName map, and each CellStyle built by readDxfs is created against it.
     */
    WorksheetImpl sheet;
    public StyleSheetLoader(WorksheetImpl paramWorksheet2)
    {
       this.styles = new ArrayList();
       this.sheet = paramWorksheet2;
    }
    
    /**
     * The third constructor argument is the current list size plus two, so the first table gets 2
     * and the second 3; after a removeStyle the number can repeat, e.g. add two tables (2 and 3),
     * remove one, and the next also gets 3.
     */
    public SmartTable addTable(String paramString, com.selnotia.ss.CellArea paramTargetRange)
    {
      SmartTable localSmartTable = new SmartTable(paramString, paramTargetRange, this.styles.size() + 2);
      localSmartTable.setName(paramString);
      localSmartTable.setRange(paramTargetRange);
      this.styles.add(localSmartTable);
      return localSmartTable;
    }
    
      public int count()
      {
        return this.styles.size();
      }
      
      public void addStyle(SmartTable paramSmartTable)
      {
        this.styles.add(paramSmartTable);
      }
      
      public void removeStyle(SmartTable paramSmartTable)
      {
        this.styles.remove(paramSmartTable);
      }
      
      /**
       * Throws IndexOutOfBoundsException for a position outside 0 to count() minus one.
       */
      public SmartTable getStyle(int paramInt)
      {
        return (SmartTable)this.styles.get(paramInt);
      }

      /**
       * Linear scan comparing the row and column of each table's first region with the given cell;
       * the first match in list order wins, and null means no table starts at that cell.
       */
      public SmartTable findStyle(int rowIndex, int columnIndex)
      {     
        for (int i = 0; i < this.styles.size(); i++)
        {
           SmartTable style = (SmartTable)this.styles.get(i);
           RowTarget range = style.getFirstRegion();
           if((range.getRow() == rowIndex) && (range.getColumn() == columnIndex))
             return style;
        }
        return null;
      }
      
      /**
       * Both outputs are appended to and never cleared; with two tables of the same name the list
       * receives the name twice while the map keeps only the later table.
       */
      public void collectStyleNames(ArrayList<String> styleNameList, HashMap<String, SmartTable> styleNamesMap)
      {
        int i;
         for (i = 0; i < this.styles.size(); i++)
         {
           SmartTable t = (SmartTable)this.styles.get(i);
           String name = t.getName();
           styleNameList.add(name);
           styleNamesMap.put(name, t);
         }
      }
      
      /**
       * Every column is cast to SmartColumn, so all table columns must be of that type; columns
       * whose display name is null or empty are left untouched, the rest get setDisplayName with
       * their current name and an empty string.
       */
      public void clearColumnNames(Workbook book)
      {
            for (int i = 0; i < this.styles.size(); i++)
            {
                SmartTable st = (SmartTable)this.styles.get(i);
                for (TableColumn column : st.getColumns())
                {
                    SmartColumn col = (SmartColumn)column;
                    String name = col.getDisplayName();
                    if (name != null && name.length() > 0)
                    {
                        col.setDisplayName(name, "");
                    }
                }
            }
        }
      
     /**
      * Element vocabulary handed to the parser; the constants keep the exact spelling and case of
      * the stylesheet element names, such as b, i, u and sz under font, and loadStyles and readDxf
      * switch on them. Constants with no case in those switches fall to the default branch and are
      * skipped.
      */
     public enum StyleElement
  {
    styleSheet, 
    numFmts, 
    numFmt, 
    borders, 
    border, 
    top, 
    left, 
    right, 
    bottom, 
    horizontal, 
    vertical, 
    diagonal, 
    color, 
    fills, 
    fill, 
    patternFill, 
    bgColor, 
    fgColor, 
    fonts, 
    font, 
    b, 
    charset, 
    condense, 
    extend, 
    family, 
    name, 
    i, 
    outline, 
    scheme, 
    shadow, 
    strike, 
    sz, 
    u, 
    vertAlign, 
    cellStyleXfs, 
    xf, 
    alignment, 
    protection, 
    cellStyles, 
    cellStyle,
    cellXfs,
    
    colors,
    indexedColors,
    rgbColor,
    dxfs,
    dxf,
    extLst,
    rFont,
    gradientFill,
    stop,
    tableStyles,
    tableStyle,
    tableStyleElement;
  }
  
  /**
   * Attribute vocabulary handed to the parser alongside StyleElement; readColor, readDxf and the
   * table style readers switch on these constants, and any attribute a switch does not list is
   * ignored.
   */
  public enum StyleAttribute
  {
    numFmtId, 
    formatCode, 
    count, 
    diagonalDown, 
    diagonalUp, 
    outline, 
    style, 
    patternType, 
    val, 
    applyAlignment, 
    applyBorder, 
    applyFill, 
    applyFont, 
    applyNumberFormat, 
    applyProtection, 
    borderId, 
    fillId, 
    fontId, 
    pivotButton, 
    quotePrefix, 
    xfId, 
    name, 
    builtinId, 
    iLevel,
    hidden,
    customBuiltin,
    
    horizontal, 
    indent,
    justifyLastLine,
    readingOrder,
    relativeIndent,
    shrinkToFit,
    textRotation,
    vertical,
    wrapText,    
    
    locked,
    
    rgb,
    type,
    top,
    bottom,
    left,
    right,
    degree,
    defaultTableStyle,
    defaultPivotStyle,
    pivot,
    dxfId,
    size,
    
    auto,
    indexed,
    theme,
    tint;
  }
  
  /**
   * CellStyle objects built from dxf elements, in document order; a format's position here is the
   * dxfId that tableStyleElement entries refer to.
   */
  private ArrayList dxfStyles = new ArrayList();
  
  /**
   * Resolves a color element's attributes into a Color2 carrying an RGB value and a palette index,
   * with auto first, then indexed, then rgb or theme, and tint applied last.
   */
  Color2 readColor(AttributeReader ar)
    throws XmlParseException
  {
    String argb = null;    
    String theme = null;
    String index = null;
    String tint = null;
    String auto = null;
    int intTheme = -1;
    int argbtmp = -1;
    int index2 = 0;
    
    // Only the raw strings are recorded here; precedence is decided afterwards, so the order of
    // attributes in the XML does not matter.
    for (Iterator i = ar.attributes().iterator(); i.hasNext();)
    {
      StyleAttribute attr = (StyleAttribute)i.next();
      switch (attr)
      {
      case rgb: 
        argb = ar.getValue();
        break;
         
      case theme: 
        theme = ar.getValue();        
        break;
        
      case indexed: 
        index = ar.getValue();        
        break;
        
      case auto: 
        auto = ar.getValue();        
        break;
        
      case tint: 
        tint = ar.getValue();        
        break;
        
        default: 
            
      }
    }    
    try
    {
      // auto="1" short-circuits everything else and yields palette index 0; any other auto value
      // is ignored.
      if(auto != null && auto.equalsIgnoreCase("1"))
         return new Color2(0);
         
      // indexed wins over rgb, theme and tint: the index is folded by mapIndexedColor with default
      // 0 and returned untinted, e.g. indexed="64" yields index 0.
      if(index != null)
      {
         index2 = Integer.parseInt(index);
         index2 = mapIndexedColor(index2, 0);
         return new Color2(index2);
      }
      
      if(argb != null)
      {
          // An eight-digit ARGB value can exceed Integer.MAX_VALUE, so it is parsed as a long and
          // narrowed to int, keeping its low 32 bits as the packed color.
          argbtmp = (int) Long.parseLong(argb, 16); 
          index2 = sheet.getBook().getPalette().getColorIndex(argbtmp, 8);  
      }    

      // Runs after the rgb branch, so when both attributes are present the theme color replaces
      // the rgb value and its palette index.
      if(theme != null)
      { 
          intTheme = Integer.parseInt(theme);
          argbtmp = ThemeColor.getThemeColor(intTheme).getRGB();
          index2 = sheet.getBook().getPalette().getColorIndex(argbtmp, 8);  
      } 
      
      //apply tint and index
      if(tint != null)
      {     
         // The base for tinting is the palette entry at index2 unless rgb or theme produced a
         // value; with neither, index2 is still 0 and palette entry 0 is tinted.
         double dtint = Double.parseDouble(tint);
         double ldtint = (1-dtint);  
         sheet.getBook().getPalette().getRed(index2);          
         sheet.getBook().getPalette().getGreen(index2);  
         sheet.getBook().getPalette().getBlue(index2);  
         int k = sheet.getBook().getPalette().getRgb(index2);  
         if(argbtmp != -1)
            k = argbtmp;     //prefer the rgb or theme color read above over the palette entry
         // The tinted color is matched against the palette again, so the result carries both the
         // exact tinted RGB and its palette index.
         Color tnisColor = StyleReader.applyTint(new Color(k), dtint);
         int tintedRgb = tnisColor.getRGB();  
         index2 = sheet.getBook().getPalette().getColorIndex(tintedRgb, 8); 
         

         Color2 finalcolor = new Color2(tintedRgb, index2);   
            
         // Theme colors are wrapped in ThemeColor with the theme number, the untinted theme RGB
         // and the tint, so the theme reference is kept next to the resolved color.
         if(theme != null)
         {  
            finalcolor = new ThemeColor(finalcolor, intTheme, argbtmp, dtint);  
         }
         return finalcolor;
      }

      // Without a tint the result is the rgb or theme value with its palette index; when neither
      // was given, argbtmp is still -1 and index2 is 0.
      return new Color2(argbtmp, index2);      
    }
    catch(NumberFormatException e)
    {
       // A malformed number is printed, not rethrown; the fallback returns whatever index2 had
       // reached, 0 if the first parse failed or the rgb index if only the theme parse failed.
       e.printStackTrace();        
    }
   return new Color2(index2);
  }
  
  // indexes 64 and 65 wrap around to 0 and 1, anything above falls back to the default
  public static int mapIndexedColor(int index2, int defaultindex)
  {   
     // With the default 0 that readColor passes, 63 stays 63, 64 gives 0, 65 gives 1 and 66 gives
     // 0.
     if(index2<=63)
       return index2; 
     else 
        if(index2 <=65)
          return index2 -64; 
        else 
          return defaultindex;    
  }
  
  

  /**
   * Reads the bundled stylesheet once into dxfStyles and the workbook's table style map; nothing
   * here clears earlier results, so a second call appends another copy of every dxf.
   */
  public void loadStyles() 
  {
     try
     {
       // The resource is looked up from the classpath root; when it is absent the method returns
       // with nothing loaded.
       InputStream fis =  this.getClass().getResourceAsStream("/com/selnotia/styles.xml");
       if (fis != null)
       {
         XmlParser r = new XmlParser();
         // Unprefixed elements belong to the main spreadsheetml namespace; the r and mc prefixes
         // are registered so names in those namespaces can be resolved.
         XmlNamespaces ns = new XmlNamespaces("http://schemas.openxmlformats.org/spreadsheetml/2006/main");       
         ns.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
         ns.addNamespace("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
         
         AttributeReader ar = r.parse(ns, StyleElement.class, StyleAttribute.class, 
           fis, null);
         
         // Only the dxfs and tableStyles children of the root are acted on, in document order, so
         // dxfs has to come first for the dxfId lookups in readTableStyle to find their formats.
         for (Iterator localNumFmt = ar.elements().iterator(); localNumFmt.hasNext();) {
           StyleElement fonts = (StyleElement)localNumFmt.next();
           switch (fonts) {             
           case dxfs: 
               readDxfs(ar, this.sheet);
               break;      
             case tableStyles:
                 readTableStyles(ar);
                 break;    
             default: 
           }           
         }

       }
     } catch(Exception exception) {
       // Any failure is printed and ends the load, including a NumberFormatException from an
       // unknown pattern or border name or a bad dxfId; whatever was read before it stays in
       // place.
       exception.printStackTrace();
     }
  }
  
  private void readDxfs( AttributeReader ar , WorksheetImpl sheet)
    throws InvalidArgumentException, XmlParseException
  {
    XmlUtil.getAttribute(ar, StyleAttribute.count);
    
    for (Iterator i = ar.childElements(StyleElement.dxf).iterator(); i.hasNext();)
    {
      // The element value itself is not needed; advancing the iterator positions ar on the next
      // dxf, which readDxf then reads.
      i.next();
      CellStyle fmt = new CellStyle(sheet);
      readDxf(ar, fmt);
     
      // Appending in document order makes the list position equal to the dxfId used by
      // tableStyleElement entries.
      this.dxfStyles.add(fmt);
    }
  }
  
  /**
   * Each recognised child sets a section Modified flag and a per-property Modified flag next to
   * each value, so the differential format records exactly which properties it overrides and
   * leaves the rest unmarked.
   */
  private void readDxf(AttributeReader ar, CellStyle fmt)
	throws InvalidArgumentException, XmlParseException
  {
    for (Iterator i = ar.elements().iterator(); i.hasNext();)
    {
      StyleElement elem = (StyleElement)i.next();
      switch (elem)
      {
      case font: 
        fmt.setFontModified(true);
        for (Iterator it = ar.elements().iterator(); it.hasNext();) {
          StyleElement e2 = (StyleElement)it.next();
          switch (e2) {
          // b and i count as on whenever the element is present; their attributes are not read.
          case b: 
            fmt.setFontStyleModified(true);
            fmt.setBoldModified(true);
            fmt.setBold(true);
            break;
          case i: 
            fmt.setFontStyleModified(true);
            fmt.setItalicModified(true);
            fmt.setItalic(true);
            break;
          // Any u element is stored as underline code 1, whatever its val says.
          case u: 
            fmt.setUnderlineModified(true);
            fmt.setUnderline((short)1);
            break;
          case strike: 
          {
            // A bare strike element means strikeout on, because readOptionalFlag falls back to
            // true when val is absent.
            boolean strikeout = readOptionalFlag(ar, StyleAttribute.val, true);
            fmt.setStrikeoutModified(true);
            fmt.setStrikeout(strikeout);
            break;
          }
          case color: 
            fmt.setFontColorModified(true);
            fmt.setFontColor(this.readColor(ar));
            break;
          default: 
          }
        }
        break;
      case fill: 
        fmt.setFillModified(true);
       
        for (Iterator it = ar.elements().iterator(); it.hasNext();) {
          StyleElement e35 = (StyleElement)it.next();
          switch (e35) {
          case patternFill:
            fmt.setPatternModified(true);
           
            // A patternFill without patternType is treated as solid, code 1.
            String thisPatternType = XmlUtil.getAttribute(ar, StyleAttribute.patternType);
            if (thisPatternType == null)
              fmt.setPattern((byte)1);
            else
            {
              fmt.setPattern((byte)parsePatternType(thisPatternType));
            }
          
            Color2 bColor = null;
            Color2 fColor = null;
            Color2 intColr = null;
            for (Iterator it2 = ar.elements().iterator(); it2.hasNext();) {
              StyleElement e36 = (StyleElement)it2.next();
              switch (e36) {
              case fgColor: 
                intColr = readColor(ar);
                fColor = intColr;
                break;
              case bgColor: 
                intColr = readColor(ar);
                bColor = intColr;
                break;
              default: 
              }
              
            }
              // fgColor is applied first so that, for a solid fill, the bgColor branch below can
              // overwrite the foreground.
              if (fColor != null)
              {
                 fmt.setForegroundModified(true);
                 fmt.setForeground(fColor);
              }
              // Example: a solid fill with fgColor A and bgColor B ends with foreground B and
              // background A; any other pattern keeps foreground A and background B.
              if (bColor != null) {
              // a solid fill takes its fill color from bgColor
              if (fmt.getPattern() == 1)
              {              
                fmt.setForegroundModified(true);
                fmt.setForeground(bColor);
                
                if (fColor != null) {
                  fmt.setBackgroundModified(true);
                  fmt.setBackground(fColor);
                 
                }
              }
              else {
                fmt.setBackgroundModified(true);
                fmt.setBackground(bColor);
              }
            }
              break;
          default: 
          }
        }      
        break;
      case border: 
      {
        fmt.setBorderModified(true);
        int num = 0;
        String style = null;
        for (Iterator it = ar.elements().iterator(); it.hasNext();)
        {
          StyleElement e2 = (StyleElement)it.next();
          // The side's style attribute is collected before the switch and converted by
          // parseBorderStyle; a color child, if present, is then read into the matching side's
          // color field.
          for (Iterator it2 = ar.attributes().iterator(); it2.hasNext();)
          {
            StyleAttribute e = (StyleAttribute)it2.next();
            switch (e)
            {
            case style: 
              style = ar.getValue();
              break;
            default: 
            }
          }
          // Left, right, top, bottom, diagonal and vertical each set their own Modified flag and
          // write the style code as a byte into the border object shared by all sides.
          switch (e2)
          {
          case left: 
            fmt.setLeftBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().leftStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().leftColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          case right: 
            fmt.setRightBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().rightStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().rightColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          case top: 
            fmt.setTopBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().topStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().topColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          case bottom: 
            fmt.setBottomBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().bottomStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().bottomColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          case diagonal: 
            fmt.setDiagonalBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().diagonalStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().diagonalColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          case vertical: 
            fmt.setVerticalBorderModified(true);
            num = parseBorderStyle(style);
            fmt.getBorder().verticalStyle = ((byte)num);
            for (Iterator it3 = ar.elements().iterator(); it3.hasNext();) {
              StyleElement e3 = (StyleElement)it3.next();
              switch (e3) {
              case color: 
                fmt.getBorder().verticalColor = this.readColor(ar);
                break;
              default: 
              }
            }
            break;
          default: 
          }
        }
        break;
      }
      case alignment: 
      {
        String vertical = null;
        String horizontal = null;
        String indent = null;
        String wrapText = null;
        String justifyLastLine = null;
        String textRotation = null;
        String relativeIndent = null;
              
        // Alignment attributes are collected first and applied afterwards, so their XML order does
        // not matter.
        fmt.setAlignmentModified(true);

        //<alignment applyAlignment="1" horizontal="center" vertical="bottom"/>
         for (Iterator it = ar.attributes().iterator(); it.hasNext();)
         {
           StyleAttribute e = (StyleAttribute)it.next();
           switch (e)
           {
           case vertical: 
             vertical = ar.getValue();
             break;
           case horizontal: 
             horizontal = ar.getValue();
             break;    
           case indent: 
             indent = ar.getValue();
             break;
           case wrapText: 
             wrapText = ar.getValue();
             break;                  
           case justifyLastLine: 
            justifyLastLine = ar.getValue();
             break;  
           case textRotation: 
            textRotation = ar.getValue();
             break; 
           case relativeIndent:
               relativeIndent = ar.getValue();
               break;
           default: 
           }
        }
           
         // Matching is case-insensitive; a value outside the five listed names still marks
         // vertical alignment as modified but sets no value.
         if(vertical != null)
         {
            fmt.setVerticalAlignModified(true);          
            if (vertical.equalsIgnoreCase("Top"))
               fmt.setVerticalAlign(0);
            else if (vertical.equalsIgnoreCase("Center"))
               fmt.setVerticalAlign(1);
            else if (vertical.equalsIgnoreCase("Bottom"))
               fmt.setVerticalAlign(2);
            else if (vertical.equalsIgnoreCase("justify"))
               fmt.setVerticalAlign(3);
            else if (vertical.equalsIgnoreCase("distributed"))
               fmt.setVerticalAlign(4);
         }    
         // Codes run from 0 for general to 7 for distributed, with both Across and
         // centerContinuous giving 6; an unrecognised name only sets the Modified flag.
         if(horizontal != null)
         {
            fmt.setHorizontalAlignModified(true);          
            if (horizontal.equalsIgnoreCase("General"))
               fmt.setHorizontalAlign(0);
            else if (horizontal.equalsIgnoreCase("Left"))
               fmt.setHorizontalAlign(1);
            else if (horizontal.equalsIgnoreCase("Center"))
               fmt.setHorizontalAlign(2);
            else if (horizontal.equalsIgnoreCase("Right"))
               fmt.setHorizontalAlign(3);
            else if (horizontal.equalsIgnoreCase("Fill"))
               fmt.setHorizontalAlign(4);
            else if (horizontal.equalsIgnoreCase("Justify"))
               fmt.setHorizontalAlign(5);
            else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
               fmt.setHorizontalAlign(6);
            else if (horizontal.equalsIgnoreCase("distributed"))
               fmt.setHorizontalAlign(7);
         }
         
         // "false" or "0" turns wrapping off; any other value turns it on.
         if(wrapText != null)
         {
            fmt.setWrapTextModified(true);          
            fmt.setWrapText(!(wrapText.equalsIgnoreCase("false") || wrapText.equals("0")));  
         }
         
         // A non-numeric textRotation, indent or relativeIndent throws NumberFormatException,
         // which readDxf does not catch, so it reaches the catch in loadStyles.
         if(textRotation != null)
         {
            fmt.setRotationModified(true); 
            // The stored rotation is the converted value, e.g. textRotation 135 becomes -45 and
            // 255 becomes 91.
            fmt.setRotation((short)toExcelRotation(Integer.parseInt(textRotation))); 
         }
         
         if(indent != null)
         {
             fmt.setIndentModified(true); 
             fmt.setIndent(Integer.parseInt(indent)); 
         }

         if(relativeIndent != null)
         {
            fmt.setRelativeIndentModified(true); 
            fmt.setRelativeIndent((short)Integer.parseInt(relativeIndent)); 
         }
         break;    
      }
      case numFmt: 
      {
        String numFmtId = null;
        String formatCode = null;
       
        // The Modified flag is set even when neither numFmtId nor formatCode is present.
        fmt.setNumberFormatModified(true);

         for (Iterator it = ar.attributes().iterator(); it.hasNext();)
         {
           StyleAttribute e = (StyleAttribute)it.next();
           switch (e)
           {
             case numFmtId: 
               numFmtId = ar.getValue(); break;
             case formatCode: 
               // formatCode passes through StringDecoder, so resolveStyle receives the decoded
               // text.
               formatCode = StringDecoder.decode(ar.getValue());  break;    
             default: 
           }
        }  
            
           // A missing or non-numeric id leaves -1: Integer.parseInt(null) throws and the empty
           // catch swallows it, which is how an absent numFmtId reaches resolveStyle as -1.
           int intId = -1;      
           try
           {
              intId = Integer.parseInt(numFmtId);
           }
           catch(Exception e)
           {               
           }
      
           fmt.setNumberFormat(this.resolveStyle(intId, formatCode));            
      
         break;    
      }
      default:
      	     }
    }   
  }
  
   /**
    * Reads the root attributes, then hands each tableStyle child to readTableStyle; attributes not
    * listed in the switch are skipped.
    */
   private void readTableStyles(AttributeReader ar)
      throws InvalidArgumentException, XmlParseException
    {
      String defaultTableStyle = "";
      String defaultPivotStyle = "";
      int builtinId = -1;
      for (StyleAttribute attr : (Iterable<StyleAttribute>) ar.attributes())
      {
        switch (attr)
        {
        case defaultTableStyle: 
            defaultTableStyle = ar.getValue();
            break;
        case defaultPivotStyle: 
            defaultPivotStyle = ar.getValue();
            break;
         case builtinId:
            builtinId = ar.getIntValue();
            break;
            
        }
      }
      // The loop variable is unused; iterating moves ar onto each tableStyle, so readTableStyle
      // reads that element's attributes and children.
      for (StyleElement e : (Iterable<StyleElement>) ar.childElements(StyleElement.tableStyle))
      {
          readTableStyle(ar);        
      }
    }
    
    /**
     * Builds one TableStyle from the current tableStyle element and registers it in the workbook;
     * name defaults to the empty string and builtinId to -1 when absent.
     */
    private void readTableStyle(AttributeReader ar)
      throws InvalidArgumentException, XmlParseException
    {
        Workbook wb = (Workbook)this.sheet.getBook();
        String name = "";
        String type = "";   
        boolean pivot = false;
        int builtinId = -1;

        for (StyleAttribute attr : (Iterable<StyleAttribute>) ar.attributes())
        {
            switch (attr)
            {
                case name:
                    name = ar.getValue();
                    break;               
                case pivot:
                    pivot = ar.getBooleanValue();
                    break;
                case builtinId:
                    builtinId = ar.getIntValue();
                    break;
            }
        }

        TableStyle sts = new TableStyle();
        sts.setName(name);    
        sts.setBuiltinId(builtinId);
        sts.setPivot(pivot);
        int dxfId     = 0; 
        int size = -1; 
        int i = 0;
        for (StyleElement e : (Iterable<StyleElement>) ar.childElements(StyleElement.tableStyleElement))
        {
            // type, dxfId and size are reset for each element so a missing attribute does not
            // carry over the previous element's value.
            type ="";
            dxfId = -1;
            size = -1;
            for (StyleAttribute attr : (Iterable<StyleAttribute>) ar.attributes())
            {
                switch (attr)
                {
                    case type:
                        type = ar.getValue();
                        break;
                    case dxfId:
                        dxfId = ar.getIntValue();
                        break;
                    case size:
                        size = ar.getIntValue();
                        break;
                }
            }

            // i is the element's position within this table style, starting at 0; dxfId must index
            // a format already in dxfStyles, otherwise get throws IndexOutOfBoundsException.
            sts.setElement(i, type, (CellStyle)dxfStyles.get(dxfId) , size);
            i++;

        }
               
        // Every table style goes into the workbook's pivotByName map keyed by name, whether pivot
        // is set or not; a later style with the same name replaces the earlier one.
        Map<String, TableStyle> tableStyles = wb.pivotByName;
        tableStyles.put(name, sts);
    }
    
    /**
     * Returns the attribute's boolean value when findAttribute yields it and defaultValue when it
     * yields nothing; yielding a different attribute raises AssertionError.
     */
    protected static boolean readOptionalFlag(AttributeReader ar, Enum attr, boolean defaultValue)
      throws XmlParseException
    {
      for (Iterator it = ar.findAttribute(attr).iterator(); it.hasNext();)
      {
        Enum attr2 = (Enum)it.next();
        if (attr2 != attr)
          throw new AssertionError();
        return ar.getBooleanValue();
      }
      return defaultValue;
    }
    
     /**
      * Lookup is case-sensitive, unlike parseBorderStyle; null gives 0 and gray125 gives 17, while
      * a name not in the table makes map.get return null so Integer.parseInt throws
      * NumberFormatException.
      */
     public int parsePatternType(String str)
    {
       
      if (str == null)
        return 0;
      HashMap map = new HashMap();
      map.put("none", "0");
      map.put("solid", "1");
      map.put("mediumGray", "2");
      map.put("darkGray", "3");
      map.put("lightGray", "4");
      map.put("darkHorizontal", "5");
      map.put("darkVertical", "6");
      map.put("darkDown", "7");
      map.put("darkUp", "8");
      map.put("darkGrid", "9");
      map.put("darkTrellis", "10");
      map.put("lightHorizontal", "11");
      map.put("lightVertical", "12");
      map.put("lightDown", "13");
      map.put("lightUp", "14");
      map.put("lightGrid", "15");
      map.put("lightTrellis", "16");
      map.put("gray125", "17");
      map.put("gray0625", "18");     

      String v = (String)map.get(str);
      return Integer.parseInt(v);
    }
       
    /**
     * The name is lowercased before lookup, so mediumDashDot matches mediumdashdot and gives 10;
     * null or none gives 0, and an unknown name throws NumberFormatException from
     * Integer.parseInt.
     */
    private static int parseBorderStyle(String style)
    {
      if ((style == null) || (style.equalsIgnoreCase("none")))
        return 0;
      HashMap map = new HashMap();
      map.put("none", "0");
      map.put("thin", "1");
      map.put("medium", "2");
      map.put("dashed", "3");
      map.put("dotted", "4");
      map.put("thick", "5");
      map.put("double", "6");
      map.put("hair", "7");
      map.put("mediumdashed", "8");
      map.put("dashdot", "9");
      map.put("mediumdashdot", "10");
      map.put("dashdotdot", "11");
      map.put("mediumdashdotdot", "12");
      map.put("slantdashdot", "13");

      String v = (String)map.get(style.toLowerCase());
      return Integer.parseInt(v);
    }  
	  
    /**
     * Values up to 90, negatives included, pass through; 91 to 180 map to 90 minus the value, so
     * 180 gives -90; 255 gives 91; every other value above 180 gives 0.
     */
    private int toExcelRotation(int iRotation)
    {
        int iExcelRotationValue = 0;
        if (iRotation > 90)
        {
            if (iRotation > 180)
            {
                if(iRotation == 255)
                   iExcelRotationValue = 91;
            }
            else           
               iExcelRotationValue = 90 - iRotation;
        }
        else
        {
            iExcelRotationValue = iRotation;
        }

        return iExcelRotationValue;
    }
  
    /**
     * Returns a workbook format for a numFmt id and optional format code, building a parsed format
     * only when both are supplied.
     */
    public NumFormat resolveStyle(int number, String strFormat)
    {
      NumFormat nf = null;
      Workbook wb = (Workbook)this.sheet.getBook();  
      if (nf != null)
        return nf;

      // The code is parsed against the workbook context, and the result is whatever findFormat
      // returns for the parsed format; the numeric id plays no part in this path.
      if ((number != -1) && (strFormat != null))
      {
        nf = new NumFormat();
        FormatTable guideInfo = wb.getContext().getFormatById(1073741825);
        CharBuffer nfp = new CharBuffer(strFormat);
        nf.parse(wb.getContext(), nfp, null, guideInfo);
        return wb.findFormat(nf);
      }

      // Otherwise the id alone selects the format, including -1 when numFmtId was missing or not
      // numeric, and any format code is not used.
      return wb.getFormatAt(number);
      
  } 
}
