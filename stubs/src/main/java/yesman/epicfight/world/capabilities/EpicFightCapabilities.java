// Stand-in for Epic Fight's capabilities: the one under which a player carries its patch.
package yesman.epicfight.world.capabilities;

import net.minecraftforge.common.capabilities.Capability;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class EpicFightCapabilities {
    public static final Capability<LivingEntityPatch> CAPABILITY_ENTITY = new Capability<>();

    private EpicFightCapabilities() {
    }
}
