// Stand-in for Minecraft's I18n: formats a key through the current language, falling back to the key.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        // Throws on bad format text; Minecraft's I18n returns an error string.
        return args.length == 0 ? text : String.format(text, args);
    }
}
