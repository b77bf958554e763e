// Stand-in for authlib's GameProfile (host stand-in): id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
