// Stand-in for the maker's model framework (not to be had): an in-memory document of the elements of a registered
// meta-model. An element is a proxy of its model interface: getX() reads the property X, custom methods call their
// helper class, add/delete/select work on the children; changes are made between startUpdate() and endUpdate().
package com.cyderex.mf.core;

import com.cyderex.mf.core.annotations.CustomMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class ModelDocument {
	private final IMetaModel metaModel;
	private int updates;

	private final IModelUpdateSession updateSession = new IModelUpdateSession() {
		@Override
		public void setProperty(IModelElement element, Class<? extends IModelProperty> property, String value) {
			Element target = Element.of(element);
			checkUpdate();
			if (!Models.getProperties(target.type).contains(property)) {
				throw new IllegalArgumentException(property.getSimpleName() + " is not a property of " + target.type.getSimpleName());
			}
			target.values.put(property, value);
		}
	};

	public ModelDocument(IMetaModel metaModel) {
		this.metaModel = metaModel;
	}

	/** Creates an element of one of the public types of the document's meta-model. */
	public <T extends IModelElement> T create(Class<T> type) {
		for (Class<? extends IModelElement> publicType : metaModel.getPublicTypes()) {
			if (publicType == type) {
				Element element = new Element(this, type);
				element.self = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, element));
				return type.cast(element.self);
			}
		}
		throw new IllegalArgumentException(type.getName() + " is not a public type of the meta-model " + metaModel.getId());
	}

	public IModelUpdateSession startUpdate() {
		updates++;
		return updateSession;
	}

	public void endUpdate() {
		updates--;
	}

	private void checkUpdate() {
		if (updates <= 0) {
			throw new IllegalStateException("The model can only be changed between startUpdate() and endUpdate()");
		}
	}

	private static final class Element implements InvocationHandler {
		private final ModelDocument document;
		private final Class<? extends IModelElement> type;
		private final Map<Class<? extends IModelProperty>, String> values = new HashMap<Class<? extends IModelProperty>, String>();
		private final List<IModelElement> children = new ArrayList<IModelElement>();
		private Element parent;
		private IModelElement self;

		Element(ModelDocument document, Class<? extends IModelElement> type) {
			this.document = document;
			this.type = type;
		}

		static Element of(IModelElement element) {
			return (Element) Proxy.getInvocationHandler(element);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class) {
				switch (name) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return type.getSimpleName() + values;
				}
			}
			CustomMethod customMethod = method.getAnnotation(CustomMethod.class);
			if (customMethod != null) {
				return callCustomMethod(customMethod.value(), method, args);
			}
			switch (name) {
			case "select":
				return new ArrayList<IModelElement>(children);
			case "getDocument":
				return document;
			case "getPublicType":
				return type;
			case "getStringValue":
				return values.get(args[0]);
			case "add":
				document.checkUpdate();
				Element child = of((IModelElement) args[0]);
				if (child.parent != null) {
					child.parent.children.remove(child.self);
				}
				child.parent = this;
				children.add(child.self);
				return null;
			case "delete":
				document.checkUpdate();
				if (parent != null) {
					parent.children.remove(self);
					parent = null;
				}
				return null;
			default:
				if (name.startsWith("get") && method.getParameterCount() == 0) {
					for (Class<? extends IModelProperty> property : Models.getProperties(type)) {
						if (property.getSimpleName().equals(name.substring(3))) {
							return values.get(property);
						}
					}
				}
				throw new UnsupportedOperationException(method.toString());
			}
		}

		private Object callCustomMethod(Class<?> helper, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			Object[] helperArgs = new Object[args == null ? 1 : args.length + 1];
			helperArgs[0] = self;
			if (args != null) {
				System.arraycopy(args, 0, helperArgs, 1, args.length);
			}
			if (method.getReturnType() == Callable.class && name.endsWith("Callable")) {
				String helperName = name.substring(0, name.length() - "Callable".length());
				return (Callable<Object>) () -> callHelper(helper, helperName, helperArgs);
			}
			return callHelper(helper, name, helperArgs);
		}

		private static Object callHelper(Class<?> helper, String name, Object[] args) throws Exception {
			for (Method method : helper.getMethods()) {
				if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && accepts(method, args)) {
					try {
						return method.invoke(null, args);
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof Exception) {
							throw (Exception) e.getCause();
						}
						throw e;
					}
				}
			}
			throw new NoSuchMethodException(helper.getName() + "." + name);
		}

		private static boolean accepts(Method method, Object[] args) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != args.length) {
				return false;
			}
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
					return false;
				}
			}
			return true;
		}
	}
}
