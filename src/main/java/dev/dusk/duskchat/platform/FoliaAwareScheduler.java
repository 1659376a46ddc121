/*
 * Implements PlatformScheduler for both Paper and Folia servers, and chooses between them once, at
 * construction. On Folia it looks up the global, entity and async scheduler methods by reflection,
 * and each run method invokes them. If an invocation fails, it logs a severe error instead of
 * falling back to the Bukkit scheduler. On other servers, every call goes straight to
 * Bukkit.getScheduler().
 */
package dev.dusk.duskchat.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class FoliaAwareScheduler implements PlatformScheduler {
    private final Plugin plugin;
    /**
     * Checked by every run method; the Method handles below are non-null only when this is true.
     */
    private final boolean folia;
    private final Method globalScheduler;
    private final Method globalExecute;
    private final Method entityScheduler;
    private final Method entityExecute;
    private final Method globalDelayed;
    private final Method asyncScheduler;
    private final Method asyncRunNow;
    public FoliaAwareScheduler(Plugin plugin) {
        this.plugin = plugin;
        Method global = null;
        Method execute = null;
        Method globalLater = null;
        Method playerScheduler = null;
        Method playerExecute = null;
        Method async = null;
        Method asyncNow = null;
        boolean detected;
        // Folia is recognised by the presence of its region server class.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            detected = true;
        } catch (ClassNotFoundException ignored) {
            detected = false;
        }
        // If Folia is detected but any method cannot be found, construction fails, so Folia never
        // runs on the single-thread scheduler calls.
        if (detected) {
            try {
                global = Bukkit.class.getMethod("getGlobalRegionScheduler");
                Class<?> globalType = global.getReturnType();
                execute = globalType.getMethod("execute", Plugin.class, Runnable.class);
                // The Folia methods take a Consumer rather than a Runnable, so the run methods
                // wrap each Runnable in a lambda that ignores its argument.
                globalLater = globalType.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                playerScheduler = Player.class.getMethod("getScheduler");
                Class<?> type = playerScheduler.getReturnType();
                // runPlayer passes null for the second Runnable and 1L for the long.
                playerExecute = type.getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                async = Bukkit.class.getMethod("getAsyncScheduler");
                asyncNow = async.getReturnType().getMethod("runNow", Plugin.class, Consumer.class);
                plugin.getLogger().info("Folia scheduler bridge enabled.");
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Folia was detected but its scheduler API could not be initialized safely.", exception);
            }
        } else {
            plugin.getLogger().info("Paper scheduler bridge enabled.");
        }
        folia = detected;
        globalScheduler = global;
        globalExecute = execute;
        entityScheduler = playerScheduler;
        entityExecute = playerExecute;
        globalDelayed = globalLater;
        asyncScheduler = async;
        asyncRunNow = asyncNow;
    }
    @Override public boolean isFolia() { return folia; }
    @Override public void runGlobal(Runnable task) {
        if (folia) {
            // The global scheduler is fetched through its static getter on every call, and execute
            // is then invoked on it.
            try { globalExecute.invoke(globalScheduler.invoke(null), plugin, task); }
            catch (ReflectiveOperationException ex) { plugin.getLogger().log(Level.SEVERE, "Folia global scheduling failed; the unsafe Paper fallback was not used.", ex); }
            return;
        }
        // On Paper, runTask runs the task on the main thread on a later tick.
        Bukkit.getScheduler().runTask(plugin, task);
    }
    @Override public void runAsync(Runnable task) {
        if (folia) {
            // The cast gives the lambda a target type, since invoke takes plain Object varargs.
            try { asyncRunNow.invoke(asyncScheduler.invoke(null), plugin, (Consumer<Object>) ignored -> task.run()); }
            catch (ReflectiveOperationException ex) { plugin.getLogger().log(Level.SEVERE, "Folia async scheduling failed; the unsafe Paper fallback was not used.", ex); }
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
    @Override public void runPlayer(Player player, Runnable task) {
        if (folia) {
            // Schedules the task on the player's own entity scheduler, with the long argument set
            // to 1.
            try { entityExecute.invoke(entityScheduler.invoke(player), plugin, task, null, 1L); }
            catch (ReflectiveOperationException ex) { plugin.getLogger().log(Level.SEVERE, "Folia entity scheduling failed; the unsafe Paper fallback was not used.", ex); }
            return;
        }
        // The player argument is unused here, because the main thread owns every entity.
        Bukkit.getScheduler().runTask(plugin, task);
    }
    @Override public void runLater(long ticks, Runnable task) {
        if (folia) {
            // ticks is forwarded unchanged, just as in the Paper branch below.
            try { globalDelayed.invoke(globalScheduler.invoke(null), plugin, (Consumer<Object>) ignored -> task.run(), ticks); }
            catch (ReflectiveOperationException ex) { plugin.getLogger().log(Level.SEVERE, "Folia delayed scheduling failed; the unsafe Paper fallback was not used.", ex); }
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }
}
