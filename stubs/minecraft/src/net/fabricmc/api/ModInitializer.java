// Stand-in for Fabric Loader's ModInitializer (host stand-in).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
