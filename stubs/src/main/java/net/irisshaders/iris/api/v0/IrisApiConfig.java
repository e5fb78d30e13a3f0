/* Stand-in for net.irisshaders.iris' IrisApiConfig: a plain replacement with only what Cruor calls; not that mod's code. */
package net.irisshaders.iris.api.v0;

/** The shader switch. */
public final class IrisApiConfig {
    private final IrisApi api;

    IrisApiConfig(IrisApi api) {
        this.api = api;
    }

    /** Turns the shader pack on or off and reloads. */
    public void setShadersEnabledAndApply(boolean enabled) {
        api.apply(enabled);
    }
}
