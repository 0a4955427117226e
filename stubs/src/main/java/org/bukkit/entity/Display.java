// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setViewRange(float range);
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    final class Brightness {
        /**
         * The levels are checked but not kept, while Bukkit's Brightness keeps both for its
         * getters.
         */
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels run 0..15");
            }
        }
    }
}
