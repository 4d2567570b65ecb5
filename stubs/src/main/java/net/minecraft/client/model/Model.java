// Stand-in for Minecraft's Model (the game is not available here): a tree of model parts for render state S.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class Model<S> {
    private final ModelPart root;

    public Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() { return root; }
}
