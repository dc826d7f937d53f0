/*
 * Abstract JUnit suite that drives the FileTransfer interface, and the operations built on it,
 * against a server that a subclass supplies through transfer and home. The operations cover remote
 * directories, unique names, sorting, recursive listing and recursive deletion. Each test gets a
 * session from connected, which registers a proxy listener that stores every event object in the
 * shared events list. The tests then work through the interface and check the effects both in the
 * server folder given by home and in the local temp folder. events(Class) filters that list by
 * type so assertions can target one kind of event. Each test removes the remote files and folders
 * it creates, and some tests assert that home ends up empty.
 */
package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a <code>FileTransfer</code> and of the operations, run through the interface against the server
 * that a subclass starts.
 */
abstract class FileTransferJobs {

    @TempDir
    Path local;
    /**
     * Wrapped in a synchronized list, so appends from the listener proxy and reads by
     * events(Class) do not race if the transfer fires events from another thread.
     */
    final List<EventObject> events = Collections.synchronizedList(new ArrayList<>());

    /** A transfer, not yet connected, to the subclass's server, downloading into the given folder. */
    abstract FileTransfer transfer(Path localDir) throws Exception;

    /** The server's folder of the user that the transfer logs in as. */
    abstract Path home();

    /**
     * Creates the transfer for the local folder and registers the listener before connect, so the
     * connected event is recorded too. It then connects and asserts that the session is up.
     */
    FileTransfer connected() throws Exception {
        FileTransfer transfer = transfer(local);
        // One proxy implements FileTransferErrorListener and is registered as a
        // FileTransferListener. Every method call, whatever its name, appends its first argument
        // as an EventObject, so progress, response, error and operation events all land in events.
        transfer.addFileTransferListener((FileTransferListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FileTransferErrorListener.class}, (proxy, method, args) -> events.add((EventObject) args[0])));
        transfer.connect();
        assertTrue(transfer.isConnected());
        return transfer;
    }

    /**
     * Renders the current remote listing as sorted strings: a name followed by "/" for a folder,
     * or by ":" and the size for a file. One list comparison then checks names, types and sizes
     * whatever order the server lists in. For example, a 5-byte a.txt and a folder docs give
     * [a.txt:5, docs/].
     */
    private List<String> names(FileTransfer transfer) throws Exception {
        List<String> names = new ArrayList<>();
        for (FileTransferRemoteFile file : Collections.list(transfer.getDirListing())) {
            names.add(file.getFilename() + (file.isDirectory() ? "/" : ":" + file.getFilesize()));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Unlike names, this keeps the enumeration's order, because the sort test checks order.
     */
    private static List<String> filenames(Enumeration<?> files) {
        List<String> names = new ArrayList<>();
        for (Object file : Collections.list(files)) {
            names.add(((FileTransferRemoteFile) file).getFilename());
        }
        return names;
    }

    <T> List<T> events(Class<T> type) {
        // The stream keeps arrival order, so get(0) is the first event of the requested type.
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    @Test
    void uploadsRenamesDownloadsAndDeletes() throws Exception {
        FileTransfer transfer = connected();
        transfer.makeDir("docs");
        assertTrue(Files.isDirectory(home().resolve("docs")));
        // The uploaded array is 5 bytes long. The upload and download event sizes of 5 checked
        // below, and the last progress value, all trace back to this length.
        transfer.upload("hello".getBytes(StandardCharsets.US_ASCII), "a.txt");
        transfer.renameFile("a.txt", "b.txt");
        assertFalse(Files.exists(home().resolve("a.txt")));
        transfer.download("b.txt");
        assertEquals("hello", new String(Files.readAllBytes(local.resolve("b.txt")), StandardCharsets.US_ASCII));

        transfer.deleteFile("b.txt");
        transfer.deleteDir("docs");
        // The folder is empty only because the rename removed a.txt and the two deletes removed
        // b.txt and docs.
        assertEquals(0, home().toFile().list().length);
        transfer.disconnect();
        assertFalse(transfer.isConnected());

        // Exactly one connected event is expected, since connected registers the listener before
        // calling connect.
        assertEquals(1, events(FileTransferConnectedEvent.class).size());
        assertEquals("docs", events(FileTransferCreateDirEvent.class).get(0).getDirectory());
        assertEquals(5, events(FileTransferUploadEvent.class).get(0).getSize());
        assertEquals("b.txt", events(FileTransferRenameFileEvent.class).get(0).getNewFile());
        assertEquals(5, events(FileTransferDownloadEvent.class).get(0).getSize());
        assertEquals("b.txt", events(FileTransferDeleteFileEvent.class).get(0).getFile());
        assertEquals("docs", events(FileTransferDeleteDirEvent.class).get(0).getDirectory());
        assertEquals(1, events(FileTransferDisconnectedEvent.class).size());
        // Both the upload and the download move 5 bytes, so the last progress event must report 5
        // whichever of the two fired it.
        List<FileTransferProgressEvent> progress = events(FileTransferProgressEvent.class);
        assertEquals(5, progress.get(progress.size() - 1).getBytes());
        assertFalse(events(FileTransferResponseEvent.class).isEmpty());
    }

    @Test
    void listsTheRemoteDirectory() throws Exception {
        FileTransfer transfer = connected();
        transfer.makeDir("docs");
        transfer.upload("hello".getBytes(StandardCharsets.US_ASCII), "a.txt");
        // The uploaded file and the folder appear as a.txt:5 and docs/, in sorted order.
        assertEquals(Arrays.asList("a.txt:5", "docs/"), names(transfer));
        // The overload that takes a regular expression keeps only names matching .*\.txt, so docs
        // is left out.
        assertEquals(Collections.singletonList("a.txt"), filenames(transfer.getDirListing(".*\\.txt")));
        transfer.deleteFile("a.txt");
        transfer.deleteDir("docs");
        assertEquals(Collections.emptyList(), names(transfer));
        transfer.disconnect();
    }

    @Test
    void failedDownloadIsReportedToTheErrorListener() throws Exception {
        FileTransfer transfer = connected();
        // The failed download must both throw and reach the error listener with the name of the
        // missing file.
        assertThrows(FileTransferException.class, () -> transfer.download("missing.txt"));
        assertEquals("missing.txt", events(FileTransferErrorEvent.class).get(0).getFilename());
        transfer.disconnect();
    }

    @Test
    void readsAndWritesARemoteFileAsAStream() throws Exception {
        FileTransfer transfer = connected();
        try (OutputStream out = transfer.getOutputStream("s.txt", 0)) {
            out.write("streamed".getBytes(StandardCharsets.US_ASCII));
        }
        // Offset 8 equals the length of "streamed", so the second stream writes after the existing
        // bytes and the file becomes the 11 bytes of "streamed on".
        try (OutputStream out = transfer.getOutputStream("s.txt", 8)) {      // resumed at its end
            out.write(" on".getBytes(StandardCharsets.US_ASCII));
        }
        try (InputStream in = transfer.getInputStream("s.txt", 0)) {
            byte[] data = new byte[16];
            int n = 0;
            // read may return fewer bytes than asked, so the loop accumulates into data until read
            // returns 0 or -1. The 16-byte buffer has room for all 11 expected bytes.
            for (int r; (r = in.read(data, n, data.length - n)) > 0; ) n += r;
            assertEquals("streamed on", new String(data, 0, n, StandardCharsets.US_ASCII));
        }
        transfer.deleteFile("s.txt");
        transfer.disconnect();
    }

    @Test
    void downloadsARemoteFileUnderAnotherLocalName() throws Exception {
        FileTransfer transfer = connected();
        // The bytes 0 and 0xff check that downloading keeps binary data unchanged.
        byte[] data = {0, 1, 2, (byte) 0xff};
        transfer.upload(data, "c.bin");
        transfer.download("c.bin", "c-local.bin");
        assertArrayEquals(data, Files.readAllBytes(local.resolve("c-local.bin")));
        // Resuming from offset 0 into a new local name must produce the whole file.
        transfer.resumeDownload("c.bin", "c-resumed.bin", 0);
        assertArrayEquals(data, Files.readAllBytes(local.resolve("c-resumed.bin")));
        transfer.deleteFile("c.bin");
        transfer.disconnect();
    }

    @Test
    void uploadsAppendsResumesAndDownloadsStreams() throws Exception {
        FileTransfer transfer = connected();
        // Uploads from a stream with an explicit length. The last flag false writes t.txt anew and
        // true appends, giving "hello world" (6 + 5 = 11 bytes).
        transfer.upload(new ByteArrayInputStream(ascii("hello ")), 6, "t.txt", false);
        transfer.upload(new ByteArrayInputStream(ascii("world")), 5, "t.txt", true);
        assertEquals("hello world", new String(Files.readAllBytes(home().resolve("t.txt")), StandardCharsets.US_ASCII));
        // Resumes at offset 11, the current size of the file, so "!" lands at the end.
        transfer.resumeUpload(new ByteArrayInputStream(ascii("!")), 1, "t.txt", 11);
        assertEquals("hello world!", new String(Files.readAllBytes(home().resolve("t.txt")), StandardCharsets.US_ASCII));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 6 skips "hello ", which leaves "world!" in out.
        transfer.resumeDownload(out, "t.txt", 6);
        assertEquals("world!", out.toString("US-ASCII"));
        assertThrows(FileTransferException.class, () -> transfer.resumeDownload(out, "missing.txt", 0));
        transfer.deleteFile("t.txt");
        transfer.disconnect();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void remoteDirectoriesAndAUniqueName() throws Exception {
        FileTransfer transfer = connected();
        transfer.makeDir("tree");
        // Each RemoteDirectory form changes into one relative folder, so after tree and then sub
        // the current remote folder is /tree/sub.
        new RemoteDirectory.PathDirectory("tree").applyTo(transfer);
        transfer.makeDir("sub");
        new RemoteDirectory.PathElementsDirectory(Collections.singletonList("sub")).applyTo(transfer);
        assertEquals("/tree/sub", transfer.getDir());
        transfer.upload("a".getBytes(StandardCharsets.US_ASCII), "a.txt");

        // The operation must return a name that is not already in the folder's name listing, which
        // here contains a.txt.
        String unique = new FindUniqueFilenameOperation("a.txt").applyTo(transfer).filename();
        assertFalse(Collections.list(transfer.getNameListing()).contains(unique));
        transfer.deleteFile("a.txt");
        // Going up once per level lets each folder be deleted from its parent: sub from tree, then
        // tree from the root.
        transfer.setDirUp();
        transfer.deleteDir("sub");
        transfer.setDirUp();
        transfer.deleteDir("tree");
        transfer.disconnect();
    }

    @Test
    void operationsThatListAnUploadedTree() throws Exception {
        FileTransfer transfer = connected();
        transfer.makeDir("tree");
        transfer.setDir("tree");
        transfer.upload("a".getBytes(StandardCharsets.US_ASCII), "a.txt");
        transfer.upload("cc".getBytes(StandardCharsets.US_ASCII), "c.txt");
        transfer.makeDir("sub");
        transfer.setDir("sub");
        transfer.upload("bbb".getBytes(StandardCharsets.US_ASCII), "b.txt");
        transfer.setDirUp();

        // Sorted ascending by FileSizeComparator, the expected order is the folder sub, then a.txt
        // (1 byte), then c.txt (2 bytes). setAscendent(false) must reverse that order exactly.
        FileTransferRemoteSort sort = new FileTransferRemoteSort(transfer.getDirListing(),
                new FileTransferRemoteSort.FileSizeComparator());
        assertEquals(Arrays.asList("sub", "a.txt", "c.txt"), filenames(sort.sort()));
        // A fresh listing is supplied through setData before the second sort.
        sort.setData(transfer.getDirListing());
        sort.setAscendent(false);
        assertEquals(Arrays.asList("c.txt", "a.txt", "sub"), filenames(sort.sort()));
        transfer.setDirUp();

        List<Long> sizes = new ArrayList<>();
        // Lists tree recursively from the root. Sizes 1, 2 and 3 show that the files of tree and
        // of tree/sub are all returned, and sorting the sizes makes the check independent of
        // traversal order.
        for (FileTransferRemoteFile file : new RecursiveFileListOperation("tree", "").applyTo(transfer).files()) {
            sizes.add(file.getFilesize());
        }
        Collections.sort(sizes);
        assertEquals(Arrays.asList(1L, 2L, 3L), sizes);
        // The recursive listing must leave the current remote folder back at /.
        assertEquals("/", transfer.getDir());

        // A single operation removes tree with its files and its subfolder, leaving home empty.
        new RecursiveDeleteOperation("tree").applyTo(transfer);
        assertEquals(0, home().toFile().list().length);
        transfer.disconnect();
    }
}
