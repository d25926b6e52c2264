// Stand-in for Epic Fight's Skill: its id, the resource it uses (STAMINA, say) and how much.
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

public class Skill {
    private final ResourceLocation registryName;
    private final Object resourceType;
    private final float consumption;

    public Skill(ResourceLocation registryName, Object resourceType, float consumption) {
        this.registryName = registryName;
        this.resourceType = resourceType;
        this.consumption = consumption;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public Object getResourceType() {
        return resourceType;
    }

    public float getConsumption() {
        return consumption;
    }
}
