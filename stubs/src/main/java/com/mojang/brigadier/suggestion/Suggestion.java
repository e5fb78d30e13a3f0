/* Stand-in for Brigadier's Suggestion: a plain replacement with only what Cruor calls; not Brigadier's code. */
package com.mojang.brigadier.suggestion;

/** One completion: text that replaces the input from {@code start} on. */
public record Suggestion(int start, String text) {
}
