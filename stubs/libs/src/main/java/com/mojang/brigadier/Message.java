// Stand-in for Brigadier, written from the mod's calls: a plain command parser and dispatcher.
package com.mojang.brigadier;

/** Text shown to the user (an error or a suggestion tooltip). */
public interface Message {
    String getString();
}
