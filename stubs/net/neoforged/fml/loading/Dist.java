// Stand-in for NeoForge's Dist: the physical side a process runs.
package net.neoforged.fml.loading;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
