/*
 * Expands a fixed list of chapter and page ids into records holding translation keys, then
 * flattens them once, at class load, into one reading-order page list and two lookup maps. Chapter
 * and page keys are built from the "manual.escalation.chapter." and "manual.escalation.page."
 * roots. The record constructors clean every id and key they receive. Lookups by an unknown page
 * id give an empty Optional, or -1 from pageIndex.
 */
package net.belnenor.manual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Chapter and page layout of the Field Manual, with the translation keys of each page. */
public final class FieldManualContent {
    public static final int EDITION = 1;

    /**
     * The compact constructor drops null body keys but keeps unusable ones as "". It then keeps at
     * most six, so a page with eight body keys keeps the first six.
     */
    public record Page(String id, String titleKey, List<String> bodyKeys, String exampleKey) {
        public Page {
            id = safeId(id);
            titleKey = safeKey(titleKey);
            bodyKeys = bodyKeys == null ? List.of()
                : bodyKeys.stream().filter(Objects::nonNull).map(FieldManualContent::safeKey)
                    .limit(6).toList();
            exampleKey = safeKey(exampleKey);
        }
    }
    /**
     * A null page list becomes empty; List.copyOf makes the stored list unmodifiable and rejects
     * null elements.
     */
    public record Chapter(String id, String titleKey, String summaryKey, List<Page> pages) {
        public Chapter {
            id = safeId(id); titleKey = safeKey(titleKey); summaryKey = safeKey(summaryKey);
            pages = pages == null ? List.of() : List.copyOf(pages);
        }
    }

    /**
     * The order here sets the reading order used by pages() and pageIndex. Page ids must be unique
     * across every chapter, while a page may share its chapter's id, as "campaign_endings" does.
     */
    public static final List<Chapter> CHAPTERS = List.of(
        chapter("getting_started", "welcome", "first_steps", "daily_rhythm"),
        chapter("threat_director", "threat_level", "enemy_learning", "director_pacing", "dread_warnings"),
        chapter("counterwar", "counterwar_offer", "intercept_courier", "sabotage_depot",
            "plant_false_orders", "rescue_and_recon", "counterwar_rewards"),
        chapter("warfront_theatres", "warfront_states", "influence_control", "dimensional_theatres", "portal_routes"),
        chapter("horde_logistics", "four_resources", "production_sites", "spending_transactions", "starving_horde"),
        chapter("strongholds_sieges", "declare_stronghold", "defensive_core",
            "objective_integrity", "siege_phases", "siege_scaling", "pause_and_repair"),
        chapter("strategic_blocks", "block_war_table", "block_war_standard",
            "block_warning_bell", "block_ward_lantern", "block_rally_banner",
            "block_decoy_cache", "block_repair_scaffold", "block_horde_depot", "block_sovereign_anchor"),
        chapter("field_items", "item_field_manual", "item_doomsayers_eye", "item_intercepted_cipher",
            "item_false_orders", "item_war_supplies", "item_sovereign_core"),
        chapter("settlements_refugees", "settlement_states", "occupation",
            "liberation", "evacuation_refugees"),
        chapter("coalitions_multiplayer", "coalition_create_join", "coalition_roles",
            "shared_progress", "multiplayer_scaling", "reward_ownership"),
        chapter("campaign_endings", "campaign_hunt", "campaign_war", "campaign_reckoning",
            "campaign_finale", "campaign_endings"),
        chapter("hostile_intelligence", "adaptive_habits", "battlefield_brain", "enhancements_formations",
            "assault_bar", "squad_tactics", "enemy_ranks", "colossus", "battle_advice"),
        chapter("commands_configuration", "inspection_commands", "war_commands", "server_configuration",
            "compatibility_safety", "troubleshooting")
    );

    private static final List<Page> PAGES;
    private static final Map<String, Page> PAGE_BY_ID;
    private static final Map<String, Chapter> CHAPTER_BY_PAGE;

    static {
        ArrayList<Page> pages = new ArrayList<>();
        LinkedHashMap<String, Page> byId = new LinkedHashMap<>();
        LinkedHashMap<String, Chapter> chapterByPage = new LinkedHashMap<>();
        for (Chapter chapter : CHAPTERS) {
            for (Page page : chapter.pages()) {
                // putIfAbsent returns the earlier page for a repeated id. Throwing here fails
                // class initialisation, so no lookup can run over an ambiguous layout.
                if (byId.putIfAbsent(page.id(), page) != null) {
                    throw new IllegalStateException("Duplicate Field Manual page: " + page.id());
                }
                chapterByPage.put(page.id(), chapter);
                pages.add(page);
            }
        }
        // Map.copyOf keeps no order, so the flattened order lives only in PAGES.
        PAGES = List.copyOf(pages);
        PAGE_BY_ID = Map.copyOf(byId);
        CHAPTER_BY_PAGE = Map.copyOf(chapterByPage);
    }

    private FieldManualContent() {}

    public static List<Page> pages() { return PAGES; }
    public static Optional<Page> page(String id) { return Optional.ofNullable(PAGE_BY_ID.get(id)); }
    public static Optional<Chapter> chapterFor(String pageId) { return Optional.ofNullable(CHAPTER_BY_PAGE.get(pageId)); }
    /**
     * The index counts across chapters: getting_started has three pages, so "welcome" is 0 and
     * "threat_level" is 3. indexOf scans the list and matches by record equality.
     */
    public static int pageIndex(String pageId) {
        Page page = PAGE_BY_ID.get(pageId);
        return page == null ? -1 : PAGES.indexOf(page);
    }

    private static Chapter chapter(String id, String... pageIds) {
        ArrayList<Page> pages = new ArrayList<>();
        if (pageIds != null) for (String pageId : pageIds) pages.add(createPage(pageId));
        return new Chapter(id, "manual.escalation.chapter." + id + ".title",
            "manual.escalation.chapter." + id + ".summary", pages);
    }

    /**
     * Every generated page has exactly two body keys; "welcome" gives
     * manual.escalation.page.welcome.title, .body.1, .body.2 and .example.
     */
    private static Page createPage(String id) {
        String root = "manual.escalation.page." + id;
        return new Page(id, root + ".title", List.of(root + ".body.1", root + ".body.2"),
            root + ".example");
    }

    /**
     * Only lowercase letters, digits and underscores, 1 to 64 characters, pass, so "Welcome" or
     * null becomes "invalid".
     */
    private static String safeId(String value) {
        return value != null && value.matches("[a-z0-9_]{1,64}") ? value : "invalid";
    }

    /**
     * Null, blank or longer-than-160-character keys become "".
     */
    private static String safeKey(String value) {
        return value == null || value.isBlank() || value.length() > 160 ? "" : value;
    }
}
