// Stand-in for a server's entities, not real ones: what an entity keeps, with armour stands, text displays and players.
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class StandInEntity implements Entity {
    private final UUID id;
    private Location location;
    private final Set<String> tags = new HashSet<>();
    private String customName;
    boolean nameVisible, persistent = true, gravity = true, invulnerable;
    private volatile boolean valid = true;

    StandInEntity(Location at, UUID id) {
        this.location = at.clone();
        this.id = id;
    }

    abstract String type();

    /** The line world/entities.txt holds for this entity. */
    String describe() {
        return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f tags=%s name=%s", type(),
                location.getX(), location.getY(), location.getZ(), tags, customName);
    }

    void teleport(Location to) { location = to.clone(); }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isValid() { return valid; }
    /**
     * Only stored: save writes every entity to entities.txt, while a server leaves non-persistent
     * entities out of the saved world.
     */
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    /**
     * No limit here; Bukkit refuses a tag once an entity has 1024 and returns false.
     */
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    /**
     * Only stored; nothing here moves an entity, where on a server one with gravity falls.
     */
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    @Override
    public void remove() {
        valid = false;
        if (getWorld() instanceof FlatWorld) ((FlatWorld) getWorld()).entities.remove(this);
    }

    static final class Stand extends StandInEntity implements ArmorStand {
        boolean visible = true, marker, small;

        Stand(Location at) { super(at, UUID.randomUUID()); }

        @Override String type() { return "armor_stand"; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void setMarker(boolean marker) { this.marker = marker; }
        @Override public void setSmall(boolean small) { this.small = small; }
    }

    static final class Text extends StandInEntity implements TextDisplay {
        private String text = "";
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        Billboard billboard = Billboard.FIXED;
        Brightness brightness;
        Color background;
        float viewRange = 1;
        int lineWidth = 200;
        boolean shadowed, seeThrough, defaultBackground;

        Text(Location at) { super(at, UUID.randomUUID()); }

        @Override String type() { return "text_display"; }
        @Override String describe() { return super.describe() + " text=" + text.replace("\n", "\\n"); }
        @Override public String getText() { return text; }
        @Override public void setText(String text) { this.text = text == null ? "" : text; }
        @Override public void setLineWidth(int width) { lineWidth = width; }
        @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
        @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override public void setDefaultBackground(boolean on) { defaultBackground = on; }
        @Override public void setBackgroundColor(Color color) { background = color; }
        @Override public Transformation getTransformation() { return transformation; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
        @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    }

    /** A player typed for at the console; what it is sent is printed with its name and kept. */
    public static final class Online extends StandInEntity implements Player {
        private final String name;
        public final List<String> received = new ArrayList<>();

        Online(String name, Location at) {
            super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            this.name = name;
        }

        @Override String type() { return "player"; }
        @Override String describe() { return super.describe() + " player=" + name; }
        @Override public String getName() { return name; }

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println("[to " + name + "] " + message);
        }
    }
}
