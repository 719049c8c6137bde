package net.rendavia.orpheodroid.model.map;

/**
 * Where a tag leads: a POI (PoiLink) or another map (MapLink).
 */
public abstract class TagLink {
}
