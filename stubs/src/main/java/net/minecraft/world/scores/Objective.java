// Stand-in for Minecraft's Objective: a named scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    /**
     * All fields are final here, so the display name and render type cannot change after creation,
     * unlike Minecraft's Objective, which has setters for both.
     */
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;
    private final boolean displayAutoUpdate;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
            ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
    }

    public String getName() { return name; }

    public ObjectiveCriteria getCriteria() { return criteria; }

    public Component getDisplayName() { return displayName; }

    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }

    public boolean displayAutoUpdate() { return displayAutoUpdate; }
}
