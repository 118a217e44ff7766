/*
 * Shows a centred war-table panel with wrapped snapshot text on the left and a grid of action
 * buttons on the right. The buttons come from the snapshot's action bitmask. init sizes the panel
 * and builds the buttons. updateSnapshot swaps in new data and rebuilds the widgets once the
 * screen has a size. Each click sends a StrategicActionPayload naming the action and the table
 * position back to the server.
 */
package net.belnenor.client;

import java.util.ArrayList;
import java.util.List;

import net.belnenor.network.StrategicActionPayload;
import net.belnenor.network.StrategicSnapshotPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class WarTableScreen extends Screen {
    /**
     * Replaced by updateSnapshot. Button callbacks read this field when clicked, so they send the
     * table position from the current snapshot.
     */
    private StrategicSnapshotPayload snapshot;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public WarTableScreen(StrategicSnapshotPayload snapshot) {
        super(Component.translatable("screen.escalation.war_table"));
        this.snapshot = snapshot;
    }

    public void updateSnapshot(StrategicSnapshotPayload next) {
        this.snapshot = next;
        // Zero width or height means the screen has not been sized yet, and a later init will
        // build the widgets from the new snapshot.
        if (width > 0 && height > 0) {
            rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        // The panel is capped at 520 by 330, leaves a 10-pixel border when the screen is smaller,
        // and never drops below 1 so the divisions below stay defined.
        panelWidth = Math.max(1, Math.min(520, width - 20));
        panelHeight = Math.max(1, Math.min(330, height - 20));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;

        List<ActionButton> actions = buttons(snapshot.actions());
        int columns = panelWidth >= 430 ? 2 : 1;
        // Two columns use fixed 132-wide buttons. One column uses half the panel width, kept
        // between 90 and 166.
        int buttonWidth = columns == 2 ? 132 : Math.max(90, Math.min(166, panelWidth / 2));
        int rows = Math.max(1, (actions.size() + columns - 1) / columns);
        int gap = rows > 6 ? 2 : 5;
        int startY = panelY + 42;
        // This equals the panel height minus 84, leaving 42 pixels for the header above and the
        // Done button below.
        int availableHeight = Math.max(1, panelY + panelHeight - 42 - startY);
        // Buttons shrink to fit the rows but stay between 12 and 20 tall. With a 330-high panel
        // and 10 actions in two columns: 5 rows, gap 5, 246 available, (246 - 20) / 5 = 45,
        // clamped to 20.
        int buttonHeight = Math.max(12, Math.min(20, (availableHeight - gap * (rows - 1)) / rows));
        int rightWidth = columns * buttonWidth + (columns - 1) * gap;
        // The button grid is right-aligned with a 14-pixel margin from the panel edge.
        int startX = panelX + panelWidth - rightWidth - 14;

        for (int index = 0; index < actions.size(); index++) {
            ActionButton action = actions.get(index);
            int column = index % columns;
            int row = index / columns;
            // Buttons are filled left to right, then top to bottom.
            Button button = Button.builder(Component.translatable(action.label()), ignored -> ClientPacketDistributor.sendToServer(
                            new StrategicActionPayload(action.action(), snapshot.tablePosition())))
                    .bounds(startX + column * (buttonWidth + gap), startY + row * (buttonHeight + gap), buttonWidth, buttonHeight)
                    .build();
            addRenderableWidget(button);
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(panelX + panelWidth - 84, panelY + panelHeight - 31, 70, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xE5121317);
        gui.outline(panelX, panelY, panelWidth, panelHeight, 0xFF5B2027);
        gui.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 28, 0xFF241419);
        gui.centeredText(font, snapshot.title().isBlank() ? title : Component.literal(snapshot.title()), panelX + panelWidth / 2, panelY + 10, 0xFFE8D9B8);

        // Reserves room for the button grid, using the same 430 threshold as init, so text does
        // not run under the buttons.
        int actionArea = panelWidth >= 430 ? 288 : 194;
        int lineWidth = Math.max(110, panelWidth - actionArea - 32);
        int y = panelY + 43;
        int rendered = 0;
        for (String line : snapshot.lines()) {
            for (FormattedCharSequence wrapped : font.split(Component.literal(line), lineWidth)) {
                // Output stops after 16 wrapped lines or once y passes 42 pixels above the panel
                // bottom, keeping clear of the hint and the Done button. The check after the inner
                // loop carries the stop to the outer loop.
                if (rendered++ >= 16 || y > panelY + panelHeight - 42) {
                    break;
                }
                gui.text(font, wrapped, panelX + 15, y, 0xFFD8D4C8, false);
                y += 11;
            }
            if (rendered >= 16 || y > panelY + panelHeight - 42) {
                break;
            }
            // Adds a 3-pixel gap between separate source lines, but not between wrapped pieces of
            // the same line.
            y += 3;
        }
        gui.text(font, Component.translatable("screen.escalation.war_table.hint"), panelX + 15, panelY + panelHeight - 27, 0xFF8C8C8C, false);
        // The super call draws the widgets on top of the panel drawn above.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the table is open.
        return false;
    }

    /**
     * Each bit of the mask enables one action, in a fixed order. Refresh is always added last, so
     * the list is never empty. For example, mask 5 yields create_coalition, accept_counterwar and
     * refresh.
     */
    private static List<ActionButton> buttons(int mask) {
        ArrayList<ActionButton> buttons = new ArrayList<>();
        add(buttons, mask, 1, "create_coalition", "screen.escalation.war_table.create_coalition");
        add(buttons, mask, 2, "declare_stronghold", "screen.escalation.war_table.declare_stronghold");
        add(buttons, mask, 4, "accept_counterwar", "screen.escalation.war_table.accept_counterwar");
        add(buttons, mask, 8, "claim_counterwar", "screen.escalation.war_table.claim_counterwar");
        add(buttons, mask, 16, "start_siege", "screen.escalation.war_table.start_siege");
        add(buttons, mask, 32, "end_sever", "screen.escalation.war_table.end_sever");
        add(buttons, mask, 64, "end_bind", "screen.escalation.war_table.end_bind");
        add(buttons, mask, 128, "end_challenge", "screen.escalation.war_table.end_challenge");
        add(buttons, mask, 256, "briefing", "screen.escalation.war_table.briefing");
        buttons.add(new ActionButton("refresh", "screen.escalation.war_table.refresh"));
        return List.copyOf(buttons);
    }

    private static void add(List<ActionButton> out, int mask, int bit, String action, String label) {
        if ((mask & bit) != 0) {
            out.add(new ActionButton(action, label));
        }
    }

    /**
     * action is the identifier sent to the server. label is a translation key for the button text.
     */
    private record ActionButton(String action, String label) {
    }
}
