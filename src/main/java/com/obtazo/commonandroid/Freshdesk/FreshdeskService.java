/*
 * Turns a TicketEntity into a multipart form: its plain fields, one repeated part per tag and per
 * CC address, and an optional file. The form is posted synchronously with one shared OkHttp
 * client, and the id is read from the JSON reply. A status outside 2xx, an empty reply or a reply
 * without an id all end as an IOException. The base URL is looked up on every call, so changing
 * the system property affects the next ticket.
 */
package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.obtazo.commonandroid.R;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Creates helpdesk tickets through the helpdesk's REST API (POST /api/v2/tickets, multipart).
 * The helpdesk is the string resource common_helpdesk_url unless the system property
 * "helpdesk.url" names another; the API key (common_helpdesk_api_key) goes as basic auth.
 */
public class FreshdeskService {
    /**
     * An unset or empty property falls back to the common_helpdesk_url resource.
     */
    public static final String URL_PROPERTY = "helpdesk.url";

    /**
     * A single client for every call lets OkHttp reuse its connection pool. It allows 15 s to
     * connect and 30 s for each read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Sends the ticket with the optional attachment and returns the id the helpdesk gave it.
     * Blocks: call it off the main thread.
     */
    public static Long createTicket(Context context, TicketEntity ticket, File attachment) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, RequestBody> part : ticket.toRequestBodyMap().entrySet()) {
            // A null file name makes each entry a plain form field, not a file part.
            builder.addFormDataPart(part.getKey(), null, part.getValue());
        }
        for (RequestBody tag : ticket.getTagsRequestBodyList()) {
            // The same "tags[]" key repeats once per tag. "cc_emails[]" below works the same way.
            builder.addFormDataPart("tags[]", null, tag);
        }
        for (RequestBody email : ticket.getCCEmailsRequestBodyList()) {
            builder.addFormDataPart("cc_emails[]", null, email);
        }
        if (attachment != null) {
            // The type is guessed from the extension, for example "log.txt" gives text/plain. An
            // unknown extension returns null, and the part is then sent as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(attachment.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            builder.addFormDataPart("attachments[]", attachment.getName(), RequestBody.create(mediaType, attachment));
        }

        String url = System.getProperty(URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.common_helpdesk_url);
        }
        // Basic auth uses the API key as the user name and "X" as the password.
        Request request = new Request.Builder()
                .url(url + "/api/v2/tickets")
                .header("Authorization", Credentials.basic(context.getString(R.string.common_helpdesk_api_key), "X"))
                .post(builder.build())
                .build();

        // try-with-resources closes the response and its body on every path, including the two
        // throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            // The body is read before the status is checked so that an error message can include
            // it. A missing body becomes "".
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + body);
            }
            // Only the @Expose fields of TicketEntity are filled from the reply.
            TicketEntity created = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(body, TicketEntity.class);
            // Gson returns null for an empty body, so this check covers an empty reply as well as
            // a reply with no id.
            if (created == null || created.getId() == null) {
                throw new IOException("No ticket id in the reply");
            }
            return created.getId();
        }
    }
}
