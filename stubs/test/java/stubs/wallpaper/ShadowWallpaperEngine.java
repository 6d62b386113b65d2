// Stand-in for the wallpaper host's attachment: WallpaperService.Engine.isPreview() reads the
// system's engine wrapper, which Robolectric never attaches, so it answers what the test (or the
// start) put in `preview`: false = on the home screen, true = in the wallpaper preview. Robolectric
// does not reset it between tests (it runs @Resetter only for its own shadows): set it in @Before.
package stubs.wallpaper;

import android.service.wallpaper.WallpaperService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public static volatile boolean preview;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }
}
