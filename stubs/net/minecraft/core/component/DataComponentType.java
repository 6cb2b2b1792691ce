// Stand-in for Minecraft's DataComponentType: a named key for item stack data.
package net.minecraft.core.component;

/**
 * Equal by name here; Minecraft's component types compare by identity.
 */
public record DataComponentType<T>(String name) {
}
