package com.telraria.market;

import java.util.LinkedHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Chat tag system — portfolio rank tags that appear in chat.
 * Bought with emeralds, stored persistently per player.
 */
public class ChatTagManager {

    /**
     * Entries are stored under their id, and every lookup goes through the map key. cost is in
     * emeralds.
     */
    public record TagDef(String id, String displayName, String colorCode, int cost) {}

    private static final String TAG_KEY = "MarketChatTag";
    private static final String OWNED_KEY = "MarketOwnedTags";

    /** All available tags. */
    public static final LinkedHashMap<String, TagDef> TAGS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this cheapest-first order, which is also the order getOwnedCount
        // walks.
        TAGS.put("baron",     new TagDef("baron",     "Baron",     "§c§l", 1000));  // Red bold
        TAGS.put("duke",      new TagDef("duke",      "Duke",      "§e§l", 3000));  // Yellow bold
        TAGS.put("lord",      new TagDef("lord",      "Lord",      "§b§l", 6000));  // Aqua bold
        TAGS.put("chief",     new TagDef("chief",     "Chief",     "§4§l", 10000)); // Dark red
        TAGS.put("collector", new TagDef("collector", "Collector", "§9§l", 15000)); // Blue bold
        TAGS.put("banker",    new TagDef("banker",    "Banker",    "§7§l", 20000)); // Silver
        TAGS.put("capitalist",new TagDef("capitalist","Capitalist","§a§l", 30000));  // Green bold
    }

    /** Purchase a tag. Deducts emeralds on success. */
    public static String purchaseTag(class_3222 player, String tagId) {
        TagDef tag = TAGS.get(tagId);
        if (tag == null) return "§cUnknown tag.";
        // An already-owned tag is re-equipped without charging.
        if (ownsTag(player, tagId)) {
            setActiveTag(player, tagId);
            return "§aYou already own " + tag.colorCode() + "[" + tag.displayName() + "]§a. Equipped!";
        }

        int emeralds = PlayerPortfolio.countEmeralds(player);
        // The balance is checked before any removal. Exactly the cost is enough, so 1000 emeralds
        // buys Baron.
        if (emeralds < tag.cost()) {
            return "§cNot enough emeralds. Need " + tag.cost() + "e, have " + emeralds + "e.";
        }

        // Take emeralds
        PlayerPortfolio.removeEmeraldsPublic(player, tag.cost());

        // Ownership is recorded before equipping because getTagPrefix shows nothing for an active
        // tag that isn't owned.
        addOwnedTag(player, tagId);
        setActiveTag(player, tagId);
        return "§aPurchased " + tag.colorCode() + "[" + tag.displayName() + "]§a for " + tag.cost() + "e! Tag equipped.";
    }

    // --- State ---

    public static void setActiveTag(class_1657 player, String tagId) {
        persistedRoot(player).method_10582(TAG_KEY, tagId);
    }

    public static String getActiveTag(class_1657 player) {
        return persistedRoot(player).method_68564(TAG_KEY, "");
    }

    public static boolean ownsTag(class_1657 player, String tagId) {
        class_2487 owned = getOwnedTags(player);
        return owned.method_68566(tagId, false);
    }

    public static void addOwnedTag(class_1657 player, String tagId) {
        class_2487 owned = getOwnedTags(player);
        owned.method_10556(tagId, true);
        // The compound is written back because getOwnedTags can return one not attached to the
        // root (the orElse fallback).
        persistedRoot(player).method_10566(OWNED_KEY, owned);
    }

    private static class_2487 getOwnedTags(class_1657 player) {
        class_2487 root = persistedRoot(player);
        if (root.method_10545(OWNED_KEY)) {
            // When method_10562 yields nothing, the fallback compound is not stored here, so
            // writes to it are lost unless put back.
            return root.method_10562(OWNED_KEY).orElse(new class_2487());
        }
        // If the key is missing, an empty compound is stored first so later writes to it land in
        // the root.
        class_2487 tag = new class_2487();
        root.method_10566(OWNED_KEY, tag);
        return tag;
    }

    /** @see PlayerPortfolio#persistedRoot */
    private static class_2487 persistedRoot(class_1657 player) {
        return PlayerPortfolio.persistedRoot(player);
    }

    // --- Chat prefix ---

    /** Get the formatted tag prefix for chat. Empty string if no tag equipped. */
    public static String getTagPrefix(class_1657 player) {
        String activeId = getActiveTag(player);
        // There is no prefix for an unset id, for an id no longer in TAGS, or for a tag the player
        // does not own.
        if (activeId.isEmpty()) return "";
        TagDef tag = TAGS.get(activeId);
        if (tag == null) return "";
        if (!ownsTag(player, activeId)) return "";
        // §r resets formatting so the name and message are not drawn in the tag colour.
        return tag.colorCode() + "[" + tag.displayName() + "] §r";
    }

    /** Count the tags the player owns. */
    public static int getOwnedCount(class_1657 player) {
        int count = 0;
        // Only ids in TAGS are counted; other keys in the stored compound are ignored.
        for (String tagId : TAGS.keySet()) {
            if (ownsTag(player, tagId)) count++;
        }
        return count;
    }

    /**
     * Intercept a chat message for this player and rebroadcast with tag prefix.
     * Returns true if the message was intercepted (tag was applied).
     *
     * The prefix goes immediately before the player's name.
     */
    public static boolean handleChat(class_3222 player, class_2561 message) {
        String prefix = getTagPrefix(player);
        // False leaves the message to the normal chat path. True means it has already been
        // broadcast here, with the prefix before the name.
        if (prefix.isEmpty()) return false; // No tag — let default chat handle it
        class_5250 fullMsg = class_2561.method_43470(prefix + player.method_5477().getString() + ": ").method_10852(message);
        player.method_5682().method_3760().method_43514(fullMsg, false);
        return true;
    }
}
