/*
 * Installs, by reflection into Environment's private static environment field, a Linux environment
 * that turns hot folders on. install must run before the program first reads that field.
 */
package resources;

import java.lang.reflect.Field;

/**
 * The environment of this machine, except that it turns hot folders on as the environment does on
 * Windows (the only system where the program offers them): the configuration is writable when its
 * file is.
 */
public class HotFolderEnvironment extends LinuxEnvironment {

    /** Makes this the program's environment; call it before the program starts. */
    public static void install() throws Exception {
        Field field = Environment.class.getDeclaredField("environment");
        field.setAccessible(true);
        field.set(null, new HotFolderEnvironment());
    }

    @Override
    protected void setHotFoldersEnabled(boolean pEnabled) {
        // pEnabled is ignored, so every caller's choice ends up as enabled.
        super.setHotFoldersEnabled(true);
    }
}
