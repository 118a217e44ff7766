// Stand-in for NeoForge's FMLEnvironment: which side this process runs and whether it is a production run.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    /** The host's choice; client by default, since the example runs client and server in one process. */
    private static Dist dist = Dist.CLIENT;
    /**
     * Never set, so always false here, while NeoForge sets it true outside development runs.
     */
    private static boolean production;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }
}
