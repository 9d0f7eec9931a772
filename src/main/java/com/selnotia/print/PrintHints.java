/*
 * Base of the settings host that is bound to a paint engine. Copying is routed through final
 * overrides of newInstance and copy into the two abstract hooks, so subclasses take part in copies
 * only through createInstance and copyState.
 */
package com.selnotia.print;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.view.PaintEngine;

/**
 * The host of an engine's settings and views, which the painter is bound to with the engine.
 * Subclasses copy themselves through {@link #createInstance} and {@link #copyState}.
 */
public abstract class PrintHints extends MutableConst
{
	/**
	 * Transient, so the engine is not part of any serialized state of the host.
	 */
	protected final transient PaintEngine engine;

	protected PrintHints(PaintEngine engine)
	{
		this.engine = engine;
	}

	public PaintEngine getEngine()
	{
		return engine;
	}

	/**
	 * Final so that a subclass cannot bypass createInstance when a copy is made.
	 */
	@Override
	public final Mutable newInstance(CopyContext ctx)
	{
		return createInstance(ctx);
	}

	@Override
	public final void copy(Const that, CopyContext ctx)
	{
		copyState(that, ctx);
	}

	protected abstract Mutable createInstance(CopyContext copyinfo);

	protected abstract void copyState(Const srcObject, CopyContext copyinfo);
}
