/*
 * Builds the plugin's parts in a set order and keeps them in fields that the other classes reach
 * through the accessors at the end. Settings and messages are loaded first so the licence check
 * and banner can use them, and the store is loaded before guards are rebuilt, listeners
 * registered, timers started and the command bound. reload() repeats those reads on the same
 * parts. onDisable clears floating texts, stops telemetry and cancels every scheduled task.
 */
package fyi.coolapps.skywriter;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plug-in: reads the settings and messages, checks the licence, and starts the parts that build, show,
 * protect and report.
 */
public final class Skywriter extends JavaPlugin {

    private final Messages messages = new Messages(this);
    private Settings settings;
    private Store store;
    /**
     * Free until the licence check has run.
     */
    private String tier = "free";
    private BlockTexts blockTexts;
    private Floating floating;
    private Sparkles sparkles;
    private Telemetry telemetry;
    private BukkitTask floatTask, sparkleTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages.load(settings.language);
        // Runs on the enabling thread, so enabling waits for the licence answer, up to License's
        // timeouts.
        tier = License.check(settings.licenseKey, getLogger());
        String version = getDescription().getVersion();
        getLogger().info(settings.banner ? Banner.art(version, tier) : Banner.line(version, tier, Banner.consoleIsUtf8()));
        store = new Store(getDataFolder(), getLogger());
        blockTexts = new BlockTexts(this);
        floating = new Floating(this);
        sparkles = new Sparkles(this, blockTexts);
        telemetry = new Telemetry(this, getDataFolder());
        floating.sweep();
        store.load();
        blockTexts.loadGuards();
        getServer().getPluginManager().registerEvents(blockTexts, this);
        getServer().getPluginManager().registerEvents(telemetry, this);
        startTimers();
        telemetry.setEnabled(settings.telemetry);
        if (settings.updatesCheck) new Updates(this, getFile().getName()).start(settings.updatesDownload);
        getCommand("skywriter").setExecutor(new Commands(this));
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after onEnable stopped part way.
        if (floating != null) floating.removeAll();
        if (telemetry != null) telemetry.stop();
        // Cancels every task this plugin scheduled, both timers included.
        getServer().getScheduler().cancelTasks(this);
    }

    /** /skywriter reload: everything read again, the texts shown anew, the licence checked again. */
    void reload() {
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages.load(settings.language);
        store.load();
        blockTexts.loadGuards();
        floating.removeAll();
        sparkles.forgetAll();
        // startTimers cancels the old timers first, so a reload never runs two of each, and a
        // changed frameTicks takes effect here.
        startTimers();
        tier = License.check(settings.licenseKey, getLogger());
        telemetry.setEnabled(settings.telemetry);
    }

    private void startTimers() {
        if (floatTask != null) floatTask.cancel();
        if (sparkleTask != null) sparkleTask.cancel();
        int frame = settings.frameTicks;
        // frame is read once per start, so the timer period and the value given to tick stay
        // equal.
        floatTask = getServer().getScheduler().runTaskTimer(this, () -> floating.tick(frame), frame, frame);
        sparkleTask = getServer().getScheduler().runTaskTimer(this, sparkles::tick, Sparkles.PERIOD, Sparkles.PERIOD);
    }

    Messages messages() { return messages; }
    Settings settings() { return settings; }
    Store store() { return store; }
    BlockTexts blockTexts() { return blockTexts; }
    Floating floating() { return floating; }
    Sparkles sparkles() { return sparkles; }
    Telemetry telemetry() { return telemetry; }
    /**
     * Any tier other than free counts as pro.
     */
    boolean pro() { return !"free".equals(tier); }
    String language() { return settings.language; }
    String licenseTier() { return tier; }
}
