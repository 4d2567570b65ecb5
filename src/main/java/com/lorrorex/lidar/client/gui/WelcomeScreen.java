package com.lorrorex.lidar.client.gui;

import com.lorrorex.lidar.client.KeyBindings;
import com.lorrorex.lidar.config.Options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// The welcome walkthrough: a few pages explaining the mod, listing its key bindings and, on the
/// last page, linking to the reference documentation and the repository. Esc closes it from any
/// page after the first. The screen opens itself while the recorded content version is older
/// than {@link #CONTENT_VERSION}.
///
/// Translation keys: {@code screen.lidar.welcome.*}.
public final class WelcomeScreen extends Screen {
    /// Version of the walkthrough content. The screen opens automatically while the version
    /// recorded in the client options is older than this, and records this value when it
    /// closes.
    public static final int CONTENT_VERSION = 1;

    /// Number of pages in the walkthrough.
    public static final int PAGE_COUNT = 4;

    /// The repository the last page links to. When blank, the page shows a note instead of a
    /// link.
    public static final String REPOSITORY_URL = "https://repo.example/lidar-scan";

    /// The documentation the last page links to.
    public static final String REFERENCE_URL = "https://docs.example/lidar-scan/";

    /// Pixel unit for the layout's gaps and sizes.
    private static final int UNIT = 8;

    /// Panel width, in pixels.
    private static final int PANEL_WIDTH = 45 * UNIT;

    /// Distance from the panel edge to its content.
    private static final int PANEL_PADDING = 3 * UNIT;

    /// Button width, in pixels.
    private static final int BUTTON_WIDTH = 12 * UNIT;

    /// Button height, in pixels.
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Colours are ARGB with alpha in the top byte. The scrim's 0xC0 leaves it about three quarters
     * opaque, so the game shows dimly through it; the panel colours are fully opaque.
     */
    private static final int SCRIM = 0xC0101014;
    private static final int PANEL = 0xFF16181D;
    private static final int PANEL_EDGE = 0xFF2A2E36;
    private static final int BODY_COLOR = 0xFFB4B9C2;
    private static final int MUTED_COLOR = 0xFF7C828C;
    /// Heading colour on every page but the first.
    private static final int ACCENT = 0xFF4FC3F7;

    /// Heading colour of the first page.
    private static final int WARNING_ACCENT = 0xFFE0A030;

    /// The screen to return to when the walkthrough is dismissed.
    private final Screen parent;

    /**
     * Zero-based index of the shown page, 0 to PAGE_COUNT - 1. init does not reset it, so a resize
     * that rebuilds the widgets keeps the reader on the same page.
     */
    private int page;

    /**
     * Set in init. repository and reference stay null when their URL is empty, so every use checks
     * for null.
     */
    private Button back;
    private Button forward;
    private Button repository;
    private Button reference;

    public WelcomeScreen(Screen parent) {
        super(Minecraft.getInstance(), Minecraft.getInstance().font,
                Component.translatable("screen.lidar.welcome.title"));
        this.parent = parent;
    }

    /// @return whether the walkthrough should open itself: only while the version recorded in the
    ///     client options is older than {@link #CONTENT_VERSION}.
    public static boolean shouldShow(int recordedVersion) {
        // With CONTENT_VERSION 1, a recorded 0 opens the screen and a recorded 1 does not. Raising
        // the constant opens it once more for everyone who recorded a lower value.
        return recordedVersion < CONTENT_VERSION;
    }

    @Override
    protected void init() {
        // Example: a 360-pixel panel on a 640-pixel-wide screen starts at x 140. Back then sits at
        // 164 and forward at 140 + 360 - 24 - 96 = 380.
        int panelLeft = (this.width - PANEL_WIDTH) / 2;
        int panelBottom = panelBottom();
        // Placed from the current page's panel height; updateControls moves the rows again
        // whenever the page turns.
        int row = panelBottom - PANEL_PADDING - BUTTON_HEIGHT;
        back = Button.builder(Component.translatable("screen.lidar.welcome.back"), b -> turn(-1))
                .bounds(panelLeft + PANEL_PADDING, row, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        forward = Button.builder(forwardLabel(), b -> turn(1))
                .bounds(panelLeft + PANEL_WIDTH - PANEL_PADDING - BUTTON_WIDTH, row, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        addRenderableWidget(back);
        addRenderableWidget(forward);
        int linkRow = row - UNIT - BUTTON_HEIGHT;
        // The reference button shares a row with the repository button above the page buttons:
        // documentation on the left, the repository on the right. Each is skipped when its URL is
        // blank.
        if (!REFERENCE_URL.isEmpty()) {
            // The link opens only through the game's confirmation prompt, not directly.
            reference = Button.builder(Component.translatable("screen.lidar.welcome.reference"),
                            b -> ConfirmLinkScreen.confirmLinkNow(this, REFERENCE_URL, true))
                    .bounds(panelLeft + PANEL_PADDING, linkRow, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            addRenderableWidget(reference);
        }
        if (!REPOSITORY_URL.isEmpty()) {
            repository = Button.builder(Component.translatable("screen.lidar.welcome.repository"),
                            b -> ConfirmLinkScreen.confirmLinkNow(this, REPOSITORY_URL, true))
                    .bounds(panelLeft + PANEL_WIDTH - PANEL_PADDING - BUTTON_WIDTH, linkRow, BUTTON_WIDTH,
                            BUTTON_HEIGHT)
                    .build();
            addRenderableWidget(repository);
        }
        // Brings the freshly built buttons in line with the page: back enabled or not, link
        // visibility and forward label.
        updateControls();
    }

    /// Turns one page. Past the last page is the completion signal, so it closes the screen
    /// instead.
    private void turn(int direction) {
        int next = page + direction;
        // Back from the first page does nothing; the back button is also inactive there.
        if (next < 0) {
            return;
        }
        // Reached only by the forward button on the last page, where its label reads done.
        if (next >= PAGE_COUNT) {
            onClose();
            return;
        }
        page = next;
        updateControls();
    }

    /// Syncs the buttons with the page: the back button needs somewhere to go back to, the links
    /// only show on the last page, and the forward button's label becomes the finish signal there.
    /// The panel height changes from page to page, so every button's y follows
    /// {@link #panelBottom()}.
    private void updateControls() {
        int row = panelBottom() - PANEL_PADDING - BUTTON_HEIGHT;
        back.setY(row);
        forward.setY(row);
        int linkRow = row - UNIT - BUTTON_HEIGHT;
        if (repository != null) {
            repository.setY(linkRow);
        }
        if (reference != null) {
            reference.setY(linkRow);
        }
        back.active = page > 0;
        forward.setMessage(forwardLabel());
        if (repository != null) {
            repository.visible = page == PAGE_COUNT - 1;
        }
        if (reference != null) {
            reference.visible = page == PAGE_COUNT - 1;
        }
    }

    private Component forwardLabel() {
        return Component.translatable(page == PAGE_COUNT - 1
                ? "screen.lidar.welcome.done" : "screen.lidar.welcome.next");
    }

    /// Whether Esc may close the screen on a given page: every page but the first.
    public static boolean closableOnPage(int page) {
        // Esc does nothing on page 0; leaving that page needs the forward button.
        return page > 0;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return closableOnPage(page);
    }

    @Override
    public void onClose() {
        // Recorded on every close, so the walkthrough does not open itself again until the
        // content version moves on.
        Options.recordWelcomeShown(CONTENT_VERSION);
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {
        // Over the whole screen, not just behind the panel.
        out.fill(0, 0, this.width, this.height, SCRIM);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = panelTop();
        int right = left + PANEL_WIDTH;
        int bottom = panelBottom();
        out.fill(left, top, right, bottom, PANEL);
        // Four one-pixel edges around the panel.
        out.horizontalLine(left, right - 1, top, PANEL_EDGE);
        out.horizontalLine(left, right - 1, bottom - 1, PANEL_EDGE);
        out.verticalLine(left, top, bottom - 1, PANEL_EDGE);
        out.verticalLine(right - 1, top, bottom - 1, PANEL_EDGE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {
        // The text below is drawn after the superclass pass, so it lands on top of it.
        super.extractRenderState(out, mouseX, mouseY, partialTick);
        int left = (this.width - PANEL_WIDTH) / 2 + PANEL_PADDING;
        int textWidth = PANEL_WIDTH - 2 * PANEL_PADDING;
        int y = panelTop() + PANEL_PADDING;
        // The first page's heading takes the warning colour; every other heading takes the
        // accent.
        out.text(this.font, heading(), left, y, page == 0 ? WARNING_ACCENT : ACCENT);
        // These two steps of 2 * UNIT must match headingBlockHeight, or the text no longer fits
        // the measured panel height.
        y += 2 * UNIT;
        out.horizontalLine(left, left + textWidth - 1, y, PANEL_EDGE);
        y += 2 * UNIT;
        for (Component line : body()) {
            out.textWithWordWrap(this.font, line, left, y, textWidth, BODY_COLOR);
            // Same per-line advance as contentHeight. The two loops must stay in step for the
            // panel to fit its text.
            y += this.font.wordWrapHeight(line, textWidth) + UNIT;
        }
        // Shown one-based: page 0 passes 1 and PAGE_COUNT.
        Component counter = Component.translatable("screen.lidar.welcome.page", page + 1, PAGE_COUNT);
        // On the last page the link row sits between the counter and the page buttons.
        int linkRowHeight = page == PAGE_COUNT - 1 && !REFERENCE_URL.isEmpty() ? UNIT + BUTTON_HEIGHT : 0;
        // Right-aligned to the text column. It sits one unit above the link row, or above the page
        // buttons when no link row is counted.
        out.text(this.font, counter, left + textWidth - this.font.width(counter),
                panelBottom() - PANEL_PADDING - BUTTON_HEIGHT - linkRowHeight - UNIT - this.font.lineHeight,
                MUTED_COLOR);
    }

    private int panelTop() {
        // Centred vertically but never closer than 16 pixels to the top. With the cap in
        // panelHeight, a full-height panel spans y 16 to height - 16.
        return Math.max(2 * UNIT, (this.height - panelHeight()) / 2);
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    /// The panel grows with its content: padding, heading, body, the page counter, the buttons
    /// and, on the last page, the link row. It is capped to the screen height less a margin.
    private int panelHeight() {
        int linkRowHeight = page == PAGE_COUNT - 1 && !REFERENCE_URL.isEmpty()
                ? UNIT + BUTTON_HEIGHT : 0;
        int content = PANEL_PADDING
                + headingBlockHeight() + contentHeight()
                + 2 * UNIT + this.font.lineHeight + UNIT
                + BUTTON_HEIGHT + linkRowHeight
                + PANEL_PADDING;
        // Example with a 9-pixel font and an empty body: 24 + 32 + 0 + 16 + 9 + 8 + 20 + 24 = 133
        // pixels. On a 100-pixel-high screen the cap gives 68.
        return Math.min(this.height - 4 * UNIT, content);
    }

    /// The heading line and the rule below it, two units each.
    private int headingBlockHeight() {
        return 4 * UNIT;
    }

    /**
     * Each line's wrapped height plus one unit of spacing. Page 1 has one line per key binding, so
     * that page grows with the binding count.
     */
    private int contentHeight() {
        int textWidth = PANEL_WIDTH - 2 * PANEL_PADDING;
        int total = 0;
        for (Component line : body()) {
            total += this.font.wordWrapHeight(line, textWidth) + UNIT;
        }
        return total;
    }

    private Component heading() {
        // The page index goes into the key: page 2 reads screen.lidar.welcome.page2.heading.
        return Component.translatable("screen.lidar.welcome.page" + page + ".heading");
    }

    private List<Component> body() {
        List<Component> lines = new ArrayList<>();
        switch (page) {
            case 0 -> {
                lines.add(Component.translatable("screen.lidar.welcome.page0.what"));
                lines.add(Component.translatable("screen.lidar.welcome.page0.health"));
                lines.add(Component.translatable("screen.lidar.welcome.page0.vision"));
            }
            case 1 -> {
                for (KeyMapping mapping : KeyBindings.all()) {
                    lines.add(Component.translatable("screen.lidar.welcome.key",
                            mapping.getTranslatedKeyMessage(), Component.translatable(mapping.getName())));
                }
            }
            case 2 -> {
                lines.add(Component.translatable("screen.lidar.welcome.page2.sensor"));
                lines.add(Component.translatable("screen.lidar.welcome.page2.returns"));
                lines.add(Component.translatable("screen.lidar.welcome.page2.export"));
            }
            // Covers page 3 and any index past it.
            default -> {
                lines.add(Component.translatable("screen.lidar.welcome.page3.settings", Options.all().size()));
                lines.add(Component.translatable("screen.lidar.welcome.page3.reference"));
                lines.add(Component.translatable(REPOSITORY_URL.isEmpty()
                        ? "screen.lidar.welcome.page3.norepository"
                        : "screen.lidar.welcome.page3.repository"));
            }
        }
        return lines;
    }

}
