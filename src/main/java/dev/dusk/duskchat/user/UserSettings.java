/*
 * Holds one player's chat preferences as volatile fields plus a concurrent ignore set, so one
 * thread can update them while others read. Messages, public chat and mentions start enabled; spy
 * and staff mode start off.
 */
package dev.dusk.duskchat.user;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSettings {
    private volatile boolean messagesEnabled = true;
    private volatile boolean publicChatEnabled = true;
    private volatile boolean mentionsEnabled = true;
    private volatile boolean spyEnabled;
    private volatile boolean staffMode;
    private final Set<UUID> ignored = ConcurrentHashMap.newKeySet();

    public boolean messagesEnabled() { return messagesEnabled; }
    public void messagesEnabled(boolean value) { messagesEnabled = value; }
    public boolean publicChatEnabled() { return publicChatEnabled; }
    public void publicChatEnabled(boolean value) { publicChatEnabled = value; }
    public boolean mentionsEnabled() { return mentionsEnabled; }
    public void mentionsEnabled(boolean value) { mentionsEnabled = value; }
    public boolean spyEnabled() { return spyEnabled; }
    public void spyEnabled(boolean value) { spyEnabled = value; }
    public boolean staffMode() { return staffMode; }
    public void staffMode(boolean value) { staffMode = value; }
    /**
     * Returns the live set, not a copy; callers and the storage loader add to and clear it
     * directly.
     */
    public Set<UUID> ignored() { return ignored; }
}
