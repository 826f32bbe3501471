/*
 * Builds every service when the plugin is enabled and wires them into the five moderation commands
 * and the mute listener. Mutes are stored in mutes.yml and pass through a lifecycle coordinator
 * that relays changes to observers such as the LuckPerms voice integration. Bans go straight to
 * the server's profile ban list. Anything that must be stopped later is appended to
 * activeIntegrations in start order, and onDisable closes those in reverse. An IOException,
 * configuration error or runtime exception during setup is logged and disables the plugin.
 */
package org.lorbevel.moderationcommands;

import io.papermc.paper.ban.BanListType;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.lorbevel.moderationcommands.ban.BanService;
import org.lorbevel.moderationcommands.command.BanCommand;
import org.lorbevel.moderationcommands.command.CommandOwnership;
import org.lorbevel.moderationcommands.command.KickCommand;
import org.lorbevel.moderationcommands.command.ModerationCommand;
import org.lorbevel.moderationcommands.command.MuteCommand;
import org.lorbevel.moderationcommands.command.UnbanCommand;
import org.lorbevel.moderationcommands.command.UnmuteCommand;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.BlockedCommandMatcher;
import org.lorbevel.moderationcommands.common.DurationFormatter;
import org.lorbevel.moderationcommands.common.DurationParser;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.config.MessageService;
import org.lorbevel.moderationcommands.config.ModerationSettings;
import org.lorbevel.moderationcommands.integration.flectone.FlectoneChatMuteIntegration;
import org.lorbevel.moderationcommands.integration.luckperms.LuckPermsVoiceMuteIntegration;
import org.lorbevel.moderationcommands.kick.KickService;
import org.lorbevel.moderationcommands.mute.MuteEnforcementListener;
import org.lorbevel.moderationcommands.mute.MuteLifecycleCoordinator;
import org.lorbevel.moderationcommands.mute.MuteLifecycleObserver;
import org.lorbevel.moderationcommands.mute.MuteService;
import org.lorbevel.moderationcommands.mute.MutedAttemptNotifier;
import org.lorbevel.moderationcommands.mute.YamlMuteRepository;

/**
 * Wires the mute engine, optional integrations, lifecycle relay, and vanilla ban storage together.
 */
public final class ModerationCommandsPlugin extends JavaPlugin {
    /**
     * Periodic expiry sweep. It stays null when enabling failed before the timer was scheduled,
     * which is why onDisable checks it.
     */
    private BukkitTask cleanupTask;
    /**
     * Closeables in the order they were started, so the last one started is the first one closed.
     */
    private final List<AutoCloseable> activeIntegrations = new ArrayList<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so a first start reads the
        // bundled defaults below.
        saveDefaultConfig();
        try {
            // One UTC clock is shared by the mute service, the ban service and the commands, so
            // expiry checks and issue times agree.
            Clock clock = Clock.systemUTC();
            ModerationSettings settings = ModerationSettings.load(getConfig());
            MessageService messages = new MessageService(getConfig());
            KnownPlayerResolver playerResolver = new KnownPlayerResolver(getServer());
            DurationParser durationParser = new DurationParser();
            DurationFormatter durationFormatter = new DurationFormatter();
            ActorReasonParser actorReasonParser = new ActorReasonParser();

            YamlMuteRepository muteRepository = new YamlMuteRepository(getDataFolder().toPath().resolve("mutes.yml"));
            MuteService muteService = new MuteService(muteRepository, playerResolver, clock);
            MutedAttemptNotifier mutedAttemptNotifier = new MutedAttemptNotifier(this, muteService, durationFormatter, messages);

            List<MuteLifecycleObserver> muteObservers = new ArrayList<>();
            // Voice muting starts only when config enables it and LuckPerms is loaded. A missing
            // plugin logs a warning and setup continues without it.
            if (settings.voiceEnabled()) {
                if (getServer().getPluginManager().getPlugin("LuckPerms") == null) {
                    getLogger().warning("LuckPerms is not installed; Simple Voice Chat mute is disabled");
                } else {
                    // An empty Optional leaves the integration out. A present one is both a mute
                    // observer and something to close on disable.
                    LuckPermsVoiceMuteIntegration.start(this, muteService, settings.voicePermission()).ifPresent(integration -> {
                        muteObservers.add(integration);
                        activeIntegrations.add(integration);
                    });
                }
            }
            // Built after the observer list is final, so only the integrations started above are
            // notified. Mute and unmute commands go through this coordinator rather than calling
            // MuteService directly.
            MuteLifecycleCoordinator muteLifecycle = new MuteLifecycleCoordinator(muteService, muteObservers, getLogger());

            ProfileBanList profileBanList = Bukkit.getBanList(BanListType.PROFILE);
            BanService banService = new BanService(profileBanList, playerResolver, clock);

            // Each register call throws a NullPointerException when the label is absent from
            // plugin.yml, and the outer catch turns that into disabling the plugin.
            register("mute", new MuteCommand(
                    this, messages, actorReasonParser, durationParser, durationFormatter, playerResolver, muteLifecycle, clock));
            register("unmute", new UnmuteCommand(this, messages, actorReasonParser, muteService, muteLifecycle));
            register("ban", new BanCommand(
                    this, messages, actorReasonParser, durationParser, durationFormatter, playerResolver, banService, clock));
            register("unban", new UnbanCommand(this, messages, actorReasonParser, banService));
            register("kick", new KickCommand(this, messages, actorReasonParser, playerResolver, new KickService()));

            // Runs after every executor is set. A failed claim returns empty, so nothing is
            // tracked and only the namespaced labels reach these commands.
            CommandOwnership.claim(this, List.of("mute", "unmute", "ban", "unban", "kick"))
                    .ifPresent(activeIntegrations::add);

            // Paper chat and command events are enforced whatever the Flectone setting. The
            // matcher decides which commands count as blocked while muted.
            getServer().getPluginManager().registerEvents(new MuteEnforcementListener(
                    muteService, new BlockedCommandMatcher(settings.blockedCommands()), mutedAttemptNotifier), this);
            if (settings.flectoneEnabled()) {
                if (getServer().getPluginManager().getPlugin("FlectonePulse") == null) {
                    getLogger().warning("FlectonePulse is not installed; only Paper chat events will be enforced");
                } else {
                    FlectoneChatMuteIntegration.start(this, muteService, mutedAttemptNotifier).ifPresent(activeIntegrations::add);
                }
            }
            // Runs every 1200 ticks, one minute at the nominal 20 ticks per second, after the same
            // first delay. Purging goes through the coordinator so observers hear about expiries.
            // An IOException is logged and the timer keeps running.
            cleanupTask = getServer().getScheduler().runTaskTimer(this, () -> {
                try {
                    muteLifecycle.purgeExpired();
                } catch (IOException exception) {
                    getLogger().log(Level.SEVERE, "Could not purge expired mutes", exception);
                }
            }, 1200L, 1200L);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            // Disabling here also runs onDisable, which closes any integrations already added
            // before the failure.
            getLogger().log(Level.SEVERE, "ModerationCommands could not be enabled safely", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        // Closes in reverse order: with everything enabled that is Flectone, then the command
        // label claim, then the LuckPerms voice integration. One failing close is logged and the
        // rest still run.
        for (int index = activeIntegrations.size() - 1; index >= 0; index--) {
            try {
                activeIntegrations.get(index).close();
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Could not cleanly stop an optional integration", exception);
            }
        }
        activeIntegrations.clear();
    }

    private void register(String name, ModerationCommand executor) {
        // Each label must be declared in plugin.yml. The same object serves as executor and tab
        // completer.
        PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command in plugin.yml: " + name);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }
}
