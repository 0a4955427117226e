// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

public enum Particle { END_ROD, FIREWORK }
