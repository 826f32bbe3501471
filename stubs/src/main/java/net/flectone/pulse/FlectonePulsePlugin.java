// Stand-in for the FlectonePulse plug-in: it hands each player's chat to its pulse listeners as a
// MESSAGE_CHAT MessagePrepareEvent before the chat goes on, and drops what they cancel.
package net.flectone.pulse;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.flectone.pulse.model.entity.FEntity;
import net.flectone.pulse.model.event.EventMetadata;
import net.flectone.pulse.model.event.message.MessagePrepareEvent;
import net.flectone.pulse.platform.registry.ListenerRegistry;
import net.flectone.pulse.util.constant.ModuleName;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlectonePulsePlugin extends JavaPlugin implements FlectonePulse, Listener {
    private final ListenerRegistry listenerRegistry = new ListenerRegistry();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        FlectonePulseAPI.instance = this;
    }

    @Override
    public void onDisable() {
        FlectonePulseAPI.instance = null;
        listenerRegistry.clear();
    }

    @Override
    public boolean isReady() {
        return isEnabled();
    }

    @Override
    public <T> T get(Class<T> type) {
        if (!type.isInstance(listenerRegistry)) {
            throw new IllegalArgumentException("FlectonePulse has no " + type.getName());
        }
        return type.cast(listenerRegistry);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        FEntity sender = new FEntity(event.getPlayer().getName(), event.getPlayer().getUniqueId());
        if (listenerRegistry.call(new MessagePrepareEvent(ModuleName.MESSAGE_CHAT, new EventMetadata(sender), false))
                instanceof MessagePrepareEvent prepared && prepared.cancelled()) {
            event.setCancelled(true);
            getLogger().info("Cancelled chat from " + sender.name());
        }
    }
}
