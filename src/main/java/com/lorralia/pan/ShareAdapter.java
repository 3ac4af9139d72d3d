/*
 * Lists ShareItem rows. setItems copies a list and redraws all rows. onBindViewHolder turns each
 * share into an icon, a name, a code-and-expiry line and a views-downloads-created line. Its copy
 * and delete buttons go to the Listener. The icon comes from IconHelper, which takes a FileItem,
 * so each bind builds a throwaway FileItem that carries only the share's ftype.
 */
package com.lorralia.pan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * “我的分享”列表适配器。
 * <p>
 * 展示分享元信息（文件图标、名称、提取码、有效期）以及浏览 / 下载
 * 计数，并提供“复制”与“删除分享”两个动作按钮。回调委托给 {@link Listener}，
 * 由 {@link ShareFragment} 负责实际的复制到剪贴板与删除确认对话框。
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.VH> {
    /** 当前绑定的分享记录数据源。*/
    private final List<ShareItem> items = new ArrayList<>();
    /** 复制 / 删除操作回调。*/
    private final Listener listener;

    /**
     * Both callbacks receive the ShareItem the row was last bound to.
     */
    public interface Listener {
        void onCopy(ShareItem item);
        void onDelete(ShareItem item);
    }

    public ShareAdapter(Listener l) {
        this.listener = l;
    }

    /**
     * 替换并刷新数据源。
     *
     * @param list 新的分享记录列表，会被拷贝到内部列表后通知刷新
     */
    public void setItems(List<ShareItem> list) {
        // Full replacement of the shown shares; a null list throws after the old ones are cleared.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 从 item_share.xml 膨胀单项布局，包含图标、名称、元信息与两个按钮
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        // 按位置绑定单条分享的图标、名称、提取码 / 有效期元信息与统计计数
        ShareItem s = items.get(position);
        // 构造仅用于按文件类型取图标 / 染色的临时 FileItem
        FileItem dummy = new FileItem();
        // Only the type is filled in; every other field of this FileItem keeps its default.
        dummy.type = s.ftype;
        h.icon.setImageResource(IconHelper.iconFor(dummy));
        h.icon.setColorFilter(IconHelper.tintFor(dummy));
        h.name.setText(s.name);
        String meta = "提取码：" + (s.hasPassword ? s.password : "无")
                + "　有效期：" + s.expireAt;
        h.meta.setText(meta);
        // For example, views 3 and downloads 1 give "浏览 3 · 下载 1 · " followed by createdAt.
        h.views.setText("浏览 " + s.views + " · 下载 " + s.downloads + " · " + s.createdAt);
        // 按钮点击委托给 Fragment，由其负责剪贴板操作与删除确认
        h.btnCopy.setOnClickListener(v -> listener.onCopy(s));
        // Listeners are set again on every bind, so a recycled row reports its current share and
        // not an earlier one.
        h.btnDelete.setOnClickListener(v -> listener.onDelete(s));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 列表项持有者：缓存图标、名称、元信息、统计、复制 / 删除控件引用，
     * 避免重复 findViewById。
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, meta, views, btnCopy;
        View btnDelete;
        VH(View v) {
            super(v);
            icon = v.findViewById(R.id.shareIcon);
            name = v.findViewById(R.id.shareName);
            meta = v.findViewById(R.id.shareMeta);
            views = v.findViewById(R.id.shareViews);
            btnCopy = v.findViewById(R.id.btnCopy);
            btnDelete = v.findViewById(R.id.btnShareDelete);
        }
    }
}
