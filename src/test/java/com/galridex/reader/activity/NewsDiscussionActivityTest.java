/*
 * Checks the comments screen for a blog post. Opened from a post's comments menu item, it shows
 * the post's title and uses the post's site url. Launched with page_url and page_title extras, it
 * builds an HTML page in its WebView that holds jQuery and a comments widget for that url. The
 * page is loaded with loadDataWithBaseURL, so the tests read the HTML and the base url back from
 * Robolectric's WebView shadow.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.HomeSupport.tapMenu;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.blog;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.open;
import static com.galridex.reader.fragments.BlogContainerFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsDiscussionActivityTest {

    @Test
    public void aPostsCommentsItemOpensTheCommentsOfItsPage() throws Exception {
        backend();
        HomeScreenActivity home = blog("asha@example.com", "reader123");
        NewsDetailActivity post = open(home, tab(home, 0), 1);
        tapMenu(post, R.id.news_comments);
        Intent comments = nextScreen(post);
        assertEquals(NewsDiscussionActivity.class.getName(), comments.getComponent().getClassName());

        NewsDiscussionActivity discussion = launch(NewsDiscussionActivity.class, comments);
        assertEquals("Five habits of steady learners", discussion.getSupportActionBar().getTitle().toString());
        // The base url is the post's page without the mobile=true query that the post screen
        // loads.
        assertEquals("https://reader.example/blog/five-habits-of-steady-learners", shadowOf((WebView) discussion
                .findViewById(R.id.news_discussion_webview)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void theCommentsWidgetIsBuiltForThePage() throws Exception {
        backend();
        // The url carries an ampersand so the test can see it escaped in the generated HTML.
        String url = "https://reader.example/blog/how-to-read-a-proof?mobile=true&ref=app";
        NewsDiscussionActivity discussion = launch(NewsDiscussionActivity.class, new Intent()
                .putExtra("page_url", url).putExtra("page_title", "How to read a proof"));
        assertEquals("How to read a proof", discussion.getSupportActionBar().getTitle().toString());

        // The page's own origin, jQuery inlined, and the comments box for the page's address (escaped).
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) discussion.findViewById(R.id.news_discussion_webview))
                .getLastLoadDataWithBaseURL();
        // The base url is the page url exactly as it was passed.
        assertEquals(url, page.baseUrl);
        assertTrue(page.data.contains("jQuery"));
        // The & in the query becomes &amp; inside the data-href attribute, and data-numposts is
        // fixed at 5.
        assertTrue(page.data.contains("<div class=\"fb-comments\" data-href=\""
                + "https://reader.example/blog/how-to-read-a-proof?mobile=true&amp;ref=app\" data-numposts=\"5\">"));
    }
}
