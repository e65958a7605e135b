// Stand-in for Minecraft's Registries: the key of the dimension registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class Registries {
    public static final ResourceKey<Registry<ServerLevel>> f_256858_ =
            new ResourceKey<>(null, new ResourceLocation("dimension"));
}
