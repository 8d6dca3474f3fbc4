package in.gartatix.vidlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One group of the file browser: a folder's name and its content files.
 */
public class CFolder {

    private final String _name;
    private final List<CContentFile> _files;

    public CFolder(String name, List<CContentFile> files) {
        _name = name;
        _files = files;
    }

    public String get_name() {
        return _name;
    }

    public List<CContentFile> get_files() {
        return _files;
    }

    /**
     * Sorts by the shown name.
     */
    void sortFiles() {
        Collections.sort(_files, new Comparator<CContentFile>() {
            public int compare(CContentFile o1, CContentFile o2) {
                return o1.get_videoName().compareTo(o2.get_videoName());
            }
        });
    }
}
