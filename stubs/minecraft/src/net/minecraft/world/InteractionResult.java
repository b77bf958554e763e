// Stand-in for Minecraft's InteractionResult (host stand-in): only what Movie Night uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
