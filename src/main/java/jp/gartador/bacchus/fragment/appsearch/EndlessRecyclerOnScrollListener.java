/*
 * Triggers paging from scrolling. On every scroll it finds the last visible position; once the
 * list has grown since the previous load and that position is within visibleThreshold of the end,
 * it increments currentPage and calls onLoadMore. It then blocks further calls until the item
 * count grows again.
 */
package jp.gartador.bacchus.fragment.appsearch;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 無限スクロール制御クラス
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The constructor accepts only a LinearLayoutManager; GridLayoutManager is a subclass of it,
     * so the grid branch can also run.
     */
    RecyclerView.LayoutManager layoutManager;

    // この値にリストの残り数が達したら次の読み込みを実行する
    private int visibleThreshold = 5;

    // 読み込んだ時のページ数
    private int currentPage = 0;

    // 前回読み込んだ時のitem数
    private int previousTotal = 0;

    // ロード中のフラグ
    private boolean loading = true;

    // 次に読み込むページ
    private int startPage = 0;

    // layoutがLinearLayoutManagerの場合
    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * この部分を最後までスクロールしたら発火したい処理を書く
     * @param currentPage
     */
    public abstract void onLoadMore(int currentPage, int itemTotal, RecyclerView view);

    // index最大値(スクロールした位置)を返す
    public int getMaxPosition(int[] positions) {
        // Seeded from the first entry, so negative positions compare correctly; [3, 7, 5] gives 7
        // and an empty array gives 0.
        int maxPosition = 0;
        for (int i = 0; i < positions.length; i++) {
            if (i == 0) {
                maxPosition = positions[i];
            } else if (positions[i] > maxPosition) {
                maxPosition = positions[i];
            }
        }
        return maxPosition;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int itemTotal = layoutManager.getItemCount();

        int lastVisibleItem = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) { // StaggeredGridLayoutが引数です
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] lastVisibleItemPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
            lastVisibleItem = getMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) { // GridLayoutが引数です
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) { // LinearLayoutが引数です
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        }

        // loading starts true with previousTotal 0, so the first scroll over a non-empty list
        // clears it; a load that adds no items keeps it set and stops further calls.
        if (loading)
        {
            if (itemTotal > previousTotal)
            {
                loading = false;
                previousTotal = itemTotal;
            }
        }

        // 次に読み込む条件
        if (!loading && lastVisibleItem+visibleThreshold > itemTotal)
        {
            // 一体何ページ目まで読み込んだか
            currentPage++;
            // With 20 items, last visible 15 gives 15+5=20, which is not above 20; last visible 16
            // gives 21, so onLoadMore is called with page 1 and total 20.
            onLoadMore(currentPage, itemTotal, view);
            loading = true;

        }
    }

}
