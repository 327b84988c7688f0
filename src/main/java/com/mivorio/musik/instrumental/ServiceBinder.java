/*
 * Holds the service only weakly, so a binder does not keep it alive; get() may return null.
 */
package com.mivorio.musik.instrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the activities that bind it.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<>(service);
	}
}
