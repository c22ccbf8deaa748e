/*
 * Supplies the base feedback dialog with a request that posts the form to
 * "<content_server_url>/feedback". The nested request writes a multipart/form-data body: three
 * text parts, an optional zip part read whole from disk, and the closing boundary. It then reads
 * the response text. Each text part goes through writeField, and all output is UTF-8 bytes written
 * by writeText.
 */
package com.brisanor.android.lcmn.ui;

import com.brisanor.android.cmn.network.NetworkRequest;
import com.brisanor.android.cmn.ui.dialogs.BaseFeedbackDialogFragment;
import com.brisanor.android.lcmn.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Feedback form that sends to the content server's feedback endpoint.
 */
public class FeedbackDialogFragment extends BaseFeedbackDialogFragment {

    @Override
    protected NetworkRequest getFeedbackNetworkRequest(String title, String email, String description, File diagnosticFile) {
        String url = getString(R.string.content_server_url) + "/feedback";
        return new FeedbackNetworkRequest(url, title, email, description, diagnosticFile);
    }

    /**
     * POSTs multipart/form-data with the fields title, email and description and, when the file
     * exists, the file part diagnostics. Completes with the response text.
     */
    private static class FeedbackNetworkRequest extends NetworkRequest {
        /**
         * Multipart framing uses CRLF line ends between boundaries, headers and bodies.
         */
        private static final String LINE_END = "\r\n";

        private final String mUrl;
        private final String mTitle;
        private final String mEmail;
        private final String mDescription;
        private final File mDiagnosticFile;

        FeedbackNetworkRequest(String url, String title, String email, String description, File diagnosticFile) {
            mUrl = url;
            mTitle = title;
            mEmail = email;
            mDescription = description;
            mDiagnosticFile = diagnosticFile;
        }

        @Override
        protected Object performRequest() throws Exception {
            // A random boundary of 32 hex digits is very unlikely to occur inside the field values
            // or the zip bytes.
            String boundary = "----feedback" + UUID.randomUUID().toString().replace("-", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                connection.setRequestMethod("POST");
                // Without doOutput the connection does not permit writing a request body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // The try-with-resources closes the body stream before readResponse, so the whole
                // body is sent before the reply is read.
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    writeField(out, boundary, "title", mTitle);
                    writeField(out, boundary, "email", mEmail);
                    writeField(out, boundary, "description", mDescription);
                    if (mDiagnosticFile != null && mDiagnosticFile.exists()) {
                        writeText(out, "--" + boundary + LINE_END
                                + "Content-Disposition: form-data; name=\"diagnostics\"; filename=\"" + mDiagnosticFile.getName() + "\"" + LINE_END
                                + "Content-Type: application/zip" + LINE_END + LINE_END);
                        // The whole diagnostics file is loaded into memory before it is written.
                        out.write(Files.readAllBytes(mDiagnosticFile.toPath()));
                        writeText(out, LINE_END);
                    }
                    // The closing boundary ends with "--" and is written even when only the text
                    // fields were sent.
                    writeText(out, "--" + boundary + "--" + LINE_END);
                }

                return readResponse(connection);
            } finally {
                connection.disconnect();
            }
        }

        private static void writeField(DataOutputStream out, String boundary, String name, String value) throws IOException {
            writeText(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                    + (value != null ? value : "") + LINE_END);
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            // Text goes through as raw UTF-8 bytes; DataOutputStream's own encoding methods are
            // not used.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
