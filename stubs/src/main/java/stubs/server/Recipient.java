/* Stand-in Sponge server (not Sponge's code): whoever messages are printed for, the console or a player. */
package stubs.server;

import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.service.permission.Subject;

/** Prints what it is sent under its name and answers permission checks. */
class Recipient implements Audience, Subject {

    final Host host;
    final String name;
    private final Predicate<String> permissions;

    Recipient(final Host host, final String name, final Predicate<String> permissions) {
        this.host = host;
        this.name = name;
        this.permissions = permissions;
    }

    /** Every other sendMessage of Audience ends here. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(final Identity source, final Component message, final MessageType type) {
        host.show(name, message);
    }

    @Override
    public boolean hasPermission(final String permission) {
        return permissions.test(permission);
    }
}
