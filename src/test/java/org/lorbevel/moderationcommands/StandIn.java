package org.lorbevel.moderationcommands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.lorbevel.standin.Main;

/**
 * The plug-in as the stand-in's start loads it, from target/classes, with what it prints recorded.
 */
final class StandIn {
    final List<String> out = new ArrayList<>();
    final Path folder;
    final Main main;

    StandIn(Path folder) {
        this.folder = folder;
        this.main = new Main(folder, out::add);
    }

    static StandIn started(Path folder, String... standIns) throws Exception {
        return new StandIn(folder).start(standIns);
    }

    /**
     * Writes the shipped config.yml with one text replaced, before the start.
     */
    StandIn config(String text, String replacement) throws Exception {
        return write("config.yml", Files.readString(Path.of("target/classes/config.yml")).replace(text, replacement));
    }

    /**
     * Writes a file of the plug-in's data folder, before the start.
     */
    StandIn write(String file, String contents) throws Exception {
        Files.createDirectories(data(""));
        Files.writeString(data(file), contents);
        return this;
    }

    /**
     * Loads the plug-in, and each named stand-in plug-in of stubs/.
     */
    StandIn start(String... standIns) throws Exception {
        List<String> arguments = new ArrayList<>(List.of("target/classes"));
        for (String standIn : standIns) {
            arguments.addAll(List.of("--with", standIn));
        }
        main.start(arguments);
        return this;
    }

    Server server() {
        return main.server();
    }

    /**
     * Runs each line in a tick of its own and returns what they printed, one line per string.
     */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            main.run(line);
        }
        return String.join("\n", out.subList(from, out.size()));
    }

    Path data(String file) {
        return folder.resolve("plugins/ModerationCommands/" + file);
    }
}
