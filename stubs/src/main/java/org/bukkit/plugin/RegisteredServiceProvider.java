// Stand-in for Bukkit's RegisteredServiceProvider: one registered service.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
