/*
 * Gson model of one ticket conversation: body, user id and the private flag are written when
 * serialized, while body_text and id are only read back from responses.
 */
package com.obtazo.commonandroid.Freshdesk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationEntity {
    @Expose
    private String body;

    @Expose(serialize = false)
    private String body_text;

    @Expose(serialize = false)
    private Long id;

    @Expose
    private Long user_id;

    @Expose
    @SerializedName("private")
    private boolean isPrivate = false;

    public ConversationEntity(Long userId, String body) {
        this.user_id = userId;
        this.body = body;
    }

    /**
     * Wraps a ticket's description as the HTML body under the ticket's requester id. body_text
     * stays null, so getBody returns null for this entry.
     */
    public static ConversationEntity createOriginalConversation(TicketEntity ticket) {
        return new ConversationEntity(ticket.getUserId(), ticket.getDescription());
    }

    public String getBody() {
        return body_text;
    }

    public String getHTMLBody() {
        return body == null ? "    " : body;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public Long getUserId() {
        return user_id;
    }
}
