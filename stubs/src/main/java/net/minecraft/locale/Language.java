// Stand-in for Minecraft's Language: the current translation table (the client injects its lang files).
package net.minecraft.locale;

public abstract class Language {
    /**
     * Default knows no keys; Minecraft's default loads the bundled English table.
     */
    private static volatile Language instance = new Language() {
        public String getOrDefault(String key, String fallback) {
            return fallback;
        }

        public boolean has(String key) {
            return false;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
