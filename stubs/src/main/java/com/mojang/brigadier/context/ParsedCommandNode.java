/* Stand-in for Brigadier's ParsedCommandNode: a plain replacement with only what Cruor calls; not Brigadier's code. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parse went through, with where its text starts and ends in the input. */
public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
}
