/*
 * Keeps one shared object per key in a static HashMap so services can look each other up without
 * passing references. getInstance returns null for an unknown key.
 */
package br.com.alravik.vendaonline.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of shared instances keyed by Class.toString(), e.g. "class
 * br.com.alravik.vendaonline.service.StatusService".
 */
public class VendaOnlineFactory {

    static Map<String, Object> instances = new HashMap<>();

    public static Object getInstance(String clazz) {
        return instances.get(clazz);
    }

    public static void add(Object... objects) {
        for (Object obj : objects) {
            // Keys by the runtime class, so an instance is not found under a parent class or
            // interface. A second object of the same class replaces the first.
            instances.put(obj.getClass().toString(), obj);
        }
    }

    public static void put(String name, Object object) {
        instances.put(name, object);
    }

    public static void clear() {
        instances.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> clazz) {
        return (T) instances.get(clazz.toString());
    }

}
