/*
 * Starts the plugin on the Sponge server. The injected constructor creates the bStats metrics
 * handle. The server-start handler loads config first, then adds charts and builds the remote API
 * client, but only when a usable key is set. It then constructs the managers, registers listeners
 * and starts the auto-updater. Managers, listeners and commands receive this object and reach
 * shared services through its getters, which return null until server start has run. One atomic
 * counter is shared between an increment callback given to the API client and the bStats chart
 * that drains it, and shutdown skips any service that was never created.
 */
package com.belrirex.sponge;

import com.google.inject.Inject;
import com.belrirex.sponge.alerts.AlertManager;
import com.belrirex.sponge.api.BelriRexAPI;
import com.belrirex.sponge.automod.AutoModManager;
import com.belrirex.sponge.bstats.charts.SimplePie;
import com.belrirex.sponge.bstats.charts.SingleLineChart;
import com.belrirex.sponge.bstats.sponge.Metrics;
import com.belrirex.sponge.command.BelriRexCommand;
import com.belrirex.sponge.command.ReportCommand;
import com.belrirex.sponge.config.ConfigManager;
import com.belrirex.sponge.listener.ChatListener;
import com.belrirex.sponge.listener.PlayerConnectionListener;
import com.belrirex.sponge.listener.PlayerDisconnectListener;
import com.belrirex.sponge.listener.StaffIPProtectionListener;
import com.belrirex.sponge.report.ReportManager;
import com.belrirex.sponge.session.SessionManager;
import com.belrirex.sponge.update.AutoUpdater;
import com.belrirex.sponge.warn.WarnManager;
import com.belrirex.sponge.webhook.WebhookManager;
import com.belrirex.sponge.whitelist.WhitelistManager;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

@Plugin("belrirex")
public class BelriRexPlugin {

    /**
     * Set by the constructor, so it stays null until Sponge has built the plugin; it gives static
     * access to that one instance.
     */
    private static BelriRexPlugin instance;
    
    private final PluginContainer pluginContainer;
    private final Logger logger;
    private final Path dataDirectory;
    private final Metrics.Factory metricsFactory;
    
    /**
     * The fields from here through reportManager are assigned only in onServerStart, so they are
     * null before that event, and api also stays null when no usable key is configured.
     */
    private ConfigManager configManager;
    private BelriRexAPI api;
    private WhitelistManager whitelistManager;
    private WebhookManager webhookManager;
    private WarnManager warnManager;
    private SessionManager sessionManager;
    private AlertManager alertManager;
    private AutoModManager autoModManager;
    private ReportManager reportManager;
    private Metrics metrics;

    /**
     * Counts IP lookups between bStats submissions: the API client is given a callback that
     * increments it, and the ip_lookups chart reads and zeroes it.
     */
    private final AtomicInteger ipLookupCounter = new AtomicInteger(0);

    @Inject
    public BelriRexPlugin(
            final PluginContainer pluginContainer,
            final Logger logger,
            @ConfigDir(sharedRoot = false) final Path dataDirectory,
            final Metrics.Factory metricsFactory) {
        this.pluginContainer = pluginContainer;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
        // bStats sets itself up in ConstructPluginEvent, so Metrics is made before that event.
        this.metrics = metricsFactory.make(24623);
        instance = this;
    }

    /**
     * Order matters here: config must load before the API client and every manager, since
     * all of them read settings from ConfigManager.
     */
    @Listener
    public void onServerStart(final StartedEngineEvent<Server> event) {
        configManager = new ConfigManager(this);
        configManager.loadConfig();
        
        logger.info("==========================================");
        logger.info("BelriRex v1.3.10 by BelriRex");
        logger.info("Platform: Sponge | MC: 1.16.5 - 1.21.1");
        logger.info("https://belrirex.com");
        logger.info("==========================================");

        // Chart setup is wrapped so that a bStats failure only logs a warning and startup goes on
        // to API and manager setup.
        try {
            metrics.addCustomChart(new SimplePie("platform", () -> "Sponge"));
            // Buckets the running version by substring, checked from newest down: a name of 1.20.4
            // fails the 1.21 test and returns 1.20, and a name matching none of the six becomes
            // Other.
            metrics.addCustomChart(new SimplePie("minecraft_version", () -> {
                final String version = Sponge.platform().minecraftVersion().name();
                if (version.contains("1.21")) return "1.21";
                if (version.contains("1.20")) return "1.20";
                if (version.contains("1.19")) return "1.19";
                if (version.contains("1.18")) return "1.18";
                if (version.contains("1.17")) return "1.17";
                if (version.contains("1.16")) return "1.16";
                return "Other";
            }));
            // Reports the lookups since the last submission and resets the counter
            metrics.addCustomChart(new SingleLineChart("ip_lookups", () -> {
                // getAndSet reads and resets in one atomic step, so an increment racing with a
                // submission lands in either this count or the next one, never in neither; after
                // three lookups this returns 3 and the counter restarts at 0.
                return ipLookupCounter.getAndSet(0);
            }));
            logger.info("bStats metrics initialized successfully");
        } catch (final Exception e) {
            logger.warn("Failed to initialize bStats: " + e.getMessage());
        }

        final String apiKey = configManager.getApiKey();
        // The key counts as configured only when it is non-null, non-empty and not the placeholder
        // text; failing any of these leaves api null, so IP checking stays off.
        final boolean apiKeyConfigured = apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR_API_KEY_HERE");

        if (!apiKeyConfigured) {
            logger.warn("========================================");
            logger.warn("API KEY NOT CONFIGURED!");
            logger.warn("IP checking will be DISABLED until configured.");
            logger.warn("Get a key at: https://belrirex.com/dashboard/api-keys");
            logger.warn("========================================");
            api = null;
        } else {
            // Timeouts and the retry policy come from config; the final lambda is the callback
            // through which the client adds to ipLookupCounter.
            api = new BelriRexAPI(apiKey,
                configManager.getConnectTimeout(),
                configManager.getReadTimeout(),
                configManager.getRetryMaxAttempts(),
                configManager.getRetryInitialDelay(),
                configManager.getRetryMaxDelay(),
                configManager.getRetryMultiplier(),
                () -> ipLookupCounter.incrementAndGet()
            );

            // Validation runs asynchronously and does not hold up startup; a rejected key only
            // logs errors, and a failed request is logged as a warning, with exceptionally
            // returning null so the chain completes normally.
            api.validateApiKey().thenAccept(valid -> {
                if (!valid) {
                    logger.error("========================================");
                    logger.error("INVALID API KEY!");
                    logger.error("Your API key was rejected by the BelriRex API.");
                    logger.error("Please check your API key in config.toml");
                    logger.error("Get a valid key at: https://belrirex.com/dashboard/api-keys");
                    logger.error("The plugin will continue running but IP checks will FAIL.");
                    logger.error("========================================");
                } else {
                    logger.info("API key validated successfully.");
                }
            }).exceptionally(e -> {
                logger.warn("Could not validate API key on startup: " + e.getMessage());
                return null;
            });

            // Registration is attempted only with player tracking enabled; a returned id of zero
            // or below is logged as failure, and so is an exception.
            if (configManager.isPlayerTrackingEnabled()) {
                api.registerServer(
                    configManager.getServerName(),
                    configManager.getServerIp(),
                    configManager.getServerPort(),
                    configManager.getServerType()
                ).thenAccept(serverId -> {
                    if (serverId > 0) {
                        logger.info("Server registered with BelriRex API (ID: " + serverId + ")");
                    } else {
                        logger.warn("Failed to register server with BelriRex API");
                    }
                }).exceptionally(e -> {
                    logger.warn("Failed to register server: " + e.getMessage());
                    return null;
                });
            }
        }

        // Managers are built after api is assigned, so any of them calling getAPI during
        // construction sees its final value, which may be null.
        whitelistManager = new WhitelistManager(this);
        webhookManager = new WebhookManager(this);
        warnManager = new WarnManager(this);
        sessionManager = new SessionManager(this);
        alertManager = new AlertManager(this);
        autoModManager = new AutoModManager(this);
        reportManager = new ReportManager(this);

        Sponge.eventManager().registerListeners(pluginContainer, new PlayerConnectionListener(this));
        Sponge.eventManager().registerListeners(pluginContainer, new PlayerDisconnectListener(this));
        Sponge.eventManager().registerListeners(pluginContainer, new ChatListener(this));
        // The setting is read once here, so changing staff IP protection in config has no effect
        // until this handler runs again.
        if (configManager.isStaffIPProtectionEnabled()) {
            Sponge.eventManager().registerListeners(pluginContainer, new StaffIPProtectionListener(this));
        }

        logger.info("BelriRex has been enabled successfully!");

        autoUpdater = new AutoUpdater(this);
        autoUpdater.start();
    }

    @Listener
    public void onRegisterCommands(final RegisterCommandEvent<Command.Raw> event) {
        // The main command answers to three aliases; report has one.
        event.register(pluginContainer, new BelriRexCommand(this), "belrirex", "pc", "protect");
        event.register(pluginContainer, new ReportCommand(this), "report");
    }

    @Listener
    public void onServerStop(final StoppingEngineEvent<Server> event) {
        // Each null check skips a service that was never created, as when the server stops before
        // start finished or no API key was set; a pending update is applied before the updater is
        // stopped.
        if (autoUpdater != null) {
            autoUpdater.applyPendingUpdate();
            autoUpdater.stop();
        }
        if (sessionManager != null) {
            sessionManager.clearAll();
        }
        if (api != null) {
            api.shutdown();
        }
        if (warnManager != null) {
            warnManager.shutdown();
        }
        logger.info("BelriRex has been disabled.");
    }

    public static BelriRexPlugin getInstance() {
        return instance;
    }

    public PluginContainer getPluginContainer() {
        return pluginContainer;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public BelriRexAPI getAPI() {
        return api;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }

    public WarnManager getWarnManager() {
        return warnManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    public AutoModManager getAutoModManager() {
        return autoModManager;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    /**
     * Hardcoded; it matches the version printed in the startup banner.
     */
    public String getPluginVersion() {
        return "1.3.10";
    }

    public Path getPluginPath() {
        // Resolves the jar or class directory this class was loaded from; any failure, such as a
        // null code source or a location that is not a valid URI, yields null, so callers must
        // check.
        try {
            return Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Created and started at the end of onServerStart, so it is null before then.
     */
    private AutoUpdater autoUpdater;

    public AutoUpdater getAutoUpdater() {
        return autoUpdater;
    }

    public AtomicInteger getIpLookupCounter() {
        return ipLookupCounter;
    }
}
