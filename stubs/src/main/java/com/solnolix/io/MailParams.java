// Stand-in for the ETL framework that the agent runs on, which is not served: mail settings.
package com.solnolix.io;

import java.util.Properties;

public class MailParams {
    private Properties properties;
    private String mailHost;
    private String mailPort;
    private String mailUser;
    private String mailPassword;
    private String to;
    private String from;
    private String cc;
    private String bcc;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(final Properties properties) {
        this.properties = properties;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(final String mailHost) {
        this.mailHost = mailHost;
    }

    public String getMailPort() {
        return mailPort;
    }

    public void setMailPort(final String mailPort) {
        this.mailPort = mailPort;
    }

    public String getMailUser() {
        return mailUser;
    }

    public void setMailUser(final String mailUser) {
        this.mailUser = mailUser;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(final String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getTo() {
        return to;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(final String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(final String bcc) {
        this.bcc = bcc;
    }
}
