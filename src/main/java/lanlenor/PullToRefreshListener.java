/*
 * Reloads the activity's WebView when the user pulls to refresh. AppWebViewClient.onPageFinished
 * stops the spinner when the reload completes.
 */
package lanlenor;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nh.webapp.MainActivity;

public final class PullToRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MainActivity activity;

    public PullToRefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }

}
