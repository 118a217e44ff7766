// Stand-in for Minecraft's Identifier: a namespace:path name.
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // No check is made here, whereas Minecraft throws on an invalid id. "a:b:c" gives
        // namespace a and path b:c.
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    /** Null when the text is no valid id (lower-case letters, digits and _-./ only). */
    public static Identifier tryParse(String text) {
        if (text == null || !text.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        return parse(text);
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
}
