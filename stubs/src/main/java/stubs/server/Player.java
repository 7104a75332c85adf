/* Stand-in Sponge server (not Sponge's code): a player typed in at the console, and their connection. */
package stubs.server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.profile.GameProfile;

/** A player: authenticating, then online, then gone. */
final class Player extends Recipient implements ServerPlayer {

    private enum State { AUTH, ONLINE, GONE }

    private final UUID uuid;
    private final InetSocketAddress address;
    private State state = State.AUTH;
    private Component refusal;

    final GameProfile profile = new GameProfile() {
        @Override
        public UUID uniqueId() {
            return uuid;
        }

        @Override
        public Optional<String> name() {
            // The name is always present in this stub, whereas a Sponge GameProfile can come
            // without one.
            return Optional.of(name);
        }
    };

    final ServerSideConnection connection = new ServerSideConnection() {
        @Override
        public GameProfile profile() {
            return profile;
        }

        @Override
        public InetSocketAddress address() {
            return address;
        }

        @Override
        public void close(final Component reason) {
            kick(reason);
        }
    };

    Player(final Host host, final String name, final InetSocketAddress address, final Set<String> permissions) {
        super(host, name, permissions::contains);
        // The UUID is always the offline-mode one derived from the name, as Minecraft computes it
        // for servers not in online mode; an online-mode Sponge server would give the account's
        // Mojang UUID instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
    }

    /** Messages to a player who is not online go nowhere. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(final Identity source, final Component message, final MessageType type) {
        if (isOnline()) {
            super.sendMessage(source, message, type);
        }
    }

    /** Ends authentication: null when the player is now online, else why they were refused. */
    Component admit(final boolean cancelled) {
        synchronized (this) {
            if (refusal == null && !cancelled) {
                state = State.ONLINE;
                host.add(this);
                return null;
            }
            state = State.GONE;
        }
        return refusal != null ? refusal : Component.text("Disconnected");
    }

    /** While authenticating this refuses the login; once online it kicks. */
    @Override
    public boolean kick(final Component message) {
        synchronized (this) {
            if (state == State.AUTH && refusal == null) {
                refusal = message;
                return true;
            }
            if (state != State.ONLINE) {
                return false;
            }
            state = State.GONE;
        }
        host.show(name + " kicked", message);
        host.remove(this);
        return true;
    }

    /** The player quits by themselves. */
    void leave() {
        synchronized (this) {
            if (state != State.ONLINE) {
                return;
            }
            state = State.GONE;
        }
        host.print("[" + name + " left]");
        host.remove(this);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public UUID uniqueId() {
        return uuid;
    }

    @Override
    public ServerSideConnection connection() {
        return connection;
    }

    @Override
    public synchronized boolean isOnline() {
        return state == State.ONLINE;
    }
}
