/*
 * Shows the field manual as a two-pane screen: a sidebar lists chapters, or search hits while a
 * query is typed, and the right pane shows the current page's wrapped body text followed by a
 * boxed example. init derives all panel geometry from the window size, and rendering, clicking and
 * scrolling all read those fields, so they are valid only after init. Two caches avoid rework on
 * each frame: the sidebar entries keyed by query, and the page layout keyed by page id and content
 * width. selectPage is the one place that changes the page, and it also stores the id statically
 * so the manual reopens where it was left.
 */
package net.belnenor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belnenor.manual.FieldManualContent;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FieldManualScreen extends Screen {
    /**
     * Each sidebar row takes 22 pixels, of which the last 2 are left unfilled as a gap; the same
     * value sets how many pixels one wheel step scrolls the page pane.
     */
    private static final int NAV_ROW_HEIGHT = 22;

    /**
     * Static, so it outlives the screen; the constructor falls back to "welcome" if the stored id
     * no longer names a page.
     */
    private static String lastPageId = "welcome";
    private final int edition;
    private String currentPageId;
    /**
     * Holds the stripped search text; blank means the sidebar lists chapters instead of matching
     * pages.
     */
    private String query = "";
    /**
     * Index of the first sidebar entry shown; it can go out of range when the entry list shrinks
     * and is clamped again on each render and scroll.
     */
    private int navigationOffset;
    /**
     * Pixels the page pane is scrolled down, clamped against the current layout's maximum on every
     * render.
     */
    private int contentScroll;

    /**
     * These geometry fields are all recomputed together by init, which also runs again when the
     * window is resized.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int sidebarWidth;
    private int navigationTop;
    private int navigationBottom;
    private int contentX;
    private int contentWidth;
    private int contentTop;
    private int contentBottom;
    private EditBox searchBox;

    /**
     * Setting this to null forces the entries to be rebuilt, because query is never null and so
     * never equals it.
     */
    private String navigationCacheQuery;
    private List<NavigationEntry> navigationCache = List.of();
    private String layoutCachePage;
    /**
     * Starts at -1, which never equals a real width since contentWidth is at least 108, so the
     * first layout call always builds.
     */
    private int layoutCacheWidth = -1;
    private PageLayout layoutCache;

    public FieldManualScreen(int edition) {
        super(Component.translatable("screen.escalation.field_manual"));
        // A negative edition from the payload is shown as 0.
        this.edition = Math.max(0, edition);
        this.currentPageId = FieldManualContent.page(lastPageId).isPresent() ? lastPageId : "welcome";
    }

    @Override
    protected void init() {
        // The panel keeps a 10-pixel margin on each side within 300–780 by 220–440; a window width
        // of 400 gives panelWidth 380 and panelX 10, while a window narrower than 320 still gets
        // 300, so panelX goes negative.
        panelWidth = Math.max(300, Math.min(780, width - 20));
        panelHeight = Math.max(220, Math.min(440, height - 20));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // A narrow sidebar of 126 is used below 560 panel width; with panelWidth 380 the content
        // pane is 380 − 126 − 28 = 226 wide.
        sidebarWidth = panelWidth >= 560 ? 184 : 126;
        navigationTop = panelY + 70;
        navigationBottom = panelY + panelHeight - 42;
        contentX = panelX + sidebarWidth + 14;
        contentWidth = Math.max(108, panelWidth - sidebarWidth - 28);
        contentTop = panelY + 88;
        contentBottom = panelY + panelHeight - 43;

        searchBox = new EditBox(font, panelX + 10, panelY + 34, sidebarWidth - 20, 20,
                Component.translatable("screen.escalation.field_manual.search"));
        searchBox.setMaxLength(48);
        searchBox.setHint(Component.translatable("screen.escalation.field_manual.search_hint"));
        // Restoring the query keeps the search when init runs again after a resize.
        searchBox.setValue(query);
        // Typing resets the sidebar to its first row and invalidates the entry cache; the
        // filtering itself waits until the next render asks for entries.
        searchBox.setResponder(value -> {
            query = value == null ? "" : value.strip();
            navigationOffset = 0;
            navigationCacheQuery = null;
        });
        addRenderableWidget(searchBox);

        // The footer buttons are laid left to right with 5-pixel gaps, each shrinking below 420
        // panel width, while Done is pinned 70 pixels from the right edge.
        int footerY = panelY + panelHeight - 31;
        int x = panelX + 10;
        int pageButtonWidth = panelWidth >= 420 ? 68 : 56;
        int contentsWidth = panelWidth >= 420 ? 78 : 68;
        addRenderableWidget(Button.builder(Component.translatable("screen.escalation.field_manual.previous"),
                ignored -> previousPage()).bounds(x, footerY, pageButtonWidth, 20).build());
        x += pageButtonWidth + 5;
        addRenderableWidget(Button.builder(Component.translatable("screen.escalation.field_manual.next"),
                ignored -> nextPage()).bounds(x, footerY, pageButtonWidth, 20).build());
        x += pageButtonWidth + 5;
        addRenderableWidget(Button.builder(Component.translatable("screen.escalation.field_manual.contents"),
                ignored -> showContents()).bounds(x, footerY, contentsWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(panelX + panelWidth - 70, footerY, 60, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Drawing order is backdrop, panel, header band, sidebar, divider, header texts, sidebar
        // rows and page, with the superclass call last so the widgets land on top.
        gui.fill(0, 0, width, height, 0xA0000000);
        gui.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF0101115);
        gui.outline(panelX, panelY, panelWidth, panelHeight, 0xFF6C2831);
        gui.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 29, 0xFF27161B);
        gui.fill(panelX + 1, panelY + 30, panelX + sidebarWidth, panelY + panelHeight - 40, 0xFF17191E);
        gui.fill(panelX + sidebarWidth, panelY + 30, panelX + sidebarWidth + 1, panelY + panelHeight - 40, 0xFF4B2A31);
        gui.text(font, Component.translatable("screen.escalation.field_manual.title"), panelX + 11, panelY + 10, 0xFFE8D9B8, false);
        String editionText = Component.translatable("screen.escalation.field_manual.edition", edition).getString();
        gui.text(font, editionText, panelX + panelWidth - font.width(editionText) - 11, panelY + 10, 0xFF6FCFD8, false);
        renderNavigation(gui, mouseX, mouseY);
        renderPage(gui);
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    /**
     * Clamps the stored offset first, because the entry list may have shrunk since the last frame;
     * with 10 entries and 12 visible rows the maximum offset is 0.
     */
    private void renderNavigation(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        List<NavigationEntry> entries = navigationEntries();
        int visibleRows = visibleNavigationRows();
        int maximumOffset = Math.max(0, entries.size() - visibleRows);
        navigationOffset = Math.max(0, Math.min(maximumOffset, navigationOffset));
        int end = Math.min(entries.size(), navigationOffset + visibleRows);
        for (int visible = navigationOffset; visible < end; visible++) {
            int row = visible - navigationOffset;
            int y = navigationTop + row * NAV_ROW_HEIGHT;
            NavigationEntry entry = entries.get(visible);
            // A chapter row counts as selected when the current page belongs to that chapter,
            // while a search-result row must match the page id itself.
            boolean selected = entry.chapter()
                    ? FieldManualContent.chapterFor(currentPageId).filter(chapter -> chapter.id().equals(entry.id())).isPresent()
                    : currentPageId.equals(entry.id());
            // The hover test covers the 20-pixel band that is filled, not the 2-pixel gap below
            // it.
            boolean hovered = mouseX >= panelX + 5 && mouseX < panelX + sidebarWidth - 5
                    && mouseY >= y && mouseY < y + NAV_ROW_HEIGHT - 2;
            if (selected || hovered) {
                gui.fill(panelX + 5, y, panelX + sidebarWidth - 5, y + NAV_ROW_HEIGHT - 2,
                        selected ? 0xFF392128 : 0xFF24272E);
            }
            gui.fill(panelX + 5, y, panelX + 7, y + NAV_ROW_HEIGHT - 2, selected ? 0xFF52D8D8 : 0xFF5A343B);
            // Labels are cut to the sidebar width minus 22 pixels so they stay clear of the scroll
            // arrows.
            String label = font.plainSubstrByWidth(entry.label().getString(), sidebarWidth - 22);
            gui.text(font, label, panelX + 11, y + 6,
                    selected ? 0xFFE8D9B8 : hovered ? 0xFFFFFFFF : 0xFFC4C1B8, false);
        }
        if (entries.isEmpty()) {
            gui.text(font, Component.translatable("screen.escalation.field_manual.no_results"),
                    panelX + 11, navigationTop + 6, 0xFF8C8C8C, false);
        }
        // The arrows appear only when entries are hidden above or below the visible window.
        if (navigationOffset > 0) gui.text(font, "▲", panelX + sidebarWidth - 16, navigationTop - 10, 0xFF6FCFD8, false);
        if (end < entries.size()) gui.text(font, "▼", panelX + sidebarWidth - 16, navigationBottom - 9, 0xFF6FCFD8, false);
        // The heading reads as the chapter list or, during a search, as a count of matching pages.
        String mode = query.isBlank()
                ? Component.translatable("screen.escalation.field_manual.chapters").getString()
                : Component.translatable("screen.escalation.field_manual.results", entries.size()).getString();
        gui.text(font, mode, panelX + 10, navigationTop - 12, 0xFF82858B, false);
    }

    private void renderPage(GuiGraphicsExtractor gui) {
        // An unknown current id falls back to the first page, and the page counter shows pageIndex
        // plus 1, so it starts at 1.
        FieldManualContent.Page page = FieldManualContent.page(currentPageId).orElse(FieldManualContent.pages().getFirst());
        FieldManualContent.Chapter chapter = FieldManualContent.chapterFor(page.id()).orElse(FieldManualContent.CHAPTERS.getFirst());
        int pageNumber = FieldManualContent.pageIndex(page.id()) + 1;
        String counter = Component.translatable("screen.escalation.field_manual.page_counter",
                pageNumber, FieldManualContent.pages().size()).getString();
        gui.text(font, Component.translatable(chapter.titleKey()), contentX, panelY + 39, 0xFF6FCFD8, false);
        // The title is cut to leave room for the right-aligned counter plus 8 pixels, but is never
        // given less than 32 pixels.
        String pageTitle = font.plainSubstrByWidth(Component.translatable(page.titleKey()).getString(),
                Math.max(32, contentWidth - font.width(counter) - 8));
        gui.text(font, pageTitle, contentX, panelY + 54, 0xFFE8D9B8, false);
        gui.text(font, counter, contentX + contentWidth - font.width(counter), panelY + 54, 0xFF777B83, false);
        String summary = font.plainSubstrByWidth(Component.translatable(chapter.summaryKey()).getString(), contentWidth);
        gui.text(font, summary, contentX, panelY + 69, 0xFF8F9298, false);
        gui.fill(contentX, panelY + 81, contentX + contentWidth, panelY + 82, 0xFF4B2A31);

        PageLayout layout = layout(page);
        // Clamping here covers a layout that got shorter, such as after a width change, while the
        // old scroll value was larger.
        contentScroll = Math.max(0, Math.min(layout.maximumScroll(), contentScroll));
        int logicalY = 0;
        // A body line is drawn only if all 9 pixels of its text fit between contentTop and
        // contentBottom; spacer lines have no text and only advance the running y.
        for (ManualLine line : layout.body()) {
            int y = contentTop + logicalY - contentScroll;
            if (line.text() != null && y >= contentTop && y <= contentBottom - 9) {
                gui.text(font, line.text(), contentX, y, line.color(), false);
            }
            logicalY += line.height();
        }

        // The example box background and its 2-pixel accent stripe are clipped to the pane, so a
        // partly scrolled box does not spill over the header or footer.
        int exampleTop = contentTop + layout.exampleTop() - contentScroll;
        int exampleBottom = exampleTop + layout.exampleHeight();
        int clippedTop = Math.max(contentTop, exampleTop);
        int clippedBottom = Math.min(contentBottom, exampleBottom);
        if (clippedBottom > clippedTop) {
            gui.fill(contentX, clippedTop, contentX + contentWidth, clippedBottom, 0xFF16282D);
            gui.fill(contentX, clippedTop, contentX + 2, clippedBottom, 0xFF52D8D8);
        }
        int exampleY = exampleTop + 7;
        if (exampleY >= contentTop && exampleY <= contentBottom - 9) {
            gui.text(font, Component.translatable("screen.escalation.field_manual.example"),
                    contentX + 8, exampleY, 0xFF6FCFD8, false);
        }
        exampleY += 13;
        for (FormattedCharSequence line : layout.example()) {
            if (exampleY >= contentTop && exampleY <= contentBottom - 9) {
                gui.text(font, line, contentX + 8, exampleY, 0xFFD7D6CF, false);
            }
            exampleY += 11;
        }
        if (contentScroll > 0) {
            gui.text(font, "▲", contentX + contentWidth - 9, contentTop, 0xFF6FCFD8, false);
        }
        if (contentScroll < layout.maximumScroll()) {
            gui.text(font, "▼", contentX + contentWidth - 9, contentBottom - 9, 0xFF6FCFD8, false);
        }
    }

    /**
     * Returns the cached layout while page and width are unchanged. Body paragraphs wrap at
     * contentWidth − 5 into 11-pixel lines, each paragraph followed by a 7-pixel spacer; the
     * example wraps 18 narrower to fit its indent. For one paragraph of 3 lines and a 2-line
     * example: body 33 + 7 = 40, exampleTop 43, exampleHeight 27 + 22 = 49, total 43 + 49 + 3 =
     * 95; with panelHeight 220 the viewport is 220 − 131 = 89, so maximumScroll is 6.
     */
    private PageLayout layout(FieldManualContent.Page page) {
        if (layoutCache != null && page.id().equals(layoutCachePage) && contentWidth == layoutCacheWidth) return layoutCache;
        ArrayList<ManualLine> body = new ArrayList<>();
        int height = 0;
        for (String bodyKey : page.bodyKeys()) {
            List<FormattedCharSequence> wrapped = font.split(Component.translatable(bodyKey), contentWidth - 5);
            for (FormattedCharSequence line : wrapped) {
                body.add(new ManualLine(line, 0xFFD0CEC6, 11));
                height += 11;
            }
            body.add(new ManualLine(null, 0, 7));
            height += 7;
        }
        int exampleTop = height + 3;
        List<FormattedCharSequence> example = font.split(Component.translatable(page.exampleKey()), contentWidth - 18);
        int exampleHeight = 27 + example.size() * 11;
        int totalHeight = exampleTop + exampleHeight + 3;
        // The viewport is at least 1, and maximumScroll is at least 0, so content shorter than the
        // pane cannot be scrolled.
        int viewport = Math.max(1, contentBottom - contentTop);
        layoutCachePage = page.id();
        layoutCacheWidth = contentWidth;
        layoutCache = new PageLayout(List.copyOf(body), List.copyOf(example), exampleTop,
                exampleHeight, Math.max(0, totalHeight - viewport));
        return layoutCache;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the search box and buttons get the click first; only unclaimed left
        // clicks inside the sidebar rows go on.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != 0 || event.x() < panelX + 5 || event.x() >= panelX + sidebarWidth - 5
                || event.y() < navigationTop || event.y() >= navigationBottom) return false;
        // The row is the vertical offset divided by 22, so y = navigationTop + 50 gives row 2; a
        // click on a row's 2-pixel gap still counts as that row.
        int row = (int) ((event.y() - navigationTop) / NAV_ROW_HEIGHT);
        List<NavigationEntry> entries = navigationEntries();
        int index = navigationOffset + row;
        // Rejects clicks below the last full row and on rows that have no entry.
        if (row < 0 || row >= visibleNavigationRows() || index >= entries.size()) return false;
        NavigationEntry entry = entries.get(index);
        // A chapter click opens that chapter's first page; a chapter with no pages opens nothing,
        // yet the click is still reported as handled.
        if (entry.chapter()) {
            FieldManualContent.CHAPTERS.stream().filter(chapter -> chapter.id().equals(entry.id())).findFirst()
                    .flatMap(chapter -> chapter.pages().stream().findFirst())
                    .ifPresent(page -> selectPage(page.id()));
        } else {
            selectPage(entry.id());
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The sidebar moves one row per scroll event whatever its size; a positive scrollY lowers
        // the offset, which shows earlier rows.
        if (mouseX >= panelX && mouseX < panelX + sidebarWidth && mouseY >= navigationTop && mouseY < navigationBottom) {
            List<NavigationEntry> entries = navigationEntries();
            int maximum = Math.max(0, entries.size() - visibleNavigationRows());
            navigationOffset = Math.max(0, Math.min(maximum, navigationOffset - (int) Math.signum(scrollY)));
            return true;
        }
        if (mouseX >= contentX && mouseX < contentX + contentWidth && mouseY >= contentTop && mouseY < contentBottom) {
            FieldManualContent.Page page = FieldManualContent.page(currentPageId).orElse(FieldManualContent.pages().getFirst());
            int maximum = layout(page).maximumScroll();
            // The page pane moves scrollY × 22 pixels, rounded, so one step of 1.0 scrolls 22
            // pixels.
            contentScroll = Math.max(0, Math.min(maximum, contentScroll - (int) Math.round(scrollY * NAV_ROW_HEIGHT)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private List<NavigationEntry> navigationEntries() {
        // Rebuilds only when the query text differs from the one the cache was built for.
        if (query.equals(navigationCacheQuery)) return navigationCache;
        List<NavigationEntry> entries;
        if (query.isBlank()) {
            entries = FieldManualContent.CHAPTERS.stream()
                    .map(chapter -> new NavigationEntry(chapter.id(), Component.translatable(chapter.titleKey()), true))
                    .toList();
        } else {
            // Each whitespace-separated term must appear somewhere in the page's translated title,
            // chapter title, body or example, in any order, so "iron golem" matches a page that
            // contains both words anywhere. Both sides are lowercased with Locale.ROOT so matching
            // does not depend on the player's locale, and because the query is stripped and
            // non-blank, splitting yields no empty term.
            String[] terms = query.toLowerCase(Locale.ROOT).split("\\s+");
            entries = FieldManualContent.pages().stream().filter(page -> {
                FieldManualContent.Chapter chapter = FieldManualContent.chapterFor(page.id()).orElse(null);
                StringBuilder haystack = new StringBuilder(Component.translatable(page.titleKey()).getString());
                if (chapter != null) haystack.append(' ').append(Component.translatable(chapter.titleKey()).getString());
                for (String key : page.bodyKeys()) haystack.append(' ').append(Component.translatable(key).getString());
                haystack.append(' ').append(Component.translatable(page.exampleKey()).getString());
                String searchable = haystack.toString().toLowerCase(Locale.ROOT);
                for (String term : terms) if (!searchable.contains(term)) return false;
                return true;
            }).map(page -> new NavigationEntry(page.id(), Component.translatable(page.titleKey()), false)).toList();
        }
        navigationCacheQuery = query;
        navigationCache = entries;
        return navigationCache;
    }

    /**
     * At least 3 rows are reported even when the sidebar area is shorter, so rows can then extend
     * below navigationBottom; with panelHeight 440 the area is 328 pixels, which gives 14 rows.
     */
    private int visibleNavigationRows() {
        return Math.max(3, (navigationBottom - navigationTop) / NAV_ROW_HEIGHT);
    }

    /**
     * A negative index is treated as the first page, and going back from the first page stays on
     * it.
     */
    private void previousPage() {
        int current = Math.max(0, FieldManualContent.pageIndex(currentPageId));
        selectPage(FieldManualContent.pages().get(Math.max(0, current - 1)).id());
    }

    /**
     * Going forward from the last page stays on the last page.
     */
    private void nextPage() {
        int current = Math.max(0, FieldManualContent.pageIndex(currentPageId));
        selectPage(FieldManualContent.pages().get(Math.min(FieldManualContent.pages().size() - 1, current + 1)).id());
    }

    /**
     * Leaves search mode and scrolls the sidebar so the current page's chapter is the first row;
     * render clamps this if fewer rows remain below it.
     */
    private void showContents() {
        query = "";
        if (searchBox != null) searchBox.setValue("");
        FieldManualContent.Chapter chapter = FieldManualContent.chapterFor(currentPageId).orElse(FieldManualContent.CHAPTERS.getFirst());
        navigationOffset = Math.max(0, FieldManualContent.CHAPTERS.indexOf(chapter));
        contentScroll = 0;
    }

    /**
     * Ignores ids that name no page. Otherwise it resets the page scroll and drops the layout
     * cache, so the next render builds the new page's layout.
     */
    private void selectPage(String pageId) {
        if (FieldManualContent.page(pageId).isEmpty()) return;
        currentPageId = pageId;
        lastPageId = pageId;
        contentScroll = 0;
        layoutCachePage = null;
        layoutCache = null;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening the manual does not pause a single-player game.
        return false;
    }

    /**
     * The flag says whether id names a chapter or a page, which decides both how selection is
     * tested and what a click opens.
     */
    private record NavigationEntry(String id, Component label, boolean chapter) {}

    /**
     * A null text marks a blank spacer, which is skipped when drawing but still advances y by its
     * height.
     */
    private record ManualLine(FormattedCharSequence text, int color, int height) {}

    /**
     * exampleTop is measured from the top of the content before scrolling is applied.
     */
    private record PageLayout(List<ManualLine> body, List<FormattedCharSequence> example,
                              int exampleTop, int exampleHeight, int maximumScroll) {}
}
