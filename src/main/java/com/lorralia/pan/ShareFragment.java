package com.lorralia.pan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 分享管理 Fragment。
 * <p>
 * 用一个 {@link RecyclerView} 列出当前用户的分享（名称、提取码、有效期、
 * 浏览 / 下载计数），每条分享提供两个动作：复制分享文本与删除分享。复制时会把
 * 分享名、完整链接、提取码以及服务器返回的推广语拼成一段文本放入系统剪贴板；
 * 删除前会弹确认对话框。列表在本页可见时（{@link #onHiddenChanged} /
 * {@link #onResume}）重新拉取。网络调用在子线程执行，UI 刷新切回主线程。
 * <p>
 * 推广语通过 {@code promo} 字段缓存，取不到时保持原值，不影响列表加载。
 */
public class ShareFragment extends Fragment {
    /** 分享列表控件。*/
    private RecyclerView list;
    /** 列表适配器，承接分享记录与复制 / 删除回调。*/
    private ShareAdapter adapter;
    /** 切到主线程刷新 UI / 弹 Toast 的 Handler。*/
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 服务器侧的推广语，复制分享时拼入文本。*/
    private String promo = "";

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 膨胀 fragment_share.xml 作为根视图
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        list = v.findViewById(R.id.shareList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Adapter 的复制 / 删除回调转发给 Fragment 处理
        adapter = new ShareAdapter(new ShareAdapter.Listener() {
            @Override public void onCopy(ShareItem item) { copyShare(item); }
            @Override public void onDelete(ShareItem item) { confirmDelete(item); }
        });
        list.setAdapter(adapter);
    }

    /**
     * 切回本页时刷新列表。
     *
     * @param hidden true 表示本页被隐藏，false 表示重新显示
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 仅当切到本页且已 resume 时才拉取列表
        if (!hidden && isResumed()) load();
    }

    /**
     * 恢复时若本页可见则刷新列表。
     */
    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment is resumed along with its host, so only the visible one fetches.
        if (!isHidden()) load();
    }

    /**
     * 拉取分享列表与推广语。
     * <p>1) 子线程
     * 调 Api.shareList 拿到 JSONArray，解析为 ShareItem 列表；2) 顺手取一下
     * Api.sharePromo（取不到也不影响主流程）；3) 切回主线程把列表塞进 adapter，
     * 并按是否为空显隐空状态提示；4) 异常时 Toast 提示加载失败。
     */
    private void load() {
        // A reload posted after the page has closed has nothing to show.
        if (!isAdded()) return;
        // Taken while attached: the worker and its toast may end after the page has closed.
        Context ctx = requireContext().getApplicationContext();
        new Thread(() -> {
            try {
                // 子线程调 Api 拉分享列表
                JSONArray arr = Api.shareList(ctx);
                List<ShareItem> items = new ArrayList<>();
                // A null array is treated as an empty list, which ends in the empty-state hint
                // rather than an error.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Rows keep the server's order.
                        items.add(ShareItem.from(arr.optJSONObject(i)));
                    }
                }
                // 推广语单独取，取不到不影响主流程
                try { promo = Api.sharePromo(ctx); } catch (Exception ignored) {}
                main.post(() -> {
                    // 回主线程刷列表，空时显示空状态
                    adapter.setItems(items);
                    // By the time this runs the view may be gone. In that case the adapter is
                    // still updated but the empty hint is left alone.
                    TextView empty = getView() == null ? null : getView().findViewById(R.id.shareEmpty);
                    if (empty != null) {
                        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception e) {
                // Any failure from the list call or from parsing lands here. The adapter keeps
                // whatever it showed before.
                main.post(() -> Toast.makeText(ctx, "加载分享失败：" + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }, "share-load").start();
    }

    /**
     * 复制分享文本到系统剪贴板。
     * <p>
     * 拼装包含分享名、完整链接（当前服务器地址直接拼接 {@code s.url}）、提取码与
     * 推广语的格式化文本，写入 {@link ClipboardManager} 后 Toast 提示复制成功。
     * 无密码时提取码显示为“无”。
     *
     * @param s 待复制的分享记录
     */
    private void copyShare(ShareItem s) {
        String server = Api.server(requireContext()); // 完整链接以当前服务器地址为前缀
        // No separator is inserted between server and url, so whichever side carries the slash
        // decides the link.
        String link = server + s.url;
        String pwd = s.hasPassword ? s.password : "无";
        // Every placeholder is %s with a String argument, so the fixed locale does not change the
        // output.
        String text = String.format(Locale.CHINA,
                "【兴国云盘】%s\n链接：%s\n提取码：%s\n%s",
                s.name, link, pwd, promo == null ? "" : promo);
        ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("share", text));
        Toast.makeText(requireContext(), R.string.copy_ok, Toast.LENGTH_SHORT).show();
    }

    /**
     * 删除指定分享前二次确认。
     * <p>
     * 弹 AlertDialog，确认后子线程调 Api.shareDelete，
     * 成功后回主线程 {@link #load()} 以刷新列表。
     *
     * @param s 待删除的分享记录
     */
    private void confirmDelete(ShareItem s) {
        // Taken while attached: the request may end after the page has closed.
        Context ctx = requireContext().getApplicationContext();
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete)
                .setMessage(R.string.share_delete_confirm)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> new Thread(() -> {
                    try {
                        Api.shareDelete(ctx, s.id);
                        // The list is reloaded from the server only after the delete succeeds. On
                        // failure the row stays.
                        main.post(this::load);
                    } catch (Exception e) {
                        main.post(() -> Toast.makeText(ctx,
                                "删除失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
