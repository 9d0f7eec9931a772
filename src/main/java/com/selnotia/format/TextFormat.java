package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.Tags;

public class TextFormat extends BaseFormat implements TextFormatting {
	protected boolean wrapText;
	protected HorizontalAlign horizontalAlignment;
	protected Orientation orientation;
	protected VerticalAlign verticalAlignment;
	protected LineStyle lineStyle;
	protected short rotation;

	protected TextFormat(TextFormat source, CopyContext copyinfo) {
		super(source, copyinfo);
	}
	public TextFormat(FormatSource formatSource) {
		super(formatSource);
		initDefaults();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		// Wrap text and rotation are not set here and keep the field defaults, false and 0.
		horizontalAlignment = ALIGN_LEFT;
		lineStyle = LINE_STYLE_NONE;
		orientation = ORIENTATION_HORIZONTAL;
		verticalAlignment = VALIGN_TOP;
	}

	/**
	 * Return the horizontal alignment.
	 * 
	 * @return horizontal alignment.
	 */
	public HorizontalAlign getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Return the orientation of the text.
	 * 
	 * @return text orientation.
	 */
	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * Return the vertical alignment.
	 * 
	 * @return vertical alignment.
	 */
	public VerticalAlign getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Return the rotation of the text.
	 * 
	 * @return rotation of the text (-90..91).
	 */
	public short getRotation() {
		return rotation;
	}

	/**
	 * Return the text line style.
	 * 
	 * @return line style of the text.
	 */
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	/**
	 * Return wrap alignment of the text.
	 * 
	 * @return true to wrap the text.
	 */
	public boolean getWrapText() {
		return wrapText;
	}

	/**
	 * Sets horizontal alignment of the cell.
	 * 
	 * @param horizontalAlign
	 *            horizontal alignment.
	 */
	public void setHorizontalAlignment(HorizontalAlign horizontalAlign) {
		horizontalAlignment = horizontalAlign;
		setSpecified(ATTR_HORIZONTAL_ALIGNMENT, true);
	}

	/**
	 * Sets orientation of the text.
	 * 
	 * @param orientation
	 *            text orientation.
	 */
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		setSpecified(ATTR_ORIENTATION, true);
	}

	/**
	 * Sets vertical alignment of the cell.
	 * 
	 * @param verticalAlignment
	 *            vertical alignment.
	 */
	public void setVerticalAlignment(VerticalAlign verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		setSpecified(ATTR_VERTICAL_ALIGNMENT, true);
	}

	/**
	 * Sets rotation of the text.
	 * 
	 * @param rotation
	 *            text rotation (-90..91).
	 * @exception InvalidArgumentException
	 *            if the rotation is out of range.
	 */
	public void setRotation(short rotation) throws InvalidArgumentException {
		if (!isValidRotation(rotation)) {
			throw new InvalidArgumentException("InvalidArgument");
		}

		// Setting a rotation always switches the orientation to special; setting a fixed
		// orientation later leaves the stored rotation in place.
		this.rotation = rotation;
		orientation = ORIENTATION_SPECIAL; // change to special
		setSpecified(ATTR_ORIENTATION, true);
	}

	/**
	 * Sets line style of the text.
	 * 
	 * @param lineStyle
	 *            line style (value: 0..3).
	 */
	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
		setSpecified(ATTR_LINE_STYLE, true);
	}

	/**
	 * Sets wrap text of the cell.
	 * 
	 * @param wrapText
	 *            the wrap text flag.
	 */
	public void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
		setSpecified(ATTR_WRAP_TEXT, true);
	}

	/*
	 * Merge all text properties in one call; a property that was already
	 * touched stays specified only if the new value is the same.
	 */
	public void applyAll(HorizontalAlign horizontalAlign, LineStyle lineStyle,
			short rotation, boolean wrap, VerticalAlign vertical) throws InvalidArgumentException {
		// An invalid value ends the merge with an InvalidArgumentException, for example a rotation of 200 maps
		// to the special orientation and setRotation rejects it; wrap text and vertical alignment
		// are then left as they were.
			// An attribute already touched keeps its specified flag only while every merged value
			// equals the stored one; once a value differs it stays unspecified, so later matching
			// values do not turn it back on.
			if (isTouched(ATTR_HORIZONTAL_ALIGNMENT)){
				setSpecified(ATTR_HORIZONTAL_ALIGNMENT, isSpecified(ATTR_HORIZONTAL_ALIGNMENT) && horizontalAlignment==horizontalAlign);
			}else{
				setHorizontalAlignment(horizontalAlign);
			}
			if (isTouched(ATTR_LINE_STYLE)){
				setSpecified(ATTR_LINE_STYLE, isSpecified(ATTR_LINE_STYLE) && this.lineStyle==lineStyle);
			}else{
				setLineStyle(lineStyle);
			}
			// Codes 0, 90, -90 and 91 map to fixed orientations; any other value is taken as a
			// rotation, so 45 gives the special orientation with rotation 45.
			Orientation o = orientationFromCode(rotation);
			if (isTouched(ATTR_ORIENTATION)){
				boolean same = this.orientation==o;
				// For the special orientation the rotation must match as well, so 30 and 45 count
				// as different values.
				if(same && o==ORIENTATION_SPECIAL){
					same = this.rotation==rotation;
				}
				setSpecified(ATTR_ORIENTATION, isSpecified(ATTR_ORIENTATION) && same);
			}else{
				setOrientationWithRotation(o,rotation);
			}
			if (isTouched(ATTR_WRAP_TEXT)){

				setSpecified(ATTR_WRAP_TEXT, isSpecified(ATTR_WRAP_TEXT) && this.wrapText==wrap);
			}else{
				setWrapText(wrap);
			}
			if (isTouched(ATTR_VERTICAL_ALIGNMENT)){
				setSpecified(ATTR_VERTICAL_ALIGNMENT, isSpecified(ATTR_VERTICAL_ALIGNMENT) && verticalAlignment==vertical);
			}else{
				setVerticalAlignment(vertical);
			}
		
	}
	
	/*
	 * Merge all text properties in one call
	 */
	public void applyFromCodes(short horizontal, short lineStyle,
			short orientation, boolean wrapText, short vertical) throws InvalidArgumentException {		
		applyAll(horizontalAlignmentFromCode(horizontal),
				lineStyleFromCode(lineStyle),
				orientation,
				wrapText,
				verticalAlignmentFromCode(vertical));
	}
	
	/*
	 * Set all text properties in one call
	 */
	public void assignAll(HorizontalAlign horizontalAlign, LineStyle lineStyle,
			short rotation, boolean wrap, VerticalAlign vertical) throws InvalidArgumentException {
		setHorizontalAlignment(horizontalAlign);
		setLineStyle(lineStyle);
		// Rotation codes go through the orientation mapping, so 0 yields the horizontal
		// orientation rather than a rotation of 0.
		setOrientationAndRotation(rotation);
		setWrapText(wrap);
		setVerticalAlignment(vertical);		
	}
	
	/*
	 * Set all text properties in one call
	 */
	public void assignFromCodes(short horizontal, short lineStyle,
			short orientation, boolean wrapText, short vertical) throws InvalidArgumentException {		
		assignAll(horizontalAlignmentFromCode(horizontal),
				lineStyleFromCode(lineStyle),
				orientation,
				wrapText,
				verticalAlignmentFromCode(vertical));
	}

	/**
	 * Set horizontal alignment of the text.
	 * 
	 * @param horizontal
	 *            horizontal alignment (value: 1, 2, 3 or 5).
	 * @exception InvalidArgumentException
	 */
	public void setHorizontalAlignmentFromCode(short horizontal)
			throws InvalidArgumentException {
		setHorizontalAlignment(horizontalAlignmentFromCode(horizontal));
	}

	/**
	 * Set orientation of the text.
	 * 
	 * @param wOrientation
	 *            text orientation code (0, 90, -90, 91) or rotation
	 *            (-90..91).
	 * @exception InvalidArgumentException
	 */
	public void setOrientationFromCode(short wOrientation)
			throws InvalidArgumentException {
		setOrientationAndRotation(wOrientation);
	}

	/**
	 * Set orientation of the text.
	 * 
	 * @param orientation
	 *            text orientation; the special orientation uses the rotation.
	 * @param rotation
	 *            text rotation (-90..91).
	 * @exception InvalidArgumentException
	 */
	public void setOrientationWithRotation(Orientation orientation,
			short rotation) throws InvalidArgumentException {
		if (orientation == ORIENTATION_SPECIAL) {
			setRotation(rotation);
		} else {
			setOrientation(orientation);
		}
	}

	/**
	 * Set orientation of the text.
	 * 
	 * @param wOrientation
	 *            text orientation code (0, 90, -90, 91) or rotation
	 *            (-90..91).
	 * @exception InvalidArgumentException
	 */
	public void setOrientationAndRotation(short wOrientation)
			throws InvalidArgumentException {
		setOrientationWithRotation(orientationFromCode(wOrientation),wOrientation);
	}

	/**
	 * Set line style of the text.
	 * 
	 * @param lineStyle
	 *            line style of the text (value: 0..3).
	 * @exception InvalidArgumentException
	 */
	public void setLineStyleFromCode(short lineStyle)
			throws InvalidArgumentException {
		setLineStyle(lineStyleFromCode(lineStyle));
	}
	
	@Override
	public void checkType(Tags.Tag tag) throws InvalidArgumentException {
		// Only format type tags are accepted; any other tag is rejected.
		if(!(tag instanceof FormatTypeTag)){
			throw new InvalidArgumentException("InvalidArgument");
		}
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	public HorizontalAlign horizontalAlignmentFromCode(short code) throws InvalidArgumentException{
		switch (code) {
		case 1:
			return ALIGN_LEFT;
		case 2:
			return ALIGN_CENTER;
		case 3:
			return ALIGN_RIGHT;
		case 5:
			return ALIGN_JUSTIFY;
		default:
			// Code 4 and any other unlisted value are rejected.
			throw new InvalidArgumentException("InvalidArgument");
		}
	}
	
	public Orientation orientationFromCode(short orientation) {
		switch (orientation) {
		case 0:
			return ORIENTATION_HORIZONTAL;
		case 90:
			return ORIENTATION_ROTATE_UP ;
		case -90:
			return ORIENTATION_ROTATE_DOWN;
		case 91:
			return ORIENTATION_VERTICAL;
		default:
			// Values outside -90..91 also land here and are only rejected once setRotation checks
			// them.
			return ORIENTATION_SPECIAL;
		}
	}

	public VerticalAlign verticalAlignmentFromCode(short code) throws InvalidArgumentException{
		switch (code) {
		case 0:
			return VALIGN_TOP;
		case 1:
			return  VALIGN_CENTER;
		case 2:
			return VALIGN_BOTTOM;
		default:
			throw new InvalidArgumentException("InvalidArgument");
		}
	}
	
	public LineStyle lineStyleFromCode(short code) throws InvalidArgumentException{
		switch (code) {
		case 0:
			return  LINE_STYLE_NONE;
		case 1:
			return  LINE_STYLE_SINGLE;
		case 2:
			return  LINE_STYLE_DOUBLE;
		case 3:
			return  LINE_STYLE_TRIPLE;
		default:
			throw new InvalidArgumentException("InvalidArgument");
		}
		}
	
	protected boolean isValidRotation(short rotation) {
		// Inclusive on both ends, so -90 and 91 pass and 92 fails.
		return rotation >=-90 && rotation <= 91;
	}
	
	@Override
	public Mutable newInstance(CopyContext copyinfo) {
		return new TextFormat(this,copyinfo);
	}
	
	@Override
	public void copy(Const source, CopyContext copyinfo) {
		// The source must be a TextFormat, otherwise the cast throws; these fields are copied
		// before the base copy runs.
		TextFormat sourceTextFormat = (TextFormat) source;
		horizontalAlignment = sourceTextFormat.horizontalAlignment;
		lineStyle = sourceTextFormat.lineStyle;
		orientation = sourceTextFormat.orientation;
		wrapText = sourceTextFormat.wrapText;
		verticalAlignment = sourceTextFormat.verticalAlignment;
		rotation = sourceTextFormat.rotation;
		// super
		super.copy(source, copyinfo);
	}
	
	@Override
	public int compare(Const cc, CopyContext copyinfo) {
		// The base comparison decides first; this method returns only 0 or 1, so it reports
		// equality rather than an order.
		int compare = super.compare(cc, copyinfo);
		if (compare != 0) {
			return compare;
		}
		TextFormat other = (TextFormat) cc;
		boolean same =
				horizontalAlignment == other.horizontalAlignment
				&& lineStyle == other.lineStyle
				&& orientation == other.orientation
				&& wrapText == other.wrapText
				&& verticalAlignment == other.verticalAlignment
				&& rotation == other.rotation;
				
		if (same) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public void writeTo(FormatRecord formatRecord) {
		// Nothing is written unless the format is dirty, and then only the attributes marked
		// specified.
		if (isDirty()) {
			if (isSpecified(ATTR_ORIENTATION)) {
				// The special orientation writes its rotation; the fixed orientations write their
				// own code.
				short code = (getOrientation() != ORIENTATION_SPECIAL) ? getOrientation().getCode()
						: getRotation();

				// A code outside -90..91 is not written, and the orientation flag is cleared only
				// when a code is written.
				if (isValidRotation(code)) {
					formatRecord.setOrientationFlag(false);
					formatRecord.setOrientationCode(code);
				}
			}

			if (isSpecified(ATTR_HORIZONTAL_ALIGNMENT)) {
				formatRecord.setHorizontalAlignmentCode(getHorizontalAlignment().getCode());
			}

			if (isSpecified(ATTR_LINE_STYLE)) {
				formatRecord.setLineStyleCode(getLineStyle().getCode());
			}

			if (isSpecified(ATTR_VERTICAL_ALIGNMENT)) {
				formatRecord.setVerticalAlignmentCode(getVerticalAlignment().getCode());
			}

			if (isSpecified(ATTR_WRAP_TEXT)) {
				formatRecord.setWrapText(getWrapText());
			}
		}
	}
	
	public void readFrom(FormatRecord formatRecord) throws InvalidArgumentException {
		// Each field is decoded and set in turn, so an invalid code leaves the fields set before
		// it changed and the later ones untouched.
		setHorizontalAlignment(horizontalAlignmentFromCode((short) formatRecord.getHorizontalAlignmentCode()));
		setLineStyle(lineStyleFromCode((short) formatRecord.getLineStyleCode()));
		short orientation = (short) formatRecord.getOrientationCode();
		setOrientationWithRotation(orientationFromCode(orientation),orientation);
		setVerticalAlignment(verticalAlignmentFromCode((short) formatRecord.getVerticalAlignmentCode()));
		setWrapText(formatRecord.isWrapText());
	}
	
	public void readFromCompact(FormatRecord formatRecord) throws InvalidArgumentException {
		// Same merge rule as applyAll, but here an invalid code throws to the caller and stops the
		// read part way.
		HorizontalAlign h = horizontalAlignmentFromCode((short) formatRecord.getHorizontalAlignmentCode());
		
		if (isTouched(ATTR_HORIZONTAL_ALIGNMENT)){
			setSpecified(ATTR_HORIZONTAL_ALIGNMENT, isSpecified(ATTR_HORIZONTAL_ALIGNMENT) && horizontalAlignment==h);
		}else{
			setHorizontalAlignment(h);
		}
		LineStyle l = lineStyleFromCode((short) formatRecord.getLineStyleCode());
		if (isTouched(ATTR_LINE_STYLE)){
			setSpecified(ATTR_LINE_STYLE, isSpecified(ATTR_LINE_STYLE) && this.lineStyle==l);
		}else{
			setLineStyle(l);
		}
		short orientation = (short) formatRecord.getOrientationCode();
		Orientation o = orientationFromCode(orientation);
		if (isTouched(ATTR_ORIENTATION)){
			boolean same = this.orientation==o;
			if(same && o==ORIENTATION_SPECIAL){
				// The special orientation also compares the stored rotation with the record code.
				same = this.rotation==orientation;
			}

			setSpecified(ATTR_ORIENTATION, isSpecified(ATTR_ORIENTATION) && same);
		}else{
			setOrientationWithRotation(o, orientation);
		}
		VerticalAlign v = verticalAlignmentFromCode((short) formatRecord.getVerticalAlignmentCode());
		if (isTouched(ATTR_VERTICAL_ALIGNMENT)){
			setSpecified(ATTR_VERTICAL_ALIGNMENT, isSpecified(ATTR_VERTICAL_ALIGNMENT) && verticalAlignment==v);
		}else{
			setVerticalAlignment(v);
		}
		boolean w = formatRecord.isWrapText();
		if (isTouched(ATTR_WRAP_TEXT)){
			setSpecified(ATTR_WRAP_TEXT, isSpecified(ATTR_WRAP_TEXT) && wrapText==w);
		}else{
			setWrapText(w);
		}
	}
}
