/*
 * Counts request codes up from 1000 in an AtomicInteger, so concurrent callers each get a distinct
 * value.
 */
package com.mivorio.musik.instrumental;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app share one.
 */
public final class PendingIntentIds
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	private PendingIntentIds()
	{
	}

	public static int nextId()
	{
		return next.getAndIncrement();
	}
}
