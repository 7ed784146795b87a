// Stand-in for BlurView 3.x's BlurTarget (eightbitlab.com.blurview, served by no registry): the container whose
// content a BlurView, placed outside it, shows blurred.
package eightbitlab.com.blurview;

import android.content.Context;
import android.widget.FrameLayout;

public class BlurTarget extends FrameLayout {
    public BlurTarget(Context context) { super(context); }
}
