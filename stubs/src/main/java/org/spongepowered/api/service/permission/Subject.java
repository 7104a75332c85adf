/* Stand-in for Sponge's API (not Sponge's code): only what the plugin and bstats-sponge call, written from those callers. */
package org.spongepowered.api.service.permission;

public interface Subject {

    boolean hasPermission(String permission);
}
