/*
 * Named group of content files; get_files hands out the live list, so files are added through it,
 * and only the vidlist package can create a folder.
 */
package in.gartatix.vidlist;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory on the storage that holds content files, shown as one group of the file browser.
 */
public class CFolder {
    private final String _name;
    private final List<CContentFile> _files = new ArrayList<>();

    CFolder(String name) {
        _name = name;
    }

    public String get_name() {
        return _name;
    }

    public List<CContentFile> get_files() {
        return _files;
    }
}
