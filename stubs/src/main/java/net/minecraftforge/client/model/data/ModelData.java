/* Stand-in for Forge's ModelData: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.model.data;

/** Extra data a block model may be given; the mod only passes the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
