/*
 * Defines a book's change listener, the event it receives, and the listener list that delivers
 * events. A book fires an Event through Listeners.fire, which calls onEvent on each registered
 * Notifier in turn with the same event and parameter.
 */
package com.selnotia.util;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * A listener told of the changes of a book: its cells, sheets or views changed and what shows
 * them must be laid out or painted again.
 */
public interface Notifier extends EventListener
{
	/** Takes an event of the source, with the value the source hands on with it (or null). */
	void onEvent(Event ev, Object param);

	/** A change of a book, sent by the book to its change listeners. */
	final class Event extends EventObject
	{
		/** The cells of a sheet changed. */
		public static final int CHANGED = 0;
		/** Sheets or names changed, or the views were reset: everything shown is laid out again. */
		public static final int RESET = 1;

		/**
		 * The kind is not checked against CHANGED and RESET; any int passed to the constructor is
		 * kept.
		 */
		private final int kind;

		public Event(Object source, int kind)
		{
			super(source);
			this.kind = kind;
		}

		/** {@link #CHANGED} or {@link #RESET}. */
		public int getKind()
		{
			return kind;
		}
	}

	/** The change listeners of a book, told of an event in the order they were added. */
	final class Listeners extends ListenerList
	{
		/**
		 * Registration is handed to ListenerList's addListener, and removal to its removeListener.
		 */
		public void addChangeListener(Notifier l)
		{
			addListener(l);
		}

		public void removeChangeListener(Notifier l)
		{
			removeListener(l);
		}

		/** Tells every listener of <code>ev</code>; listeners added or removed meanwhile do not change who it reaches. */
		public void fire(Event ev, Object param)
		{
			// Iterating a snapshot lets a listener remove itself inside onEvent; an exception from
			// onEvent leaves fire, so the remaining listeners are not called.
			for (Iterator it = snapshotIterator(); it.hasNext();)
				((Notifier) it.next()).onEvent(ev, param);
		}

		public int size()
		{
			return getListenerCount();
		}
	}
}
