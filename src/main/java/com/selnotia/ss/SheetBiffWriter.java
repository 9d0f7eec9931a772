package com.selnotia.ss;

import com.selnotia.drawing.DrawingCallback;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.DrawingSerializer;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.ObjectContext;
import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.ShapeSelection;
import com.selnotia.drawing.TextBoxShape;
import com.selnotia.formula.CellReference;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.optimized.NumberToken;
import com.selnotia.drawing.ControlShape;
import com.selnotia.model.BorderStyle;
import com.selnotia.model.Bounds;
import com.selnotia.model.ColorRef;
import com.selnotia.model.FillPattern;
import com.selnotia.font.Font2;
import com.selnotia.font.FontRuns;
import com.selnotia.model.Palette;
import com.selnotia.model.RichTextUtil;
import com.selnotia.model.TextAlign;
import com.selnotia.model.TextContent;
import com.selnotia.property.ChecksumCalculator;
import com.selnotia.property.DocumentSummary;
import com.selnotia.property.PropertySection;
import com.selnotia.property.PropertySet;
import com.selnotia.property.SummaryInfo;
import com.selnotia.ss.dxf.DxfBlock;
import com.selnotia.ss.pivot.PivotWriter;
import com.selnotia.ss.links.LinkRecord;
import com.selnotia.ss.style.HyperlinkWriter;
import com.selnotia.spreadsheet.BiffChartWriter;
import com.selnotia.spreadsheet.CellStyle;
import com.selnotia.spreadsheet.ConditionalFormat;
import com.selnotia.spreadsheet.FormatCondition;
import com.selnotia.storage.ByteArrayWriter;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.ConstBase;
import com.selnotia.util.PasswordEncoder;
import com.selnotia.util.NumFormat;
import com.selnotia.util.FormatTable;
import com.selnotia.util.FormatTable;
import com.selnotia.util.Locales;
import com.selnotia.util.Platform;
import com.selnotia.util.CharBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class SheetBiffWriter extends RecordWriter implements DrawingCallback {
   private HyperlinkWriter hyperlinkWriter;
   private PivotWriter pivotWriter;
   DrawingSerializer drawingWriter;
   DrawingSerializer chartWriter;
   int sheetOffset;
   CompoundStorage storage;
   public final Area area;
   boolean includeStyles;
   boolean includeCharts;
   Hashtable sharedMap;
   CellRange[] cellRanges = new CellRange[256];
   FragmentIndex mergeRanges;

   public SheetBiffWriter(Workbook workbook, CompoundStorage storage, StorageStream stream, boolean includeStyles, boolean includeCharts,
                   String sheetName, short codePage) throws Exception {
      super(workbook, stream, true, sheetName, codePage);
      Area area = null;
      if (area != null && area.getBook() == workbook) {
         this.area = area;
      } else {
         this.area = workbook.getSelection();
      }

      this.storage = storage;
      this.includeStyles = includeStyles;
      this.includeCharts = includeCharts;
   }

   private HyperlinkWriter getHyperlinkWriter() {
      if (this.hyperlinkWriter == null) {
         this.hyperlinkWriter = new HyperlinkWriter(this);
      }

      return this.hyperlinkWriter;
   }

   private PivotWriter getPivotWriter() {
      if (this.pivotWriter == null) {
         this.pivotWriter = new PivotWriter(this);
      }

      return this.pivotWriter;
   }

   public CompoundStorage getStorage() {
      return this.storage;
   }

   public void writeWorkbookBof(short type, boolean isTemplate) throws Exception {
      this.beginRecord(2057);
      this.writeShort((short)1536);
      this.writeShort(type);
      if (!isTemplate) {
         this.writeShort((short)8106);
         this.writeShort((short)1997);
         this.writeShort((short)201);
         this.writeShort((short)1);
      }

      this.writeInt(1030);
      this.endRecord();
   }

   public void process() throws Exception {
      int activeSheet = -1;
      this.beginWorkbook();
      FormatTable lcidFormatIdx = this.workbook.getContext().getFormatById(1073741825);
      this.workbook.resetAll();
      this.workbook.refreshCellStyles();
      this.workbook.cellStyles.clearAll();
      this.workbook.numberFormats.renumberFixed();
      this.workbook.fonts.clearAll();
      this.workbook.definedNames.clearAll();
      this.workbook.cellStyles.clearAll();
      if (this.workbook.hasPivotCache()) {
         this.workbook.getPivotCache().renumber();
      }

      this.writeWorkbookBof((short)5, false);
      if (this.title != null && this.title.length() > 0) {
         this.cipher = new Encryption(this.workbook.getContext(), 8, this.biffVersion,
                 (int)(this.output.getPosition() + 4L), this.title);
         this.beginRecord(47);
         this.recordPos += this.cipher.writeHeader(this.recordData, this.recordPos);
         this.endRecord();
         this.encrypting = true;
         this.workbook.encryptionPassword = this.title;
         this.workbook.encryptionCodePage = this.biffVersion;
      }

      this.beginRecord(225);
      this.writeShort((short)1200);
      this.endRecord();
      this.beginRecord(193);
      this.writeByte((byte)0);
      this.writeByte((byte)0);
      this.endRecord();
      this.beginRecord(226);
      this.endRecord();
      this.beginRecord(92);
      this.writeString(this.workbook.getContext().getUserName());

      while(this.recordPos < 116) {
         this.writeByte((byte)32);
      }

      this.endRecord();
      if (this.label != null && this.label.length() != 0) {
         if (this.workbook.passwordHash == 0 || !this.workbook.checkPassword(this.label)) {
            PasswordEncoder coder = Platform.getEncoder(this.workbook.getContext());
            CharBuffer passwordChars = new CharBuffer(this.label);
            byte[] passwordBytes = new byte[this.label.length() * 2];
            int passwordLength = coder.encode(passwordBytes, passwordChars, 0, passwordChars.length);
            this.workbook.passwordHash = PasswordHash.compute(passwordBytes, passwordLength, true);
            this.workbook.password = this.workbook.getContext().getUserName();
         }

         this.beginRecord(91);
         this.writeShort((short)0);
         this.writeShort(this.workbook.passwordHash);
         this.writeString(this.workbook.password);
         this.endRecord();
      } else {
         this.workbook.passwordHash = 0;
         this.workbook.password = null;
      }

      this.beginRecord(66);
      this.writeShort((short)1200);
      this.endRecord();
      this.beginRecord(353);
      this.writeShort((short)(this.includeStyles ? 1 : 0));
      this.endRecord();
      this.beginRecord(448);
      this.endRecord();
      if (this.includeCharts) {
         this.beginRecord(211);
         this.endRecord();
         if (this.workbook.noVbaProject) {
            this.beginRecord(445);
            this.endRecord();
         }
      }

      this.beginRecord(442);
      this.writeString(this.workbook.codeName);
      this.endRecord();
      FormulaCodec rtfTable = this.getEncoder();
      this.beginRecord(25);
      this.writeShort((short)(this.workbook.protectEnabled && (this.workbook.getProtectionFlags() & 0x40000000) != 0 ? 1 : 0));
      this.endRecord();
      this.beginRecord(18);
      this.writeShort((short)(this.workbook.protectEnabled && (this.workbook.getProtectionFlags() & 0x80000000) != 0 ? 1 : 0));
      this.endRecord();
      this.beginRecord(19);
      this.writeShort(this.workbook.protectEnabled ? this.workbook.passwordKey : (short)0);
      this.endRecord();
      short wviOptions = 0;

      for(int i = this.workbook.getSheetCount() - 1; i >= 0; --i) {
         SheetWindowView showObj = this.workbook.getSheetAt(i).getView(this.area);
         if (showObj.getVerticalScroll() != 0) {
            wviOptions = (short)(wviOptions | 16);
         }

         if (showObj.getHorizontalScroll() != 0) {
            wviOptions = (short)(wviOptions | 8);
         }
      }

      if (this.area.isHidden()) {
         wviOptions = (short)(wviOptions | 1);
      }

      if (this.area.isMinimized()) {
         wviOptions = (short)(wviOptions | 2);
      }

      if (this.area.getTabState() != 0) {
         wviOptions = (short)(wviOptions | 32);
      }

      this.beginRecord(61);
      Bounds rect = this.area.getBounds();
      int windowWidth = rect.right - rect.left;
      int windowHeight = rect.bottom - rect.top;
      if (windowWidth == 0 || windowHeight == 0) {
         windowHeight = 4320;
         windowWidth = 7200;
      }

      this.writeShort((short)rect.left);
      this.writeShort((short)rect.top);
      this.writeShort((short)windowWidth);
      this.writeShort((short)windowHeight);
      this.writeShort(wviOptions);
      this.writeShort((short)this.area.getActiveSheet().getSheetNumber());
      this.writeShort((short)this.area.getFirstVisibleTab());
      this.writeShort((short)this.area.getSelectedCount());
      this.writeShort((short)(int)(this.area.getTabRatio() * 1000.0D));
      this.endRecord();
      this.beginRecord(34);
      this.writeShort((short)0);
      this.endRecord();
      this.beginRecord(14);
      this.writeShort((short)this.writeFlagValue(!this.workbook.getContext().getSettings().isPrecisionAsDisplayed()));
      this.endRecord();

      for(int i = 0; i < this.workbook.getFontCount(); ++i) {
         Font2 fontInfo = this.workbook.getFont(i);
         if (i != 4) {
            short flags = 0;
            if (fontInfo.italic) {
               flags = (short)(flags | 2);
            }

            if (fontInfo.underline) {
               flags = (short)(flags | 4);
            }

            if (fontInfo.strikeout) {
               flags = (short)(flags | 8);
            }

            if (fontInfo.outline) {
               flags = (short)(flags | 16);
            }

            if (fontInfo.shadow) {
               flags = (short)(flags | 32);
            }

            this.beginRecord(49);
            this.writeShort((short)fontInfo.height);
            this.writeShort(flags);
            int color = fontInfo.getColor().getIndex();
            if (color == 0) {
               color = 32767;
            }

            this.writeShort((short)color);
            this.writeShort((short)(fontInfo.bold ? 700 : 400));
            short script = 0;
            if (fontInfo.superscript) {
               script = (short)(script | 1);
            } else if (fontInfo.subscript) {
               script = (short)(script | 2);
            }

            this.writeShort(script);
            this.writeByte((byte)this.writeFlagValue(fontInfo.underline));
            this.writeByte((byte)0);
            this.writeByte((byte)fontInfo.family);
            this.writeByte((byte)0);
            this.writeByte((byte)this.stageString(fontInfo.fontName, 255));
            this.writeTrailer();
            this.endRecord();
         }
      }

      com.selnotia.util.StyleTable formatInfo = this.workbook.getContext().getStyleFactory();
      byte[] builtinFormats = formatInfo.builtinIds;

      for(int index = 0; index < builtinFormats.length; ++index) {
         NumFormat format = this.workbook.getFormatAt(builtinFormats[index]);
         if (!format.builtIn) {
            format.appendCode(this.workbook.getContext(), lcidFormatIdx, this.stringBuffer);
            this.beginRecord(1054);
            this.writeShort((short)builtinFormats[index]);
            this.writeString(this.stringBuffer);
            this.endRecord();
         }
      }

      int formatCount = this.workbook.getFormatCount();

      for(int index = formatInfo.formats.length; index < formatCount; ++index) {
         NumFormat fmt = this.workbook.getFormatAt(index);
         if (!fmt.isDefault()) {
            fmt.appendCode(this.workbook.getContext(), lcidFormatIdx, this.stringBuffer);
            if (this.stringBuffer.length() != 0) {
               this.beginRecord(1054);
               this.writeShort((short)fmt.getLegacyNewIndex());
               this.writeString(this.stringBuffer);
               this.endRecord();
            }
         }
      }

      int xfCount = this.workbook.getCellStyleCount();
      int xs = 8;
      int cc = 0;
      ChecksumCalculator checksum = new ChecksumCalculator();

      for(int xfIndex = 0; xfIndex < xfCount; ++xfIndex) {
         CellFormat xfRecord = this.workbook.getStyleAt(xfIndex);

         for(int i = 0; i < xs; ++i) {
            this.xfBuf[i] = 0;
         }

         if (xfRecord.locked) {
            this.xfBuf[0] = (short)(this.xfBuf[0] | 1);
         }

         if (xfRecord.formulaHidden) {
            this.xfBuf[0] = (short)(this.xfBuf[0] | 2);
         }

         if (xfRecord.isStyle) {
            this.xfBuf[0] = (short)(this.xfBuf[0] | 4);
         }

         if (xfRecord.hasPrefix()) {
            this.xfBuf[0] = (short)(this.xfBuf[0] | 8);
         }

         int parentIndex = 0;
         if (xfRecord.parent == null) {
            if (xfRecord.isStyle) {
               parentIndex = 4095;
            }
         } else {
            parentIndex = xfRecord.parent.getLegacyNewIndex();
         }

         if (!xfRecord.isStyle && parentIndex > 20) {
            parentIndex = 0;
         }

         this.xfBuf[0] = (short)(this.xfBuf[0] | parentIndex << 4);
         this.xfBuf[1] = xfRecord.getHorizontalAlign();
         if (xfRecord.wrapped) {
            this.xfBuf[1] = (short)(this.xfBuf[1] | 8);
         }

         this.xfBuf[1] = (short)(this.xfBuf[1] | xfRecord.verticalAlign << 4);
         int appliedIndent = xfRecord.rotation;
         if (appliedIndent == 91) {
            appliedIndent = 255;
         } else if (appliedIndent < 0) {
            appliedIndent = 90 - appliedIndent;
         }

         this.xfBuf[1] = (short)(this.xfBuf[1] | appliedIndent << 8);
         if (xfRecord.shrinkToFit) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 16);
         }

         if (xfRecord.numberUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 1024);
         }

         if (xfRecord.fontUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 2048);
         }

         if (xfRecord.alignUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 4096);
         }

         if (xfRecord.borderUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 8192);
         }

         if (xfRecord.fillUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 16384);
         }

         if (xfRecord.protectionUsed) {
            this.xfBuf[2] = (short)(this.xfBuf[2] | 0x8000);
         }

         int colorIndex = 65;
         int glyphIndex = 64;
         byte fillPattern = xfRecord.pattern;
         if (fillPattern == 51) {
            fillPattern = 1;
         }

         if (xfRecord.hasGradient() && fillPattern == 51) {
            fillPattern = 1;
         }

         if (fillPattern == 0 || FillPattern.isReversed(fillPattern)) {
            colorIndex = 64;
            glyphIndex = 65;
         }

         byte appliedColor = xfRecord.foreground.getIndex();
         byte appliedGlyph = xfRecord.background.getIndex();
         if (FillPattern.isReversed(fillPattern)) {
            byte swapped = appliedColor;
            appliedColor = appliedGlyph;
            appliedGlyph = swapped;
         }

         BorderStyle b = xfRecord.border;
         this.xfBuf[2] = (short)(this.xfBuf[2] | (short)(xfRecord.getIndent() & 15 | xfRecord.readingOrder << 6 & 192));
         this.xfBuf[3] = (short)(b.leftStyle | b.rightStyle << 4 | b.topStyle << 8 | b.bottomStyle << 12);
         this.xfBuf[4] = (short)(this.toLegacyIndex((short)b.leftStyle, (short)b.leftColor.getIndex()) | this.toLegacyIndex((short)b.rightStyle, (short)b.rightColor.getIndex()) << 7
                 | (b.diagonalDown ? 16384 : 0) | (b.diagonalUp ? 32768 : 0));
         int borderFlags = this.toLegacyIndex((short)b.topStyle, (short)b.topColor.getIndex()) | this.toLegacyIndex((short)b.bottomStyle, (short)b.bottomColor.getIndex()) << 7
                 | this.toLegacyIndex((short)b.diagonalStyle, (short)b.diagonalColor.getIndex()) << 14 | b.diagonalStyle << 21 | fillPattern << 26;
         if (xfRecord.hasGradient()) {
            borderFlags |= 33554432;
         }

         this.xfBuf[5] = (short)borderFlags;
         this.xfBuf[6] = (short)(borderFlags >>> 16);
         this.xfBuf[7] = (short)(this.mapIndex((int)appliedColor, colorIndex) | this.mapIndex((int)appliedGlyph, glyphIndex) << 7);
         if (xfRecord.pivotButton) {
            this.xfBuf[7] = (short)(this.xfBuf[7] | 16384);
         }

         this.beginRecord(224);
         this.writeShort((short)xfRecord.font.getLegacyNewIndex());
         this.writeShort((short)xfRecord.numberFormat.getLegacyNewIndex());
         this.writeRecordBytes(this.xfBuf, 0, xs);
         byte[] xfBytes = new byte[this.recordPos - 4];
         System.arraycopy(this.recordData, 4, xfBytes, 0, this.recordPos - 4);
         cc = checksum.update(cc, xfBytes, xfBytes.length);
         this.endRecord();
      }

      int extCount = 0;

      for(int i = 0; i < xfCount; ++i) {
         CellFormat xfRecord = this.workbook.getStyleAt(i);
         if (xfRecord.extData != null || xfRecord.gradientType != 0 || xfRecord.gradientStyle != 0) {
            ++extCount;
         }
      }

      if (extCount > 0) {
         this.beginRecord(2172);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeInt(0);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeShort((short)xfCount);
         this.writeInt(cc);
         this.endRecord();

         for(int i = 0; i < xfCount; ++i) {
            CellFormat xfRecord = this.workbook.getStyleAt(i);
            byte[] tokens = xfRecord.extData;
            if (tokens != null) {
               int index = i;
               this.beginRecord(2173);
               tokens[14] = (byte)index;
               tokens[15] = (byte)(index >> 8);
               this.writeBytesRange(tokens, 2, tokens.length - 2);
               this.endRecord();
            } else if (xfRecord.gradientType != 0 || xfRecord.gradientStyle != 0) {
               int index = i;
               this.beginRecord(2173);
               this.writeInt(0);
               this.writeInt(0);
               this.writeShort((short)0);
               this.writeShort((short)0);
               this.writeShort((short)index);
               this.writeShort((short)0);
               this.writeShort((short)1);
               this.writeGradientFill(xfRecord);
               this.endRecord();
            }
         }
      }

      this.beginRecord(659);
      this.writeShort((short)-32752);
      this.writeShort((short)-253);
      this.endRecord();
      this.beginRecord(659);
      this.writeShort((short)-32751);
      this.writeShort((short)-250);
      this.endRecord();
      this.beginRecord(659);
      this.writeShort((short)-32750);
      this.writeShort((short)-252);
      this.endRecord();
      this.beginRecord(659);
      this.writeShort((short)-32749);
      this.writeShort((short)-249);
      this.endRecord();
      this.beginRecord(659);
      this.writeShort((short)-32768);
      this.writeShort((short)-256);
      this.endRecord();
      this.beginRecord(659);
      this.writeShort((short)-32748);
      this.writeShort((short)-251);
      this.endRecord();
      Palette localPalette = this.workbook.getPalette();
      if (!localPalette.isDefault()) {
         this.beginRecord(146);
         this.writeShort((short)56);

         for(int r = 8; r <= 63; ++r) {
            int color = localPalette.getColor(r);
            this.writeByte((byte)Palette.red(color));
            this.writeByte((byte)Palette.green(color));
            this.writeByte((byte)Palette.blue(color));
            this.writeByte((byte)0);
         }

         this.endRecord();
      }

      if (this.workbook.hasPivotCache() && this.workbook.getPivotCache().getTableCount() > 0) {
         this.getPivotWriter().writeCaches();
      }

      WorksheetImpl sheetObj;
      for(int i = 0; i < this.workbook.getSheetCount(); ++i) {
         sheetObj = this.workbook.getSheetAt(i);
         sheetObj.boundSheetPos = this.getPosition();
         this.beginRecord(133);
         this.writeInt(0);
         this.writeByte((byte)sheetObj.getHiddenState());
         int timeUnit = 0;
         switch (sheetObj.sheetType) {
            case 1:
               timeUnit = 2;
               break;
            case 2:
               timeUnit = 1;
               break;
            case 6:
               timeUnit = 6;
               break;
            default:
               break;
         }

         this.writeByte((byte)timeUnit);
         this.writeByte((byte)this.stageString(sheetObj.name, 255));
         this.writeTrailer();
         this.endRecord();
      }

      this.sharedMap = new Hashtable();
      SharedString stringHead = null;
      SharedString tail = null;
      this.beginRecord(140);
      this.writeShort((short)Locales.toCountryCode(this.workbook.getContext().getFormatFactory().locale));
      this.writeShort((short)Locales.toCountryCode(java.util.Locale.getDefault()));
      this.endRecord();
      if (rtfTable != null) {
         rtfTable.reset();
         rtfTable.writeSheets(this);
      }

      this.writeNameRecords();
      this.beginRecord(449);
      this.writeShort((short)449);
      this.writeShort((short)0);
      this.writeShort((short)-16862);
      this.writeShort((short)1);
      this.endRecord();
      if (this.workbook.hasSharedDrawingGroup() && !this.workbook.getSharedDrawingGroup().isEmpty()) {
         this.beginRecord(2150);
         this.writeShort((short)2150);
         this.writeShort((short)0);
         this.writeInt(0);
         this.writeInt(0);
         this.writeByte((byte)2);
         this.writeByte((byte)0);
         ByteBuffer pieces = this.getChartWriter().serializeDrawingGroup(this.workbook.getSharedDrawingGroup());
         this.writeBuffer(pieces, pieces.limit(), true);
         this.endRecord();
      }

      if (this.workbook.hasDrawingGroup() && !this.workbook.getDrawingGroup().isEmpty()) {
         this.beginRecord(235);
         ByteBuffer pieces = this.getDrawingWriter().serializeDrawingGroup(this.workbook.getDrawingGroup());
         this.writeBuffer(pieces, pieces.limit());
         this.endRecord();
      }

      if (!this.workbook.useInlineStrings) {
         this.sharedMap.clear();
         int totalStrings = 0;

         for(int i = 0; i < this.workbook.getSheetCount(); ++i) {
            sheetObj = this.workbook.getSheetAt(i);

            for(int r = 0; r < sheetObj.getRowCount(); ++r) {
               if (r > this.maxLargeIndex) {
                  this.markOverflow();
                  break;
               }

               RowData rowObj = sheetObj.getRow(r);
               if (rowObj != null) {
                  int c = rowObj.getFirstCol();
                  int endCol = rowObj.getLastColumn();
                  if (c != -1) {
                     for(; c <= endCol; ++c) {
                        Cell cellObj = rowObj.getCell(c);
                        if (c > this.maxSmallIndex) {
                           this.markOverflow();
                           break;
                        }

                        if (cellObj != null && !cellObj.isFormula() && cellObj.isString()) {
                           ++totalStrings;
                           if (this.sharedMap.get(cellObj.text) == null) {
                              SharedString entry = new SharedString();
                              entry.text = cellObj.text;
                              entry.next = null;
                              if (tail == null) {
                                 entry.index = 0;
                                 tail = entry;
                                 stringHead = entry;
                              } else {
                                 entry.index = tail.index + 1;
                                 tail.next = entry;
                                 tail = entry;
                              }

                              this.sharedMap.put(cellObj.text, entry);
                           }
                        }
                     }
                  }
               }
            }
         }

         int uniqueStrings = tail != null ? tail.index + 1 : 0;
         int groupCount = uniqueStrings != 0 ? (uniqueStrings + 14) / 15 : 1;
         if (groupCount > 127) {
            groupCount = 127;
         }

         int bucketSize = (uniqueStrings + groupCount - 1) / groupCount;
         if (bucketSize < 8) {
            bucketSize = 8;
         }

         if (uniqueStrings != 0) {
            groupCount = (uniqueStrings + bucketSize - 1) / bucketSize;
         }

         int[] offsets = new int[groupCount];
         int[] firstStrings = new int[groupCount];
         this.beginRecord(252);
         this.writeInt(totalStrings);
         this.writeInt(uniqueStrings);
         SharedString currentString = stringHead;
         offsets[0] = this.getPosition() + this.recordPos;
         firstStrings[0] = this.recordPos;

         for(; currentString != null; currentString = currentString.next) {
            if (currentString.index % bucketSize == 0) {
               int group = currentString.index / bucketSize;
               offsets[group] = this.getPosition() + this.recordPos;
               firstStrings[group] = this.recordPos;
            }

            CharBuffer textValue = currentString.text;
            int needed = textValue.charCount() * 2 + 3;
            com.selnotia.format.RichText richInfo = RichTextUtil.getRuns(textValue);
            if (richInfo != null && richInfo.getRunCount() != 0) {
               needed += 2 + richInfo.getRunCount() * 4;
            }

            if (this.recordCapacity - this.recordPos < needed) {
               this.startContinue();
            }

            this.writeShort((short)this.getSharedIndex(currentString.text));
            this.writeTrailer();
         }

         this.endRecord();
         this.beginRecord(255);
         this.writeShort((short)bucketSize);

         for(int i = 0; i < groupCount; ++i) {
            this.writeInt(offsets[i]);
            this.writeShort((short)firstStrings[i]);
            this.writeShort((short)0);
         }

         this.endRecord();
      }

      this.beginRecord(10);
      this.endRecord();

      for(int i = 0; i < this.workbook.getSheetCount(); ++i) {
         sheetObj = this.workbook.getSheetAt(i);
         sheetObj.streamPos = this.getPosition();
         int sheetFlags = 16;
         switch (sheetObj.sheetType) {
            case 1:
               sheetFlags = 32;
               break;
            case 2:
               sheetFlags = 64;
               break;
            default:
               break;
         }

         this.writeWorkbookBof((short)sheetFlags, false);
         if (sheetFlags == 32) {
            this.writeCharts(sheetObj);
         } else {
            this.writeSheet(sheetObj, false);
         }

         this.beginRecord(10);
         this.endRecord();
      }

      for(int i = 0; i < this.workbook.getSheetCount(); ++i) {
         sheetObj = this.workbook.getSheetAt(i);
         this.output.seek(sheetObj.boundSheetPos + 4);
         this.recordPos = 0;
         this.writeInt(sheetObj.streamPos);
         this.output.write(this.recordData, 0, 4);
         this.recordPos = 0;
      }

      if (this.compressor != null) {
         this.compressor.finish();

         while(!this.compressor.finished()) {
            int deflated = this.compressor.deflate(this.compressBuffer);
            if (deflated > 0) {
               this.output.write(this.compressBuffer, 0, deflated);
            }
         }
      }

      if (activeSheet > 0) {
         this.workbook.deleteSheets(activeSheet, this.workbook.getSheetCount() - activeSheet);
      }

      if (rtfTable.isTruncated()) {
         this.markOverflow();
      }

      if (this.workbook.hasCustomViews) {
         this.writeDocumentProperties();
      }
   }

   void writeDocumentProperties() throws IOException {
      SummaryInfo docSummary = this.workbook.getEncryptionSettings();
      if (docSummary == null) {
         return;
      }

      DocumentSummary properties = this.workbook.getProtectionSettings();
      PropertySet summarySection = new PropertySet();
      PropertySection summarySource = new PropertySection(docSummary.summaryProperties, -1);
      summarySection.getSections().add(summarySource);
      PropertySet extendedSection = new PropertySet();
      PropertySection extendedSource = new PropertySection(docSummary.documentProperties, -1);
      PropertySection additionalSource = new PropertySection(properties.customProperties, -1);
      extendedSection.getSections().add(extendedSource);
      extendedSection.getSections().add(additionalSource);
      docSummary.populate(summarySource, extendedSource);
      properties.populate(additionalSource);
      StorageStream summaryStream;

      try {
         summaryStream = this.storage.openStream("\u0005SummaryInformation", 18);
      } catch (Exception e) {
         summaryStream = this.storage.createStream("\u0005SummaryInformation", 18);
      }

      ByteArrayWriter writer = new ByteArrayWriter();
      summarySection.writeTo(writer);
      byte[] summaryBytes = writer.getBytes();
      summaryStream.write(summaryBytes, 0, summaryBytes.length);
      summaryStream.flushEntry();
      StorageStream extendedStream;

      try {
         extendedStream = this.storage.openStream("\u0005DocumentSummaryInformation", 18);
      } catch (Exception e) {
         extendedStream = this.storage.createStream("\u0005DocumentSummaryInformation", 18);
      }

      ByteArrayWriter extendedWriter = new ByteArrayWriter();
      extendedSection.writeTo(extendedWriter);
      byte[] extendedBytes = extendedWriter.getBytes();
      extendedStream.write(extendedBytes, 0, extendedBytes.length);
      extendedStream.flushEntry();
   }

   void writeCharts(WorksheetImpl sheet) throws Exception {
      ChartModel charts = sheet.getChartSheetChart();
      if (charts != null) {
         new BiffChartWriter(charts, this, true).write();
      }
   }

   public void collectCellBlocks(WorksheetImpl sheet) {
      if (this.mergeRanges == null) {
         this.mergeRanges = new FragmentIndex();
      } else {
         this.mergeRanges.clear();
      }

      RowData previous = sheet.getRow(0);

      for(int rowIndex = 0; rowIndex < sheet.getRowCount(); ++rowIndex) {
         RowData current = previous;
         previous = rowIndex >= sheet.getLastRowIndex() ? null : sheet.getRow(rowIndex + 1);
         if (current != null) {
            int col = current.getFirstCol();
            int currentMax = current.getLastColumn();
            int lastMin = previous != null ? previous.getFirstCol() : -1;
            int lastMax = previous != null ? previous.getLastColumn() : -1;
            if (col != -1) {
               for(; col <= currentMax; ++col) {
                  Cell blockCell = current.getCell(col);
                  if (blockCell != null && blockCell.canShare()) {
                     CellValue value = blockCell.getFormula();
                     if (!value.isUnshareable()) {
                        int runStart = col;
                        int runEnd = runStart + 1;
                        int columnLimit = runStart + 16;

                        for(; runEnd <= currentMax && runEnd < columnLimit; ++runEnd) {
                           Cell sameCell = current.getCell(runEnd);
                           if (sameCell == null || !sameCell.canShare() || sameCell.getFormula() != value) {
                              break;
                           }
                        }

                        --runEnd;
                        int runTop = rowIndex;
                        int runBottom = runTop;
                        // the block only grows downward when the next row repeats the same formula over the whole run
                        checkNext: {
                           if (runStart >= lastMin && runEnd <= lastMax) {
                              Cell upperCell = previous.getCell(runStart);
                              if (upperCell != null && upperCell.canShare() && upperCell.getFormula() == value) {
                                 if (runEnd > runStart) {
                                    Cell lastMergeEnd = previous.getCell(runEnd);
                                    if (lastMergeEnd != null && lastMergeEnd.canShare() && lastMergeEnd.getFormula() == value) {
                                       for(int checkCol = runStart + 1; checkCol < runEnd; ++checkCol) {
                                          Cell middle = previous.getCell(checkCol);
                                          if (middle == null || !middle.canShare() || middle.getFormula() != value) {
                                             break checkNext;
                                          }
                                       }

                                       ++runBottom;
                                    }
                                 } else {
                                    ++runBottom;
                                 }
                              }
                           }
                        }

                        if (runBottom > runTop) {
                           int rowLimit = runTop + 16;
                           ++runBottom;

                           extendRows:
                           for(; runBottom <= sheet.getRowCount() && runBottom < rowLimit; ++runBottom) {
                              RowData nextRow = sheet.getRow(runBottom);
                              if (nextRow == null || runStart < nextRow.getFirstCol() || runEnd > nextRow.getLastColumn()) {
                                 break;
                              }

                              Cell nextColCell = nextRow.getCell(runStart);
                              if (nextColCell == null || !nextColCell.canShare() || nextColCell.getFormula() != value) {
                                 break;
                              }

                              if (runEnd > runStart) {
                                 Cell rightCell = nextRow.getCell(runEnd);
                                 if (rightCell != null && rightCell.canShare() && rightCell.getFormula() == value) {
                                    int checkColx = runStart + 1;

                                    while(true) {
                                       if (checkColx >= runEnd) {
                                          continue extendRows;
                                       }

                                       Cell innerMiddle = nextRow.getCell(checkColx);
                                       if (innerMiddle == null || !innerMiddle.canShare() || innerMiddle.getFormula() != value) {
                                          break;
                                       }

                                       ++checkColx;
                                    }
                                 }

                                 break;
                              }
                           }

                           --runBottom;
                        }

                        if ((runEnd - runStart + 1) * (runBottom - runTop + 1) >= 8) {
                           for(int r = runTop; r <= runBottom; ++r) {
                              RowData mergeRow = sheet.getRow(r);

                              for(int c = runStart; c <= runEnd; ++c) {
                                 mergeRow.getCell(c).markShared();
                              }
                           }

                           this.mergeRanges.add(new CellRange(runTop, runStart, runBottom, runEnd));
                           col = runEnd;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   void writeSheet(WorksheetImpl sheet, boolean debugRowStats) throws Exception {
      this.collectCellBlocks(sheet);
      if (this.cellRanges != null) {
         int n = this.cellRanges.length;

         while(n-- > 0) {
            this.cellRanges[n] = null;
         }
      }

      PrintSettings printSettings = sheet.printSettings;
      SheetWindowView view = sheet.getView(this.area);
      this.beginRecord(13);
      this.writeShort((short)this.writeFlagValue(this.workbook.isRecalcOnLoad()));
      this.endRecord();
      this.beginRecord(12);
      this.writeShort((short)this.workbook.maxRows);
      this.endRecord();
      this.beginRecord(15);
      this.writeShort((short)1);
      this.endRecord();
      this.beginRecord(17);
      this.writeShort((short)this.writeFlagValue(this.workbook.iterative));
      this.endRecord();
      this.beginRecord(16);
      this.writeDouble(this.workbook.precision);
      this.endRecord();
      this.beginRecord(95);
      this.writeShort((short)this.writeFlagValue(this.workbook.calcOnSave));
      this.endRecord();
      this.beginRecord(42);
      this.writeShort((short)this.writeFlagValue(printSettings.printRowHeaders || printSettings.printColumnHeaders));
      this.endRecord();
      this.beginRecord(43);
      this.writeShort((short)this.writeFlagValue(printSettings.printGridlines));
      this.endRecord();
      this.beginRecord(128);
      short dimensionsOffsetToColumns = 0;
      short dimensionsOffsetToRows = 0;
      short columnCount = (short)sheet.rowInfos.outlineLevel;
      short rowCount = (short)sheet.colInfos.outlineLevel;
      if (columnCount > 0) {
         ++columnCount;
         dimensionsOffsetToColumns = (short)(4 + columnCount * 13);
      }

      if (rowCount > 0) {
         ++rowCount;
         dimensionsOffsetToRows = (short)(4 + rowCount * 13);
      }

      this.writeShort(dimensionsOffsetToColumns);
      this.writeShort(dimensionsOffsetToRows);
      this.writeShort(columnCount);
      this.writeShort(rowCount);
      this.endRecord();
      LayoutTable layoutTable = sheet.rowInfos;
      int defaultColumnWidth = layoutTable.getDefaultSize();
      boolean defaultHidden = layoutTable.autoSize;
      int maxInterval = 0;

      for(LayoutEntry layoutEntry = layoutTable.first; layoutEntry != null; layoutEntry = layoutEntry.next) {
         int interval = layoutEntry.getEnd() - layoutEntry.getStart();
         if (interval > maxInterval) {
            maxInterval = interval;
            defaultColumnWidth = layoutEntry.size;
            defaultHidden = layoutEntry.autoSize;
         }
      }

      boolean hasDefaultIndent = false;
      this.beginRecord(549);
      short defaultColumnFlags = 0;
      if (!defaultHidden) {
         defaultColumnFlags = (short)(defaultColumnFlags | 1);
      }

      LayoutEntry tailEntry = sheet.rowInfos.get(1073741823);
      if (tailEntry.getStart() <= 536870911 && tailEntry.isHidden()) {
         defaultColumnFlags = (short)(defaultColumnFlags | 2);
         hasDefaultIndent = true;
      }

      this.writeShort(defaultColumnFlags);
      this.writeShort((short)defaultColumnWidth);
      this.endRecord();
      this.beginRecord(129);
      int colWidthFlags = printSettings.fitToPage ? 1281 : 1025;
      if (!sheet.rowInfos.summaryBeforeDetail) {
         colWidthFlags |= 64;
      }

      if (!sheet.colInfos.summaryBeforeDetail) {
         colWidthFlags |= 128;
      }

      if (sheet.lotusEvaluation) {
         colWidthFlags |= 16384;
      }

      this.writeShort((short)colWidthFlags);
      this.endRecord();
      this.writeRecordList(printSettings.rowBreaks, 27, this.maxSmallIndex);
      this.writeRecordList(printSettings.columnBreaks, 26, this.maxLargeIndex);
      this.beginRecord(20);
      String headerString;
      if (printSettings.header != null && printSettings.header.length() > 0) {
         headerString = printSettings.header;
         if (headerString.length() > 255) {
            headerString = headerString.substring(0, 255);
            this.markOverflow();
         }

         this.writeString(headerString);
      }

      this.endRecord();
      this.beginRecord(21);
      if (printSettings.footer != null && printSettings.footer.length() > 0) {
         headerString = printSettings.footer;
         if (headerString.length() > 255) {
            headerString = headerString.substring(0, 255);
            this.markOverflow();
         }

         this.writeString(headerString);
      }

      this.endRecord();
      this.beginRecord(131);
      this.writeShort((short)this.writeFlagValue(printSettings.centerHorizontally));
      this.endRecord();
      this.beginRecord(132);
      this.writeShort((short)this.writeFlagValue(printSettings.centerVertically));
      this.endRecord();
      this.beginRecord(38);
      this.writeDouble(printSettings.leftMargin);
      this.endRecord();
      this.beginRecord(39);
      this.writeDouble(printSettings.rightMargin);
      this.endRecord();
      this.beginRecord(40);
      this.writeDouble(printSettings.topMargin);
      this.endRecord();
      this.beginRecord(41);
      this.writeDouble(printSettings.bottomMargin);
      this.endRecord();
      short pageSetupFlags = 0;
      if (printSettings.leftToRight) {
         pageSetupFlags = (short)(pageSetupFlags | 1);
      }

      if (!printSettings.landscape) {
         pageSetupFlags = (short)(pageSetupFlags | 2);
      }

      if (printSettings.noPrinterSettings) {
         pageSetupFlags = (short)(pageSetupFlags | 4);
      }

      if (printSettings.blackAndWhite) {
         pageSetupFlags = (short)(pageSetupFlags | 8);
      }

      if (!printSettings.autoPageNumbers) {
         pageSetupFlags = (short)(pageSetupFlags | 128);
      }

      this.beginRecord(161);
      this.writeShort(printSettings.paperSize);
      this.writeShort(printSettings.scale);
      this.writeShort((short)printSettings.pageStart);
      this.writeShort((short)printSettings.fitWidth);
      this.writeShort((short)printSettings.fitHeight);
      this.writeShort(pageSetupFlags);
      this.writeShort(printSettings.horizontalResolution);
      this.writeShort(printSettings.verticalResolution);
      this.writeDouble(printSettings.headerMargin);
      this.writeDouble(printSettings.footerMargin);
      this.writeShort((short)printSettings.copies);
      this.endRecord();
      if (sheet.isProtected()) {
         this.beginRecord(18);
         this.writeShort((short)(sheet.isProtected() ? 1 : 0));
         this.endRecord();
         if (!sheet.isAllowed(1)) {
            this.beginRecord(99);
            this.writeShort((short)(sheet.isProtected() ? 1 : 0));
            this.endRecord();
         }
      }

      if (sheet.passwordHash != 0) {
         this.beginRecord(19);
         this.writeShort(sheet.passwordHash);
         this.endRecord();
      }

      PrintSettings.HeaderFooter headerFooter = printSettings.getHeaderFooter();
      int bottomHeaderIndex = 0;
      short flags = 0;
      if (headerFooter.differentOddEven) {
         flags = (short)(flags | 1);
      }

      if (headerFooter.differentFirst) {
         flags = (short)(flags | 2);
      }

      if (headerFooter.scaleWithDoc) {
         flags = (short)(flags | 4);
      }

      if (headerFooter.alignWithMargins) {
         flags = (short)(flags | 8);
      }

      short leftHeaderLength = (short)(headerFooter.evenHeader == null ? 0 : headerFooter.evenHeader.length());
      short rightHeaderLength = (short)(headerFooter.evenFooter == null ? 0 : headerFooter.evenFooter.length());
      short leftFooterLength = (short)(headerFooter.firstHeader == null ? 0 : headerFooter.firstHeader.length());
      short rightFooterLength = (short)(headerFooter.firstFooter == null ? 0 : headerFooter.firstFooter.length());
      this.beginRecord(2204);
      this.writeShort((short)bottomHeaderIndex);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeShort(flags);
      this.writeShort(leftHeaderLength);
      this.writeShort(rightHeaderLength);
      this.writeShort(leftFooterLength);
      this.writeShort(rightFooterLength);
      if (leftHeaderLength > 0) {
         this.writeString(headerFooter.evenHeader);
      }

      if (rightHeaderLength > 0) {
         this.writeString(headerFooter.evenFooter);
      }

      if (leftFooterLength > 0) {
         this.writeString(headerFooter.firstHeader);
      }

      if (rightFooterLength > 0) {
         this.writeString(headerFooter.firstFooter);
      }

      this.endRecord();
      this.beginRecord(85);
      this.writeShort((short)8);
      this.endRecord();
      if (sheet.hasAutoFilter()) {
         if (sheet.getAutoFilter().isFiltered()) {
            this.beginRecord(155);
            this.endRecord();
         }

         sheet.getAutoFilter().write(this);
      }

      CellRange currentDimensionRange = new CellRange();
      sheet.getUsedBounds(currentDimensionRange);
      this.findLastRowBound(sheet, currentDimensionRange);
      if (currentDimensionRange.getFirstRow() == -1) {
         currentDimensionRange.setFirstRow(0);
         currentDimensionRange.setFirstColumn(0);
      }

      this.beginRecord(512);
      if (currentDimensionRange.getLastRow() > this.maxLargeIndex) {
         this.markOverflow();
         currentDimensionRange.setLastRow(this.maxLargeIndex);
      }

      if (currentDimensionRange.getLastColumn() > this.maxSmallIndex) {
         this.markOverflow();
         currentDimensionRange.setLastColumn(this.maxSmallIndex);
      }

      this.writeInt(0);
      this.writeInt(currentDimensionRange.getLastRow() + 1);
      this.writeShort((short)0);
      this.writeShort((short)(currentDimensionRange.getLastColumn() + 1));
      this.writeShort((short)0);
      this.endRecord();
      int previousIndentedEndCellIndex = 0;

      for(LayoutEntry columnEntry = sheet.colInfos.first; columnEntry != null; columnEntry = columnEntry.next) {
         short indent = (short)(columnEntry.outlineLevel << 8);
         int columnWidth = columnEntry.size;
         if (columnEntry.isHidden()) {
            indent = (short)(indent | 1);
         }

         if (columnEntry.collapsed) {
            indent = (short)(indent | 4096);
         }

         if (!columnEntry.isDefault() || columnEntry.getFormat() != this.workbook.getActiveStyle() || indent != 0) {
            if (this.workbook.remapFormats) {
               columnWidth = new FormatMapper(3, sheet, view, view, false, sheet.getBook().getFormatMode()).map(columnWidth, false);
            }

            if (previousIndentedEndCellIndex <= this.maxSmallIndex) {
               this.beginRecord(125);
               this.writeColIndex(previousIndentedEndCellIndex);
               this.writeCappedIndex(columnEntry.getEnd(), true);
               this.writeShort((short)columnWidth);
               this.writeShort((short)columnEntry.getFormat().getLegacyNewIndex());
               this.writeShort(indent);
               this.writeShort((short)0);
               this.endRecord();
            } else {
               this.markOverflow();
            }
         }

         previousIndentedEndCellIndex = columnEntry.getEnd() + 1;
      }

      int rowIndex;
      for(rowIndex = 0; rowIndex < sheet.getRowCount(); ++rowIndex) {
         if (rowIndex >= sheet.getFirstRow()) {
            LayoutEntry rowInfo = layoutTable.get(rowIndex);
            short rowFlags = (short)rowInfo.outlineLevel;
            short rowFormatIndex = (short)this.workbook.getActiveStyle().getLegacyNewIndex();
            if (rowInfo.collapsed) {
               rowFlags = (short)(rowFlags | 16);
            }

            if (rowInfo.isHidden()) {
               rowFlags = (short)(rowFlags | 32);
            }

            if (rowInfo.getFormat() != this.workbook.getActiveStyle() && sheet.usesStyle(rowInfo.getFormat())) {
               rowFormatIndex = (short)rowInfo.getFormat().getLegacyNewIndex();
               rowFlags = (short)(rowFlags | 128);
            }

            int startCol = 0;
            int endCol = -1;
            RowData rowObj = sheet.getRow(rowIndex);
            if (rowObj != null) {
               startCol = rowObj.getFirstCol();
               endCol = rowObj.getLastColumn();
               if (startCol == -1) {
                  startCol = 0;
               }
            }

            int hasRowData = !rowInfo.isDefault() && !this.isDefaultRow(defaultHidden, defaultColumnWidth, rowInfo.autoSize, rowInfo.size) ? 0 : 1;
            if (rowObj != null || hasRowData == 0 || rowFlags != 0) {
               if (!rowInfo.autoSize) {
                  rowFlags = (short)(rowFlags | 64);
               }

               if (rowIndex > this.maxLargeIndex) {
                  this.markOverflow();
                  break;
               }

               this.beginRecord(520);
               this.writeRowIndex(rowIndex);
               this.writeShort((short)this.clampIndex(startCol));
               this.writeShort((short)(this.clampIndex(endCol) + 1));
               this.writeShort((short)(rowInfo.size | 0));
               this.writeShort((short)0);
               this.writeShort((short)0);
               this.writeShort((short)(256 | rowFlags));
               this.writeShort(rowFormatIndex);
               this.endRecord();
            }
         }
      }

      LayoutEntry lastEntry = layoutTable.get(1073741823);

      LayoutEntry rowInfo;
      for(; rowIndex <= this.maxLargeIndex; rowIndex = rowInfo.getEnd() + 1) {
         rowInfo = layoutTable.get(rowIndex);
         short rowFlags = (short)rowInfo.outlineLevel;
         short rowFormatIndex = 15;
         if (rowInfo.collapsed) {
            rowFlags = (short)(rowFlags | 16);
         }

         if (rowInfo.isHidden()) {
            rowFlags = (short)(rowFlags | 32);
         }

         if (rowInfo.getFormat() != this.workbook.getActiveStyle() && sheet.usesStyle(rowInfo.getFormat())) {
            rowFormatIndex = (short)rowInfo.getFormat().getLegacyNewIndex();
            rowFlags = (short)(rowFlags | 128);
         }

         boolean hasRowData;
         if ((!(hasRowData = this.isDefaultRow(defaultHidden, defaultColumnWidth, rowInfo.autoSize, rowInfo.size)) || rowFlags != 0 || rowIndex < lastEntry.getStart() && hasDefaultIndent) && (rowInfo != lastEntry || !hasDefaultIndent)) {
            if (!rowInfo.autoSize) {
               rowFlags = (short)(rowFlags | 64);
            }

            for(; rowIndex <= rowInfo.getEnd(); ++rowIndex) {
               if (rowIndex > this.maxLargeIndex) {
                  this.markOverflow();
                  break;
               }

               this.beginRecord(520);
               this.writeRowIndex(rowIndex);
               this.writeShort((short)0);
               this.writeShort((short)0);
               this.writeShort((short)(rowInfo.size | 0));
               this.writeShort((short)0);
               this.writeShort((short)0);
               this.writeShort((short)(256 | rowFlags));
               this.writeShort(rowFormatIndex);
               this.endRecord();
            }
         }
      }

      if (this.workbook.closed) {
         throw new Exception();
      }

      int[] amount = new int[1];

      for(int cellRow = 0; cellRow < sheet.getRowCount(); ++cellRow) {
         if (cellRow > this.maxLargeIndex) {
            this.markOverflow();
            break;
         }

         RowData rowObj = sheet.getRow(cellRow);
         if (rowObj != null) {
            int colIndex = rowObj.getFirstCol();
            int rowEnd = rowObj.getLastColumn();
            if (rowEnd >= this.cellRanges.length) {
               for(int cellRangeCount = this.cellRanges.length; cellRangeCount <= rowEnd; cellRangeCount += 256) {
               }

               CellRange[] newRanges = new CellRange[colWidthFlags];
               System.arraycopy(this.cellRanges, 0, newRanges, 0, this.cellRanges.length);
               this.cellRanges = newRanges;
            }

            if (colIndex != -1) {
               for(; colIndex <= rowEnd; ++colIndex) {
                  Cell cell = rowObj.getCell(colIndex);
                  if (colIndex > this.maxSmallIndex) {
                     this.markOverflow();
                     break;
                  }

                  if (cell != null) {
                     if (cell.isFormula()) {
                        CellValue exp = cell.getFormula();
                        short formulaFlags = 0;
                        if (exp.alwaysRecalc()) {
                           formulaFlags = (short)(formulaFlags | 1);
                        }

                        this.beginRecord(6);
                        this.writeRowIndex(cellRow);
                        this.writeColIndex(colIndex);
                        this.writeShort((short)cell.format.getLegacyNewIndex());
                        cell.toBytes(this.recordData, this.recordPos);
                        this.recordPos += 8;
                        boolean isFormulaChunk = exp.isArrayFormula();
                        boolean isShared = cell.isShared();
                        if (!isFormulaChunk && isShared) {
                           formulaFlags = (short)(formulaFlags | 8);
                        }

                        this.writeShort(formulaFlags);
                        this.writeInt(0);
                        if (isFormulaChunk) {
                           this.writeShort((short)5);
                           this.writeByte((byte)1);
                           this.writeRowIndex(exp.getFirstRow());
                           this.writeColIndex(exp.getFirstCol());
                           this.endRecord();
                           if (cellRow == exp.getFirstRow() && colIndex == exp.getFirstCol()) {
                              this.beginRecord(545);
                              this.writeRowIndex(exp.getFirstRow());
                              this.writeRowIndex(exp.getLastRow());
                              this.writeByte((byte)exp.getFirstCol());
                              this.writeByte((byte)exp.getLastCol());
                              this.writeShort(formulaFlags);
                              this.writeInt(0);
                              this.compileFormula(exp, cellRow, colIndex, 8192);
                              this.writeShort((short)this.dropLeadingReference());
                              this.writeFormulaTail();
                              this.endRecord();
                           }
                        } else if (isShared) {
                           CellRange sharedRange = this.cellRanges[colIndex];
                           if (sharedRange == null || !sharedRange.contains(cellRow, colIndex)) {
                              boolean fit = false;
                              if (colIndex > 0) {
                                 sharedRange = this.cellRanges[colIndex - 1];
                                 fit = sharedRange != null && sharedRange.contains(cellRow, colIndex);
                                 if (fit) {
                                    this.cellRanges[colIndex] = sharedRange;
                                 }
                              }

                              if (!fit) {
                                 sharedRange = this.cellRanges[colIndex] = (CellRange)this.mergeRanges.find(cellRow, colIndex, null);
                              }
                           }

                           this.writeShort((short)5);
                           this.writeByte((byte)1);
                           this.writeRowIndex(sharedRange.getFirstRow());
                           this.writeColIndex(sharedRange.getFirstColumn());
                           this.endRecord();
                           if (cellRow == sharedRange.getFirstRow() && colIndex == sharedRange.getFirstColumn()) {
                              this.beginRecord(1212);
                              this.writeRowIndex(sharedRange.getFirstRow());
                              this.writeRowIndex(sharedRange.getLastRow());
                              this.writeByte((byte)sharedRange.getFirstColumn());
                              this.writeByte((byte)sharedRange.getLastColumn());
                              this.writeShort((short)0);
                              this.writeShort((short)this.compileFormula(exp, 0, 0, 0));
                              this.writeFormulaTail();
                              this.endRecord();
                           }
                        } else {
                           this.writeShort((short)this.compileFormula(exp, cellRow, colIndex, 8192));
                           this.writeFormulaTail();
                           this.endRecord();
                        }

                        if (cell.isString()) {
                           this.beginRecord(519);
                           this.writeShort((short)this.getSharedIndex(cell.text));
                           this.writeTrailer();
                           this.endRecord();
                        }
                     } else if (cell.isNumber()) {
                        if (cell.getRk(amount)) {
                           int v = amount[0];
                           Cell nextCell = colIndex < rowEnd && colIndex < this.maxSmallIndex ? rowObj.getCell(colIndex + 1) : null;
                           if (nextCell != null && !nextCell.isFormula() && nextCell.getRk(amount)) {
                              this.beginRecord(189);
                              this.writeRowIndex(cellRow);
                              this.writeColIndex(colIndex);
                              this.writeShort((short)cell.format.getLegacyNewIndex());
                              this.writeInt(v);
                              this.writeShort((short)nextCell.format.getLegacyNewIndex());
                              this.writeInt(amount[0]);
                              ++colIndex;

                              Cell runCell;
                              for(; colIndex < rowEnd && colIndex < this.maxSmallIndex && (runCell = rowObj.getCell(colIndex + 1)) != null && !runCell.isFormula()
                                      && runCell.getRk(amount); ++colIndex) {
                                 this.writeShort((short)runCell.format.getLegacyNewIndex());
                                 this.writeInt(amount[0]);
                              }

                              this.writeShort((short)colIndex);
                           } else {
                              this.beginRecord(638);
                              this.writeRowIndex(cellRow);
                              this.writeColIndex(colIndex);
                              this.writeShort((short)cell.format.getLegacyNewIndex());
                              this.writeInt(v);
                           }
                        } else {
                           this.beginRecord(515);
                           this.writeRowIndex(cellRow);
                           this.writeColIndex(colIndex);
                           this.writeShort((short)cell.format.getLegacyNewIndex());
                           this.writeDouble(cell.value);
                        }

                        this.endRecord();
                     } else if (cell.isString()) {
                        if (!this.workbook.useInlineStrings) {
                           SharedString tail = (SharedString)this.sharedMap.get(cell.text);
                           this.beginRecord(253);
                           this.writeRowIndex(cellRow);
                           this.writeColIndex(colIndex);
                           this.writeShort((short)cell.format.getLegacyNewIndex());
                           this.writeInt(tail.index);
                           this.endRecord();
                        } else {
                           this.beginRecord(516);
                           this.writeRowIndex(cellRow);
                           this.writeColIndex(colIndex);
                           this.writeShort((short)cell.format.getLegacyNewIndex());
                           this.writeShort((short)this.getSharedIndex(cell.text));
                           this.writeTrailer();
                           this.endRecord();
                        }
                     } else if (!cell.isBoolean() && !cell.isError()) {
                        Cell nextCell = colIndex < rowEnd && colIndex < this.maxSmallIndex ? rowObj.getCell(colIndex + 1) : null;
                        if (nextCell != null && !nextCell.isFormula() && nextCell.isEmpty()) {
                           this.beginRecord(190);
                           this.writeRowIndex(cellRow);
                           this.writeColIndex(colIndex);
                           this.writeShort((short)cell.format.getLegacyNewIndex());
                           this.writeShort((short)nextCell.format.getLegacyNewIndex());
                           ++colIndex;

                           Cell runCell;
                           for(; colIndex < rowEnd && colIndex < this.maxSmallIndex && (runCell = rowObj.getCell(colIndex + 1)) != null && !runCell.isFormula()
                                   && runCell.isEmpty(); ++colIndex) {
                              this.writeShort((short)runCell.format.getLegacyNewIndex());
                           }

                           this.writeShort((short)colIndex);
                        } else {
                           this.beginRecord(513);
                           this.writeRowIndex(cellRow);
                           this.writeColIndex(colIndex);
                           this.writeShort((short)cell.format.getLegacyNewIndex());
                        }

                        this.endRecord();
                     } else {
                        this.beginRecord(517);
                        this.writeRowIndex(cellRow);
                        this.writeColIndex(colIndex);
                        this.writeShort((short)cell.format.getLegacyNewIndex());
                        if (cell.isBoolean()) {
                           this.writeByte((byte)this.writeFlagValue(cell.getBoolean()));
                           this.writeByte((byte)0);
                        } else {
                           this.writeByte((byte)BookLoader.fileErrorCode(cell.getErrorCode()));
                           this.writeByte((byte)1);
                        }

                        this.endRecord();
                     }
                  }
               }
            }
         }
      }

      if (sheet.hasDrawing() && !sheet.getDrawing().isEmpty()) {
         Selection panes = view.getActiveSelection();
         this.writeDrawingContainer(sheet.getDrawing(), panes.hasShapeSelection() ? panes.getShapeSelection() : null, sheet);
         this.writeLinkedObjects(sheet);
      }

      if (sheet.hasOverlayDrawing()) {
         DrawingContainer extension = sheet.getDrawingOverlay();
         this.beginRecord(2150);
         this.writeShort((short)2150);
         this.writeShort((short)0);
         this.writeInt(0);
         this.writeInt(0);
         this.writeByte((byte)1);
         this.writeByte((byte)0);
         ByteBuffer chartBuffer = this.getChartWriter().serializeExtension(extension, sheet);
         this.writeBuffer(chartBuffer, chartBuffer.limit() - 0);
         if (this.getRecordLength() > 4) {
            this.endRecord();
         }
      }

      for(int idx = 0; idx < sheet.getPivotRangeCount(); ++idx) {
         this.getPivotWriter().writeTable(sheet.getPivotRange(idx));
      }

      this.writeColumnInfo(sheet, false);
      if (view.hasPanes()) {
         this.beginRecord(65);
         int paneSecondary = view.getSplitX();
         int panePrimary = view.getSplitY();
         this.writeShort((short)paneSecondary);
         this.writeShort((short)panePrimary);
         this.writeRowIndex(view.getPaneTopRow());
         this.writeColIndex(view.getPaneLeftColumn());
         if (view.isFrozen()) {
            this.writeShort((short)(view.hasVerticalSplit() ? (view.hasHorizontalSplit() ? 0 : 1) : 2));
         } else {
            this.writeShort((short)view.getActivePane());
         }

         this.endRecord();
      }

      for(int paneIdx = 0; paneIdx < 4; ++paneIdx) {
         if (view.hasSelection(paneIdx)) {
            Selection panes = view.getPaneSelection(view.isFrozen() ? view.getActivePane() : paneIdx);
            if (panes.getRangeCount() == 0) {
               panes = new Selection(view);
               panes.setActiveCell(0, 0);
            }

            int totalCells = panes.getRangeCount();
            int maxRefs = (this.recordCapacity - 13) / 6;
            int refCount;

            for(int offset = 0; offset < totalCells; offset += refCount) {
               this.beginRecord(29);
               this.writeByte((byte)paneIdx);
               this.writeRowIndex(panes.getActiveRow());
               this.writeColIndex(panes.getActiveColumn());
               this.writeShort((short)panes.getActiveRangeIndex());
               refCount = totalCells - offset;
               if (refCount > maxRefs) {
                  refCount = maxRefs;
               }

               this.writeShort((short)refCount);

               for(int i = 0; i < refCount; ++i) {
                  CellRange rg = panes.getRange(i);
                  this.writeShort((short)rg.getFirstRow());
                  this.writeShort((short)rg.getLastRow());
                  this.writeByte((byte)rg.getFirstColumn());
                  this.writeByte((byte)rg.getLastColumn());
               }

               this.endRecord();
            }
         }
      }

      if (sheet.protectionChanged) {
         this.beginRecord(2151);
         this.writeShort((short)0);
         this.writeInt(0);
         this.writeInt(0);
         this.writeShort((short)2);
         this.writeByte((byte)1);
         this.writeInt(-1);
         this.writeInt(sheet.protectionFlags);
         this.endRecord();
      }

      this.writeZoom(view);
      int gcwLength = 32;
      this.beginRecord(171);
      this.writeShort((short)gcwLength);
      ConstBase.memset(this.recordData, this.recordPos, gcwLength, (byte)-1);
      int col = 0;

      for(LayoutEntry columnEntry = sheet.colInfos.first; columnEntry != null; columnEntry = columnEntry.next) {
         if (!columnEntry.isDefault() || columnEntry.isHidden()) {
            for(int c = col; c <= columnEntry.getEnd() && c < 256; ++c) {
               this.recordData[this.recordPos + c / 8] &= ~(1 << (c & 7));
            }
         }

         col = columnEntry.getEnd() + 1;
      }

      this.recordPos += gcwLength;
      this.endRecord();
      this.beginRecord(153);
      int standardWidth = sheet.colInfos.getDefaultSize();
      if (this.workbook.remapFormats) {
         standardWidth = new FormatMapper(3, sheet, view, view, false, sheet.getBook().getFormatMode()).map(standardWidth, false);
      }

      this.writeShort((short)standardWidth);
      this.endRecord();
      RangeFragment previousRangeFragment = null;
      FragmentIndex.Cursor fragments = sheet.getMergedCellsInfo();

      while(fragments.hasNext()) {
         RangeFragment rangeFragment = (RangeFragment)fragments.next();
         rangeFragment.link(previousRangeFragment);
         previousRangeFragment = rangeFragment;
      }

      fragments.close();
      if (previousRangeFragment != null) {
         int fragmentCount = 0;

         for(RangeFragment rangeFragment = previousRangeFragment; rangeFragment != null; rangeFragment = rangeFragment.next()) {
            ++fragmentCount;
         }

         RangeFragment rangeFragment = previousRangeFragment;
         int fragmentIndex = 0;

         while(fragmentIndex < fragmentCount) {
            int stopFragmentIndex = fragmentIndex + 1023;
            if (stopFragmentIndex > fragmentCount) {
               stopFragmentIndex = fragmentCount;
            }

            this.beginRecord(229);
            this.writeShort((short)(stopFragmentIndex - fragmentIndex));

            for(; fragmentIndex < stopFragmentIndex; ++fragmentIndex) {
               this.writeRowIndex(rangeFragment.getFirstRow());
               this.writeRowIndex(rangeFragment.getLastRow());
               this.writeColIndex(rangeFragment.getFirstColumn());
               this.writeColIndex(rangeFragment.getLastColumn());
               rangeFragment = rangeFragment.next();
            }

            this.endRecord();
         }
      }

      FragmentIndex.release(previousRangeFragment);
      int condFormatCount = sheet.getFormatSetCount();
      if (condFormatCount > 0) {
         if (condFormatCount > 32767) {
            condFormatCount = 32767;
            this.markOverflow();
         }

         for(int i = 0; i < condFormatCount; ++i) {
            this.writeConditionalFormat(sheet.getFormatSet(i), 0);
         }
      }

      this.writeHyperlinks(sheet);
      int validationCount = sheet.getDataValidationCount();
      if (validationCount > 0) {
         this.writeDataValidations(validationCount, sheet);
      }

      this.beginRecord(442);
      this.writeString(sheet.codeName);
      this.endRecord();
      byte[] guid = sheet.getSheetBytes();
      ColorRef tab = sheet.getTabColor();
      if (guid != null) {
         this.beginRecord(2146);
         this.writeBytesRange(guid, 2, guid.length - 2);
         this.endRecord();
      } else if (tab.getIndex() != 0) {
         this.beginRecord(2146);
         this.writeInt(0);
         this.writeInt(0);
         this.writeShort((short)0);
         this.writeInt(20);
         this.writeInt(tab.getIndex());
         this.endRecord();
      }
   }

   private void findLastRowBound(WorksheetImpl sheet, CellRange currentDimensionRange) {
      LayoutTable layoutTable = sheet.rowInfos;
      int defaultColumnWidth = layoutTable.getDefaultSize();
      boolean defaultHidden = layoutTable.autoSize;
      int maxInterval = 0;

      for(LayoutEntry layoutEntry = layoutTable.first; layoutEntry != null; layoutEntry = layoutEntry.next) {
         int interval = layoutEntry.getEnd() - layoutEntry.getStart();
         if (interval > maxInterval) {
            maxInterval = interval;
            defaultColumnWidth = layoutEntry.size;
            defaultHidden = layoutEntry.autoSize;
         }
      }

      boolean hasDefaultIndent = false;
      LayoutEntry tailEntry = sheet.rowInfos.get(1073741823);
      if (tailEntry.getStart() <= 536870911 && tailEntry.isHidden()) {
         hasDefaultIndent = true;
      }

      LayoutTable rows = sheet.rowInfos;
      LayoutEntry last = rows.get(1073741823);
      int lastRow = sheet.getLastRow();
      if (lastRow < 0) {
         lastRow = 0;
      }

      int lastUsedRow = lastRow;

      LayoutEntry rowInfo;
      for(; lastRow <= this.maxLargeIndex; lastRow = rowInfo.getEnd() + 1) {
         rowInfo = rows.get(lastRow);
         short rowFlags = (short)rowInfo.outlineLevel;
         if (rowInfo.collapsed) {
            rowFlags = (short)(rowFlags | 16);
         }

         if (rowInfo.isHidden()) {
            rowFlags = (short)(rowFlags | 32);
         }

         if (rowInfo.getFormat() != this.workbook.getActiveStyle() && sheet.usesStyle(rowInfo.getFormat())) {
            rowFlags = (short)(rowFlags | 128);
         }

         boolean hasRowData;
         if ((!(hasRowData = this.isDefaultRow(defaultHidden, defaultColumnWidth, rowInfo.autoSize, rowInfo.size)) || rowFlags != 0 || lastRow < last.getStart() && hasDefaultIndent) && (rowInfo != last || !hasDefaultIndent)) {
            if (!rowInfo.autoSize) {
               short unsyncedFlags = (short)(rowFlags | 64);
            }

            for(; lastRow <= rowInfo.getEnd() && lastRow <= this.maxLargeIndex; ++lastRow) {
               lastUsedRow = lastRow;
            }
         }
      }

      if (lastUsedRow > currentDimensionRange.getLastRow()) {
         currentDimensionRange.setLastRow(lastUsedRow);
      }
   }

   private void writeDataValidations(int count, WorksheetImpl sheet) throws Exception {
      DvalRecord record = new DvalRecord();
      record.setOptions((short)4);
      record.setCount(count);
      record.write(this);

      for(int i = 0; i < count; ++i) {
         com.selnotia.spreadsheet.DataValidation validation = sheet.getDataValidation(i);

         try {
            validation.write(this);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   private void writeHyperlinks(WorksheetImpl sheet) throws Exception {
      int allCount = sheet.getHyperlinkCount();

      for(int i = 0; i < allCount; ++i) {
         LinkRecord link = sheet.getHyperlink(i);
         this.getHyperlinkWriter().write(link);
      }
   }

   private void writeConditionalFormat(ConditionalFormat array, int offset) throws Exception {
      int total = array.size();
      if (total == 0) {
         return;
      }

      if (total > 1024) {
         ConditionalFormat clone = (ConditionalFormat)array.clone(this.getWorkbook().getFormulaContext());
         int reduce;

         for(int count = total; count > 0; count = reduce) {
            int limit = count < 1024 ? count : 1024;
            reduce = count - limit;
            ConditionalFormat part = limit != 1024 ? clone : (ConditionalFormat)clone.clone(this.getWorkbook().getFormulaContext());

            for(int i = reduce - 1; i >= 0; --i) {
               part.removeArea(part.getRange(i), false);
            }

            this.writeConditionalFormat(part, 0);

            for(int i = count - 1; i >= reduce; --i) {
               clone.removeArea(clone.getRange(i), false);
            }
         }
      } else {
         int pos = array.ruleCount();
         int skiped = 0;

         for(int i = 0; i < pos; ++i) {
            if (array.getRule(i).getType() <= 2) {
               ++skiped;
            }
         }

         this.beginRecord(432);
         this.writeShort((short)(skiped - offset < 3 ? skiped - offset : 3));
         this.writeShort((short)((array.id << 1) + (array.needsRecalc() ? 1 : 0)));
         CellRange cr = array.getBounds();
         this.writeRowIndex(cr.getFirstRow());
         this.writeRowIndex(cr.getLastRow());
         this.writeColIndex(cr.getFirstColumn());
         this.writeColIndex(cr.getLastColumn());
         this.writeShort((short)total);

         for(int i = 0; i < total; ++i) {
            CellRange cell = array.getRange(i);
            this.writeRowIndex(cell.getFirstRow());
            this.writeRowIndex(cell.getLastRow());
            this.writeColIndex(cell.getFirstColumn());
            this.writeColIndex(cell.getLastColumn());
         }

         this.endRecord();

         for(int i = offset; i < pos && i < offset + 3; ++i) {
            FormatCondition item = array.getRule(i);
            short flag = item.getType();
            short operator = item.getOperator();
            CellReference emptyExpression = new CellReference();
            emptyExpression.head = new NumberToken(0);
            if (flag <= 2) {
               this.beginRecord(433);
               this.writeByte((byte)flag);
               this.writeByte((byte)operator);
               int mark = this.recordPos;
               this.writeInt(0);
               this.writeRuleFormat(item);
               if (item.formula1 != null) {
                  int len1 = this.compileFormula(item.formula1.value != null ? item.formula1.value : emptyExpression, 0, 0, 0);
                  this.recordData[mark] = (byte)len1;
                  this.recordData[mark + 1] = (byte)(len1 >> 8);
                  this.writeFormulaTail();
               }

               if (item.formula2 != null) {
                  int len2 = this.compileFormula(item.formula2.value, 0, 0, 0);
                  this.recordData[mark + 2] = (byte)len2;
                  this.recordData[mark + 3] = (byte)(len2 >> 8);
                  this.writeFormulaTail();
               }

               this.endRecord();
            }
         }

         int ruleIndex;
         for(ruleIndex = offset; ruleIndex < pos && ruleIndex < offset + 3; ++ruleIndex) {
            FormatCondition item = array.getRule(ruleIndex);
            if (item.getType() <= 2) {
               this.writeDataBarExtension(array, item, ruleIndex - offset);
            }
         }

         if (ruleIndex < pos) {
            this.writeConditionalFormat(array, ruleIndex);
         }
      }
   }

   short toLegacyIndex(short value, short color) {
      return (short)(value == 0 ? 0 : this.mapIndex((int)color, 64));
   }

   @Override
   public int mapIndex(int index, int defaultIndex) {
      if (index < 8) {
         index = defaultIndex;
      }

      return this.getWorkbook().getPalette().mapColor(index);
   }

   void writeRecordList(PageBreaks ridList, int recordId, int xf_index) throws Exception {
      int listLength = ridList.count;
      if (listLength != 0) {
         this.beginRecord(recordId);
         this.writeShort((short)listLength);

         for(int i = 0; i < listLength; ++i) {
            this.writeShort((short)ridList.ids[i]);
            this.writeShort((short)0);
            this.writeShort((short)xf_index);
         }

         this.endRecord();
      }
   }

   int clampIndex(int value) throws Exception {
      if (value > 255) {
         this.markOverflow();
         value = 255;
      }

      return value;
   }

   void writeNameRecords() throws Exception {
      for(int nameIndex = 0; nameIndex < this.workbook.getNameCount(); ++nameIndex) {
         NameRecord nameData = this.workbook.getNameAt(nameIndex);
         boolean isLocalName = nameData.value == null;
         short flags = 0;
         if (nameData.hidden) {
            flags = (short)(flags | 1);
         }

         if (nameData.function) {
            flags = (short)(flags | 2);
         }

         if (nameData.command) {
            flags = (short)(flags | 4);
         }

         if (nameData.macro) {
            flags = (short)(flags | 8);
         }

         if (nameData.complex) {
            flags = (short)(flags | 16);
         }

         if (nameData.isBuiltIn()) {
            flags = (short)(flags | 32);
         }

         flags = (short)(flags | nameData.category << 6);
         this.beginRecord(24);
         this.writeShort(flags);
         this.writeByte(nameData.shortcut);
         this.writeByte((byte)this.stageString(nameData.isBuiltIn() ? String.valueOf((char)NameRecord.builtInCode(nameData.getName())) : nameData.getName(), 255));
         this.writeShort((short)this.compileFormula(isLocalName ? null : nameData.value, 0, 0, 0));
         this.writeShort((short)0);
         this.writeShort((short)(nameData.sheet == null ? 0 : this.workbook.indexOfSheet(nameData.sheet) + 1));
         this.writeByte((byte)0);
         this.writeByte((byte)0);
         this.writeByte((byte)0);
         this.writeByte((byte)0);
         this.writeTrailer();
         this.writeFormulaTail();
         this.endRecord();
      }
   }

   public void writeColumnInfo(WorksheetImpl sheet, boolean isDefault) throws Exception {
      SheetWindowView view = sheet.getView(this.area);
      view.setShowOutline(view.isShowOutline());
      short flags = (short)(this.writeFlagValue(view.isShowFormulas()) | this.writeFlagValue(view.isShowGrid()) << 1 | this.writeFlagValue(view.isShowRowHeaders() || view.isShowColumnHeaders()) << 2 | this.writeFlagValue(view.isFrozen()) << 3
              | this.writeFlagValue(view.isShowZeros()) << 4 | this.writeFlagValue(view.isDefaultGridColor()) << 5 | this.writeFlagValue(view.isRightToLeft()) << 6 | this.writeFlagValue(view.isShowOutline()) << 7 | this.writeFlagValue(view.isFrozenNoSplit()) << 8
              | (!sheet.selected ? 0 : this.writeFlagValue(view.isSelected()) << 9) | this.writeFlagValue(view.isPageBreakPreview()) << 10 | this.writeFlagValue(view.isPageLayoutView()) << 11);
      this.beginRecord(574);
      this.writeShort(flags);
      this.writeRowIndex(view.getFirstVisibleRow());
      this.writeColIndex(view.getFirstVisibleColumn());
      this.writeShort((short)64);
      this.writeShort((short)0);
      if (!isDefault) {
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeInt(0);
      }

      this.endRecord();
      if (view.hasPageLayoutSettings() || view.isPageLayoutView()) {
         this.beginRecord(2187);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeShort(view.getPageLayoutZoom());
         this.writeShort((short)(0x5d23 & (view.hasPageLayoutSettings() ? 1 : 0)));
         this.endRecord();
      }
   }

   public void writeZoom(SheetWindowView view) throws Exception {
      this.beginRecord(160);
      this.writeShort((short)view.getZoom());
      this.writeShort((short)100);
      this.endRecord();
   }

   DrawingSerializer getDrawingWriter() {
      if (this.drawingWriter == null) {
         this.drawingWriter = new DrawingSerializer(this);
      }

      return this.drawingWriter;
   }

   DrawingSerializer getChartWriter() {
      if (this.chartWriter == null) {
         this.chartWriter = new DrawingSerializer(this);
      }

      return this.chartWriter;
   }

   public void writeDrawingContainer(DrawingContainer drawings, ShapeSelection background, Object obj) throws Exception {
      this.resetOffsets(drawings.getRoot());
      this.beginRecord(236);
      ByteBuffer data = this.getDrawingWriter().serializeDrawing(drawings, obj);
      int offset = this.writeWithOffsets(drawings.getRoot(), data, 0);
      this.writeBuffer(data, data.limit() - offset);
      if (this.getRecordLength() > 4) {
         this.endRecord();
      }

      if (background != null) {
         ByteBuffer selectionData = this.getDrawingWriter().serializeSelection(background);

         while(selectionData.hasRemaining()) {
            this.beginRecord(237);
            this.writeBuffer(selectionData, Math.min(selectionData.remaining(), this.getRecordLimit() - this.getRecordLength()));
            this.endRecord();
         }
      }
   }

   private void writeLinkedObjects(WorksheetImpl sheet) throws Exception {
      for(RowAccessor obj = sheet.getFirstGRObject(); obj != null; obj = obj.next()) {
         Shape shape = obj.getShape();
         ObjectInfo common = shape.info;
         if (common.type == 25) {
            short row = ((NoteShape)shape).getRow();
            short col = ((NoteShape)shape).getColumn();
            int reserved = ((NoteShape)shape).isVisible() ? 2 : 0;
            short flags = (short)common.getObjectId();
            String formula = ((NoteShape)shape).getAuthor();
            this.beginRecord(28);
            this.writeShort(row);
            this.writeShort(col);
            this.writeShort((short)reserved);
            this.writeShort(flags);
            this.writeString(formula);
            this.writeByte((byte)0);
            this.endRecord();
         }
      }
   }

   private void resetOffsets(ShapeGroup drawings) throws Exception {
      for(int i = 0; i < drawings.size(); ++i) {
         Shape shape = drawings.get(i);
         shape.info.offset = -1;
         if (shape.hasText()) {
            shape.text.offset = -1;
         }

         if (shape.isGroup()) {
            this.resetOffsets((ShapeGroup)shape);
         }
      }
   }

   private int writeWithOffsets(ShapeGroup drawings, ByteBuffer data, int pos) throws Exception {
      for(int i = 0; i < drawings.size(); ++i) {
         Shape shape = drawings.get(i);
         int offset = shape.getObjectInfo().offset;
         if (offset >= 0) {
            this.writeBuffer(data, offset - pos);
            pos = offset;
            this.writeObjectRecord(shape);
         }

         if (shape.hasText()) {
            int bodyOffset = shape.text.offset;
            if (bodyOffset >= 0) {
               this.writeBuffer(data, bodyOffset - pos);
               pos = bodyOffset;
               this.writeDataFormat(shape);
            }
         }

         if (shape.isGroup()) {
            pos = this.writeWithOffsets((ShapeGroup)shape, data, pos);
         }
      }

      return pos;
   }

   public void writeClientAnchor(ByteArrayWriter writer, Object obj, ObjectData shape, ObjectContext pro) throws Exception {
      EmbeddedObject oleRecord = (EmbeddedObject)shape;
      oleRecord.attach(pro);
      int flags = 0;
      if (oleRecord.autoLoad) {
         flags |= 1;
      }

      if (oleRecord.linked) {
         flags |= 2;
      }

      writer.writeShort((short)flags);
      writer.writeShort((short)oleRecord.getFirstColumn());
      writer.writeShort(oleRecord.firstColumnOffset);
      writer.writeShort((short)oleRecord.getFirstRow());
      writer.writeShort(oleRecord.firstRowOffset);
      writer.writeShort((short)oleRecord.getLastColumn());
      writer.writeShort(oleRecord.lastColumnOffset);
      writer.writeShort((short)oleRecord.getLastRow());
      writer.writeShort(oleRecord.lastRowOffset);
   }

   void writeRecordStart() throws Exception {
      this.sheetOffset += this.recordPos - 4;
      this.endRecord();
   }

   void padSheetBlock() throws Exception {
      if (this.sheetOffset < 8228) {
         this.reserveRecord(236, 0, 8228 - this.sheetOffset);
      } else {
         this.beginRecord(60);
      }
   }

   public void clientDataWritten(ByteArrayWriter writer, Object obj, Shape shape) throws Exception {
      shape.info.offset = writer.getPosition();
   }

   public void writeObjectRecord(Shape shape) throws Exception {
      this.writeRecordStart();
      ObjectInfo common = shape.info;
      this.beginRecord(93);
      this.writeShort((short)21);
      this.writeShort((short)18);
      this.writeShort(common.type);
      this.writeShort((short)common.id);
      int flags = 0;
      if (common.locked) {
         flags |= 1;
      }

      if (common.isPrintable()) {
         flags |= 16;
      }

      if (common.disabled) {
         flags |= 256;
      }

      if (common.autoFill) {
         flags |= 8192;
      }

      if (common.autoLine) {
         flags |= 16384;
      }

      this.writeShort((short)flags);
      this.writePadding(12);
      if (shape.isGroup()) {
         this.writeShort((short)6);
         this.writeInt(2);
      }

      if (!this.writeObjectBody(shape)) {
         this.writeShort((short)0);
         this.writeShort((short)0);
      }

      this.endRecord();
      switch (common.type) {
         case 5:
            ChartModel chart = (ChartModel)shape;
            new BiffChartWriter(chart, this, false).write();
            break;
         default:
            break;
      }

      this.padSheetBlock();
   }

   boolean writeObjectBody(Shape shape) throws Exception {
      ObjectInfo common = shape.info;
      switch (common.type) {
         case 8:
            if (shape instanceof TextBoxShape) {
               TextProps text = ((TextBoxShape)shape).getTextProps();
               if (text == null) {
                  this.writeShort((short)7);
                  this.writeShort((short)2);
                  this.writeShort((short)-1);
                  this.writeShort((short)8);
                  this.writeShort((short)2);
                  this.writeShort((short)1);
                  return false;
               }

               return this.writeTextObject(text);
            }

            return this.writeSeriesLabel((short)11, shape);
         case 11:
            return this.writeAxisRecords((short)11, shape);
         case 12:
            return this.writeOptionButton(shape);
         case 16:
         case 17:
            this.writeObjectHeader((int)common.type, shape);
            this.writeSeriesData(shape);
            this.writeSeriesRef((short)14, shape);
            return false;
         case 18:
         case 20:
            this.writeObjectHeader((int)common.type, shape);
            this.writeSeriesData(shape);
            this.writeSeriesRef((short)14, shape);
            return this.writeTitleRecord((short)20, shape);
         case 19:
            this.writeShort((short)15);
            this.writeShort((short)6);
            this.writeInt(0);
            this.writeShort((short)1);
            return false;
         case 25:
            return this.writeBlankRecord((short)26, shape);
         default:
            this.writeSeriesData(shape);
            return false;
      }
   }

   boolean writeTextObject(TextProps text) throws Exception {
      String value = text.getText();
      this.writeShort((short)7);
      this.writeShort((short)2);
      this.writeShort((short)-1);
      this.writeShort((short)8);
      this.writeShort((short)2);
      this.writeShort((short)0);
      int valueIndex = this.getStringSize(value);
      int padding = (valueIndex & 1) != 0 ? 0 : 1;
      int textRecordLength1 = 15 + valueIndex + padding;
      int textRecordLength2 = textRecordLength1 + 6;
      this.writeShort((short)9);
      this.writeShort((short)textRecordLength2);
      this.writeShort((short)textRecordLength1);
      this.writeShort((short)5);
      this.writeInt(72957360);
      this.writeRawByte((byte)2);
      this.writeInt(15355904);
      this.writeRawByte((byte)3);
      this.writeString(value);
      this.writePadding(padding);
      this.writeInt(text.getObjectRef());
      this.writeInt(0);
      return true;
   }

   boolean writeSeriesLabel(short recTypeMark, Shape shape) throws Exception {
      TextProps text = (TextProps)shape.info.textLink.getTarget();
      CellValue sourceCell = text.getLinkFormula();
      CellValue errorCell = text.getValueFormula();
      String value = text.getText();
      this.writeShort((short)7);
      this.writeShort((short)2);
      this.writeShort((short)2);
      this.writeShort((short)8);
      this.writeShort((short)2);
      this.writeShort((short)49);
      int valueIndex = this.getStringSize(value);
      int padding = (valueIndex & 1) != 0 ? 0 : 1;
      int base = 15 + valueIndex + padding;
      int sourceCellFormulaLength = sourceCell != null ? this.compileFormula(sourceCell, 0, 0, 8192) + 7 & 0xfffe : 0;
      int errorCellFormulaLength = errorCell != null ? this.compileFormula(errorCell, 0, 0, 8192) + 7 & 0xfffe : 0;
      int recLen = base + sourceCellFormulaLength + errorCellFormulaLength + 18;
      this.writeShort((short)9);
      this.writeShort((short)recLen);
      this.writeShort((short)base);
      this.writeShort((short)5);
      this.writeInt(0);
      this.writeRawByte((byte)2);
      this.writeInt(0);
      this.writeRawByte((byte)3);
      this.writeString(value);
      this.writePadding(padding);
      this.writeInt(text.getObjectRef());
      this.writeInt(0);
      this.writeInt(0);
      if (sourceCellFormulaLength > 0) {
         this.writeFormulaValue(sourceCell);
      } else {
         this.writeShort((short)0);
      }

      if (errorCellFormulaLength > 0) {
         this.writeFormulaValue(errorCell);
      } else {
         this.writeShort((short)0);
      }

      return false;
   }

   void writeFormulaValue(CellValue expression) throws Exception {
      ParseNode expression1 = ((CellReference)expression).head;
      if (expression1.getOpcode() == 68) {
         expression1.setOpCode((short)36);
      } else if (expression1.getOpcode() == 69) {
         expression1.setOpCode((short)37);
      }

      int len = this.compileFormula(expression, 0, 0, 8192);
      int padding = (len & 1) != 0 ? 1 : 0;
      int base = 6 + len;
      if (padding != 0) {
         ++base;
      }

      this.writeShort((short)base);
      this.writeShort((short)len);
      this.writeShort((short)0);
      this.writeShort((short)0);
      this.writeFormulaTail();
      if (padding != 0) {
         this.writeByte((byte)0);
      }
   }

   void writeSeriesData(Shape shape) throws Exception {
      ObjectInfo common = shape.info;
      byte[] data = common.getFormulaData();
      if (data != null) {
         int len = this.compileFormula(common.getFormula(), 0, 0, 0);
         int padding = (len & 1) != 0 ? 1 : 0;
         int base = 6 + len;
         if (padding != 0) {
            ++base;
         }

         this.writeShort((short)4);
         this.writeShort((short)base);
         this.writeShort((short)len);
         this.writeBytes(data);
         this.writeFormulaTail();
         if (padding != 0) {
            this.writeByte((byte)0);
         }
      }
   }

   void writeObjectHeader(int msoDrawingType, Shape shape) throws Exception {
      this.writeShort((short)12);
      this.writeShort((short)20);
      TextProps text = null;
      ObjectInfo common = shape.info;
      if (common.textLink != null) {
         text = (TextProps)common.textLink.getTarget();
      }

      int hAlign = text.horizontalAlign;
      int vAlign = text.verticalAlign;
      int rotation = text.rotation;
      int indentLevel = text.indentLevel;
      int autofcTitle = text.autoTitle;
      int autofcObject = text.autoObject;
      int mode = text.mode;
      if (msoDrawingType == 18) {
         if (autofcTitle == 0) {
            autofcTitle = 5;
         }

         this.writeInt(59284100);
         this.writeShort((short)hAlign);
         this.writeShort((short)vAlign);
         this.writeShort((short)rotation);
         this.writeShort((short)indentLevel);
         this.writeShort((short)autofcTitle);
         this.writeShort((short)autofcObject);
         this.writeShort((short)mode);
         this.writeShort((short)0);
      } else if (msoDrawingType == 20 || msoDrawingType == 16 || msoDrawingType == 17) {
         if (rotation == 0) {
            rotation = 64;
         }

         if (autofcTitle == 0) {
            autofcTitle = 10;
         }

         if (mode == 0) {
            mode = 16;
         }

         this.writeInt(0);
         this.writeShort((short)hAlign);
         this.writeShort((short)vAlign);
         this.writeShort((short)rotation);
         this.writeShort((short)indentLevel);
         this.writeShort((short)autofcTitle);
         this.writeShort((short)autofcObject);
         this.writeShort((short)mode);
         this.writeShort((short)1);
      }
   }

   boolean writeAxisRecords(short axisType, Shape shape) throws Exception {
      boolean isDisplay = false;
      byte position = 0;
      ObjectInfo common = shape.info;
      if (common.textLink != null) {
         TextProps text = (TextProps)common.textLink.getTarget();
         isDisplay = text.isThreeD();
         position = text.getCheckedState();
      }

      this.writeShort((short)10);
      this.writeShort((short)12);
      this.writeInt(0);
      this.writeInt(0);
      this.writeShort((short)0);
      this.writeShort((short)1);
      this.writeSeriesData(shape);
      this.writeSeriesRef((short)20, shape);
      this.writeShort((short)18);
      this.writeShort((short)8);
      this.writeRawByte(position);
      this.writeRawByte((byte)0);
      this.writeShort((short)0);
      this.writeShort((short)0);
      this.writeShort((short)(isDisplay ? 0 : 1));
      return false;
   }

   /**
    * Writes the subrecords of an option button: those of a check box, then its place in its group
    * (ftRbo, ftRboData): the id of the next option of the group, the last going back to the first.
    */
   boolean writeOptionButton(Shape shape) throws Exception {
      TextProps text = (TextProps)shape.info.textLink.getTarget();
      java.util.List<? extends Shape> group = shape instanceof FormControl && ((FormControl)shape).getControlData() instanceof ControlModelBase
            ? ((ControlModelBase)((FormControl)shape).getControlData()).optionGroup() : java.util.Collections.singletonList(shape);
      int index = Math.max(0, group.indexOf(shape));
      int next = group.get((index + 1) % group.size()).info.id;
      this.writeShort((short)10);
      this.writeShort((short)12);
      this.writeInt(0);
      this.writeInt(0);
      this.writeShort((short)0);
      this.writeShort((short)1);
      this.writeShort((short)11);
      this.writeShort((short)6);
      this.writeInt(0);
      this.writeShort((short)(index == 0 ? 1 : 0));
      this.writeSeriesData(shape);
      this.writeSeriesRef((short)20, shape);
      this.writeShort((short)18);
      this.writeShort((short)8);
      this.writeRawByte(text.getCheckedState());
      this.writeRawByte((byte)0);
      this.writeShort((short)0);
      this.writeShort((short)0);
      this.writeShort((short)(text.isThreeD() ? 0 : 1));
      this.writeShort((short)17);
      this.writeShort((short)4);
      this.writeShort((short)next);
      this.writeShort((short)(index == 0 ? 1 : 0));
      return false;
   }

   boolean writeBlankRecord(short recordId, Shape shape) throws Exception {
      this.writeShort((short)13);
      this.writeShort((short)22);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeInt(0);
      this.writeShort((short)0);
      this.writeShort((short)16);
      this.writeShort((short)0);
      return false;
   }

   void writeSeriesRef(short type, Shape shape) throws Exception {
      if (shape instanceof ControlShape && ((ControlShape)shape).isUnlinked()) {
         return;
      }

      CellValue value = ((TextProps)shape.info.textLink.getTarget()).getLinkFormula();
      this.writeShort(type);
      if (value != null) {
         ParseNode expression = ((CellReference)value).head;
         if (expression.getOpcode() == 68) {
            expression.setOpCode((short)36);
         } else if (expression.getOpcode() == 69) {
            expression.setOpCode((short)37);
         }

         this.writeFormulaValue(value);
      } else {
         this.writeShort((short)0);
      }
   }

   boolean writeTitleRecord(short recId, Shape shape) throws Exception {
      ObjectInfo common = shape.info;
      TextProps text = (TextProps)common.textLink.getTarget();
      this.writeShort((short)19);
      this.writeShort((short)(this.recordCapacity - this.recordPos));
      CellValue expression = text.getValueFormula();
      if (expression == null) {
         this.writeShort((short)0);
      } else {
         this.writeFormulaValue(expression);
      }

      this.writeShort((short)text.getItemCount());
      this.writeShort((short)text.getSelectedItem());
      int flags = 0;
      if (!text.isThreeD()) {
         flags |= 8;
      }

      int charHeaderLength = text.selectionType;
      boolean[] scaleTimeLabel = text.selectedItems;
      ControlShape.Settings iterm = (ControlShape.Settings)text;
      EditLink color = iterm.getEditLink();
      int listFlags = flags | (color.getEditId() & 255) << 8;
      if (color.getEditId() != 0) {
         listFlags |= 1;
      }

      if (charHeaderLength != 0) {
         listFlags |= charHeaderLength << 4 & 63;
      }

      this.writeShort((short)listFlags);
      this.writeShort((short)0);
      switch (common.type) {
         case 20:
            int dropFlags = 0 | iterm.getDropStyle();
            if (iterm.isFiltered()) {
               dropFlags |= 8;
            }

            this.writeShort((short)dropFlags);
            this.writeShort((short)iterm.getDropLines());
            this.writeShort((short)iterm.getMinWidth());
            this.writeInt(0);
            break;
         default:
            break;
      }

      if (charHeaderLength != 0 && scaleTimeLabel != null) {
         for(boolean b : scaleTimeLabel) {
            this.writeRawByte((byte)(b ? 1 : 0));
         }
      }

      return true;
   }

   public void clientTextboxWritten(ByteArrayWriter writer, Object obj, Shape shape) throws Exception {
      shape.text.offset = writer.getPosition();
   }

   public void writeDataFormat(Shape shape) throws Exception {
      this.writeRecordStart();
      TextInfo dataFormatRecord = shape.text;
      TextContent dataFormat = dataFormatRecord.content;
      this.beginRecord(438);
      this.writeFormatFlags(dataFormatRecord);
      this.writePadding(6);
      int colCount = this.getStringSize(dataFormat.getText());
      this.writeShort((short)colCount);
      int colStylesLength = dataFormat.getRunCount();
      this.writeShort((short)(colCount != 0 ? (Math.max(colStylesLength, 1) + 1) * 8 : 0));
      if (shape.getMacro() == null) {
         this.writePadding(4);
      } else {
         this.writePadding(2);
         int base = this.compileFormula(shape.getMacroFormula(), 0, 0, 8192);
         int padding = (base & 1) != 0 ? 1 : 0;
         int recLen = 6 + base;
         if (padding != 0) {
            ++recLen;
         }

         this.writeShort((short)recLen);
         this.writeShort((short)base);
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writeFormulaTail();
         if (padding != 0) {
            this.writeByte((byte)0);
         }
      }

      this.endRecord();
      if (colCount > 0) {
         this.beginRecord(60);
         this.writeTrailer();
         this.endRecord();
         this.beginRecord(60);
         this.writeColumnStyles(dataFormatRecord, colCount);
         this.endRecord();
      } else {
         this.pendingData = null;
      }

      this.padSheetBlock();
   }

   private void writeFormatFlags(TextInfo dataFormatRecord) throws Exception {
      TextContent dataFormat = dataFormatRecord.content;
      short flags = (short)((short)(0 | TextAlign.toHorizontalCode(dataFormat.getHorizontalAlign()) << 1) | TextAlign.toVerticalCode(dataFormat.getVerticalAlign()) << 4);
      if (dataFormatRecord.locked) {
         flags = (short)(flags | 512);
      }

      this.writeShort(flags);
      this.writeShort((short)dataFormat.getRotation());
   }

   private void writeColumnStyles(TextInfo dataFormatRecord, int colCount) throws Exception {
      TextContent dataFormat = dataFormatRecord.content;
      int length = dataFormat.getRunCount();

      // text without runs of its own starts with a run of the default font
      if (length == 0) {
         this.writeShort((short)0);
         this.writeShort((short)0);
         this.writePadding(4);
      }

      for(int i = 0; i < length; ++i) {
         FontRuns columnStyles = dataFormat.getRuns();
         this.writeShort((short)columnStyles.getStart(i));
         this.writeShort((short)columnStyles.getFont(i).getLegacyNewIndex());
         this.writePadding(4);
      }

      this.writeShort((short)colCount);
      this.writeShort((short)0);
      this.writePadding(4);
   }

   public void writeDataBarExtension(ConditionalFormat array, FormatCondition item, int offset) throws Exception {
      int total = array.id;
      if (total > 0 && item.dataBar != null && !item.dataBar.getColor().isAuto()) {
         CellRange cr = array.getBounds();
         int rc1 = 1;
         int padding = 0;
         int flag = 0;
         int init = 1;
         int totalCount = item.priority;
         int reserved = 3;
         int unknown1 = 1;
         this.beginRecord(2171);
         this.writeObject(rc1);
         this.writeRowIndex(cr.getFirstRow());
         this.writeRowIndex(cr.getLastRow());
         this.writeColIndex(cr.getFirstColumn());
         this.writeColIndex(cr.getLastColumn());
         this.writeInt(padding);
         this.writeObject(total);
         this.writeObject(offset);
         this.writeByte((byte)flag);
         this.writeByte((byte)init);
         this.writeObject(totalCount);
         this.writeByte((byte)reserved);
         this.writeByte((byte)unknown1);
         int formulaBufferLength = this.recordPos;
         this.writeInt(0);
         this.writeRuleFormat(item);
         this.writeObject(0);
         this.writeObject(-1);
         this.writeObject(0);
         this.writeObject(1);
         this.writeObject(5);
         this.writeObject(20);
         this.writeObject(2);
         this.writeObject(0);
         int ruleColor = item.dataBar.getColor().getRgb();
         int typeCode = ruleColor & 255;
         int red = ruleColor >> 8 & 255;
         int green = ruleColor >> 16 & 255;
         int blue = ruleColor >> 24 & 255;
         this.writeRawByte((byte)green);
         this.writeRawByte((byte)red);
         this.writeRawByte((byte)typeCode);
         this.writeRawByte((byte)blue);
         this.writeInt(0);
         this.writeInt(0);
         // patch the block length written as a placeholder above
         int formulaLength = this.recordPos - formulaBufferLength - 4;
         this.recordData[formulaBufferLength + 0] = (byte)formulaLength;
         this.recordData[formulaBufferLength + 1] = (byte)(formulaLength >> 8);
         this.recordData[formulaBufferLength + 2] = (byte)(formulaLength >> 16);
         this.recordData[formulaBufferLength + 3] = (byte)(formulaLength >> 24);
         this.writeInt(16);
         this.writeInt(0);
         this.writeInt(0);
         this.writeInt(0);
         this.writeInt(0);
         this.endRecord();
      }
   }

   public void writeDxf(CellStyle chartSettings) throws Exception {
      buildDxf(this.getWorkbook(), chartSettings, true).write(this);
   }

   public static DxfBlock buildDxf(Workbook workbook, CellStyle chartSettings, boolean ignoreTransparent) throws IOException {
      DxfBlock result = new DxfBlock();
      result.numberFormat.format = chartSettings.hasNumberFormat() ? chartSettings.getNumberFormat() : null;
      result.font.typeface = null;
      result.font.metrics.height = chartSettings.hasFontHeight() ? Integer.valueOf(chartSettings.getFontHeight()) : null;
      result.font.metrics.effects.italic = chartSettings.hasItalic() ? Boolean.valueOf(chartSettings.isItalic()) : null;
      result.font.metrics.effects.strikeout = chartSettings.hasStrikeout() ? Boolean.valueOf(chartSettings.isStrikeout()) : null;
      result.font.metrics.bold = chartSettings.hasBold() ? Boolean.valueOf(chartSettings.isBold()) : null;
      result.font.metrics.underline = chartSettings.hasUnderline() ? Integer.valueOf(chartSettings.getUnderline()) : null;
      result.font.metrics.family = null;
      result.font.metrics.scheme = null;
      result.font.color = chartSettings.hasFontColor() ? new ColorRef(chartSettings.getFontColor().getIndex()) : null;
      result.alignment.horizontal = chartSettings.hasHorizontal() ? Short.valueOf((short)chartSettings.getHorizontal()) : null;
      result.alignment.wrapText = chartSettings.hasWrap() ? Boolean.valueOf(chartSettings.isWrap()) : null;
      result.alignment.vertical = chartSettings.hasVertical() ? Short.valueOf((short)chartSettings.getVertical()) : null;
      result.alignment.rotation = chartSettings.hasRotation() ? Short.valueOf((short)chartSettings.getRotation()) : null;
      result.alignment.indent = chartSettings.hasIndent() ? Integer.valueOf(chartSettings.getIndent()) : null;
      result.alignment.shrinkToFit = chartSettings.hasShrink() ? Boolean.valueOf(chartSettings.isShrink()) : null;
      result.alignment.justifyLastLine = null;
      result.alignment.readingOrder = chartSettings.hasReadingOrder() ? Short.valueOf((short)chartSettings.getReadingOrder()) : null;
      result.alignment.relativeIndent = null;
      BorderStyle border = chartSettings.getBorder();
      result.border.leftStyle = chartSettings.hasLeftBorder() ? Integer.valueOf(border.leftStyle) : null;
      result.border.leftColor = chartSettings.hasLeftBorder() ? new ColorRef(resolveColorIndex(workbook, border.leftColor.getIndex(), 64)) : null;
      result.border.rightStyle = chartSettings.hasRightBorder() ? Integer.valueOf(border.rightStyle) : null;
      result.border.rightColor = chartSettings.hasRightBorder() ? new ColorRef(resolveColorIndex(workbook, border.rightColor.getIndex(), 64)) : null;
      result.border.topStyle = chartSettings.hasTopBorder() ? Integer.valueOf(border.topStyle) : null;
      result.border.topColor = chartSettings.hasTopBorder() ? new ColorRef(resolveColorIndex(workbook, border.topColor.getIndex(), 64)) : null;
      result.border.bottomStyle = chartSettings.hasBottomBorder() ? Integer.valueOf(border.bottomStyle) : null;
      result.border.bottomColor = chartSettings.hasBottomBorder() ? new ColorRef(resolveColorIndex(workbook, border.bottomColor.getIndex(), 64)) : null;
      result.border.diagonalStyle = border.diagonalStyle != 0 ? Integer.valueOf(border.diagonalStyle) : null;
      result.border.diagonalColor = border.diagonalStyle != 0 ? new ColorRef(resolveColorIndex(workbook, border.diagonalColor.getIndex(), 64)) : null;
      result.border.diagonalDown = border.diagonalDown ? Boolean.TRUE : null;
      result.border.diagonalUp = border.diagonalUp ? Boolean.TRUE : null;
      result.fill.pattern = chartSettings.hasFill() ? Integer.valueOf(chartSettings.getPattern()) : null;
      Integer fillMethod = result.fill.pattern;
      ColorRef fillColor1 = chartSettings.getPatternColor();
      ColorRef fillColor2 = chartSettings.getBackgroundColor();
      if (ignoreTransparent && fillMethod != null && fillMethod.intValue() == 1) {
         ColorRef temp = fillColor1;
         fillColor1 = fillColor2;
         fillColor2 = temp;
      }

      fillColor1.setIndex(resolveColorIndex(workbook, fillColor1.getIndex(), 0));
      result.fill.foreground = new ColorRef(fillColor1);
      fillColor2.setIndex(resolveColorIndex(workbook, fillColor2.getIndex(), 1));
      result.fill.background = new ColorRef(fillColor2);
      result.protection.locked = chartSettings.hasLocked() ? Boolean.valueOf(chartSettings.isLocked()) : null;
      result.protection.hidden = chartSettings.hasHidden() ? Boolean.valueOf(chartSettings.isHidden()) : null;
      return result;
   }

   private static int resolveColorIndex(Workbook workbook, int colorIndex, int defaultColorIndex) {
      if (colorIndex < 8) {
         colorIndex = defaultColorIndex;
      }

      return workbook.getPalette().mapColor(colorIndex);
   }

   public void writeRuleFormat(CellStyle chartSettings) throws Exception {
      short flags = 0;
      if (!chartSettings.hasHorizontal()) {
         flags = (short)(flags | 1);
      }

      if (!chartSettings.hasVertical()) {
         flags = (short)(flags | 2);
      }

      if (!chartSettings.hasWrap()) {
         flags = (short)(flags | 4);
      }

      if (!chartSettings.hasRotation()) {
         flags = (short)(flags | 8);
      }

      if (!chartSettings.hasJustifyLast()) {
         flags = (short)(flags | 16);
      }

      if (!chartSettings.hasIndent()) {
         flags = (short)(flags | 32);
      }

      if (!chartSettings.hasShrink()) {
         flags = (short)(flags | 64);
      }

      this.writeByte((byte)(short)(flags | 128));
      flags = 192;
      if (!chartSettings.hasLocked()) {
         flags = (short)(flags | 1);
      }

      if (!chartSettings.hasHidden()) {
         flags = (short)(flags | 2);
      }

      if (!chartSettings.hasLeftBorder()) {
         flags = (short)(flags | 4);
      }

      if (!chartSettings.hasRightBorder()) {
         flags = (short)(flags | 8);
      }

      if (!chartSettings.hasTopBorder()) {
         flags = (short)(flags | 16);
      }

      if (!chartSettings.hasBottomBorder()) {
         flags = (short)(flags | 32);
      }

      this.writeByte((byte)flags);
      flags = 56;
      if (!chartSettings.hasPattern()) {
         flags = (short)(flags | 1);
      }

      if (!chartSettings.hasPatternColor() || chartSettings.hasPattern() && chartSettings.getPattern() == 0) {
         flags = (short)(flags | 4);
      }

      if (!chartSettings.hasBackgroundColor() || chartSettings.hasPattern() && chartSettings.getPattern() == 0) {
         flags = (short)(flags | 2);
      }

      this.writeByte((byte)flags);
      flags = 0;
      if (chartSettings.hasNumberFormat()) {
         flags = (short)(flags | 2);
      }

      if (chartSettings.hasFont()) {
         flags = (short)(flags | 4);
      }

      if (chartSettings.hasAlignment()) {
         flags = (short)(flags | 8);
      }

      if (chartSettings.hasBorder()) {
         flags = (short)(flags | 16);
      }

      if (chartSettings.hasFill()) {
         flags = (short)(flags | 32);
      }

      if (chartSettings.hasProtection()) {
         flags = (short)(flags | 64);
      }

      this.writeByte((byte)flags);
      flags = 2;
      if (chartSettings.hasCustomFormat()) {
         flags = (short)(flags | 1);
      }

      this.writeShort(flags);
      if (chartSettings.hasNumberFormat()) {
         NumFormat format = chartSettings.getNumberFormat();
         if (chartSettings.hasCustomFormat()) {
            FormatTable locale = this.workbook.getContext().getFormatById(1073741825);
            format.appendCode(this.workbook.getContext(), locale, this.stringBuffer);
            this.writeShort((short)(this.stringBuffer.length() + 2));
            this.writeString(this.stringBuffer);
         } else {
            this.writeByte((byte)0);
            this.writeByte((byte)format.code);
         }
      }

      if (chartSettings.hasFont()) {
         this.writePadding(10);
         this.writeShort((short)16352);
         this.writePadding(6);
         this.writeShort((short)16352);
         this.writeShort((short)1);
         this.writeShort((short)80);
         this.writeShort((short)83);
         this.writePadding(28);
         this.writeShort((short)1025);
         this.writeInt(14418944);
         this.writeInt(1595080884);
         if (chartSettings.hasFontHeight()) {
            this.writeInt(chartSettings.getFontHeight());
         } else {
            this.writeInt(-1);
         }

         flags = 0;
         if (chartSettings.isItalic()) {
            flags = (short)(flags | 2);
         }

         if (chartSettings.isStrikeout()) {
            flags = (short)(flags | 128);
         }

         this.writeByte((byte)flags);
         this.writeByte((byte)0);
         this.writeShort((short)0);
         this.writeShort((short)(chartSettings.isBold() ? 700 : 400));
         this.writeShort((short)0);
         this.writeByte((byte)chartSettings.getUnderline());
         this.writePadding(3);
         this.writeInt(chartSettings.hasFontColor() ? this.mapIndex((int)chartSettings.getFontColor().getIndex(), 0) : -1);
         this.writeInt(0);
         flags = 24;
         if (!chartSettings.hasItalic()) {
            flags = (short)(flags | 2);
         }

         if (!chartSettings.hasStrikeout()) {
            flags = (short)(flags | 128);
         }

         this.writeByte((byte)flags);
         this.writeByte((byte)0);
         this.writeShort((short)0);
         this.writeInt(1);
         this.writeInt(chartSettings.hasUnderline() ? 0 : 1);
         this.writeInt(chartSettings.hasBold() ? 0 : 1);
         this.writeInt(1);
         this.writeInt(0);
         this.writeInt(Integer.MAX_VALUE);
         this.writeShort((short)1);
      }

      if (chartSettings.hasAlignment()) {
         flags = 0;
         if (chartSettings.hasHorizontal()) {
            flags = (short)(flags | (short)chartSettings.getHorizontal());
         }

         if (chartSettings.hasWrap()) {
            flags = (short)(flags | 8);
         }

         if (chartSettings.hasVertical()) {
            flags = (short)(flags | (short)chartSettings.getVertical() << 4);
         }

         if (chartSettings.hasRotation()) {
            flags = (short)(flags | (short)chartSettings.getRotation() << 8);
         }

         this.writeShort(flags);
         flags = 0;
         if (chartSettings.hasIndent()) {
            flags = (short)(flags | (short)chartSettings.getIndent());
         }

         if (chartSettings.hasShrink() && chartSettings.isShrink()) {
            flags = (short)(flags | 16);
         }

         this.writeShort(flags);
         this.writeShort((short)0);
         this.writeShort((short)0);
      }

      if (chartSettings.hasBorder()) {
         BorderStyle border = chartSettings.getBorder();
         short modifiedBorder = (short)(border.leftStyle | border.rightStyle << 4 | border.topStyle << 8 | border.bottomStyle << 12);
         short dashingA = (short)(this.toLegacyIndex((short)border.leftStyle, (short)border.leftColor.getIndex()) | this.toLegacyIndex((short)border.rightStyle, (short)border.rightColor.getIndex()) << 7);
         if (border.diagonalUp) {
            dashingA = (short)(dashingA | 0x8000);
         }

         if (border.diagonalDown) {
            dashingA = (short)(dashingA | 16384);
         }

         int dashingB = this.toLegacyIndex((short)border.topStyle, (short)border.topColor.getIndex()) | this.toLegacyIndex((short)border.bottomStyle, (short)border.bottomColor.getIndex()) << 7
                 | this.toLegacyIndex((short)border.diagonalStyle, (short)border.diagonalColor.getIndex()) << 14 | border.diagonalStyle << 21;
         this.writeShort((short)modifiedBorder);
         this.writeShort(dashingA);
         this.writeInt(dashingB);
      }

      if (chartSettings.hasFill()) {
         this.writeShort((short)(chartSettings.getPattern() << 10));
         this.writeShort((short)(this.mapIndex((int)chartSettings.getBackgroundColor().getIndex(), 1) | this.mapIndex((int)chartSettings.getPatternColor().getIndex(), 0) << 7));
      }

      if (chartSettings.hasProtection()) {
         flags = 0;
         if (chartSettings.hasLocked() && chartSettings.isLocked()) {
            flags = (short)(flags | 1);
         }

         if (chartSettings.hasHidden() && chartSettings.isHidden()) {
            flags = (short)(flags | 2);
         }

         this.writeShort(flags);
      }
   }

   private void writeGradientFill(CellFormat xfRecord) throws Exception {
      int backgroundColorRed = 0;
      double out1 = 0.0D;
      double out2 = 0.0D;
      double out3 = 0.0D;
      double out4 = 0.0D;
      double out5 = 0.0D;
      int c1 = xfRecord.getGradientStart().getRgb();
      int c2 = xfRecord.getGradientEnd().getRgb();
      int cr1 = this.toBgrColor(c1);
      int cr2 = this.toBgrColor(c2);
      int fillStyle = xfRecord.gradientStyle;
      int gradientStyleID = xfRecord.gradientType;
      if (gradientStyleID != 5 && gradientStyleID != 4) {
         if (fillStyle == 3) {
            switch (gradientStyleID) {
               case 0:
                  out1 = 90.0D;
                  break;
               case 2:
                  out1 = 45.0D;
                  break;
               case 3:
                  out1 = 135.0D;
                  break;
               default:
                  break;
            }

            this.writeShort((short)6);
            this.writeShort((short)118);
            this.writeInt(backgroundColorRed);
            this.writeDouble(out1);
            this.writeDouble(out2);
            this.writeDouble(out3);
            this.writeDouble(out4);
            this.writeDouble(out5);
            this.writeInt(3);
            this.writeShort((short)2);
            this.writeInt(cr1);
            this.writeDouble(0.0D);
            this.writeDouble(0.0D);
            this.writeShort((short)2);
            this.writeInt(cr2);
            this.writeDouble(0.5D);
            this.writeDouble(0.0D);
            this.writeShort((short)2);
            this.writeInt(cr1);
            this.writeDouble(1.0D);
            this.writeDouble(0.0D);
            return;
         }

         switch (gradientStyleID) {
            case 0:
               out1 = fillStyle == 1 ? 90.0D : 270.0D;
               break;
            case 1:
               out1 = fillStyle == 1 ? 0.0D : 180.0D;
               break;
            case 2:
               out1 = fillStyle == 1 ? 45.0D : 225.0D;
               break;
            case 3:
               out1 = fillStyle == 1 ? 135.0D : 315.0D;
               break;
            default:
               break;
         }
      } else {
         if (gradientStyleID == 5) {
            out5 = 0.5D;
            out4 = 0.5D;
            out3 = 0.5D;
            out2 = 0.5D;
         } else {
            switch (fillStyle) {
               case 2:
                  out5 = 1.0D;
                  out4 = 1.0D;
                  break;
               case 3:
                  out3 = 1.0D;
                  out2 = 1.0D;
                  break;
               case 4:
                  out5 = 1.0D;
                  out4 = 1.0D;
                  out3 = 1.0D;
                  out2 = 1.0D;
                  break;
               default:
                  break;
            }
         }

         backgroundColorRed = 1;
      }

      this.writeShort((short)6);
      this.writeShort((short)96);
      this.writeInt(backgroundColorRed);
      this.writeDouble(out1);
      this.writeDouble(out2);
      this.writeDouble(out3);
      this.writeDouble(out4);
      this.writeDouble(out5);
      this.writeInt(2);
      this.writeShort((short)2);
      this.writeInt(cr1);
      this.writeDouble(0.0D);
      this.writeDouble(0.0D);
      this.writeShort((short)2);
      this.writeInt(cr2);
      this.writeDouble(1.0D);
      this.writeDouble(0.0D);
   }

   private int toBgrColor(int c) {
      byte r = (byte)(c >> 16 & 255);
      byte g = (byte)(c >> 8 & 255);
      byte b = (byte)(c & 255);
      byte f = (byte)(c >> 24 & 255);
      return r & 255 | g << 8 & '\uff00' | b << 16 & 16711680 | f << 24 & -16777216;
   }

   public class SharedString {
      CharBuffer text;
      int index;
      SharedString next;
   }
}
