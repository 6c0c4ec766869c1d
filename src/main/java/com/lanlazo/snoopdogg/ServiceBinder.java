package com.lanlazo.snoopdogg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service returns from onBind; its clients reach the service through reference.get().
 * The reference is weak, so a client holding on to the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
