/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.profile;

import java.util.Optional;
import java.util.UUID;

public interface GameProfile {

    UUID uniqueId();

    Optional<String> name();
}
