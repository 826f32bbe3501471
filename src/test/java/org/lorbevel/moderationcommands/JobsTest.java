/*
 * Each test drives the ModerationCommands plug-in from end to end. It builds a StandIn in a fresh
 * temporary folder, feeds it console lines such as join, quit, chat, op, tab, lp or a bare
 * command, and asserts on the printed lines and on files under plugins/ModerationCommands.
 * StandIn.run returns only what its own lines printed, so each assertion sees just the step it
 * checks. Some tests also load FlectonePulse or LuckPerms by name, or edit config.yml before the
 * start, to switch an integration on or off. Tests about expiry sleep past a one-second duration.
 */
package org.lorbevel.moderationcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the plug-in, driven by console lines as at the stand-in's start.
 */
class JobsTest {
    /**
     * Every reply to the console sender is printed behind this prefix, so joining it to the
     * expected text proves the console got the message rather than the target.
     */
    private static final String CONSOLE = "[to console] [Модерация] ";

    /**
     * JUnit hands each test an empty directory, so config.yml and mutes.yml never carry over
     * between tests; tests that start two servers give each one its own subfolder.
     */
    @TempDir
    Path folder;

    @Test
    void enableWritesTheConfigAndRegistersCommandsAndDisableGivesThemBack() throws Exception {
        StandIn standIn = StandIn.started(folder);
        Server server = standIn.server();
        JavaPlugin plugin = server.getPluginManager().getPlugin("ModerationCommands");

        assertTrue(plugin.isEnabled());
        // The folder starts empty, so this file exists only because enabling wrote the default
        // config.
        assertTrue(Files.readString(standIn.data("config.yml")).contains("blocked-commands"));
        for (String name : List.of("mute", "unmute", "ban", "unban", "kick")) {
            // assertSame proves that the bare label in the command map is the plug-in's own
            // command object, not another command of the same name.
            assertSame(plugin.getCommand(name), server.getCommandMap().getKnownCommands().get(name));
        }
        // Stopping disables the plug-in, and disabling must take the bare labels out of the map
        // again.
        standIn.main.stop();
        assertFalse(plugin.isEnabled());
        assertNull(server.getCommandMap().getKnownCommands().get("mute"));
    }

    @Test
    void aBrokenConfigOrMutesFileDisablesThePlugin() throws Exception {
        // "mute: [" is an unterminated YAML flow list, so the config cannot load; folders a and b
        // keep the two data folders apart.
        StandIn brokenConfig = new StandIn(folder.resolve("a")).write("config.yml", "mute: [").start();
        assertFalse(brokenConfig.server().getPluginManager().getPlugin("ModerationCommands").isEnabled());
        assertTrue(String.join("\n", brokenConfig.out).contains("[SEVERE] [ModerationCommands] ModerationCommands could not be enabled safely"));

        // Version 1 is the one that loads (see LookupAndStorageTest), so version 2 must refuse to
        // start rather than read data it does not understand.
        StandIn brokenMutes = new StandIn(folder.resolve("b")).write("mutes.yml", "data-version: 2\n").start();
        assertFalse(brokenMutes.server().getPluginManager().getPlugin("ModerationCommands").isEnabled());
        assertTrue(String.join("\n", brokenMutes.out).contains("Unsupported or missing mutes.yml data-version"));
    }

    @Test
    void muteStoresTheMuteAndTellsSenderAndTarget() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Steve");

        String printed = standIn.run("mute Steve 10m spam in chat");

        // The printed text is passed as the failure message so a failing run shows the whole
        // output; 10m is echoed back as 10м.
        assertTrue(printed.contains(CONSOLE + "Игрок Steve получил мут. Срок: 10м. Причина: spam in chat. Модератор: CONSOLE."), printed);
        assertTrue(printed.contains("[to Steve] [Модерация] Вы получили мут. Срок: 10м."), printed);
        assertTrue(Files.readString(standIn.data("mutes.yml")).contains("reason: spam in chat"));
        // Names are completed by a case-insensitive prefix, so "st" offers Steve.
        assertEquals("[tab] Steve", standIn.run("tab console mute st"));
        // Once the target is typed, the duration slot offers the suggestions that start with "1".
        assertEquals("[tab] 1d, 1h", standIn.run("tab console mute Steve 1"));
    }

    @Test
    void unmuteLiftsTheMuteAndTellsAnOnlineTarget() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Steve", "mute Steve 1h spam");

        // The lower-case "steve" still finds the mute, so the name lookup ignores case.
        String printed = standIn.run("unmute steve sorry");

        assertTrue(printed.contains(CONSOLE + "С игрока Steve снят мут. Причина: sorry. Модератор: CONSOLE."), printed);
        assertTrue(printed.contains("[to Steve] [Модерация] С вас снят мут."), printed);
        // A second unmute reports that there is no active mute instead of failing.
        assertTrue(standIn.run("unmute Steve").contains(CONSOLE + "У игрока Steve нет активного мута."));
    }

    @Test
    void banDisconnectsTheTargetAndRefusesItsLoginUntilTheBanExpires() throws Exception {
        StandIn standIn = StandIn.started(folder);
        // Bob joins and then leaves, so he is a known player who is offline when banned below.
        standIn.run("join Alex", "join Bob", "quit Bob");

        // Alex is kicked out by the ban, then tries to log in again and is refused; Bob is banned
        // offline for one second.
        String printed = standIn.run("ban Alex 1h griefing", "join Alex", "ban Bob 1s spam");

        assertTrue(printed.contains("[disconnect Alex] Вы забанены. Срок: 1ч."), printed);
        assertTrue(printed.contains(CONSOLE + "Игрок Alex забанен. Срок: 1ч. Причина: griefing."), printed);
        // This second disconnect line is the server refusing Alex's new login, in English and
        // carrying the ban reason.
        assertTrue(printed.contains("[disconnect Alex] You are banned from this server. Reason: griefing"), printed);
        // After the target of ban, "p" completes to the permanent duration.
        assertEquals("[tab] permanent", standIn.run("tab console ban Alex p"));
        // 1100 ms puts Bob's one-second ban in the past, so his login must succeed.
        Thread.sleep(1100);
        assertTrue(standIn.run("join Bob").startsWith("[INFO] Bob joined the game"));
    }

    @Test
    void unbanLiftsTheActiveBan() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Alex", "ban Alex permanent griefing");
        // Completion for unban lists banned names, and "a" matches Alex regardless of case.
        assertEquals("[tab] Alex", standIn.run("tab console unban a"));

        String printed = standIn.run("unban alex");

        // With no reason given, the message shows the optional-reason default text.
        assertTrue(printed.contains(CONSOLE + "С игрока Alex снят бан. Причина: не указана. Модератор: CONSOLE."), printed);
        assertTrue(standIn.run("join Alex").startsWith("[INFO] Alex joined the game"));
        assertTrue(standIn.run("unban Alex").contains("У игрока Alex нет активного бана."));
    }

    @Test
    void kickDisconnectsOnlinePlayersOnly() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Alex");

        String printed = standIn.run("kick Alex stop that");

        // The kick screen puts the reason on its own line after the kick notice.
        assertTrue(printed.contains("[disconnect Alex] Вы кикнуты с сервера.\nПричина: stop that"), printed);
        assertTrue(printed.contains(CONSOLE + "Игрок Alex кикнут. Причина: stop that."), printed);
        // After the first kick Alex is offline, and kick, unlike ban, refuses offline targets.
        assertTrue(standIn.run("kick Alex again").contains(CONSOLE + "Игрок Alex не в сети."));
    }

    @Test
    void commandsCheckTheSenderAndReportFailures() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Mod", "join Steve");

        // A chat line starting with "/" runs a command as that player; without
        // moderation.command.mute he is refused, and the refusal names the permission.
        assertTrue(standIn.run("chat Mod /mute Steve 1h spam").contains("[to Mod] [Модерация] Недостаточно прав: нужно moderation.command.mute."));
        standIn.run("op Mod");
        // Even an operator may not name an actor: only the console may.
        assertTrue(standIn.run("chat Mod /mute Steve 1h actor:Other spam").contains("[to Mod] [Модерация] Только консоль может указать actor:."));
        assertTrue(standIn.run("chat Mod /mute Steve 1h spam").contains("Модератор: Mod."));
        assertTrue(standIn.run("mute Steve 1h actor:Boss spam").contains("Модератор: Boss."));
        // "forever" matches no duration form, so the mute is refused with the raw text echoed
        // back.
        assertTrue(standIn.run("mute Steve forever spam").contains(CONSOLE + "Неверный срок: forever."));
        // The number fits in a long, but an expiry that far ahead cannot be represented, so it is
        // reported as an invalid duration.
        assertTrue(standIn.run("ban Steve 9223372036854775000s spam").contains(CONSOLE + "Неверный срок: 9223372036854775000s."));
        List<Component> received = new ArrayList<>();
        // This sender is neither a player nor the console; it overrides only getName and
        // sendMessage, and records what it is sent.
        CommandSender block = new CommandSender() {
            @Override
            public String getName() {
                return "CommandBlock";
            }

            @Override
            public void sendMessage(Component message) {
                received.add(message);
            }
        };
        // Dispatching straight to the server skips run, so the reply is read from received instead
        // of from out.
        standIn.server().dispatch(block, "kick Steve spam");
        assertEquals("[Модерация] Эту команду могут использовать только игроки и консоль.", Server.plain(received.get(0)));

        // A directory in place of mutes.yml.tmp makes the next save fail, so the mute must log
        // SEVERE and tell the console the data could not be saved.
        Files.createDirectories(standIn.data("mutes.yml.tmp"));
        String printed = standIn.run("mute Steve 1h spam");
        assertTrue(printed.contains("[SEVERE] [ModerationCommands] Could not persist moderation state"), printed);
        assertTrue(printed.contains(CONSOLE + "Не удалось сохранить данные."), printed);

        // The first sendMessage throws, as if the connection dropped, and later calls go through,
        // so the error notice the plug-in sends after catching the failure still reaches Mod.
        Player failing = new Player(standIn.server(), UUID.randomUUID(), "Mod") {
            private boolean failed;

            @Override
            public void sendMessage(Component message) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("connection lost");
                }
                super.sendMessage(message);
            }
        };
        // The output is cleared because dispatch bypasses run, so only this kick's lines are
        // joined below.
        standIn.out.clear();
        standIn.server().dispatch(failing, "kick Steve spam");
        printed = String.join("\n", standIn.out);
        assertTrue(printed.contains("[SEVERE] [ModerationCommands] Could not execute /kick"), printed);
        assertTrue(printed.contains("[to Mod] [Модерация] Действие не выполнено."), printed);
    }

    @Test
    void aMutedPlayersChatAndBlockedCommandsAreCancelled() throws Exception {
        StandIn standIn = StandIn.started(folder);
        standIn.run("join Steve", "join Alex", "mute Steve 1h spam");

        // handle feeds the line without capturing its output, so the next run returns only the
        // blocked command's reply.
        standIn.main.handle("chat Steve hello");
        // The namespace and the upper-case label do not help; the command is still blocked.
        String printed = standIn.run("chat Steve /essentials:MSG Alex hi");

        // The remaining time is rounded down, so a one-hour mute read a moment later shows 59м
        // 59с.
        assertEquals("[to Steve] [Модерация] Вы замучены. Причина: spam. Осталось: 59м 59с.", printed);
        assertTrue(standIn.run("chat Steve /tell Alex hi").contains("Вы замучены"));
        // /list is not blocked, so it passes through to the server, which does not know it.
        assertEquals("[to Steve] Unknown command. Type \"/help\" for help.", standIn.run("chat Steve /list"));
        // A muted player still receives other players' chat.
        assertTrue(standIn.run("chat Alex hi").contains("[to Steve] <Alex> hi"));
    }

    @Test
    void flectonePulseCancelsAMutedPlayersChatOnlyWhileTheIntegrationIsOn() throws Exception {
        StandIn standIn = StandIn.started(folder.resolve("on"), "FlectonePulse");
        standIn.run("join Steve", "join Alex", "mute Steve 1h spam");

        String printed = standIn.run("chat Steve hi");

        // The FlectonePulse listener runs first and cancels the chat; only then does the plug-in
        // send its mute notice.
        assertEquals("[INFO] [FlectonePulse] Cancelled chat from Steve\n"
                + "[to Steve] [Модерация] Вы замучены. Причина: spam. Осталось: 59м 59с.", printed);
        assertTrue(standIn.run("chat Alex hello").contains("[to Steve] <Alex> hello"));

        // This turns off the enabled key that directly precedes the voice section of the shipped
        // config.yml; with it off, FlectonePulse no longer cancels anything.
        StandIn off = new StandIn(folder.resolve("off")).config("enabled: true\n  voice", "enabled: false\n  voice").start("FlectonePulse");
        off.run("join Steve", "mute Steve 1h spam");
        assertFalse(off.run("chat Steve hi").contains("FlectonePulse"));
    }

    @Test
    void luckPermsNegatesTheVoicePermissionOnlyWhileAMuteLasts() throws Exception {
        StandIn standIn = StandIn.started(folder.resolve("on"), "LuckPerms");
        standIn.run("join Steve", "mute Steve 1h spam");

        String muted = standIn.run("lp Steve");

        // While muted, Steve holds a transient voicechat.speak=false node bound to the
        // moderationcommands-muted=true context with an expiry, and the context itself is set.
        assertTrue(muted.matches("\\[lp] Steve: transient nodes \\[voicechat\\.speak=false \\[moderationcommands-muted=true] until [^,]+],"
                + " contexts \\[moderationcommands-muted=true]"), muted);
        standIn.run("unmute Steve");
        assertEquals("[lp] Steve: transient nodes [], contexts []", standIn.run("lp Steve"));
        // A mute issued while Steve is offline is applied when he joins, so the context is back
        // after he logs in.
        standIn.run("quit Steve", "mute Steve 1h spam", "join Steve");
        assertTrue(standIn.run("lp Steve").endsWith("], contexts [moderationcommands-muted=true]"));

        // Here the edit turns off mute.voice.enabled (the key followed by permission), so muting
        // adds neither node nor context.
        StandIn off = new StandIn(folder.resolve("off")).config("enabled: true\n    permission", "enabled: false\n    permission").start("LuckPerms");
        off.run("join Steve", "mute Steve 1h spam");
        assertEquals("[lp] Steve: transient nodes [], contexts []", off.run("lp Steve"));
    }

    @Test
    void expiredMutesArePurgedEveryMinute() throws Exception {
        // LuckPerms is loaded so the test can check that the purge also removes Steve's node.
        StandIn standIn = StandIn.started(folder, "LuckPerms");
        standIn.run("join Steve", "join Alex", "mute Steve 1s spam", "mute Alex 1h spam");
        Thread.sleep(1100);

        // Each line takes a tick, so 1200 empty lines advance 1200 ticks, a minute at the game's
        // 20 ticks per second, which is enough for the purge task to run.
        standIn.run(Collections.nCopies(1200, "").toArray(new String[0]));

        String mutes = Files.readString(standIn.data("mutes.yml"));
        // Steve's expired entry is gone from the file, while Alex's one-hour mute is kept.
        assertFalse(mutes.contains("last-name: Steve"), mutes);
        assertTrue(mutes.contains("last-name: Alex"), mutes);
        assertEquals("[lp] Steve: transient nodes [], contexts []", standIn.run("lp Steve"));
        assertTrue(standIn.run("lp Alex").contains("voicechat.speak=false"));
    }

    @Test
    void mutesSurviveARestart() throws Exception {
        // Both servers share one folder, so the second server reads the mutes.yml the first one
        // saved on stop.
        StandIn before = StandIn.started(folder);
        before.run("join Steve", "join Alex", "mute Steve permanent spam", "mute Alex permanent spam");
        before.main.stop();

        StandIn after = StandIn.started(folder);
        // Permanent mutes still hold after the restart and show their remaining time as навсегда.
        assertTrue(after.run("join Steve", "chat Steve hi").contains("[to Steve] [Модерация] Вы замучены. Причина: spam. Осталось: навсегда."));
        // A restarted server has no cache of names, so Alex is found by the stored last name.
        assertTrue(after.run("unmute Alex").contains(CONSOLE + "С игрока Alex снят мут."));
    }

    @Test
    void theBareLabelsAreClaimedFromAnotherPluginAndGivenBack() throws Exception {
        // The StandIn is not started yet, so a foreign /kick can be put in the map before the
        // plug-in enables.
        StandIn standIn = new StandIn(folder);
        Command other = new Command("kick") {
            @Override
            public void execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(Component.text("vanilla kick"));
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return List.of();
            }
        };
        // Putting a command straight into the known commands makes /kick look owned by another
        // plug-in.
        standIn.server().getCommandMap().getKnownCommands().put("kick", other);
        standIn.start();

        // On enable the plug-in takes the bare label and warns who owned it.
        assertTrue(String.join("\n", standIn.out).contains("[WARNING] [ModerationCommands] Command /kick was owned by"));
        assertTrue(standIn.run("kick Nobody spam").contains("Игрок Nobody не в сети."));
        // The namespaced label reaches the same command.
        assertTrue(standIn.run("moderationcommands:kick Nobody spam").contains("Игрок Nobody не в сети."));
        standIn.main.stop();
        // Stopping must give back the exact command object that was there before.
        assertSame(other, standIn.server().getCommandMap().getKnownCommands().get("kick"));
    }
}
