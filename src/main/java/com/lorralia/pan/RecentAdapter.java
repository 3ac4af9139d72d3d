/*
 * Shows recent FileItem rows in a RecyclerView. setItems copies a given list into the adapter's
 * own list and redraws every row. onCreateViewHolder inflates item_recent rows, and VH caches
 * their three views. onBindViewHolder reads the item at a position and fills the icon, tint, name
 * and a "time · size" line. Row taps go to the Listener passed to the constructor.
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
 * 最近文件列表适配器。
 * <p>
 * 对 {@link FileItem} 列表做只读展示：文件类型图标（由 {@link IconHelper}
 * 提供图标与染色）、文件名与“时间 · 大小”摘要，整项可点击（点击行为通过
 * {@link Listener} 回调交给调用方处理）。
 */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.VH> {
    /** 当前绑定的文件数据源。*/
    private final List<FileItem> items = new ArrayList<>();
    /** 点击回调监听。*/
    private final Listener listener;

    /**
     * Gets the FileItem of the tapped row, from a click handler that each bind sets again.
     */
    public interface Listener {
        void onItemClick(FileItem item);
    }

    public RecentAdapter(Listener l) {
        this.listener = l;
    }

    /**
     * 替换并刷新数据源。
     *
     * @param list 新的文件列表，会被拷贝到内部列表后通知刷新
     */
    public void setItems(List<FileItem> list) {
        // Clearing before adding makes this a full replacement; a null list throws in addAll after
        // the old rows are already cleared.
        items.clear();
        items.addAll(list);
        // No diff is computed, so every visible row is bound again.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 从 item_recent.xml 膨胀单项布局，返回持有视图引用的 ViewHolder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        // 按位置绑定单条文件的图标（含染色）、名称与“时间 · 大小”摘要
        FileItem it = items.get(position);
        h.icon.setImageResource(IconHelper.iconFor(it));
        // Set on every bind because rows are reused; without it a recycled row could keep another
        // item's tint.
        h.icon.setColorFilter(IconHelper.tintFor(it));
        h.name.setText(it.name);
        // 摘要为更新时间，后接大小；文件夹显示“文件夹”
        h.info.setText(it.updatedAt + " · " + (it.isFolder() ? "文件夹" : it.sizeText));
        // 整项点击交给监听者处理
        h.itemView.setOnClickListener(v -> listener.onItemClick(it));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 列表项持有者：缓存图标、名称、摘要三个视图引用，避免重复 findViewById。
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, info;
        VH(View v) {
            super(v);
            icon = v.findViewById(R.id.recentIcon);
            name = v.findViewById(R.id.recentName);
            info = v.findViewById(R.id.recentInfo);
        }
    }
}
