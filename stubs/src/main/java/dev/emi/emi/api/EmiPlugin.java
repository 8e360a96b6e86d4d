// Stand-in for EMI's EmiPlugin: a plugin EMI finds through @EmiEntrypoint.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
