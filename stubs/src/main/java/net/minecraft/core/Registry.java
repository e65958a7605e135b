// Stand-in for Minecraft's Registry: only the type that a registry's key, such as the dimension
// registry's, names.
package net.minecraft.core;

public class Registry<T> {
}
