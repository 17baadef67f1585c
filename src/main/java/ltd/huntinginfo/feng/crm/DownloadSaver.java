package ltd.huntinginfo.feng.crm;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 把前端分块交来的文件保存到系统「下载」目录。
 * Each download is written to a partial file in the app's cache and moved into the public
 * Downloads folder when it finishes, under a name that never overwrites an existing file. Plugin
 * calls may arrive on several threads, so the open downloads are kept in a concurrent map and each
 * one's stream is used under its own lock.
 */
@SuppressWarnings("deprecation")
final class DownloadSaver {
    private static final String PARTIAL_DIR = "downloads";

    private static final class Download {
        final String name;
        final String mimeType;
        final File partial;
        final OutputStream output;

        Download(String name, String mimeType, File partial, OutputStream output) {
            this.name = name;
            this.mimeType = mimeType;
            this.partial = partial;
            this.output = output;
        }
    }

    private final Context context;
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    DownloadSaver(Context context) {
        this.context = context;
    }

    /** 开始一次保存，返回新的随机 id。 */
    String begin(String name, String mimeType) throws IOException {
        File directory = new File(context.getCacheDir(), PARTIAL_DIR);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建下载缓存目录");
        }
        String id = UUID.randomUUID().toString();
        File partial = new File(directory, id + ".part");
        downloads.put(id, new Download(AttachmentFiles.safeDisplayName(name), mimeType, partial,
                new FileOutputStream(partial)));
        return id;
    }

    void append(String id, byte[] data) throws IOException {
        Download download = (id == null) ? null : downloads.get(id);
        if (download == null) {
            throw new IOException("没有这个下载");
        }
        synchronized (download) {
            download.output.write(data);
        }
    }

    /** 写完并移入「下载」目录，返回最终保存的文件名。 */
    String finish(String id) throws IOException {
        Download download = (id == null) ? null : downloads.remove(id);
        if (download == null) {
            throw new IOException("没有这个下载");
        }
        try {
            synchronized (download) {
                download.output.close();
            }
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("无法创建下载目录");
            }
            File target = reserve(directory, download.name);
            try {
                copy(download.partial, target);
            } catch (IOException e) {
                target.delete();
                throw e;
            }
            // Lets the system's Downloads and file apps list the new file.
            MediaScannerConnection.scanFile(context, new String[] {target.getAbsolutePath()},
                    new String[] {download.mimeType}, null);
            return target.getName();
        } finally {
            download.partial.delete();
        }
    }

    /** 未知或已结束的 id 直接忽略。 */
    void abort(String id) {
        Download download = (id == null) ? null : downloads.remove(id);
        if (download == null) {
            return;
        }
        synchronized (download) {
            try {
                download.output.close();
            } catch (IOException ignored) {
                // The partial file is deleted all the same.
            }
        }
        download.partial.delete();
    }

    void abortAll() {
        for (String id : downloads.keySet()) {
            abort(id);
        }
    }

    /**
     * Creates the empty target file under the first free name, so two downloads of the same name
     * finishing at once cannot pick the same file.
     */
    private static synchronized File reserve(File directory, String name) throws IOException {
        File target = new File(directory,
                AttachmentFiles.uniqueName(name, candidate -> new File(directory, candidate).exists()));
        if (!target.createNewFile()) {
            throw new IOException("无法创建文件");
        }
        return target;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream input = new FileInputStream(from);
             OutputStream output = new FileOutputStream(to)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
        }
    }
}
