package unnamed;

import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.List;

/**
 * Simple file browser via JSR 75 API.
 */
public final class FileBrowser {

    public String path = "/";

    public final void listFiles() {
        List fileList = WMSBrowserMidlet.instance.get_fileBrowser();
        // Clears the previous listing so that only the current directory's entries remain.
        fileList.deleteAll();
        FileConnection fileConnection = null;
        try {
            Enumeration enumeration;
            if ("/".equals(path)) {
                enumeration = FileSystemRegistry.listRoots();
            } else {
                fileConnection = (FileConnection) Connector.open("file:///"
                        + path, Connector.READ);
                enumeration = fileConnection.list();
                // ".." is only added below the root list and is appended first, so it is always
                // the top entry.
                fileList.append("..", null);
            }
            do {
                if (!enumeration.hasMoreElements())
                    break;
                String fileInPath = (String) enumeration.nextElement();
                if (fileInPath.charAt(fileInPath.length() - 1) == '/') {
                    fileList.append(fileInPath, null);
                } else {
                    fileList.append(fileInPath, null);
                }
            } while (true);
        } catch (IOException e) {
            WMSBrowserMidlet.instance.showError("Error: " + e);
        } finally {
            // Closing in finally releases the connection even when listing failed.
            try {
                if (fileConnection != null)
                    fileConnection.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public final void enterDirectory(String directoryName) {
        if (path.equals("/")) {
            if (directoryName.equals("..")) {
                return;
            }
            path = directoryName;
        } else if (directoryName.equals("..")) {
            // Searching from length minus 2 skips the trailing slash: "root1/photos/" finds the
            // slash at index 5 and becomes "root1/", while "root1/" finds none and returns to "/".
            int lastSlash = path.lastIndexOf('/', path.length() - 2);
            if (lastSlash != -1) {
                path = path.substring(0, lastSlash + 1);
            } else {
                path = "/";
            }
        } else {
            // Concatenation only yields a valid path because listed directory names and roots end
            // with '/'.
            path = path + directoryName;
        }
        listFiles();
    }
}
