package fyi.coolapps.skywriter;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Reflection-only access to text display entities. The Display API is never imported, so the plugin keeps loading
 * on servers that predate it.
 */
final class Displays {

    private Displays() {}

    /**
     * Each of these is null when the server lacks the class; LinkageError is caught as well, so a
     * class that exists but cannot be linked also reads as absent.
     */
    private static final Class<?> TEXT = find("org.bukkit.entity.TextDisplay");
    private static final Class<?> BILLBOARD = find("org.bukkit.entity.Display$Billboard");
    private static final Class<?> BRIGHTNESS = find("org.bukkit.entity.Display$Brightness");
    private static final Class<?> TRANSFORMATION = find("org.bukkit.util.Transformation");

    private static Class<?> find(String name) {
        try { return Class.forName(name); } catch (@SuppressWarnings("unused") ClassNotFoundException | LinkageError e) { return null; }
    }

    /**
     * Brightness is not required, because spawn() skips it when BRIGHTNESS is null. TEXT must be
     * non-null before spawn() or text() is called.
     */
    static boolean available() { return TEXT != null && BILLBOARD != null && TRANSFORMATION != null; }

    /** Everything that can be set when a display is created. */
    static final class Look {
        float scale = 1f;
        float viewRange = 1f;
        String billboard = "center", background = "none";
        boolean shadow = true, bright = true;
    }

    /** Spawn a fully configured text display; if configuring it fails, it is removed again. */
    static Entity spawn(Location at, String text, Look look) throws ReflectiveOperationException {
        Entity e = at.getWorld().spawn(at, TEXT.asSubclass(Entity.class));
        try {
            // Not saved with the chunk, so the plugin has to spawn it again rather than find it
            // after a reload.
            e.setPersistent(false);
            text(e, text);
            call(e, "setBillboard", BILLBOARD, billboard(look.billboard));
            call(e, "setShadowed", boolean.class, look.shadow);
            // Text is not visible through blocks.
            call(e, "setSeeThrough", boolean.class, false);
            // Wide enough that lines only break at explicit newlines.
            call(e, "setLineWidth", int.class, 4000);
            call(e, "setViewRange", float.class, look.viewRange);
            // Block light and sky light are both 15, so the text stays fully lit whatever its
            // surroundings.
            if (look.bright && BRIGHTNESS != null) call(e, "setBrightness", BRIGHTNESS, BRIGHTNESS.getConstructor(int.class, int.class).newInstance(15, 15));
            if ("default".equalsIgnoreCase(look.background)) {
                // "default" keeps the display's own default background.
                call(e, "setDefaultBackground", boolean.class, true);
            } else {
                int[] argb = argb(look.background);
                // fromARGB takes alpha first, the same order argb() returns.
                Object colour = Color.class.getMethod("fromARGB", int.class, int.class, int.class, int.class).invoke(null, argb[0], argb[1], argb[2], argb[3]);
                call(e, "setBackgroundColor", Color.class, colour);
            }
            if (look.scale != 1f) {
                // Scale uniformly through the display's transformation.
                Object t = TEXT.getMethod("getTransformation").invoke(e);
                Object scale = TRANSFORMATION.getMethod("getScale").invoke(t);
                scale.getClass().getMethod("set", float.class, float.class, float.class).invoke(scale, look.scale, look.scale, look.scale);
                call(e, "setTransformation", TRANSFORMATION, t);
            }
            return e;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Don't leave a half-configured display in the world.
            e.remove();
            // Rethrown after the removal, so the caller still learns that configuring failed.
            throw ex;
        }
    }

    static void text(Entity display, String text) throws ReflectiveOperationException { call(display, "setText", String.class, text); }

    /**
     * Methods are looked up on the TextDisplay class, so target must be one.
     */
    private static void call(Object target, String method, Class<?> type, Object value) throws ReflectiveOperationException { TEXT.getMethod(method, type).invoke(target, value); }

    /* Resolved without importing the enum, so the plugin still starts on servers that predate it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object billboard(String name) {
        // The root locale keeps upper-casing independent of the server's language; an unknown name
        // such as "sideways" falls back to CENTER.
        try { return Enum.valueOf((Class) BILLBOARD, name.trim().toUpperCase(Locale.ROOT)); }
        catch (@SuppressWarnings("unused") IllegalArgumentException e) { return Enum.valueOf((Class) BILLBOARD, "CENTER"); }
    }

    /**
     * Accepts "#AARRGGBB" or "#RRGGBB", and the six-digit form gets alpha 128: "#FF0000" gives
     * {128, 255, 0, 0} and "#80112233" gives {128, 17, 34, 51}. Anything else, null and "none"
     * included, gives {0, 0, 0, 0}, a fully transparent background.
     */
    static int[] argb(String s) {
        if (s != null && s.startsWith("#")) {
            try {
                long v = Long.parseLong(s.substring(1), 16);
                if (s.length() == 9) return new int[]{(int) ((v >> 24) & 255), (int) ((v >> 16) & 255), (int) ((v >> 8) & 255), (int) (v & 255)};
                if (s.length() == 7) return new int[]{128, (int) ((v >> 16) & 255), (int) ((v >> 8) & 255), (int) (v & 255)};
            } catch (@SuppressWarnings("unused") NumberFormatException ignored) { /* falls through to fully transparent */ }
        }
        return new int[]{0, 0, 0, 0};
    }
}
