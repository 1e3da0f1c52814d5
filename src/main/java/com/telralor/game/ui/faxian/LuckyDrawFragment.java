/*
 * Runs a prize-draw screen for one game, which must be set with setPrizeInfo before the view is
 * built. Three images are loaded from the lucky-draw directory, and each load reports through
 * onDrawResult; once all three have reported, the screen uses either a grid layout or a plain
 * start button. A draw disables the tap target and asks LuckyPrizeLoader for a result, which
 * returns in onDataLoaded. With the grid, an AutoScroller moves a glitter image around the outer
 * cells. The result then shows only after the reply has come and three seconds have passed since
 * the last tap; otherwise the result dialog opens as soon as the reply arrives.
 */
package com.telralor.game.ui.faxian;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.cn.R;
import com.telralor.game.master.mallitems.DataLoadListener;
import com.telralor.game.master.prize.LuckyPrizeLoader;
import com.telralor.game.master.prize.PrizeDataManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.MyPrizesView;
import com.telralor.game.util.AutoScroller;

import java.io.File;

public class LuckyDrawFragment extends FragmentRoot implements DataLoadListener {
    View rootView;

    ImageView backgroundImage;

    ImageView prizesBackground;
    ImageView prizesImage;
    Button startButton;
    TextView remainCountInfo;

    PrizeDataManager.PrizeGame prizeInfo;

    LuckyPrizeLoader drawManager;

    /**
     * Non-null only while the grid highlight is running; showResult stops it and clears it.
     */
    AutoScroller spinTimer;

    /**
     * What the user taps to draw: the grid cell image once the prizes background has loaded, or
     * startButton when any of the three images fails.
     */
    View drawTarget;

    PlatformActPage.ImageLoadCallback animCallback;

    LinearLayout gridContainer;
    ImageView glitterView;

    /**
     * Number of image loads started in initImages; winCount and loseCount count the successful and
     * failed loads against it.
     */
    int drawCount = 3;
    int winCount = 0;
    int loseCount = 0;
    int highlightIndex = -1;

    /**
     * Time of the latest grid tap, used for the three-second minimum spin.
     */
    long lastSpinTime = 0;

    /**
     * Set when a draw reply has arrived and cleared when a new draw starts.
     */
    boolean drawFinished = false;

    public void setPrizeInfo(PrizeDataManager.PrizeGame prizeInfo) {
        this.prizeInfo = prizeInfo;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lucky_draw, container, false);
        // The callback must exist before initImages, which passes it to each image load.
        animCallback = new PlatformActPage.ImageLoadCallback() {
            @Override
            public void onImageReady(View img, boolean bset) {
                onDrawResult(img, bset);
            }
        };

        setupTitle();
        initImages();
        bindStartButton();
        initLottery();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (spinTimer != null) {
            // Stops the ticks once the view is gone, since each tick touches the grid views.
            spinTimer.stop(1);
        }
        super.onDestroyView();
    }

    private void initLottery() {
        drawManager = new LuckyPrizeLoader();
        drawManager.setMode(2);
        // Reads prizeInfo, so setPrizeInfo must have been called before createView.
        drawManager.setGameId(prizeInfo.game);
        drawManager.setListener(this);
    }

    void initImages() {
        backgroundImage = (ImageView) rootView.findViewById(R.id.luck_draw_bk);
        prizesBackground = (ImageView) rootView.findViewById(R.id.luck_draw_prizes_bk);
        gridContainer = (LinearLayout) rootView.findViewById(R.id.dynamic_ll);
        prizesImage = (ImageView) rootView.findViewById(R.id.luck_draw_prizes);
        startButton = (Button) rootView.findViewById(R.id.luck_draw_btn);

        drawCount = 3;
        winCount = 0;
        loseCount = 0;
        PlatformActPage.loadImage(backgroundImage, resolveImagePath("background"), animCallback);
        PlatformActPage.loadImage(prizesBackground, resolveImagePath("prizes_bk"), animCallback);
        String name = prizeInfo.game;
        PlatformActPage.loadImage(prizesImage, resolveImagePath(name + "_prizes"), animCallback);
    }

    static String resolveImagePath(String name) {
        String path = PrizeDataManager.getLuckyDrawDir() + name;
        String ext = ".png";
        File file = new File(path + ext);
        if (!file.exists()) {
            ext = ".jpg";
            file = new File(path + ext);
        }
        return (file.exists()) ? "file://" + path + ext : "";
    }

    public void onDrawResult(View view, boolean ok) {
        // The grid is sized from the prizes background, so it can only be built once that image
        // has loaded.
        if (view == prizesBackground && ok) {
            setupGrid();
        }

        if (ok) {
            ++winCount;
        }
        else {
            ++loseCount;
        }

        // Acts once all loads have reported. With no failures, the luck_draw_ll panel and
        // remain_count_info are used. With any failure, the panel is hidden, startButton becomes
        // the draw target, and luck_draw_info with remain_count_info2 is shown instead.
        if (winCount + loseCount == drawCount) {
            if (loseCount == 0) {
                rootView.findViewById(R.id.luck_draw_ll).setVisibility(View.VISIBLE);
                remainCountInfo = (TextView) rootView.findViewById(R.id.remain_count_info);
            }
            else {
                rootView.findViewById(R.id.luck_draw_ll).setVisibility(View.GONE);
                drawTarget = startButton;
                rootView.findViewById(R.id.luck_draw_info).setVisibility(View.VISIBLE);
                remainCountInfo = (TextView) rootView.findViewById(R.id.remain_count_info2);
            }
        }
    }

    private void setupGrid() {
        ItemViewUtils.Size size = ItemViewUtils.getImageSize(prizesBackground);

        View grid = createGridLayout(size.width, size.height);
        gridContainer.addView(grid);

        // The cell image is a third of the background in each direction; for example, a 600 by 450
        // background gives a 200 by 150 tap target.
        ImageView cell = createCellImage(size.width, size.height);
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.start_btn_ll);
        container.addView(cell);

        drawTarget = cell;
        drawTarget.setOnClickListener(new View.OnClickListener() {
            int index = 0;
            // outer cells of the 3x3 grid, walked clockwise
            int[] sequence = {
                    0, 1, 2, 5, 8, 7, 6, 3
            };

            @Override
            public void onClick(View v) {
                // Each tap restarts the walk at the top-left cell; a timer that is already running
                // is kept, not restarted.
                index = 0;
                if (spinTimer == null) {
                    spinTimer = new AutoScroller(new AutoScroller.TickListener() {
                        @Override
                        public void onTick(int tick) {
                            // Keeps spinning while the reply is pending or less than 3000 ms have
                            // passed since the tap. index wraps modulo 8, so after cell 3 at index
                            // 7 the walk returns to cell 0.
                            if (System.currentTimeMillis() - lastSpinTime > 3000 && drawFinished) {
                                showResult();
                            }
                            else {
                                highlightGrid(gridContainer, sequence[index]);
                                index = (index + 1) % 8;
                            }
                        }
                    });

                    spinTimer.start(1, 0, 300);
                }

                lastSpinTime = System.currentTimeMillis();
                startDraw();
            }
        });
    }

    private void highlightGrid(View grid, int nIndex) {
        int[] cells = {
                R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6, R.id.image_7, R.id.image_8
        };

        // The single glitter view is removed from the previously lit cell before it is added to
        // the new one, because an Android view can have only one parent.
        if (highlightIndex != -1) {
            LinearLayout cell = (LinearLayout) grid.findViewById(cells[highlightIndex]);
            cell.removeAllViews();
        }

        highlightIndex = nIndex;
        // Passing -1 only clears the current highlight.
        if (highlightIndex == -1) {
            return;
        }

        // Created lazily once, then moved from cell to cell.
        if (glitterView == null) {
            glitterView = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
            glitterView.setLayoutParams(params);

            PlatformActPage.loadImage(glitterView, resolveImagePath("glitter"), animCallback);

            glitterView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            glitterView.setVisibility(View.VISIBLE);
        }

        LinearLayout cell = (LinearLayout) grid.findViewById(cells[nIndex]);
        cell.addView(glitterView);
    }

    View createGridLayout(int width, int height) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // The 3x3 template fills a container sized to the prizes background, so its cells line up
        // with the prize image.
        View template = getActivity().getLayoutInflater().inflate(R.layout.luckyprize_grids, null);
        template.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layout.addView(template);
        return layout;
    }

    ImageView createCellImage(int width, int height) {
        int w = width / 3;
        int h = height / 3;
        ImageView cell = new ImageView(getActivity());
        cell.setLayoutParams(new ViewGroup.LayoutParams(w, h));

        cell.setScaleType(ImageView.ScaleType.FIT_XY);
        cell.setVisibility(View.VISIBLE);
        return cell;
    }

    private void bindStartButton() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDraw();
            }
        });
    }

    @Override
    public void onRefresh(int nNoticeType) {
        setupTitle();
    }

    void setupTitle() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setUseColor(Color.rgb(251, 140, 62));
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setLeftIconVisible(false);
        titleBar.setSplitterVisible(false);
        titleBar.setTitle("抽奖活动");

        titleBar.setRightIcon(R.drawable.award, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFragmentActivity.startFragment(getActivity(), MyPrizesView.class.getName());
            }
        });
    }

    private void startDraw() {
        drawFinished = false;
        // Stays disabled until showResult, which blocks repeated draws while a request is
        // outstanding.
        drawTarget.setEnabled(false);
        requestDraw();
    }

    private void requestDraw() {
        // Completion arrives in onDataLoaded.
        drawManager.refresh();
    }

    @Override
    public void onDataLoaded(Object sender, boolean bSuccess) {
        drawFinished = true;

        // Without a spinning grid the result is shown at once; otherwise the next tick shows it
        // once the minimum spin time has passed.
        if (spinTimer == null) {
            showResult();
        }
    }

    public void showResult() {
        // The remaining-count label is found only after all three image loads have reported;
        // before that, the text update is skipped.
        if (remainCountInfo != null) {
            remainCountInfo.setText(String.format("您还可以抽奖%d次", drawManager.getRemainCount()));
        }
        drawTarget.setEnabled(true);

        // Clearing the timer also takes the glitter off the grid.
        if (spinTimer != null) {
            spinTimer.stop(1);
            spinTimer = null;
            highlightGrid(gridContainer, -1);
        }

        drawManager.getCount();
        PrizeDetailSingleWnd dlg;
        // A zero count from the loader opens PrizeDetailMultiWnd and any other count opens
        // PrizeDetailSingleWnd; both get the loader as their model.
        if (drawManager.getCount() == 0) {
            dlg = new PrizeDetailMultiWnd(getActivity());
        }
        else {
            dlg = new PrizeDetailSingleWnd(getActivity());
        }
        dlg.setModel(drawManager);
        dlg.show(rootView);
    }
}
