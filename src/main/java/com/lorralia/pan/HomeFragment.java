/*
 * Runs the home tab: a recent-files list filled from the server, a search box and three shortcut
 * entries that hand off to MainActivity, which owns the tabs. Each time the fragment becomes
 * visible while resumed, load fetches the recent list on a worker thread. It then posts the rows
 * and the empty-view visibility back through the main-looper handler. The adapter and empty view
 * are set in onViewCreated and must exist before any load posts to them. Tapping a row opens the
 * item through FileActions against the current server address.
 */
package com.lorralia.pan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 首页：搜索框、功能入口（手机照片 / 服务器资源 / 我的分享）和最近文件 */
public class HomeFragment extends Fragment {
    /**
     * The worker thread in load posts its results through this handler, because views may only be
     * touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecentAdapter adapter;
    private View empty;

    public static HomeFragment newInstance() { return new HomeFragment(); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.recentList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RecentAdapter(item -> FileActions.open(requireContext(), item, Api.server(requireContext())));
        list.setAdapter(adapter);
        // Looked up by its tag, not by an id; it is shown only when a load returns no rows.
        empty = view.findViewWithTag("recentEmpty");
        view.findViewById(R.id.searchBox).setOnClickListener(v -> mainActivity().showSearch());
        // The entries stand in funGrid in this order: phone photos, server resources, shares.
        ViewGroup fun = view.findViewById(R.id.funGrid);
        fun.getChildAt(0).setOnClickListener(v -> mainActivity().showPhonePhotos());
        fun.getChildAt(1).setOnClickListener(v -> mainActivity().showResource());
        fun.getChildAt(2).setOnClickListener(v -> mainActivity().showShares());
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching tabs with hide and show calls this but not onResume, so the reload happens
        // here. isResumed keeps a paused fragment from loading, since onResume covers that case.
        if (!hidden && isResumed()) load();
    }

    @Override public void onResume() {
        super.onResume();
        // A hidden tab is resumed together with the activity, so it waits until it is shown.
        if (!isHidden()) load();
    }

    private void load() {
        // Taken while attached: the worker and its toast may end after the page has closed.
        Context ctx = requireContext().getApplicationContext();
        new Thread(() -> {
            try {
                JSONArray arr = Api.recent(ctx);
                List<FileItem> items = new ArrayList<>();
                // A null array leaves items empty, which shows the empty view; each element is
                // converted through FileItem.from.
                if (arr != null) for (int i = 0; i < arr.length(); i++) items.add(FileItem.from(arr.optJSONObject(i)));
                main.post(() -> {
                    adapter.setItems(items);
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                // Any failure in the fetch or the conversion ends as a long toast carrying the
                // exception message, and the list keeps its previous rows.
                main.post(() -> Toast.makeText(ctx, "加载失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "recent-load").start();
    }

    private MainActivity mainActivity() { return (MainActivity) requireActivity(); }
}
