// Stand-in for Forge's FMLCommonSetupEvent, posted on the mod bus once the mod is loaded.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
