// Stand-in for Forge's @OnlyIn (Forge is not available here): marks client-only code (no effect in the stand-in).
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
