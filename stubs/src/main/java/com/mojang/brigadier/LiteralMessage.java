// Stand-in for brigadier's LiteralMessage: a fixed message text.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
