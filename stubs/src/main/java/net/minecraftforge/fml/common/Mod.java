// Stand-in for Forge's Mod annotations: the mod class, and classes whose static listeners are
// registered on the game's bus or the mod's own bus.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid();

        Bus bus() default Bus.FORGE;

        enum Bus {
            FORGE,
            MOD
        }
    }
}
