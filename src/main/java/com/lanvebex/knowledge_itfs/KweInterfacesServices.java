package com.lanvebex.knowledge_itfs;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the knowledge services. The implementations are found by class name, since they
 * depend on this package, and receive the only Token, which proves the call comes from here.
 */
public final class KweInterfacesServices {
	/**
	 * Access token: only KweInterfacesServices can make one.
	 */
	public static final class Token {
		private Token() {
		}
	}

	private static final Token TOKEN = new Token();
	private static final String IMPLS_PACKAGE = "com.lanvebex.knowledge_impls.";

	private KweInterfacesServices() {
	}

	public static IKweDictionary getKweDictionary() {
		return (IKweDictionary)_invoke("KweDictionary", "getKweDictionary");
	}

	public static IKweValueFactory getKweValueFactory() {
		return (IKweValueFactory)_invoke("KweValueFactory", "getValueFactory");
	}

	public static IKweBRServices getBRServices() {
		return (IKweBRServices)_invoke("KweBRServices", "getBRServices");
	}

	public static IKweBRServices getBRServicesWithCache() {
		return (IKweBRServices)_invoke("KweBRServices", "getBRServicesWithCache");
	}

	public static IKweBRServices getBRServicesWithoutCache() {
		return (IKweBRServices)_invoke("KweBRServices", "getBRServicesWithoutCache");
	}

	/**
	 * Returns null when ctx is not a matrix.db.Context.
	 */
	public static IKweBRServices getBRServicesWithCacheForCtx(Object ctx) {
		return (IKweBRServices)_invoke("KweBRServices", "getBRServicesWithCacheForCtx", new Class<?>[] { Object.class }, ctx);
	}

	public static IKweExecutionManager getExecutionManager() {
		return (IKweExecutionManager)_invoke("KweExecutionManager", "getManager");
	}

	public static IKweObjectOperationsServices getObjectOperationsServices() {
		return (IKweObjectOperationsServices)_invoke("KweObjectOperationsServices", "getServices");
	}

	public static IPLMKweFactoryWithBLs getPLMKweFactoryWithBLs(Integer flags) {
		return (IPLMKweFactoryWithBLs)_invoke("PLMKweFactoryWithBLs", "getFactory", new Class<?>[] { Integer.class }, flags);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getPublicTypenamesForExpert(Object ctx) {
		return (List<String>)_invoke("KweDictionary", "getPublicTypenamesForExpert", new Class<?>[] { Object.class }, ctx);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getPublicTypenamesForManageBusinessRules(Object ctx, String mode) {
		return (List<String>)_invoke("KweDictionary", "getPublicTypenamesForManageBusinessRules", new Class<?>[] { Object.class, String.class }, ctx, mode);
	}

	/**
	 * Items of an EKL list value, taken from the value itself or from its instance. A value that
	 * is not a list gives an empty list.
	 */
	public static List<IKweValue> fromListKweValueToList(Object ctx, IKweValue listValue) {
		List<IKweValue> r = new ArrayList<IKweValue>();
		IKweList list = null;
		if (listValue instanceof IKweList) {
			list = (IKweList)listValue;
		} else if (listValue != null) {
			try {
				IKweInstance i = listValue.instanceValue();
				if (i instanceof IKweList) {
					list = (IKweList)i;
				}
			} catch (KweValueException e) {
				list = null;
			}
		}
		if (list != null) {
			int size = list.GetSize();
			for (int i = 1; i <= size; i++) {
				r.add(list.GetItem(i));
			}
		}
		return r;
	}

	private static Object _invoke(String className, String methodName) {
		return _invoke(className, methodName, new Class<?>[0]);
	}

	/**
	 * Calls the public static factory className.methodName(Token, args...). Reflection failures
	 * and checked exceptions are wrapped in a RuntimeException.
	 */
	private static Object _invoke(String className, String methodName, Class<?>[] argTypes, Object... args) {
		Class<?>[] types = new Class<?>[argTypes.length + 1];
		Object[] values = new Object[args.length + 1];
		types[0] = Token.class;
		values[0] = TOKEN;
		System.arraycopy(argTypes, 0, types, 1, argTypes.length);
		System.arraycopy(args, 0, values, 1, args.length);
		try {
			Class<?> cls = KweInterfacesServices.class.getClassLoader().loadClass(IMPLS_PACKAGE + className);
			return cls.getMethod(methodName, types).invoke(null, values);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException)e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error)e.getCause();
			}
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot call " + className + "." + methodName, e);
		}
	}
}
