// Stand-in for Fabric Loader's ClientModInitializer (host stand-in).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
