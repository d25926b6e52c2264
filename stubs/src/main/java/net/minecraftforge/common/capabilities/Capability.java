// Stand-in for Forge's Capability: a key under which an entity carries a value.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
}
