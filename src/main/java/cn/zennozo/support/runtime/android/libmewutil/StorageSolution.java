/*
 * Reads files shipped as Android resources, addressed as res/<type>/<name>.<ext>, either as UTF-8
 * text or as a copy in the activity's files directory. Both public methods go through
 * copyPackageResource, which resolves the path to a resource id through the activity held by
 * ContextSolution, so setActivity must have run first.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageSolution {

    private StorageSolution() {
    }

    /**
     * The text of the file at path ("res/raw/name.ext") in the app package.
     */
    public static String getPackageResource(String path) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        copyPackageResource(path, text);
        return text.toString("UTF-8");
    }

    /**
     * Copies the file at path in the app package into the app's own files and returns the
     * copy's absolute path.
     */
    public static String ensureResourceOutside(String path) throws IOException {
        // The copy keeps the package path under the files directory, e.g. res/raw/android.chan
        // becomes <filesDir>/res/raw/android.chan.
        File file = new File(ContextSolution.getActivity().getFilesDir(), path);
        file.getParentFile().mkdirs();
        // The whole resource is buffered before the output file is opened, so a missing resource
        // throws before an existing copy is truncated; each call rewrites the copy.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        copyPackageResource(path, content);
        OutputStream out = new FileOutputStream(file);
        try {
            content.writeTo(out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static void copyPackageResource(String path, OutputStream out) throws IOException {
        // res/<type>/<name>.<extension> is the resource <name> of that type
        String[] parts = path.split("/");
        // Only the last extension is dropped: android.chan gives android, a.b.c gives a.b;
        // parts[1] is the type, so the path needs at least two segments.
        String name = parts[parts.length - 1].replaceFirst("\\.[^.]*$", "");
        Resources resources = ContextSolution.getActivity().getResources();
        int id = resources.getIdentifier(name, parts[1], ContextSolution.getActivity().getPackageName());
        // getIdentifier answers 0 when no such resource exists.
        if (id == 0) {
            throw new FileNotFoundException(path);
        }
        InputStream in = resources.openRawResource(id);
        try {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }
}
