package com.lorralia.pan;

import org.json.JSONObject;

/**
 * 分享记录数据实体。
 * <p>
 * 以平铺字段映射单条分享的（分享链接、提取码、有效期、浏览/下载统计等）信息。
 * 全部字段为 public 可变字段，由 {@link #from(JSONObject)} 从服务端 JSON 填充。
 */
public class ShareItem {
    /** 分享记录 ID。*/
    public int id;
    /** 关联文件 ID。*/
    public int fileId;
    /** 分享码。*/
    public String code;
    /** 分享链接路径。*/
    public String url;
    /** 提取密码（无则空串）。*/
    public String password;
    /** 是否设置了提取密码。*/
    public boolean hasPassword;
    /** 过期时间描述（缺省为“永久”）。*/
    public String expireAt;
    /** 是否已过期。*/
    public boolean expired;
    /** 浏览计数。*/
    public int views;
    /** 下载计数。*/
    public int downloads;
    /** 创建时间。*/
    public String createdAt;
    /** 分享对应的文件名。*/
    public String name;
    /** 分享对应的文件类型（供图标匹配）。*/
    public String ftype;

    /**
     * 从服务端单条分享 JSON 构造出本实体。
     * <p>
     * 用 optXxx 系列提供兜底默认值（id/fileId 默认 0、布尔默认 false 等），避免
     * 个别字段缺失时抛异常。
     *
     * @param o 分享记录 JSON
     * @return 填充后的分享项
     */
    public static ShareItem from(JSONObject o) {
        ShareItem s = new ShareItem();
        // opt* never throws on a missing key. Ints fall back to 0, strings to "", booleans to
        // false, so a record without id gets id 0.
        s.id = o.optInt("id");
        s.fileId = o.optInt("file_id");
        s.code = o.optString("code");
        s.url = o.optString("url");
        s.password = o.optString("password");
        // The flag and the password are read separately. Displays go by the flag, not by whether
        // password is empty.
        s.hasPassword = o.optBoolean("has_password");
        // expireAt 缺省时显示“永久”
        s.expireAt = o.optString("expire_at", "永久");
        s.expired = o.optBoolean("expired");
        s.views = o.optInt("views");
        s.downloads = o.optInt("downloads");
        s.createdAt = o.optString("created_at");
        s.name = o.optString("name");
        s.ftype = o.optString("ftype");
        return s;
    }
}
