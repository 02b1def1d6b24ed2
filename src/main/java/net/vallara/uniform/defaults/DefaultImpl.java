/*
 * Declares a LandPlugin implementation that adds no members of its own.
 */
package net.vallara.uniform.defaults;

public class DefaultImpl implements net.vallara.land.plugin.LandPlugin {
}
