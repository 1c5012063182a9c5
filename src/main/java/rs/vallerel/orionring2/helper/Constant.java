package rs.vallerel.orionring2.helper;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants.
 */
public class Constant {

    /**
     * The application id, as in the manifest. A compile-time constant, so it is copied into the
     * classes that use it.
     */
    public static final String PACKAGE_NAME = "rs.vallerel.orionring2";

    /**
     * Folder where profile and group pictures are saved, ending with a separator so a file name
     * can be appended directly. Resolved once, when Constant is first loaded.
     */
    public static final String PATH_TO_PROFILE_PICTURE_FOLDER = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + File.separator
            + "Ring+"
            + File.separator + "User Photos" + File.separator;
}
