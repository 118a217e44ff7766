// Stand-in for Minecraft's Advancement: its parent, the names of its criteria and its title.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Criteria here are bare names.
 */
public record Advancement(Optional<Identifier> parent, List<String> criteria, Component title) {}
