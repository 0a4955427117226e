/*
 * Builds a fresh server folder for each instance, links the compiled classes in as a plug-in, then
 * loads and enables it while collecting what the "Skywriter" logger says. Tests drive it with run,
 * join and tick and read back with file, block, heard and console. close stops the server and
 * detaches the log handler, which matters because that logger is shared by every test in the same
 * JVM.
 */
package fyi.coolapps.skywriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.server.StandInEntity;
import standin.server.StandInServer;

/** The plug-in in a stand-in server, in a folder of its own; tests step the ticks. */
final class Harness implements AutoCloseable {

    static {
        // Nothing a test starts reaches outside this machine: unset addresses go to a closed loopback port.
        for (String p : new String[] {"telemetryUrl", "licenseUrl", "updateUrl"}) {
            // A value already given on the command line is kept; only unset ones are pointed at
            // the closed port.
            if (System.getProperty("skywriter." + p) == null) System.setProperty("skywriter." + p, "http://127.0.0.1:1/" + p);
        }
    }

    /** Points skywriter.<name> at url until closed. */
    static AutoCloseable point(String name, String url) {
        // setProperty hands back the earlier value, which the returned closer puts back.
        String before = System.setProperty("skywriter." + name, url);
        return () -> System.setProperty("skywriter." + name, before);
    }

    final Path dir;
    final StandInServer server;
    final Skywriter plugin;
    /**
     * Messages from the "Skywriter" logger, gathered by the handler below.
     */
    final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /** config is written as plugins/Skywriter/config.yml (the jar's config.yml fills what it leaves out). */
    Harness(String config) throws IOException {
        // A new temporary folder each time, so no two tests share texts, undo files or worlds.
        dir = Files.createTempDirectory("skywriter");
        Path data = dir.resolve("plugins/Skywriter");
        Files.createDirectories(data);
        // With no config written, the plug-in's own config.yml is used unchanged.
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        // The link lets the server load the built classes as a plug-in folder, so target/classes
        // must be compiled first and the file system must allow symbolic links.
        Files.createSymbolicLink(dir.resolve("plugins/classes"), new File("target/classes").getAbsoluteFile().toPath());
        server = new StandInServer(dir.toFile());
        // The handler is added before load so that messages from loading and enabling are caught
        // too.
        Logger.getLogger("Skywriter").addHandler(handler);
        plugin = (Skywriter) server.load(dir.resolve("plugins/classes").toFile());
        server.enable();
    }

    /** With the jar's own config.yml. */
    Harness() throws IOException {
        this(null);
    }

    File file(String path) {
        return dir.resolve(path).toFile();
    }

    void run(String line) {
        server.console(line);
    }

    void tick(int n) {
        server.tick(n);
    }

    StandInEntity.Online join(String name) {
        run("join " + name);
        return server.player(name);
    }

    /** What was sent to a player, colour codes taken out. */
    static String heard(StandInEntity.Online p) {
        // Each § and the character after it are cut, so tests match the plain words.
        return String.join("\n", p.received).replaceAll("§.", "");
    }

    String console() {
        return String.join("\n", server.console.received).replaceAll("§.", "");
    }

    String block(int x, int y, int z) {
        // Drops the minecraft: namespace; any block state in brackets would stay.
        return server.world().getBlockAt(x, y, z).getBlockData().getAsString().replace("minecraft:", "");
    }

    @Override
    public void close() {
        if (plugin.isEnabled()) server.stop();
        // Without this, later Harness instances would keep appending to this one's log list.
        Logger.getLogger("Skywriter").removeHandler(handler);
    }
}
