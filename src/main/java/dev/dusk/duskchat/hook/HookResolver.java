/*
 * Resolves placeholders in chat templates for one player by chaining two optional plugins found at
 * runtime through reflection, so neither is needed to compile. The constructor looks up
 * PlaceholderAPI's setPlaceholders method if that plugin is installed, and builds a LuckPerms
 * resolver. placeholders() runs the PlaceholderAPI pass first, then hands its output to the
 * LuckPerms resolver, which replaces only three fixed luckperms tokens. When a plugin is absent or
 * cannot be linked, its step returns the text unchanged. Invocation failures are logged once per
 * pass, not once per message.
 */
package dev.dusk.duskchat.hook;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class HookResolver {
    /**
     * setPlaceholders(OfflinePlayer, String) on the PlaceholderAPI class; null disables the
     * PlaceholderAPI pass.
     */
    private final Method placeholders;
    private final LuckPermsResolver luckPerms;
    private final Logger logger;
    /**
     * Set by the first failed invocation, so repeated chat messages produce one warning instead of
     * a flood.
     */
    private final AtomicBoolean reportedResolutionFailure = new AtomicBoolean();

    public HookResolver(Logger logger) {
        this.logger = logger;
        Method found = null;
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                found = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                        .getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                // placeholders() invokes this method with a null target, which only a static
                // method accepts; a non-static match is sent to the warning branch below.
                if (!Modifier.isStatic(found.getModifiers())) throw new NoSuchMethodException("PlaceholderAPI#setPlaceholders is not static");
                logger.info("PlaceholderAPI hook enabled.");
            } catch (ReflectiveOperationException e) {
                logger.warning("PlaceholderAPI was found but could not be linked.");
            }
        } else {
            logger.info("PlaceholderAPI not found; continuing without it.");
        }
        // Assigned once after the lookup so the field can stay final; it is null when the plugin
        // is missing or the class or method lookup threw.
        this.placeholders = found;
        this.luckPerms = LuckPermsResolver.create(logger);
    }

    public String placeholders(Player player, String input) {
        // Both passes only rewrite tokens that contain '%', so text without one skips all
        // reflection.
        if (input.indexOf('%') < 0) return input;
        String resolved = input;
        if (placeholders != null) {
            try {
                // A null result keeps the unresolved input, so null is never passed on to the
                // LuckPerms pass.
                String papiResult = (String) placeholders.invoke(null, player, input);
                if (papiResult != null) resolved = papiResult;
            } catch (ReflectiveOperationException ex) {
                if (reportedResolutionFailure.compareAndSet(false, true)) {
                    logger.warning("PlaceholderAPI could not resolve a template: " + ex.getClass().getSimpleName());
                }
            }
        }
        // Runs after the PlaceholderAPI pass, or in place of it, and handles any %luckperms_
        // tokens still left in the text.
        return luckPerms.resolve(player, resolved);
    }

    /**
     * Walks the LuckPerms API by reflection: service, user manager, user by UUID, cached data,
     * meta data, then prefix and suffix, plus the user's primary group.
     */
    private static final class LuckPermsResolver {
        /**
         * The registered LuckPerms service; it is null in the unavailable instance, which also has
         * null handles, and resolve() checks only this field.
         */
        private final Object api;
        private final Method getUserManager;
        private final Method getUser;
        private final Method getCachedData;
        private final Method getMetaData;
        private final Method getPrefix;
        private final Method getSuffix;
        private final Method getPrimaryGroup;
        private final Logger logger;
        private final AtomicBoolean reportedFailure = new AtomicBoolean();

        private LuckPermsResolver(Object api, Method getUserManager, Method getUser, Method getCachedData,
                                  Method getMetaData, Method getPrefix, Method getSuffix,
                                  Method getPrimaryGroup, Logger logger) {
            this.api = api;
            this.getUserManager = getUserManager;
            this.getUser = getUser;
            this.getCachedData = getCachedData;
            this.getMetaData = getMetaData;
            this.getPrefix = getPrefix;
            this.getSuffix = getSuffix;
            this.getPrimaryGroup = getPrimaryGroup;
            this.logger = logger;
        }

        /**
         * Each Method is looked up on the declared return type of the one before it, so the chain
         * follows the API's own types without naming them. A missing class, a missing method or an
         * unregistered service gives the unavailable resolver and one warning.
         */
        static LuckPermsResolver create(Logger logger) {
            if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
                logger.info("LuckPerms not found; using permission formats only.");
                return unavailable(logger);
            }
            try {
                Class<?> luckPermsType = Class.forName("net.luckperms.api.LuckPerms");
                RegisteredServiceProvider<?> registration =
                        Bukkit.getServicesManager().getRegistration(luckPermsType);
                // Thrown as IllegalStateException so the catch below handles it together with the
                // reflective errors.
                if (registration == null) throw new IllegalStateException("LuckPerms service is not registered");
                Object api = registration.getProvider();
                Method userManager = luckPermsType.getMethod("getUserManager");
                Class<?> userManagerType = userManager.getReturnType();
                Method user = userManagerType.getMethod("getUser", UUID.class);
                Class<?> userType = user.getReturnType();
                Method cachedData = userType.getMethod("getCachedData");
                Method metaData = cachedData.getReturnType().getMethod("getMetaData");
                Class<?> metaType = metaData.getReturnType();
                logger.info("LuckPerms native placeholder fallback enabled.");
                return new LuckPermsResolver(api, userManager, user, cachedData, metaData,
                        metaType.getMethod("getPrefix"), metaType.getMethod("getSuffix"),
                        userType.getMethod("getPrimaryGroup"), logger);
            } catch (ReflectiveOperationException | IllegalStateException ex) {
                logger.warning("LuckPerms was found but its placeholder fallback could not be linked: "
                        + ex.getClass().getSimpleName());
                return unavailable(logger);
            }
        }

        private static LuckPermsResolver unavailable(Logger logger) {
            return new LuckPermsResolver(null, null, null, null, null, null, null, null, logger);
        }

        String resolve(Player player, String input) {
            // Returns early when the resolver is unavailable or the text has no LuckPerms token.
            if (api == null || !input.contains("%luckperms_")) return input;
            try {
                Object manager = getUserManager.invoke(api);
                Object user = getUser.invoke(manager, player.getUniqueId());
                // A null user leaves every token in place.
                if (user == null) return input;
                Object meta = getMetaData.invoke(getCachedData.invoke(user));
                String prefix = text(getPrefix.invoke(meta));
                String suffix = text(getSuffix.invoke(meta));
                String group = text(getPrimaryGroup.invoke(user));
                // These are literal, case-sensitive replacements; any other %luckperms_...% token
                // stays as written. For example "%luckperms_prefix%Alex" with a null prefix
                // becomes "Alex".
                return input.replace("%luckperms_prefix%", prefix)
                        .replace("%luckperms_suffix%", suffix)
                        .replace("%luckperms_primary_group%", group);
            } catch (ReflectiveOperationException ex) {
                // InvocationTargetException is a ReflectiveOperationException, so exceptions
                // thrown inside LuckPerms calls also land here and return the input.
                if (reportedFailure.compareAndSet(false, true)) {
                    logger.warning("LuckPerms placeholder fallback failed: " + ex.getClass().getSimpleName());
                }
                return input;
            }
        }

        private static String text(Object value) {
            // Null prefixes, suffixes or groups become empty strings, because String.replace
            // throws on a null replacement.
            return value == null ? "" : String.valueOf(value);
        }
    }
}
