// Stand-in for the host framework's (com.gd.magic) factory, written from the project's callers:
// settings from <magic.home>/conf/magic.properties, one service instance per class, remote proxies.
package com.gd.magic;

import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MagicFactory {

	private static final File home = new File(System.getProperty("magic.home", "deploy"));

	private static final Properties props = new Properties();

	private static final Map<String, RemoteDef> remoteDefs = new HashMap<String, RemoteDef>();

	private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	private static final Map<Class<?>, Object> proxies = new HashMap<Class<?>, Object>();

	private static final Map<String, Class<?>> serviceNames = new HashMap<String, Class<?>>();

	private static final MagicHelper helper = new MagicHelper();

	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	static {
		try (InputStream in = new FileInputStream(getDeployFile("conf/magic.properties"))) {
			props.load(in);
		} catch (IOException e) {
			throw new MagicException("cannot read " + home + "/conf/magic.properties", e);
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("remote.") && key.indexOf('.', 7) > 0) {
				String name = key.substring(7, key.indexOf('.', 7));
				remoteDefs.put(name, new RemoteDef(name, getProperties("remote." + name + ".")));
			}
		}
		for (String cls : props.getProperty("services", "").split(",")) {
			if (!cls.trim().isEmpty()) {
				register(classFor(cls.trim()));
			}
		}
	}

	private MagicFactory() {
	}

	public static String getProperty(String name) {
		return props.getProperty(name);
	}

	/** The settings under a prefix, with the prefix taken off their names. */
	public static Properties getProperties(String prefix) {
		Properties result = new Properties();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				result.setProperty(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return result;
	}

	public static File getDeployFile(String path) {
		return new File(home, path);
	}

	public static MagicHelper getHelper() {
		return helper;
	}

	public static ExecutorService getGlobalThreadPool() {
		return pool;
	}

	public static Map<String, RemoteDef> getRemoteDefs() {
		return remoteDefs;
	}

	/** The class of the service registered under a name such as "posWorkKeyService". */
	public static synchronized Class<?> getServiceClass(String name) {
		Class<?> type = serviceNames.get(name);
		if (type == null) {
			throw new MagicException("no service named " + name);
		}
		return type;
	}

	/**
	 * The one instance of a service class. An interface or abstract class is made through the class
	 * that "service.<name>" names, else through its static defImpl field.
	 */
	public static synchronized <T> T getService(Class<T> type) {
		Object service = services.get(type);
		if (service == null) {
			Class<?> impl = implementationOf(type);
			service = services.get(impl);
			if (service == null) {
				service = create(impl);
				services.put(impl, service);
				register(impl);
				if (service instanceof ServiceLifecyle) {
					((ServiceLifecyle) service).onCreate();
				}
			}
			services.put(type, service);
			register(type);
		}
		return type.cast(service);
	}

	/** A remote proxy when a remote def serves the interface, otherwise the service itself. */
	public static synchronized <T> T getProxy(Class<T> type) {
		for (final RemoteDef def : remoteDefs.values()) {
			if (type.getName().equals(def.getService())) {
				Object proxy = proxies.get(type);
				if (proxy == null) {
					final ServiceInterceptor interceptor = createInterceptor(def, type);
					proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
							(p, method, args) -> method.getDeclaringClass() == Object.class
									? method.invoke(interceptor, args)
									: interceptor.intercept(method, args == null ? new Object[0] : args, null));
					proxies.put(type, proxy);
				}
				return type.cast(proxy);
			}
		}
		return getService(type);
	}

	private static ServiceInterceptor createInterceptor(RemoteDef def, Class<?> type) {
		Class<?> cls = classFor(def.getInterceptor());
		ServiceInterceptor interceptor;
		if (RemoteInterceptor.class.isAssignableFrom(cls)) {
			interceptor = (ServiceInterceptor) create(cls);
			((RemoteInterceptor) interceptor).setRemoteDef(def);
		} else {
			try {
				interceptor = (ServiceInterceptor) cls.getConstructor(String.class, String.class)
						.newInstance(def.getProperties().getProperty("url"), def.getProperties().getProperty("partner"));
			} catch (InvocationTargetException e) {
				throw new MagicException("cannot create " + cls.getName(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new MagicException("cannot create " + cls.getName(), e);
			}
			interceptor.setTarget(getService(type));
		}
		return interceptor;
	}

	private static Class<?> implementationOf(Class<?> type) {
		if (!type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
			return type;
		}
		String impl = props.getProperty("service." + type.getName());
		if (impl == null) {
			try {
				impl = (String) type.getField("defImpl").get(null);
			} catch (ReflectiveOperationException e) {
				throw new MagicException("no implementation configured for " + type.getName());
			}
		}
		return classFor(impl);
	}

	private static Object create(Class<?> cls) {
		try {
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			throw new MagicException("cannot create " + cls.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MagicException("cannot create " + cls.getName(), e);
		}
	}

	private static void register(Class<?> cls) {
		String name = cls.getSimpleName();
		serviceNames.put(name.substring(0, 1).toLowerCase() + name.substring(1), cls);
	}

	/** The class of a name; a missing class is a MagicException. */
	public static Class<?> classFor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new MagicException("class not found : " + name, e);
		}
	}

}
