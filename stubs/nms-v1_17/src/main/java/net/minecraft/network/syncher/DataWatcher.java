// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.syncher.DataWatcher): only whether an entity has
// changed values not yet sent; the values themselves stay on the entity.
package net.minecraft.network.syncher;

public class DataWatcher {

    private boolean dirty;

    /** Whether a value changed since the last packet of changed values. */
    public boolean a() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    /** Packs the changed values, which clears the flag. */
    public void b() {
        dirty = false;
    }
}
