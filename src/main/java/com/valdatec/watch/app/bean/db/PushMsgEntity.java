/*
 * Holds one pushed message as a row of push_msg_entity: a message id, a type id, a URL, text and a
 * time string, set through the full constructor or the accessors. It does not extend BaseDbEntity,
 * and the ids are boxed Longs, so they can be null until set.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 推送信息实体类
 */
@Table("push_msg_entity")
public class PushMsgEntity {
    /**
     * Three int type codes; nothing in this class compares them with typeid.
     */
    public static final int TYPE_OS = 1;
    public static final int TYPE_APP = 2;
    public static final int TYPE_SIMPLE_AD = 3;

    @Column("MSGID")
    private Long msgid;
    @Column("TYPEID")
    private Long typeid;
    @Column("URL")
    private String url;
    @Column("CONTEXT")
    private String context;
    @Column("TIME")
    private String time;

    public PushMsgEntity() {
    }

    /**
     * Sets only msgid; the other four fields stay null.
     */
    public PushMsgEntity(Long msgid) {
        this.msgid = msgid;
    }

    public PushMsgEntity(Long msgid,
                         Long typeid,
                         String url,
                         String context,
                         String time) {
        this.msgid = msgid;
        this.typeid = typeid;
        this.url = url;
        this.context = context;
        this.time = time;
    }

    public Long getMsgid() {
        return msgid;
    }

    public void setMsgid(Long msgid) {
        this.msgid = msgid;
    }

    public Long getTypeid() {
        return typeid;
    }

    public void setTypeid(Long typeid) {
        this.typeid = typeid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
