/* Stand-in Sponge server (not Sponge's code): loads plugins, fires their events and plays the console and players. */
package stubs.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.inject.Guice;
import com.google.inject.Key;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.spongepowered.api.Game;
import org.spongepowered.api.MinecraftVersion;
import org.spongepowered.api.Platform;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.CommandCompletion;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.command.parameter.ArgumentReader;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.service.permission.Subject;
import org.spongepowered.api.util.Tristate;
import org.spongepowered.api.util.metric.MetricsConfigManager;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;
import org.spongepowered.plugin.metadata.builtin.StandardPluginMetadata;

/**
 * The game and the server in one: one runs at a time (it installs itself with
 * {@link Sponge#setGame}). Everything shown to the console or a player goes to {@code out}.
 */
public final class Host implements Game, Server, Scheduler, MetricsConfigManager {

    private static final Logger LOG = LogManager.getLogger("server");
    private static final String METADATA = "META-INF/sponge_plugins.json";
    private static final String USAGE = "Lines: <command> | join <name> <ip> [permission ...] | chat <name> <message>"
            + " | as <name> <command> | leave <name> | tab <command> | stop";
    private static volatile Host current;

    private final Path workDir;
    private final Consumer<String> out;
    private final Events events = new Events();
    private final Map<String, Command.Raw> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Recipient console = new Recipient(this, "Console", permission -> true);
    private final ScheduledExecutorService executor;
    /** The server's main thread: console lines, lifecycle events and {@link #scheduler()} tasks run on it. */
    private final ScheduledExecutorService main;
    private volatile Thread serverThread;
    private volatile boolean stopped;

    private final Platform platform = new Platform() {
        @Override
        public MinecraftVersion minecraftVersion() {
            // This version is fixed. Sponge reports the Minecraft version the server actually
            // runs.
            return () -> "1.21.1";
        }

        /** The host itself, whichever component is asked for. */
        @Override
        public PluginContainer container(final Component component) {
            // A new container is built on every call, and all components get the same id. Sponge
            // keeps separate containers for its API, its implementation and the game.
            return new Plugin(new StandardPluginMetadata.Builder().id("sponge").name("Stand-in Sponge server")
                    .entrypoint(Main.class.getName()).version("1.21.1").build(), Host.class.getClassLoader());
        }
    };

    /** Installs this host as the running game; {@code workDir} holds {@code mods/} and {@code config/}. */
    public Host(final Path workDir, final Consumer<String> out) {
        this.workDir = workDir.toAbsolutePath();
        this.out = out;
        final AtomicInteger threads = new AtomicInteger();
        this.executor = Executors.newScheduledThreadPool(4, r -> {
            final Thread t = new Thread(r, "async-scheduler-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.main = Executors.newSingleThreadScheduledExecutor(r -> {
            serverThread = new Thread(r, "Server thread");
            serverThread.setDaemon(true);
            return serverThread;
        });
        current = this;
        logToHost();
        Sponge.setGame(this);
    }

    // ---- Loading and lifecycle ----

    /** Loads the plugins of every jar in {@code mods/}. */
    public void loadMods() throws IOException {
        final Path mods = workDir.resolve("mods");
        if (!Files.isDirectory(mods)) {
            LOG.warn("No mods folder at " + mods);
            return;
        }
        try (Stream<Path> jars = Files.list(mods)) {
            for (final Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                final URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Host.class.getClassLoader());
                final URL metadata = loader.findResource(METADATA);
                if (metadata == null) {
                    LOG.warn("Skipped " + jar.getFileName() + ": no " + METADATA);
                } else {
                    load(loader, metadata);
                }
            }
        }
    }

    /** Loads the plugins described on the current classpath (tests). */
    public void loadClasspath() throws IOException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (final URL metadata : Collections.list(loader.getResources(METADATA))) {
            load(loader, metadata);
        }
    }

    private void load(final ClassLoader loader, final URL json) throws IOException {
        try (Reader reader = new InputStreamReader(json.openStream(), StandardCharsets.UTF_8)) {
            for (final PluginMetadata metadata : MetadataParser.read(reader).metadata()) {
                final Plugin plugin = new Plugin(metadata, loader);
                final Path config = workDir.resolve("config");
                try {
                    plugin.instance = Guice.createInjector(binder -> {
                        binder.bind(PluginContainer.class).toInstance(plugin);
                        binder.bind(Logger.class).toInstance(plugin.logger);
                        binder.bind(Key.get(Path.class, configDir(true))).toInstance(config);
                        binder.bind(Key.get(Path.class, configDir(false))).toInstance(config.resolve(metadata.id()));
                    }).getInstance(Class.forName(metadata.entrypoint(), true, loader));
                } catch (final Exception | LinkageError e) {
                    LOG.error("Could not build plugin " + metadata.id(), e);
                    continue;
                }
                events.registerListeners(plugin, plugin.instance);
                LOG.info("Loaded plugin " + metadata.id() + " " + metadata.version());
            }
        }
    }

    /** The {@code @ConfigDir} annotation with the given sharedRoot, as Guice keys need it. */
    private static Annotation configDir(final boolean sharedRoot) {
        try {
            final Annotation[][] params = Host.class.getDeclaredMethod("configDirs", Path.class, Path.class).getParameterAnnotations();
            return params[sharedRoot ? 0 : 1][0];
        } catch (final NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unused")
    private static void configDirs(@ConfigDir(sharedRoot = true) final Path shared, @ConfigDir(sharedRoot = false) final Path own) {
    }

    /** Fires the start-up events in Sponge's order. */
    public void start() {
        final Cause cause = Cause.of(this);
        onServerThread(() -> {
            // Only these three lifecycle events are fired. Sponge fires more between plugin
            // construction and start, such as StartingEngineEvent.
            events.post((ConstructPluginEvent) () -> cause);
            events.post(new Events.Commands(cause, commands));
            events.post(new Events.Started(cause, this));
        });
        LOG.info("Server started; " + USAGE);
    }

    /** Fires StoppingEngineEvent and ends the schedulers; a second call does nothing. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        // Only StoppingEngineEvent is fired on shutdown. Sponge follows it with
        // StoppedEngineEvent.
        onServerThread(() -> events.post(new Events.Stopping(Cause.of(this), this)));
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOG.info("Server stopped");
        main.shutdownNow();
    }

    /** Runs the work on the server thread (at once when already there) and waits for it. */
    private void onServerThread(final Runnable work) {
        if (Thread.currentThread() == serverThread) {
            work.run();
            return;
        }
        try {
            main.submit(work).get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    // ---- Console lines ----

    /** Runs one console line on the server thread; false once the server has stopped. */
    public boolean handle(final String input) {
        onServerThread(() -> run(input));
        return !stopped;
    }

    private void run(final String input) {
        final String line = input.strip();
        final String[] words = line.split("\\s+", 3);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(line.split("\\s+"));
                case "chat" -> chat(online(words[1]), words[2]);
                case "as" -> dispatch(online(words[1]), words[2], false);
                case "leave" -> online(words[1]).leave();
                case "tab" -> dispatch(console, input.stripLeading().substring(3).stripLeading(), true);
                default -> dispatch(console, line, false);
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            print("[server] " + USAGE);
        } catch (final IllegalArgumentException e) {
            print("[server] " + e.getMessage());
        }
    }

    private Player online(final String name) {
        return player(name).map(Player.class::cast).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private void join(final String[] words) {
        if (player(words[1]).isPresent()) {
            throw new IllegalArgumentException(words[1] + " is already online");
        }
        final InetSocketAddress address;
        try {
            // Only IP literals, so no name is ever looked up.
            if (!words[2].matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) {
                throw new IOException();
            }
            address = new InetSocketAddress(InetAddress.getByName(words[2]), 25565);
        } catch (final IOException e) {
            throw new IllegalArgumentException("Bad IP: " + words[2]);
        }
        final Player player = new Player(this, words[1], address, new HashSet<>(Arrays.asList(words).subList(3, words.length)));
        // A joining player gets only Auth and then Join. Sponge also fires a Login event between
        // the two.
        final Events.Auth auth = events.post(new Events.Auth(player.connection));
        final Component refusal = player.admit(auth.isCancelled());
        if (refusal != null) {
            show(player.name + " refused", refusal);
            return;
        }
        print("[" + player.name + " joined]");
        events.post(new Events.Join(player));
    }

    private void chat(final Player player, final String message) {
        if (!events.post(new Events.Chat(player, Component.text(message))).isCancelled()) {
            print("[chat] <" + player.name + "> " + message);
        }
    }

    /** Runs (or with {@code complete} tab-completes) a command line as the console or a player. */
    private void dispatch(final Recipient who, final String input, final boolean complete) {
        final String line = input.startsWith("/") ? input.substring(1) : input;
        final int space = line.indexOf(' ');
        final String alias = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        final String rest = space < 0 ? "" : line.substring(space + 1);
        final Command.Raw command = commands.get(alias);
        final CommandCause cause = new CommandCause() {
            @Override
            public Audience audience() {
                return who;
            }

            @Override
            public Subject subject() {
                return who;
            }
        };
        if (command == null) {
            who.sendMessage(Component.text("Unknown command: " + alias));
        } else if (!command.canExecute(cause)) {
            who.sendMessage(Component.text("You do not have permission to use this command."));
        } else {
            try {
                if (complete) {
                    who.sendMessage(Component.text("Completions: " + command.complete(cause, reader(rest)).stream()
                            .map(CommandCompletion::completion).collect(Collectors.joining(", "))));
                } else {
                    command.process(cause, reader(rest));
                }
            } catch (final CommandException e) {
                who.sendMessage(e.componentMessage());
            } catch (final RuntimeException e) {
                who.sendMessage(Component.text("An error occurred while running the command."));
                LOG.error("Command /" + line + " failed", e);
            }
        }
    }

    private static ArgumentReader.Mutable reader(final String remaining) {
        return () -> remaining;
    }

    // ---- Output ----

    /** Prints one line to the console output. */
    void print(final String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    /** Prints a message as plain text, one line per line, under a label (the recipient's name). */
    void show(final String label, final Component message) {
        final String text = PlainTextComponentSerializer.plainText().serialize(message).replaceAll("§.", "");
        synchronized (out) {
            for (final String line : text.split("\n")) {
                if (!line.isBlank()) {
                    out.accept("[" + label + "] " + line);
                }
            }
        }
    }

    /** Sends log4j's output (with a simple pattern) to the running host's output. */
    private static void logToHost() {
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        final Configuration config = context.getConfiguration();
        if (config.getAppender("host") != null) {
            return;
        }
        final PatternLayout layout = PatternLayout.newBuilder().withPattern("[%level] [%logger] %msg%n%throwable").build();
        final AbstractAppender appender = new AbstractAppender("host", null, layout, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(final LogEvent event) {
                for (final String line : layout.toSerializable(event).split("\\R")) {
                    current.print(line);
                }
            }
        };
        appender.start();
        config.addAppender(appender);
        final LoggerConfig root = config.getRootLogger();
        new ArrayList<>(root.getAppenders().keySet()).forEach(root::removeAppender);
        root.addAppender(appender, Level.INFO, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();
    }

    // ---- Players ----

    void add(final Player player) {
        online.put(player.name.toLowerCase(Locale.ROOT), player);
    }

    /** Takes a player off the server and fires Disconnect. */
    void remove(final Player player) {
        online.remove(player.name.toLowerCase(Locale.ROOT));
        events.post(new Events.Disconnect(player));
    }

    @Override
    public Collection<ServerPlayer> onlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Optional<ServerPlayer> player(final String name) {
        return Optional.ofNullable(online.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Optional<ServerPlayer> player(final UUID uniqueId) {
        return onlinePlayers().stream().filter(p -> p.uniqueId().equals(uniqueId)).findFirst();
    }

    @Override
    public boolean isOnlineModeEnabled() {
        // This is always false. Sponge reports the server's configured online-mode setting.
        return false;
    }

    // ---- Game, platform, scheduler, metrics ----

    @Override
    public Server server() {
        return this;
    }

    @Override
    public Platform platform() {
        return platform;
    }

    @Override
    public EventManager eventManager() {
        return events;
    }

    @Override
    public Scheduler asyncScheduler() {
        return this;
    }

    /** Tasks on the server thread. */
    @Override
    public Scheduler scheduler() {
        // Delays and intervals here are wall-clock times handled by the executor. Sponge's
        // main-thread scheduler checks its tasks once per server tick.
        return task -> schedule(main, task);
    }

    @Override
    public MetricsConfigManager metricsConfigManager() {
        return this;
    }

    /** No plugin may send metrics here. */
    @Override
    public Tristate effectiveCollectionState(final PluginContainer container) {
        // Sponge answers from the server owner's global and per-plugin metrics settings. Here the
        // state is UNDEFINED whatever container is passed.
        return Tristate.UNDEFINED;
    }

    /** Runs the task on the async threads. */
    @Override
    public ScheduledTask submit(final Task task) {
        return schedule(executor, task);
    }

    /** Runs the task on those threads after its delay, and again every interval when it has one. */
    private static ScheduledTask schedule(final ScheduledExecutorService on, final Task task) {
        final Runnable run = () -> {
            try {
                task.execute().run();
            } catch (final RuntimeException | Error e) {
                LOG.error("Task of " + task.plugin().metadata().id() + " failed", e);
            }
        };
        final long delay = task.delay().toNanos();
        final long interval = task.interval().toNanos();
        final ScheduledFuture<?> future = interval > 0
                ? on.scheduleAtFixedRate(run, delay, interval, TimeUnit.NANOSECONDS)
                : on.schedule(run, delay, TimeUnit.NANOSECONDS);
        return () -> future.cancel(false);
    }

    /** A loaded plugin: its metadata, logger, instance and resources. */
    private static final class Plugin implements PluginContainer {
        private final PluginMetadata metadata;
        private final ClassLoader loader;
        private final Logger logger;
        private Object instance;

        Plugin(final PluginMetadata metadata, final ClassLoader loader) {
            this.metadata = metadata;
            this.loader = loader;
            this.logger = LogManager.getLogger(metadata.id());
        }

        @Override
        public PluginMetadata metadata() {
            return metadata;
        }

        @Override
        public Logger logger() {
            return logger;
        }

        @Override
        public Object instance() {
            return instance;
        }

        @Override
        public Optional<URI> locateResource(final URI relative) {
            final URL url = loader.getResource(relative.getPath().replaceFirst("^/", ""));
            try {
                return url == null ? Optional.empty() : Optional.of(url.toURI());
            } catch (final URISyntaxException e) {
                return Optional.empty();
            }
        }
    }
}
