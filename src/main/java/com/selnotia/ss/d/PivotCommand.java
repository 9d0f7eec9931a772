/*
 * Pairs a rule source with the table areas it covers and a CommandData that starts at its
 * defaults; FieldSet makes one per conditional format with a single area.
 */
package com.selnotia.ss.d;

import com.selnotia.ss.CommandSource;
import com.selnotia.ss.pivot.PivotCacheDefinition;

import java.util.ArrayList;

/**
 * A conditional format of a pivot table as a binary part gives it: the sheet whose rule it
 * applies, the areas of the table it covers, and how it applies (CommandData).
 */
public class PivotCommand {

	private final CommandSource source;
	private final ArrayList<PivotCacheDefinition> areas = new ArrayList<PivotCacheDefinition>();
	private final CommandData data = new CommandData();

	PivotCommand(CommandSource source) {
		this.source = source;
	}

	void addArea(PivotCacheDefinition area) {
		areas.add(area);
	}

	public Object getData() {
		return data;
	}
}
