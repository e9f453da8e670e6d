// Stand-in for Brigadier, written from the mod's calls: a plain command parser and dispatcher.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
