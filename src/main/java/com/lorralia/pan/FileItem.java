/*
 * Holds one file or folder entry parsed from a server JSON object; isResource and selected are not
 * parsed but set later by the screen.
 */
package com.lorralia.pan;

import org.json.JSONObject;

public class FileItem {
    public int id, parentId;
    public String name, type, sizeText, ext, category, md5, rel, updatedAt, createdAt;
    public long size;
    public boolean isResource, selected = false;

    /**
     * Missing keys take defaults: 0 for numbers, empty text for most strings and "other" for
     * category.
     */
    public static FileItem from(JSONObject o) {
        FileItem it = new FileItem();
        it.id = o.optInt("id");
        it.parentId = o.optInt("parent_id");
        it.name = o.optString("name");
        it.type = o.optString("type");
        it.size = o.optLong("size");
        it.sizeText = o.optString("size_text", "");
        it.ext = o.optString("ext", "");
        it.category = o.optString("category", "other");
        it.md5 = o.optString("md5", "");
        it.rel = o.optString("rel", "");
        it.updatedAt = o.optString("updated_at", "");
        it.createdAt = o.optString("created_at", "");
        return it;
    }

    public boolean isFolder() { return "folder".equals(type); }
}
