/*
 * Decides the licence tier. A non-empty key is posted as JSON with the organization id to a
 * validation endpoint, and only a 2xx answer whose status is granted and whose expiry, if any,
 * lies ahead gives pro. check() does not throw on network or parse trouble; each failure logs one
 * warning and gives free. Pass the key through normalize() first, since check() needs a non-null
 * one.
 */
package fyi.coolapps.skywriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The licence tier: "free" without a key, "pro" only when the licence provider (Polar, as the telemetry payload
 * names it) grants the key. Every other outcome is "free", with one log line saying why.
 */
final class License {

    /** The provider's customer-portal validate call; -Dskywriter.licenseUrl points the check elsewhere. */
    static final String DEFAULT_URL = "https://api.polar.sh/v1/customer-portal/license-keys/validate";

    /** The seller's organization at the provider. */
    static final String ORGANIZATION_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Only static methods; never instantiated.
     */
    private License() {}

    /** The key as the config gives it, trimmed; null gives "". */
    static String normalize(String key) {
        // Spaces around the config value would otherwise be sent as part of the key.
        return key == null ? "" : key.trim();
    }

    /** "pro" or "free" for this key. An empty key is "free" without asking anyone. */
    static String check(String key, Logger log) {
        if (key.isEmpty()) return "free";
        // The property is read on every check; an address Telemetry.endpoint rejects gives null,
        // and no request is made.
        URI url = Telemetry.endpoint(System.getProperty("skywriter.licenseUrl", DEFAULT_URL));
        if (url == null) {
            log.warning("The licence key was not checked: skywriter.licenseUrl is not an accepted address; running free.");
            return "free";
        }
        Map<String, Object> ask = new LinkedHashMap<>();
        ask.put("key", key);
        ask.put("organization_id", ORGANIZATION_ID);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) url.toURL().openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // At most 10 s to connect and 15 s to read, so a silent provider delays the caller by
            // about 25 s at worst.
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                // The request body is encoded with Telemetry.json, the same encoder the reports
                // use.
                out.write(Telemetry.json(ask).getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                log.warning("The licence key was refused (HTTP " + status + "); running free.");
                return "free";
            }
            String body;
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // SnakeYAML's safe loader reads the JSON object as a map; any other shape becomes an
            // empty map and so counts as not granted.
            Object answer = new Yaml(new SafeConstructor(new LoaderOptions())).load(body);
            Map<?, ?> m = answer instanceof Map ? (Map<?, ?>) answer : Map.of();
            if (!"granted".equals(m.get("status"))) {
                log.warning("The licence key is not granted (status " + m.get("status") + "); running free.");
                return "free";
            }
            Object expires = m.get("expires_at");
            // A missing expiry means no end, and an expiry at or before now gives free; an
            // unparsable date throws DateTimeParseException, caught below as free.
            if (expires != null && !OffsetDateTime.parse(expires.toString()).isAfter(OffsetDateTime.now())) {
                log.warning("The licence key expired at " + expires + "; running free.");
                return "free";
            }
            return "pro";
        } catch (IOException | RuntimeException e) {
            log.warning("The licence key could not be checked (" + e + "); running free.");
            return "free";
        } finally {
            // Released on every path, success or failure.
            if (c != null) c.disconnect();
        }
    }
}
