package net.vallara.uniform.extension;

/**
 * The extension object UniformManager hands to land's ExtensionManager; the framework adds nothing
 * to land's defaults.
 */
public class UniformExtension {
}
