// Stand-in for Bukkit's ServicesManager: services registered by type.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public final class ServicesManager {
    private final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Each new provider replaces the last; no plugin or priority is weighed.
     */
    public <T> void register(Class<T> service, T provider) {
        services.put(service, provider);
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }
}
