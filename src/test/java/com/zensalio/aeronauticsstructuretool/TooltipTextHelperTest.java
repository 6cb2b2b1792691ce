/*
 * Checks the tooltip lines that addStructuredTooltip builds from a summary key and three sections:
 * each line becomes its key plus its styles, and that list is compared with the expected order.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class TooltipTextHelperTest {

    @Test
    void summaryThenEmptyLineHeadingAndBodyPerSectionSkippingShortOnes() {
        List<Component> tooltip = new ArrayList<>();
        // The one-key section is expected to be dropped, and a third key after heading and body is
        // expected to be ignored.
        TooltipTextHelper.addStructuredTooltip(tooltip, "tip.summary", new String[][] {
                {"tip.a.head", "tip.a.body"},
                {"tip.lonely"},
                {"tip.b.head", "tip.b.body", "tip.b.ignored"}
        }, TooltipFlag.NORMAL);

        List<String> lines = new ArrayList<>();
        for (Component line : tooltip) {
            // The cast assumes every added line is a MutableComponent; any other Component throws
            // ClassCastException.
            MutableComponent component = (MutableComponent) line;
            lines.add(component.getKey() + " " + component.getStyles());
        }
        // Each empty separator line appears as a null key with no styles, one before each kept
        // section.
        assertEquals(List.of(
                "tip.summary [GRAY]",
                "null []",
                "tip.a.head [GOLD, BOLD]",
                "tip.a.body [DARK_GRAY]",
                "null []",
                "tip.b.head [GOLD, BOLD]",
                "tip.b.body [DARK_GRAY]"
        ), lines);
    }
}
