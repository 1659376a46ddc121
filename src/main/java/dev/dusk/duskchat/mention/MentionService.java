/*
 * Keeps a map of online player names and uses it to find mentions in chat text, both to restyle
 * each mention and to notify the players mentioned. add and remove maintain a lowercase
 * name-to-UUID map that highlight and notifyMentions both read. Both methods scan with the same
 * pattern and follow the config's require-'@' switch. Notifications are fanned out from one global
 * task, and each one is then delivered on the target player's own scheduler.
 */
package dev.dusk.duskchat.mention;

import dev.dusk.duskchat.config.ChatConfig;
import dev.dusk.duskchat.format.TextFormatter;
import dev.dusk.duskchat.platform.PlatformScheduler;
import dev.dusk.duskchat.sound.SoundService;
import dev.dusk.duskchat.user.UserStore;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class MentionService {
    // A whole word of up to 16 name characters, optionally preceded by '@'.
    private static final Pattern MENTION = Pattern.compile("(?i)(?<![a-z0-9_])@?([a-z0-9_]{1,16})(?![a-z0-9_])");
    /**
     * Keys are lowercased so lookups ignore case. A concurrent map lets the index methods and both
     * scanners share it.
     */
    private final Map<String, UUID> names = new ConcurrentHashMap<>();
    private final PlatformScheduler scheduler; private final UserStore users; private final TextFormatter formatter; private final SoundService sounds; private volatile ChatConfig config;
    public MentionService(PlatformScheduler scheduler, UserStore users, ChatConfig config, TextFormatter formatter, SoundService sounds){this.scheduler=scheduler;this.users=users;this.config=config;this.formatter=formatter;this.sounds=sounds;}
    public void config(ChatConfig config){this.config=config;}
    public void add(Player player){index(player.getName(),player.getUniqueId());}
    void index(String name,UUID id){names.put(name.toLowerCase(Locale.ROOT),id);}
    /**
     * The two-argument remove deletes the entry only while it still maps to this UUID, so it
     * cannot drop a different player's entry under the same name.
     */
    public void remove(Player player){names.remove(player.getName().toLowerCase(Locale.ROOT),player.getUniqueId());}
    /**
     * A null config still highlights, using a built-in default format. Skipped matches stay in the
     * output, because the next appendReplacement or appendTail copies them. The name keeps the
     * sender's casing, and quoteReplacement keeps '$' and '\' in the format literal.
     */
    public String highlight(String message){ChatConfig current=config;if(current!=null&&!current.mentions()){return message;}Matcher matcher=MENTION.matcher(message);StringBuffer output=new StringBuffer();while(matcher.find()){if(current!=null&&current.mentionRequireAt()&&matcher.group().charAt(0)!='@'){continue;}String name=matcher.group(1);if(!names.containsKey(name.toLowerCase(Locale.ROOT))){continue;}String format=current==null?"&#B24AEC@<player>&f":current.mentionHighlightFormat();matcher.appendReplacement(output,Matcher.quoteReplacement(format.replace("<player>",name)));}
        matcher.appendTail(output);return output.toString();}
    /**
     * The config is read once so that one message uses one set of settings. The set collapses
     * repeated mentions of a player into a single notification and leaves out the sender.
     */
    public void notifyMentions(UUID sender,String senderName,String message){ChatConfig c=config;if(!c.mentions()){return;}Set<UUID>found=new HashSet<>();Matcher matcher=MENTION.matcher(message);while(matcher.find()){if(c.mentionRequireAt()&&matcher.group().charAt(0)!='@'){continue;}UUID id=names.get(matcher.group(1).toLowerCase(Locale.ROOT));if(id!=null&&!id.equals(sender)){found.add(id);}}
        // The ignore check runs in the global task, and delivery then moves to the target's
        // scheduler. isOnline is checked again because the player can leave between the two tasks.
        scheduler.runGlobal(()->found.forEach(targetId->{Player target=Bukkit.getPlayer(targetId);if(target==null||c.blockIgnoredMentions()&&users.get(targetId).ignored().contains(sender)){return;}scheduler.runPlayer(target,()->{if(!target.isOnline()){return;}if(c.mentionSoundEnabled()){sounds.playNow(target,c.mentionSound(),c.mentionVolume(),c.mentionPitch());}Map<String,String>values=Map.of("<player>",senderName);if(c.mentionActionbar()){target.sendActionBar(formatter.config(c.mentionActionbarMessage(),values));}if(c.mentionChatNotification()){target.sendMessage(formatter.config(c.mentionChatMessage(),values));}});}));}
}
