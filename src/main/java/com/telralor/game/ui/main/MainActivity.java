/*
 * Hosts three bottom tabs (main, discovery and user) and swaps one cached fragment at a time into
 * R.id.content. Tab clicks, the refresh button, onNewIntent and login results all go through
 * switchPage, which records currentPage and calls the matching show method. Each show method
 * creates its fragment once, then hands it to showFragment, which sends visibility callbacks and
 * highlights the tab. The main page appears only after the shared live room manager reports ready,
 * which can happen later through a listener tied to isAlive. Back presses need two presses within
 * two seconds to exit unless canExit is set.
 */
package com.telralor.game.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.Service.PushClickHandle;
import com.telralor.game.chongnengbase.NetworkUtil;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.roots.NoTitlebarActivityRoot;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.faxian.FaXianPageFragment;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.promotioner.QRCodeScan;
import com.telralor.game.ui.user.PersonalPageFragment;

import org.apache.log4j.Logger;

public class MainActivity extends NoTitlebarActivityRoot
{
    private static final Logger LOG = Logger.getLogger(MainActivity.class);

    public static final String PAGE_ID_EXTRA = "pageID";
    /**
     * NO_PAGE (-1) means nothing has been shown yet; because it differs from every page constant,
     * the first switchPage call for any page is not skipped as a repeat.
     */
    public static final int NO_PAGE = -1;

    public static final int PAGE_NONE = 0;
    public static final int PAGE_MAIN = 1;                     // 首页
    public static final int PAGE_FAXIAN = 2;                 // 发现
    public static final int PAGE_USER = 3;                   // 个人信息
    /**
     * Starts at 0, so the first back press is compared against the epoch and takes the toast
     * branch.
     */
    private long lastBackPressTime = 0;// 上次按返回键的时间(点击两次返回才退出)

    private int currentPage = NO_PAGE;			// 当前显示的页面
	/**
	 * Cleared when content is created and set in onDestroy; isAlive exposes it so the live room
	 * manager's listener can report whether this activity still exists.
	 */
	private boolean destroyed = false;

    private LoadingDialogHelper pageLoader;                         // 翻页时的loading提示

    // 当前显示的fragment
    FragmentRoot currentFragment = null;

    MainPageFragment mainPageFragment = null;       // 首页
    FaXianPageFragment faXianPageFragment = null;
    PersonalPageFragment personalPageFragment = null;

    View rootView;

    /**
     * When true, the next back press goes to the default handling instead of the double-press
     * check, and the flag is cleared afterwards.
     */
    boolean canExit = false;

    public MainActivity() {
        super(LOG);
    }

    @Override
	protected Fragment createFragment() {
		return null;
	}

	@Override
	protected void onCreateContent(Bundle arg0) {
		destroyed = false;

        rootView  = getLayoutInflater().inflate(R.layout.activity_main, null);
        this.setContentView(rootView);

        findViewById(R.id.mainPageTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                switchPage(PAGE_MAIN, false);
			}
		});
        findViewById(R.id.faxianPageTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                switchPage(PAGE_FAXIAN, false);
            }
        });
        findViewById(R.id.userPageTab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                switchPage(PAGE_USER, false);
			}
		});
        findViewById(R.id.scan_qrcode_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonFragmentActivity.startFragment(MainActivity.this, QRCodeScan.class.getName());
			}
		});
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The refresh button forces the current page to be rebuilt; if no page has been
				// shown yet, for example after the no-network branch below, it falls back to the
				// main page.
				int pageID = currentPage;
				if (pageID == NO_PAGE) {
                    pageID = PAGE_MAIN;
				}
                switchPage(pageID, true);
			}
		});

		this.pageLoader = new LoadingDialogHelper(this);

		// With no network the error panel replaces the content and no page is switched to, so
		// currentPage stays NO_PAGE until refresh or a new intent.
		if (NetworkUtil.getNetType(this) == NetworkUtil.NetType.NET_TYPE_NO) {
            ToastUtil.show(this, "没有网络，请检测网络是否打开");
			findViewById(R.id.content).setVisibility(View.GONE);
            findViewById(R.id.data_error_info_ll).setVisibility(View.VISIBLE);
		} else {
            switchPage(PAGE_MAIN, false);
		}
	}

	@Override
	public void onDestroy() {
		// Marked before the base teardown runs; from here on isAlive returns false and the live
		// room listener's isActive reports inactive.
		this.destroyed = true;
		super.onDestroy();
	}

    /**
     * The same pageID is ignored unless isForce is set. Refresh and onNewIntent pass true to
     * rebuild the page. PAGE_NONE only updates currentPage and shows nothing.
     */
    private void switchPage(int pageID, boolean isForce)
	{
		if (!isForce && this.currentPage == pageID) {
			return;
		}

		// currentPage is stored before the switch, so an unrecognised ID such as 5 arriving
		// through onNewIntent still becomes current while nothing new is shown.
		this.currentPage = pageID;
		switch (pageID) {
			case PAGE_MAIN:
                showMainPage();
				break;
			case PAGE_FAXIAN:
                showFaXianPage();
				break;
			case PAGE_USER: 
                showUserPage();
				break;
		}
	}

    /**
     * pageID here is a tab view ID such as R.id.mainPageTab, not a PAGE_ constant, because
     * updateTabSelection compares it against view IDs; isFirst is true when the caller has just
     * created the fragment.
     */
    private void showFragment(FragmentRoot fragment, int pageID, boolean isFirst)
	{
        // The outgoing fragment is told it is hidden before the transaction swaps it out; on the
        // very first call there is none.
        if (this.currentFragment != null) {
            this.currentFragment.onHiddenChanged(true);
        }

        // Showing any page hides the error panel that onCreateContent or showMainContent may have
        // made visible.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.data_error_info_ll).setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();

        updateTabSelection(pageID);

        this.currentFragment = fragment;

		// 初始化不执行
		if (!isFirst) {
            this.currentFragment.onHiddenChanged(false);
		}
	}

	/**
	 * When the shared live room manager is not ready, a loading dialog is shown and init starts
	 * with a listener; readiness then arrives through onReadyChanged, which passes the outcome to
	 * showMainContent. Otherwise the content is shown at once. Always returns true.
	 */
	private boolean showMainPage() {
		if (GameApp.getLiveRoomManager(null).isReady() == false) {
			this.pageLoader.showLoading(true, false);

            GameApp.getLiveRoomManager(null).init(LiveRoomManager.GameType.EnGameType_Pc, new LiveRoomManager.Listener() {
				@Override
				public boolean isActive() {
					// Reports false once onDestroy has run.
					return MainActivity.this.isAlive();
				}

				@Override
                public void onReadyChanged(boolean isReady) {
                    showMainContent(isReady);
				}

				@Override
				public void findRank(String gameName, String rank) {
					// A rank found by the manager is shown as a notice popup anchored to the
					// activity's root view, with an empty string as the last text.
					NoticePopupWnd.show(
                            MainActivity.this,
                            MainActivity.this.rootView,
                            gameName, rank, "");
				}

				@Override
				public void onRefresh() {
					// The main fragment does not exist until the first successful ready state,
					// hence the null check.
					if (MainActivity.this.mainPageFragment != null) {
						MainActivity.this.mainPageFragment.refreshBroadcast();
					}
				}
			});
        } else {
            showMainContent(true);
		}

		return true;
	}

    /**
     * Hides the loading dialog in both outcomes, then shows either the content or the error panel.
     * On success the main fragment is created once and reused; on failure no fragment is replaced
     * and the tab highlight stays as it was.
     */
    private void showMainContent(boolean isReady) {
        this.pageLoader.showLoading(false, false);

        findViewById(R.id.content).setVisibility(isReady ? View.VISIBLE : View.GONE);
        findViewById(R.id.data_error_info_ll).setVisibility(isReady ? View.GONE : View.VISIBLE);

        if (isReady) {
            boolean isCreate = false;
            if (this.mainPageFragment == null) {
                this.mainPageFragment = new MainPageFragment();
                isCreate = true;
            }
            showFragment(this.mainPageFragment, R.id.mainPageTab, isCreate);

            // Only on first creation is the push intent stored on GameApp read: a missing title
            // becomes an empty string, and the click is handled only when the content extra is
            // present. Later returns to the main tab skip this.
            if (isCreate) {
                Intent it = GameApp.getInstance().pushIntent;
                if (it != null) {
                    String title = it.getStringExtra("Title_Key");
                    if (title == null) {
                        title = "";
                    }
                    String content = it.getStringExtra("Content_Key");
                    if (content != null) {
                        PushClickHandle.handleClick(this, title, content);
                    }
                }
            }
        }
    }

    /**
     * Like showFaXianPage, creates the personal page fragment once and reuses it; isCreate makes
     * showFragment skip onHiddenChanged(false) on that first display. Always returns true.
     */
    private boolean showUserPage() {
		boolean isCreate = false;
        if (this.personalPageFragment == null) {
            this.personalPageFragment = new PersonalPageFragment();
			isCreate = true;
		}

        showFragment(this.personalPageFragment, R.id.userPageTab, isCreate);

		return true;
	}

    private void showFaXianPage() {
        boolean isCreate = false;
        if (this.faXianPageFragment == null) {
            this.faXianPageFragment = new FaXianPageFragment();
            isCreate = true;
        }

        showFragment(this.faXianPageFragment, R.id.faxianPageTab, isCreate);
    }

	/**
	 * Exactly one tab is selected when pageID matches one of the three view IDs; any other value,
	 * such as a PAGE_ constant, deselects all three.
	 */
	private void updateTabSelection(int pageID) {
		int[] tabIDs = {R.id.mainPageTab, R.id.faxianPageTab, R.id.userPageTab};
		for (int i=0; i<tabIDs.length; ++i) {
			findViewById(tabIDs[i]).setSelected(pageID == tabIDs[i]);
		}
	}

    public void setCanExit(Boolean t){
    	canExit = t;
    }
    
    //按钮点击两次才退出
    @Override
    public void onBackPressed() {
        if (canExit) {
            super.onBackPressed();
            canExit = false;
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000){
            Toast.makeText(this, getString(R.string.exitapp_toast), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            GameApp.exitApp(this);
        }

    }

    /**
     * -1 means no page is waiting for login.
     */
    private int pendingPage = -1;
    /**
     * Starts login and remembers pageID so onActivityResult can open it once login succeeds.
     */
    private void openLoginForPage(int pageID)
    {
        LoginActivity.startLogin(MainActivity.this, null);
        pendingPage = pageID;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LoginActivity.REQUEST_CODE_LOGIN:
                if (resultCode == LoginActivity.RESULT_LOGIN) {
                    if (pendingPage != -1) {
                        // currentPage is reset so switchPage does not skip the pending page even
                        // if it equals the page already shown.
                        this.currentPage = NO_PAGE;
                        switchPage(pendingPage, false);
                    }

                }
                // The pending page is dropped after any login result, successful or not, so a
                // later login will not reopen it.
                pendingPage = -1;
                break;
        }
    }

    @Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent; the page is forced, so a page
		// that is already visible is replaced again.
		setIntent(intent);

		int pageID = intent.getIntExtra(PAGE_ID_EXTRA, -1);
		if (pageID != -1) {
            switchPage(pageID, true);
		}
	}

    public boolean isAlive()
    {
        return !this.destroyed;
    }

}
