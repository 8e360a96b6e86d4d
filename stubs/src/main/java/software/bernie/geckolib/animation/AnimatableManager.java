// Stand-in for GeckoLib's AnimatableManager and its controller registrar.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    public static class ControllerRegistrar {
    }
}
