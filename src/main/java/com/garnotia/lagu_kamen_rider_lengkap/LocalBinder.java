/*
 * Carries a service reference that a client in the same process gets back through getService after
 * binding.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.os.Binder;

/**
 * Handed out by a service's onBind, so that a client in the same process reaches the service.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
