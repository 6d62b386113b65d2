package mode;

public final class ModeIndex {

    /** The colour-mode number that SceneWallpaperRenderer.getDefines switches on: the mode itself. */
    public static int of(int m) {
        return m;
    }
}
