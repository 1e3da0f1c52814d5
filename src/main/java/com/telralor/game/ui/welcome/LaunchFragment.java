/*
 * Fragment without a view that, on each resume, sends the user into the welcome flow once and
 * otherwise closes its host. On the first resume with welcome enabled, it turns the flag off and
 * then starts WelcomeActivity. When the user later returns to this screen, the flag is false and
 * the host activity finishes.
 */
package com.telralor.game.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telralor.game.GameApp;
import com.telralor.game.roots.FragmentRoot;

import org.apache.log4j.Logger;

public class LaunchFragment extends FragmentRoot {
    private static final Logger LOG = Logger.getLogger(LaunchFragment.class);

    public LaunchFragment() {
        super(LOG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No layout is inflated; returning null leaves the fragment without a view.
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("=====> Launch Fragment onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is read from GameApp's welcome master on every resume, not once at creation.
        if (GameApp.getWelcomeMaster(getActivity()).isWelcomeEnabled()) {
            GameApp.getWelcomeMaster(getActivity()).setWelcomeEnabled(false);
            LOG.info("=====> Launch Fragment onActivityCreated, first launch, set WelcomeMaster firstLaunch:" + GameApp.getWelcomeMaster(getActivity()).isWelcomeEnabled());
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            startActivity(intent);
        } else {
            LOG.error("=====> Launch Fragment onActivityCreated, but is not first launch, Maybe error...");
            this.getActivity().finish();
        }
    }

    @Override
    public void onRefresh(int type){

    }

}
