/*
 * Stands in for the Minecraft server's API: lookups of the game's registered things by key; here
 * the vanilla enchantments.
 */
package org.bukkit;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {

    Registry<Enchantment> ENCHANTMENT = Stream.of("protection", "fire_protection", "feather_falling",
                    "blast_protection", "projectile_protection", "respiration", "aqua_affinity", "thorns",
                    "depth_strider", "frost_walker", "binding_curse", "soul_speed", "swift_sneak", "sharpness",
                    "smite", "bane_of_arthropods", "knockback", "fire_aspect", "looting", "sweeping",
                    "efficiency", "silk_touch", "unbreaking", "fortune", "power", "punch", "flame", "infinity",
                    "luck_of_the_sea", "lure", "loyalty", "impaling", "riptide", "channeling", "multishot",
                    "quick_charge", "piercing", "mending", "vanishing_curse")
            .map(NamespacedKey::minecraft)
            .collect(Collectors.toUnmodifiableMap(Function.identity(), Enchantment::new))::get;

    /** The entry registered under the key, or null. */
    T get(NamespacedKey key);
}
