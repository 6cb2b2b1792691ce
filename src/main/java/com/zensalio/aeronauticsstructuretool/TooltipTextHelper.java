/*
 * Builds a tooltip from translation keys: first a gray summary line, then, for each section, a
 * blank line, a bold gold heading from entry 0 and a dark-gray body from entry 1.
 */
package com.zensalio.aeronauticsstructuretool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

public final class TooltipTextHelper {
    private TooltipTextHelper() {
    }

    public static void addStructuredTooltip(
            List<Component> tooltip,
            String summaryKey,
            String[][] sections,
            TooltipFlag flag
    ) {
        tooltip.add(Component.translatable(summaryKey).withStyle(ChatFormatting.GRAY));

        for (String[] section : sections) {
            // A section with fewer than two keys is skipped, and any keys past the first two are
            // ignored.
            if (section.length < 2) {
                continue;
            }

            tooltip.add(Component.empty());
            tooltip.add(Component.translatable(section[0]).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            tooltip.add(Component.translatable(section[1]).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
