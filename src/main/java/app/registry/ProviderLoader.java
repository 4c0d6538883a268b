/*
 * Finds implementations of a service interface, keeps those a caller-supplied filter accepts, and
 * returns them ordered by the filter's priority. When android.app.Application can be loaded, the
 * explicitly listed provider classes are created reflectively through their public no-arg
 * constructors. Otherwise ServiceLoader is used with the given class loader. loadFirst builds on
 * loadFiltered and returns only the top-ranked provider.
 */
package app.registry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

final class ProviderLoader {

    public static interface ProviderFilter<T> {

        boolean accepts(T service);

        int priority(T service);
    }

    /**
     * asSubclass throws when the class does not implement the interface, and getConstructor throws
     * when it has no public no-arg constructor. Because Throwable is caught, these failures, and
     * anything the constructor throws, all surface as ServiceConfigurationError.
     */
    static <T> T newProvider(Class<T> serviceIface, Class<?> providerClazz) {
        try {
            final Class<? extends T> providerType = providerClazz.asSubclass(serviceIface);
            final Constructor<? extends T> constructor = providerType.getConstructor();
            return constructor.newInstance();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(String.format("Provider %s could not be instantiated %s", providerClazz.getName(), e), e);
        }
    }

    /**
     * Providers are created eagerly in iteration order, so a single failing class aborts the whole
     * call.
     */
    static <T> Iterable<T> newProviders(Class<T> serviceIface, Iterable<Class<?>> providerClazzes) {
        final List<T> providers = new ArrayList<>();
        final Iterator<Class<?>> iterator = providerClazzes.iterator();
        while (iterator.hasNext()) {
            final Class<?> providerClazz = iterator.next();
            providers.add(newProvider(serviceIface, providerClazz));
        }

        return providers;
    }

    public static <T> Iterable<T> loadServices(Class<T> serviceIface, ClassLoader loader) {
        Iterable<T> services = ServiceLoader.load(serviceIface, loader);
        // Falls back to ServiceLoader.load(Class), which uses the thread context class loader,
        // only when the given loader finds no provider at all.
        if (!services.iterator().hasNext()) {
            services = ServiceLoader.load(serviceIface);
        }

        return services;
    }

    static boolean hasAndroid(ClassLoader loader) {
        try {
            // Passing false for initialize loads the class without running its static
            // initializers; any Exception, such as ClassNotFoundException, means not Android.
            Class.forName("android.app.Application", false, loader);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns null when the filter accepts no provider; otherwise it returns the highest-priority
     * one.
     */
    public static <T> T loadFirst(Class<T> serviceIface, Iterable<Class<?>> providerClazzes, ClassLoader classloader, ProviderLoader.ProviderFilter<T> filter) {
        final List<T> loadFiltered = loadFiltered(serviceIface, providerClazzes, classloader, filter);
        if (loadFiltered.isEmpty()) {
            return (T) null;
        }

        return (T) loadFiltered.get(0);
    }

    public static <T> List<T> loadFiltered(Class<T> serviceIface, Iterable<Class<?>> providerClazzes, ClassLoader loader, final ProviderLoader.ProviderFilter<T> filter) {
        final Iterable<T> services;
        if (hasAndroid(loader)) {
            services = newProviders(serviceIface, providerClazzes);
        } else {
            services = loadServices(serviceIface, loader);
        }

        final List<T> filteredServices = new ArrayList<>();
        Iterator<T> iterator = services.iterator();
        while (iterator.hasNext()) {
            final T service = iterator.next();
            if (filter.accepts(service)) {
                filteredServices.add(service);
            }
        }

        // The comparator is reversed, so higher priority sorts first. For example, priorities 5
        // and 3 give a diff of 2, and after reversal the 5 comes first. Ties fall back to class
        // name, which the reversal also puts in descending order.
        Collections.sort(filteredServices, Collections.reverseOrder(new Comparator<T>() {

            @Override
            public int compare(T o1, T o2) {
                final int diff = filter.priority(o1) - filter.priority(o2);
                if (diff != 0) {
                    return diff;
                }

                return o1.getClass().getName().compareTo(o2.getClass().getName());
            }
        }));

        // Callers get a read-only view, so they cannot reorder or modify the result.
        return Collections.unmodifiableList(filteredServices);
    }
}
