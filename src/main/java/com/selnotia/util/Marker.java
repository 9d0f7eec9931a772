/*
 * Gives each new marker a unique id from a class-wide counter; with no equals override, markers
 * compare by identity.
 */
package com.selnotia.util;

/**
 * An identity token: markers are compared by reference and tell apart kinds of objects kept
 * together, each carrying a sequence number in the order the markers were made.
 */
public class Marker
{
	private static int counter;

	private final int id;

	public Marker()
	{
		synchronized (Marker.class) {
			// The class lock keeps ids unique when markers are made on several threads; the first
			// marker gets 1.
			id = ++counter;
		}
	}

	public final int getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "#" + id;
	}
}
