// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();
    void setText(String text);
    void setLineWidth(int width);
    void setShadowed(boolean shadowed);
    void setSeeThrough(boolean seeThrough);
    void setDefaultBackground(boolean defaultBackground);
    void setBackgroundColor(Color color);
}
