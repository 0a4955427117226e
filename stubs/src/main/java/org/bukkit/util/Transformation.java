// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f scale;

    /** Only the scale is kept: nothing here moves or turns a display. */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.scale = scale;
    }

    public Vector3f getScale() { return scale; }
}
