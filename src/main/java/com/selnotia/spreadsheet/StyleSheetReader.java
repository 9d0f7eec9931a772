/*
 * Reads the styles part of a spreadsheet package into the workbook, and also reads its core,
 * extended-application and custom document-property parts. loadStyles walks the top-level sections
 * of the style sheet in document order. Fonts, fills, borders and custom number-format codes go
 * into private lists and a map. Cell formats built from the cellXfs section then look those
 * entries up by their position or id, and the built formats are handed to the shared
 * StaxStyleParser. Differential formats and table styles go the same way. loadDocProperties fills
 * the workbook's property objects from the three docProps parts, and each loader swallows its own
 * exceptions.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;
import com.selnotia.props.PropertyType;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.FormatTable;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.XmlNamespaces;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * class contains implementation to parse the style for xml format
 */
public class StyleSheetReader extends StyleReader {
    /**
     * Shared parser that owns the cellFormats and dxfStyles lists and the tableStyles collection
     * filled here; font and color reading and custom number-format resolution are also delegated
     * to it.
     */
    StaxStyleParser styles;

    /**
     * Maps a numFmtId string, exactly as written in the file, to its decoded format code;
     * parseCellXf checks it before falling back to the workbook's built-in format indices.
     */
    private HashMap numFmts;
    /**
     * One GradientFill per child of each fill element, in document order; parseCellXf indexes it
     * directly with an xf's fillId.
     */
    private ArrayList fills;
    /**
     * Parsed FontFormat objects in document order, indexed by an xf's fontId; element 0 also
     * becomes the workbook's default font.
     */
    private ArrayList fonts;
    /**
     * CellBorder objects in document order, indexed by an xf's borderId.
     */
    private ArrayList borders;

    /**
     * The lookup collections start empty and are only filled by loadStyles, so the load methods
     * that use them depend on the sections already read.
     */
    public StyleSheetReader(StaxStyleParser styles, Workbook book, ZipPackage f) {
        super(f, book);
        this.styles = styles;
        numFmts = new HashMap();
        fills = new ArrayList();
        fonts = new ArrayList();
        borders = new ArrayList();
    }

    @Override
    public void read() throws IOException, InvalidArgumentException {
    }

    /**
     * Parses the styles part and dispatches each top-level section to its loader. The dispatch
     * follows the order the sections appear in the file, so lookups made later rely on earlier
     * sections already being loaded. If the entry is missing, nothing is loaded and no error is
     * reported.
     */
    public void loadStyles() {
        AttributeReader rrdr = null;
        try {
            Workbook workbook = this.workbook;
            // A null stream means the package has no styles part; returning here leaves the
            // workbook with whatever formats it already had.
            InputStream in = packageFile.getEntry("/xl/styles.xml");
            if(in == null){
               return;
            }
            XmlParser smlSAXReader = new XmlParser();
            // The main spreadsheet namespace is the default one, so unprefixed element and
            // attribute names resolve to the StyleElement and StyleAttribute constants; the extra
            // prefixes let prefixed content be recognised as well.
            XmlNamespaces pr = new XmlNamespaces("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            pr.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            pr.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            pr.add("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");

            // The reader returned here is shared by every loader below; each loader consumes the
            // children of the current section, so the outer iterator resumes at the next sibling
            // section.
            rrdr = smlSAXReader.parse(pr,StyleElement.class,StyleAttribute.class, in, workbook);
            Iterator rit =rrdr.elements().iterator();

            // Sections without a case, such as cellStyleXfs, cellStyles or extLst, fall to default
            // and are skipped.
            while(rit.hasNext())
            {
                StyleElement wbel = (StyleElement)rit.next();
                switch (wbel)
                {
                    case numFmts:{
                       loadNumFormats(rrdr);
                        break;
                    }
                    case fonts:{
                        loadFonts(rrdr);
                        break;
                    }
                    case fills: {
                        loadFills(rrdr);
                        break;
                    }
                    case borders:{
                          loadBorders(rrdr);
                          break;
                    }



                    // parseCellXf looks up fonts, fills, borders and numFmts by index or id, so
                    // those sections must already have been read when cellXfs is reached; if they
                    // come later, the lookups fail or pick up defaults.
                    case cellXfs: {
                        loadCellXfs(rrdr);
                        break;
                    }
                    case dxfs: {
                        loadDxfs(rrdr);
                        break;
                    }
                    // parseTableStyle fetches dxfStyles by dxfId, so dxfs must have been loaded
                    // before this section.
                    case tableStyles:{
                        loadTableStyles(rrdr);
                        break;
                    }
                    // Rewrites the workbook palette from the file's indexedColors list.
                    case colors:{
                        loadIndexedColors(rrdr);
                        break;
                    }
                    default:
                          break;
                 }
            }

        }catch(Exception e){
           // Any exception, including a bad index or an unparsable number in one section, ends the
           // whole loop, so the sections after it are never loaded; the stack trace is the only
           // trace left.
           e.printStackTrace();
        }finally{
            // Close runs on both the normal and the failing path; an error thrown while closing is
            // ignored so that it cannot hide the earlier outcome.
            try{
              if(rrdr!=null)
                rrdr.close();
            }catch(Exception e){
            }
        }

    }

     /**
      * Walks every rgbColor under indexedColors and writes it into the workbook palette at
      * consecutive slots starting at 0.
      */
     private void loadIndexedColors(AttributeReader rdr)throws XmlParseException,InvalidArgumentException{
         int ii=0;
         for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.indexedColors))
         {
             if (wbel!=StyleElement.indexedColors)
             throw new AssertionError();
             for (StyleElement sph:(Iterable<StyleElement>)rdr.elements(StyleElement.rgbColor)){
                if (sph != StyleElement.rgbColor)
                throw new AssertionError();
                // The rgb attribute is parsed as hexadecimal into a long and then narrowed to int,
                // so an eight-digit value keeps all 32 bits: "FF00FF00" becomes 4278255360L and
                // then the int -16711936.
                String u = XmlUtil.getAttribute(rdr, StyleAttribute.rgb);
                if (u != null) {
                   int rgbColorInt = (int) Long.parseLong(u, 16);
                  // The slot counter only advances for entries that have an rgb attribute, so an
                  // rgbColor without one does not leave a gap in the palette.
                  workbook.getPalette().setColor(ii++,rgbColorInt);
                }

             }
         }
     }

    /**
     * Records each numFmt id with its decoded code in numFmts and, for numeric ids, also parses
     * the code into the workbook's format table at that index.
     */
    private void loadNumFormats(AttributeReader rdr)
                throws XmlParseException {
            for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.numFmt))
            {
                if (wbel!=StyleElement.numFmt)
                    throw new AssertionError();
                // When formatCode is absent the code defaults to "@"; a missing numFmtId leaves
                // fid null, which is stored as a null key in the map.
                String fid=null,sj="@";
                for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
                {
                    switch(wba)
                    {
                        case numFmtId:
                            fid=rdr.getText();
                            break;
                        case formatCode:
                            sj=com.selnotia.util.EscapeUtil.decode((String)rdr.getText());
                            break;
                        default:
                            break;
                    }
                }
                // The map key is the raw id text, so parseCellXf only finds it again if the xf's
                // numFmtId text is written the same way.
                numFmts.put(fid,sj);

                int f =-1;
                // A null or non-numeric id makes parseInt throw; the exception is swallowed and f
                // stays -1, so only the map entry is made.
                try{
                  f=Integer.parseInt(fid);
                }catch(Exception e){
                }

                if(f != -1){
                  // Example: numFmtId="164" makes f 164, every missing slot from 0 through 164 is
                  // created, and slot 164 is then parsed from the format code.
                  Workbook workbook = this.workbook;
                  // make sure every format index up to this one exists
                  for(int j=0; j<=f; j++){
                     com.selnotia.util.NumFormat fmt = workbook.getFormatAt(j);
                     if(fmt==null){
                       // Each missing slot j is created with the index j, which keeps
                       // getFormatAt(f) below from returning null.
                       workbook.setFormat(j, j,false);
                     }
                  }
                  com.selnotia.util.NumFormat fmt = workbook.getFormatAt(f);
                  FormatTable cs = workbook.getContext().getFormatById(1073741825);
                  com.selnotia.util.CharBuffer parser = new com.selnotia.util.CharBuffer(sj);
                  // The format object already stored at index f is re-parsed in place from the
                  // decoded code, using the workbook context and the format table fetched above.
                  fmt.parse(workbook.getContext(), parser, null, cs);
                }
            }
    }

    /**
     * Builds one FontFormat per font element with the shared parser and records the first one as
     * the workbook's default font name and size.
     */
    private void loadFonts(AttributeReader rdr) throws XmlParseException, InvalidArgumentException {

        FontFormat efontFmt;
        Workbook workbook = this.workbook;
        for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.font))
        {
          // Arial and 200 are preset so that a font element with no name or size child still has
          // values; readFont overwrites whatever the element provides.
          efontFmt = new FontFormat((com.selnotia.util.LockingContext)null);
          efontFmt.fontName="Arial";
          efontFmt.fontSize=200;
          // The sub-reader switches to the sheet-level element and attribute enums so that
          // StaxStyleParser.readFont can read the font's children.
          AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
          styles.readFont(rrdr,efontFmt);
          fonts.add(efontFmt);
        }

        // With no font elements the workbook default font is left unchanged.
        if(fonts.size()>=1){
          FontFormat efontFmt0 = (FontFormat)fonts.get(0);
          workbook.setDefaultFont(efontFmt0.fontName,efontFmt0.fontSize);
        }
    }

    /**
     * Turns each fill element into GradientFill entries; pattern fills and gradient fills share
     * the same holder so that parseCellXf can treat every fillId alike.
     */
    private void loadFills(AttributeReader rdr)
                throws XmlParseException {
            for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.fill))
            {
                // An entry is appended for every child of a fill, not once per fill, so a fill
                // with no children adds nothing and one with several adds several, which shifts
                // the positions later fillId values point at.
                for (StyleElement sph:(Iterable<StyleElement>)rdr.elements())
                {
                   // Child types other than patternFill and gradientFill still add a GradientFill
                   // with its initial field values.
                   GradientFill gf = new GradientFill();
                   switch (sph)
                   {
                        case patternFill:{
                            String patternType = XmlUtil.getAttribute(rdr, StyleAttribute.patternType);
                            // For pattern fills the degree field holds the result of
                            // parsePatternType, not an angle.
                            gf.degree=parsePatternType(patternType);
                            for (StyleElement sph2:(Iterable<StyleElement>)rdr.elements())
                            {
                                switch (sph2)
                                {
                                    case fgColor: {
                                        // fgColor becomes color1 and bgColor becomes color2; when
                                        // either child is absent its field keeps its initial
                                        // value.
                                        gf.color1 = readColor(rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class ) );
                                        break;
                                    }
                                    case bgColor: {
                                        gf.color2=readColor(rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class ) );
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case gradientFill:{
                            parseGradientFill(rdr,gf);
                            break;
                        }
                        default:
                            break;
                   }
                 // Appending after the switch means every child, whatever its kind, gives exactly
                 // one list entry.
                 fills.add(gf);
                }
            }
    }

    /**
     * Reads a gradientFill's attributes and stop colors, picks a gradient type and variant from
     * them, and stores the first two stop colors. Attributes that are absent count as 0.
     */
    private void  parseGradientFill(AttributeReader rdr,GradientFill gf) throws XmlParseException
     {
           double left=0,right=0,top=0,bottom=0,degree=0;
           String type = null;
           // Unset extents and degree stay 0, which matters below because the path branch compares
           // against 0.0 and the linear branch treats 0 as a vertical gradient.
           for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
             {
                    switch(wba)
                    {
                        case type:
                             type=rdr.getText();
                            break;
                        case bottom:
                            bottom=rdr.getDouble();
                            break;
                        case left:
                            left=rdr.getDouble();
                            break;
                        case right:
                           right=rdr.getDouble();
                           break;
                        case top:
                          top=rdr.getDouble();
                          break;
                        case degree:
                              degree=rdr.getDouble();
                            break;
                        default:
                            break;
                    }
             }
          //gradient fill
         ArrayList<Color2> r= new ArrayList<Color2>();
         // Every color element inside every stop is collected in order, so r.get(0) and r.get(1)
         // are the colors of the first two stops.
         for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.stop))
         {
            Color2 t;
            for (StyleElement wba:(Iterable<StyleElement>)rdr.elements(StyleElement.color))
             {
                 t =readColor(rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class )) ;
                  r.add(t);
             }
         }

         // Path gradients are classified by their four extents; any other combination of extents
         // leaves gf.type and gf.variant unchanged.
         if(type!=null && type.equalsIgnoreCase("path")){
           // Example: left, right, top and bottom all 0.5 give From_Center with variant 1; all 1.0
           // give From_Corner variant 4; all 0.0 give From_Corner variant 1.
           if(left==0.5 && right==0.5 && top==0.5 && bottom==0.5){
              gf.type=parseGradientType("From_Center");
               gf.variant=1;
           }
           else if(left==1.0 && right==1.0  && top==1.0  && bottom==1.0 ){
                gf.type=parseGradientType("From_Corner");
                gf.variant=4;

            }
          else if(left==1.0 && right==1.0 )
            {
                gf.type=parseGradientType("From_Corner");
                gf.variant=3;
            }
            else if(top==1.0 && bottom==1.0)  {
                gf.type=parseGradientType("From_Corner");
                gf.variant=2;

            }
            else if(left==0.0 && right==0.0  && top==0.0  && bottom==0.0 ){
                gf.type=parseGradientType("From_Corner");
                gf.variant=1;
            }

         }
         else if(r.size()==3)
         {
            // Linear gradients with exactly three colors get variant 3 whatever the angle; only
            // degrees 90, 135, 0 and 45 also set a type, and any other angle keeps the previous
            // type.
            gf.variant=3;
            if(degree==90)
                gf.type=parseGradientType("Horizontal");
            if( degree==135)
                gf.type=parseGradientType("Diagonl_Down");
            if(degree==0)
                gf.type=parseGradientType("Vertical");
            if( degree==45)
                gf.type=parseGradientType("Diagonl_Up");

         }
         else{
           // All remaining linear gradients, including those with two colors, get their type and
           // variant from the angle through the inherited setGradientFromAngle.
           setGradientFromAngle(gf,degree);
         }
          // At least two stop colors are needed; with fewer, get throws IndexOutOfBoundsException,
          // which ends loadStyles at its catch.
          gf.color1=r.get(0);
          gf.color2=r.get(1);
          // The degree field is overwritten after the type is chosen, so every gradient fill
          // leaves here with the same degree value whatever the parsed angle was.
          gf.degree=51;
    }

    /**
     * Builds one CellBorder per border element, with four sides plus a diagonal, recording style
     * indices and colors by side slot.
     */
    private void loadBorders(AttributeReader rdr)
                throws XmlParseException {
        for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.border))
        {
                  CellBorder b = new CellBorder();
                    // noDiagonal tracks whether either diagonal attribute appeared at all, because
                    // absence and an explicit false are handled differently.
                    boolean diagonalUp=false,diagonalDown=false,noDiagonal = true;
                    for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
                    {
                        switch(wba)
                        {
                            case diagonalUp:
                                diagonalUp=rdr.getBoolean();
                                noDiagonal=false;
                                break;
                            case diagonalDown:
                                diagonalDown=rdr.getBoolean();
                                noDiagonal=false;
                                break;
                            default:
                               break;
                        }
                    }
                    if (noDiagonal){//no diagonal attribute given: both diagonal directions are enabled
                        // If only one attribute is given, the other stays false: diagonalUp="1"
                        // alone gives up true and down false.
                        diagonalUp=true;
                        diagonalDown=true;
                    }
                    StyleElement sph;
                    // side indices: 0 left, 1 right, 2 top, 3 bottom
                    for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements())
                    {
                        // Each child element is dispatched by name; horizontal and vertical
                        // children are ignored here and are only read in parseDxf.
                        sph = (StyleElement)wbel2;
                        switch (sph)
                        {
                            case top:
                                parseBorderSide(rdr, b,2);
                                break;
                            case bottom:
                                parseBorderSide(rdr,b,3);
                                break;
                            case left:
                                parseBorderSide(rdr,b,0);
                                break;
                            case right:
                                parseBorderSide(rdr,b,1);
                                break;
                            case diagonal:
                                // The diagonal flags worked out from the border's attributes are
                                // passed down so the diagonal slot carries them.
                                parseDiagonalBorder(rdr,b,diagonalUp,diagonalDown);
                                break;
                            default:
                               break;
                        }
                    }
                 // The list position of b is the borderId that xf records use.
                 borders.add(b);
        }

    }


    /**
     * Fills one side slot lx of b from the current side element: style name to index, and the
     * color child through the shared color reader.
     */
    private void parseBorderSide(AttributeReader rdr, CellBorder b, int lx)
                throws XmlParseException {
            String sk = XmlUtil.getAttribute(rdr, StyleAttribute.style);
            // A missing or "none" style leaves the slot at its initial value, and parseCellXf
            // skips sides whose style stays 0, so their color is dropped too.
            if (sk != null) {
               if (!sk.equalsIgnoreCase("none")) {
                   b.styles[lx] = borderStyleToIndex(sk);
               }
            }
            // If several color children appear, the last one wins.
            for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements(StyleElement.color))
            {
                AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                b.colors[lx] = readColor(rrdr);
            }
    }

    /**
     * Like parseBorderSide but for slot 4; it also copies the two diagonal direction flags onto
     * the border.
     */
    private void parseDiagonalBorder(AttributeReader rdr, CellBorder b, boolean diagonalUp,boolean diagonalDown)
            throws XmlParseException {
        String sk = XmlUtil.getAttribute(rdr, StyleAttribute.style);
        // index 4 holds the diagonal border
        if (sk != null) {
            if (!sk.equalsIgnoreCase("none")) {
                b.styles[4] = borderStyleToIndex(sk);
            }
        }
        for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements(StyleElement.color)) {
            AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
            b.colors[4] = readColor(rrdr);
        }

        // The flags are set even when the diagonal has no style, but parseCellXf only copies them
        // when styles[4] is non-zero.
        b.diagonalUp = diagonalUp;
        b.diagonalDown = diagonalDown;
    }

  /**
   * Creates one CellFormat per xf under cellXfs and appends it to the shared cellFormats list, so
   * a cell's style index is its position in that list.
   */
  private void loadCellXfs(AttributeReader rdr) throws XmlParseException , InvalidArgumentException {
     CellFormat cf;
     Workbook workbook = this.workbook;
     for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.xf))
     {
           // Defaults applied before the xf's own attributes: verticalAlign 2 (the value
           // parseAlignment gives for "Bottom"), locked, formula not hidden, and the workbook's
           // font 0, format 0 and style 0.
           cf=new CellFormat();
            cf.verticalAlign=2;
           cf.locked=true;
           cf.formulaHidden=false;
           cf.setFont(workbook.getFont(0));
           cf.setNumberFormat(workbook.getFormatAt(0));
           cf.setFill(workbook.getStyleAt(0));
           parseCellXf(rdr,cf);
           // The list grows in document order; it is not cleared here, so calling loadStyles twice
           // would append a second copy.
           styles.cellFormats.add(cf);
     }
  }

  /**
   * Applies one xf's attributes and children to cf. The numFmtId, fontId, fillId and borderId
   * references are resolved against the collections loaded earlier, and alignment and protection
   * children are read afterwards. Returns the same cf it was given.
   */
  private CellFormat parseCellXf(AttributeReader rdr, CellFormat cf) throws InvalidArgumentException, XmlParseException{
    String fmt,font,fill,border ;
    String prom;
    fmt=font=fill=border=prom=null;
    Workbook workbook = this.workbook;
    // Ids are kept as text first and resolved only after every attribute is read, so attribute
    // order in the file does not matter.
    for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
    {
        switch(wba)
        {
            case numFmtId:
                fmt=rdr.getText();
                break;
            case fontId:
                font=rdr.getText();
                break;
            case fillId:
                fill=rdr.getText();
                break;
            case borderId:
                border=rdr.getText();
                break;
            case quotePrefix:
                //quote prefix
                prom=rdr.getText();
                break;
            // The apply* attributes are read but their values are not stored, so they do not
            // change which parts of cf are marked as used.
            case applyAlignment:
                 rdr.getText();
                break;
            case applyBorder:
                rdr.getText();
                break;
            case applyFont:
                 rdr.getText();
                break;
            case applyNumberFormat:
                 rdr.getBoolean();
                break;
            case applyProtection:
                 rdr.getText();
                break;
             case applyFill:
                 rdr.getText();
                 break;
            default:
                  break;
        }
    }

    // An absent id or "0" keeps the format 0 set by loadCellXfs and leaves numberUsed false.
    if( fmt!= null && !fmt.equalsIgnoreCase("0")){
        cf.numberUsed=true;
        com.selnotia.util.NumFormat fmtv = null;
        // Custom ids found in numFmts are parsed into a fresh NumFormat and replaced by the
        // workbook's matching entry through findFormat; other ids are taken as indices into the
        // workbook's format table.
        String sj = (String)numFmts.get(fmt);
        if(sj!=null){
          fmtv = new com.selnotia.util.NumFormat(0, false);
          FormatTable cs = workbook.getContext().getFormatById(1073741825);
          com.selnotia.util.CharBuffer parser = new com.selnotia.util.CharBuffer(sj);
          fmtv.parse(workbook.getContext(), parser, null, cs);
          cf.setNumberFormat(workbook.findFormat(fmtv));
        }
        else{
            // A non-numeric id that is not in numFmts throws NumberFormatException here, which
            // stops loadStyles.
            int xf = Integer.parseInt(fmt);
            fmtv = workbook.getFormatAt(xf);
            cf.setNumberFormat(fmtv);
        }
    }

    if(font!=null){
        cf.fontUsed = true;
        // fontId indexes the fonts list from loadFonts; an id past its end throws
        // IndexOutOfBoundsException.
        int efx = (new Integer(font)).intValue();
        // The parsed font is registered with the workbook and the returned Font2 is what the cell
        // format keeps.
        com.selnotia.font.Font2 efont = workbook.registerFont((FontFormat)fonts.get(efx));
        cf.setFont(efont);
        // When the registered font's color index is 4, the cell's font color is set explicitly to
        // Color2(0).
        if(efont.getColor().getIndex() ==4 ){
            cf.fontColor.setColor(new Color2(0));
        }

    }

    if(fill!= null){
        int rxfi = Integer.parseInt(fill);
        // fillId is a position in the fills list, which holds one entry per fill child as built in
        // loadFills.
        GradientFill gf = (GradientFill) fills.get(rxfi);
        cf.gradientType=gf.type;
        cf.gradientStyle=gf.variant;
        // For a pattern fill, degree holds the parsed pattern type; for a gradient fill it holds
        // the value parseGradientFill forced.
        cf.setFill(gf.degree,gf.color1,gf.color2);
        cf.fillUsed = true;
    }

    if(border != null){
       cf.borderUsed=true;
       workbook.getPalette();
       int eix = Integer.parseInt(border);

       // borderId indexes the borders list; the slots are 0 left, 1 right, 2 top, 3 bottom and 4
       // diagonal.
       CellBorder ebr = (CellBorder) borders.get(eix);

       //left
       if(ebr.styles[0] != 0)
       {
            // Only sides with a non-zero style are copied, and their color goes with them; other
            // sides keep the CellFormat's own border values.
            cf.border.leftStyle =(byte)ebr.styles[0];
            cf.border.leftColor= ebr.colors[0];
       }
       //right
        if(ebr.styles[1] != 0)
        {
              cf.border.rightStyle=(byte)ebr.styles[1];
              cf.border.rightColor = ebr.colors[1];
        }
        //top
        if(ebr.styles[2] != 0)
        {
              cf.border.topStyle=(byte)ebr.styles[2];
              cf.border.topColor= ebr.colors[2];
        }

       //bottom
         if(ebr.styles[3] != 0)
         {
              cf.border.bottomStyle=(byte)ebr.styles[3];
              cf.border.bottomColor= ebr.colors[3];
         }

         // diagonal
          if(ebr.styles[4] != 0)
          {
                // The diagonal direction flags are copied only together with a diagonal style.
                cf.border.diagonalStyle=(byte)ebr.styles[4];
                cf.border.diagonalColor = ebr.colors[4];

                cf.border.diagonalUp = ebr.diagonalUp;
                cf.border.diagonalDown = ebr.diagonalDown;
          }

    }


    // Child elements are read after the attributes, so alignment and protection settings override
    // the defaults set in loadCellXfs.
    for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements())
     {
           switch(wbel)
           {

            case alignment:
                parseAlignment(rdr,cf);
                break;
            // Only locked and hidden are read; an attribute left out keeps the default set in
            // loadCellXfs.
            case protection:
                cf.protectionUsed=true;
                boolean bj;
                for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
                {
                      switch(wba)
                      {
                        case locked:
                           bj = rdr.getBoolean();
                           cf.locked=bj;
                           break;
                        case hidden:
                            boolean hj = rdr.getBoolean();
                            cf.formulaHidden=hj;
                            break;
                        default:
                             break;
                      }
                }
                break;
            default:
                 break;
           }
    }
    // Only the literal "1" sets the text flag; any other value, including "true", leaves it off.
    if(prom!=null && prom.equalsIgnoreCase("1")){
      cf.textFlag=true;
    }

    return cf;
 }

 /**
  * Maps an alignment element's attributes onto cf. Names that match no case leave the earlier
  * values, so verticalAlign stays 2 from loadCellXfs.
  */
 private void parseAlignment(AttributeReader rdr, CellFormat cf) throws XmlParseException{
          cf.alignUsed = true;
          String st,sti,rxt,rtd ;
          st=sti=rxt=rtd = null;
          String vAlign = null, algnmnt = null;

          for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
          {
                switch(wba)
                {

                    case vertical:
                        vAlign=rdr.getText();
                        break;
                    case horizontal:
                        algnmnt=rdr.getText();
                        break;
                    case indent:
                       sti=rdr.getText();
                       break;
                    case wrapText:
                      st=rdr.getText();
                      break;
                    case shrinkToFit:
                      cf.shrinkToFit = rdr.getBoolean();
                      break;
                    case justifyLastLine:
                       rdr.getText();
                      break;
                    case textRotation:
                         rxt=rdr.getText();
                        break;
                    case readingOrder:
                          rtd=rdr.getText();
                        break;
                    default:
                         break;
                }
          }

         // Matching ignores case; vertical values run from 0 for Top to 4 for distributed.
         if(vAlign!= null){
           if(vAlign.equalsIgnoreCase("Top")){
               cf.verticalAlign = 0;
           } else if(vAlign.equalsIgnoreCase("Center")){
               cf.verticalAlign = 1;
           } else if(vAlign.equalsIgnoreCase("Bottom")){
               cf.verticalAlign = 2;
           } else if(vAlign.equalsIgnoreCase("justify")){
               cf.verticalAlign = 3;
           } else if(vAlign.equalsIgnoreCase("distributed")){
               cf.verticalAlign = 4;
           }
         }

         // Horizontal values run from 0 for General to 7 for distributed; case is ignored.
         if(algnmnt!= null){
            if(algnmnt.equalsIgnoreCase("General")){
               cf.setHorizontalAlign((short)0);
             }else if(algnmnt.equalsIgnoreCase("Left")){
               cf.setHorizontalAlign((short)1);
             }else if(algnmnt.equalsIgnoreCase("Center")){
               cf.setHorizontalAlign((short)2);
             }else if(algnmnt.equalsIgnoreCase("Right")){
               cf.setHorizontalAlign((short)3);
             }else if(algnmnt.equalsIgnoreCase("Fill")){
               cf.setHorizontalAlign((short)4);
             }else if(algnmnt.equalsIgnoreCase("Justify")){
               cf.setHorizontalAlign((short)5);
             }else if(algnmnt.equalsIgnoreCase("Across") || algnmnt.equalsIgnoreCase("centerContinuous")){
               // "Across" and "centerContinuous" both map to 6.
               cf.setHorizontalAlign((short)6);
             }else if(algnmnt.equalsIgnoreCase("distributed")){
               cf.setHorizontalAlign((short)7);
             }

         }
         if(st!= null){
            // Any value other than "false" or "0" counts as wrapped, so both "1" and "true" turn
            // wrapping on.
            cf.wrapped= !(st.equalsIgnoreCase("false") || st.equals("0"));
         }

        if(rxt!= null){
             // xlsx text rotation converted to the xls range
            cf.rotation=(short)convertRotation(Integer.parseInt(rxt));

         }
         // indent and readingOrder must be integer text; otherwise parseInt throws
         // NumberFormatException and loadStyles stops.
         if(sti!= null){
              cf.setIndent(Integer.parseInt(sti));
        }

         if(rtd!= null){
              cf.readingOrder=(short)Integer.parseInt(rtd);
         }


 }

  /**
   * Builds one CellStyle per dxf and appends it to the shared dxfStyles list, whose positions are
   * the dxfId values used by table style elements.
   */
  private void loadDxfs(AttributeReader rdr) throws InvalidArgumentException, XmlParseException {
     Workbook workbook = this.workbook;
     // Every differential style is created against the first worksheet, so the workbook needs at
     // least one sheet before styles are loaded.
     WorksheetImpl sh = workbook.getSheetAt(0);
     CellStyle cellStyle01 = null;
     String prom=null;
     prom=XmlUtil.getAttribute(rdr, StyleAttribute.count);
     for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.dxf))
     {
       cellStyle01 = new CellStyle(sh);
       parseDxf(rdr, cellStyle01);
       // Appended in document order so that a dxfId read later in parseTableStyle finds the right
       // entry.
       styles.dxfStyles.add(cellStyle01);

     }
 }

  /**
   * Reads the tableStyles attributes and then hands each tableStyle child to parseTableStyle.
   */
  private void loadTableStyles(AttributeReader rdr) throws InvalidArgumentException,XmlParseException
  {
      Workbook workbook = this.workbook;
      WorksheetImpl sheet0 = workbook.getSheetAt(0);
      String rd="";
      String xtp="";
      int count = -1;
      // count and the two default style names are read into local variables only.
      for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes()) {
         switch(wba)
         {
           case count:
             count=rdr.getInt();
             break;
           case defaultTableStyle:
             rd=rdr.getText();
             break;
           case defaultPivotStyle:
             xtp=rdr.getText();
             break;
           default:
             break;
         }
      }

     // Each tableStyle is parsed and registered by its own name.
     for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.tableStyle))
     {
         parseTableStyle(rdr);
     }






  }

  /**
   * Builds a TableStyle from its name, count and pivot attributes and from its tableStyleElement
   * children, then registers it both with the shared parser and with the workbook's tableByName.
   */
  private void parseTableStyle(AttributeReader rdr) throws InvalidArgumentException,XmlParseException
  {

      Workbook workbook = this.workbook;
      String tablestyle_name="";
      int count = -1;
      boolean pivot = false;
      for (StyleAttribute wba : (Iterable<StyleAttribute>) rdr.attributes()) {
          switch (wba) {
              case count:
                  count = rdr.getInt();
                  break;
              case name:
                  tablestyle_name = rdr.getText();
                  break;
              case pivot:
                  pivot = rdr.getBoolean();
                  break;
              default:
                  break;
          }
      }
      TableStyle tableStyle = new TableStyle();
      tableStyle.setName(tablestyle_name);
      tableStyle.setCount(count);
      tableStyle.setPivot(pivot);
      // q numbers the elements in the order they appear and is the slot passed to setElement.
      int q=0;
      for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements(StyleElement.tableStyleElement))
      {
          String type="";
          // A tableStyleElement without dxfId keeps -1, and dxfStyles.get(-1) throws, which ends
          // the style load; size likewise stays -1 when absent.
          int dxfId=-1,size=-1;
          for (StyleAttribute wba2 : (Iterable<StyleAttribute>) rdr.attributes()) {
              switch (wba2) {
                  case type:
                      type = rdr.getText();
                      break;
                  case dxfId:
                      dxfId = rdr.getInt();
                      break;
                  case size:
                      size = rdr.getInt();
                      break;
                  default:
                      break;
              }
          }
          // The dxfId resolves to a CellStyle built earlier in loadDxfs, so the differential style
          // is shared, not copied by this code.
          tableStyle.setElement(q,type,(CellStyle)styles.dxfStyles.get(dxfId),size);
          q++;
      }
      // Both registrations use the same name as key; an absent name attribute leaves it as the
      // empty string.
      styles.tableStyles.put(tablestyle_name,tableStyle);

      workbook.tableByName.put(tablestyle_name,tableStyle);

















  }

  /**
   * Copies one dxf's child elements onto cellStyle. Each property it touches is also flagged as
   * modified, so only the properties present in the dxf are marked as set.
   */
  private void  parseDxf(AttributeReader rdr, CellStyle cellStyle) throws InvalidArgumentException, XmlParseException{

     Workbook workbook = this.workbook;
     for (StyleElement wbel:(Iterable<StyleElement>)rdr.elements())
     {
         switch(wbel)
         {
            case alignment:
            {
                // The whole alignment group is flagged as modified as soon as the element appears,
                // even when none of its attributes is recognised.
                cellStyle.setAlignmentModified(true);
                String vertical = null;
                String st = null;
                String horizontal = null;
                String rt = null;
                String rtn = null;
                String ro = null;
                for (StyleAttribute wba:(Iterable<StyleAttribute>)rdr.attributes())
                {
                      switch(wba)
                      {
                         case vertical:
                          vertical=rdr.getText();
                          break;
                         case horizontal:
                             horizontal=rdr.getText();
                          break;
                         case indent:
                              rt=rdr.getText();
                         break;
                        case wrapText:
                            st=rdr.getText();
                          break;
                        case justifyLastLine:
                            rdr.getText();
                          break;
                         case textRotation:
                             rtn = rdr.getText();
                        break;
                        case readingOrder:
                            ro = rdr.getText();
                        break;
                       default:
                            break;
                     }
                }

                // Each sub-property gets its own modified flag only when its attribute is present;
                // the value mappings match parseAlignment.
                if(vertical!=null){
                       cellStyle.setVerticalAlignModified(true);
                       if(vertical.equalsIgnoreCase("Top")){
                           cellStyle.setVerticalAlign(0);
                       }else if (vertical.equalsIgnoreCase("Center")){
                           cellStyle.setVerticalAlign(1);
                       }else if (vertical.equalsIgnoreCase("Bottom")){
                           cellStyle.setVerticalAlign(2);
                       }else if (vertical.equalsIgnoreCase("justify")){
                           cellStyle.setVerticalAlign(3);
                       }else if ( vertical.equalsIgnoreCase("distributed")){
                           cellStyle.setVerticalAlign(4);
                       }
               }
               if(horizontal!=null){
                  cellStyle.setHorizontalAlignModified(true);

                  //Horizontal alignment types
                  if (horizontal.equalsIgnoreCase("General")){
                       cellStyle.setHorizontalAlign(0);

                   }else if (horizontal.equalsIgnoreCase("Left")){
                       cellStyle.setHorizontalAlign(1);
                   }else if (horizontal.equalsIgnoreCase("Center")){
                       cellStyle.setHorizontalAlign(2);
                   }else if (horizontal.equalsIgnoreCase("Right")){
                       cellStyle.setHorizontalAlign(3);
                   }else if (horizontal.equalsIgnoreCase("Fill")){
                       cellStyle.setHorizontalAlign(4);
                   }else if (horizontal.equalsIgnoreCase("Justify")){
                       cellStyle.setHorizontalAlign(5);
                   }else if (horizontal.equalsIgnoreCase("Across") ||  horizontal.equalsIgnoreCase("centerContinuous")){
                       cellStyle.setHorizontalAlign(6);
                   }else if ( horizontal.equalsIgnoreCase("distributed")){

                       cellStyle.setHorizontalAlign(7);
                   }
               }
               if(st!= null){
                   cellStyle.setWrapTextModified(true);
                  // As in parseAlignment, anything other than "false" or "0" means wrap.
                  cellStyle.setWrapText(!(st.equalsIgnoreCase("false") || st.equals("0")));
               }

               if(rtn!= null){
                  cellStyle.setRotationModified(true);
                   //converted to xls rotation
                  cellStyle.setRotation((short)convertRotation(Integer.parseInt(rtn)));
               }
                if(rt!= null){
                  cellStyle.setIndentModified(true);
                  cellStyle.setIndent(Integer.parseInt(rt));
               }
               // readingOrder
                if(ro!= null){
                  cellStyle.setReadingOrderModified(true);
                  cellStyle.setReadingOrder((short)Integer.parseInt(ro));
               }

            break;
            }
             case font:{
                 //Font Attributes
                 cellStyle.setFontModified(true);
                  for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements())
                  {

                      switch(wbel2)
                      {
                           // Presence of b or i turns bold or italic on without reading a val
                           // attribute, so an element meant to switch it off still sets it.
                           case b:
                              cellStyle.setFontStyleModified(true);
                              cellStyle.setBoldModified(true);
                              cellStyle.setBold(true);
                              break;
                          case i:
                             cellStyle.setFontStyleModified(true);
                             cellStyle.setItalicModified(true);
                             cellStyle.setItalic(true);
                          break;
                         case u:
                            cellStyle.setUnderlineModified(true);
                            cellStyle.setUnderline((short)1);
                         break;
                         case strike:
                             // strike reads its val flag with true as the default, so a bare
                             // strike element means strikeout on.
                             boolean us =readFlag(rdr, StyleAttribute.val, true);
                            cellStyle.setStrikeoutModified(true);
                            cellStyle.setStrikeout(us);
                          break;
                         case color:
                             cellStyle.setFontColorModified(true);
                             cellStyle.setFontColor(readColor(rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class)));
                          break;
                         default:
                              break;
                      }
                  }
                break;
             }
             // Only patternFill children are handled; gradient fills inside a dxf are ignored.
             case fill:{
                cellStyle.setFillModified(true);
                for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements()) {
                    switch (wbel2) {
                        case patternFill:
                            cellStyle.setPatternModified(true);
                            // A missing patternType gives pattern 1.
                            String type  = XmlUtil.getAttribute(rdr, StyleAttribute.patternType);
                            if(type!=null)
                            cellStyle.setPattern((byte)parsePatternType(type));
                            else
                            cellStyle.setPattern((byte)1);

                            for (StyleElement wbel3:(Iterable<StyleElement>)rdr.elements()){

                                switch (wbel3)
                                {
                                    case fgColor:{
                                        cellStyle.setForegroundModified(true);
                                        cellStyle.setForeground(readColor(rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class)));
                                        break;
                                    }
                                    case bgColor:{
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        // With pattern 1 the bgColor goes into the foreground,
                                        // otherwise into the background; this depends on the
                                        // pattern having been set above, before the color children
                                        // are read.
                                        if(cellStyle.getPattern()== 1 ) {
                                            cellStyle.setForegroundModified(true);
                                            cellStyle.setForeground(readColor(rrdr));
                                        }else{
                                            cellStyle.setBackgroundModified(true);
                                            cellStyle.setBackground(readColor(rrdr));
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                             break;
                          default:
                                break;
                        }
                 }

               break;
            }
           // Unlike loadBorders, a dxf border also covers the horizontal and vertical inner sides,
           // and writes directly into cellStyle's border.
           case border:{
                cellStyle.setBorderModified(true);
                int ui = 0;
                String sk = null;
                for (StyleElement wbel2:(Iterable<StyleElement>)rdr.elements()) {
                    // sk is reset for every side, so a side without a style attribute gets index 0
                    // from borderStyleToIndex rather than the previous side's style.
                    sk = null;
                    for (StyleAttribute wba2 : (Iterable<StyleAttribute>) rdr.attributes()) {
                        switch (wba2) {
                            case style:
                                sk = rdr.getText();
                                break;
                            default:
                                break;
                        }
                    }
                    switch (wbel2) {
                        case top:
                            cellStyle.setTopBorderModified(true);
                            // Each side is flagged as modified whether or not a style or color was
                            // given.
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().topStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().topColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case bottom:
                            cellStyle.setBottomBorderModified(true);
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().bottomStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().bottomColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case left:
                            cellStyle.setLeftBorderModified(true);
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().leftStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().leftColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case right:
                            cellStyle.setRightBorderModified(true);
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().rightStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().rightColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case horizontal:
                            cellStyle.setHorizontalBorderModified(true);
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().horizontalStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().horizontalColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case vertical:
                            cellStyle.setVerticalBorderModified(true);
                            ui = borderStyleToIndex( sk);
                            cellStyle.getBorder().verticalStyle = (byte) ui;
                            for (StyleElement wbel3 : (Iterable<StyleElement>) rdr.elements()) {
                                switch (wbel3) {
                                    case color:
                                        AttributeReader rrdr = rdr.subReader( null,StaxStyleParser.SheetElement.class,StaxStyleParser.SheetAttribute.class );
                                        cellStyle.getBorder().verticalColor = readColor(rrdr);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                break;
             }
           // The number format is resolved through the shared parser, not parsed here.
           case numFmt: {
                cellStyle.setNumberFormatModified(true);
                String fid = null, sPattern = null;
                for (StyleAttribute wba : (Iterable<StyleAttribute>) rdr.attributes()) {
                    switch (wba) {
                        case numFmtId:
                            fid = rdr.getText();
                            break;
                        case formatCode:
                            sPattern = com.selnotia.util.EscapeUtil.decode((String) rdr.getText());
                            break;
                        default:
                            break;
                    }
                }


                // A missing or non-numeric numFmtId leaves f at -1, and resolveNumFormat gets that
                // together with the pattern.
                int f = -1;
                try {
                    f = Integer.parseInt(fid);
                } catch (Exception e) {
                }
                cellStyle.setNumberFormat(styles.resolveNumFormat(f, sPattern));

                break;
            }
           default:
              break;
         }

    }


 }

    //read doc property
   public void loadDocProperties() {
      // Core, app and custom parts are read in that order; each loader opens its own entry and
      // returns early when its part is missing.
      Workbook workbook = this.workbook;
      loadCoreProperties();
      loadAppProperties();
      loadCustomProperties();
   }

   /**
    * Reads the custom properties part and adds one custom property to the workbook's collection
    * for each property element.
    */
   private void loadCustomProperties(){
       AttributeReader rrdr = null;
       try {
           Workbook workbook = this.workbook;
           InputStream vt = packageFile.getEntry("/docProps/custom.xml");
           if (vt == null) {
               return;
           }

           XmlParser rdr = new XmlParser();
           XmlNamespaces npdr = new XmlNamespaces("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
           npdr.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
           npdr.add("dc", "http://purl.org/dc/elements/1.1/");
           npdr.add("dcterms", "http://purl.org/dc/terms/");
           npdr.add("dcmitype", "http://purl.org/dc/dcmitype/");
           npdr.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
           npdr.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

           // The same DocPropElement and PropAttribute enums are used for all three property
           // parts.
           rrdr = rdr.parse(npdr, DocPropElement.class, PropAttribute.class, vt, workbook);

           // The collection returned by getProtectionSettings is the one the custom properties are
           // added to.
           com.selnotia.properties.CustomDocumentProperties dps = workbook.getProtectionSettings();

           Iterator<DocPropElement> rit = rrdr.elements().iterator();
           while (rit.hasNext()) {

                   DocPropElement wbel = rit.next();
               switch (wbel) {
                   // Other top-level elements only print a message to standard output.
                   case property:
                         parseCustomProperty(rrdr,dps);
                       break;
                   default:
                       System.out.println("core element need to be handled");
                       break;
               }
           }

       } catch (Exception e) {
           e.printStackTrace();
       }finally {
           try {
               if (rrdr != null)
                   rrdr.close();
           } catch (Exception ex) {
           }
       }
   }


   /**
    * Creates a custom property from the name, fmtid and pid attributes and then sets its type and
    * value from the first recognised value child. Attributes that are absent are passed on as
    * null.
    */
   public void parseCustomProperty( AttributeReader rrdr , com.selnotia.properties.CustomDocumentProperties dps) throws XmlParseException
   {
       String pname = null;
       String fmtid = null;
       String pid = null;

       for (PropAttribute xsa : (Iterable<PropAttribute>) rrdr.attributes()) {
           switch (xsa) {
               case fmtid: {

                   fmtid = rrdr.getText();
                   break;
               }
               case pid:
                   pid = rrdr.getText();
                   break;
               case name:
                   pname = rrdr.getText();
                   break;
               default:
                   break;
           }
       }
       com.selnotia.props.CustomProperty nualue;
       // The property is added before its value is known, so one with no recognised value child
       // stays in the collection with only what add gave it.
       nualue = dps.add(pname,fmtid,pid);

       for (DocPropElement dpn2 : (Iterable<DocPropElement>) rrdr.elements()) {
           switch (dpn2) {

               // Both string element kinds are stored as PropertyType.String.
               case vt_lpwstr:
               case vt_lpstr:{
                   nualue.setType(PropertyType.String);
                   nualue.setStringValue(rrdr.getText());

                   break;
               }
               case vt_filetime:{
                  nualue.setType(PropertyType.DateTime);
                   // The text goes through parseDate, which yields null for unparsable text, so a
                   // DateTime property can carry a null date.
                   Date date = parseDate(rrdr.getText());
                  nualue.setDateValue(date);

                  break;
               }
               case vt_r8:{
                   nualue.setType(PropertyType.Double);
                   nualue.setDoubleValue(rrdr.getDouble());

                   break;
               }
               // vt_i4 and vt_int are kept apart, as Int32 and Int, though both are read with
               // getInt.
               case vt_i4:{
                   nualue.setType(PropertyType.Int32);
                   nualue.setInt32Value(rrdr.getInt());

                   break;
               }
               case vt_int:{
                   nualue.setType(PropertyType.Int);
                   nualue.setIntValue(rrdr.getInt());

                   break;
               }
               case vt_bool:{
                   nualue.setType(PropertyType.Bool);
                   boolean bval=rrdr.getBoolean();
                   nualue.setBoolValue(bval);

                   break;
               }

           }


       }

   }



 /**
  * Reads the core properties part into the BuiltInDocumentProperties object returned by
  * getEncryptionSettings. Any exception is swallowed without printing, so a malformed part simply
  * leaves the later properties unset.
  */
 private void loadCoreProperties(){
     AttributeReader rrdr = null;
    try {
      Workbook workbook = this.workbook;
      InputStream vt = packageFile.getEntry("/docProps/core.xml");
      if (vt == null){
        return;
      }

      XmlParser rdr = new XmlParser();
      XmlNamespaces npdr = new XmlNamespaces("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
       npdr.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
       npdr.add("dc", "http://purl.org/dc/elements/1.1/");
       npdr.add("dcterms", "http://purl.org/dc/terms/");
       npdr.add("dcmitype", "http://purl.org/dc/dcmitype/");
       npdr.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
       npdr.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");



      // Elements are matched through the same enum as the other property parts, so a case only
      // fires for names the enum declares.
      rrdr = rdr.parse(npdr,DocPropElement.class,PropAttribute.class,vt,workbook);

      com.selnotia.properties.BuiltInDocumentProperties dps = workbook.getEncryptionSettings();

      Iterator<DocPropElement> rit =rrdr.elements().iterator();
       while(rit.hasNext())
       {

               DocPropElement wbel = (DocPropElement) rit.next();
           switch (wbel)
           {
               case cp_category:
                     dps.setCategory(rrdr.getText());
                     break;

               // The created, lastPrinted and modified dates all go through parseDate and may be
               // stored as null.
               case dcterms_created:{
                   Date date = parseDate(rrdr.getText());
                  dps.setCreationDate(date);
                  break;
               }

               case dc_creator:
                 dps.setAuthor(rrdr.getText());
                 break;

               case dc_description:
                 dps.setComments(rrdr.getText());
                 break;

               case cp_keywords:
                 dps.setKeywords(rrdr.getText());
                 break;

               case cp_lastModifiedBy:
                 dps.setLastAuthor(rrdr.getText());
                 break;

               case cp_lastPrinted: {

                   Date date = parseDate(rrdr.getText());
                   dps.setLastPrinted(date);
                   break;
               }

               case dcterms_modified: {

                   Date date = parseDate(rrdr.getText());
                   dps.setLastSaveDate(date);
                   break;
               }

               case dc_subject:
                    dps.setSubject(rrdr.getText());
                break;

               case dc_title:
                   dps.setTitle(rrdr.getText());
                break;

               default:
                   // Unrecognised core elements only print a message; the loop goes on.
                   System.out.println("core element need to be handled");
                break;
           }
       }

    }catch (Exception e){
    }finally{
       try{
         if(rrdr!=null)
          rrdr.close();
       }catch(Exception ex){
       }
    }
 }


 /**
  * Reads the extended application properties part into the same BuiltInDocumentProperties object
  * as the core part. Numeric elements go through getInt and flags through getBoolean, so a
  * malformed value ends the loop at the catch and leaves the later elements unread.
  */
 private void loadAppProperties(){
     AttributeReader rrdr = null;
    try {
       Workbook workbook = this.workbook;
      InputStream vt = packageFile.getEntry("/docProps/app.xml");
      if (vt == null){
       return;
     }

      XmlParser rdr = new XmlParser();
      XmlNamespaces npdr = new XmlNamespaces("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
       npdr.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
       npdr.add("dc", "http://purl.org/dc/elements/1.1/");
       npdr.add("dcterms", "http://purl.org/dc/terms/");
       npdr.add("dcmitype", "http://purl.org/dc/dcmitype/");
       npdr.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
       npdr.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

       // Reuses the document-property enums, so the element names here must match DocPropElement
       // constants exactly, case included.
       rrdr = rdr.parse(npdr,DocPropElement.class,PropAttribute.class,vt,workbook);

       com.selnotia.properties.BuiltInDocumentProperties dps = workbook.getEncryptionSettings();

       Iterator<DocPropElement> rit =rrdr.elements().iterator();
       while(rit.hasNext())
       {

           DocPropElement wbel = rit.next();
         switch (wbel)
           {
              case Application:
                 dps.setApplicationName(rrdr.getText());
                 break;
            case Characters:
               dps.setCharCount(rrdr.getInt());
               break;
            case Company:
               dps.setCompany(rrdr.getText());
               break;
            case Lines:
               dps.setLineCount(rrdr.getInt());
               break;
            case Manager:
               dps.setManager(rrdr.getText());
               break;
            case MMClips:
             dps.setMultimediaClipCount(rrdr.getInt());
             break;
           case Notes:
              dps.setNoteCount(rrdr.getInt());
               break;
           case Pages:
            dps.setPageCount(rrdr.getInt());
                 break;
          case Paragraphs:
             dps.setParagraphCount(rrdr.getInt());
                break;
           case PresentationFormat:
               dps.setPresentationFormat(rrdr.getText());
               break;

            case Template:
                dps.setTemplate(rrdr.getText());
                 break;

            case TotalTime:{
                int totalTime = rrdr.getInt();
                // minutes as 100ns ticks from 1601-01-01, turned into milliseconds since 1970
                long  ns = (504911232000000000L + 10000L* 1000L * 60L * totalTime - 621355968000000000L)/10000;
                // The long result is narrowed to int, keeping only its low 32 bits; every minute
                // adds 600000000 ticks, which is 60000 after the division by 10000.
                dps.setTotalTime((int)ns);
                break;
            }
                case Words:
                    dps.setWordCount(rrdr.getInt());
                    break;


                case HyperlinkBase:
                    workbook.getProtectionSettings().get("_PID_LINKBASE");
                    break;

                case DocSecurity:
                    dps.docSecurity=rrdr.getInt();
                    break;

                case ScaleCrop:
                    dps.scaleCrop=rrdr.getBoolean();
                    break;

                case HeadingPairs:
                    // Both vector elements are read by readVector into a fresh HashMap and the
                    // result is kept on the properties object as it is.
                    dps.headingPairs=rrdr.readVector(null,new HashMap());
                    break;

                case TitlesOfParts://vt:vector
                    dps.titlesOfParts=rrdr.readVector(null,new HashMap());
                    break;
                case LinksUpToDate:
                  dps.linksUpToDate=rrdr.getBoolean();
                  break;
                case SharedDoc:
                  dps.sharedDoc=rrdr.getBoolean();
                  break;
                case HyperlinksChanged:
                  dps.hyperlinksChanged=rrdr.getBoolean();
                  break;
                case AppVersion:
                 dps.appVersion=rrdr.getText();
                  break;
              default:
                   // Unrecognised app elements are reported on standard output and skipped.
                   System.out.println("app element need to be handled");
                   break;
             }
       }

    }catch (Exception e){
       e.printStackTrace();
    }finally{
       try{
         if(rrdr!=null)
          rrdr.close();
       }catch(Exception ex){
       }
    }
 }


    /**
     * Parses a UTC timestamp with a literal trailing Z, first without and then with milliseconds.
     * Returns null when neither pattern matches.
     */
    private Date parseDate(String xsdDate) {
        String main_format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        String sec_format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        Date date = null;
        try {
            // A new SimpleDateFormat is made on each call; the zone is set to UTC so that the
            // Z-suffixed text is read as UTC whatever the default zone is.
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(main_format);
            formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            date = formatter.parse(xsdDate);
        } catch (Throwable e) {
            // The millisecond pattern is only tried after the first one fails; text with a numeric
            // zone offset instead of Z fails both.
            try {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(sec_format);
                formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                date = formatter.parse(xsdDate);
            } catch (Throwable ex) {
                ex.printStackTrace();
                e.printStackTrace();
                // On double failure both stack traces are printed and null is returned; callers
                // store that null without checking.
                return null;
            }
        }
        return date;
    }


    /**
     * Element names used in the style-sheet switches; each constant's name matches the element
     * name it stands for in the file, so renaming one breaks matching.
     */
    public enum StyleElement{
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
        tableStyleElement
       }

    /**
     * Attribute names read from the style sheet; as with StyleElement, the names must match the
     * attribute names in the file.
     */
    public enum StyleAttribute {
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
        dxfId,
        defaultPivotStyle,
        defaultTableStyle,
        pivot,
        size
    }

    /**
     * Delegates to the shared parser so that colors in fills, borders and fonts are all read the
     * same way.
     */
    private Color2 readColor(AttributeReader rdr) throws XmlParseException {
        return styles.readColor(rdr);
    }

     /**
      * Converts a border style name to its numeric index, ignoring case. A null name or "none"
      * gives 0, and "mediumDashed" lowercases to "mediumdashed" and gives 8.
      */
     private static int borderStyleToIndex(String back) {
           int cols = 0;
           if (back != null) {
            if (!back.equalsIgnoreCase("none")) {
                // The lookup table is rebuilt on every call.
                HashMap hm = new HashMap();
                hm.put("none", "0");
                hm.put("thin", "1");
                hm.put("medium", "2");
                hm.put("dashed", "3");
                hm.put("dotted", "4");
                hm.put("thick", "5");
                hm.put("double", "6");
                hm.put("hair", "7");
                hm.put("mediumdashed", "8");
                hm.put("dashdot", "9");
                hm.put("mediumdashdot", "10");
                hm.put("dashdotdot", "11");
                hm.put("mediumdashdotdot", "12");
                hm.put("slantdashdot", "13");

                // A name not in the table makes get return null and parseInt throw
                // NumberFormatException, which stops loadStyles.
                String occ = (String)hm.get(back.toLowerCase());
                cols = Integer.parseInt(occ);
            }
        }
        return cols;
    }


    /**
     * Converts a text rotation from the xlsx range to the xls range: 0 to 90 pass through, 91 to
     * 180 become 90 minus the value, so 135 gives -45, 255 gives 91, and any other value above 180
     * gives 0.
     */
    private int convertRotation(int rtn){
       int converted = 0;
        if(rtn > 90){
            if(rtn > 180){
                if(rtn == 255){
                    converted = 91;
                }else{
                    converted = 0;
                }
            }else{
                //from 180 to 90 -> 0 to -90
                converted = 90-rtn;
            }
        }else{
            // Values of 90 or less, negatives included, are returned unchanged.
            converted = rtn;
        }
        return converted;

    }



    /**
     * Element names for all three property parts. Underscored constants pair a prefix with a local
     * name; those prefixes are the ones registered in the namespace tables of the property
     * loaders.
     */
    public enum DocPropElement{
        cp_category,
        dcterms_created,
        dc_creator,
        dc_description,
        cp_keywords,
        cp_lastModifiedBy,
        cp_lastPrinted,
        dcterms_modified,
        dc_subject,
        dc_title,
        Properties,
        property,
        vt_lpwstr,
        vt_lpstr,
        vt_filetime,
        vt_r8,
        vt_i4,
        vt_int,
        vt_bool,
        Application,
        Characters,
        Company,
        Lines,
        Manager,
        MMClips,
        Notes,
        Pages,
        Paragraphs,
        PresentationFormat,
        Template,
        TotalTime,
        Words,
        HyperlinkBase,
        DocSecurity,
        ScaleCrop,
        HeadingPairs,
        TitlesOfParts,
        LinksUpToDate,
        SharedDoc,
        HyperlinksChanged,
        AppVersion
    }
    /**
     * Attributes of a custom property element, read by parseCustomProperty.
     */
    public enum PropAttribute
    {
        name,
        fmtid,
        pid
    }

}
