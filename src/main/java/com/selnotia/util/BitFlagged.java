/*
 * Keeps three 64-bit masks per object (dirty, fixed and active), each addressed through a key's
 * mask(), and leaves it to subclasses to decide through checkKey which keys are valid. The checked
 * readers, checkFlag and isFixedFlag, turn a rejected key into false, while the test methods read
 * the raw bits. The writers keep the fixed bits a subset of the dirty bits: setting a fixed bit
 * also sets its dirty bit, and clearing a dirty bit also clears its fixed bit. copy and compare
 * carry and match all three masks together.
 */
package com.selnotia.util;

abstract public class BitFlagged extends MutableConst implements FlagSet
{
  protected final Backend delegate;

  private long dirtyFlags;
  private long activeFlags;
  private long fixedFlags;

  protected BitFlagged(BitFlagged that, CopyContext context)
  {
    super(that, context);
    delegate = (Backend) CopyHelper.resolve(that.delegate, context);
  }

  public BitFlagged(Backend delegate)
  {
    this.delegate = delegate;
  }

  public void reset()
  {
    activeFlags = dirtyFlags = fixedFlags = 0;
  }

  /**
   * Only the dirty mask changes here; passing false also drops the fixed bit, just as setDirtyFlag
   * does.
   */
  public void updateFlag(FlagSet.Key flag, boolean state)
  {
    setDirtyFlag(flag, state);
  }

  public void setAllFlags()
  {
    setDirtyAll(true);
    setAllActive(true);
  }

  public boolean hasActiveFlags()
  {
    return activeFlags != 0;
  }

  public boolean checkFlag(FlagSet.Key flag)
  {
    // A flag rejected by checkKey reads as false instead of throwing.
    try
    {
      checkKey(flag);
      return testActiveFlag(flag);
    }
    catch (InvalidArgumentException iae)
    {
      return false;
    }
  }

  /**
   * Unlike checkFlag, the test methods skip checkKey and read the bit for whatever mask the flag
   * gives.
   */
  public boolean testActiveFlag(FlagSet.Key flag)
  {
    return (activeFlags & flag.mask()) != 0;
  }

  public boolean isFlagEnabled(FlagSet.Key flag)
  {
    // True only when the flag passes checkKey, is active and is fixed.
    return checkFlag(flag) && isFixedFlag(flag);
  }

  public void setActiveFlag(FlagSet.Key flag, boolean state)
  {
    final long mask = flag.mask();

    if (state)
      activeFlags |= mask;
    else
      activeFlags &= ~mask;
  }

  // fixed flags
  public boolean hasFixedFlags()
  {
    return fixedFlags != 0;
  }

  public boolean isFixedFlag(FlagSet.Key flag)
  {
    try
    {
      checkKey(flag);
      return testFixedFlag(flag);
    }
    catch (InvalidArgumentException iae)
    {
      return false;
    }
  }

  public boolean testFixedFlag(FlagSet.Key flag)
  {
    return (fixedFlags & flag.mask()) != 0;
  }

  // dirty flags
  public boolean hasDirtyFlags()
  {
    return dirtyFlags != 0;
  }

  public boolean testDirtyFlag(FlagSet.Key flag)
  {
    return (dirtyFlags & flag.mask()) != 0;
  }

  // active flags
  public void setAllActive(boolean state)
  {
    // Long.MAX_VALUE sets every bit except the sign bit, bit 63.
    activeFlags = (state ? Long.MAX_VALUE : 0);
  }

  // fixed flags
  public void setFixedAll(boolean state)
  {
    // Turning all fixed bits on also turns all dirty bits on, so fixed stays within dirty.
    if (!state)
      fixedFlags = 0;
    else
      dirtyFlags = fixedFlags = Long.MAX_VALUE;
  }

  // dirty flags
  public void setDirtyAll(boolean state)
  {
    // Clearing dirty clears fixed too, for the same reason.
    if (state)
      dirtyFlags = Long.MAX_VALUE;
    else
      dirtyFlags = fixedFlags = 0;
  }

  // flags
  public void setFlagChecked(FlagSet.Key flag, boolean state) throws InvalidArgumentException
  {
    checkKey(flag);
    setFlagSticky(flag, state);
  }

  // flags
  public void setFlagSticky(FlagSet.Key flag, boolean state)
  {
    final long mask = flag.mask();

    // Example: mask 0b100 with both masks at 0 gives dirty 0b100 and fixed 0b100. A later call
    // with false clears only the fixed bit, so the flag stays dirty.
    if (state)
    {
      dirtyFlags |= mask;
      fixedFlags |= mask;
    }
    else
    {
      fixedFlags &= ~mask;
    }
  }

  // flags
  public void setDirtyFlag(FlagSet.Key flag, boolean state)
  {
    final long mask = flag.mask();

    if (state)
    {
      dirtyFlags |= mask;
    }
    else
    {
      dirtyFlags &= ~mask;
      fixedFlags &= ~mask;
    }
  }

  abstract public void checkKey(FlagSet.Key flag) throws InvalidArgumentException;

  public void copy(Const that, CopyContext context)
  {
    BitFlagged f = (BitFlagged) that;
    this.dirtyFlags = f.dirtyFlags;
    this.fixedFlags = f.fixedFlags;
    this.activeFlags = f.activeFlags;
    super.copy(that, context);
  }

  /**
   * Returns 1 for any difference, not a signed ordering, so the result only tells equal from
   * unequal.
   */
  public int compare(Const thatConst, CopyContext context)
  {
    BitFlagged that = (BitFlagged) thatConst;
    return (this.dirtyFlags == that.dirtyFlags
        && this.fixedFlags == that.fixedFlags
        && this.activeFlags == that.activeFlags)
        ? 0 : 1;
  }
}
