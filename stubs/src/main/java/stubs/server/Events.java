/* Stand-in Sponge server (not Sponge's code): the event manager and the events the host fires. */
package stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.filter.cause.First;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.event.message.PlayerChatEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.plugin.PluginContainer;

/** Calls the {@link Listener} methods whose event parameter fits, in {@link Order}. */
final class Events implements EventManager {

    private static final Logger LOG = LogManager.getLogger("server");

    private record Handler(Object target, Method method, Order order, Class<?> type, Class<?> first) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public EventManager registerListeners(final PluginContainer plugin, final Object listener) {
        for (final Method method : listener.getClass().getMethods()) {
            final Listener listen = method.getAnnotation(Listener.class);
            if (listen == null) {
                continue;
            }
            final Class<?>[] params = method.getParameterTypes();
            final boolean first = params.length == 2 && method.getParameters()[1].isAnnotationPresent(First.class);
            handlers.add(new Handler(listener, method, listen.order(), params[0], first ? params[1] : null));
        }
        // Stable: handlers of one order keep the order they were registered in.
        handlers.sort(Comparator.comparing(Handler::order));
        return this;
    }

    /** Fires the event; a listener's exception is logged and the next listener still runs. */
    <E extends Event> E post(final E event) {
        // Every matching handler runs, even after an earlier one has cancelled the event. Sponge,
        // by default, skips listeners for cancelled events unless they opt in with @IsCancelled.
        for (final Handler h : handlers) {
            if (!h.type.isInstance(event)) {
                continue;
            }
            // Of Sponge's parameter filters, only @First on a second parameter is read here. Any
            // other filter annotation has no effect on whether the listener is called.
            final Optional<?> first = h.first == null ? Optional.of(event) : event.cause().first(h.first);
            if (first.isEmpty()) {
                continue;
            }
            try {
                h.method.invoke(h.target, h.first == null ? new Object[] {event} : new Object[] {event, first.get()});
            } catch (final InvocationTargetException e) {
                LOG.error("Listener " + h.method + " failed", e.getCause());
            } catch (final IllegalAccessException e) {
                LOG.error("Cannot call listener " + h.method, e);
            }
        }
        return event;
    }

    /** What every event here shares: its cause, and a cancelled flag for the cancellable ones. */
    abstract static class Base implements Event {
        private final Cause cause;
        private volatile boolean cancelled;

        Base(final Cause cause) {
            this.cause = cause;
        }

        @Override
        public Cause cause() {
            return cause;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(final boolean cancel) {
            cancelled = cancel;
        }
    }

    static final class Commands extends Base implements RegisterCommandEvent<Command.Raw> {
        private final Map<String, Command.Raw> commands;

        Commands(final Cause cause, final Map<String, Command.Raw> commands) {
            super(cause);
            this.commands = commands;
        }

        @Override
        public void register(final PluginContainer container, final Command.Raw command, final String alias, final String... aliases) {
            // The container argument is ignored and each alias is stored bare and lower-cased, so
            // a later registration of the same alias replaces the earlier one. Sponge also
            // registers every alias under the plugin's id as a namespace.
            commands.put(alias.toLowerCase(), command);
            for (final String a : aliases) {
                commands.put(a.toLowerCase(), command);
            }
        }
    }

    static final class Started extends Base implements StartedEngineEvent<Server> {
        private final Server server;

        Started(final Cause cause, final Server server) {
            super(cause);
            this.server = server;
        }

        @Override
        public Server engine() {
            return server;
        }
    }

    static final class Stopping extends Base implements StoppingEngineEvent<Server> {
        private final Server server;

        Stopping(final Cause cause, final Server server) {
            super(cause);
            this.server = server;
        }

        @Override
        public Server engine() {
            return server;
        }
    }

    static final class Auth extends Base implements ServerSideConnectionEvent.Auth {
        private final ServerSideConnection connection;

        Auth(final ServerSideConnection connection) {
            super(Cause.of(connection, connection.profile()));
            this.connection = connection;
        }

        @Override
        public ServerSideConnection connection() {
            return connection;
        }
    }

    static final class Join extends Base implements ServerSideConnectionEvent.Join {
        private final ServerPlayer player;

        Join(final ServerPlayer player) {
            super(Cause.of(player));
            this.player = player;
        }

        @Override
        public ServerPlayer player() {
            return player;
        }
    }

    static final class Disconnect extends Base implements ServerSideConnectionEvent.Disconnect {
        private final ServerPlayer player;

        Disconnect(final ServerPlayer player) {
            super(Cause.of(player));
            this.player = player;
        }

        @Override
        public ServerPlayer player() {
            return player;
        }
    }

    static final class Chat extends Base implements PlayerChatEvent {
        private final Component message;

        Chat(final ServerPlayer player, final Component message) {
            super(Cause.of(player));
            this.message = message;
        }

        @Override
        public Component message() {
            return message;
        }
    }
}
