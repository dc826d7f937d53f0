/*
 * Sorts an Enumeration of FileTransferRemoteFile entries in three groups: directories, links and
 * regular files. sort() drains the stored enumeration into a list, splits it into the groups,
 * sorts each group with the held comparator and joins them, directories first when ascending and
 * regular files first when descending. The comparator subclasses order by size, date or
 * case-insensitive name and negate their result when descending. setAscendent keeps the direction
 * of the sorter and of its comparator in step.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.ApiMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

@ApiMarker
public class FileTransferRemoteSort {
    private Enumeration data;
    private FileTransferRemoteComparator comparator;
    /**
     * Decides only the order of the three groups in sort(); the order inside each group comes from
     * the comparator's own flag.
     */
    private boolean ascendent = true;

    public FileTransferRemoteSort(Enumeration data, FileTransferRemoteComparator comparator) {
        this.data = data;
        this.comparator = comparator;
    }

    public FileTransferRemoteComparator getComparator() {
        return comparator;
    }

    public void setComparator(FileTransferRemoteComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Updates both flags together and throws NullPointerException if no comparator is set; a
     * comparator swapped in later through setComparator keeps its own direction until this is
     * called again.
     */
    public void setAscendent(boolean ascendent) {
        this.ascendent = ascendent;
        this.comparator.setAscendent(ascendent);
    }

    public boolean isAscendent() {
        return this.ascendent;
    }

    public void setData(Enumeration data) {
        this.data = data;
    }

    public Enumeration getData() {
        return this.data;
    }

    /**
     * Example, ascending by name over [file a, dir b, link c, dir a]: directories [a, b], links
     * [c], files [a], giving dir a, dir b, link c, file a; descending gives file a, link c, dir b,
     * dir a, because the comparator is negated too. Every element must be a
     * FileTransferRemoteFile, or the cast in getDataByType throws ClassCastException.
     */
    public Enumeration sort() {
        List listData = asArrayList(this.data);

        List directories = getDataByType(listData, true, false);
        List _links = getDataByType(listData, false, true);
        List regularFiles = getDataByType(listData, false, false);

        Collections.sort(directories, this.comparator);
        Collections.sort(_links, this.comparator);
        Collections.sort(regularFiles, this.comparator);

        List sortedList = new ArrayList();
        if (this.ascendent) {
            sortedList.addAll(directories);
            sortedList.addAll(_links);
            sortedList.addAll(regularFiles);
        } else {
            sortedList.addAll(regularFiles);
            sortedList.addAll(_links);
            sortedList.addAll(directories);
        }

        // The stored data becomes the same enumeration that is returned, so once the caller
        // iterates it, a later sort() sees no elements.
        this.data = Collections.enumeration(sortedList);
        return this.data;
    }

    /**
     * Drains the enumeration, leaving it with no more elements.
     */
    private List asArrayList(Enumeration enumeration) {
        List result = new ArrayList();
        while (enumeration.hasMoreElements()) {
            result.add(enumeration.nextElement());
        }
        return result;
    }

    /**
     * Picks directories when isDirectory is set, links when isLink is set, and entries with
     * neither flag when both arguments are false; sort calls it once per group.
     */
    private List getDataByType(List data, boolean isDirectory, boolean isLink) {
        List resultList = new ArrayList();
        Iterator it = data.iterator();
        while (it.hasNext()) {
            FileTransferRemoteFile ftrfile = (FileTransferRemoteFile) it.next();
            if (ftrfile.isDirectory() && isDirectory) {
                resultList.add(ftrfile);
            } else if (ftrfile.isLink() && isLink) {
                resultList.add(ftrfile);
            } else if (!ftrfile.isDirectory() && !ftrfile.isLink() && !isDirectory && !isLink) {
                resultList.add(ftrfile);
            }
        }
        return resultList;
    }

    @ApiMarker
    public static class FileSizeComparator extends FileTransferRemoteComparator {
        /**
         * Long.compareTo yields -1, 0 or 1 for the two sizes, and that result is negated for
         * descending order.
         */
        public int compare(Object o1, Object o2) {
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;

            Long size1 = new Long(file1.getFilesize());
            Long size2 = new Long(file2.getFilesize());

            int comparisonResult = size1 == null || size2 == null ? 0 : size1.compareTo(size2);

            if (this.isAscendent == true) {
                return comparisonResult;
            } else {
                return -comparisonResult;
            }
        }
    }

    @ApiMarker
    public static class FileDateComparator extends FileTransferRemoteComparator {
        /**
         * An entry with a null date compares equal to every other entry; otherwise Date.compareTo
         * puts older dates first, reversed when descending.
         */
        public int compare(Object o1, Object o2) {
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;

            Date date1 = file1.getFileDate();
            Date date2 = file2.getFileDate();

            int comparisonResult = date1 == null || date2 == null ? 0 : date1.compareTo(date2);

            if (this.isAscendent == true) {
                return comparisonResult;
            } else {
                return -comparisonResult;
            }
        }
    }

    @ApiMarker
    public static class FileNameComparator extends FileTransferRemoteComparator {
        /**
         * Names compare ignoring case, so "Readme" and "readme" tie; a null name compares equal to
         * any entry.
         */
        public int compare(Object o1, Object o2) {
            FileTransferRemoteFile file1 = (FileTransferRemoteFile) o1;
            FileTransferRemoteFile file2 = (FileTransferRemoteFile) o2;

            String name1 = file1.getFilename();
            String name2 = file2.getFilename();

            int comparisonResult = name1 == null || name2 == null ? 0 : name1.compareToIgnoreCase(name2);

            if (this.isAscendent == true) {
                return comparisonResult;
            } else {
                return -comparisonResult;
            }
        }
    }

    @ApiMarker
    public static abstract class FileTransferRemoteComparator implements Comparator {
        protected boolean isAscendent = true;

        public void setAscendent(boolean isAnscendent) {
            this.isAscendent = isAnscendent;
        }

        public boolean getAscendent() {
            return this.isAscendent;
        }

        public abstract int compare(Object o1, Object o2);

        /**
         * Two comparators are equal only when they are the same concrete class with the same
         * direction; hashCode, 1 or 0 from the flag, stays consistent with that.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FileTransferRemoteComparator comparator = (FileTransferRemoteComparator) o;
            return this.isAscendent == comparator.isAscendent;
        }

        public int hashCode() {
            return this.isAscendent ? 1 : 0;
        }
    }
}
