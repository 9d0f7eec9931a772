package com.selnotia.spreadsheet;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CopyContext;
import com.selnotia.util.SharedConst;

/**
 * Copies the shared objects a sheet model refers to.
 */
public final class ObjectCopier
{
	private ObjectCopier()
	{
	}

	/**
	 * The counterpart of a shared object in a copy: a sheet maps to the target sheet when the copy
	 * goes from it to another sheet; any other shared object is kept, being shared by the copy.
	 */
	public static SharedConst copy(SharedConst value, CopyContext ctx)
	{
		if (value instanceof WorksheetImpl && ctx instanceof com.selnotia.ss.CopyContext) {
			com.selnotia.ss.CopyContext sheetCtx = (com.selnotia.ss.CopyContext) ctx;
			if (sheetCtx.hasTargetSheet() && sheetCtx.getSourceSheet() == value)
				return (SharedConst) (Object) sheetCtx.getTargetSheet();
		}
		return value;
	}
}
