// Stand-in for Minecraft's Component: a text line. Without a language loaded, a translatable
// component's string is its key.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }

    static MutableComponent empty() {
        return new MutableComponent(null);
    }

    String getString();
}
