// Stand-in for Minecraft's Item: an item kind with an optional durability.
package net.minecraft.world.item;

public class Item {
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxDamage = properties.maxDamage;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public static class Properties {
        private int maxDamage;

        public Properties durability(int maxDamage) {
            // The stack size is not capped at 1, as Minecraft's durability does.
            this.maxDamage = maxDamage;
            return this;
        }
    }
}
