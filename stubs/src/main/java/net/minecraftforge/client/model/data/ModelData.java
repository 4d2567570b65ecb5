// Stand-in for Forge's ModelData (the game is not available here): extra model data; the stand-in models use none.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
