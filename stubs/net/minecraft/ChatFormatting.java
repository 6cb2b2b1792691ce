// Stand-in for Minecraft's ChatFormatting: text colours and format flags.
package net.minecraft;

/**
 * Unlike Minecraft's enum, this stub has no RESET entry, format codes or colour values.
 */
public enum ChatFormatting {
    BLACK(false), DARK_BLUE(false), DARK_GREEN(false), DARK_AQUA(false), DARK_RED(false),
    DARK_PURPLE(false), GOLD(false), GRAY(false), DARK_GRAY(false), BLUE(false), GREEN(false),
    AQUA(false), RED(false), LIGHT_PURPLE(false), YELLOW(false), WHITE(false),
    OBFUSCATED(true), BOLD(true), STRIKETHROUGH(true), UNDERLINE(true), ITALIC(true);

    private final boolean format;

    ChatFormatting(boolean format) {
        this.format = format;
    }

    public boolean isColor() {
        return !format;
    }
}
