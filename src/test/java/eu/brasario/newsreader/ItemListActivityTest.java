package eu.brasario.newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import eu.brasario.newsreader.data.Endpoint;
import eu.brasario.newsreader.endpointmgr.EndpointManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startShowsTheHeadlinesOfTheCurrentFeed() {
        String url = server.put("/feed.xml", server.rss("Local News", "First story", "Second story"));
        new EndpointManager(RuntimeEnvironment.getApplication()).setSelected(new Endpoint(1001, "Local", url, true));

        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ItemListActivity activity = controller.get();

        assertEquals("Local News", activity.getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("First story", title.getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString().contains("Story of First story"));
    }
}
