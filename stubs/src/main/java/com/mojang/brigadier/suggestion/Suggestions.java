/* Stand-in for Brigadier's Suggestions: a plain replacement with only what Cruor calls; not Brigadier's code. */
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for a place in a command line, sorted by text. */
public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }
}
