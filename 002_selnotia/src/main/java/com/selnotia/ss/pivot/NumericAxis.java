package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;

/**
 * Holds the major and minor tick lists and their auto flags; getTick reads ticks from the primary
 * or secondary source rather than from these lists.
 */
public abstract class NumericAxis extends CellRecord {
	/**
	 * List of major tick items.
	 */
	private final CellValue.ValueList majorTicks = new CellValue.ValueList();
	/**
	 * Are majors automatically computed?.
	 */
	private boolean autoMajor;
	/**
	 * Are minors automatically computed?.
	 */
	private boolean autoMinor;

	/**
	 * Stays 0 until setScaleValue is called; copyFromBase copies it with the flags.
	 */
	private double scale;
	/**
	 * List of minor tick items.
	 */
	private final CellValue.ValueList minorTicks = new CellValue.ValueList();

	/**
	 * Instantiates a new numeric axis.
	 * 
	 * @param container
	 *            the container
	 * @param sheet
	 *            the sheet
	 * @param majorCount
	 *            the major count
	 * @param minorCount
	 *            the minor count
	 */
	public NumericAxis(PivotFieldList container, PivotFieldList sheet, int majorCount, int minorCount) {
		super(container, sheet);
		majorTicks.setCount(majorCount);
		minorTicks.init();
		minorTicks.setCount(minorCount);
		// Both major and minor ticks start as automatically computed.
		this.autoMajor = true;
		this.autoMinor = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFromBase(Const src, CopyContext ctx) {
		NumericAxis a = (NumericAxis) src;
		this.autoMajor = a.autoMajor;
		this.autoMinor = a.autoMinor;
		this.scale = a.scale;
		majorTicks.copy(a.majorTicks, ctx);
		// The flags, scale and major ticks are copied before the base state, and the minor tick
		// items after it.
		super.copyFromBase(src, ctx);
		minorTicks.copyItems(a.minorTicks, ctx);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addMajorTick(CellValue item) {
		majorTicks.add((Object) item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void insertMajorTickAt(CellValue item, int pos) {
		majorTicks.insert(pos, item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setMajorTick(CellValue item, int pos) {
		majorTicks.set(item, pos);
	}

	/**
	 * Inserts a tick into the minor tick list.
	 * 
	 * @param index
	 *            the index
	 * @param tick
	 *            the tick
	 */
	protected void insertMajorTick(int index, CellValue tick) {
		minorTicks.insert(index, tick);
	}

	/**
	 * Clear major ticks.
	 */
	protected void clearMajorTicks() {
		majorTicks.clear();
	}

	/**
	 * Sets the major count.
	 * 
	 * @param count
	 *            the count
	 */
	protected void setMajorCount(int count) {
		majorTicks.setCount(count);
	}

	/**
	 * Sets the minor count.
	 * 
	 * @param count
	 *            the count
	 */
	protected void setMinorCount(int count) {
		minorTicks.resize(count, false);
	}

	/**
	 * Reset major ticks.
	 */
	@Override
	protected void resetMajorTicks() {
		majorTicks.reset();
	}

	/**
	 * Truncate major ticks.
	 */
	protected void truncateMajorTicks() {
		majorTicks.truncate(0);
	}

	/**
	 * Rebuild major ticks.
	 */
	protected void rebuildMajorTicks() {
		majorTicks.rebuild();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CellValue getTick(int pos) {
		// getTick, getAlternateTick and getTickCount all pick the source from isPrimary, so
		// positions must stay below the count of that same source.
		if (isPrimary()) {
			return getPrimary().getValue(pos);
		}
		return getSecondary().getValue(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CellValue getAlternateTick(int pos) {
		if (isPrimary()) {
			return getPrimary().getAlternateValue(pos);
		}
		return getSecondary().getAlternateValue(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getTickCount() {
		return isPrimary() ? getPrimary().getValueCount() : getSecondary().getValueCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CellValue getMajorTick(int pos) {
		return majorTicks.get(pos);
	}

	/**
	 * Find major tick.
	 * 
	 * @param tick
	 *            the tick
	 * @return the cell value
	 */
	protected CellValue findMajorTick(CellValue tick) {
		int i = majorTicks.indexOf((Const) tick);
		if (i >= 0) {
			// Returns the stored tick at the found position, not the argument; returns null when
			// the tick is absent.
			return getMajorTick(i);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CellValue getMinorTick(int pos) {
		return minorTicks.get(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getMajorTickCount() {
		return majorTicks.count();
	}

	/**
	 * Returns the maximum.
	 * 
	 * @return the maximum
	 */
	protected abstract double getMaximum();

	/**
	 * Returns the minimum.
	 * 
	 * @return the minimum
	 */
	protected abstract double getMinimum();

	/**
	 * Sets the minimum.
	 * 
	 * @param value
	 *            the new minimum
	 */
	protected abstract void setMinimum(double value);

	/**
	 * Sets the maximum.
	 * 
	 * @param value
	 *            the new maximum
	 */
	protected abstract void setMaximum(double value);

	/**
	 * Returns whether majors are automatically computed.
	 * 
	 * @return true if majors are automatically computed; otherwise false
	 */
	public boolean isAutoMajor() {
		return autoMajor;
	}

	/**
	 * Sets whether majors are automatically computed.
	 * 
	 * @param autoMajor
	 *            <code>true</code> to compute majors automatically;
	 *            otherwise <code>false</code>
	 */
	public void setAutoMajor(boolean autoMajor) {
		this.autoMajor = autoMajor;
	}

	/**
	 * Returns whether minors are automatically computed.
	 * 
	 * @return true if minors are automatically computed; otherwise false
	 */
	public boolean isAutoMinor() {
		return autoMinor;
	}

	/**
	 * Sets whether minors are automatically computed.
	 * 
	 * @param autoMinor
	 *            true to compute minors automatically; otherwise false
	 */
	public void setAutoMinor(boolean autoMinor) {
		this.autoMinor = autoMinor;
	}

	/**
	 * Returns the scale.
	 * 
	 * @return the scale
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * Sets the scale value.
	 * 
	 * @param scale
	 *            the new scale value
	 */
	public void setScaleValue(double scale) {
		this.scale = scale;
	}
}
