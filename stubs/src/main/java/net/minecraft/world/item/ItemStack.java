/* Stand-in for Minecraft's ItemStack: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/**
 * A number of one item. Air, or a count of 0 or less, is empty. Not final here, so that a test can
 * add in a subclass what a mixin would add to every stack.
 */
public class ItemStack {
    /** The empty stack. */
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    /** Is empty. */
    public boolean m_41619_() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    /** The item (air when empty). */
    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    /** Is a stack of the item. */
    public boolean m_150930_(Item item) {
        return m_41720_() == item;
    }

    public int getCount() {
        return m_41619_() ? 0 : count;
    }

    /** A separate stack with the same item and count (the empty stack for an empty one). */
    public ItemStack copy() {
        return m_41619_() ? EMPTY : new ItemStack(item, count);
    }

    @Override
    public String toString() {
        return getCount() + " " + m_41720_();
    }
}
