// Stand-in for Minecraft's SoundSource (host stand-in): sound categories.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, RECORDS, BLOCKS, PLAYERS, AMBIENT }
