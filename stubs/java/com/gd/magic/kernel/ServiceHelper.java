// Stand-in for the host framework's (com.gd.magic.kernel) class, written from the project's callers.
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.lang.reflect.Method;

/** Finds a registered service's method by its action name, e.g. "posWorkKeyService_getWorkKey". */
public class ServiceHelper {

	public MethodDef getMethodDef(String action) {
		int ind = action.indexOf('_');
		if (ind <= 0) {
			throw new MagicException("bad action name : " + action);
		}
		Class<?> service = MagicFactory.getServiceClass(action.substring(0, ind));
		String name = action.substring(ind + 1);
		for (Method method : service.getMethods()) {
			if (method.getName().equals(name)) {
				return new MethodDef(action, service, method);
			}
		}
		for (Class<?> cls = service; cls != null; cls = cls.getSuperclass()) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return new MethodDef(action, service, method);
				}
			}
		}
		throw new MagicException("no method for action : " + action);
	}
}
