/*
 * Runs the plugin end to end in Harness, opened in try-with-resources so each one is closed when
 * its block ends. The first test covers start-up output, the files under plugins/Skywriter, one
 * entity made by a player command and what stop leaves behind. The other three start an
 * OutsideServers listener, pass its loopback URL to Harness.point, open a Harness after that and
 * stop the listener in finally. Resources close in reverse order, so the Harness shuts before the
 * handle from point.
 */
package fyi.coolapps.skywriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.outside.OutsideServers;

class PluginTest {

    @Test
    void startsWithBannerAndFilesAndStopsCleanly() throws Exception {
        try (Harness h = new Harness()) {
            assertTrue(h.plugin.isEnabled());
            // The lines are joined so that one contains call finds the banner text on whichever
            // log line carries it.
            assertTrue(String.join("\n", h.log).contains("v0.2.3 - free - vendor.example"));
            for (String f : List.of("config.yml", "messages_en.yml", "messages_es.yml", "identity.properties")) {
                assertTrue(h.file("plugins/Skywriter/" + f).isFile(), f);
            }
            h.join("steve");
            h.run("as steve sw float hi Hello");
            h.tick(4);
            assertEquals(1, h.server.world().getEntities().size());
            h.run("stop");
            assertFalse(h.plugin.isEnabled());
            assertTrue(h.server.world().getEntities().isEmpty());
            assertTrue(Files.readString(h.dir.resolve("world/entities.txt")).contains("player=steve"));
        }
        try (Harness h = new Harness("banner: false\nupdates:\n  check: false\n")) {
            // With the banner off, one line is expected, and either a pipe or a middle dot may
            // separate its parts.
            assertTrue(h.log.stream().anyMatch(l -> l.startsWith("Skywriter v0.2.3 | free | vendor.example")
                    || l.startsWith("Skywriter v0.2.3 · free · vendor.example")));
        }
    }

    @Test
    void licenceIsFreeWithoutKeyAndWhenRefused() throws Exception {
        Logger log = Logger.getLogger("licence-test");
        assertEquals("free", License.check("", log));
        assertEquals("", License.normalize(null));
        assertEquals("KEY", License.normalize("  KEY \n"));
        Path tmp = Files.createTempDirectory("outside");
        OutsideServers outside = new OutsideServers(0, tmp.resolve("t.log").toFile(), tmp.toFile());
        try (AutoCloseable a = Harness.point("licenseUrl", "http://127.0.0.1:" + outside.port() + "/v1/customer-portal/license-keys/validate");
             Harness h = new Harness("license:\n  key: ' ABC-123 '\nupdates:\n  check: false\n")) {
            assertEquals("free", h.plugin.licenseTier());
            assertFalse(h.plugin.pro());
            assertTrue(h.log.contains("The licence key was refused (HTTP 404); running free."));
            try (AutoCloseable b = Harness.point("licenseUrl", "http://example.com/validate")) {
                assertEquals("free", License.check("ABC", log), "plain http off loopback is not asked");
            }
        } finally {
            outside.stop();
        }
    }

    @Test
    void telemetryReportReachesTheCollector() throws Exception {
        Path tmp = Files.createTempDirectory("outside");
        File got = tmp.resolve("t.log").toFile();
        OutsideServers outside = new OutsideServers(0, got, tmp.toFile());
        try (AutoCloseable a = Harness.point("telemetryUrl", "http://127.0.0.1:" + outside.port() + "/api/telemetry");
             Harness h = new Harness("updates:\n  check: false\n")) {
            // Ticking exactly FIRST_DELAY_TICKS must start the first report; the loop below then
            // waits up to 100 times 50 ms, about 5 seconds, for last() to be set.
            h.tick((int) Telemetry.FIRST_DELAY_TICKS);
            for (int i = 0; i < 100 && h.plugin.telemetry().last() == null; i++) Thread.sleep(50);
            Telemetry.Last last = h.plugin.telemetry().last();
            assertEquals(Telemetry.Result.DELIVERED, last.result);
            // The collector's file must hold the reported JSON once, followed by a newline.
            assertEquals(last.json + "\n", Files.readString(got.toPath()));
            h.run("sw telemetry");
            assertTrue(h.console().contains("Last report: DELIVERED, HTTP 204"));
        } finally {
            outside.stop();
        }
    }

    @Test
    void updateIsAnnouncedAndDownloadedOnlyWhenNewer() throws Exception {
        Path releases = Files.createTempDirectory("releases");
        OutsideServers outside = new OutsideServers(0, releases.resolve("t.log").toFile(), releases.toFile());
        try (AutoCloseable a = Harness.point("updateUrl", "http://127.0.0.1:" + outside.port() + "/update");
             Harness h = new Harness()) {
            File update = new File(h.server.getUpdateFolderFile(), "Skywriter-0.2.3.jar");
            Updates updates = new Updates(h.plugin, update.getName());
            assertNull(updates.check(true), "no release at all is a refused answer");
            assertTrue(h.log.contains("Update check refused (HTTP 404)."));
            // Releases older than or equal to 0.2.3 give null, so only a strictly newer one is
            // reported.
            Files.writeString(releases.resolve("Skywriter-0.2.2.jar"), "older");
            assertNull(updates.check(true));
            Files.writeString(releases.resolve("Skywriter-0.2.3.jar"), "same");
            assertNull(updates.check(true));
            Files.writeString(releases.resolve("Skywriter-0.2.10.jar"), "newer");
            // False still reports the version but, as the next line shows, writes no file; true
            // then fills it with the release's bytes.
            assertEquals("0.2.10", updates.check(false));
            assertFalse(update.exists());
            assertEquals("0.2.10", updates.check(true));
            assertEquals("newer", Files.readString(update.toPath()));
            assertTrue(h.log.contains("Skywriter 0.2.10 is out (this server runs 0.2.3)."));
            // Parts compare as numbers, 10 above 9, where text order would put 0.2.10 first; a
            // trailing .0 does not count as newer.
            assertTrue(Updates.newer("0.2.10", "0.2.9"));
            assertFalse(Updates.newer("0.2.3", "0.2.3.0"));
        } finally {
            outside.stop();
        }
    }
}
