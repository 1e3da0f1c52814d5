/*
 * Splash screen that shows a welcome image and waits for the live-room manager to become ready. It
 * then optionally runs auto-login and moves on to either the navigation tour or MainActivity.
 * onActivityCreated records the start time and initialises the manager with a listener whose
 * onReadyChanged calls checkUpdateThenNavigate. That method acts once per welcome-master update
 * flag and hands the start time to navigateAfterDelay. navigateAfterDelay keeps the splash up for
 * at least one second before navigateNext chooses the next screen.
 */
package com.telralor.game.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.account.PriceInputPanel;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.update.c_2;

import org.apache.log4j.Logger;

// 欢迎界面
public class WelcomeFragment extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(WelcomeFragment.class);

    private View rootView = null;
    private ImageView welcomeImage = null;
    /**
     * Minimum splash time in milliseconds, counted from onActivityCreated.
     */
    private static final long SPLASH_DELAY = 1000;

    public class WelcomeConstants {
        public static final int DEFAULT = 0;
    }

    public WelcomeFragment() {
        super(LOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        c_2.c(this.getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        this.loadImage();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final long startTime = System.currentTimeMillis();
        LiveRoomManager.GameType gameType = LiveRoomManager.GameType.EnGameType_Pc;
        // Navigation starts only from the listener; when the manager already reports ready, this
        // method starts nothing.
        if (GameApp.getLiveRoomManager(null).isReady() == false) {
            GameApp.getLiveRoomManager(null).init(gameType, new LiveRoomManager.Listener() {
                @Override
                public boolean isActive() {
                    return WelcomeFragment.this.isActive();
                }

                @Override
                public void onReadyChanged(boolean ready) {
                    // Called on every readiness change, true or false. The update-checked flag
                    // inside checkUpdateThenNavigate limits the work to the first call.
                    checkUpdateThenNavigate(startTime);
                }

                @Override
                public void findRank(String userName, String pwd) {
                }

                @Override
                public void onRefresh() {
                }
            });
        }
    }

    public void checkUpdateThenNavigate(final long startTime){
        // The flag is set before the login request, so a second call arriving meanwhile does
        // nothing.
        if (!GameApp.getWelcomeMaster(getActivity()).isUpdateChecked()) {
            GameApp.getWelcomeMaster(getActivity()).setUpdateChecked(true);
            if (GameApp.getLoginManager(getActivity()).hasAutoLogin()) {
                PriceInputPanel.ResponseCallback callback = new PriceInputPanel.ResponseCallback() {
                    @Override
                    public void onResponse(int errorCode, @Nullable UserInfo userInfo, @Nullable String errorMsg) {
                        // Navigates whatever errorCode auto-login reports, so a failed login still
                        // leaves the splash.
                        navigateAfterDelay(startTime);
                    }
                };
                GameApp.getLoginManager(getActivity()).autoLogin(callback);
            } else {
                navigateAfterDelay(startTime);
            }
        }
    }

    // Keeps the welcome image on screen for at least SPLASH_DELAY ms
    void navigateAfterDelay(final long startTime){
        // Remaining splash time: ready 300 ms after start gives a 700 ms delay; ready after 1200
        // ms gives -200, so navigation happens immediately.
        long flashTimeFlag = SPLASH_DELAY - (System.currentTimeMillis() - startTime);
        if (flashTimeFlag > 0) {
            // The runnable is queued on the Handler and can run after the fragment has left its
            // activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateNext();
                }
            }, flashTimeFlag);
        } else {
            navigateNext();
        }
    }

    @Override
    public void onRefresh(int type){

    }

    private void loadImage() {
        welcomeImage = (ImageView) this.rootView.findViewById(R.id.game_welcome);
        ImageLoader.getInstance().displayImage("drawable://2130837769", welcomeImage);
    }

    private void initData() {
    }

    private void navigateNext() {
        try {
            // The tour is shown only while the welcome master still asks for it, and is marked
            // shown first. This activity stays open beneath the tour, while the MainActivity route
            // finishes it.
            if (GameApp.getWelcomeMaster(getActivity()).isShowNav()) {
                GameApp.getWelcomeMaster(getActivity()).markNavShown();
                Intent intent = new Intent(getActivity(), WelcomeNavActivity.class);
                startActivity(intent);
            } else {
                startActivity(new Intent(WelcomeFragment.this.getActivity(), MainActivity.class));
                WelcomeFragment.this.getActivity().finish();
            }
        } catch (Exception e) {
            // Any exception here, such as getActivity() returning null after detachment, is
            // printed and the navigation is dropped.
            e.printStackTrace();
        }
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WelcomeConstants.DEFAULT:
                    break;
            }
        }
    };
}
