package com.selnotia;

import com.selnotia.chart.ChartFormatRecord;
import com.selnotia.chart.ShapeStyle2;
import com.selnotia.chart.ShapeStyle;
import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat2;

/**
 * The ChartFormat class represents formatting information for a specified chart data point, chart plot area, chart series, chart axis, chart legend
 * or chart object, which includes information about shadows, fonts and colors. 
 */
public class ChartFormat {
  /** Legend placement at the bottom of the chart. */
  public static final short LegendPlacementBottom = 0;
  /** Legend placement in the corner of the chart. */
  public static final short LegendPlacementCorner = 1;
  /** Legend placement at the top of the chart. */
  public static final short LegendPlacementTop = 2;
  /** Legend placement at the right of the chart. */
  public static final short LegendPlacementRight = 3;
  /** Legend placement at the left of the chart. */
  public static final short LegendPlacementLeft = 4;
  
  /** Chart series marker style. No marker is drawn. */
  public static final short MarkerNone = 0;
  /** Chart series marker style. A square marker is drawn. */
  public static final short MarkerSquare =1;
  /** Chart series marker style. A diamond marker is drawn. */
  public static final short MarkerDiamond = 2;
  /** Chart series marker style. A triangle marker is drawn. */
  public static final short MarkerTriangle = 3;
  /** Chart series marker style. An X marker is drawn. */
  public static final short MarkerX = 4;
  /** Chart series marker style. A star marker is drawn. */
  public static final short MarkerStar = 5;
  /** Chart series marker style. A short dash marker is drawn. */
  public static final short MarkerDowJonesClose = 6;
  /** Chart series marker style. A short plus sign marker is drawn. */
  public static final short MarkerStdDeviation = 7;
  /** Chart series marker style. A circle marker is drawn. */
  public static final short MarkerCircle = 8;
  /** Chart series marker style. A long plus sign marker is drawn. */
  public static final short MarkerPlus = 9;
  /** Chart series marker style. A down pointing triangle is drawn. */
  public static final short MarkerDownTriangle = 10;
  /** Chart series marker style. A long dash marker is drawn. */
  public static final short MarkerDowJonesOpen = 11;
  
  /** Data labels are shown at default positions. */
  public static final short DataLabelPositionDefault 		  = 0;
  /** Data labels are shown outside bars, pie slices, or doughnut slices .*/
  public static final short DataLabelPositionOutside 		  = 1;
  /** Data labels are shown inside bars, pie slices, or doughnut slices.*/
  public static final short DataLabelPositionInside 		  = 2;
  /** Data labels are shown starting in the middle of bars, pie slices, or doughnut slices. */
  public static final short DataLabelPositionCenter 		  = 3;
  /** Data labels are shown outside bars, pie slices, or doughnut slices, but constrained inside the charting area. */
  public static final short DataLabelPositionAxis 			  = 4;
  /** Data labels are shown above the line/area, scatter/bubble, or radar plot. */
  public static final short DataLabelPositionAbove 		  = 5;
  /** Data labels are shown below the line/area, scatter/bubble, or radar plot. */
  public static final short DataLabelPositionBelow 		  = 6;
  /** Data labels are shown at the left of a scatter/bubble-type plot. */
  public static final short DataLabelPositionLeft 		  = 7;
  /** Data labels are shown at the right of a scatter/bubble-type plot. */
  public static final short DataLabelPositionRight 		  = 8;
  /** Data label position in the 3-D charts which is equivalent to DataLabelPositionAbove for the others. */
  public static final short DataLabelPositionAuto 			  = 9;
  
  /** No data label is shown. */
  public static final short DataLabelNone                   = 0; 
  /** Data labels show the value of the point in a chart. */
  public static final short DataLabelValue       = 1;
  /** Data labels show the percentage of the point in a chart that can be represented as a pie slice or doughnut slice. */
  public static final short DataLabelPercent     = 2; 
  /** Data labels show name of the category. */
  public static final short DataLabelCategory    = 3; 
  /** Data labels show both percentage of the point, and the category, of the point in a chart that can be represented as a pie slice or doughnut slice. */
  public static final short DataLabelCategoryAndPercent 	 = 4; 
  /** Data labels show the bubble size of the point in a chart. */
  public static final short DataLabelBubbleSize = 5;
  
  /** Show the series name in the data label. */
  public static final short DataLabelSeriesNameMask  = 0x01;
  /** Show the X value in the data label. */
  public static final short DataLabelXValueMask      = 0x02;
  /** Show the Y value in the data label. */
  public static final short DataLabelYValueMask      = 0x04;
  /** Show the percentage value in the data label. */
  public static final short DataLabelPercentageMask  = 0x08;
  /** Show the Bubble-Size-Value for the point in the data label. */
  public static final short DataLabelSizeValueMask   = 0x10;
  
  /** Line is drawn using no line. */
  public static final short LineNull        = 0xFF;
  /** Line is drawn using single line. */
  public static final short LineSolid       = 1;
  /** Line is drawn using dash line. */
  public static final short LineDash        = 6;
  /** Line is drawn using dot. */
  public static final short LineDot         = 3;
  /**Line is drawn using dash, dot pattern. */
  public static final short LineDashDot     = 7;
  /** Line is drawn using dash, dot, dot pattern. */
  public static final short LineDashDotDot  = 8;
  
  /**Lines are drawn as hairlines: the thinnest line possible; usually 1 pixel in width regardless of zoom level. */
  public static final short Hairline = 0;
  /** Lines are drawn as narrow. */
  public static final short Narrow  = 15;
  /** Lines are drawn as medium. */
  public static final short Medium = 30;
  /** Lines are drawn as wide. */
  public static final short Wide = 45;
  
  /**
   * All formatting state lives in this record; this class keeps no values of its own.
   */
  private ChartFormatRecord format;
  
  /**
   * The record is kept, not copied, so every setter here writes straight into the chart's record
   * and every getter reads its current state.
   */
  ChartFormat(ChartFormatRecord format) {
    this.format = format;
  }
  
  /**
   * Gives other classes in this package the same live record that the setters modify, so changes
   * made through either side are seen by both.
   */
  ChartFormatRecord getModel() {
    return this.format;
  }
  
  /**
   * Returns the position of the data labels. 
   * @see #setDataLabelPosition(short)
   */
  public short getDataLabelPosition() {
    return format.getDataLabelPosition();
  }
  /**
   * Sets the position of the data labels. 
   * @param sPosition
   * @see #getDataLabelPosition()
   */
  public void setDataLabelPosition(short sPosition) throws Exception{
    // The record may reject the value; its exception passes to the caller unchanged, since nothing
    // is caught here.
    format.setDataLabelPosition(sPosition);
  }
  /**
   * Returns the separator of the data labels. 
   * @see #setDataLabelSeparator(String)
   */
  public String getDataLabelSeparator() {
    return format.getDataLabelSeparator();
  }
  /**
   * Sets the separator of the data labels. 
   * @param separator
   * @see #getDataLabelSeparator()
   */
  public void setDataLabelSeparator(String separator) {
    format.setDataLabelSeparator(separator);
  }
  /**
   * Returns the type of the data labels. 
   * @see #setDataLabelType(short)
   */
  public short getDataLabelType() {
    return format.getDataLabelType();
  }
  /**
   * Sets the type of the data labels. 
   * @param sType
   * @see #getDataLabelType()
   */
  public void setDataLabelType(short sType) throws Exception{
    // Takes a single short type. setDataLabelTypes takes an int instead; both write to the same
    // record.
    format.setDataLabelType(sType);
  }
  /**
   * Returns the type of the data labels. 
   * @see #setDataLabelTypes(int)
   */
  public int getDataLabelTypes() {
    return format.getDataLabelTypes();
  }
  /**
   * Sets the types of the data labels. 
   * @param iType
   * @see #getDataLabelTypes()
   */
  public void setDataLabelTypes(int iType) throws Exception{
    // Any exception from the record reaches the caller unchanged.
    format.setDataLabelTypes(iType);
  }
  /**
   * Returns the background color of the marker, in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @see #setMarkerBackground(int)
   */
  public int getMarkerBackground() {
    // Returns the stored Color2's int value, in the same 0x00BBGGRR layout the setter accepts.
    return format.getMarkerBackground().getValue();
  }
  /**
   * Sets the background color of the marker, in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @param iBackground
   * @see #getMarkerBackground()
   */
  public void setMarkerBackground(int iBackground) {
    // Colors use 0x00BBGGRR order, so pure red is 0x000000FF and pure blue is 0x00FF0000. A new
    // Color2 is built on every call from the same int given twice.
    format.setMarkerBackground(new Color2(iBackground, iBackground));
  }
  /**
   * Returns the foreground color of the marker, in the format 0x00BBGGRR; the Alpha channel is the most significant byte.
   * @see #setMarkerForeground(int)
   */
  public int getMarkerForeground() {
    return format.getMarkerForeground().getValue();
  }
  /**
   * Sets the foreground color of the marker, in the format 0x00BBGGRR; the Alpha channel is the most significant byte.
   * @param iForeground
   * @see #getMarkerForeground()
   */
  public void setMarkerForeground(int iForeground) {
    // Same 0x00BBGGRR layout as the marker background: pure green is 0x0000FF00.
    format.setMarkerForeground(new Color2(iForeground, iForeground));
  }
  /**
   * Returns the size of the marker.
   * @see #setMarkerSize(int)
   */
  public int getMarkerSize() {
    return format.getMarkerSize();
  }
  /**
   * Sets the size of the marker.
   * @param iSize
   * @see #getMarkerSize()
   */
  public void setMarkerSize(int iSize) throws Exception{
    // No range check is made in this method; whatever the record rejects is thrown to the caller.
    format.setMarkerSize(iSize);
  }
  /**
   * Returns the style of the marker style(MarkerNone,MarkerSquare,...)
   * @see #setMarkerStyle(short)
   */
  public short getMarkerStyle() {
    return format.getMarkerStyle();
  }
  /**
   * Sets the style of the marker style(MarkerNone,MarkerSquare,...).
   * @param sStyle
   * @see #getMarkerStyle()
   */
  public void setMarkerStyle(short sStyle) throws Exception{
    // Expects one of the MarkerNone..MarkerDowJonesOpen values, 0 to 11. The value is not checked
    // here, and any exception from the record propagates.
    format.setMarkerStyle(sStyle);
  }
  /**
   * Checks whether the shadow is used.If the shadow is used return true.
   * @see #setFillShadow(boolean)
   */
  public boolean isFillShadow() {
    return format.isFillShadow();
  }
  /**
   * Sets the shadow is use or not.
   * @param shadow
   * @see #isFillShadow()
   */
  public void setFillShadow(boolean shadow) {
    format.setFillShadow(shadow);
  }
  /**
   * Checks whether the marker is automatic.If return true, the background, the foreground and the
   * style of the marker is determined internally.
   * @see #setMarkerAuto(boolean)
   */
  public boolean isMarkerAuto() {
    return format.isMarkerAuto();
  }
  /**
   * Sets the marker auto or not.
   * @param auto
   * @see #isMarkerAuto()
   */
  public void setMarkerAuto(boolean auto) {
    format.setMarkerAuto(auto);
  }
  /**
   * Checks whether the value format is linked to the data series.
   * @see #setValueFormatLinkedToDataSource(boolean)
   */
  public boolean isValueFormatLinkedToDataSource() {
    return format.isValueFormatLinkedToDataSource();
  }
  /**
   * Sets the value format linked to the data series or not.
   * @param link
   * @see #isValueFormatLinkedToDataSource()
   */
  public void setValueFormatLinkedToDataSource(boolean link) {
    format.setValueFormatLinkedToDataSource(link);
  }
  /**
   * Checks whether the fill is auto.
   * @see #setFillAuto(boolean)
   */
  public boolean isFillAuto() {
    // Auto fill is stored as the fill's enabled flag. setFillAuto writes the same flag, so the
    // pair round-trips.
    return format.getFill().isEnabled();
  }
  /**
   *  Sets the fill auto or not.
   * @param auto
   * @see #isFillAuto()
   */
  public void setFillAuto(boolean auto) {
    format.getFill().setEnabled(auto);
  }
  /**
   * Gets the background color of the fill area,in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @see #setBackColor(int)
   */
  public int getBackColor() {
    return format.getFill().getBackColor().getValue();
  }
  /**
   * Sets the background color of the fill area,in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @param bg
   * @see #getBackColor()
   */
  public void setBackColor(int bg) {
    // The fill's back color is a separate value from the pattern foreground set by setPatternFG,
    // although both take 0x00BBGGRR ints.
    format.getFill().setBackColor(new Color2(bg, bg));
  }
  /**
   * Returns the foreground color of the fill area region, in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @see #setForeColor(int)
   */
  public int getForeColor() {
    return format.getFill().getForeColor().getValue();
  }
  /**
   * Sets the foreground color of the fill area region, in the format 0x00BBGGRR. 
   * The Alpha channel must be the most significant byte. 
   * @param fg
   * @see #getForeColor()
   */
  public void setForeColor(int fg) {
    format.getFill().setForeColor(new Color2(fg, fg));
  }
  /**
   * Returns whether the fill area region is visible.
   * @see #setFillVisible(boolean)
   */
  public boolean isFillVisible() {
    return format.getFill().isVisible();
  }
  /**
   * Sets the fill area region visible or not.
   * @param b
   * @see #isFillVisible()
   */
  public void setFillVisible(boolean b) {
    format.getFill().setFilled(b);
  }
  /**
   * Returns the alpha value of fill.
   * @see #setFillAlpha(double)
   */
  public double getFillAlpha() {
    return format.getFill().getAlpha();
  }
  /**
   * Sets the alpha value of the fill.
   * @param alpha
   * @see #getFillAlpha()
   */
  public void setFillAlpha(double alpha) {
    format.getFill().setAlpha(alpha);
  }
  /**
   * Sets the fill pattern.
   * @param pattern
   */
  public void setPattern(short pattern) throws Exception{
    format.getFill().setPatternType(pattern);
  }
  /**
   * Gets the foreground color of the fill pattern. The foreground color of the fill pattern.
   * The value is in the format 0x00BBGGRR; the Alpha channel is the most significant byte. 
   * @see #setPatternFG(int)
   */
  public int getPatternFG() {
    return format.getPatternForeground().getValue();
  }
  /**
   * Sets the foreground color of the fill pattern. The value is in the format 0x00BBGGRR; the Alpha channel is the most significant byte. 
   * @param fg
   * @see #getPatternFG()
   */
  public void setPatternFG(int fg) {
    // This color is stored on the record itself, not on the fill object used by setForeColor and
    // setBackColor.
    format.setPatternForeground(new Color2(fg, fg));
  }
  /**
   * Checks whether it is a solid color fill.
   * @see #setSolid()
   */
  public boolean isSolid() {
    return format.getFill().isSolid();
  }
  /**
   * Sets it is a solid color fill or not.
   * @see #isSolid()
   */
  public void setSolid() {
    // Solid fill is obtained by clearing the fill, so this method takes no argument. To move away
    // from solid, call setGradient or setPattern.
    format.getFill().clearFill();
  }
  /**
   * Sets a gradient fill with the default gradient style
   * @see #setSolid()
   */
  public void setGradient() {
    // Both gradient overloads pass the same second argument to setPattern; they differ only in the
    // gradient style given first.
    format.getFill().setPattern(ShapeStyle.DEFAULT_GRADIENT,(short)1);
  }
  /**
   * Sets a gradient fill with the specified style
   * @param style
   * @see ExcelGradientStyle
   * @see #setGradient()
   */
  public void setGradient(ExcelGradientStyle style) {
    // The public ExcelGradientStyle is converted through ShapeStyle before it reaches the fill. A
    // null style therefore goes to that conversion unchecked.
    format.getFill().setPattern(ShapeStyle.fromGradientStyle(style),(short)1);
  }
  /**
   * Returns the line color of the object in the format 0x00BBGGRR. The Alpha channel is the most significant byte. 
   * @see #setLineColor(int)
   * @see #isLineAuto()
   */
  public int getLineColor() {
    return format.getLine().getPoints().getValue();
  }
  /**
   * Sets the line color of the object in the format 0x00BBGGRR. The Alpha channel is the most significant byte. 
   * @param color
   * @see #getLineColor()
   * @see #isLineAuto()
   */
  public void setLineColor(int color) {
    // Setting an explicit color here does not, in this method, change the auto setting reported by
    // isLineAuto.
    format.getLine().setColor(new Color2(color, color));
  }
  /**
   * Returns whether the line color is determined internally and not by <code>getLineColor</code>.
   * @see #setLineAuto()
   */
  public boolean isLineAuto() {
    return format.getLine().isFillSolid();
  }
  /**
   * Sets the line auto color
   * @see #isLineAuto()
   */
  public void setLineAuto() {
    // Auto, none and custom are chosen by separate calls with no arguments. None of these methods
    // takes a style or color value.
    format.getLine().setFillSolid();
  }
  /**
   * Returns whether the line is none.
   * @see #setLineNone()
   */
  public boolean isLineNone() {
    return format.getLine().isFillNone();
  }
  /**
   * Sets the line style none,the line doesn't show. 
   * @see #isLineNone()
   */
  public void setLineNone() {
    format.getLine().resetFill();
  }
  /**
   * Sets the line style to be custom. 
   */
  public void setLineCustom() {
    format.getLine().setFillNone();
  }
  /**
   * Returns the style that specifies the linear pattern used to draw the frame line. 
   * @see #setLineStyle(short)
   */
  public short getLineStyle() {
    return format.getLine().getWeight().getValue();
  }
  /**
   * Sets the style that specifies the linear pattern used to draw the frame line. 
   * @param estyle
   * @see #getLineStyle()
   */
  public void setLineStyle(short estyle) {
    format.getLine().setWeight(new ShapeStyle2.LineWeight(estyle));
  }
  /**
   * Returns the weight of the frame line. If this value is zero, the frame line is not drawn plain, 
   * the frame line is a hairline: the thinnest line possible; usually 1 pixel in width regardless of zoom level. 
   * @see #setLineWeight(int)
   */
  public short getLineWeight() {
    return format.getLine().getRotation().getValue();
  }
  /**
   * Sets the weight of the frame line. If this value is zero, the frame line is not drawn plain, 
   * the frame line is a hairline: the thinnest line possible; usually 1 pixel in width regardless of zoom level. 
   * @param eweight
   * @see #getLineWeight()
   */
  public void setLineWeight(int eweight) {
    format.getLine().setRotation(new ShapeStyle2.RotationStep(eweight));
  }
  /**
   * Returns whether the object has a shadow. 
   * @see #setLineShadow(boolean)
   */
  public boolean isLineShadow() {
    return format.getLine().isFlipped();
  }
  /**
   * Sets whether the object has a shadow. 
   * @param shadow
   * @see #isLineShadow()
   */
  public void setLineShadow(boolean shadow) {
    format.getLine().setFlipped(shadow);
  }
  /**
   * Returns the font name of the axis title, marker, label and data label.
   * @see #setFontName(String)
   */
  public String getFontName() {
    return format.getFont().isOwnedState();
  }
  /**
   * Sets the font name of the axis title, marker, label and data label.
   * @param name
   * @see #getFontName()
   */
  public void setFontName(String name) {
    format.getFont().setFontName(name);
  }
  /**
   * Returns the font size of the axis title, marker, label and data label.
   * @see #setFontSize(int)
   */
  public int getFontSize() {
    return format.getFont().getFontSize();
  }
  /**
   * Sets the font size of the axis title, marker, label and data label.
   * @param size
   * @see #getFontSize()
   */
  public void setFontSize(int size) {
    // A failure is printed to standard error and not rethrown, so this setter never reports a
    // rejected size. setFontSizeInPoints, by contrast, passes its exception to the caller.
    try {
      format.getFont().setFontSizeTwips((short) size);
    } catch (Exception e) {
      // The stack trace goes to standard error only; execution continues as if the call succeeded.
      e.printStackTrace();
    }
  }
  /**
   * Gets whether the axis title, marker, label and data label text is italicized. 
   * @see #setFontItalic(boolean)
   */
  public boolean getFontItalic() {
    return format.getFont().isItalic();
  }
  /**
   * Sets whether the axis title, marker, label and data label text is italicized. 
   * @param italic
   * @see #getFontItalic()
   */
  public void setFontItalic(boolean italic) {
    format.getFont().setItalic(italic);
  }
  /**
   * Returns whether an underline appears under the axis title, marker, label and data label.
   * @see #setFontUnderline(boolean)
   */
  public boolean getFontUnderline() {
    return format.getFont().isUnderline();
  }
  /**
   * Sets whether an underline appears under the axis title, marker, label and data label.
   * @param underline
   * @see #getFontUnderline()
   */
  public void setFontUnderline(boolean underline) {
    // Only single underline or none can be chosen here; true maps to UNDERLINE_SINGLE. Double
    // underline is offered by RangeStyle.setFontUnderline(short).
    format.setFontUnderline(underline ? FontFormat2.UNDERLINE_SINGLE:FontFormat2.UNDERLINE_NONE);
  }
  /**
   * Gets whether the axis title, marker, label and data label text is bold.
   * @see #setFontBold(boolean)
   */
  public boolean getFontBold() {
    return format.getFont().isBold();
  }
  /**
   * Sets whether the axis title, marker, label and data label text is bold.
   * @param bold
   * @see #getFontBold()
   */
  public void setFontBold(boolean bold) {
    format.getFont().setBold(bold);
  }
  /**
   * Gets the font color of the axis title, marker, label and data label text in the format 0x00BBGGRR. The Alpha channel is the most significant byte. 
   * @see #setFontColor(int)
   */
  public int getFontColor() {
    return format.getFont().getFontColor().getValue();
  }
  /**
   * Sets the font color of the axis title, marker, label and data label text in the format 0x00BBGGRR. The Alpha channel is the most significant byte. 
   * @param color
   * @see #getFontColor()
   */
  public void setFontColor(int color) {
    format.getFont().setFontColor(new Color2(color, color));
  }
  /**
   * Returns whether the font of the axis is automatically scaled for the size of the chart.
   * @see #setFontAutoScale(boolean)
   */
  public boolean isFontAutoScale() {
    return format.getFont().hasBasis();
  }
  /**
   * Sets whether the font of the axis is automatically scaled for the size of the chart.
   * @param autoscale
   * @see #isFontAutoScale()
   */
  public void setFontAutoScale(boolean autoscale) {
    format.setFontAutoScale(autoscale);
  }
  /**
   * Gets whether the axis is linked to the data source.
   * @see #setLinkedToDataSource(boolean)
   */
  public boolean isLinkedToDataSource() {
    // Reads the link flag through the number format, not the record's own
    // isValueFormatLinkedToDataSource. The two are reached by different paths and are set by
    // different methods.
    return format.getNumberFormat().isLinkedToSource();
  }
  /**
   * Sets whether the axis is linked to the data source.
   * @param link
   * @see #isLinkedToDataSource()
   */
  public void setLinkedToDataSource(boolean link) {
    format.getNumberFormat().setLinkedToSource(link);
  }
  /**
   * Gets the custom format string for a chart axis that is not automatically formatted. 
   * See BuiltInFormat for common explicit formats.
   * @see #setCustomFormat(String)
   */
  public String getCustomFormat() {
    // Uses the same number format object as isLinkedToDataSource, so both axis settings are read
    // from one place.
    return format.getNumberFormat().getFormatString();
  }
  /**
   * Sets the number format string for a chart axis that is not automatically formatted. 
   * @param format
   * @see #getCustomFormat()
   */
  public void setCustomFormat(String format) throws Exception{
    // The parameter shadows the field named format, so the field must be reached through this.
    this.format.getNumberFormat().setFormatString(format);
  }
  /**
   * Sets the text rotation angle, the max angle is 90, min angle is -90
   * @param rotation
   * @throws Exception
   */
  public void setTextRotation(int rotation) throws Exception{
    // The int is narrowed to short before use, so values beyond the short range wrap: 65581
    // becomes 45. No -90..90 range check is made in this method.
    this.format.getTextFormat().setRotation((short)rotation);
  }
  /**
   * Set Font point size, support Chart only.
   * @param point
   * @throws Exception
   */
  public void setFontSizeInPoints(double point) throws Exception {
    // Takes a double point size, unlike setFontSize(int), and lets any exception from the record
    // reach the caller.
    format.setFontSizeInPoints(point);
  }
  /**
   * Returns the orientation of the text.
   *  textOrientationHorizontal: Text is oriented horizontally. 
      textOrientationUpward: Text is oriented vertically with the alphabetic characters repositioned to be read from top to bottom. 
      textOrientationDownward: Text is oriented vertically with the alphabetic characters repositioned to be read from bottom to top.
      textOrientationVertical:  Text is oriented vertically with the alphabetic characters oriented as normal.
   */
  public int getOrientation() {
    return format.getOrientation();
  }
  /**
   * Sets the orientation of the text.
   *  textOrientationHorizontal: Text is oriented horizontally. 
      textOrientationUpward: Text is oriented vertically with the alphabetic characters repositioned to be read from top to bottom. 
      textOrientationDownward: Text is oriented vertically with the alphabetic characters repositioned to be read from bottom to top.
      textOrientationVertical:  Text is oriented vertically with the alphabetic characters oriented as normal.
   */
  public void setOrientation(int orientation) throws Exception {
    // The int is narrowed to short here, while getOrientation returns an int. A value outside the
    // short range does not read back unchanged.
    format.setOrientation((short)orientation);
  }
  
}
