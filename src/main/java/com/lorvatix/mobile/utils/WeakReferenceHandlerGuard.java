/*
 * Handler base that reaches its target only through a WeakReference, so the handler alone does not
 * keep the target alive. Each message goes to handleMessageWithReference with the target, or is
 * dropped once the target has been collected.
 */
package com.lorvatix.mobile.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandlerGuard<T> extends Handler {
	private final WeakReference<T> weakReference;
	
	public WeakReferenceHandlerGuard(T reference){
		// Handler() binds to the calling thread's Looper.
		super();
		
		weakReference = new WeakReference<T>(reference);
	}
	
	public WeakReferenceHandlerGuard(T reference, Looper looper){
		super(looper);
		
		weakReference = new WeakReference<T>(reference);
	}
	
	public T getReference(){
		return weakReference == null ? null : weakReference.get();
	}
	
	@Override
	public void handleMessage(Message msg) {
		T reference = getReference();
		if(reference == null){
			return;
		}
		handleMessageWithReference(msg, reference);
	}
	
	
	protected abstract void handleMessageWithReference(Message msg, T reference);
}
