// Stand-in for BlurView 3.x's BlurViewFacade (eightbitlab.com.blurview, served by no registry): the settings
// setupWith returns.
package eightbitlab.com.blurview;

public interface BlurViewFacade {
    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setBlurEnabled(boolean enabled);

    BlurViewFacade setBlurAutoUpdate(boolean enabled);
}
