// Stand-in for the host framework's (com.gd.magic.kernel) class, written from the project's callers.
package com.gd.magic.kernel;

import java.lang.reflect.Method;

/** A service method found by its action name, "service_method". */
public class MethodDef {

	private final String actionName;

	private final Method method;

	private final ServiceDef serviceDef;

	MethodDef(String actionName, Class<?> service, Method method) {
		this.actionName = actionName;
		this.method = method;
		this.serviceDef = new ServiceDef(service);
	}

	public Method getMethod() {
		return method;
	}

	public ServiceDef getServiceDef() {
		return serviceDef;
	}

	public String getActionName() {
		return actionName;
	}

	/** The service a method belongs to. */
	public static class ServiceDef {

		private final Class<?> service;

		ServiceDef(Class<?> service) {
			this.service = service;
		}

		public Class<?> getService() {
			return service;
		}
	}
}
