// Stand-in for Minecraft's ObjectiveCriteria: only the dummy criterion.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");
    private final String name;

    public ObjectiveCriteria(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Unknown names build a new criterion here; Minecraft returns an empty Optional.
     */
    public static ObjectiveCriteria byName(String name) { return name.equals(DUMMY.name) ? DUMMY : new ObjectiveCriteria(name); }

    public enum RenderType {
        INTEGER("integer"), HEARTS("hearts");

        private final String id;

        RenderType(String id) { this.id = id; }

        public String getId() { return id; }

        public static RenderType byId(String id) { return id.equals("hearts") ? HEARTS : INTEGER; }
    }
}
