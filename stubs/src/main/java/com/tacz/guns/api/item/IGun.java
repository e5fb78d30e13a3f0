/* Stand-in for com.tacz.guns' IGun: a plain replacement with only what Cruor calls; not that mod's code. */
package com.tacz.guns.api.item;

/** Implemented by every gun item. */
public interface IGun {
}
