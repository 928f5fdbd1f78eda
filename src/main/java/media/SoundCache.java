/*
 * Turns packaged assets into ordinary files on disk by streaming them across in 4 KB blocks.
 */
package media;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies sound assets to files, so that a player can open them by a file URI.
 */
public class SoundCache {
    final Context context;

    public SoundCache(Context context) {
        this.context = context;
    }

    /**
     * Copies the asset (e.g. "audio/beep1000.mp3") to the target file, replacing it; the target's
     * folder is made when missing.
     */
    public void copyAsset(String assetPath, File target) {
        // getParentFile gives null for a target with no folder part, so the target must name its
        // parent folder.
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A failure is only logged, and the method returns nothing, so a caller cannot tell
            // whether the copy completed.
            Log.v("SoundCache", assetPath + ": " + e);
        }
    }
}
