// Stand-in for the host framework's (com.gd.magic.kernel) class, written from the project's callers.
package com.gd.magic.kernel;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/** Stands between a service's callers and its target; the factory's proxies call intercept. */
public abstract class ServiceInterceptor implements MethodInterceptor {

	protected Object target;

	public void setTarget(Object target) {
		this.target = target;
	}

	public abstract Object intercept(Method method, Object[] args, MethodProxy proxy) throws Throwable;

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		return intercept(method, args, proxy);
	}
}
