// Stand-in for Forge's DeferredRegister (Forge is not available here): entries created and given their ids on the game's RegisterEvent.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/**
 * On a RegisterEvent, creates each supplied value in order, binds it to its RegistryObject and
 * records its id.
 */
public final class DeferredRegister<T> {
    private static final Map<Object, Identifier> IDS = new IdentityHashMap<>();
    private final String namespace;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        // Ignores the registry key, unlike Forge, which registers entries into it.
        return new DeferredRegister<>(namespace);
    }

    public <I extends T> RegistryObject<I> register(String path, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(Identifier.fromNamespaceAndPath(namespace, path));
        entries.put(object, supplier);
        return object;
    }

    public void register(BusGroup bus) {
        bus.addListener(RegisterEvent.class, event -> entries.forEach(this::create));
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void create(RegistryObject<I> object, Supplier<? extends T> supplier) {
        I value = (I) supplier.get();
        object.bind(value);
        IDS.put(value, object.id);
    }

    /** The id an entry was registered under, or null. */
    public static Identifier idOf(Object entry) {
        return IDS.get(entry);
    }
}
