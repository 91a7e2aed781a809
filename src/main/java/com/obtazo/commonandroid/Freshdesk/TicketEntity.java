/*
 * Models a support ticket both for Gson and for upload as named RequestBody parts; @Expose fields
 * with serialize = false are only read back from responses. toRequestBodyMap turns the core
 * properties and each custom field into keyed parts, while the tag and CC list getters give one
 * part per entry for the caller to attach. getStatus maps the numeric status code to STATUS, which
 * drives the display label and icon. getUpdateTicket derives a copy for updates that drops CC
 * emails and restores the fixed group id.
 */
package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.annotations.Expose;
import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

public class TicketEntity implements Cloneable {
    @Expose
    private String phone;

    @Expose
    private String name;

    @Expose
    private String email;

    @Expose
    private String subject;

    @Expose
    private String description;

    @Expose(serialize = false)
    private String description_text;

    @Expose
    private Long group_id = 2043001283548L;

    @Expose(serialize = false)
    private Long id;

    @Expose
    private String type = "Problem";

    /**
     * Numeric codes match the status field, and the static SparseArray gives the reverse lookup.
     * from returns null for any code not listed, such as 6.
     */
    public enum STATUS {
        Open(2), Pending(3), Resolved(4), Closed(5);

        private static final SparseArray<STATUS> map = new SparseArray<>();

        static {
            for (STATUS status : STATUS.values()) {
                map.put(status.value, status);
            }
        }

        private int value;

        STATUS(int value) {
            this.value = value;
        }

        public static STATUS from(int status) {
            return map.get(status);
        }

        int getValue() {
            return value;
        }
    }

    @Expose
    private int status = 2;

    @Expose
    private int priority = 1;

    @Expose
    private HashMap<String, Object> custom_fields = new HashMap<>();

    @Expose
    private List<String> tags;

    @Expose
    private List<String> cc_emails;

    @Expose(serialize = false)
    private Long requester_id;

    public STATUS getStatus() {
        return STATUS.from(status);
    }

    /**
     * Picks the localized string resource that matches the status code; for example 4 gives the
     * resolved label.
     */
    public String getDisplayedStatus(Context context) {
        String status = "";
        switch(getStatus()) {
            case Open:
                status = context.getString(R.string.common_status_open);
                break;
            case Pending:
                status = context.getString(R.string.common_status_pending);
                break;
            case Resolved:
                status = context.getString(R.string.common_status_resolved);
                break;
            case Closed:
                status = context.getString(R.string.common_status_closed);
                break;
        }
        return status;
    }

    /**
     * Starts from the open icon so the method has a value before the switch; a code of 3 yields
     * the pending icon.
     */
    public int getStatusIconResId() {
        int resId = R.mipmap.common_open;
        switch(getStatus()) {
            case Open:
                resId = R.mipmap.common_open;
                break;
            case Pending:
                resId = R.mipmap.common_pending;
                break;
            case Resolved:
                resId = R.mipmap.common_resolved;
                break;
            case Closed:
                resId = R.mipmap.common_closed;
                break;
        }
        return resId;
    }

    /**
     * Every ticket, including empty ones from createEmptyTicket, starts with the two custom field
     * values set here, which getCustomFieldsMap later turns into parts.
     */
    private TicketEntity(String name) {
        this.name = name;
        this.custom_fields.put("cf_version", "Mobile Apps");
        this.custom_fields.put("cf_categroy", "Others");
    }

    public TicketEntity(String email, String name, String subject, String description, List<String> tags, List<String> ccEmails) {
        this(name);
        this.email = email;
        this.subject = subject;
        this.description = description;
        this.tags = tags;
        this.cc_emails = ccEmails;
    }

    public static TicketEntity createEmptyTicket(String name) {
        return new TicketEntity(name);
    }

    /**
     * Collects the core scalar fields as strings, with numbers going through String.valueOf, so
     * priority 1 becomes "1". Tags, CC emails and custom fields are handled by their own methods.
     */
    private Map<String, String> toPropertyMap() {
        Map properties = new HashMap<String, String>();
        properties.put("name", name);
        properties.put("email", email);
        properties.put("subject", subject);
        properties.put("description", description);
        properties.put("priority", String.valueOf(priority));
        properties.put("status", String.valueOf(status));
        properties.put("group_id", String.valueOf(group_id));
        properties.put("type", type);
        return properties;
    }

    /**
     * Returns an empty list rather than null when no tags were given, so callers can iterate
     * without checks.
     */
    List<RequestBody> getTagsRequestBodyList() {
        List<RequestBody> list = new ArrayList<>();

        if (this.tags == null)
            return list;

        for (String tag : this.tags) {
            list.add(Utility.createPartFromString(tag));
        }
        return list;
    }

    /**
     * Same contract as the tag list: empty when cc_emails is null, otherwise one part per address.
     */
    List<RequestBody> getCCEmailsRequestBodyList() {
        List<RequestBody> list = new ArrayList<>();

        if (this.cc_emails == null)
            return list;

        for (String email : this.cc_emails) {
            list.add(Utility.createPartFromString(email));
        }
        return list;
    }

    /**
     * Each key is wrapped as custom_fields[key], so cf_version becomes custom_fields[cf_version].
     * Each value is cast to String. A field whose cast or part creation throws is logged and left
     * out, and the remaining fields are still added.
     */
    private HashMap<String, RequestBody> getCustomFieldsMap() {
        HashMap<String, RequestBody> map = new HashMap<>();
        Iterator<String> itr = this.custom_fields.keySet().iterator();
        while(itr.hasNext()) {
            String key = itr.next();
            try {
                RequestBody fieldBody = Utility.createPartFromString((String) custom_fields.get(key));
                map.put(String.format("custom_fields[%s]", key), fieldBody);
            } catch (Exception e) {
                Log.d("TicketEntity", e.getMessage());
            }
        }
        return map;
    }

    /**
     * Merges the property parts with the custom field parts. The keys cannot collide because
     * custom ones carry the custom_fields[...] prefix.
     */
    Map<String, RequestBody> toRequestBodyMap() {
        Map<String, RequestBody> map = new HashMap<>();

        for (Map.Entry entry : this.toPropertyMap().entrySet()) {
            RequestBody value = Utility.createPartFromString((String) entry.getValue());
            map.put((String) entry.getKey(), value);
        }
        HashMap<String, RequestBody> customFieldsMap = this.getCustomFieldsMap();
        if (customFieldsMap != null)
            map.putAll(customFieldsMap);

        return map;
    }

    /**
     * Object.clone makes a shallow copy, so the tags list and custom_fields map are shared with
     * this ticket; only the copy's cc_emails and group_id change. If the catch ever ran, the
     * method would return null.
     */
    public TicketEntity getUpdateTicket() {
        TicketEntity t = null;
        try {
            t = (TicketEntity) this.clone();
            t.cc_emails = null;
            t.group_id = 2043001283548L;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return t;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_text() {
        return description_text;
    }

    public Long getGroup_id() {
        return group_id;
    }

    public Long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Returns requester_id, which is read from responses and never serialized.
     */
    public Long getUserId() {
        return requester_id;
    }
}
