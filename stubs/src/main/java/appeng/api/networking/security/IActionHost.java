// Stand-in for AE2's IActionHost: a machine on whose behalf storage actions happen.
package appeng.api.networking.security;

public interface IActionHost {
}
