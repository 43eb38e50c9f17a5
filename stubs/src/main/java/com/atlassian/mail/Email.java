// Stand-in for the host's API (issue tracker): only the members this project calls.
package com.atlassian.mail;

/** A mail message; each setter returns the message. */
public class Email {

    private final String to;
    private String subject;
    private String body;
    private String from;
    private String fromName;
    private String mimeType = "text/plain";
    private String cc;

    public Email(String to) {
        this.to = to;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Email setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCc() {
        return cc;
    }
}
