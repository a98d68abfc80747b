// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit;

/**
 * Only named by Location; the server stand-in has no worlds.
 */
public interface World {
}
