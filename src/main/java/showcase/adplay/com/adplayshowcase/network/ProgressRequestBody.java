/*
 * Streams a file as an upload body in 2048-byte chunks. After each chunk it tells the listener how
 * much has gone, then reports finish or error. The length OkHttp sends is the same file length the
 * percentage divides by.
 */
package showcase.adplay.com.adplayshowcase.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file body that reports the share of the file written, in percent, as it is uploaded.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;

    private final File file;
    private final UploadCallbacks listener;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once. The percentage is uploaded times 100 divided by it, in long so
        // it does not truncate to 0: a 5000-byte file gives 40, then 81, then 100.
        long length = file.length();
        byte[] buffer = new byte[BUFFER_SIZE];
        long uploaded = 0;
        FileInputStream in = new FileInputStream(file);
        try {
            int read;
            // An empty file ends the loop at once, so no division by zero happens and only
            // onFinish is called.
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                listener.onProgressUpdate((int) (100 * uploaded / length));
            }
            listener.onFinish();
        } catch (IOException e) {
            listener.onError();
            // Rethrown after onError so the call itself still fails.
            throw e;
        } finally {
            in.close();
        }
    }
}
