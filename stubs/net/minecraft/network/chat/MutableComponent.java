// Stand-in for Minecraft's MutableComponent: holds a translation key (null when empty) and its
// formatting. A colour replaces any earlier colour; format flags accumulate.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String key;
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String key) {
        this.key = key;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        if (formatting.isColor()) {
            styles.removeIf(ChatFormatting::isColor);
        }
        if (!styles.contains(formatting)) {
            styles.add(formatting);
        }
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formattings) {
        for (ChatFormatting formatting : formattings) {
            withStyle(formatting);
        }
        return this;
    }

    /** The translation key, or null for an empty component. */
    public String getKey() {
        return key;
    }

    /** Applied formatting in the order it was first applied. */
    public List<ChatFormatting> getStyles() {
        return Collections.unmodifiableList(styles);
    }

    @Override
    public String getString() {
        return key == null ? "" : key;
    }

    @Override
    public String toString() {
        return (key == null ? "empty" : "translation{key='" + key + "'}") + styles;
    }
}
