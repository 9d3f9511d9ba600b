package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads the files of a folder to upload_attachments_endpoint.
 */
public class AttachmentSender {

    private final Context context;

    public AttachmentSender(Context context) {
        this.context = context;
    }

    /**
     * The folder is a path or a file:// URL, as the page knows it. Each file in it is uploaded;
     * subfolders are skipped and the files stay where they are.
     */
    public void sendFile(String folder) throws Exception {
        File directory = new File(folder.startsWith("file:") ? Uri.parse(folder).getPath() : folder);
        File[] files = directory.listFiles();
        if (files == null) {
            throw new FileNotFoundException(directory.getPath());
        }
        RestClient restClient = new RestClient(context, new ConfigurationManager(context).getParameter("upload_attachments_endpoint"));
        for (File file : files) {
            if (file.isFile()) {
                restClient.sendLogFile(file);
            }
        }
    }
}
