/*
 * Runs an external version-control find command as a child process, turns each line it prints into
 * a file path, and packs the chosen files into a ZIP archive. query and queryDeleted each build a
 * find command from the view and the two labels and pass it to execute, together with their own
 * line callback. execute starts the process and feeds every line from both its output and error
 * streams to that callback on two reader threads. The callback strips version suffixes, filters
 * the paths and collects them in a list, which is returned as an array once the process has ended
 * and both readers have finished. zip copies each existing file into one archive entry, generate
 * chains query and zip, and main runs the same two steps from the command line.
 */
package no.dravivio.client.appl.codedropgenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.dravivio.common.ICallback;

public class CodedropGenerator implements ICodedropGenerator {

    public static final String ID = "Codedrop Generator";

    /**
     * Reads one process stream line by line on its own thread and hands each line, without its
     * line terminator, to the callback. It stops at end of stream; an IOException only prints a
     * stack trace and ends the thread.
     */
    private class StreamHandler extends Thread {

        private InputStream stream;
        private ICallback callback;

        public StreamHandler(final InputStream stream, final ICallback callback) {
            this.stream = stream;
            this.callback = callback;
        }

        public void run() {
            try {
                // No charset is given, so lines are decoded with the platform default charset.
                final InputStreamReader isr = new InputStreamReader(stream);
                final BufferedReader br = new BufferedReader(isr);

                String line = null;
                while ((line = br.readLine()) != null) {
                    callback.call(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Three or more arguments run the search and the zip; fewer print the usage text. Only exactly
     * four arguments give an explicit ZIP name.
     */
    public static void main(final String[] args) {
        if (args.length <= 2) {
            System.out.println("Generates a codedrop ZIP file of all changed files in a view between two labels");
            System.out.println();
            System.out.println("CodedropGenerator  view fromLabel toLabel zipFile");
            System.out.println("  view               The view directory");
            System.out.println("  fromLabel toLabel  The two labels ");
            System.out.println("  zipFile            Name of zip file to create. Defaults to 'Codedrop_<toLabel>.zip'");
        } else {
            final CodedropGenerator gen = new CodedropGenerator();
            final ICallback callback = new ICallback() {
                public void call(final Object data) {
                    System.out.println(data);
                }
            };

            // Example: the arguments "v L1 L2" give "Codedrop_L2.zip".
            final String zipFile = (args.length == 4 ? args[3] : "Codedrop_" + args[2] + ".zip");

            System.out.println("Searching for new and changed files...");
            // The nested try blocks keep search failures apart from zip failures, so the printed
            // message names the step that failed.
            try {
                final String[] files = gen.query(args[0], args[1], args[2], callback);
                try {
                    System.out.println("Creating " + zipFile + "...");
                    gen.zip(files, zipFile, callback);
                    // The size is read after zip has closed its output stream, so it is the size
                    // of the finished archive.
                    System.out.println("Created " + zipFile + " (" + new File(zipFile).length() + " bytes)");

                } catch (Throwable t) {
                    System.out.println("Unable to create zip file");
                    t.printStackTrace();
                }
            } catch (Throwable t) {
                System.out.println("Unable to search for files");
                t.printStackTrace();
            }
        }
    }

    /**
     * The find expression selects versions that carry toLabel but not fromLabel. Lines from the
     * error stream reach this callback too, and they are kept only if they also name an existing
     * file.
     */
    public String[] query(final String view, final String fromLabel, final String toLabel, final ICallback callback)
        throws Exception {

        final String cmd = "cleartool find " + view + " -version \"lbtype_sub(" + toLabel + ") && !lbtype_sub("
            + fromLabel + ")\" -print";

        final ArrayList list = new ArrayList();
        final ICallback cb = new ICallback() {

            public void call(final Object data) {
                String line = (String) data;

                // Everything from the first "@@" onwards is cut, so a version-extended path such
                // as "a.java@@\main\3" becomes "a.java".
                int index = line.indexOf("@@");
                if (index != -1) {
                    line = line.substring(0, index);
                }

                final File f = new File(line);
                // Only existing regular files are kept, so directories and paths that do not exist
                // in the view are dropped and never reach the callback.
                if (f.isFile()) {
                    if (callback != null) {
                        callback.call(line);
                    }
                    list.add(line);
                }
            }
        };

        this.execute(cmd, cb);

        return (String[]) list.toArray(new String[0]);
    }

    public String[] queryDeleted(final String view, final String fromLabel, final String toLabel,
        final ICallback callback) throws Exception {

        // The labels are swapped compared with query: this selects versions labelled with
        // fromLabel but not toLabel, and adds the -all flag.
        final String cmd = "cleartool find " + view + " -all -version \"lbtype_sub(" + fromLabel + ") && !lbtype_sub("
            + toLabel + ")\" -print";

        final ArrayList list = new ArrayList();
        final ICallback cb = new ICallback() {

            // Backslash-separated path segment; only printed paths that contain it are processed.
            static final String DEVELOP_AREA = "sw\\java";

            public void call(final Object data) {
                String line = (String) data;

                int index = view.indexOf(DEVELOP_AREA);
                if ((index = line.indexOf(DEVELOP_AREA)) != -1) {
                    // Drops everything before the segment, so the path becomes relative and starts
                    // at sw\java.
                    line = line.substring(index);

                    // Remove version part
                    if ((index = line.lastIndexOf("@@")) != -1) {
                        // lastIndexOf removes only the final element's version suffix; "@@"
                        // segments on directories earlier in the path are left for the replacement
                        // below.
                        line = line.substring(0, index);
                    }

                    // Removes a directory version segment, so sw\java\a@@\main\2\b.java becomes
                    // sw\java\a\b.java. Each segment is matched up to its version number and backslash.
                    line = line.replaceAll("@@.*?\\\\[0-9]+\\\\", "\\\\");

                    // The part of the view path before sw\java is put in front of the relative
                    // path. For example, view "M:\v\sw\java\x" gives the prefix "M:\v\", and
                    // "sw\java\a\b.java" becomes "M:\v\sw\java\a\b.java". If the view lacks the
                    // segment, the prefix is empty and the path stays relative to the working
                    // directory.
                    index = view.indexOf(DEVELOP_AREA);
                    String prefix = "";
                    if (index != -1) {
                        prefix = view.substring(0, index);
                    }

                    line = prefix + line;

                    final File f = new File(line);

                    // exists() rather than isFile() is used, so deleted folders are reported as
                    // well as deleted files; anything still present in the view is left out.
                    if (!f.exists()) {
                        if (callback != null) {
                            callback.call(line);
                        }
                        list.add(line);
                    }
                } else {
                    // Skipped lines go only to standard output, never to the callback or the
                    // result.
                    System.out.println("NOT INCLUDED: " + line);
                }
            }
        };

        this.execute(cmd, cb);

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Each entry is named by its path exactly as given. Paths that are not regular files are
     * skipped silently and are not reported to the callback, and an empty array produces an
     * archive with no entries.
     */
    public void zip(final String[] files, final String zipFile, final ICallback callback) throws Exception {
        final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        final byte[] buf = new byte[1024];

        for (int i = 0; i < files.length; i++) {
            final File f = new File(files[i]);
            if (f.isFile()) {
                final FileInputStream in = new FileInputStream(files[i]);
                if (callback != null) {
                    callback.call("Adding " + files[i] + " to zip file...");
                }

                out.putNextEntry(new ZipEntry(files[i]));

                int len = 0;
                // read returns -1 at end of file, which ends the copy loop; the 1024-byte buffer
                // is reused for every file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.closeEntry();
                in.close();
            }
        }
        out.close();
    }

    /**
     * Runs only the changed-file search, not the deleted-file search. The callback receives both
     * the found paths and the "Adding ..." messages.
     */
    public void generate(final String view, final String fromLabel, final String toLabel, final String zipFile,
        final ICallback callback) throws Exception {

        final String[] files = query(view, fromLabel, toLabel, callback);
        zip(files, zipFile, callback);
    }

    /**
     * Both streams are drained at the same time, so the child cannot stall on a full output pipe
     * while waitFor is waiting. query and queryDeleted do not look at the returned exit code.
     */
    private int execute(final String cmd, final ICallback callback) throws Exception {
        final Process proc = Runtime.getRuntime().exec(cmd);

        final StreamHandler errorStream = new StreamHandler(proc.getErrorStream(), callback);
        final StreamHandler outputStream = new StreamHandler(proc.getInputStream(), callback);

        errorStream.start();
        outputStream.start();
        final int exitCode = proc.waitFor();
        // Make sure all output has been delivered to the callback before returning
        errorStream.join();
        outputStream.join();
        return exitCode;
    }
}
