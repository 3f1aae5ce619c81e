/*
 * A Runnable with a public param slot. Callers store a value there, such as the finished
 * HTTPCommand or the clicked view, and then call run.
 */
package com.brirolio.misclib;

public abstract class ParamRunnable implements Runnable {
	public Object param;

	public ParamRunnable(Object param) {
		this.param = param;
	}
}
