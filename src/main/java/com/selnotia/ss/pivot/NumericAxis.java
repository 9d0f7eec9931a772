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
	private final Value.ValueList majorTicks = new Value.ValueList();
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
	private final Value.ValueList minorTicks = new Value.ValueList();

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
	public NumericAxis(PivotField2 container, PivotField2 sheet, int majorCount, int minorCount) {
		super(container, sheet);
		majorTicks.setCapacity(majorCount);
		minorTicks.reset();
		minorTicks.setCapacity(minorCount);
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
	public void addMajorTick(Value item) {
		majorTicks.add((Object) item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void insertMajorTickAt(Value item, int pos) {
		majorTicks.insertAt(item, pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setMajorTick(Value item, int pos) {
		majorTicks.set(pos, item);
	}

	/**
	 * Inserts a tick into the minor tick list.
	 * 
	 * @param index
	 *            the index
	 * @param tick
	 *            the tick
	 */
	protected void insertMajorTick(int index, Value tick) {
		minorTicks.insertAt(tick, index);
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
		majorTicks.setCapacity(count);
	}

	/**
	 * Sets the minor count.
	 * 
	 * @param count
	 *            the count
	 */
	protected void setMinorCount(int count) {
		minorTicks.resetWithCapacity(count);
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
		majorTicks.compact();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value getTick(int pos) {
		// getTick, getAlternateTick and getTickCount all pick the source from isPrimary, so
		// positions must stay below the count of that same source.
		if (isPrimary()) {
			return getPrimary().getItemAt(pos);
		}
		return getSecondary().getItemAt(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value getAlternateTick(int pos) {
		if (isPrimary()) {
			return getPrimary().getCachedItem(pos);
		}
		return getSecondary().getCachedItem(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int tickCount() {
		return isPrimary() ? getPrimary().getItemCount() : getSecondary().getItemCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Value getMajorTick(int pos) {
		return majorTicks.itemAt(pos);
	}

	/**
	 * Find major tick.
	 * 
	 * @param tick
	 *            the tick
	 * @return the cell value
	 */
	protected Value findMajorTick(Value tick) {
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
	protected Value getMinorTick(int pos) {
		return minorTicks.itemAt(pos);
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

	/** whether the start is computed from the values: the first flag of the range record */
	public boolean hasFlag0001() {
		return isAutoMajor();
	}

	/** whether the end is computed from the values: the second flag of the range record */
	public boolean hasFlag0002() {
		return isAutoMinor();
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
