/*
 * Exercises the blog post screen reached from the home screen's blog tab, using helpers from
 * BlogContainerFragmentTest to sign in, pick a tab and open a post. It covers the URL the WebView
 * loads and the text the share menu puts in a chooser. It also covers in-page links that reopen
 * the screen for another post by blog_id, saving a post to the local ArticleStore, and the
 * failures when offline or for an unknown post. Finally it checks that Back from a post that is
 * the only activity in its task goes to the home screen.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.tapMenu;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.blog;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.open;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.RSSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import lib.content.data.local.ArticleStore;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

    private static WebView page(NewsDetailActivity article) {
        return article.findViewById(R.id.webview);
    }

    /**
     * Taps the share item and returns the EXTRA_TEXT of the intent wrapped in the system chooser,
     * failing if the started intent is not a chooser.
     */
    private static String shared(NewsDetailActivity article) throws Exception {
        tapMenu(article, R.id.news_share);
        Intent chooser = nextScreen(article);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aPostShowsItsPageSharesItsLinkAndALinkedPostIsSavedFromTheServer() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        RecyclerView posts = tab(home, 0);
        // Position 1 in the first tab is the post with an app deep link; position 0, opened below,
        // has none.
        NewsDetailActivity first = open(home, posts, 1);
        assertEquals("Five habits of steady learners", first.getSupportActionBar().getTitle().toString());
        // The page is loaded from the post's url with mobile=true appended.
        assertEquals("https://reader.example/blog/five-habits-of-steady-learners?mobile=true", shadowOf(page(first)).getLastLoadedUrl());
        // Its app deep link is shared; a post without one shares its page on the site.
        assertEquals("https://reader.example/app/blog/five-habits-of-steady-learners", shared(first));
        NewsDetailActivity second = open(home, posts, 0);
        assertEquals("https://reader.example/blog/algebra-exam-dates-announced", shared(second));

        // A link in the page to another post opens that post by its url; saving it fetches the post from the server.
        shadowOf(page(second)).getWebViewClient().shouldOverrideUrlLoading(page(second), "https://reader.example/blog/how-to-read-a-proof");
        Intent linked = nextScreen(second);
        // The id is the last path segment of the link: ".../blog/how-to-read-a-proof" gives
        // "how-to-read-a-proof".
        assertEquals("how-to-read-a-proof", linked.getStringExtra("blog_id"));
        NewsDetailActivity third = launch(NewsDetailActivity.class, linked);
        assertEquals("https://reader.example/blog/how-to-read-a-proof?mobile=true", shadowOf(page(third)).getLastLoadedUrl());
        tapMenu(third, R.id.news_download);
        // The save fetches the post asynchronously, so the test polls for the confirmation toast.
        waitFor(() -> "Article saved.".equals(ShadowToast.getTextOfLatestToast()));
        ArrayList<RSSItem> saved = ArticleStore.getArticles(third);
        assertEquals(1, saved.size());
        assertEquals("How to read a proof", saved.get(0).getTitle());
        // The stored id is the server's id for the post, not the url segment the screen was opened
        // with.
        assertEquals("blog-3", saved.get(0).getId());
        assertEquals("https://reader.example/blog/how-to-read-a-proof", shared(third));
    }

    @Test
    public void savingOfflineOrAnUnknownPostFailsAndBackOnItsOwnGoesHome() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        NewsDetailActivity article = open(home, tab(home, 0), 0);
        ConnectivityManager network = (ConnectivityManager) article.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check, since the
        // later steps reach the server.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        tapMenu(article, R.id.news_download);
        // Offline, the save ends with a toast and nothing is fetched.
        waitFor(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(network).setActiveNetworkInfo(online);

        // A link to a post the site doesn't have: the save finds nothing to store.
        shadowOf(page(article)).getWebViewClient().shouldOverrideUrlLoading(page(article), "https://reader.example/blog/no-such-post");
        NewsDetailActivity unknown = launch(NewsDetailActivity.class, nextScreen(article));
        tapMenu(unknown, R.id.news_download);
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The unknown post left the article store empty.
        assertTrue(ArticleStore.getArticles(unknown).isEmpty());

        // Opened on its own (as from a notification), Back goes to the home screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = unknown.getComponentName();
        shadowOf((ActivityManager) unknown.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        unknown.onBackPressed();
        Intent back = nextScreen(unknown);
        assertEquals(HomeScreenActivity.class.getName(), back.getComponent().getClassName());
        // The home intent asks for the Store tab.
        assertEquals("Store", back.getStringExtra("GO_TO_TAB"));
        assertTrue(unknown.isFinishing());
    }
}
