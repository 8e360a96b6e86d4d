// Stand-in for Minecraft's Component: styled chat text; getString() gives the plain text.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public interface Component extends Message {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent plainCopy();

    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        getSiblings().forEach(c::append);
        return c;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    // Component <-> vanilla-shaped json text ("plain" or {"text"|"translate", style keys, "extra"}).
    class Serializer {
        private static final Gson GSON = new Gson();

        /**
         * The registries argument is ignored in this stub.
         */
        public static String toJson(Component c, HolderLookup.Provider registries) {
            return GSON.toJson(toTree(c));
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : fromTree(e);
        }

        public static JsonElement toTree(Component c) {
            // Only MutableComponent is accepted; any other Component implementation fails this
            // cast, whereas the game serializes every component.
            MutableComponent m = (MutableComponent) c;
            Style s = c.getStyle();
            if (m.key == null && s.isEmpty() && c.getSiblings().isEmpty()) return new JsonPrimitive(m.text);
            JsonObject o = new JsonObject();
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                if (m.fallback != null) o.addProperty("fallback", m.fallback);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : m.args)
                        with.add(a instanceof Component ac ? toTree(ac) : a instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            }
            // Only colour, the five flags and font are written; the game also writes click and
            // hover events and insertion text, and fromTree likewise skips them.
            if (s.color() != null) o.addProperty("color", s.color().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.font() != null) o.addProperty("font", s.font().toString());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                c.getSiblings().forEach(x -> extra.add(toTree(x)));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromTree(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e instanceof JsonArray a) {
                if (a.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                MutableComponent c = fromTree(a.get(0));
                for (int i = 1; i < a.size(); i++) c.append(fromTree(a.get(i)));
                return c;
            }
            // Objects carrying score, selector, keybind or nbt contents throw here; the game reads
            // these kinds.
            if (!(e instanceof JsonObject o)) throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            MutableComponent c;
            if (o.has("text")) c = literal(o.get("text").getAsString());
            else if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) o.getAsJsonArray("with").forEach(x -> args.add(x.isJsonPrimitive() ? x.getAsString() : fromTree(x)));
                c = translatableWithFallback(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
            } else throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("font")) s = s.withFont(ResourceLocation.parse(o.get("font").getAsString()));
            c.setStyle(s);
            if (o.has("extra")) o.getAsJsonArray("extra").forEach(x -> c.append(fromTree(x)));
            return c;
        }
    }
}
