// Stand-in for AE2's AEKey: what an ME storage holds (type without amount).
package appeng.api.stacks;

public abstract class AEKey {
}
