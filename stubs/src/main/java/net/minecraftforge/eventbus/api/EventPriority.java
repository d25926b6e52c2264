// Stand-in for Forge's EventPriority: listeners run in this order, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
