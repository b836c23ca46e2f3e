/*
 * Process-wide static registry of objects keyed by string; add and getInstance(Class) both key by
 * Class.toString(), so lookups match only the exact runtime class.
 */
package br.com.alravik.vendaonline;

import java.util.HashMap;
import java.util.Map;

public class VendaOnlineFactory {

	static Map<String, Object> instances = new HashMap<String, Object>();

	public static Object getInstance(String clazz) {
		return instances.get(clazz);
	}

	public static void add(Object... objects) {
		for (Object obj : objects) {
			// A later object of the same class replaces the earlier one.
			instances.put(obj.getClass().toString(), obj);
		}
	}

	public static void put(String name, Object object) {
		instances.put(name, object);
	}

	public static void clear() {
		instances.clear();
	}

	public static <T> T getInstance(Class<T> clazz) {
		return (T) instances.get(clazz.toString());
	}
}
