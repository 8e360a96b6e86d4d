// Stand-in for AE2's IInWorldGridNodeHost: a block entity that hosts grid nodes in the world.
package appeng.api.networking;

public interface IInWorldGridNodeHost {
}
